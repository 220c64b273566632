/* Stand-in for the analysis engine's feedback: a status and the metrics so far. */
package com.zalrito.algorithms.swig;

public class Feedback {
	private final Status status;
	private final MetricVector metrics;

	Feedback(Status status, MetricVector metrics) {
		this.status = status;
		this.metrics = metrics;
	}

	public Status getStatus() {
		return status;
	}

	public MetricVector getMetrics() {
		return metrics;
	}

	public static class Status {
		private final String description;

		Status(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
