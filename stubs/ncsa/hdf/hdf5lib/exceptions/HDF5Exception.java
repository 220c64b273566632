/* Stand-in for the HDF5 library's exception. */
package ncsa.hdf.hdf5lib.exceptions;

public class HDF5Exception extends Exception {
	public HDF5Exception(String message) {
		super(message);
	}
}
