/* Stand-in for the analysis engine's vector of Metric values. */
package com.zalrito.algorithms.swig;

import java.util.ArrayList;

public class MetricVector extends ArrayList<Metric> {
}
