package com.drabenix.util;

/**
 * A flag shared between threads, telling them of pending events such as a stop.
 */
public class Signaller {

	private volatile boolean m_stopped;

	/**
	 * @param stopped whether the work the threads do has been stopped
	 */
	public void setStopped(boolean stopped) {
		m_stopped = stopped;
	}
}
