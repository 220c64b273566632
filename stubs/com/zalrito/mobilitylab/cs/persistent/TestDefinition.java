/* Stand-in for the host's test definition. */
package com.zalrito.mobilitylab.cs.persistent;

public class TestDefinition {
	private String testName;

	private TestDefinition() {
	}

	public TestDefinition(String testName) {
		this.testName = testName;
	}

	public String getTestName() {
		return testName;
	}
}
