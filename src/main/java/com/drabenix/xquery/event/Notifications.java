package com.drabenix.xquery.event;

import com.drabenix.util.Pair;
import com.drabenix.util.net.Severity;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Publishes the engine's events, such as a failed web authorization, as records of the logger
 * named after this class; the details become the record's parameters.
 */
public final class Notifications {

	private static final Logger LOGGER = Logger.getLogger(Notifications.class.getName());

	private Notifications() {
	}

	/**
	 * @param severity how serious the event is
	 * @param category the kind of event, such as "web"
	 * @param origin the part of the system it comes from
	 * @param source what it concerns, or empty
	 * @param topic the topic, such as the collection whose settings are involved
	 * @param message the message
	 * @param details name and value pairs that describe the event
	 */
	public static void notify(Severity severity, String category, String origin, String source, String topic,
			String message, Pair<?, ?>[] details) {
		Level level = switch (severity) {
			case ERROR -> Level.SEVERE;
		};
		if (LOGGER.isLoggable(level)) {
			String subject = source.isEmpty() ? topic : topic + " " + source;
			LogRecord record = new LogRecord(level, "[" + category + "/" + origin + "] " + subject + ": " + message);
			record.setLoggerName(LOGGER.getName());
			record.setParameters(details);
			LOGGER.log(record);
		}
	}
}
