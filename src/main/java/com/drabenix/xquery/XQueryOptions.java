package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.Strings;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * The options that parts of the engine declare, and their typed reading through a runtime.
 * Options are names of one table, compared with {@code ==}.
 */
public final class XQueryOptions {

	private static final QNameTable NAME_TABLE = new QNameTable();

	private static final String NAMESPACE = "http://www.rainingdata.com/TigerLogic/namespaces/tig";

	/**
	 * How white space is treated; {@link #PRESERVE} keeps it all.
	 */
	public static final QName XMLSPACE_HANDLING = addOption(NAMESPACE, "xmlspace-handling");

	/**
	 * The value of {@link #XMLSPACE_HANDLING} that keeps all white space.
	 */
	public static final CharArrayReference PRESERVE = new CharString("preserve");

	/**
	 * Whether loaded documents are kept whole until they are asked for.
	 */
	public static final QName DEFER_DECOMPOSITION = addBooleanOption(NAMESPACE, "defer-decomposition");

	private XQueryOptions() {
	}

	/**
	 * @return the table of the option names, which runtimes share
	 */
	public static QNameTable getNameTable() {
		return NAME_TABLE;
	}

	/**
	 * @param namespace the option's namespace
	 * @param localName its local name
	 * @return the option's name
	 */
	public static QName addOption(String namespace, String localName) {
		return NAME_TABLE.get(namespace, localName);
	}

	/**
	 * @param namespace the option's namespace
	 * @param localName its local name
	 * @return the name of the option, whose values are "true", "false", "1" or "0"
	 */
	public static QName addBooleanOption(String namespace, String localName) {
		return addOption(namespace, localName);
	}

	/**
	 * @param runtime the runtime whose option is read
	 * @param name the option
	 * @param defaultValue the value when the option is not set
	 * @return the option's value
	 * @throws TLException when the value is not a boolean
	 */
	public static boolean getBooleanOption(QueryRuntime runtime, QName name, boolean defaultValue)
			throws TLException {
		CharArrayReference value = runtime.getOption(name);
		if (value == null) {
			return defaultValue;
		}
		CharArrayReference trimmed = Strings.trim(value);
		if (Strings.equals(trimmed, "true") || Strings.equals(trimmed, "1")) {
			return true;
		}
		if (Strings.equals(trimmed, "false") || Strings.equals(trimmed, "0")) {
			return false;
		}
		throw new TLException("xq-options-00001", "Option " + name + " takes a boolean, not \"" + value + "\".");
	}

	/**
	 * @param runtime the runtime whose option is read
	 * @param name the option
	 * @param defaultValue the value when the option is not set
	 * @return the option's value
	 * @throws TLException when the value is not an integer
	 */
	public static int getIntOption(QueryRuntime runtime, QName name, int defaultValue) throws TLException {
		CharArrayReference value = runtime.getOption(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(Strings.trim(value).toString());
		} catch (NumberFormatException e) {
			throw new TLException("xq-options-00002", "Option " + name + " takes an integer, not \"" + value + "\".");
		}
	}
}
