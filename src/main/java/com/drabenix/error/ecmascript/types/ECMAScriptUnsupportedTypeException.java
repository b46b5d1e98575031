package com.drabenix.error.ecmascript.types;

import com.drabenix.error.EcmascriptException;
import com.drabenix.error.LocaleMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class : ECMAScriptUnsupportedTypeException
 *
 */
public class ECMAScriptUnsupportedTypeException extends EcmascriptException {
	
    /**
     * Codes are looked up only in this class's map. The codes live under a separate
     * "ecmascript-unsupported-type" prefix, so they do not clash with the statement and expression
     * codes.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	static {
		LocaleMessages err = new LocaleMessages("ecmascript-unsupported-type-00000", true, true);
		ECMAScriptUnsupportedTypeException.m_codeMap.put("ecmascript-unsupported-type-00000", err);
		err.addMessage("en_us", "The ECMA Type [ {0} ] is not currently supported.");
		err = new LocaleMessages("ecmascript-unsupported-type-00001", true, true);
		ECMAScriptUnsupportedTypeException.m_codeMap.put("ecmascript-unsupported-type-00001", err);
		// {0} is the type name and {1} the operator as passed in.
		err.addMessage("en_us", "The ECMA Type [ {0} ] does not support the operator [ {1} ]");
	}
	
	/**
	 * One argument for {0}; the detail message is null.
	 */
	public static ECMAScriptUnsupportedTypeException typeUnsupported(String type) {
		final ECMAScriptUnsupportedTypeException err = new ECMAScriptUnsupportedTypeException("ecmascript-unsupported-type-00000", null);
		final List<String> params = new ArrayList<String>();
		params.add(type);
		err.m_arguments = params.toArray();
		return err;
	}
	
	/**
	 * No such operation supported for a particular Type
	 * @param type
	 * @param operator
	 * @return
	 */
	public static ECMAScriptUnsupportedTypeException operatorUnsupported(String type, int operator) {
		// The operator is an int, so the message shows its numeric value. For example,
		// operatorUnsupported("String", 5) gives "... [ String ] does not support the operator [ 5
		// ]".
		final ECMAScriptUnsupportedTypeException err = new ECMAScriptUnsupportedTypeException("ecmascript-unsupported-type-00001", null);
		final List<Object> params = new ArrayList<Object>();
		params.add(type);
		// Type must stay first and the operator second to match {0} and {1}.
		params.add(new Integer(operator));
		err.m_arguments = params.toArray();
		return err;
	}

	private Object[] m_arguments;
	
	/**
	 * Returns the stored array itself, so changes by the caller show through.
	 */
	public Object[] getArguments() {
		return this.m_arguments;
	}
	
	public void setArguments(final Object[] arguments) {
		this.m_arguments = arguments;
	}
	
	/**
	 * Checks if the Exception error code corresponds to a Internationalizable Message
	 * 
	 * @return
	 */
	public boolean isInternationalizable() {
		// An unknown code counts as internationalizable.
		if (ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode).isInternationalizable();
	}
	
	/**
	 * Checks if the Exception error code corresponds to a User facing message
	 * 
	 * @return
	 */
	public boolean isUserFacing() {
		// The disabled check wins over the per-code flag, even for codes that are not mapped.
		if(userFacingHasBeenDisabled()) {
			return false;
		}
		if (ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode).isUserFacing();
	}
	
	/**
	 * returns the unformatted message for one of the supported locale, or a placeholder text if the error code is unknown
	 * 
	 * @param locale
	 * @return
	 */
	public String getUnformatedMessage(String locale) {
		// An unknown code gets placeholder text naming the code instead of null.
		if (ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode) == null) {
			return "!!! No Message found for error code: " + this.m_errorCode + ". (tlerror.jar may be out of sync)";
		}
		return ECMAScriptUnsupportedTypeException.m_codeMap.get(this.m_errorCode).getMessage(locale);
	}
	
	public ECMAScriptUnsupportedTypeException(String errorCode, String detailMessage) {
		super(errorCode, detailMessage);
	}

	/**
	 * @param errorCode
	 * @param detailMessage
	 * @param cause
	 */
	public ECMAScriptUnsupportedTypeException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}

	private static final long serialVersionUID = -1784831931L;

}
