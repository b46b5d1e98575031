/*
 * Finds a document's encoding from its first bytes: a byte order mark when there is one, otherwise
 * the charset parameter of a meta http-equiv content-type tag met before the first </head or
 * <body. detectImpl is called chunk by chunk, and the scanner state in m_token, m_pos and the
 * buffer lives across calls, so a tag split between chunks is still recognised. The scan takes
 * each byte as one character and compares case-insensitively, so it can only match markup in an
 * ASCII-compatible encoding. A found encoding is left in m_encoding, and after a mark the bytes
 * past it are left in m_existingData.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nio.charset.AbstractCharsetDetector;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xml.parser.io.ByteOrderMark;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * A charset detection class.
 */
public class
HTMLCharsetDetector extends AbstractCharsetDetector
{
    /**
     * True while the head is still being scanned; false after a byte order mark, after a first
     * chunk of under four bytes, and once the scan ends.
     */
    private  boolean m_isProcessingHead = false;

    /**
     * Current scanner state, one of the MATCH_ constants.
     */
    private int         m_token;
    /**
     * Index of the next character that match compares in its literal.
     */
    private int         m_pos;
    private UnsyncStringBuffer m_buffer;
    /**
     * http-equiv and content values of the current meta tag; both are reset at each <meta, and
     * both must be set before a charset is taken.
     */
    private CharArrayReference m_httpEquiv;
    private CharArrayReference m_content;
    /**
     * Closing quote of the literal being read, or a space when the value is unquoted.
     */
    private char        m_quote;
    /**
     * Which attribute, MATCH_META_HTTP_EQUIV or MATCH_META_CONTENT, the literal being read belongs
     * to.
     */
    private int         m_tokenLiteralState;

    /**
     * Scanner states: after '<' the next non-space character picks the tag to match, and a
     * mismatch drops back to MATCH_INITIAL to wait for the next '<'.
     */
    private static final int MATCH_INITIAL          = 0;
    private static final int MATCH_ELEMENT          = 1;
    private static final int MATCH_END_HEAD         = 2;
    private static final int MATCH_BODY             = 3;
    private static final int MATCH_META             = 4;
    private static final int MATCH_META_PARAMS      = 5;
    private static final int MATCH_META_HTTP_EQUIV  = 6;
    private static final int MATCH_META_CONTENT     = 7;
    private static final int MATCH_QUOTE            = 8;
    private static final int MATCH_STRING_LITERAL   = 9;
    private static final String CONTENT_TYPE = "content-type";
    private static final String CHARSET_PARAM = "charset=";

    public
    HTMLCharsetDetector(String encoding)
    {
        super(encoding);
    }

    /**
     * Returns DETECTING for an empty chunk or while the head scan wants more data, COMPLETE on the
     * chunk where the scan ends, and null when no scan ran, as after a byte order mark. The mark
     * is checked only in the INIT state and only with four bytes in hand; a shorter first chunk is
     * not scanned.
     */
    protected final AbstractCharsetDetector.State
    detectImpl(ByteArrayReference data, boolean endOfData)
    {
        State state = null;
        final int available = data.getLength();
        if (available > 0) {
            if (m_state == AbstractCharsetDetector.State.INIT) {
                if (available >= 4) {
                    m_isProcessingHead = !checkByteOrderMark(data);
                }
                else {
                    m_isProcessingHead = false;
                    state = AbstractCharsetDetector.State.DETECTING;
                }
            }
            if (state == null) {
                if (m_isProcessingHead) {
                    m_isProcessingHead = processImpl(data);
                    state = (m_isProcessingHead ?
                        AbstractCharsetDetector.State.DETECTING :
                        AbstractCharsetDetector.State.COMPLETE);        
                }
            }
        }
        else {
            state = AbstractCharsetDetector.State.DETECTING;
        }
        return state;
    }

    /**
     * When the data starts with a byte order mark, takes its encoding and keeps the bytes after
     * it: 10 bytes starting with the 3-byte UTF-8 mark leave the other 7 in m_existingData, while
     * a chunk holding only the mark leaves the empty reference. Returns whether a mark was found.
     */
    private boolean
    checkByteOrderMark(ByteArrayReference data)
    {
        ByteOrderMark byteOrderMark =
            AutoDetectionReader.getEncodingForByteOrderMark(data);
        boolean found = byteOrderMark != null;
        if (found) {
            final int length = data.getLength();
            int offset = data.getOffset();
            offset += byteOrderMark.getLength();
            if (offset < data.getOffset() + length) {
                m_existingData = new ByteArraySequence(
                    data.getArray(), offset, data.getOffset() + length - offset);
            }
            else {
                m_existingData = ByteArraySequence.NULL_REFERENCE;
            }
            m_encoding = byteOrderMark.getEncoding();
        }
        return found;
    }

    /**
     * Runs each byte through the state machine and returns false once a charset is found or </head
     * or <body is reached, true when the head may continue in the next chunk. For <meta
     * http-equiv="Content-Type" content="text/html; charset=utf-8">, '<' then 'm' select
     * MATCH_META, "eta" completes it, 'h' starts http-equiv, the quoted Content-Type is kept, then
     * 'c' starts content and its closing quote yields the charset.
     */
    @SuppressWarnings("boxing")
    private boolean
    processImpl(ByteArrayReference data)
    {
        boolean more = true;

        byte[] array = data.getArray();
        final int offset = data.getOffset();
        final int length = data.getLength();
         
        // Process input data stream. Note: This is a lexical parsing.              
        for (int i = offset; i < offset + length; ++i) {
            // Each byte is taken as one character, sign-extended for bytes above 0x7F.
            final char c = (char)array[i];
            boolean ws = CharacterClasses.isWhitespace(c);
            switch (m_token) {
                case MATCH_INITIAL : {
                    if (c == '<') {
                        m_token = MATCH_ELEMENT;
                    }
                    break;
                }
                case MATCH_ELEMENT : {
                    if (!ws) {
                        checkMatchElementState(c);
                    }
                    break;
                }
                case MATCH_END_HEAD : {
                    if (!ws && match(c, "head")) {
                        // Setting i to the end of the data ends the loop. No charset is looked for
                        // after the first </head or <body.
                        i = offset + length;
                        more = false;
                        m_token = MATCH_INITIAL;
                    }
                    break;
                }
                case MATCH_BODY : {
                    if (!ws && match(c, "body")) {
                        i = offset + length;
                        more = false;
                        m_token = MATCH_INITIAL;
                    }
                    break;
                }
                case MATCH_META : {
                    // m_pos is already 1 from checkMatchElementState, so "eta" finishes the match.
                    if (!ws && match(c, "meta")) {
                        m_token = MATCH_META_PARAMS;
                        // set to 0 when we enter the TAG.
                        m_httpEquiv = null;
                        m_content = null;
                        m_pos = 0;
                    }
                    break;
                }
                case MATCH_META_PARAMS : {
                    if (!ws) {
                        // Each attribute match starts from the beginning: m_pos is 0 on entry from
                        // MATCH_META or after a literal.
                        assert (m_pos == 0);
                        // Only attributes starting with h or c are followed; any other ends the
                        // scan of this tag until the next '<'.
                        if (c=='h' || c=='H') {
                            m_token = MATCH_META_HTTP_EQUIV;
                            m_pos += 1;
                        }
                        else if (c=='c' || c=='C') {
                            m_token = MATCH_META_CONTENT;
                            m_pos += 1;
                        }
                        else {
                            m_token = MATCH_INITIAL;
                        }
                    }
                    break;
                }
                case MATCH_META_HTTP_EQUIV : {
                    // Whitespace is skipped before reaching match, so the literal is compared
                    // against the non-space characters up to '='.
                    if (!ws && match(c, "http-equiv=")) {
                        m_tokenLiteralState = m_token;
                        m_token = MATCH_QUOTE;
                    }
                    break;
                }
                case MATCH_META_CONTENT : {
                    if (!ws && match(c, "content=")) {
                        m_tokenLiteralState = m_token;
                        m_token = MATCH_QUOTE;
                    }
                    break;
                }
                case MATCH_QUOTE : {
                    // A quote is consumed and remembered; any other character opens an unquoted
                    // value and is buffered as its first character.
                    if (c == '\'' || c == '"') {
                        m_quote = c;
                        m_token = MATCH_STRING_LITERAL;
                    }
                    else {
                        m_quote = ' '; // no trailing quote
                        m_token = MATCH_STRING_LITERAL;
                        buffer(c);
                    }
                    break;
                }
                case MATCH_STRING_LITERAL : {
                    // An unquoted value ends at whitespace or '>', a quoted one only at its own
                    // quote character.
                    if ((m_quote==' ' && 
                            (CharacterClasses.isWhitespace(c) || c=='>')) ||
                         c == m_quote) {
                        m_encoding = handleMetaAttribute();
                        // With an encoding found the loop stops at once; otherwise the tag's next
                        // attribute is looked for.
                        if (m_encoding != null) {
                            more = false;
                            i = offset + length;
                        }
                        else {
                            m_token = MATCH_META_PARAMS;
                            m_pos = 0;
                        }
                    }
                    else {
                        buffer(c);
                    }
                    break;
                }
            }
        } 
        return more;
    }

    /**
     * Stores the finished literal as the http-equiv or content value and returns a charset only
     * once the tag has both, taken from the content value by contentType; returns null while
     * either is missing or when nothing was ever buffered.
     */
    private String
    handleMetaAttribute()
    {
        String contentType = null;
        if (m_buffer != null) {
            if (m_tokenLiteralState == MATCH_META_HTTP_EQUIV) {
                m_httpEquiv = m_buffer.copy(true);
                // If value of http-equiv is not 'content-type' ignore
                // match - process <meta> tag.
                if (!Strings.equalsIgnoreCase(m_httpEquiv, CONTENT_TYPE)) {
                    m_token = MATCH_INITIAL;
                    m_httpEquiv = null;
                }
            }
            else {
                assert (m_tokenLiteralState == MATCH_META_CONTENT);
                m_content = m_buffer.copy(true);
            }

            // Clear buffer for next potential string literal
            m_buffer.clear();

            // Check for complete match and set detected charset.
            if (m_httpEquiv != null && m_content != null) {
                contentType = contentType(m_content);
            }
        }
        return contentType;        
    }

    private void
    checkMatchElementState(char c)
    {
        // Picks what to match after '<': '/' starts </head with m_pos 0, while 'm' or 'b' start
        // meta or body with m_pos 1 since the first letter is already consumed; any other
        // character is no tag of interest.
        switch(c) {
            case '/':
                m_token = MATCH_END_HEAD;
                m_pos = 0;
                break;
            case 'M':
            case 'm':
                m_token = MATCH_META;
                m_pos = 1;
                break;
            case 'B':
            case 'b':
                m_token = MATCH_BODY;
                m_pos = 1;
                break;
            default:
                m_token =  MATCH_INITIAL;        
                break;
        }
    }

    /**
     * Compares one character with the literal's next one, letting an upper-case input match the
     * lower-case literal, and returns true when the whole literal has matched. On a mismatch the
     * state drops to MATCH_INITIAL and m_pos is left for the next state to set.
     */
    private boolean
    match(char c, CharSequence literal)
    {
        int length = literal.length();
        char test = literal.charAt(m_pos);
        if (c == test || test == Character.toLowerCase(c)) {
            ++m_pos;
        }
        else {
            m_token = MATCH_INITIAL;
        }
        return m_pos == length;
    }

    private void
    buffer(char c)
    {
        if (m_buffer == null) {
            m_buffer = new UnsyncStringBuffer();
        }
        m_buffer.append(c);
    }

    /**
     * The search starts after the first ';', or at the second character when there is none, and
     * stops at the first 'c' that begins "charset=" in any case. The value runs to the next '&',
     * else the next ';', else the end: in text/html; charset=utf-8 the ';' is at 9, "charset=" at
     * 11 and the value utf-8 starts at 19. Returns null when the name is illegal, unsupported or
     * getCharset gives null.
     */
    private static String
    contentType(CharArrayReference content)
    {
        String ct = null;
        int start = content.indexOf(';');
        start = Math.max(0, start);
        int length = content.length();
        for (int i = start + 1; i < length; ++i) {
            char c = content.charAt(i);
            if (c == 'c' || c == 'C') {
                int cset = i + CHARSET_PARAM.length();
                if (Strings.equalsSubsequenceIgnoreCase(
                        content, i, cset, CHARSET_PARAM)) {
                    int end = content.indexOf('&', cset);
                    if (end < 0) {
                        end = content.indexOf(';', cset);
                        if (end < 0) {
                            end = length;
                        }
                    }
                    // Starts as the empty reference so the finally block always has something to
                    // release.
                    CharArrayReference charset =
                        CharArrayReference.NULL_REFERENCE;
                    try {
                        charset = content.getSubSequence(cset, end);
                        Charset cs = HTMLParser.getCharset(charset);
                        ct = (cs != null ? cs.toString() : null);
                    }
                    catch (IllegalCharsetNameException e) {}
                    catch (UnsupportedCharsetException e) {}
                    finally {
                        charset.release();
                    }
                    // The first charset= found decides, even when its value gives no charset.
                    return ct;
                }
            }
        }
        return ct;
    }
}
