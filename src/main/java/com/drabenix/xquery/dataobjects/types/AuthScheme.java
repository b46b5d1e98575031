package com.drabenix.xquery.dataobjects.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/** This class represents the authentication scheme
 * 
 */
public class AuthScheme implements Serializable {
	/** Authentication scheme NTLM
     */
    public static final int NTLM_TYPE= 0;

    /** Authentication scheme NTLM
     */
    public static final AuthScheme NTLM= new AuthScheme(NTLM_TYPE, "NTLM");

    /** Authentication scheme Basic
     */
    public static final int BASIC_TYPE= 1;

    /** Authentication scheme Basic
     */
    public static final AuthScheme BASIC= new AuthScheme(BASIC_TYPE, "Basic");

    /** Authentication scheme None
     */
    public static final int NONE_TYPE= 2;

    /** Authentication scheme None
     */
    public static final AuthScheme NONE= new AuthScheme(NONE_TYPE, "None");

    /**
     * Must stay below the three constants. Static fields initialize in textual order, so moving it
     * up would pass nulls to Hashtable.put, which throws NullPointerException.
     */
    private static Hashtable _memberTable = init();

    private int type = -1;
    private String stringValue = null;
    /**
     * Construct a new AuthScheme.
     *
     * @param type An int representing the authentication scheme
     * @param stringValue A String representing the authentication scheme
     */
    private AuthScheme(int type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
    }

    public static Enumeration enumerate() {
        return _memberTable.elements();
    }

    public int getType() {
        return this.type;
    }

    private static Hashtable init() {
        Hashtable members = new Hashtable();
        members.put("NTLM", NTLM);
        members.put("Basic", BASIC);
        members.put("None", NONE);
        return members;
    }
    
	/**
	 * The toString method defined for debugging convenience.
	 *
	 * @return A string representation of this value.
	 */
	public String toString() {
		return stringValue;
	}

	/**
	 * Method valueOf.
	 *
	 * @param string A String containing the wanted authentication scheme.
	 * 
	 * @return The AuthScheme corresponding to the given string; never can be null.
	 *
	 */
	public static AuthScheme valueOf(String string) {
		Object object = null;

		if (string != null) {
			// Keys are case-sensitive: "Basic" matches and "basic" does not.
			object = _memberTable.get(string);
		}

		// Null and unknown names both throw IllegalArgumentException, so this never returns null.
		if (object == null) {
			throw new IllegalArgumentException("'" + string + "' is not a valid AuthScheme");
		}

		return (AuthScheme) object;
	}
}
