/*
 * Holds fixed values for a SWF parser and its HTML output: tag codes, single-bit flag masks,
 * action and push-type codes, charset names, and prebuilt element names and tag strings. Every
 * member is static final, so the class only groups values, and each CharString is built once at
 * class load and shared.
 */
package com.drabenix.xquery.streaming.parser.flash;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;

public class SWFParserConstants {

	public static final CharArrayReference SWF_CONTENT_TYPE = new CharString("application/x-shockwave-flash");

	//Tag Constants
	public static final int TAG_END = 0;
	/**
	 * Tag codes are plain ints; TAG_END is 0, so any zero tag code matches it.
	 */
	public static final int TAG_DEFINEBUTTON = 7;
	public static final int TAG_DEFINEFONT = 10;
	public static final int TAG_DEFINETEXT = 11;
	public static final int TAG_DOACTION = 12;
	public static final int TAG_DEFINEFONTINFO = 13;
	public static final int TAG_PLACEOBJECT2 = 26;
	public static final int TAG_DEFINETEXT2 = 33;
	public static final int TAG_DEFINEBUTTON2 = 34;
	public static final int TAG_DEFINETEXTFIELD = 37;
	public static final int TAG_DEFINESPRITE = 39;
	public static final int TAG_DEFINEFONT2 = 48;
	public static final int TAG_DOINITACTION = 59;
	public static final int TAG_DEFINEFONTINFO2 = 62;

	/**
	 * Each FONT mask is one bit and is tested with a bitwise AND; flags 0x0C, for example, has
	 * both FONT2_32OFFSETS (0x08) and FONT2_WIDECHARS (0x04) set, while FONT_WIDECHARS uses bit
	 * 0x01.
	 */
	public static final int FONT_WIDECHARS =         0X01;
	public static final int FONT2_32OFFSETS = 0x08;
	public static final int FONT2_WIDECHARS =        0X04;

	/**
	 * Text-field masks span 0x0001 to 0x2000, so the flags value must be at least 16 bits wide or
	 * 0x2000 and 0x0200 are lost.
	 */
	public static final int TEXTFIELD_IS_PASSWORD =  0x0010;
    public static final int TEXTFIELD_HAS_FONT    =  0X0001;
    public static final int TEXTFIELD_LIMIT_CHARS =  0X0002;
    public static final int TEXTFIELD_HAS_LAYOUT  =  0x2000;
    public static final int TEXTFIELD_HAS_TEXT = 0x0080;
    public static final int TEXTFIELD_HTML			=	   0x0200;


	/**
	 * The four TEXT_HAS masks fill the low four bits, from XOFFSET at 0x01 to FONT at 0x08.
	 */
	public static final int TEXT_HAS_FONT			=	   0x0008;
	public static final int TEXT_HAS_COLOR		= 	   0x0004;
	public static final int TEXT_HAS_YOFFSET	=	   0x0002;
	public static final int TEXT_HAS_XOFFSET	=	   0x0001;

	/**
	 * Both are charsets every Java platform must support, so lookups by these names do not fail.
	 */
	public static final String STRING_ENCODING_BEFORE_V6 = "ISO-8859-1";
	public static final String STRING_ENCODING_AFTER_V6 = "UTF-8";
	public static final int FLASH_MX_VERSION =       0X00000006;

	/**
	 * Every action code here is 0x80 or above, so each has the top bit of its byte set;
	 * SACTIONHASLENGTH is that bit alone.
	 */
	public static final int SACTIONHASLENGTH = 0x80;
	public static final int SACTIONGOTOFRAME = 0x81;
	public static final int SACTIONGETURL = 0x83;
	public static final int SACTIONWAITFORFRAME = 0x8A;
	public static final int SACTIONPUSH = 0x96;
	public static final int SACTIONJUMP = 0x99;
	public static final int SACTIONIF = 0x9D;

	public static final int SACTIONGETURL2 = 0X9A;
	public static final int SACTIONGOTOFRAME2 = 0X9F;

	public static final int SACTIONWAITFORFRAME2 = 0X8d;
	public static final int SACTIONDEFINEFUNCTION = 0X9b;
	public static final int SACTIONCONSTANTPOOL = 0X88;

	/**
	 * Push types run from 0 to 9 in steps of one, so any value above 9 matches none of them.
	 */
	public static final int KPUSHSTRINGTYPE = 0x00;
	public static final int KPUSHFLOATTYPE = 0x01;
	public static final int KPUSHNULLTYPE = 0x02;
	public static final int KPUSHUNDEFINEDTYPE = 0x03;
	public static final int KPUSHREGISTERTYPE = 0x04;
	public static final int KPUSHBOOLEANTYPE = 0x05;
	public static final int KPUSHDOUBLETYPE = 0x06;
	public static final int KPUSHINTEGERTYPE = 0x07;
	public static final int KPUSHCONSTANT8TYPE = 0x08;
	public static final int KPUSHCONSTANT16TYPE = 0x09;

	/**
	 * 0x20000 is bit 17, so this mask needs a flags field wider than two bytes.
	 */
	public static final int CLIP_ACTION_KEY_PRESS       = 0x20000;

	//Placeobject2 constants
	public static final int SPLACEMOVE = 0x01;
	/**
	 * The placement masks are single bits from 0x01 to 0x100; the last lies above the low byte, so
	 * it is seen only if the flags are read as at least 16 bits.
	 */
	public static final int SPLACECHARACTER = 0x02;
	public static final int SPLACEMATRIX = 0x04;
	public static final int SPLACECOLORTRANSFORM = 0x08;
	public static final int SPLACERATIO = 0x10;
	public static final int SPLACENAME = 0x20;
	public static final int SPLACEDEFINECLIP = 0x40;
	public static final int SPLACEDEFINEACTIONS = 0x80;
	public static final int SPLACEClONEEXTERNALSPRITE = 0x100;


	/**
	 * HTML and BODY below are built from these Strings, so the String and character-reference
	 * forms hold the same text.
	 */
	public static final String HTML_STR = "html";
	public static final String BODY_STR = "body";
	public static final CharString CONTENT_TYPE_ATTR = new CharString("content-type");
	public static final CharString CONTENT_VALUE_ATTR = new CharString("text/html; charset=utf-8");
	public static final CharArrayReference HTML = new CharString(HTML_STR);
	public static final CharArrayReference HEAD = new CharString("head");
	public static final CharArrayReference META = new CharString("meta");
	public static final CharArrayReference TITLE = new CharString("title");
	public static final CharArrayReference BODY = new CharString(BODY_STR);
	public static final CharArrayReference HTTP_EQUIV = new CharString("http-equiv");
	public static final CharArrayReference CONTENT = new CharString("content");
	public static final CharArrayReference DIV = new CharString("div");
	public static final CharArrayReference PARA = new CharString("p");
	public static final CharArrayReference ANCHOR = new CharString("a");
	public static final CharArrayReference HREF = new CharString("href");
	public static final CharArrayReference BREAK = new CharString("br");

	/**
	 * Unlike the bare element names above, these hold whole tags with angle brackets.
	 */
	public static final CharArrayReference DIV_START = new CharString("<div>");
	public static final CharArrayReference PARA_START = new CharString("<p>");
	public static final CharArrayReference DIV_END = new CharString("</div>");
	public static final CharArrayReference PARA_END = new CharString("</p>");

	public static final String COLON   = ":";
	public static final int DEFAULT_BYTES_READ_BUFFER_SIZE = 256;
}
