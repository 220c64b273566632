/* Stand-in for the host's BVH export of an analysis file's joint angles: one joint a dataset, one frame a row. */
package com.zalrito.mobilitylab.util;

import com.zalrito.common.hdf.util.ApdmHDFJointAnglesGroup;
import com.zalrito.common.jvm.util.FileUtil;

import java.util.Map;

import ncsa.hdf.object.h5.H5File;

public class BvhExport {
	private static final double FRAME_TIME = 1.0 / 128;

	private final H5File file;
	private final String path;

	public BvhExport(H5File file, String path) {
		this.file = file;
		this.path = path;
	}

	public void export() throws Exception {
		FileUtil.writeTextFile(exportAsString(), path);
	}

	/**
	 * The joints as a chain, each with X, Y and Z rotation channels.
	 */
	@SuppressWarnings("unchecked")
	public String exportAsString() throws Exception {
		Map<String, Object> joints = new ApdmHDFJointAnglesGroup(file).toJsonMap(null);
		StringBuilder bvh = new StringBuilder("HIERARCHY\n");
		String indent = "";
		int frames = Integer.MAX_VALUE;
		for (Map.Entry<String, Object> joint : joints.entrySet()) {
			bvh.append(indent).append(indent.isEmpty() ? "ROOT " : "JOINT ").append(joint.getKey()).append('\n');
			bvh.append(indent).append("{\n");
			indent += "\t";
			bvh.append(indent).append("OFFSET 0 0 0\n");
			bvh.append(indent).append("CHANNELS 3 Xrotation Yrotation Zrotation\n");
			frames = Math.min(frames, ((Map<String, double[]>) joint.getValue()).get("X").length);
		}
		bvh.append(indent).append("End Site\n").append(indent).append("{\n");
		bvh.append(indent).append("\tOFFSET 0 0 0\n").append(indent).append("}\n");
		while (!indent.isEmpty()) {
			indent = indent.substring(1);
			bvh.append(indent).append("}\n");
		}
		frames = joints.isEmpty() ? 0 : frames;
		bvh.append("MOTION\nFrames: ").append(frames).append("\nFrame Time: ").append(FRAME_TIME).append('\n');
		for (int frame = 0; frame < frames; frame++) {
			StringBuilder row = new StringBuilder();
			for (Object joint : joints.values()) {
				for (double[] axis : ((Map<String, double[]>) joint).values()) {
					row.append(row.length() == 0 ? "" : " ").append(axis[frame]);
				}
			}
			bvh.append(row).append('\n');
		}
		return bvh.toString();
	}
}
