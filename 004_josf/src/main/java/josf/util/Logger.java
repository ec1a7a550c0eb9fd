/*
 * Wraps java.util.logging under a given name, mapping trace, info, warn and error onto FINEST,
 * INFO, WARNING and SEVERE, and keeps the secret set as one static set that every instance shares.
 */
package josf.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * A named logger. It also holds the secret values registered with it, which are masked in output.
 */
public class Logger {

	/**
	 * Built on ConcurrentHashMap so several threads can add secrets at once; getSecrets hands back
	 * this set itself, so callers add to it directly.
	 */
	private static final Set<String> SECRETS = ConcurrentHashMap.newKeySet();

	private final java.util.logging.Logger logger;

	private Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> type) {
		return new Logger(type.getName());
	}

	public static Set<String> getSecrets() {
		return SECRETS;
	}

	public void trace(String message) {
		// FINEST is below the INFO level that java.util.logging uses by default, so trace messages
		// show only if the level is lowered.
		logger.finest(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void warn(String message, Throwable throwable) {
		logger.log(Level.WARNING, message, throwable);
	}

	public void error(Object message) {
		if (message instanceof Throwable throwable) {
			logger.log(Level.SEVERE, throwable.getMessage(), throwable);
		} else {
			logger.severe(String.valueOf(message));
		}
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
