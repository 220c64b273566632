/* Stand-in for the alcina framework's string helpers. */
package cc.alcina.framework.common.client.util;

public class Ax {
	public static String format(String template, Object... args) {
		return String.format(template, args);
	}
}
