/*
 * Maps keyword and literal-kind symbol ids, 2 to 37, to their text and tests membership in that
 * set.
 */
package com.obbetec.ecmascript;

public class Keyword {
	/**
	 * Returns the source word for keywords, a descriptive phrase for the identifier and literal
	 * kinds, and null for any id outside 2 to 37. Nothing checks that the id is valid, so an
	 * unknown id simply yields null.
	 */
	public static String getValue(int id) {
		String value = null;
		switch (id) {
			case ECMASymbols.BREAK:
				value = "break";
				break;
			case ECMASymbols.CASE:
				value = "case";
				break;
			case ECMASymbols.CATCH:
				value = "catch";
				break;
			case ECMASymbols.CLASS:
				value = "class";
				break;
			case ECMASymbols.CONTINUE:
				value = "continue";
				break;
			case ECMASymbols.DEFAULT:
				value = "default";
				break;
			case ECMASymbols.DELETE:
				value = "delete";
				break;
			case ECMASymbols.DO:
				value = "do";
				break;
			case ECMASymbols.ELSE:
				value = "else";
				break;
			case ECMASymbols.IF:
				value = "if";
				break;
			case ECMASymbols.ENUM:
				value = "enum";
				break;
			case ECMASymbols.EXTENDS:
				value = "extends";
				break;
			case ECMASymbols.FALSE:
				value = "false";
				break;
			case ECMASymbols.FINALLY:
				value = "finally";
				break;
			case ECMASymbols.FOR:
				value = "for";
				break;
			case ECMASymbols.FUNCTION:
				value = "function";
				break;
			case ECMASymbols.IN:
				value = "in";
				break;
			case ECMASymbols.INSTANCEOF:
				value = "instanceof";
				break;
			case ECMASymbols.NEW:
				value = "new";
				break;
			case ECMASymbols.NULL:
				value = "null";
				break;
			case ECMASymbols.RETURN:
				value = "return";
				break;
			case ECMASymbols.SUPER:
				value = "super";
				break;
			case ECMASymbols.SWITCH:
				value = "switch";
				break;
			case ECMASymbols.THIS:
				value = "this";
				break;
			case ECMASymbols.THROW:
				value = "throw";
				break;
			case ECMASymbols.TRUE:
				value = "true";
				break;
			case ECMASymbols.TRY:
				value = "try";
				break;
			case ECMASymbols.TYPEOF:
				value = "typeof";
				break;
			case ECMASymbols.VAR:
				value = "var";
				break;
			case ECMASymbols.VOID:
				value = "void";
				break;
			case ECMASymbols.WHILE:
				value = "while";
				break;
			case ECMASymbols.WITH:
				value = "with";
				break;
			// These four cases return phrases such as "identifier" or "decimal literal" rather
			// than source text, so a message built from getLiteral names the token kind.
			case ECMASymbols.IDENTIFIER:
				value = "identifier";
				break;
			case ECMASymbols.DECIMAL_LITERAL:
				value = "decimal literal";
				break;
			case ECMASymbols.STRING_LITERAL:
				value = "string literal";
				break;
			case ECMASymbols.REGEXP_LITERAL:
				value = "reg expression literal";
				break;
		}
		return value;
	}
	/**
	 * Covers the same ids as getValue, so isKeyWord(id) is true exactly when getValue(id) is
	 * non-null. Adding a case to one switch without the other breaks that match.
	 */
	public static boolean isKeyWord(int id) {
		boolean res = false;
		switch (id) {
		case ECMASymbols.BREAK:
		case ECMASymbols.CASE:
		case ECMASymbols.CATCH:
		case ECMASymbols.CLASS:
		case ECMASymbols.CONTINUE:
		case ECMASymbols.DEFAULT:
		case ECMASymbols.DELETE:
		case ECMASymbols.DO:
		case ECMASymbols.ELSE:
		case ECMASymbols.IF:
		case ECMASymbols.ENUM:
		case ECMASymbols.EXTENDS:
		case ECMASymbols.FALSE:
		case ECMASymbols.FINALLY:
		case ECMASymbols.FOR:
		case ECMASymbols.FUNCTION:
		case ECMASymbols.IN:
		case ECMASymbols.INSTANCEOF:
		case ECMASymbols.NEW:
		case ECMASymbols.NULL:
		case ECMASymbols.RETURN:
		case ECMASymbols.SUPER:
		case ECMASymbols.SWITCH:
		case ECMASymbols.THIS:
		case ECMASymbols.THROW:
		case ECMASymbols.TRUE:
		case ECMASymbols.TRY:
		case ECMASymbols.TYPEOF:
		case ECMASymbols.VAR:
		case ECMASymbols.VOID:
		case ECMASymbols.WHILE:
		case ECMASymbols.WITH:
		case ECMASymbols.IDENTIFIER:
		case ECMASymbols.DECIMAL_LITERAL:
		case ECMASymbols.STRING_LITERAL:
		case ECMASymbols.REGEXP_LITERAL:
			res = true;
			break;
		}
		return res;
	}
}
