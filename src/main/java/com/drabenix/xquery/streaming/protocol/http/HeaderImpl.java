/*
 * Holds a header name and value that can be cleared. Equality works against any Header by
 * comparing both name and value. The hash uses the name alone, which stays consistent because
 * equal headers have equal names.
 */
package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

class HeaderImpl implements Header {

    CharArrayReference m_name;
    CharArrayReference m_value;
    final QueryRuntime m_queryRuntime;

    /**
     * Leaves name and value null until they are assigned from within the package.
     */
    HeaderImpl( QueryRuntime queryRuntime ) {
        m_queryRuntime = queryRuntime;
    }

    HeaderImpl( String name, String value, QueryRuntime queryRuntime ) {
        m_name = new CharString( name );
        m_value = new CharString( value );
        m_queryRuntime = queryRuntime;
    }

    HeaderImpl( QueryRuntime queryRuntime, CharArrayReference name, CharArrayReference value) {
        m_name = name;
        m_value = value;
        m_queryRuntime = queryRuntime;
    }

    public final CharArrayReference getName() { return m_name; }
    public final CharArrayReference getValue() { return m_value; }
    public final void clear() { m_name = null; m_value = null; }
    public QueryRuntime getQueryRuntime() { return m_queryRuntime; }

    public String toString() { return m_name + " = " + m_value; }

    public int hashCode()  {
        return m_name.hashCode();
    }

    public boolean equals(Object o)  {
        return    o instanceof Header &&
                m_name.equals(((Header)o).getName()) &&
                m_value.equals(((Header)o).getValue());
    }

}
