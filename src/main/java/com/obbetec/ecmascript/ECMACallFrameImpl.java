/*
 * Holds one function invocation's operand stack, local variables and parameters, and also serves
 * as the argument source for calls it makes. Parameters are declared by id with
 * storeFunctionParameter. Their values are pulled from the bound ECMAArgStack on the first lookup
 * of an id that is not among the locals. Identifiers popped as arguments are turned into values
 * through this frame's locals and parameters, then through the global pool. reset() empties the
 * frame and reports it to the bound ECMACallStack, which keeps it for reuse by a later call.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Stack;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMAObject;
import com.obbetec.ecmascript.types.ECMAType;
import com.obbetec.ecmascript.types.Undefined;

import java.util.EmptyStackException;

public class ECMACallFrameImpl implements ECMACallFrame, ECMAArgStack
{
    private Stack<ECMAObject>      m_operandStack;
    private IntObjectMap<ECMAObject>            m_localVariables;
    private ECMAArgStack           m_argStack;
    private ECMACallStack          m_resetNotifier;
    private int                    m_functionId;
    /**
     * Counts arguments handed out since the last limit() call; limit() sets it back to 0.
     */
    private int                    m_argStackLimitOnPop;
    private int                    m_argStackCurrentPopIndex = 0;
    /**
     * Maps a parameter id to its position, in the order storeFunctionParameter was called.
     */
    private IntObjectMap<Integer> m_parameters;
    /**
     * Argument values by parameter position, filled once by loadParameterValues and dropped by
     * reset().
     */
    private ECMAObject[]           m_parameterValues;
    private ECMARuntimeGlobalPool m_runTimeContext;
    
    public ECMACallFrameImpl(ECMAArgStack argStack, int functionId, ECMARuntimeGlobalPool context)
    {
        m_operandStack = new Stack<ECMAObject>();
        m_functionId = functionId;
        m_argStack = argStack;
        m_runTimeContext = context;
    }
    
    public void bindResetNotifier(ECMACallStack resetNotifier)
    {
        m_resetNotifier = resetNotifier;
    }
    
    public void setRunTimeContext(ECMARuntimeGlobalPool context)
    {
        m_runTimeContext = context;
    }
    
    public void setFunctionId(int functionUniqueId)
    {
        m_functionId = functionUniqueId;
    }
       
    public void setArgStack(ECMAArgStack argStack)
    {
        m_argStack = argStack;
    }
    
    public int getFunctionId()
    {
        return m_functionId;
    }
    
    /**
     * Sets how many operands on top of this stack the following popArgument calls may take as
     * arguments, and rewinds the pop counter.
     */
    public void limit(int limit)
    {
        m_argStackLimitOnPop = limit;
        m_argStackCurrentPopIndex = 0;
    }
    
    public int getLimit()
    {
        return m_argStackLimitOnPop;
    }
    
    
    public ECMAObject popArgument() 
    {
        // A limit of 0 means no arguments, so null comes back without touching the operand stack.
        if (m_argStackLimitOnPop == 0) return null;
        if (m_argStackCurrentPopIndex > m_argStackLimitOnPop) 
            throw new EmptyStackException();
        m_argStackCurrentPopIndex++;
        ECMAObject res = m_operandStack.pop();
        // An identifier operand names a variable of this frame, so its current value is passed
        // instead of the name; if both lookups give null, null is returned.
        if (res.getType() == ECMAType.IDENTIFIER) 
        {
            ECMAIdentifier ident = (ECMAIdentifier)res;
            res = resolveLocalVariable(ident.getUniqueId());
            if (res == null)
            {
                res = m_runTimeContext.resolveGlobalVariable(ident.getUniqueId());
            }
        }
        return res;
    }
    
    public void storeFunctionParameter(int uniqueId)
    {
        if (m_parameters == null) 
            m_parameters = new IntObjectMap<Integer>();
        // The position is the map size before insertion, so the first parameter declared gets 0
        // and the second gets 1.
        m_parameters.put(uniqueId, m_parameters.size());
    }
    
    public void storeLocalVariable(int uniqueId, ECMAObject value)
    {
        if (m_localVariables == null)
            m_localVariables = new IntObjectMap<ECMAObject>();
        m_localVariables.put(uniqueId, value);
    }
    
    /**
     * A local variable wins over a parameter with the same id.
     */
    public ECMAObject resolveLocalVariable(int uniqueId) 
    {
        ECMAObject res = null;
        if (m_localVariables != null)
            res = m_localVariables.get(uniqueId);
        if (res == null && m_parameters != null) 
        {
            // The first parameter lookup after a call or reset pulls all arguments from the caller
            // at once.
            if (m_parameterValues == null) 
                loadParameterValues();
            Integer pIdx = m_parameters.get(uniqueId);
            // m_parameterValues stays null when no argument stack is bound, and the lookup then
            // yields null. A parameter past the arguments passed is undefined.
            if (pIdx != null && m_parameterValues != null) 
                res = pIdx.intValue() < m_parameterValues.length ? m_parameterValues[pIdx.intValue()] : Undefined.UNDEFINED;
        }
        return res; 
    }
    
    public void push(ECMAObject operand)
    {
        m_operandStack.push(operand);
    }
    
    public ECMAObject pop()
    {
        return m_operandStack.pop();
    }
    
    public ECMAObject peek(int index)
    {
        return m_operandStack.peek(index);
    }
    
    /**
     * Clears the frame so the same object can serve another call; the runtime context and the
     * reset notifier stay bound.
     */
    public void reset()
    {
        if (m_localVariables != null)
            m_localVariables.clear();
        m_operandStack.clear();
        if (m_parameters != null)
        { 
            m_parameters.clear();
            // The values array is only dropped here when parameters were declared, which is also
            // the only case in which it gets filled.
            m_parameterValues = null;
        }
        m_argStack = null;
        m_functionId = -1;
        m_argStackLimitOnPop = 0;
        // Notify last, once the frame is empty, because the call stack then puts it on its free
        // list for the next pushCallFrame.
        if (m_resetNotifier != null) 
            m_resetNotifier.onCallFrameReset(this);
    }
    
    private void loadParameterValues() 
    {
        if (m_argStack != null) 
        {
            // The caller's limit says how many arguments were pushed, and they come off last
            // first, so filling from the end keeps call order: for f(a, b) with limit 2, b lands
            // in slot 1 and a in slot 0.
            int limit =  m_argStack.getLimit();
            m_parameterValues = new ECMAObject[limit];
           
            try 
            {
                // If the source runs dry early, slots not reached stay null, and a parameter at
                // such a slot resolves to null rather than to UNDEFINED.
                while (limit > 0)
                {
                    m_parameterValues[limit - 1] = m_argStack.popArgument();
                    limit--;
                }
            }
            catch (EmptyStackException e)
            {
                // argument stack exhausted, keep what was loaded
            }
        }
    }
}
