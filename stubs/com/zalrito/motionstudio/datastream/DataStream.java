/*
 * Stand-in for the host's sensor data stream: plays the device recording (see Context) to its clients, then stops.
 */
package com.zalrito.motionstudio.datastream;

import com.zalrito.APDMException;
import com.zalrito.Context;
import com.zalrito.RecordRaw;
import com.zalrito.mobilitylab.views.AppStreamingStateMachineBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataStream {
	private final List<DataStreamingClient> clients = new CopyOnWriteArrayList<>();
	private Thread thread;
	private final boolean live;
	private volatile long latency;

	/**
	 * A live stream plays each batch at its recorded time, another one as fast as it can; the stand-in has no use for
	 * the timeout and the state machine.
	 */
	public DataStream(int timeoutMs, AppStreamingStateMachineBase stateMachine, boolean live) {
		this.live = live;
	}

	public void registerStreamingClient(DataStreamingClient client) {
		clients.add(client);
	}

	/**
	 * Reads the recording and starts playing it.
	 */
	public void start() throws APDMException {
		List<ArrayList<RecordRaw>> batches = Context.getInstance().readBatches();
		thread = new Thread(() -> {
			long start = System.currentTimeMillis();
			long firstEpochMs = batches.isEmpty() ? 0 : batches.get(0).get(0).getEpochMilliseconds();
			try {
				for (ArrayList<RecordRaw> batch : batches) {
					long due = live ? start + batch.get(0).getEpochMilliseconds() - firstEpochMs : System.currentTimeMillis();
					Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
					for (DataStreamingClient client : clients) {
						client.pushRecords(batch);
					}
					latency = System.currentTimeMillis() - due;
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "DataStream");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * How late, in ms, the last batch reached the clients.
	 */
	public long getLatency() {
		return latency;
	}
}
