/* Stand-in for the host's trial. */
package com.zalrito.mobilitylab.cs.persistent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Trial {
	private long id;
	private long localId;
	private String fileName;
	private Date date;
	private TestDefinition testDefinition;
	private DataUpload dataUpload;
	private List<Metric> metrics = new ArrayList<>();

	public long getId() {
		return id;
	}

	public long getLocalId() {
		return localId;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getDate() {
		return date;
	}

	public TestDefinition getTestDefinition() {
		return testDefinition;
	}

	public DataUpload getDataUpload() {
		return dataUpload;
	}

	/**
	 * A copy: adding metrics does not change it.
	 */
	public Set<Metric> getMetrics() {
		return new LinkedHashSet<>(metrics);
	}

	public void addMetric(Metric metric) {
		metrics.add(metric);
	}
}
