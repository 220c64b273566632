/* Stand-in for the host's requests from the user interface. */
package com.zalrito.mobilitylab.cs.device;

public enum UiRequest {
	REQ_RESET_HW, REQ_START_STREAMING, REQ_START_RECORDING, REQ_STOP_RECORDING
}
