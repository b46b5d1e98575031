package com.obbetec.ecmascript.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * The two boolean values. The private constructor makes them the only instances, so identity
 * comparison works.
 */
public class ECMABoolean extends AbstractECMAObject
{
    public static final ECMABoolean TRUE = new ECMABoolean("true");
    public static final ECMABoolean FALSE = new ECMABoolean("false");

    private final CharArrayReference m_text;

    private ECMABoolean(String text)
    {
        m_text = new CharString(text);
    }

    public ECMAType getType()
    {
        return ECMAType.BOOLEAN;
    }

    public CharArrayReference asString()
    {
        return m_text;
    }
}
