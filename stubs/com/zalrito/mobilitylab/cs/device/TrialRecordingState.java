/* Stand-in for the host's recording states. */
package com.zalrito.mobilitylab.cs.device;

public enum TrialRecordingState {
	IDLE, STREAMING, RECORDING, HW_ERROR
}
