/*
 * Starts the program once under the plug-in's own product and writes an HDF5 analysis file, t1.h5.
 * It then posts protocol requests to the running program through TestHost. The tests share one
 * program and one workspace, so each one that needs a model writes its own model.json and reloads
 * ModelProvider. Failures are expected as status 500 with the message as the body, which
 * assertError compares exactly.
 */
package com.zalrito.mtbi.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.persistent.Metric;
import com.zalrito.mtbi.TestHost;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;
import ncsa.hdf.object.h5.H5File;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The protocol handlers, posted to the running program.
 */
public class ProtocolHandlersTest {
	@TempDir
	static Path workspace;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start(workspace, "com.zalrito.mtbi.product");
		Path analysis = workspace.resolve("data/analysis");
		Files.createDirectories(analysis);
		// The file is closed by try-with-resources before any handler opens it. Each dataset has
		// two rows, and Segments is a nested group used to check nesting.
		try (WritableHdfFile file = HdfFile.write(analysis.resolve("t1.h5"))) {
			WritableGroup jointAngles = file.putGroup("JointAngles");
			jointAngles.putDataset("Knee", new double[][] { { 1, 2, 3 }, { 4, 5, 6 } });
			jointAngles.putDataset("Hip", new double[][] { { 7, 8, 9 }, { 10, 11, 12 } });
			jointAngles.putGroup("Segments").putDataset("Pelvis", new double[][] { { 13, 14 }, { 15, 16 } });
		}
	}

	/**
	 * selectedTrial is put in raw after the opening brace, so it must be empty or a full member
	 * ending in a comma. The one trial has id 7, localId 3 and fileName t1, which matches the
	 * analysis file.
	 */
	static void model(String selectedTrial) throws Exception {
		TestHost.write("model.json", "{" + selectedTrial + "\"subject\":{\"trials\":[{\"id\":7,\"localId\":3,\"fileName\":\"t1\",\"metrics\":["
				+ "{\"metricName\":\"Stride Length L\",\"metricGroup\":\"GAIT_LOWER_BI\",\"values\":[1.1,1.3,1.6]},"
				+ "{\"metricName\":\"Stride Length R\",\"metricGroup\":\"GAIT_LOWER_BI\",\"values\":[0.9,1.2]},"
				+ "{\"metricName\":\"Sway\",\"metricGroup\":\"BALANCE\",\"values\":[1,2,3,4]}]}]}}");
		ModelProvider.load();
	}

	static void assertError(String message, HttpResponse<String> response) {
		assertEquals(500, response.statusCode());
		assertEquals(message, response.body());
	}

	@Test
	void setTargetValuesAddsTargetsAndTargetPercentages() throws Exception {
		model("");
		String targets = "[{\"metricName\":\"GAIT_LOWER_BI/Stride Length Target\",\"associatedMetricName\":\"GAIT_LOWER_BI/Stride Length\","
				+ "\"targets\":{\"min\":1.0,\"max\":1.5}},{\"metricName\":\"BALANCE/Sway Target\",\"associatedMetricName\":\"BALANCE/Sway\","
				+ "\"targets\":{\"min\":2,\"max\":3}}]";
		// A successful call returns an empty body.
		assertEquals("", TestHost.post("protocol", "set_target_values", "trialId", "7", "trialLocalId", "3", "targets", targets).body());
		Map<String, Metric> metrics = new TreeMap<>();
		// The metrics are keyed as group/name, so metrics with equal names in different groups
		// stay apart.
		ModelProvider.getInstance().getTrial(7, 3).getMetrics().forEach(m -> metrics.put(m.getMetricGroup() + "/" + m.getMetricName(), m));
		assertArrayEquals(new double[] { 1.0, 1.5 }, metrics.get("GAIT_LOWER_BI/Stride Length Target").provideValues());
		// The expected values match the share of values inside the target range. L: 2 of 1.1, 1.3
		// and 1.6 lie in [1.0, 1.5], which gives 200/3. R: 1 of 0.9 and 1.2, which gives 50. Sway:
		// 2 of 1 to 4 lie in [2, 3], which gives 50.
		assertArrayEquals(new double[] { 200.0 / 3 }, metrics.get("TBI_GAIT_FEEDBACK/Stride Length/Target Percentage L").provideValues(), 1e-9);
		assertArrayEquals(new double[] { 50.0 }, metrics.get("TBI_GAIT_FEEDBACK/Stride Length/Target Percentage R").provideValues());
		assertArrayEquals(new double[] { 50.0 }, metrics.get("BALANCE_FEEDBACK/Sway/Target Percentage").provideValues());
		// Three original metrics, two targets and three percentages make eight.
		assertEquals(8, metrics.size());
		assertTrue(Files.readString(workspace.resolve("model.json")).contains("Sway/Target Percentage"));

		// No trial has id 8, so the call fails.
		assertError("Failed to set target ranges for metrics.",
				TestHost.post("protocol", "set_target_values", "trialId", "8", "trialLocalId", "3", "targets", targets));
	}

	@Test
	void settingsAreSavedAndLoaded() throws Exception {
		// With no settings file the body is "{}". The saved text is then written and returned
		// exactly as posted.
		assertEquals("{}", TestHost.post("protocol", "load_mtbi_app_settings").body());
		assertEquals(200, TestHost.post("protocol", "save_mtbi_app_settings", "appSettings", "{\"volume\":3}").statusCode());
		assertEquals("{\"volume\":3}", Files.readString(workspace.resolve("mtbi_app_settings.json")));
		assertEquals("{\"volume\":3}", TestHost.post("protocol", "load_mtbi_app_settings").body());
	}

	@Test
	void latencyIsWrittenBesideTheSelectedTrialsMonitorData() throws Exception {
		model("");
		// Without selectedTrialId the write fails. With trial 7 selected, the file is named after
		// its fileName, t1, and gets one value per line with no trailing newline, whatever the
		// spacing in the list.
		assertError("Failed write latency to file", TestHost.post("protocol", "write_latency_out", "latency", "[12, 15,9]"));
		model("\"selectedTrialId\":7,");
		assertEquals(200, TestHost.post("protocol", "write_latency_out", "latency", "[12, 15,9]").statusCode());
		assertEquals("12\n15\n9", Files.readString(workspace.resolve("data/monitorData/t1.latency")));
	}

	@Test
	void jointAnglesAreReadFromTheAnalysisFile() throws Exception {
		JsonNode jointList = TestHost.json(TestHost.post("protocol", "get_joint_angle_list", "analysisFile", "t1.h5")).get("jointList");
		// Compared as a set, so the order of the names doesn't matter. toString keeps the JSON
		// quotes.
		assertEquals(Set.of("\"Hip\"", "\"Knee\""), Set.of(jointList.get(0).toString(), jointList.get(1).toString()));
		JsonNode data = TestHost.json(TestHost.post("protocol", "get_joint_angle_data", "analysisFile", "t1.h5", "options", "{}"));
		// Each axis is one column across the rows: Knee X is column 0, giving [1, 4], and Hip Z is
		// column 2, giving [9, 12].
		assertEquals("[1.0,4.0]", data.at("/jointAngleGroup/Knee/X").toString());
		assertEquals("[9.0,12.0]", data.at("/jointAngleGroup/Hip/Z").toString());
		String bvh = TestHost.json(TestHost.post("protocol", "joint_angles_to_bvh", "analysisFile", "t1.h5")).get("bvhData").asText();
		// "Frames: 2" matches the two rows. 0.0078125 s is 1/128 s.
		assertTrue(bvh.startsWith("HIERARCHY\nROOT ") && bvh.contains("MOTION\nFrames: 2\nFrame Time: 0.0078125\n"), bvh);
		// toRealPath is needed because the links in /proc resolve to canonical paths. Zero open
		// handles means every handler closed the file.
		assertEquals(0, openHandles(workspace.resolve("data/analysis/t1.h5").toRealPath()));

		assertError("Unable to get data for joint angles.",
				TestHost.post("protocol", "get_joint_angle_data", "analysisFile", "t1.h5", "options", "{unknown: 1}"));
		// The exact message, spelling included, must match.
		assertError("Analysis file for test does not exist. Joint angles will not be avalible.",
				TestHost.post("protocol", "get_joint_angle_data", "analysisFile", "t2.h5"));
		assertError("Failed to retrieve list of joint angles.", TestHost.post("protocol", "get_joint_angle_list", "analysisFile", "t2.h5"));
		for (String protocol : new String[] { "get_joint_angle_list", "get_joint_angle_data", "joint_angles_to_bvh",
				"export_joint_angles_to_bvh" }) {
			// For each of the four protocols, a name that climbs out of the analysis folder with
			// ".." must give 500.
			assertEquals(500, TestHost.post("protocol", protocol, "analysisFile", "../analysis2/t1.h5").statusCode(), protocol);
		}
	}

	/**
	 * How many of this process's file descriptors are open on the file.
	 */
	private static int openHandles(Path file) throws Exception {
		int open = 0;
		// Works only where /proc/self/fd exists, as on Linux; elsewhere listFiles returns null and
		// the loop throws. getCanonicalFile follows each descriptor's link to the open file.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			if (descriptor.getCanonicalFile().toPath().equals(file)) {
				open++;
			}
		}
		return open;
	}

	@Test
	void groupMapHasEachDatasetAsColumnZero() throws Exception {
		H5File file = HDFUtils.openFileReadOnly(workspace.resolve("data/analysis/t1.h5").toString());
		Map<String, Object> map = MtbiServlet.getGroupMap(file.get("JointAngles"));
		// The file is closed before the asserts, which only use the arrays already copied into the
		// map.
		file.close();
		assertArrayEquals(new double[] { 1, 4 }, (double[]) map.get("Knee"));
		// Each dataset maps to its column 0, [1, 4] for Knee, and a nested group maps to a nested
		// map, [13, 15] for Pelvis.
		assertArrayEquals(new double[] { 13, 15 }, (double[]) ((Map<?, ?>) map.get("Segments")).get("Pelvis"));
	}
}
