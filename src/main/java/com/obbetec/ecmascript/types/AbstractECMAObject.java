package com.obbetec.ecmascript.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ecmascript.types.ECMAScriptUnsupportedTypeException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.obbetec.ecmascript.ECMAArgStack;
import com.obbetec.ecmascript.ECMASymbols;

/**
 * Base of the value types: relevant unless a subclass says otherwise, shown by its type name and
 * without methods.
 */
public abstract class AbstractECMAObject implements ECMAObject
{
    protected boolean m_isRelevant = true;

    public boolean isRelevant()
    {
        return m_isRelevant;
    }

    /**
     * @return the type name, such as "Undefined"
     */
    public CharArrayReference asString()
    {
        return new CharString(getType().getTypeName());
    }

    /**
     * @throws TLException always, as the type has no methods
     */
    public void call(ECMAIdentifier method, ECMAArgStack arguments) throws TLException
    {
        throw ECMAScriptUnsupportedTypeException.operatorUnsupported(getType().getTypeName(), ECMASymbols.DOT);
    }
}
