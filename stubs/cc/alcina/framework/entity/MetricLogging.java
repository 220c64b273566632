/* Stand-in for the alcina framework's MetricLogging: logs the time between start and end of a named step. */
package cc.alcina.framework.entity;

import com.zalrito.common.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricLogging {
	private static final MetricLogging instance = new MetricLogging();

	private final Map<String, Long> starts = new ConcurrentHashMap<>();

	public static MetricLogging get() {
		return instance;
	}

	public void start(String key) {
		starts.put(key, System.nanoTime());
	}

	public void end(String key) {
		Long start = starts.remove(key);
		if (start != null) {
			Log.getInstance().logInfo(key + ": " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}
}
