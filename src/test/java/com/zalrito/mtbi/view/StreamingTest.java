/*
 * Starts the program once under the plug-in's own product, with sensors.json assigning the lumbar
 * and sternum sensors and a device.csv of 600 ms of samples for each. It opens the default view
 * and waits until main.html has loaded and defines uiRequest. The tests share that view. The first
 * records from the page and reads live metrics over HTTP; the others build their own
 * MtbiStateMachine on the view and drive it with UiRequest values. model rewrites model.json so
 * each test sets the selected test, condition and trials.
 */
package com.zalrito.mtbi.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrito.RecordRaw;
import com.zalrito.swig.apdm_record_t;
import com.zalrito.mobilitylab.Application;
import com.zalrito.mobilitylab.cs.device.TrialRecordingState;
import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.views.ViewBase;
import com.zalrito.motionstudio.datastream.DataStreamingClient;
import com.zalrito.mtbi.TestHost;
import com.zalrito.mtbi.datastream.MtbiLiveMetricStreamingClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Streaming, recording, live metrics and the template, in the running program.
 */
public class StreamingTest {
	@TempDir
	static Path workspace;
	static Browser browser;
	static ViewBase view;

	/**
	 * The model with that selected test and condition, two Walk trials and a newer one of another test.
	 */
	static void model(String test, String condition, String walkTest) throws Exception {
		// %1$d reuses the first argument for id, localId and day of month, and the two %s take the
		// test name and then the file name. So trial 2 is newer than trial 1, and the Sway trial 3
		// is newest.
		String trial = "{\"id\":%d,\"localId\":%1$d,\"date\":\"2026-12-0%1$dT10:00:00Z\",\"testDefinition\":{\"testName\":\"%s\"},"
				+ "\"dataUpload\":{\"fileName\":\"%s\"}}";
		TestHost.write("model.json", String.format("{\"selectedTest\":\"%s\",\"selectedCondition\":\"%s\",\"subject\":{\"trials\":[%s,%s,%s]}}",
				test, condition, String.format(trial, 2, walkTest, "walk2.h5"), String.format(trial, 1, walkTest, "walk1.h5"),
				String.format(trial, 3, "Sway", "sway.h5")));
		ModelProvider.load();
	}

	@BeforeAll
	static void start() throws Exception {
		TestHost.start(workspace, "com.zalrito.mtbi.product");
		TestHost.write("sensors.json", "{\"LUMBAR\":\"SI-000102\",\"STERNUM\":\"SI-000305\"}");
		StringBuilder device = new StringBuilder();
		for (int ms = 0; ms < 600; ms++) {
			// Both sensors share each millisecond, so every batch holds one lumbar and one sternum
			// record. The lumbar reads 9, 1, 2, as in the client test.
			device.append("SI-000102,").append(ms).append(",9,1,2,0,0,0,0,0,0,1,0,0,0\n");
			device.append("SI-000305,").append(ms).append(",9.8,0,0,0,0,0,0,0,0,1,0,0,0\n");
		}
		TestHost.write("device.csv", device.toString());
		Shell shell = Application.openDefaultView();
		browser = (Browser) shell.getChildren()[0];
		view = MobilityLabServlet.getView();
		// Requests executed before the page script defines uiRequest would fail, so the test waits
		// for the function as well as the URL.
		assertTrue(TestHost.dispatchUntil(() -> browser.getUrl().endsWith("main.html")
				&& Boolean.TRUE.equals(browser.evaluate("return typeof uiRequest === 'function'"))));
	}

	static JsonNode liveMetrics(boolean resetStabilogram) throws Exception {
		// "" + boolean sends "true" or "false".
		return TestHost.json(TestHost.post("protocol", "get_live_metrics", "resetStabilogram", "" + resetStabilogram));
	}

