package com.drabenix.xquery.web.crawl;

/**
 * An execution model that runs every task in the calling thread.
 */
public class SynchronousExecutionModel
        extends ExecutionModel
{
    /**
     *
     */
    private SynchronousExecutionModel()
    {
        // prevent instantiation
    }


    /**
     * @see com.drabenix.xquery.web.crawl.ExecutionModel#isAsynchronous()
     */
    protected boolean isAsynchronous()
    {
        return false;
    }


    /**
     * @see com.drabenix.xquery.web.crawl.ExecutionModel#execute(com.drabenix.xquery.web.crawl.Crawler,java.lang.Runnable)
     */
    protected void execute(
            Crawler c,
            Runnable r )
    {
        // This runs on the caller's thread, so exceptions from r reach the caller, and execute
        // returns only after r finishes.
        r.run();
    }


    private static final SynchronousExecutionModel INSTANCE =
            new SynchronousExecutionModel();


    /**
     * @return the sole instance of this singleton
     */
    public static SynchronousExecutionModel getInstance()
    {
        return (INSTANCE);
    }
}
