/* Stand-in for the host's protocol handler interface. */
package com.zalrito.mobilitylab.cs.modelproviders;

import java.util.Map;

public interface ModelProtocolHandler {
	ModelProtocol handlesRequest();

	/**
	 * The answer to the request's parameters, or null for none.
	 */
	String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException;
}
