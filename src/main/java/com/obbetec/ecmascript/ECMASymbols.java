/*
 * Assigns each token kind an int id. 0 is end of input and 1 is error. Ids 2 to 37 are keywords
 * and literal kinds whose text comes from Keyword, ids 38 to 81 are reserved words covered by
 * ReservedKeyword, and ids 82 to 138 are punctuators covered by Punctuator. 139 is a stub
 * function, which none of the three maps to text. The lookup classes switch on these constants, so
 * two constants with the same value in one of those switches would not compile.
 */
package com.obbetec.ecmascript;

public interface ECMASymbols {

    /** < <code>,</code> */
    public static final int  COMMA         = 104;
    
    /**
     * Keyword.getValue maps this to the word "identifier" rather than source text, and isKeyWord
     * reports it as a keyword.
     */
    public static final int IDENTIFIER = 34;
    
    /**
     * Like error and STUB_FUNCTION, this id has no text in Keyword, ReservedKeyword or Punctuator.
     */
    public static final int  EOF = 0;
    
    /** < <code>;</code> */
    public static final int  SEMICOLON     = 107;

    /** < <code>{</code> */
    public static final int  LEFT_CURLY    = 132;

    /** < <code>}</code> */
    public static final int  RIGHT_CURLY   = 133;
    
    /**
     * Together with the paren and curly ids below, the brackets occupy 128 to 133, inside the
     * punctuator range.
     */
    public static final int  LEFT_ARRAY   = 130;
    
    public static final int  RIGHT_ARRAY = 131;
    
    public static final int  LEFT_PAREN	= 128;
    
    public static final int  RIGHT_PAREN = 129;

    /** < <code>break</code> */
    public static final int  BREAK         = 2;

    /** < <code>case</code> */
    public static final int  CASE          = 3;

    /** < <code>return</code> */
    public static final int  RETURN        = 22;
   
    /** < <code>for</code> */
    public static final int  FOR           = 16;

    /** < <code>if</code> */
    public static final int  IF            = 11;
    
    /** < <code>xml</code> */

    public static final int XML = 80;

    /** < <code>yield</code> */
    public static final int YIELD = 81;
    
    /**
     * Punctuator maps DOT, DOT_2 and DOT_3 to ".", ".." and "...", ids 82 to 84.
     */
    public static final int DOT_3 = 84;
    
    public static final int DOT_2 = 83;
    
    public static final int DOT = 82;
    
    public static final int ADD = 96;
    
    public static final int MINUS = 99;
    
    /**
     * Mapped to "++", just as MINUS_2 is mapped to "--".
     */
    public static final int PLUS_2 = 98;
    
    public static final int MINUS_2 = 100;
    
    public static final int ASSIGN = 112;
    
    public static final int ASSIGN_ADD = 97;
    
    public static final int ASSIGN_SUB = 101;
    
    public static final int THIS = 25;
    
    /**
     * Keyword.getValue gives the phrase "string literal" for this id, not the literal's own text.
     */
    public static final int STRING_LITERAL = 36;

    /**
     * Listed among the keywords; its text is "reg expression literal".
     */
    public static final int REGEXP_LITERAL = 37;
    
    public static final int ASSIGN_LSH = 111;
    
    public static final int ASSIGN_MUL = 95;
    
    public static final int ASSIGN_DIV = 103;
    
    public static final int COLON= 105;
    
    public static final int COLON_2 = 106;
    
    public static final int MUL = 94;
    
    public static final int ASSIGN_MOD = 89;
    
    public static final int TYPEOF = 29;
    
    public static final int MOD = 88;
    
    public static final int NULL = 21;
    
    public static final int NOT_EQUAL = 86;
    
    public static final int TRUE = 27;
    
    public static final int FALSE = 14;
    
    public static final int EQUAL = 113;
    
    /**
     * Punctuator maps SHNE to "!==" and SHEQ to "===", the three-character forms of NOT_EQUAL and
     * EQUAL.
     */
    public static final int SHNE = 87;
    
    public static final int DIV = 102;
    
    public static final int AMPERSAND = 90;
    
    public static final int SHEQ = 114;
    
    public static final int ASSIGN_RSH = 118;
    
    public static final int ASSIGN_URSH = 120;
    
    public static final int ASSIGN_BITXOR  = 122;
    
    /**
     * Despite the names, ASSIGN_LOGICAL maps to "|=" and LOGICAL to "|", while the two-bar forms
     * are OR and OR_EQUAL.
     */
    public static final int ASSIGN_LOGICAL  = 124;
    
