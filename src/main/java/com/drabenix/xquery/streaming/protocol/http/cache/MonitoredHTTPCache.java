package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that implements a Monitored version of the {@link HTTPCache} interface, so that users of the API can monitor events within the
 * HTTP cache.  Essentially, this class itself acts as a wrapper class that would encapsulate any other HTTPCache implementation.  Users
 * can then add {@link Listener}s to this {@link MonitoredHTTPCache} to be notified of events that happen inside it.  This implementation
 * listens for the following events:
 * 	- A cache <strong>hit</strong> ({@link MonitorEvent.Type#HIT}) happens whenever {@link #get(QueryRuntime, URL, long, XSDateTime)} is 
 *    called and returns a non- <code>null</code> InputStream.  
 *  - A cache <strong>miss</strong> ({@link MonitorEvent.Type#MISS}) happens whenever {@link #get(QueryRuntime, URL, long, XSDateTime)} is 
 *    called and returns a <code>null</code> InputStream.
 *  - A cache <strong>put</strong> ({@link MonitorEvent.Type#CACHE}) happens whenever {@link #cache(QueryRuntime, URL, InputStream)} is 
 *    called and returns a <code>null</code> or a not invalidated CacheInputStream.
 *  -  A cache <strong>invalidation</strong> ({@link MonitorEvent.Type#INVALIDATION}) happens whenever {@link #cache(QueryRuntime, URL, InputStream)}
 *     is called and the CacheInputStream returned has been invalidated, and whenever {@link #expire(QueryRuntime, URL, long)} returns.
 */
public class MonitoredHTTPCache extends DelegatingHTTPCache implements Runnable {

	/**
	 * The thread which monitors events and notifies listeners.  It's important to note that this thread will be 
	 * interrupt()'ed on {@link #shutdown()}.
	 */
	private Thread m_thread;
	
	/**
	 * The queue of events that this monitor is keeping track of.
	 */
	private final LinkedList<MonitorEvent> m_events = new LinkedList<MonitorEvent>();
	
	/**
	 * The list of listeners for this monitor.
	 */
	private final List<MonitoredHTTPCache.Listener> m_listeners;
	
	/**
	 * A listener interface that can be added to a {@link MonitoredHTTPCache}.
	 */
	public interface Listener {
		
		/**
		 * Called when a {@link MonitorEvent} happens which this {@link MonitoredHTTPCache} is watching.
		 * @param event the event that has occurred.
		 */
		public void onEvent(MonitorEvent event); 
	
	}
	
	/**
	 * Creates a new {@link MonitoredHTTPCache} that wraps an underlying {@link HTTPCache} implementation.  The {@link MonitoredHTTPCache} class
	 * {@link #run()}s out of band in a separate thread, and therefore does not need to be explicitly started.  However, the {@link #shutdown()}
	 * method should be used when the {@link MonitoredHTTPCache} is no longer in use to ensure that it shuts down gracefully.
	 * @param cache the underlying delegate that will perform the actual caching work of this {@link MonitoredHTTPCache}.
	 */
	public MonitoredHTTPCache(HTTPCache cache) {
		super(cache);

		// ---- Set up monitor thread ----
		m_thread = new Thread(this);
		// The list must be assigned before start(), because run() reads m_listeners on the new
		// thread and start() only publishes writes made before it.
		m_listeners = new ArrayList<MonitoredHTTPCache.Listener>();
		// The thread inherits the daemon status of the constructing thread and runs until stop()
		// interrupts it, so an instance left without shutdown() or stop() keeps its thread alive.
		m_thread.start();
	}	
	
	/* ----------------------------------------------------------------
	 * 							Abstract Methods
	 * ---------------------------------------------------------------- */
	
	/**
	 * Gets an stream to the cached resource.  If the resource identified by <code>url</code> does not
	 * exist in the cache, then a <code>null</code> <code>InputStream</code> will be returned.  Otherwise, an <code>InputStream</code>
	 * to the cached resource will be returned.  If, when the {@link HTTPCache} is trying to create the <code>InputStream</code> the mutex
	 * on the cached resource cannot be acquired with the given <code>timeout</code>, <code>null</code> will be returned.
	 * 
	 * <p>This class only considers an cache <strong>hit</strong> to occur in the case when an <code>InputStream</code> is returned from the 
	 * cache.
	 * 
	 * @param runtime  A TransLib runtime environment.
	 * @param url      The URL of the resource to obtain an InputStream to.
	 * @param timeout  A maximum number of milliseconds to spend obtaining a mutex on the cached resource.
	 * @param expires  If the resource is present in the cache, and this is not <code>null</code>, the expiration
	 *                 abstime will be set to be the most recent point in time at which the resource is not
	 *                 expected to have changed. A value of -1 is returned if this cannot be determined.
	 * @return A <code>CacheInputStream</code> which is an <code>InputStream</code> to the cached resource identified by <code>url</code>.
	 *         This will be <code>null</code> if the resource was not found in the cache, due to error, or due to expiration.
	 * @throws IOException if there was an error reading from the cache or acquiring a mutex on the cached resource.
	 */
	@Override
	public InputStream get(QueryRuntime runtime, URL url, long timeout, XSDateTime expires) throws IOException {		
		InputStream stream = super.get(runtime, url, timeout, expires);
		// A null result counts as a MISS whatever the cause: absent, expired, timed out on the
		// lock, or failed. If super.get() throws, no event is fired.
		MonitorEvent.Type type = stream != null ? MonitorEvent.Type.HIT : MonitorEvent.Type.MISS;
		onEvent(new MonitorEvent(type, url));
		
		return stream;
	}

	/**
	 * Creates and returns a {@link CacheInputStream} which is an <code>InputStream</code> to the new cached resource.
	 * If the resource cannot be allocated in this {@link HTTPCache}, the {@link HTTPCache} should return <code>null</code>.
	 * 
	 * <p>Note that any clients to this method should not close the given <code>InputStream</code> if this method succeeds.
	 * Attempting to close this {@link CacheInputStream} should instead be done whenever an attempt to read from it throws
	 * an <code>IOException</code>, or returns -1.
	 * 
	 * @param stream the stream to cache for URL <code>url</code>.
	 * @param url the URL of the resource to allocate in this {@link HTTPCache}.
	 * @return a {@link CacheInputStream} to the newly cached resource, or <code>null</code> if unable to allocate.
	 * 
	 * @throws IOException if there was an error reading from the cache or acquiring a mutex on the cached resource.
	 */
	@Override
	public CacheInputStream cache(QueryRuntime runtime, URL url, InputStream stream) throws IOException {
		CacheInputStream cached = super.cache(runtime, url, stream);
		MonitorEvent.Type type;
		
		// Only a non-null, invalidated stream is an INVALIDATION. A null result, meaning nothing
		// could be allocated, is still reported as CACHE.
		if (cached != null && cached.isInvalidated()) {
			type = MonitorEvent.Type.INVALIDATION;
		} else {
			type = MonitorEvent.Type.CACHE;
		}
		
		// No event fires if super.cache() throws, because the exception leaves before this point.
		onEvent(new MonitorEvent(type, url));

		return cached;
	}

	/**
	 * Expires the resource in the delegate, then notifies the listeners of an
	 * {@link MonitorEvent.Type#INVALIDATION}.
	 */
	@Override
	public void expire(QueryRuntime runtime, URL url, long timeout) throws IOException {
		super.expire(runtime, url, timeout);
		onEvent(new MonitorEvent(MonitorEvent.Type.INVALIDATION, url));
	}

	/**
	 *  {@inheritDoc}
	 *
	 */
	public void run() {		
		for (;;) {			
			// ---- Check queue for events ----
			MonitorEvent event = null;
			synchronized (m_events) {
				if (m_events.isEmpty()) {
					try {
						// wait() releases the m_events lock while blocked. stop() ends the loop
						// only through this InterruptedException. An interrupt that arrives while
						// listeners are running stays pending, and the next wait() throws at once.
						m_events.wait();
					} catch (InterruptedException e) {
						// ---- Will be interrupted by shutdown() ----
						return;
					}
				}
				
				// ---- Remove first event in the queue ----
				if (m_events.isEmpty() == false) {
					// The queue is checked again because wait() can return without an event having
					// been queued.
					event = m_events.removeFirst();
				}
			}
			
			// ---- Notify all listeners of the new event ----
			if (event != null) {
				// Listeners are called outside the m_events lock, so queueing is not blocked while
				// they run.
				synchronized (m_listeners) {
					Iterator<MonitoredHTTPCache.Listener> iterator = m_listeners.iterator();
					while (iterator.hasNext()) {
						MonitoredHTTPCache.Listener listener = iterator.next();
						listener.onEvent(event);
					}
				}
			}
		}		
	}

	/**
	 * Frees up any resources held by this HTTPCache instance.
	 * <p>Note that this will stop this MonitoredHTTPCache instance from continuing to notify the listeners about events
	 * that have occurred.
	 */
	@Override
	public void shutdown() throws TLException {
		try {
			// ---- Stop getting events ----
			stop();
		} finally {
			// The delegate is shut down even if stop() throws.
			super.shutdown();
		}
	}

	/**
	 * Stops this {@link MonitoredHTTPCache} from notifying its listeners of events.  Basically this method will interrupt
	 * the constructor-created {@link #m_thread} thread, at which point this thread will simply be dead.  Calling this method
	 * on an already-stopped MonitoredHTTPCache will not have any effect.
	 */
	public final void stop() {
		// Interrupting a thread that has already ended has no effect, so repeated calls are
		// harmless.
		m_thread.interrupt();
	}

	/**
	 * Adds a {@link MonitoredHTTPCache.Listener} to this {@link MonitoredHTTPCache}.
	 * @param listener the new listener.
	 */
	public final void add(MonitoredHTTPCache.Listener listener) {
		synchronized (m_listeners) {
			// Duplicates are allowed; a listener added twice is notified twice per event.
			m_listeners.add(listener);
		}
	}

	/**
	 * Removes a {@link MonitoredHTTPCache.Listener}.
	 * @param listener the listener to remove.
	 * @return <code>true</code> if the listener was successfully removed.  This will be <code>false</code> if
	 *  		for whatever reason the listener wasn't in this queue.
	 */
	public final boolean remove(MonitoredHTTPCache.Listener listener) {
		synchronized (m_listeners) {
			// This removes only the first equal occurrence of the listener.
			return m_listeners.remove(listener);
		}
	}
	
	/**
	 * Queues a {@link MonitorEvent} for the monitor thread, which notifies all listeners of it.
	 * @param event the event that has occurred.
	 */
	protected final void onEvent(MonitorEvent event) {
		synchronized (m_events) {
			m_events.addLast(event);
			m_events.notify();
		}
	}
	
}
