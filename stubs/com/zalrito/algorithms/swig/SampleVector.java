/* Stand-in for the analysis engine's vector of Sample values. */
package com.zalrito.algorithms.swig;

import java.util.ArrayList;

public class SampleVector extends ArrayList<Sample> {
}
