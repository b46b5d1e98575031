package com.drabenix.xquery.fulltext.model;

import com.drabenix.xquery.QueryRuntime;

/** Full-text model generator class for XHTML.
 */
public class HTMLModelFactory extends FullTextModelFactory
{
    /** Constructor. */
    private HTMLModelFactory()
    {
        // Private; the shared instance is reached through getInstance.
        super();
    }

    /**
     * {@inheritDoc}
     */
    protected FullTextModel generate(QueryRuntime queryRuntime)
    {
        // Each call returns a new model bound to the XHTML namespace.
        return new HTMLModel("http://www.w3.org/1999/xhtml");
    }

//_______________________________________________________static

    /** Returns the shared model factory.
     * @return the shared model factory.
     */
    public static HTMLModelFactory getInstance()
    {
        return INSTANCE;
    }

    /** The unique instance. */
    private static final HTMLModelFactory INSTANCE = new HTMLModelFactory();
}
