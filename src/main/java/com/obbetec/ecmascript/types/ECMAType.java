/*
 * Enumerates the type tags for script values; each constant stores a display name, set once by the
 * private constructor and read through getTypeName.
 */
package com.obbetec.ecmascript.types;

public enum ECMAType {
    BOOLEAN("Boolean"),
    NULL("NULL"),
    NUMBER("Number"),
    OBJECT("Object"),
    REFERENCE("Reference"),
    STRING("String"),
    UNDEFINED("Undefined"),

    ARRAY("Array"),
    FUNCTION("Function"),
    IDENTIFIER("Identifier"),
    DOCUMENT("Document"),
    UNSUPPORTED("Unsupported");

    private String m_typeName;

    private ECMAType(String typeName) {
        m_typeName = typeName;
    }

    /**
     * Returns the label from the constant's declaration, e.g. FUNCTION gives "Function".
     */
    public String getTypeName() {
        return m_typeName;
    }
}
