/*
 * Signals ECMAScript statements, expressions or operators that are not supported, each under its
 * own error code whose English template is registered once at class load. Static factories choose
 * the code and store the offending text as the sole message argument. The lookup methods then
 * resolve flags and template by the inherited error code, with defaults for codes the map lacks.
 */
package com.drabenix.error.ecmascript;

import com.drabenix.error.EcmascriptException;
import com.drabenix.error.LocaleMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class : ECMAScriptUnsupportedException
 *
 */
public class ECMAScriptUnsupportedException extends EcmascriptException {
	
    /**
     * Private to this class, so a code string shared with other exception classes still resolves
     * to the templates registered here.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	static {
		LocaleMessages err = new LocaleMessages("ecmascript-unsupported-00000", true, true);
		ECMAScriptUnsupportedException.m_codeMap.put("ecmascript-unsupported-00000", err);
		err.addMessage("en_us", "The Statement [ {0} ] is not currently supported.");
		// The variable is reused for each code; every instance is put in the map before its
		// message is added, so the map entry receives the template.
		err = new LocaleMessages("ecmascript-unsupported-00001", true, true);
		ECMAScriptUnsupportedException.m_codeMap.put("ecmascript-unsupported-00001", err);
		err.addMessage("en_us", "The Expression [ {0} ] is not currently supported.");
		err = new LocaleMessages("ecmascript-unsupported-00002", true, true);
		ECMAScriptUnsupportedException.m_codeMap.put("ecmascript-unsupported-00002", err);
		err.addMessage("en_us", "The Operator [ {0} ] is not currently supported.");
	}
	
	/**
	 * Sets no detail message; statementUnsupported("with") stores the one-element array ["with"],
	 * the value for {0} in the 00000 template.
	 */
	public static ECMAScriptUnsupportedException statementUnsupported(String statement) {
		final ECMAScriptUnsupportedException err = new ECMAScriptUnsupportedException("ecmascript-unsupported-00000", null);
		final List<String> params = new ArrayList<String>();
		params.add(statement);
		err.m_arguments = params.toArray();
		return err;
	}
	
	public static ECMAScriptUnsupportedException expressionUnsupported(String expression) {
		final ECMAScriptUnsupportedException err = new ECMAScriptUnsupportedException("ecmascript-unsupported-00001", null);
		final List<String> params = new ArrayList<String>();
		params.add(expression);
		err.m_arguments = params.toArray();
		return err;
	}
	
	/**
	 * Same pattern under code 00002, whose template names an operator.
	 */
	public static ECMAScriptUnsupportedException operatorUnsupported(String operator) {
		final ECMAScriptUnsupportedException err = new ECMAScriptUnsupportedException("ecmascript-unsupported-00002", null);
		final List<String> params = new ArrayList<String>();
		params.add(operator);
		err.m_arguments = params.toArray();
		return err;
	}
	
	/**
	 * Stays null for instances built directly through the constructors until setArguments is
	 * called.
	 */
	private Object[] m_arguments;
	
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
		// A code missing from the map is treated as internationalizable.
		if (ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode).isInternationalizable();
	}
	
	/**
	 * Checks if the Exception error code corresponds to a User facing message
	 * 
	 * @return
	 */
	public boolean isUserFacing() {
		// The inherited disable check comes first, so it overrides even a registered code.
		if(userFacingHasBeenDisabled()) {
			return false;
		}
		if (ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode).isUserFacing();
	}
	
	/**
	 * returns the unformatted message for one of the supported locale, or a placeholder text if the error code is unknown
	 * 
	 * @param locale
	 * @return
	 */
	public String getUnformatedMessage(String locale) {
		// Unknown codes get a fixed English placeholder naming the code, whatever locale is asked
		// for.
		if (ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode) == null) {
			return "!!! No Message found for error code: " + this.m_errorCode + ". (tlerror.jar may be out of sync)";
		}
		return ECMAScriptUnsupportedException.m_codeMap.get(this.m_errorCode).getMessage(locale);
	}
	
	public ECMAScriptUnsupportedException(String errorCode, String detailMessage) {
		super(errorCode, detailMessage);
	}

	/**
	 * @param errorCode
	 * @param detailMessage
	 * @param cause
	 */
	public ECMAScriptUnsupportedException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}

	private static final long serialVersionUID = -1343424824L;
	
}
