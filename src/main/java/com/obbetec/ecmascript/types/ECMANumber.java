package com.obbetec.ecmascript.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

/**
 * A number value.
 */
public class ECMANumber extends AbstractECMAObject
{
    private final double m_value;

    public ECMANumber(double value)
    {
        m_value = value;
    }

    public ECMAType getType()
    {
        return ECMAType.NUMBER;
    }

    public double getValue()
    {
        return m_value;
    }

    /**
     * @return whole numbers without a fraction, such as "7", and others as Java writes them, such
     *         as "3.5" or "NaN"
     */
    public CharArrayReference asString()
    {
        return new CharString(m_value == (long) m_value ? Long.toString((long) m_value) : Double.toString(m_value));
    }
}
