/* Stand-in for the analysis engine's vector of Integer values. */
package com.zalrito.algorithms.swig;

import java.util.ArrayList;

public class IntVector extends ArrayList<Integer> {
}
