package com.drabenix.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's log, over a {@link java.util.logging.Logger}: error is {@link Level#SEVERE}, warning
 * {@link Level#WARNING}, info {@link Level#INFO} and debug {@link Level#FINE}.
 */
public class Log {

	private final Logger m_logger;

	/**
	 * @param logger the logger that receives the messages
	 */
	public Log(Logger logger) {
		m_logger = logger;
	}

	/**
	 * @return whether error messages are logged
	 */
	public boolean isLoggingEnabledForError() {
		return m_logger.isLoggable(Level.SEVERE);
	}

	/**
	 * @return whether warnings are logged
	 */
	public boolean isLoggingEnabledForWarning() {
		return m_logger.isLoggable(Level.WARNING);
	}

	/**
	 * @return whether information messages are logged
	 */
	public boolean isLoggingEnabledForInfo() {
		return m_logger.isLoggable(Level.INFO);
	}

	/**
	 * @return whether debug messages are logged
	 */
	public boolean isLoggingEnabledForDebug() {
		return m_logger.isLoggable(Level.FINE);
	}

	/**
	 * @param message the message
	 */
	public void error(String message) {
		m_logger.log(Level.SEVERE, message);
	}

	/**
	 * @param message the message
	 * @param cause the error to report with it, or null
	 */
	public void error(String message, Throwable cause) {
		m_logger.log(Level.SEVERE, message, cause);
	}

	/**
	 * @param message the message
	 */
	public void warn(String message) {
		m_logger.log(Level.WARNING, message);
	}

	/**
	 * @param message the message
	 */
	public void info(String message) {
		m_logger.log(Level.INFO, message);
	}

	/**
	 * @param message the message
	 * @param cause the error to report with it, or null
	 */
	public void info(String message, Throwable cause) {
		m_logger.log(Level.INFO, message, cause);
	}

	/**
	 * @param message the message
	 */
	public void debug(String message) {
		m_logger.log(Level.FINE, message);
	}

	/**
	 * @param message the message
	 * @param cause the error to report with it, or null
	 */
	public void debug(String message, Throwable cause) {
		m_logger.log(Level.FINE, message, cause);
	}
}
