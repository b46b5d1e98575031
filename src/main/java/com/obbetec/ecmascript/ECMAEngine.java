/*
 * Operations a stack-based script engine offers. It runs a script from a stream or a reader, and
 * it takes individual steps: pushing literals, identifiers and variables, assignment, operators,
 * labels, break, continue and switch. It also defines functions, passes parameters, performs calls
 * and returns, and builds array literals. Only the two executeScript methods, op and executeCall
 * declare TLException.
 */
package com.obbetec.ecmascript;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

import java.io.InputStream;
import java.io.Reader;

public interface ECMAEngine 
{
    public void executeScript(InputStream inStream) throws TLException;
    public void executeScript(Reader reader) throws TLException;
    public void pushIdentifier(int uniqueId);
    public void pushVariable(int uniqueId);
    public void push(int literalValue);
    public void push(CharArrayReference literalValue);
    public void push(boolean literalValue);
    public void push(double literalValue);
    
    public void assign();
    
    public void label(int uniqueId);
    public void doBreak(int relation);
    
    public void doContinue();
    public void beginSwitch();
    public void endSwitch();
    public void switchCase(int id);
    public void switchCaseDefault();
    
    public void op(int opCode) throws TLException;
    
    public void pushFunctionParameter(int uniqueId);
    public void pushMemberOperator(int operator, int argCount);
    public void executeReturn();
    public void pushArrayLiteral(int size);
    public void pushArrayLiteral(CharArrayReference size);
    public void executeCall(int functionId, int argCount) throws TLException;
    
    public void storeFunction(CharArrayReference literalValue);
    public void beginFunction(int functionId);
    public void endFunction(int functionId);
    // disposable interface
    public void reset();
}