	@Test
	void recordingFromThePageGivesLiveMetricsAndStabilogram() throws Exception {
		model("Walking with Head Turns", "Side-Side", "Walk");
		assertTrue(browser.execute("uiRequest('REQ_START_STREAMING'); uiRequest('REQ_START_RECORDING');"));
		long end = System.currentTimeMillis() + 2000;
		// A timed wait of 2 s that keeps the event loop running while streaming and recording
		// proceed.
		TestHost.dispatchUntil(() -> System.currentTimeMillis() > end);
		assertEquals(TrialRecordingState.RECORDING, view.getStateMachine().getTrialRecordingState());

		JsonNode live = liveMetrics(false);
		assertEquals(Math.sqrt(86), live.at("/metrics/Lumbar Acceleration/metricValue").asDouble(), 1e-9);
		// "Walking with Head Turns" with "Side-Side" sets both flags.
		assertTrue(live.get("status").asText().contains("horizontal true, turns true"), live.get("status").asText());
		assertTrue(live.get("latency").isNumber());
		// The first call was just above, so the stabilogram first appears on call 22, with x =
		// asin(-1 / 9.81) ≈ -5.85°.
		for (int call = 2; call <= 21; call++) {
			assertFalse(liveMetrics(false).get("metrics").has("stabilogram"));
		}
		assertEquals(Math.toDegrees(Math.asin(-1 / 9.81)), liveMetrics(false).at("/metrics/stabilogram/x").asDouble(), 1e-3);

		// Resetting returns no stabilogram.
		assertFalse(liveMetrics(true).get("metrics").has("stabilogram"));
		// the same tilt once more: re-zeroed
		double[] lumbar = { 9, 1, 2, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		// getLiveMetricClient is looked up by reflection on the state machine's runtime class.
		DataStreamingClient client = (DataStreamingClient) view.getStateMachine().getClass()
				.getMethod("getLiveMetricClient").invoke(view.getStateMachine());
		// After the reset the same tilt counts as zero, so after 20 more calls x is expected to be
		// 0.
		client.pushRecords(new ArrayList<>(
				List.of(new RecordRaw(0, new apdm_record_t(lumbar)), new RecordRaw(0, new apdm_record_t(lumbar)))));
		for (int call = 2; call <= 21; call++) {
			liveMetrics(false);
		}
		assertEquals(0, liveMetrics(false).at("/metrics/stabilogram/x").asDouble(), 1e-6);
	}

	@Test
	void streamingFailsWithoutSensorsAndStopBeforeStreamingDoesNothing() throws Exception {
		MtbiStateMachine stateMachine = new MtbiStateMachine(view);
		// Stopping while idle leaves the state at IDLE.
		stateMachine.handleUiRequest(UiRequest.REQ_STOP_RECORDING);
		assertEquals(TrialRecordingState.IDLE, stateMachine.getTrialRecordingState());
		for (String file : new String[] { "sensors.json", "device.csv" }) {
			// Each file is moved away in turn, so each round has exactly one missing. It is moved
			// back afterwards so the later rounds and tests find it.
			Files.move(workspace.resolve(file), workspace.resolve(file + ".away"));
			stateMachine.handleUiRequest(UiRequest.REQ_START_STREAMING);
			assertEquals(TrialRecordingState.HW_ERROR, stateMachine.getTrialRecordingState(), file);
			Files.move(workspace.resolve(file + ".away"), workspace.resolve(file));
		}
	}

	@Test
	void testNameGivesHorizontalAndTurnFlags() throws Exception {
		MtbiStateMachine stateMachine = new MtbiStateMachine(view);
		stateMachine.handleUiRequest(UiRequest.REQ_START_STREAMING);
		MtbiLiveMetricStreamingClient client = (MtbiLiveMetricStreamingClient) stateMachine.getLiveMetricClient();
		// Each case gives a test name, a condition and the expected status text. The lower-case
		// name sets neither flag.
		String[][] cases = { { "Horizontal Standing", "", "horizontal true, turns false" },
				{ "Walking with Head Turns", "Up-Down", "horizontal false, turns true" },
				{ "Core Horizontal Walking", "", "horizontal true, turns true" },
				{ "Core Vertical Walking", "", "horizontal false, turns true" },
				{ "horizontal walking", "", "horizontal false, turns false" } };
		for (String[] testCase : cases) {
			model(testCase[0], testCase[1], "Walk");
			stateMachine.handleUiRequest(UiRequest.REQ_START_RECORDING);
			// The status is read after getLiveMetrics runs.
			client.getLiveMetrics();
			assertTrue(client.getCurrentStatus().contains(testCase[2]), testCase[0] + ": " + client.getCurrentStatus());
		}
		stateMachine.handleUiRequest(UiRequest.REQ_STOP_RECORDING);
		// Stopping a recording goes back to STREAMING, not IDLE.
		assertEquals(TrialRecordingState.STREAMING, stateMachine.getTrialRecordingState());
	}

	@Test
	void templateIsTheNewestWalkTrialsWhenItExists() throws Exception {
		MtbiLiveMetricStreamingClient client = new MtbiLiveMetricStreamingClient(view.loadSensorConfiguration());
		model("Walk", "", "Walk");
		Path folder = Path.of(client.getTemplateFolder());
		assertTrue(Files.isDirectory(folder));
		// Only the newer Walk trial's template counts, so walk1 alone gives null, and walk2 gives
		// its path even though the Sway trial is newer.
		Files.createFile(folder.resolve("walk1_template.h5"));
		assertNull(client.getPathToTemplate());
		Files.createFile(folder.resolve("walk2_template.h5"));
		assertEquals(folder.resolve("walk2_template.h5").toString(), client.getPathToTemplate());

		model("Walk", "", "Run");
		// With no trial named after the selected test Walk, no template is found even though the
		// file exists.
		assertNull(client.getPathToTemplate());
	}
}
