package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;

/**
 * <code>ECMAGlobalIdentifierStore</code> objects. This will hold all the declared functions and
 * variables in the script
 */
public interface ECMAGlobalIdentifierStore
{
    /**
     * Names are turned into integer ids here; frames and variable maps are keyed by those ids.
     */
    public int storeIdentifier(CharArrayReference identifier);
    
    /**
     * this will return back the global identifier bound to the parameter, or null if it does
     * not exist
     */
    public CharArrayReference resolveIdentifier(int uniqueId);
    
    /**
     * Name-to-id lookup, the reverse of resolveIdentifier(int).
     */
    public int resolveIdentifier(CharArrayReference identifier);
    
    public void deleteIdentifier(int identifier);
    
    public void reset();
}
