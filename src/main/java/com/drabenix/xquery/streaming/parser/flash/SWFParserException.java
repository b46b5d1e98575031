package com.drabenix.xquery.streaming.parser.flash;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.XqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exception for SWF parser
 */
public class SWFParserException extends XqException {

	/**
	 * Maps each error code to its localized messages. It is filled once by the static block and
	 * only read afterwards.
	 */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();
	private Object[] m_arguments;
	private static final long serialVersionUID = -1992050881L;



	/*
	 * Registers the localized messages for each error code.
	 */
	static {
		// Each code is registered with both flags true, so these errors are internationalizable
		// and user facing.
		LocaleMessages lm = new LocaleMessages("xq-flash-00000", true, true);
		m_codeMap.put("xq-flash-00000", lm);
		lm.addMessage("en_us","The input does not have a standard SWF header.");

		lm = new LocaleMessages("xq-flash-00001", true, true);
		m_codeMap.put("xq-flash-00001", lm);
		lm.addMessage("en_us", "unexpected end of input.");
	}

    /**
     * Input without a standard SWF header
     */
    public static SWFParserException invalidSwfFile() {

		SWFParserException e = new SWFParserException("xq-flash-00000",
				null);

		// This message takes no arguments, so an empty array is set rather than null.
		List args = new ArrayList();

		e.setArguments(args.toArray());
		return e;
	}


    public static SWFParserException unexpectedEndOfFile() {

		SWFParserException e = new SWFParserException("xq-flash-00001",
				null);

		List args = new ArrayList();

		e.setArguments(args.toArray());
		return e;
	}

	/**
     * gets the argument
     *  <p>
     */
    public Object[] getArguments() {
        return m_arguments;
    }
    
    /**
     * Reads the flag from the code map; unknown codes are internationalizable.
     * @see com.drabenix.error.TLException#isInternationalizable()
     */
    public boolean isInternationalizable() {
    	// Codes not in the map default to internationalizable.
    	if (m_codeMap.get(m_errorCode) == null) {
    		return true;
    	}
		return m_codeMap.get(m_errorCode).isInternationalizable();
	}


	/**
     * Reads the flag from the code map; unknown codes are user facing
     * unless user facing has been disabled.
     * @see com.drabenix.error.TLException#isUserFacing()
     */
    public boolean isUserFacing() {
    	// The disabled check comes first, so it overrides the flag in the code map.
    	if (userFacingHasBeenDisabled()) return false;
    	if (m_codeMap.get(m_errorCode) == null) {
    		return true;
    	}
		return m_codeMap.get(m_errorCode).isUserFacing();
    }

	public String getUnformatedMessage(String locale) {
		// An unregistered code returns a placeholder text instead of null.
		if (m_codeMap.get(m_errorCode) == null) {
			return "!!! No Message found for error code: " + m_errorCode +  ". (tlerror.jar may be out of sync)";
		}
		return m_codeMap.get(m_errorCode).getMessage(locale);

	}


    public void setArguments(Object[] arguments) {
    	m_arguments = arguments;
    }

    /**
     * Constructor for SWFParserException.
     * @param code
     * @param msg
     */
    public SWFParserException(String code, String msg) {
        super(code,msg);
    }

    /**
     * Constructor for SWFParserException.
     * @param code
     * @param msg
     * @param cause
     */
    public SWFParserException(String code, String msg, Throwable cause) {
        super(code,msg,cause);
    }

}
