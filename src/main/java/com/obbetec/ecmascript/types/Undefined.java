package com.obbetec.ecmascript.types;

/**
 * Object representing undefined value and type
 */
public class Undefined extends AbstractECMAObject {
    /**
     * The private constructor blocks other instances; this is the only one created.
     */
    public static Undefined UNDEFINED = new Undefined();

    private Undefined() {
        m_isRelevant = false;
    }

    /**
     * Get object data type
     * @return  object data type
     */
    public ECMAType getType() {
        return ECMAType.UNDEFINED;
    }
}
