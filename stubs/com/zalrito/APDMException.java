/* Stand-in for the sensor SDK's exception. */
package com.zalrito;

public class APDMException extends Exception {
	public APDMException(String message, Throwable cause) {
		super(message, cause);
	}
}
