/* Stand-in for the host's metric definitions. */
package com.zalrito.mobilitylab.cs.modelproviders;

import com.zalrito.mobilitylab.cs.models.MetricDefinition;

public class MetricDefinitionsUtil {
	public static MetricDefinition getMetricDefinition(String group, String name) {
		return new MetricDefinition(group, name);
	}
}
