package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

/** Model factory for sitemaps.
 *
 *
 */
public class SitemapModelFactory extends FullTextModelFactory
{
    /**
     * {@inheritDoc}
     */
    protected FullTextModel generate(QueryRuntime queryRuntime)
        throws TLException
    {
        // A new model is created per call, each with its own buffer and hyperlink.
        return new SitemapModel();
    }

//_______________________________________________________static

    /** Returns the shared instance.
     * @return the shared model factory.
     */
    public static SitemapModelFactory getInstance()
    {
        return INSTANCE;
    }

    /** The unique instance. */
    private static final SitemapModelFactory INSTANCE = new SitemapModelFactory();

    /** Constructor. */
    private SitemapModelFactory()
    {
        // Private; the shared instance is reached through getInstance.
        super();
    }
}
