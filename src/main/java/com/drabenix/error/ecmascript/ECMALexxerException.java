package com.drabenix.error.ecmascript;

import com.drabenix.error.EcmascriptException;
import com.drabenix.error.LocaleMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class : ECMALexxerException
 *
 */
public class ECMALexxerException extends EcmascriptException {
	
    /**
     * The map is separate from ECMAScriptUnsupportedException's, where this same code means an
     * unsupported expression. Lookups here always give the lexer message.
     */
    private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	static {
		LocaleMessages err = new LocaleMessages("ecmascript-unsupported-00001", true, true);
		ECMALexxerException.m_codeMap.put("ecmascript-unsupported-00001", err);
		// Placeholders are {0} character, {1} line, {2} position.
		err.addMessage("en_us", "Unexpected illegal character [ {0} ] at line # [ {1} ] , at position [ {2} ] while generating token.");
	}
	
	/**
	 * illegal character found
	 *
	 * @param character
	 * @param line
	 * @param position
	 */
	public static ECMALexxerException illegalCharacter(String character, int line, int position) {
		// The detail message is null; the text comes from the code map and m_arguments.
		final ECMALexxerException err = new ECMALexxerException("ecmascript-unsupported-00001", null);
		final List<Object> params = new ArrayList<Object>();
		params.add(character);
		params.add(new Integer(line));
		params.add(new Integer(position));
		// Order must match the placeholders. For example, illegalCharacter("#", 3, 14) gives ["#",
		// 3, 14], giving "... [ # ] at line # [ 3 ] , at position [ 14 ] ...".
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
		if (ECMALexxerException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMALexxerException.m_codeMap.get(this.m_errorCode).isInternationalizable();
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
		if (ECMALexxerException.m_codeMap.get(this.m_errorCode) == null) {
			return true;
		}
		return ECMALexxerException.m_codeMap.get(this.m_errorCode).isUserFacing();
	}
	
	/**
	 * returns the unformatted message for one of the supported locale, or a placeholder text if the error code is unknown
	 * 
	 * @param locale
	 * @return
	 */
	public String getUnformatedMessage(String locale) {
		// An unknown code gets placeholder text naming the code instead of null.
		if (ECMALexxerException.m_codeMap.get(this.m_errorCode) == null) {
			return "!!! No Message found for error code: " + this.m_errorCode + ". (tlerror.jar may be out of sync)";
		}
		return ECMALexxerException.m_codeMap.get(this.m_errorCode).getMessage(locale);
	}
	
	public ECMALexxerException(String errorCode, String detailMessage) {
		super(errorCode, detailMessage);
	}

	/**
	 * @param errorCode
	 * @param detailMessage
	 * @param cause
	 */
	public ECMALexxerException(String errorCode, String detailMessage, Throwable cause) {
		super(errorCode, detailMessage, cause);
	}

	private static final long serialVersionUID = -1343424823L;
	
}
