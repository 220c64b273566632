/* Stand-in for the platform's HDF helpers, on the ncsa.hdf stand-in over jHDF. */
package com.zalrito.common.hdf.util;

import java.lang.reflect.Array;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.h5.H5File;

public class HDFUtils {
	public static H5File openFileReadOnly(String path) throws Exception {
		return new H5File(path);
	}

	/**
	 * One column of a [rows][columns] dataset (a one-dimensional dataset is its own column 0).
	 */
	public static double[] getDoubleArrayFromOrderedTable(Dataset dataset, int column) throws Exception {
		int[] dimensions = dataset.getDimensions();
		int columns = dimensions.length > 1 ? dimensions[1] : 1;
		Object data = dataset.getDataFlat();
		double[] values = new double[dimensions[0]];
		for (int i = 0; i < values.length; i++) {
			values[i] = Array.getDouble(data, i * columns + column);
		}
		return values;
	}
}
