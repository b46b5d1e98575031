/*
 * Tracks nested function calls on one runtime and routes stack and variable operations to the
 * current frame, or to its own top-level storage when no call is active. A single execution stack
 * holds both top-level operands and the frames suspended by nested calls. pushCallFrame parks the
 * current frame on that stack, and popCallFrame restores the frame if one lies on top, otherwise
 * it returns to top level. Each new frame takes its caller, either a frame or this object, as its
 * argument source. Frames that reset themselves come back through onCallFrameReset and are reused
 * by later pushes.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.IntObjectMap;
import com.drabenix.util.Stack;
import com.obbetec.ecmascript.types.ECMAIdentifier;
import com.obbetec.ecmascript.types.ECMAObject;
import com.obbetec.ecmascript.types.ECMAType;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

// Create a call Stack that will hold:
// 1.) local variables
// 2.) operand ( on the same function base)
// 3.) function context
// 4.) function parameters
// basically this is a stack of function calls

public class ECMACallStackImpl implements ECMACallStack, ECMAArgStack
{
    /**
     * Frames given back by onCallFrameReset and taken from the front by the next pushCallFrame;
     * the list is created on the first return.
     */
    private List<ECMACallFrame> m_freeCallFrameList;
    /**
     * Top-level variables, used only while no frame is current.
     */
    private IntObjectMap<ECMAObject> m_localVariables;
    /**
     * Raw type because it holds both ECMAObject operands and suspended ECMACallFrame objects.
     */
    private Stack                     m_executionStack;
    private ECMACallFrame             m_currentFrame;
    /**
     * Argument count for calls made from top level; limit() sets it only when no frame is current.
     */
    private int                       m_argStackLimitOnPop;
    private int                       m_argStackCurrentPopIndex = 0;
    private ECMARuntimeGlobalPool     m_runTimeContext;
    
    public ECMACallStackImpl(ECMARuntimeGlobalPool context)
    {
        m_localVariables = new IntObjectMap<ECMAObject>();
        m_executionStack = new Stack();
        m_runTimeContext = context;
    }
    
    // ecmaArgStack impl
    public void limit(int limit)
    {
        // The limit goes to whoever will act as the callee's argument source, the current frame or
        // this object. Calling this after pushCallFrame would therefore set the callee's own limit
        // instead.
        if (m_currentFrame != null ) 
            m_currentFrame.limit(limit);
        else 
            m_argStackLimitOnPop = limit;
        m_argStackCurrentPopIndex = 0;
    }
    
    public int getLimit()
    {
        return m_argStackLimitOnPop;
    }
    /**
     * Serves calls made from top level. As in ECMACallFrameImpl, identifiers resolve to locals
     * first, then to globals; the locals are the top level's, also while the callee's frame is
     * current.
     */
    public ECMAObject popArgument()
    {
        if (m_argStackLimitOnPop == 0) return null;
        if (m_argStackCurrentPopIndex > m_argStackLimitOnPop) 
            throw new EmptyStackException();
        m_argStackCurrentPopIndex++;
        ECMAObject res = (ECMAObject) m_executionStack.pop();
        if (res.getType() == ECMAType.IDENTIFIER) 
        {
            ECMAIdentifier ident = (ECMAIdentifier)res;
            res = m_localVariables.get(ident.getUniqueId());
            if (res == null)
            {
                res = m_runTimeContext.resolveGlobalVariable(ident.getUniqueId());
            }
        }
        return res;
    }

    // local variable impl
    public void storeLocalVariable(int uniqueId, ECMAObject value)
    {
        if (m_currentFrame != null)
            m_currentFrame.storeLocalVariable(uniqueId, value);
        else
            m_localVariables.put(uniqueId, value);
    }
    
    public ECMAObject resolveLocalVariable(int uniqueId)
    {
        ECMAObject res = null;
        if (m_currentFrame != null)
            res = m_currentFrame.resolveLocalVariable(uniqueId);
        else
            res = m_localVariables.get(uniqueId);
        return res;
    }
    
    // ecmacallstack impl
    public void pushCallFrame(int functionUniqueId) 
    {
        // The caller is parked so popCallFrame can bring it back; at top level nothing is parked,
        // since top-level operands already live on this stack.
        if (m_currentFrame != null)
            m_executionStack.push(m_currentFrame);
        if (m_freeCallFrameList != null && m_freeCallFrameList.size() > 0) 
        {
            // A recycled frame keeps its reset notifier and runtime context; only the function id
            // and the argument source are rebound.
            ECMACallFrame frame = m_freeCallFrameList.remove(0);
            frame.setFunctionId(functionUniqueId);
            frame.setArgStack((ECMAArgStack) (m_currentFrame != null ? m_currentFrame : this));
            m_currentFrame = frame;
        }
        else
        {
            m_currentFrame = new ECMACallFrameImpl(
                    (ECMAArgStack) (m_currentFrame != null ? m_currentFrame : this), functionUniqueId, m_runTimeContext);
            // Bound once per frame object, so that frame's reset() returns it to
            // m_freeCallFrameList.
            m_currentFrame.bindResetNotifier(this);
        }
    }  
    
    public ECMACallFrame popCallFrame()
    {
        ECMACallFrame res = m_currentFrame;
        // A frame on top means the call was nested; anything else there is a top-level operand, so
        // the call was made from top level.
        if (m_executionStack.peek() instanceof ECMACallFrame)
        {
            m_currentFrame = (ECMACallFrame) m_executionStack.pop();
        }
        else
        {
            m_currentFrame = null;
        }
        return res;
    }
    
    public ECMACallFrame getCurrentCallFrame()
    {
        return m_currentFrame;
    }
    
    
    // ecmastack impl
    public void push(ECMAObject operand)
    {
        if (m_currentFrame != null) 
            m_currentFrame.push(operand);
        else 
            m_executionStack.push(operand);
    }
    
    public ECMAObject pop()
    {
        return m_currentFrame != null ? m_currentFrame.pop() :
            (ECMAObject)m_executionStack.pop();
    }
    
    public ECMAObject peek(int index)
    {
        ECMAObject res = null;
        if (m_currentFrame != null)
            res = m_currentFrame.peek(index);
        else 
            res = (ECMAObject) m_executionStack.peek(index);
        
        return res;
    }
    
    // disposable stack implementation
    public void reset()
    {
        // Pooled frames are dropped rather than reused, and the current frame is let go without
        // being reset.
        m_localVariables.clear();
        m_executionStack.clear();
        m_currentFrame = null;
        m_argStackLimitOnPop = 0;
        if (m_freeCallFrameList != null) 
        {
            m_freeCallFrameList.clear();
            m_freeCallFrameList = null;
        }
    }
    
    /**
     * Hands subclasses the live top-level map itself, not a copy.
     */
    protected IntObjectMap<ECMAObject> getLocalVariables()
    {
        return m_localVariables;
    }

    /**
     * Frames are appended here and pushCallFrame takes index 0, so the frame that has been idle
     * longest is reused first.
     */
    public void onCallFrameReset(ECMACallFrame frame)
    {
        if (m_freeCallFrameList == null) 
        {
            m_freeCallFrameList = new ArrayList<ECMACallFrame>();
        }
        m_freeCallFrameList.add(frame);
    }

}
