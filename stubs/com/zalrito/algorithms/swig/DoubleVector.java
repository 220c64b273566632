/* Stand-in for the analysis engine's vector of Double values. */
package com.zalrito.algorithms.swig;

import java.util.ArrayList;

public class DoubleVector extends ArrayList<Double> {
}
