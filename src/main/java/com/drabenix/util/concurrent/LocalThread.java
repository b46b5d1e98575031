package com.drabenix.util.concurrent;

/**
 * A thread of a {@link ThreadPool}. Once {@link #start()}ed it runs the task it was checked out
 * for, then goes back to the pool, where it may wait to be checked out and started again. A task
 * that throws ends the thread, as with any thread, after the pool has taken it back.
 */
public class LocalThread extends Thread {

	private final ThreadPool m_pool;
	private final Object m_lock = new Object();
	private Runnable m_task;
	private boolean m_ready;

	LocalThread(ThreadPool pool, ThreadGroup group) {
		super(group, group.getName());
		m_pool = pool;
	}

	/**
	 * Runs the task this thread was checked out for, in this thread.
	 *
	 * @throws IllegalThreadStateException if the thread has no task waiting to start
	 */
	@Override
	public void start() {
		synchronized (m_lock) {
			if (m_task == null || m_ready) {
				throw new IllegalThreadStateException();
			}
			m_ready = true;
			if (getState() != State.NEW) {
				m_lock.notifyAll();
				return;
			}
		}
		super.start();
	}

	/**
	 * Runs each task it is given until the pool no longer keeps it.
	 */
	@Override
	public void run() {
		Runnable task = awaitTask();
		while (task != null) {
			try {
				task.run();
			} catch (Throwable e) {
				m_pool.checkIn(this, false);
				throw e;
			}
			setUncaughtExceptionHandler(null);
			Thread.interrupted();
			task = m_pool.checkIn(this, true) ? awaitTask() : null;
		}
	}

	void assign(String name, Runnable task) {
		setName(name);
		synchronized (m_lock) {
			m_task = task;
		}
	}

	void finish() {
		synchronized (m_lock) {
			m_task = null;
			m_ready = true;
			m_lock.notifyAll();
		}
	}

	private Runnable awaitTask() {
		synchronized (m_lock) {
			while (!m_ready) {
				try {
					m_lock.wait();
				} catch (InterruptedException e) {
					// an idle thread keeps waiting: the pool may still hand it a task
				}
			}
			m_ready = false;
			Runnable task = m_task;
			m_task = null;
			return task;
		}
	}
}
