/*
 * Stand-in for the sensor SDK's device context. The sensors are a recording in <workspace>/device.csv, one record a
 * line: caseId,epochMs,ax,ay,az,gx,gy,gz,mx,my,mz,q0,q1,q2,q3.
 */
package com.zalrito;

import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.zalrito.swig.apdm_record_t;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Context {
	private static final Context instance = new Context();

	public static Context getInstance() {
		return instance;
	}

	private List<String[]> readLines() throws APDMException {
		try {
			return Files.readAllLines(Paths.get(WorkspaceUtil.getWorkspacePath(), "device.csv")).stream()
					.filter(line -> !line.isBlank()).map(line -> line.trim().split("\\s*,\\s*"))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new APDMException("No sensors found", e);
		}
	}

	/**
	 * The case ids of the sensors, in order of first appearance.
	 */
	public List<String> getCaseIdList() throws APDMException {
		return getCaseIds(readLines());
	}

	private static List<String> getCaseIds(List<String[]> lines) {
		return lines.stream().map(fields -> fields[0]).distinct().collect(Collectors.toList());
	}

	/**
	 * The records in batches of one epochMs each, in file order, each batch ordered like getCaseIdList.
	 */
	public List<ArrayList<RecordRaw>> readBatches() throws APDMException {
		List<String[]> lines = readLines();
		List<String> caseIds = getCaseIds(lines);
		Map<Long, RecordRaw[]> batches = new LinkedHashMap<>();
		for (String[] fields : lines) {
			long epochMs = Long.parseLong(fields[1]);
			double[] values = Arrays.stream(fields, 2, 15).mapToDouble(Double::parseDouble).toArray();
			batches.computeIfAbsent(epochMs, k -> new RecordRaw[caseIds.size()])[caseIds.indexOf(fields[0])] =
					new RecordRaw(epochMs, new apdm_record_t(values));
		}
		return batches.values().stream()
				.map(batch -> Arrays.stream(batch).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new)))
				.collect(Collectors.toList());
	}
}
