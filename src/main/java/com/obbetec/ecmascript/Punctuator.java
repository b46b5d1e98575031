/*
 * Maps each punctuator symbol id, 82 to 138, to the characters it stands for.
 */
package com.obbetec.ecmascript;

public class Punctuator {
	/**
	 * Returns null for any id outside the punctuator range; ECMAToken.getLiteral relies on that
	 * null to reach the end of its fallback chain. Unlike Keyword and ReservedKeyword, there is no
	 * matching boolean test here.
	 */
	public static String getValue(int id) {
		String value = null;
		switch (id) {
			case ECMASymbols.DOT:
				value = ".";
				break;
			case ECMASymbols.DOT_2:
				value = "..";
				break;
			case ECMASymbols.DOT_3:
				value = "...";
				break;
			case ECMASymbols.NOT:
				value = "!";
				break;
			case ECMASymbols.NOT_EQUAL:
				value = "!=";
				break;
			// SHNE is the three-character "!==", longer than NOT_EQUAL's "!=" above.
			case ECMASymbols.SHNE:
				value = "!==";
				break;
			case ECMASymbols.MOD:
				value = "%";
				break;
			case ECMASymbols.ASSIGN_MOD:
				value = "%=";
				break;
			case ECMASymbols.AMPERSAND:
				value = "&";
				break;
			case ECMASymbols.AMPERSAND_EQUAL:
				value = "&=";
				break;
			case ECMASymbols.LOGICAL_AND:
				value = "&&";
				break;
			case ECMASymbols.LOGICAL_AND_ASSIGN:
				value = "&&=";
				break;
			case ECMASymbols.MUL:
				value = "*";
				break;
			case ECMASymbols.ASSIGN_MUL:
				value = "*=";
				break;
			case ECMASymbols.ADD:
				value = "+";
				break;
			case ECMASymbols.ASSIGN_ADD:
				value = "+=";
				break;
			case ECMASymbols.PLUS_2:
				value = "++";
				break;
			case ECMASymbols.MINUS:
				value = "-";
				break;
			case ECMASymbols.MINUS_2:
				value = "--";
				break;
			case ECMASymbols.ASSIGN_SUB:
				value = "-=";
				break;
			case ECMASymbols.DIV:
				value = "/";
				break;
			case ECMASymbols.ASSIGN_DIV:
				value = "/=";
				break;
			case ECMASymbols.COMMA:
				value = ",";
				break;
			case ECMASymbols.COLON:
				value = ":";
				break;
			case ECMASymbols.COLON_2:
				value = "::";
				break;
			case ECMASymbols.SEMICOLON:
				value = ";";
				break;
			case ECMASymbols.LT:
				value = "<";
				break;
			case ECMASymbols.LT_EQUAL:
				value = "<=";
				break;
			case ECMASymbols.LT_SHIFT:
				value = "<<";
				break;
			case ECMASymbols.ASSIGN_LSH:
				value = "<<=";
				break;
			case ECMASymbols.ASSIGN:
				value = "=";
				break;
			case ECMASymbols.EQUAL:
				value = "==";
				break;
			case ECMASymbols.SHEQ:
				value = "===";
				break;
			case ECMASymbols.GT:
				value = ">";
				break;
			case ECMASymbols.GT_EQUAL:
				value = ">=";
				break;
			case ECMASymbols.RT_SHIFT:
				value = ">>";
				break;
			case ECMASymbols.ASSIGN_RSH:
				value = ">>=";
				break;
			case ECMASymbols.GT_3:
				value = ">>>";
				break;
			case ECMASymbols.ASSIGN_URSH:
				value = ">>>=";
				break;
			case ECMASymbols.XOR:
				value = "^";
				break;
			case ECMASymbols.ASSIGN_BITXOR:
				value = "^=";
				break;
			// LOGICAL is the single bar "|" and ASSIGN_LOGICAL is "|=", while OR and OR_EQUAL are
			// the doubled forms.
			case ECMASymbols.LOGICAL:
				value = "|";
				break;
			case ECMASymbols.ASSIGN_LOGICAL:
				value = "|=";
				break;
			case ECMASymbols.OR:
				value = "||";
				break;
			case ECMASymbols.OR_EQUAL:
				value = "||=";
				break;
			case ECMASymbols.HOOK:
				value = "?";
				break;
			case ECMASymbols.LEFT_PAREN:
				value = "(";
				break;
			case ECMASymbols.RIGHT_PAREN:
				value = ")";
				break;
			case ECMASymbols.LEFT_ARRAY:
				value = "[";
				break;
			case ECMASymbols.RIGHT_ARRAY:
				value = "]";
				break;
			case ECMASymbols.LEFT_CURLY:
				value = "{";
				break;
			case ECMASymbols.RIGHT_CURLY:
				value = "}";
				break;
			case ECMASymbols.TILD:
				value = "~";
				break;
			// The last four cases cover the XML-related tokens, ids 135 to 138.
			case ECMASymbols.XMLATTR:
				value = "@";
				break;
			case ECMASymbols.XML_END_ELEM:
				value = "</";
				break;
			case ECMASymbols.START_XML_ELEM_END :
				value = "/>";
				break;
			case ECMASymbols.DOT_LT :
				value = ".<";
				break;
		}
		return value;
	}

}
