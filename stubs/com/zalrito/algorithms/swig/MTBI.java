/*
 * Stand-in for the analysis engine's mTBI analysis (the engine is not to be had): it records, for the lumbar sample of
 * each set, the accelerometer magnitude as the metric "Lumbar Acceleration".
 */
package com.zalrito.algorithms.swig;

public class MTBI {
	private double sampleRate;
	private int lumbar;
	private boolean initialized;
	private String settings = "";
	private int sets;
	private Metric lumbarAcceleration = new Metric("Lumbar Acceleration");

	public synchronized void InitializeState(double sampleRate, int forehead, int sternum, int lumbar,
			boolean isHorizontalMovement, boolean detectTurns, int swayWindowDuration) {
		this.sampleRate = sampleRate;
		this.lumbar = lumbar;
		settings = String.format("forehead %d, sternum %d, lumbar %d, horizontal %b, turns %b, sway window %d s",
				forehead, sternum, lumbar, isHorizontalMovement, detectTurns, swayWindowDuration);
		sets = 0;
		lumbarAcceleration = new Metric("Lumbar Acceleration");
		initialized = true;
	}

	public synchronized void ProcessSample(SampleVector samples) {
		sets++;
		for (Sample sample : samples) {
			if (sample.monitorId == lumbar) {
				double[] a = sample.accelerometer;
				lumbarAcceleration.values.add(Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]));
				lumbarAcceleration.times.add(sets / sampleRate);
				lumbarAcceleration.validityFlag.add(1);
			}
		}
	}

	public synchronized Feedback GetFeedback() {
		MetricVector metrics = new MetricVector();
		metrics.add(new Metric(lumbarAcceleration));
		String description = initialized ? "Analysing (" + settings + "): " + sets + " sample sets" : "Not initialized";
		return new Feedback(new Feedback.Status(description), metrics);
	}
}
