/*
 * Drives MtbiLiveMetricStreamingClient directly, without the running program. It sets the
 * workspace property, writes a device.csv naming the two sensors, and pushes hand-made batches for
 * lumbar and sternum. It expects batches pushed before startPushingToAnalysis to be dropped, and
 * the first metric only on the 33rd batch. It expects the stabilogram only on a later
 * getLiveMetrics call, and no growth in size after stopPushingToAnalysis.
 */
package com.zalrito.mtbi.datastream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrito.RecordRaw;
import com.zalrito.common.util.ReservedLabels;
import com.zalrito.mobilitylab.cs.device.UserHardwareConfiguration;
import com.zalrito.swig.apdm_record_t;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The live analysis, as the state machine drives the client.
 */
public class MtbiLiveMetricStreamingClientTest {
	@TempDir
	Path workspace;

	/**
	 * One batch: the lumbar record (SI-000102), then the sternum record (SI-000305).
	 */
	private static ArrayList<RecordRaw> batch(double lumbarY, double lumbarZ) {
		// Thirteen values: acceleration x, y, z, then gyroscope and magnetometer zeros, then an
		// identity quaternion. The sternum reads gravity on x only.
		double[] lumbar = { 9.0, lumbarY, lumbarZ, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		double[] sternum = { 9.8, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };
		return new ArrayList<>(List.of(new RecordRaw(0, new apdm_record_t(lumbar)), new RecordRaw(0, new apdm_record_t(sternum))));
	}

	@Test
	void batchesAreAnalysed32BehindAndGiveTheStabilogramTilt() throws Exception {
		System.setProperty("workspace", workspace.toString());
		Files.writeString(workspace.resolve("device.csv"), "SI-000102,0,0,0,0,0,0,0,0,0,0,1,0,0,0\n"
				+ "SI-000305,0,0,0,0,0,0,0,0,0,0,1,0,0,0\n");
		MtbiLiveMetricStreamingClient client = new MtbiLiveMetricStreamingClient(new UserHardwareConfiguration(
				Map.of(ReservedLabels.LUMBAR, "SI-000102", ReservedLabels.STERNUM, "SI-000305")));
		// Analysis hasn't started yet, so this batch isn't kept.
		client.pushRecords(batch(1.0, 2.0));
		assertEquals(0, client.size());

		client.startPushingToAnalysis(false, false, 10);
		for (int i = 0; i < 32; i++) {
			client.pushRecords(batch(1.0, 2.0));
		}
		// Thirty-two batches fill the client but give no metric yet; the 33rd does.
		assertEquals(32, client.size());
		assertFalse(client.getLiveMetrics().containsKey("Lumbar Acceleration"));
		client.pushRecords(batch(1.0, 2.0));
		FeedbackMetric metric = (FeedbackMetric) client.getLiveMetrics().get("Lumbar Acceleration");
		// The magnitude of the lumbar acceleration: sqrt(9² + 1² + 2²) = sqrt(86) ≈ 9.27.
		assertEquals(Math.sqrt(81 + 1 + 4), metric.getMetricValue(), 1e-9);
		assertEquals(1, metric.getValidityFlag());

		for (int i = 0; i < 2000; i++) {
			client.pushRecords(batch(1.0, 2.0));
		}
		// getLiveMetrics was already called twice above, so these are calls 3 to 21. The
		// stabilogram first appears on call 22.
		for (int call = 3; call <= 21; call++) {
			assertFalse(client.getLiveMetrics().containsKey("stabilogram"));
		}
		@SuppressWarnings("unchecked")
		Map<String, Double> point = (Map<String, Double>) client.getLiveMetrics().get("stabilogram");
		// With ay = 1 and az = 2, x = asin(-1 / 9.81) ≈ -5.85° and y = asin(2 / 9.81) ≈ 11.76°.
		assertEquals(Math.toDegrees(Math.asin(-1.0 / 9.81)), point.get("x"), 1e-3);
		assertEquals(Math.toDegrees(Math.asin(2.0 / 9.81)), point.get("y"), 1e-3);
		assertTrue(client.getLiveMetrics().containsKey("trunkStabilogram"));

		client.stopPushingToAnalysis();
		client.pushRecords(batch(1.0, 2.0));
		// Size is still 32 after 2000 more batches and one after stop, so it holds at 32 once
		// reached.
		assertEquals(32, client.size());
	}
}
