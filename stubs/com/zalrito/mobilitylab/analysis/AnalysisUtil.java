/* Stand-in for the host's analysis helpers. */
package com.zalrito.mobilitylab.analysis;

import com.zalrito.common.util.Log;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.models.MetricDefinition;
import com.zalrito.mobilitylab.cs.persistent.Metric;
import com.zalrito.mobilitylab.cs.persistent.Trial;

import java.io.IOException;
import java.util.Arrays;

public class AnalysisUtil {
	/**
	 * Adds the metric (the definition's name with the qualifier) to the trial and logs it; saves the model when
	 * persist is set.
	 */
	public static void addMetric(Trial trial, MetricDefinition definition, String qualifier, double[] values,
			boolean persist) throws IOException {
		trial.addMetric(new Metric(definition.getName() + qualifier, definition.getGroup(), values));
		Log.getInstance().logInfo("Added metric " + definition.getGroup() + "/" + definition.getName() + qualifier + " "
				+ Arrays.toString(values) + " to trial " + trial.getId());
		if (persist) {
			ModelProvider.getInstance().save();
		}
	}
}
