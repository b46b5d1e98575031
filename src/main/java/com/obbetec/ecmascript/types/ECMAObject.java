package com.obbetec.ecmascript.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.obbetec.ecmascript.ECMAArgStack;

/**
 * A value a script works with: an operand on the engine's stacks, a variable's value or a host
 * object bound by name.
 */
public interface ECMAObject
{
    /**
     * @return the type of this value
     */
    public ECMAType getType();

    /**
     * @return false for values that stand for nothing, such as undefined, which output skips
     */
    public boolean isRelevant();

    /**
     * @return the value as text, as string concatenation and output use it
     */
    public CharArrayReference asString();

    /**
     * Runs a method of this object, as in <code>object.method(arguments)</code>.
     *
     * @param method the method's identifier
     * @param arguments the call's arguments; getLimit() of them may be popped, the last one first
     * @throws TLException if the method fails
     */
    public void call(ECMAIdentifier method, ECMAArgStack arguments) throws TLException;
}
