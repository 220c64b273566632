/* Stand-in for the host's test types. */
package com.zalrito.mobilitylab.cs.modelproviders;

import com.zalrito.mobilitylab.cs.persistent.TestDefinition;

public class TestTypesUtil {
	/**
	 * The test named "test:condition", or "test" without a condition.
	 */
	public static TestDefinition getTestDefinition(String study, String test, String condition) {
		return new TestDefinition(condition == null || condition.isEmpty() ? test : test + ":" + condition);
	}
}
