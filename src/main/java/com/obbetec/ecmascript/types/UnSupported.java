package com.obbetec.ecmascript.types;

/**
 * Object representing objects that are not supported
 */
public class UnSupported extends AbstractECMAObject {
    /**
     * The private constructor makes this the only instance, so identity comparison works.
     */
    public static final UnSupported UNSUPPORTED = new UnSupported();

    private UnSupported() {
        m_isRelevant = false;
    }

    /**
     * Get object data type
     * @return  object data type
     */
    public ECMAType getType() {
        return ECMAType.UNSUPPORTED;
    }
}
