/* Stand-in for the host's streaming state machine: turns the user interface's requests into its steps. */
package com.zalrito.mobilitylab.views;

import com.zalrito.APDMException;
import com.zalrito.mobilitylab.cs.device.TrialRecordingState;
import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.motionstudio.datastream.DataStream;

public abstract class AppStreamingStateMachineBase {
	protected ViewBase view;
	protected DataStream dataStream;
	protected TrialRecordingState trialRecordingState = TrialRecordingState.IDLE;

	public AppStreamingStateMachineBase(ViewBase view) {
		this.view = view;
	}

	public TrialRecordingState getTrialRecordingState() {
		return trialRecordingState;
	}

	public void handleUiRequest(UiRequest request) {
		try {
			switch (request) {
			case REQ_RESET_HW:
				if (dataStream != null) {
					dataStream.stop();
				}
				trialRecordingState = TrialRecordingState.IDLE;
				break;
			case REQ_START_STREAMING:
				trialRecordingState = TrialRecordingState.STREAMING;
				startStreaming();
				break;
			case REQ_START_RECORDING:
				startRecording();
				break;
			case REQ_STOP_RECORDING:
				stopRecording();
				break;
			}
		} catch (APDMException e) {
			trialRecordingState = TrialRecordingState.HW_ERROR;
		}
	}

	protected abstract void startStreaming() throws APDMException;

	protected void startRecording() {
		trialRecordingState = TrialRecordingState.RECORDING;
	}

	protected void stopRecording() {
		if (trialRecordingState == TrialRecordingState.RECORDING) {
			trialRecordingState = TrialRecordingState.STREAMING;
		}
	}
}
