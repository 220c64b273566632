/* Stand-in for the analysis engine's metric: its values with their times and validity flags. */
package com.zalrito.algorithms.swig;

public class Metric {
	private final String name;
	final DoubleVector values = new DoubleVector();
	final DoubleVector times = new DoubleVector();
	final IntVector validityFlag = new IntVector();

	Metric(String name) {
		this.name = name;
	}

	/**
	 * A copy, so that the engine can go on adding to this one.
	 */
	Metric(Metric metric) {
		this(metric.name);
		values.addAll(metric.values);
		times.addAll(metric.times);
		validityFlag.addAll(metric.validityFlag);
	}

	public String getName() {
		return name;
	}

	public DoubleVector getValues() {
		return values;
	}

	public DoubleVector getTimes() {
		return times;
	}

	public IntVector getValidityFlag() {
		return validityFlag;
	}
}
