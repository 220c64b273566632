/* Stand-in for the platform's reader of an analysis file's JointAngles group: one [frames][3] dataset a joint (X, Y, Z in degrees). */
package com.zalrito.common.hdf.util;

import com.zalrito.common.jvm.util.HdfExportOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.h5.H5File;

public class ApdmHDFJointAnglesGroup {
	private final List<Dataset> joints;

	public ApdmHDFJointAnglesGroup(H5File file) throws Exception {
		joints = ((Group) file.get("JointAngles")).getMemberList().stream().filter(d -> d instanceof Dataset)
				.map(d -> (Dataset) d).collect(Collectors.toList());
	}

	public List<String> getJointNames() {
		return joints.stream().map(Dataset::getName).collect(Collectors.toList());
	}

	/**
	 * Joint name to its axes, each axis name to its angles.
	 */
	public Map<String, Object> toJsonMap(HdfExportOptions options) throws Exception {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Dataset joint : joints) {
			Map<String, double[]> axes = new LinkedHashMap<>();
			for (String axis : List.of("X", "Y", "Z")) {
				axes.put(axis, HDFUtils.getDoubleArrayFromOrderedTable(joint, axes.size()));
			}
			map.put(joint.getName(), axes);
		}
		return map;
	}
}
