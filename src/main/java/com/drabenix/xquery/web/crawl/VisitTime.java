package com.drabenix.xquery.web.crawl;

/**
 * A visit time
 */
class VisitTime
{
    /**
     * Constructs a new visit time object
     *
     * @param startActive start of the active time
     * @param endActive end of the active time
     */
    VisitTime(
        long startActive,
        long endActive )
    {
        m_start = startActive;
        m_end = endActive;
    }


    /**
     * @return the start
     */
    public final long getStart()
    {
        return (m_start);
    }


    /**
     * @return the end
     */
    public final long getEnd()
    {
        return (m_end);
    }


    /**
     * @return the next
     */
    public final VisitTime next()
    {
        return (m_next);
    }


    /**
     * Chains in an additional visit time.  Returns this if this starts
     * before start; returns start otherwise.
     *
     * @param start
     */
    public final VisitTime chain(
        VisitTime start )
    {
        VisitTime head = this;

        // The chain stays ordered by start, and the returned head must replace the caller's
        // reference. A period that starts and ends inside this one is dropped.
        if( m_start < start.m_start )
        {
            if( m_end > start.m_end )
                ;   // this covers start
            else
            {
                if( m_next == null )
                    m_next = start;
                else
                    m_next = m_next.chain(start);
            }
        }
        else
        {
            // Here start begins no later than this. If it also ends no later, this is linked after
            // it; otherwise start covers this, and this is left out while the periods after it
            // are chained in with start.
            if( start.m_end <= m_end )
            {
                if( start.m_next == null )
                    start.m_next = this;
                else
                    start.m_next = start.m_next.chain(this);
            }
            else if( m_next != null )
                start = m_next.chain(start);

            head = start;
        }

        return (head);
    }


    private VisitTime m_next;

    /** The start of the time period that the bot is active */
    private long m_start;

    /** The end of the time period that the bot is active */
    private long m_end;
}
