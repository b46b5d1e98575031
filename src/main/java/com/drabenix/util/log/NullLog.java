package com.drabenix.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link Log} that logs nothing and reports every level as off.
 */
public final class NullLog extends Log {

	private static final NullLog INSTANCE = new NullLog();

	private NullLog() {
		super(silentLogger());
	}

	/**
	 * @return the shared instance
	 */
	public static NullLog getInstance() {
		return INSTANCE;
	}

	private static Logger silentLogger() {
		Logger logger = Logger.getAnonymousLogger();
		logger.setLevel(Level.OFF);
		return logger;
	}
}
