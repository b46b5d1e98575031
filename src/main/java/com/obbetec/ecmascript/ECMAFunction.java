/*
 * Describes one script function: its id, an optional uri id, its source text, a resolved flag and
 * a parameter count. attach() stores new source text and clears the resolved flag, so the text
 * counts as unresolved until setResolved(true) is called. The two static checks recognise the nine
 * built-in names listed in ECMAConstants.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;

public class ECMAFunction
{
    private int m_id;
    private int m_uriId;
    
    private CharArrayReference m_literalVal;
    private boolean       m_isResolved;
    /**
     * Stays 0 until setParameterSize is called.
     */
    private int           m_parameterSize;
    
    public ECMAFunction(int uriId, int functionId) 
    {
        m_uriId     = uriId;
        m_literalVal = null;
        m_id        = functionId;
        m_isResolved= false;
    }
    
    /**
     * Leaves m_uriId at 0 until setUriId is called.
     */
    public ECMAFunction( int functionId) 
    {
        m_literalVal = null;
        m_id        = functionId;
        m_isResolved= false;
    }
    
    /**
     * @return Returns the m_uriId.
     */
    public int getUriId()
    {
        return m_uriId;
    }
    
    /**
     * @param id
     *    id to set
     */
    public void setUriId(int id)
    {
        m_uriId = id;
    }
    
    public int getId() 
    {
        return m_id;
    }

    /**
     * Replacing the literal always marks the function unresolved, even when the same text is
     * attached again.
     */
    public void attach(CharArrayReference lContent)
    {
        m_literalVal = lContent;
        m_isResolved = false;
    }
    
    public CharArrayReference getLiteral()
    {
        return m_literalVal;
    }
    
    public boolean isResolved() 
    {
        return m_isResolved;
    }
    
    public void setResolved(boolean isResolved) 
    {
        m_isResolved = isResolved;
    }

    /**
     * @return Returns the m_parameterSize.
     */
    public int getParameterSize()
    {
        return m_parameterSize;
    }
    /**
     * @param parameterSize The m_parameterSize to set.
     */
    public void setParameterSize(int parameterSize)
    {
        m_parameterSize = parameterSize;
    }
    
    /**
     * name must not be null, since equals is called on it, so a match depends on
     * CharArrayReference's equals against each CharString constant.
     */
    public static boolean isInternalFunction(CharArrayReference name)
    {
        boolean res = false;
        if (name.equals(ECMAConstants.INT_FUN_ALERT)      ||
            name.equals(ECMAConstants.INT_FUN_CONFIRM)    ||
            name.equals(ECMAConstants.INT_FUN_DECODEURI)  ||
            name.equals(ECMAConstants.INT_FUN_EVAL)       ||
            name.equals(ECMAConstants.INT_FUN_ISFINITE)   ||
            name.equals(ECMAConstants.INT_FUN_ISNAN)      ||
            name.equals(ECMAConstants.INT_FUN_PARSEFLOAT) ||
            name.equals(ECMAConstants.INT_FUN_PARSEINT)   ||
            name.equals(ECMAConstants.INT_FUN_ENCODEURI)) 
            res = true;

        return res;
    }
    
    /**
     * Accepts the same nine names as isInternalFunction; str must not be null.
     */
    public static boolean isNoOpInternalFunction(CharArrayReference str)
    {
        boolean res = false;
        if (str.equals(ECMAConstants.INT_FUN_ALERT)      ||
            str.equals(ECMAConstants.INT_FUN_CONFIRM)    ||
            str.equals(ECMAConstants.INT_FUN_DECODEURI)  ||
            str.equals(ECMAConstants.INT_FUN_EVAL)       ||
            str.equals(ECMAConstants.INT_FUN_ISFINITE)   ||
            str.equals(ECMAConstants.INT_FUN_ISNAN)      ||
            str.equals(ECMAConstants.INT_FUN_PARSEFLOAT) ||
            str.equals(ECMAConstants.INT_FUN_PARSEINT)   ||
            str.equals(ECMAConstants.INT_FUN_ENCODEURI)) 
            res = true;
        return res;
    }
}
