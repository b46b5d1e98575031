package com.obbetec.ecmascript.types;

import com.drabenix.util.CharArrayReference;

/**
 * A name as the identifier store numbers it. On the operand stack it stands for the variable, the
 * function or the host object of that name until the engine resolves it.
 */
public class ECMAIdentifier extends AbstractECMAObject
{
    private final int m_uniqueId;
    private CharArrayReference m_literalValue;

    /**
     * @param uniqueId the id the identifier store gave the name
     */
    public ECMAIdentifier(int uniqueId)
    {
        m_uniqueId = uniqueId;
    }

    public ECMAType getType()
    {
        return ECMAType.IDENTIFIER;
    }

    public int getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     * @return the name, or null if none was set
     */
    public CharArrayReference asString()
    {
        return m_literalValue;
    }

    /**
     * @return the name, or null if none was set
     */
    public CharArrayReference getLiteralValue()
    {
        return m_literalValue;
    }

    public void setLiteralValue(CharArrayReference literalValue)
    {
        m_literalValue = literalValue;
    }
}
