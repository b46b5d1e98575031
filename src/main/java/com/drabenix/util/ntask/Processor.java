package com.drabenix.util.ntask;

import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs {@link Worker}s one at a time, in the order queued, on a background thread of its own.
 * {@link #execute(Worker)} never runs the work in the calling thread.
 */
public class Processor {

	private static final Logger LOGGER = Logger.getLogger(Processor.class.getName());

	private final ArrayDeque<Worker> m_queue = new ArrayDeque<Worker>();
	private boolean m_closed;
	private boolean m_finished;

	/**
	 * Starts the processor's thread, a daemon thread.
	 *
	 * @param name the name of the thread
	 */
	public Processor(String name) {
		Thread thread = new Thread(this::run, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Queues the work for the processor's thread. After {@link #close()}, work is still accepted,
	 * and run, until the thread finds the queue empty.
	 *
	 * @param worker the work
	 * @throws IllegalStateException if the processor was closed and its queue has drained
	 */
	public synchronized void execute(Worker worker) {
		if (m_finished) {
			throw new IllegalStateException("Processor closed");
		}
		m_queue.addLast(worker);
		notifyAll();
	}

	/**
	 * Lets the thread end once the queued work is done. An interrupt of the thread does the same.
	 */
	public synchronized void close() {
		m_closed = true;
		notifyAll();
	}

	private void run() {
		Worker worker;
		while ((worker = next()) != null) {
			try {
				worker.execute();
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Worker " + worker.getId() + " failed", e);
			}
		}
	}

	private synchronized Worker next() {
		while (m_queue.isEmpty() && !m_closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				m_closed = true;
			}
		}
		if (m_queue.isEmpty()) {
			m_finished = true;
			return null;
		}
		return m_queue.removeFirst();
	}
}
