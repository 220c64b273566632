/* Stand-in for the HDF object library's dataset, over jHDF. */
package ncsa.hdf.object;

import io.jhdf.api.Node;

public abstract class Dataset extends HObject {
	protected Dataset(Node node) {
		super(node);
	}

	public int[] getDimensions() {
		return ((io.jhdf.api.Dataset) node).getDimensions();
	}

	/**
	 * The values in row order, as an array of the dataset's primitive type.
	 */
	public Object getDataFlat() {
		return ((io.jhdf.api.Dataset) node).getDataFlat();
	}
}
