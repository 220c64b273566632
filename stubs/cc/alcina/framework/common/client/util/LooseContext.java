/* Stand-in for the alcina framework's LooseContext: a per-thread stack of key/value frames. */
package cc.alcina.framework.common.client.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class LooseContext {
	private static final ThreadLocal<Deque<Map<String, Object>>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	/**
	 * Pushes a new frame holding the one key.
	 */
	public static void pushWithKey(String key, Object value) {
		frames.get().push(Map.of(key, value));
	}

	public static void pop() {
		frames.get().pop();
	}

	/**
	 * The value of the key in the newest frame that holds it, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(String key) {
		for (Map<String, Object> frame : frames.get()) {
			if (frame.containsKey(key)) {
				return (T) frame.get(key);
			}
		}
		return null;
	}
}