    public static final int LOGICAL  = 123;
    
    /**
     * Maps to "&="; LOGICAL_AND_ASSIGN below maps to "&&=".
     */
    public static final int AMPERSAND_EQUAL = 91;
    
    public static final int LOGICAL_AND = 92;
    
    public static final int LOGICAL_AND_ASSIGN = 93;
    
    public static final int XOR = 121;
    
    public static final int OR_EQUAL = 126;
    
    public static final int OR = 125;
    
    /**
     * The XML-related punctuators, 135 to 138, map to "@", "</", "/>" and ".<".
     */
    public static final int XMLATTR = 135;
    
    public static final int XML_END_ELEM = 136;
    
    public static final int START_XML_ELEM_END = 137;
    
    public static final int DOT_LT = 138;

	/**
	 * Has no text in any lookup class, so a token with this id yields a null literal unless it
	 * carries its own value.
	 */
	public static final int STUB_FUNCTION = 139;
	
	/**
	 * The first of the reserved-word ids kept in this block. Together with CALL through DYNAMIC
	 * below, and XML and YIELD above, they fill 38 to 81 without gaps.
	 */
	public static final int DOUBLE = 43;
	public static final int GT = 115;	
	public static final int WITH = 33;
	public static final int WHILE = 32;
	public static final int VOID = 31;
	public static final int VAR = 30;
	public static final int TRY = 28;
	public static final int THROW = 26;
	public static final int SWITCH = 24;
	public static final int SUPER = 23;
	/**
	 * RT_SHIFT is ">>", GT_3 is ">>>", LT_SHIFT is "<<".
	 */
	public static final int RT_SHIFT = 117;
	public static final int NEW = 20;
	public static final int LT_SHIFT = 110;
	public static final int LT_EQUAL = 109;
	public static final int LT = 108;
	public static final int INSTANCEOF = 19;
	public static final int IN = 18;
	public static final int GT_EQUAL = 116;
	public static final int FUNCTION = 17;
	public static final int FINALLY = 15;
	public static final int EXTENDS = 13;
	public static final int ENUM = 12;
	/**
	 * Written in lower case, unlike the other constants; it has no literal text.
	 */
	public static final int error=1;
	public static final int ELSE=10;
	public static final int DO=9;
	public static final int DELETE=8;
	public static final int DEFAULT=7;
	public static final int CONTINUE=6;
	public static final int CLASS=5;
	public static final int CATCH=4;
	public static final int GT_3 = 119;
	public static final int EACH = 45;
	public static final int EVAL = 46;
	public static final int FINAL = 47;
	public static final int GET = 48;
	public static final int GOTO = 49;
	public static final int HAS = 50;
	public static final int IMPLEMENTS = 51;
	public static final int IMPORT = 52;
	public static final int INCLUDE = 53;
	public static final int INT = 54;
	public static final int INTERFACE = 55;
	public static final int INTERNAL = 56;
	public static final int INTRINSIC = 57;
	public static final int IS = 58;
	public static final int LET = 59;
	public static final int NAMESPACE = 60;
	public static final int NATIVE = 61;
	public static final int NUMBER = 62;
	public static final int OVERRIDE = 63;
	public static final int PACKAGE = 64;
	public static final int PRECISION = 65;
	public static final int PRIVATE = 66;
	public static final int PROTECTED = 67;
	public static final int PROTOTYPE = 68;
	public static final int PUBLIC = 69;
	public static final int ROUNDING = 70;
	public static final int STANDARD = 71;
	public static final int STRICT = 72;
	public static final int TO = 73;
	public static final int SET = 74;
	public static final int STATIC = 75;
	public static final int TYPE = 76;
	public static final int UINT = 77;
	public static final int UNDEFINED = 78;
	public static final int USE = 79;
	public static final int HOOK = 127;
	public static final int NOT = 85;
	public static final int TILD = 134;
	public static final int DYNAMIC = 44;
	public static final int DECIMAL = 42;
	public static final int CONST = 40;
	public static final int CAST = 39;
	public static final int CALL = 38;
	public static final int DEBUGGER = 41;
	/**
	 * Closes the keyword range: ids 34 to 37 are the identifier and literal kinds, which Keyword
	 * maps to descriptive phrases.
	 */
	public static final int DECIMAL_LITERAL = 35;
}
