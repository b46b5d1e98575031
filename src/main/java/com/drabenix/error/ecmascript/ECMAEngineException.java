package com.drabenix.error.ecmascript;

import com.drabenix.error.EcmascriptException;
import com.drabenix.error.LocaleMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class : ECMAEngineException
 *
 */
public class ECMAEngineException extends EcmascriptException {
	
    /**
     * Codes resolve only against this class's own map. ECMAScriptUnsupportedException maps the
     * same code to a different message, so the class decides the text.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	static {
		LocaleMessages err = new LocaleMessages("ecmascript-unsupported-00000", true, true);
		ECMAEngineException.m_codeMap.put("ecmascript-unsupported-00000", err);
		// The argument at index 0 fills the {0} placeholder.
		err.addMessage("en_us", "Ecma Engine failed to execute script [ {0} ] .");
	}
	
	/**
	 * script execution failed
	 *
	 * @param script
	 */
	public static ECMAEngineException executeScript(String script) {
		// The detail message is null; the text comes from the code map and m_arguments.
		final ECMAEngineException err = new ECMAEngineException("ecmascript-unsupported-00000", null);
		final List<String> params = new ArrayList<String>();
		params.add(script);
		// Holds one element, the script, so executeScript(null) stores a null argument rather than
		// an empty array.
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
		if (ECMAEngineException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAEngineException.m_codeMap.get(this.m_errorCode).isInternationalizable();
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
		if (ECMAEngineException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAEngineException.m_codeMap.get(this.m_errorCode).isUserFacing();
	}
	
	/**
	 * returns the unformatted message for one of the supported locale, or a placeholder text if the error code is unknown
	 * 
	 * @param locale
	 * @return
	 */
	public String getUnformatedMessage(String locale) {
		// An unknown code gets placeholder text naming the code instead of null.
		if (ECMAEngineException.m_codeMap.get(this.m_errorCode) == null) {
			return "!!! No Message found for error code: " + this.m_errorCode + ". (tlerror.jar may be out of sync)";
		}
		return ECMAEngineException.m_codeMap.get(this.m_errorCode).getMessage(locale);
	}
	
	public ECMAEngineException(String errorCode, String detailMessage) {
		super(errorCode, detailMessage);
	}

	/**
	 * @param errorCode
	 * @param detailMessage
	 * @param cause
	 */
	public ECMAEngineException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}

	private static final long serialVersionUID = -1343424824L;
	
}
