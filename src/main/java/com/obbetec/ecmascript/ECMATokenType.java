/*
 * Lists the categories a token can be classified into.
 */
package com.obbetec.ecmascript;

public enum ECMATokenType {
	RESERVED_WORD,IDENTIFIER,PUNCTUATOR,NUMERIC_LITERAL,STRING_LITERAL, FUNCTION_LITERAL
}
