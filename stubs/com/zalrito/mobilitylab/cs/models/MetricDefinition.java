/* Stand-in for the host's metric definition: a metric's group and name. */
package com.zalrito.mobilitylab.cs.models;

public class MetricDefinition {
	private final String group;
	private final String name;

	public MetricDefinition(String group, String name) {
		this.group = group;
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}
}
