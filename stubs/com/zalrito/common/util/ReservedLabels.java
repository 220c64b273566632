/* Stand-in for the platform's sensor placement labels. */
package com.zalrito.common.util;

public enum ReservedLabels {
	FOREHEAD, LUMBAR, STERNUM
}
