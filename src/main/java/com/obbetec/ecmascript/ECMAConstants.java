/*
 * Shared constants: type names as strings, statement keywords, the built-in function names, and
 * the two document methods write and writeln with fixed ids. The CharString names are compared
 * through equals by ECMAFunction, and ECMAGlobalIdentifierStoreImpl uses them as HashMap keys.
 * That store's constructor stores write and writeln before any other name.
 */
package com.obbetec.ecmascript;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public interface ECMAConstants 
{

    public static final String STRING_TYPE = "String";
    public static final String BOOLEAN_TYPE = "Boolean";

    public static final String NUMBER_TYPE = "Number";

    public static final String ARRAY_TYPE = "Array";

    public static final String DOCUMENT_TYPE = "Document";

    public static final String NULL_TYPE = "NULL";

    public static final String OBJECT_TYPE = "Object";

    public static final String REFERENCE_TYPE = "Reference";

    public static final String UNDEFINED_TYPE = "Undefined";

    public static final String FUNCTION_TYPE = "Function";

    public static final String IDENTIFIER_TYPE = "Identifier";

    public static final String UNSUPPORTED_TYPE = "Unsupported";

    public static final String SWITCH_ST   = "switch";
    public static final String CONTINUE_ST = "continue";
    public static final String BREAK_ST    = "break";
    public static final String LABEL_ST    = "label";
    
    // internal function names
    public static final CharArrayReference INT_FUN_ALERT      = new CharString("alert");
    /**
     * As interface fields these are static and final, so each CharString is one instance shared by
     * the whole runtime.
     */
    public static final CharArrayReference INT_FUN_CONFIRM    = new CharString("confirm");
    public static final CharArrayReference INT_FUN_EVAL       = new CharString("eval");
    public static final CharArrayReference INT_FUN_PARSEINT   = new CharString("parseInt");
    public static final CharArrayReference INT_FUN_PARSEFLOAT = new CharString("parseFloat");
    public static final CharArrayReference INT_FUN_ENCODEURI  = new CharString("encodeURI");
    public static final CharArrayReference INT_FUN_DECODEURI  = new CharString("decodeURI");
    public static final CharArrayReference INT_FUN_ISFINITE   = new CharString("isFinite");
    public static final CharArrayReference INT_FUN_ISNAN      = new CharString("isNaN");
    
    // document obj internal method
    public static final CharArrayReference WRITE         = new CharString("write");
    public static final CharArrayReference WRITE_LN      = new CharString("writeln");
    /**
     * These equal the ids the identifier store gives write and writeln by storing them first, in
     * that order. ECMAGlobalIdentifierStoreImpl.reset() reads slots WRITE_ID - 1 and WRITE_LN_ID -
     * 1, so changing either value or that order breaks the restore.
     */
    public static final int WRITE_ID    = 0x01;
    public static final int WRITE_LN_ID = 0x02;
}
