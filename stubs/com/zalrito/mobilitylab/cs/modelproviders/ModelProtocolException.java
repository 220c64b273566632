/* Stand-in for the host's protocol error: its message is the answer to the request. */
package com.zalrito.mobilitylab.cs.modelproviders;

public class ModelProtocolException extends Exception {
	public ModelProtocolException(String message) {
		super(message);
	}

	public ModelProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
