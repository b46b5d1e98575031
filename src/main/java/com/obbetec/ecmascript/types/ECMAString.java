/*
 * Wraps a string value. asString returns the same reference it was built with; no copy is made on
 * the way in or out.
 */
package com.obbetec.ecmascript.types;

import com.drabenix.util.CharArrayReference;

/**
 * A string value.
 */
public class ECMAString extends AbstractECMAObject
{
    private final CharArrayReference m_value;

    public ECMAString(CharArrayReference value)
    {
        m_value = value;
    }

    public ECMAType getType()
    {
        return ECMAType.STRING;
    }

    public CharArrayReference asString()
    {
        return m_value;
    }
}
