/*
 * Global runtime state on top of the identifier store: external script names, objects bound by
 * name and looked up by name or id, functions looked up by id and argument count, and global
 * variable values, which call frames consult after their locals.
 */
package com.obbetec.ecmascript;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.obbetec.ecmascript.types.ECMAObject;

public interface ECMARuntimeGlobalPool extends ECMAGlobalIdentifierStore
{
    public void addExternalScript(CharArrayReference fileName);
    
    // executable object binding
    public void registerExecutableObject(CharArrayReference identifier, ECMAObject object);
    public ECMAObject resolveExecutableObject(int uniqueId);
    public ECMAObject resolveExecutableObject(CharArrayReference objName);
    
    // resolve a function from the global pool
    public ECMAFunction resolveFunction(int functionId, int argCount) throws TLException; 
    public ECMAObject resolveGlobalVariable(int objId);
    
    public void reset();
}
