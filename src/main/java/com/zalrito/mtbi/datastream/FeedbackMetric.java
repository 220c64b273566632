/*
 * Holds one live metric taken from analysis feedback: its name, its latest value, its time and an
 * integer validity flag.
 */
package com.zalrito.mtbi.datastream;

public class FeedbackMetric {
	public String metricName;
	public double metricValue;
	public int validityFlag; // could be enum
	/**
	 * Stays 0.0 when the metric reported no times, because only a non-empty times vector sets it.
	 */
	public double time;

	public String getMetricName() {
		return metricName;
	}

	public double getMetricValue() {
		return metricValue;
	}

	public double getTime() {
		return time;
	}

	public int getValidityFlag() {
		return validityFlag;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public void setMetricValue(double metricValue) {
		this.metricValue = metricValue;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void setValidityFlag(int validityFlag) {
		this.validityFlag = validityFlag;
	}
}
