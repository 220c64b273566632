/* Stand-in for the host's stored metric of a trial: name, group and values. */
package com.zalrito.mobilitylab.cs.persistent;

public class Metric {
	private String metricName;
	private String metricGroup;
	private double[] values;

	private Metric() {
	}

	public Metric(String metricName, String metricGroup, double[] values) {
		this.metricName = metricName;
		this.metricGroup = metricGroup;
		this.values = values;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getMetricGroup() {
		return metricGroup;
	}

	public double[] provideValues() {
		return values;
	}
}
