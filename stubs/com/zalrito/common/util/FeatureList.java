/* Stand-in for the platform's list of enabled features. */
package com.zalrito.common.util;

import java.util.ArrayList;
import java.util.List;

public class FeatureList {
	private static final FeatureList instance = new FeatureList();

	private List<String> features = new ArrayList<>();

	public static FeatureList getInstance() {
		return instance;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = new ArrayList<>(features);
	}
}
