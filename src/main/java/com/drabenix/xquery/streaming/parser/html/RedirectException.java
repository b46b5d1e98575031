/*
 * Unchecked exception that carries a redirect target URL, returned unchanged by getURL().
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.util.CharArrayReference;

class RedirectException extends RuntimeException
{
    private final CharArrayReference m_url;

    RedirectException(CharArrayReference url)
    {
        m_url = url;
    }

    final CharArrayReference getURL()
    {
        return m_url;
    }
}
