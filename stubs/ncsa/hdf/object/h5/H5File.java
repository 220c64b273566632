/* Stand-in for the HDF object library's HDF5 file, opened read-only with jHDF. */
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;

import java.nio.file.Paths;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.HObject;

public class H5File {
	private final HdfFile file;

	public H5File(String path) {
		file = new HdfFile(Paths.get(path));
	}

	/**
	 * The object at the path, from the root group.
	 */
	public HObject get(String path) {
		return HObject.of(file.getByPath(path));
	}

	public void close() throws HDF5Exception {
		try {
			file.close();
		} catch (RuntimeException e) {
			throw new HDF5Exception(e.getMessage());
		}
	}
}
