/* Stand-in for the HDF object library's scalar dataset, over jHDF. */
package ncsa.hdf.object.h5;

import io.jhdf.api.Node;

import ncsa.hdf.object.Dataset;

public class H5ScalarDS extends Dataset {
	public H5ScalarDS(Node node) {
		super(node);
	}
}
