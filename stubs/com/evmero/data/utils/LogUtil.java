// Stand-in for the absent com.evmero.data library: logs a message at most once per key within a number of minutes.
package com.evmero.data.utils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class LogUtil {
	private static final Map<String, LocalDateTime> nextLogTime = new ConcurrentHashMap<>();

	public static boolean cachedErrorLog(String key, String message, int delayInMinutes, Logger logger) {
		return cachedLog(Level.ERROR, key, message, delayInMinutes, logger);
	}

	public static boolean cachedInfoLog(String key, String message, int delayInMinutes, Logger logger) {
		return cachedLog(Level.INFO, key, message, delayInMinutes, logger);
	}

	/** Returns true when the message was logged, false while the key is still muted. */
	private static synchronized boolean cachedLog(Level level, String key, String message, int delayInMinutes, Logger logger) {
		LocalDateTime next = nextLogTime.get(key);
		if (next != null && next.isAfter(Util.getDateTime())) return false;
		nextLogTime.put(key, Util.getDateTime().plusMinutes(delayInMinutes));
		logger.log(level, message);
		return true;
	}
}
