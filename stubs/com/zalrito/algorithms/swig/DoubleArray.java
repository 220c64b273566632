/* Stand-in for the analysis engine's fixed-size double array. */
package com.zalrito.algorithms.swig;

public class DoubleArray {
	private final double[] items;

	public DoubleArray(int size) {
		items = new double[size];
	}

	public void setitem(int index, double value) {
		items[index] = value;
	}

	public double[] cast() {
		return items;
	}
}
