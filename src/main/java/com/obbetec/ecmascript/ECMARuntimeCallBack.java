/*
 * Receives function definitions and a map of global variable values keyed by int id.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.IntObjectMap;
import com.obbetec.ecmascript.types.ECMAObject;

public interface ECMARuntimeCallBack 
{
    public void storeFunctionDefinition(ECMAFunction function);
    public void storeGlobalVariables(IntObjectMap<ECMAObject> variablesMap);
}
