/*
 * Frame of one function call: operands through ECMAStack, plus parameter ids, a function id, an
 * argument source and a reset listener.
 */
package com.obbetec.ecmascript;

public interface ECMACallFrame extends ECMAStack
{
    public void storeFunctionParameter(int uniqueId);
    public void setFunctionId(int uniqueId);
    public int getFunctionId();
    public void setArgStack(ECMAArgStack argStack);
    public void bindResetNotifier(ECMACallStack callStack);
}
