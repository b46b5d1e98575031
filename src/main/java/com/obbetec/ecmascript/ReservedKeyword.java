/*
 * Maps reserved-word symbol ids, 38 to 81, to their text and tests membership in that set. The two
 * methods list the same ids, so each returns a hit exactly when the other does.
 */
package com.obbetec.ecmascript;

public class ReservedKeyword {
	/**
	 * Returns the word for ids 38 to 81 and null for anything else, including keyword ids such as
	 * 17, which Keyword handles instead. In ECMAToken.getLiteral this method is tried after
	 * Keyword and before Punctuator, and because the ranges are disjoint that order never changes
	 * the result.
	 */
	public static String getValue(int id) {
		String value = null;
		switch (id) {
			case ECMASymbols.CALL:
				value = "call";
				break;
			case ECMASymbols.CAST:
				value = "cast";
				break;
			case ECMASymbols.CONST:
				value = "const";
				break;
			case ECMASymbols.DEBUGGER:
				value = "debugger";
				break;
			case ECMASymbols.DECIMAL:
				value = "decimal";
				break;
			case ECMASymbols.DOUBLE:
				value = "double";
				break;
			case ECMASymbols.DYNAMIC:
				value = "dynamic";
				break;
			case ECMASymbols.EACH:
				value = "each";
				break;
			case ECMASymbols.EVAL:
				value = "eval";
				break;
			case ECMASymbols.FINAL:
				value = "final";
				break;
			case ECMASymbols.GET:
				value = "get";
				break;
			case ECMASymbols.GOTO:
				value = "goto";
				break;
			case ECMASymbols.HAS:
				value = "has";
				break;
			case ECMASymbols.IMPLEMENTS:
				value = "implements";
				break;
			case ECMASymbols.IMPORT:
				value = "import";
				break;
			case ECMASymbols.INCLUDE:
				value = "include";
				break;
			case ECMASymbols.INT:
				value = "int";
				break;
			case ECMASymbols.INTERFACE:
				value = "interface";
				break;
			case ECMASymbols.INTERNAL:
				value = "internal";
				break;
			case ECMASymbols.INTRINSIC:
				value = "intrinsic";
				break;
			case ECMASymbols.IS:
				value = "is";
				break;
			case ECMASymbols.LET:
				value = "let";
				break;
			case ECMASymbols.NAMESPACE:
				value = "namespace";
				break;
			case ECMASymbols.NATIVE:
				value = "native";
				break;
			case ECMASymbols.NUMBER:
				value = "number";
				break;
			case ECMASymbols.OVERRIDE:
				value = "override";
				break;
			case ECMASymbols.PACKAGE:
				value = "package";
				break;
			case ECMASymbols.PRECISION:
				value = "precision";
				break;
			case ECMASymbols.PRIVATE:
				value = "private";
				break;
			case ECMASymbols.PROTECTED:
				value = "protected";
				break;
			case ECMASymbols.PROTOTYPE:
				value = "prototype";
				break;
			case ECMASymbols.PUBLIC:
				value = "public";
				break;
			case ECMASymbols.ROUNDING:
				value = "rounding";
				break;
			case ECMASymbols.STANDARD:
				value = "standard";
				break;
			case ECMASymbols.STRICT:
				value = "strict";
				break;
			case ECMASymbols.TO:
				value = "to";
				break;
			case ECMASymbols.SET:
				value = "set";
				break;
			case ECMASymbols.STATIC:
				value = "static";
				break;
			case ECMASymbols.TYPE:
				value = "type";
				break;
			case ECMASymbols.UINT:
				value = "uint";
				break;
			case ECMASymbols.UNDEFINED:
				value = "undefined";
				break;
			case ECMASymbols.USE:
				value = "use";
				break;
			// XML and YIELD, ids 80 and 81, sit at the top of the reserved range, just below the
			// first punctuator id, 82.
			case ECMASymbols.XML:
				value = "xml";
				break;
			case ECMASymbols.YIELD:
				value = "yield";
				break;
		}
		return value;
	}

	/**
	 * True for exactly the ids that getValue maps to a word. For example, 45 gives true, matching
	 * "each", while 82, which is DOT, gives false. A reserved word added to getValue needs a case
	 * here too, or the two methods disagree.
	 */
	public static boolean isReservedWord(int id) {
		boolean res = false;
		switch (id) {
		case ECMASymbols.CALL :
		case ECMASymbols.CAST :
		case ECMASymbols.CONST :
		case ECMASymbols.DEBUGGER :
		case ECMASymbols.DECIMAL :
		case ECMASymbols.DOUBLE :
		case ECMASymbols.DYNAMIC :
		case ECMASymbols.EACH :
		case ECMASymbols.EVAL :
		case ECMASymbols.FINAL :
		case ECMASymbols.GET :
		case ECMASymbols.GOTO :
		case ECMASymbols.HAS:
		case ECMASymbols.IMPLEMENTS :
		case ECMASymbols.IMPORT :
		case ECMASymbols.INCLUDE :
		case ECMASymbols.INT :
		case ECMASymbols.INTERFACE :
		case ECMASymbols.INTERNAL :
		case ECMASymbols.INTRINSIC :
		case ECMASymbols.IS :
		case ECMASymbols.LET :
		case ECMASymbols.NAMESPACE :
		case ECMASymbols.NATIVE :
		case ECMASymbols.NUMBER :
		case ECMASymbols.OVERRIDE :
		case ECMASymbols.PACKAGE :
		case ECMASymbols.PRECISION :
		case ECMASymbols.PRIVATE :
		case ECMASymbols.PROTECTED :
		case ECMASymbols.PROTOTYPE :
		case ECMASymbols.PUBLIC :
		case ECMASymbols.ROUNDING :
		case ECMASymbols.STANDARD :
		case ECMASymbols.STRICT :
		case ECMASymbols.TO :
		case ECMASymbols.SET :
		case ECMASymbols.STATIC :
		case ECMASymbols.TYPE :
		case ECMASymbols.UINT :
		case ECMASymbols.UNDEFINED :
		case ECMASymbols.USE :
		case ECMASymbols.XML :
		case ECMASymbols.YIELD :
			res = true;
			break;
		}
		return res;
	}
}
