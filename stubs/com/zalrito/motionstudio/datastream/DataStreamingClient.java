/* Stand-in for the host's data stream client interface. */
package com.zalrito.motionstudio.datastream;

import com.zalrito.RecordRaw;

import java.util.ArrayList;
import java.util.Map;

public interface DataStreamingClient {
	String getCurrentStatus();

	Map<String, Object> getLiveMetrics();

	void pushRecords(ArrayList<RecordRaw> records);

	ArrayList<RecordRaw> read();

	ArrayList<RecordRaw> read(long timeThreshold);

	ArrayList<RecordRaw> readDeviceAtIdx(int iDevice);

	ArrayList<RecordRaw> readDeviceAtIdx(int iDevice, long timeThreshold);

	int size();

	void startPushingToAnalysis(boolean isHorizontalMovement, boolean detectTurns, int swayWindowDuration);

	void stopPushingToAnalysis();
}
