package com.drabenix.xquery.fulltext.model;

import com.drabenix.xquery.QueryRuntime;

/** Full-text model generator class for RSS feeds.
 */
public class RSSModelFactory extends FullTextModelFactory
{
    /** Constructor.
     */
    private RSSModelFactory()
    {
        // Private; the shared instance is reached through getInstance.
        super();
    }

    /**
     * {@inheritDoc}
     */
    protected FullTextModel generate(QueryRuntime queryRuntime)
    {
        // A new model is created per call, each with its own chained HTML model and bit vectors.
        return new RSSModel();
    }

//_______________________________________________________static

    /** Returns the shared model factory.
     * @return the shared model factory.
     */
    public static RSSModelFactory getInstance()
    {
        return INSTANCE;
    }

    /** The unique instance. */
    private static final RSSModelFactory INSTANCE = new RSSModelFactory();
}
