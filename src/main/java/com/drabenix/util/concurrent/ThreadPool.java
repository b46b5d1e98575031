package com.drabenix.util.concurrent;

import java.util.ArrayDeque;

/**
 * A pool of {@link LocalThread}s, each running one task at a time. At most the maximum capacity of
 * threads are checked out at once, and up to the minimum capacity of idle threads are kept for
 * reuse. The threads belong to a thread group named after the pool.
 */
public class ThreadPool {

	private final ThreadGroup m_group;
	private final ArrayDeque<LocalThread> m_idle = new ArrayDeque<LocalThread>();
	private int m_minimumCapacity;
	private int m_maximumCapacity = Integer.MAX_VALUE;
	private int m_checkedOut;
	private boolean m_closed;

	/**
	 * Creates a pool without idle threads and without a limit.
	 *
	 * @param name the name of the pool
	 */
	public ThreadPool(String name) {
		m_group = new ThreadGroup(name);
	}

	/**
	 * Ends idle threads beyond the new minimum.
	 *
	 * @param capacity the most idle threads kept for reuse
	 */
	public synchronized void setMinimumCapacity(int capacity) {
		m_minimumCapacity = capacity;
		while (m_idle.size() > capacity) {
			m_idle.removeLast().finish();
		}
	}

	/**
	 * @param capacity the most threads checked out at once
	 */
	public synchronized void setMaximumCapacity(int capacity) {
		m_maximumCapacity = capacity;
		notifyAll();
	}

	/**
	 * @return the most threads checked out at once
	 */
	public synchronized int getMaximumCapacity() {
		return m_maximumCapacity;
	}

	/**
	 * @return the number of threads checked out: handed out and not yet done with their task
	 */
	public synchronized int getCheckedOutCount() {
		return m_checkedOut;
	}

	/**
	 * Checks out a thread that runs the task once started, waiting while the maximum of threads are
	 * checked out. The thread returns to the pool when the task ends.
	 *
	 * @param name the name the thread takes
	 * @param task the task
	 * @return the thread, not yet started
	 * @throws IllegalStateException if the pool is closed
	 */
	public synchronized LocalThread get(String name, Runnable task) {
		boolean interrupted = false;
		while (!m_closed && m_checkedOut >= m_maximumCapacity) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (m_closed) {
			throw new IllegalStateException("Thread pool " + m_group.getName() + " is closed");
		}
		LocalThread thread = m_idle.isEmpty() ? new LocalThread(this, m_group) : m_idle.removeFirst();
		thread.assign(name, task);
		m_checkedOut++;
		return thread;
	}

	/**
	 * Ends the idle threads and refuses further checkouts. Running tasks finish.
	 */
	public synchronized void close() {
		m_closed = true;
		for (LocalThread thread : m_idle) {
			thread.finish();
		}
		m_idle.clear();
		notifyAll();
	}

	/**
	 * Takes back a thread whose task has ended.
	 *
	 * @param thread the thread
	 * @param reusable whether the thread can run another task
	 * @return whether the thread was kept to wait for another task
	 */
	synchronized boolean checkIn(LocalThread thread, boolean reusable) {
		m_checkedOut--;
		notifyAll();
		if (!reusable || m_closed || m_idle.size() >= m_minimumCapacity) {
			return false;
		}
		m_idle.addFirst(thread);
		return true;
	}
}
