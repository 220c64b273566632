/* Stand-in for the platform's sensor file helpers. */
package com.zalrito.common.jvm.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApdmFile {
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	/**
	 * Every digit run of the case id as a number, e.g. "SI-000102" gives [102].
	 */
	public static List<Integer> getCaseIdNumbers(String caseId) {
		return DIGITS.matcher(caseId).results().map(m -> Integer.valueOf(m.group())).collect(Collectors.toList());
	}
}
