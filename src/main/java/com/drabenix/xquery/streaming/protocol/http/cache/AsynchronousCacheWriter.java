package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.Stack;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.Worker;
import com.drabenix.xquery.XQueryEngine;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A writer that schedules cache writes in an event thread rather than the query
 * execution thread.
 * 
 */
public class AsynchronousCacheWriter
{
	/** Processor for writing operations. */
	private final Processor m_processor;

	/** Queue of writes pending and in process. */
	final private Map<CacheWriteable, WriteWorker> m_active;

	/** Workers that are available for use. */
	private final Stack<WriteWorker> m_free;

	/**
	 * Zero-length marker queued by end() so the worker runs once more after the last data.
	 * execute() writes nothing for a length of 0, and the queue it leaves empty leads to end().
	 */
	private static final ByteArrayReference EMPTY =
		new ByteArraySequence(new byte[0]);

	
	/**
	 * Constructs the asynchronous cache writer that can schedules cache writes in an event
	 * thread.
	 */
	public AsynchronousCacheWriter(XQueryEngine xqe)
	{
		m_processor = new Processor("HTTP cache writer");
		m_active = Collections.synchronizedMap(new HashMap<CacheWriteable, WriteWorker>());
		m_free = new Stack<WriteWorker>();

	}


	/**
	 * Enqueues the given reference into a queue that will eventually be written.
	 *
	 * @param writeable The writeable.
	 * @param reference The reference containing data to enqueue for writing.
	 * @param length The length of the reference to enqueue for writing.
	 */
	public void enqueue(CacheWriteable writeable, ByteBufferReference reference, int length)
	{
		// There is one worker per writeable. Its map entry lives from the first enqueue until
		// end().
		WriteWorker worker = m_active.get(writeable);
		if(worker == null)
		{
			// newWriteWorker calls begin() on the writeable. If that fails, the exception is kept
			// on the worker, so every later run skips writing, and the run after end(writeable)
			// goes to end().
			worker = newWriteWorker(writeable);
			m_active.put(writeable, worker);
		}
		synchronized(worker.m_toWrite)
		{
			// Only the first length bytes are queued, as a sub-sequence of the reference. The
			// worker releases each one once it has been handled.
			worker.m_toWrite.addLast(reference.getSubSequence(0, length));
			// The flag and the queue change under the same lock that execute() uses, so a worker
			// is scheduled once at a time. After it drains the queue it clears the flag, and the
			// next enqueue schedules it again.
			if(!worker.m_isActive)
			{
				m_processor.execute(worker);
				worker.m_isActive = true;
			}
		}

	}


	/**
	 * Ends the writing operation for the given writeable.
	 *
	 * @param writeable The writeable.
	 *
	 * @return a boolean indicating whether or not the cache write completed successfully.
	 */
	public boolean end(CacheWriteable writeable)
	{
		WriteWorker worker = m_active.get(writeable);
		if(worker != null)
		{
			synchronized(worker.m_toWrite)
			{
				// Set before the marker is added, so the worker sees completion when it finds the
				// queue empty and calls its own end(). That closes the writeable and returns the
				// worker to the free list.
				worker.m_isComplete = true;
				worker.m_toWrite.addLast(EMPTY);
				if(!worker.m_isActive)
				{
					m_processor.execute(worker);
				}
				m_active.remove(writeable);
				// Reports only failures seen so far. Writes still queued may fail after this returns.
				return worker.m_ioException == null;
			}
		}
		return false;
	}


	/**
	 * Clean up resources.
	 */
	public final void shutdown()
	{
		m_processor.close();
	}

	/**
	 * Returns a {@link WriteWorker}, either reused from the free list, or a
	 * new one.
	 *
	 * @param writeable The cache writeable.
	 *
	 * @return a {@link WriteWorker}, either reused from the free list, or a
	 * new one.
	 */
	private WriteWorker newWriteWorker(CacheWriteable writeable)
	{
		WriteWorker worker = null;
		synchronized(m_free)
		{
			if(!m_free.isEmpty())
			{
				worker = m_free.pop();
			}
		}
		if(worker == null)
		{
			worker = new WriteWorker();
		}
		// A reused worker may still hold queued references. Releasing them first keeps data meant
		// for the previous writeable out of this one.
		worker.cleanup();
		worker.m_cacheWriteable = writeable;
		worker.m_isActive = false;
		worker.m_ioException = null;

		try
		{
			writeable.begin();
		}
		catch(IOException e)
		{
			worker.m_ioException = e;
		}

		return worker;
	}

	/**
	 * A write worker executes write operations in an event thread.
	 */
	private class WriteWorker implements Worker
	{

		/** The writeable. */
		private CacheWriteable m_cacheWriteable;

		/** The queue of writes pending and in process. */
		private final LinkedList<ByteArrayReference> m_toWrite;

		/** Any exception the occurred. */
		private IOException m_ioException;

		/** Whether this worker is currently processing. */
		private boolean m_isActive;

		/** Whether the last write has been enqueued. */
		private boolean m_isComplete;

		
		/**
		 * Constructs the WriteWorker.
		 */
		public WriteWorker()
		{
			m_toWrite = new LinkedList<ByteArrayReference>();
		}

		
		/** {@inheritDoc} */
		public void execute()
		{
			// Each run writes at most one queued reference and reschedules itself while more
			// remain.
			ByteArrayReference reference = null;
			if(m_ioException == null)
			{
				m_isActive = true;
				synchronized(m_toWrite)
				{
					if(!m_toWrite.isEmpty())
					{
						reference = m_toWrite.removeFirst();
					}
				}
			}
			if(reference != null)
			{
				int length = reference.getLength();
				if(length > 0)
				{
					assert(reference.getArray() != null) :
							"A null source array is inconsistent with length > 0, " +
							"and may cause issues with the native IO layer.";
					
					try
					{
						m_cacheWriteable.write(reference, length);
					}
					catch(IOException e)
					{
						// After a failure the rest of the queue is released unwritten. The
						// non-null exception then makes this run and any later one skip writing
						// until end(writeable) completes the worker.
						cleanup();
						m_ioException = e;
						m_isActive = false;
					}
				}
				reference.release();
			}
			boolean isComplete = false;
			if(m_ioException == null)
			{
				synchronized(m_toWrite)
				{
					if(!m_toWrite.isEmpty())
					{
						m_processor.execute(this);
					}
					else
					{
						isComplete = m_isComplete;
						m_isActive = false;
					}
				}
			}
			else
			{
				synchronized(m_toWrite)
				{
					isComplete = m_isComplete;
					m_isActive = false;
				}
			}
			if(isComplete)
			{
				end();
			}
		}


		/** {@inheritDoc} */
		public String getId()
		{
			return "HTTP Cache Writer - " + m_cacheWriteable;
		}


		/**
		 * Closes the write operation.
		 */
		final void end()
		{
			// close() receives the failure, or null on success, before the fields are reset for
			// reuse.
			m_cacheWriteable.close(m_ioException);
			cleanup();
			m_isComplete = false;
			m_ioException = null;
			synchronized(m_free)
			{
				m_free.push(this);
			}
		}


		/**
		 * Cleans up the worker's queue.
		 */
		final void cleanup()
		{
			synchronized(m_toWrite)
			{
				while(!m_toWrite.isEmpty())
				{
					ByteArrayReference reference = m_toWrite.removeFirst();
					reference.release();
				}
			}
		}

	}

}
