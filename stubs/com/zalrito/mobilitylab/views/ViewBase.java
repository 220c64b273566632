/* Stand-in for the host's view base: the parent composite, the state machine and the sensor configuration. */
package com.zalrito.mobilitylab.views;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.common.util.ReservedLabels;
import com.zalrito.mobilitylab.cs.device.UserHardwareConfiguration;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class ViewBase {
	public Composite parent;
	protected AppStreamingStateMachineBase stateMachine;

	public abstract void createPartControl(Composite parent);

	public AppStreamingStateMachineBase getStateMachine() {
		return stateMachine;
	}

	/**
	 * How late, in ms, the last sensor data reached the clients; 0 before streaming.
	 */
	public long getLatency() {
		return stateMachine == null || stateMachine.dataStream == null ? 0 : stateMachine.dataStream.getLatency();
	}

	/**
	 * The sensor placements from <workspace>/sensors.json, e.g. {"LUMBAR":"SI-000102"}.
	 */
	public UserHardwareConfiguration loadSensorConfiguration() throws IOException {
		Map<ReservedLabels, String> placements = new ObjectMapper().readValue(
				new File(WorkspaceUtil.getWorkspacePath(), "sensors.json"), new TypeReference<Map<ReservedLabels, String>>() {});
		return new UserHardwareConfiguration(placements);
	}
}
