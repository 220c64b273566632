/* Stand-in for the HDF object library's object (its native library is not to be had): a node of a file read with jHDF. */
package ncsa.hdf.object;

import io.jhdf.api.Node;

import ncsa.hdf.object.h5.H5ScalarDS;

public abstract class HObject {
	protected final Node node;

	protected HObject(Node node) {
		this.node = node;
	}

	/**
	 * A group as a Group, a dataset as an H5ScalarDS.
	 */
	public static HObject of(Node node) {
		return node.isGroup() ? new Group(node) : new H5ScalarDS(node);
	}

	public String getName() {
		return node.getName();
	}
}
