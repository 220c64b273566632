/* Stand-in for the host's record of a trial's uploaded data file. */
package com.zalrito.mobilitylab.cs.persistent;

public class DataUpload {
	private String fileName;

	public String getFileName() {
		return fileName;
	}
}
