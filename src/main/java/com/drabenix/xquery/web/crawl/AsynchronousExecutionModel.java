/*
 * Runs crawl tasks on pooled threads for one collection. The constructor creates a named thread
 * pool capped at the given concurrency, execute takes a thread from it for each runnable and
 * starts it, and close shuts the pool. A ThrottleException escaping a task is routed back to the
 * crawler's throttle method, and any other uncaught error is only printed.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.util.concurrent.LocalThread;
import com.drabenix.util.concurrent.ThreadPool;
import com.drabenix.util.npool.PoolFactory;

import java.io.PrintWriter;

public class AsynchronousExecutionModel extends ExecutionModel {

    private final ThreadPool m_threadPool;

    private final String m_name;

    public AsynchronousExecutionModel(String collectionName, int maxConcurrently) {
        m_name = collectionName + '-';
        ThreadPool threadPool = null;
        try {
            threadPool = (ThreadPool) PoolFactory.getInstance().createPool("crawl-" + collectionName, ThreadPool.class.getName());
            threadPool.setMinimumCapacity(0);
            threadPool.setMaximumCapacity(maxConcurrently);
        } catch (PoolException e) {
            // Without a pool the model cannot run a crawl, so the cause is passed on at once.
            throw new TLRuntimeException(e.getCode(), e.getMessage(), e);
        }
        m_threadPool = threadPool;
    }

    @Override
    protected boolean isAsynchronous() {
        return true;
    }

    @Override
    protected void execute(final Crawler crawler, final Runnable runnable) {
        // Names are the collection name, a hyphen and the runnable's identity hash, for example
        // news-1829164700 for a collection called news.
        final String threadName = m_name + System.identityHashCode(runnable);
        final LocalThread thread = m_threadPool.get(threadName, runnable);
        // The handler is installed before start so that an exception thrown at once by the task
        // still reaches it.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof ThrottleException) {
                    crawler.throttle();
                } else {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void printThreadPoolInfo(PrintWriter p) {
        // This line reports the configured maximum capacity, not how many threads exist at the
        // moment.
        p.println("Number of threads : " + m_threadPool.getMaximumCapacity());
        p.println("Number of active threads : " + m_threadPool.getCheckedOutCount());
    }

    public void close() {
        m_threadPool.close();
    }
}
