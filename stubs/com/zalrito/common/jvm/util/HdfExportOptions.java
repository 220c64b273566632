/* Stand-in for the platform's HDF export options: a bean with no options. */
package com.zalrito.common.jvm.util;

public class HdfExportOptions {
}
