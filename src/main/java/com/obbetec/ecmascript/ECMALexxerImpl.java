package com.obbetec.ecmascript;

import com.drabenix.error.ecmascript.ECMALexxerException;
import com.drabenix.util.CharString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import java_cup.runtime.Symbol;

/**
 * Hand-written ECMAScript lexer. It reads its whole input on the first nextToken() and returns one
 * new Symbol per token, with the ECMASymbols id, the token's start and end offsets and its text as
 * a CharString: a string literal's value is its content without quotes and with escapes decoded.
 * Keywords are the words of Keyword; other words, the reserved ones included, are identifiers.
 * White space and comments, of both kinds and from '&lt;!--' to the end of the line, are skipped.
 */
public class ECMALexxerImpl implements ECMALexxer
{
    /** The only lexical state. */
    public static final int YYINITIAL = 0;

    private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
    private static final Map<String, Integer> PUNCTUATORS = new HashMap<String, Integer>();
    private static final int MAX_PUNCTUATOR = 4;

    static
    {
        for (int id = 0; id <= ECMASymbols.STUB_FUNCTION; id++)
        {
            if (Keyword.isKeyWord(id))
                KEYWORDS.put(Keyword.getValue(id), id);
            if (Punctuator.getValue(id) != null)
                PUNCTUATORS.put(Punctuator.getValue(id), id);
        }
    }

    private Reader m_reader;
    private char[] m_buffer;
    private int m_length;
    private int m_position;
    private int m_lastId;

    /**
     * @param reader the script
     */
    public ECMALexxerImpl(Reader reader)
    {
        yyreset(reader);
    }

    /**
     * @param stream the script, read as UTF-8
     */
    public ECMALexxerImpl(InputStream stream)
    {
        yyreset(stream);
    }

    /**
     * Does nothing: YYINITIAL is the only state.
     */
    public void yybegin(int state)
    {
    }

    /**
     * Closes the input.
     */
    public void yyclose() throws IOException
    {
        m_reader.close();
    }

    /**
     * Starts over on new input.
     */
    public void yyreset(Reader reader)
    {
        m_reader = reader;
        m_buffer = null;
        m_length = 0;
        m_position = 0;
        m_lastId = ECMASymbols.EOF;
    }

    /**
     * Starts over on new input, read as UTF-8.
     */
    public void yyreset(InputStream stream)
    {
        yyreset(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * @return the next token, or null at the end of the input
     * @throws ECMALexxerException on a character that starts no token, or an unterminated string
     *     or regular expression literal
     */
    public Symbol nextToken() throws IOException, ECMALexxerException
    {
        if (m_buffer == null)
            read();
        skipBlank();
        if (m_position >= m_length)
            return null;
        int start = m_position;
        char c = m_buffer[start];
        int id;
        CharString value = null;
        if (Character.isJavaIdentifierStart(c))
        {
            while (++m_position < m_length && Character.isJavaIdentifierPart(m_buffer[m_position]))
                ;
            Integer keyword = KEYWORDS.get(new String(m_buffer, start, m_position - start));
            id = keyword != null ? keyword : ECMASymbols.IDENTIFIER;
        }
        else if (isDigit(c) || c == '.' && isDigit(charAt(start + 1)))
        {
            scanNumber();
            id = ECMASymbols.DECIMAL_LITERAL;
        }
        else if (c == '"' || c == '\'')
        {
            value = scanString(c);
            id = ECMASymbols.STRING_LITERAL;
        }
        else if (c == '/' && regExpAllowed())
        {
            scanRegExp();
            id = ECMASymbols.REGEXP_LITERAL;
        }
        else
        {
            id = scanPunctuator();
        }
        if (value == null)
            value = text(start, m_position);
        m_lastId = id;
        return new Symbol(id, start, m_position, value);
    }

    /**
     * @return the input from start to end as a CharString of its own
     */
    protected CharString text(int start, int end)
    {
        return new CharString(Arrays.copyOfRange(m_buffer, start, end), 0, end - start);
    }

    private void skipBlank()
    {
        while (m_position < m_length)
        {
            char c = m_buffer[m_position];
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\ufeff')
                m_position++;
            else if (startsWith("//", m_position) || startsWith("<!--", m_position))
                while (m_position < m_length && !isLineEnd(m_buffer[m_position]))
                    m_position++;
            else if (startsWith("/*", m_position))
            {
                int end = indexOf("*/", m_position + 2);
                m_position = end < 0 ? m_length : end + 2;
            }
            else
                return;
        }
    }

    private char charAt(int index)
    {
        return index < m_length ? m_buffer[index] : 0;
    }

    private void read() throws IOException
    {
        m_buffer = new char[4096];
        int n;
        while ((n = m_reader.read(m_buffer, m_length, m_buffer.length - m_length)) >= 0)
        {
            m_length += n;
            if (m_length == m_buffer.length)
                m_buffer = Arrays.copyOf(m_buffer, m_length * 2);
        }
    }

    private void scanNumber()
    {
        if (charAt(m_position) == '0' && (charAt(m_position + 1) | 0x20) == 'x')
        {
            m_position += 2;
            while (Character.digit(charAt(m_position), 16) >= 0)
                m_position++;
            return;
        }
        while (isDigit(charAt(m_position)))
            m_position++;
        if (charAt(m_position) == '.')
            while (isDigit(charAt(++m_position)))
                ;
        char c = charAt(m_position);
        if ((c == 'e' || c == 'E')
            && (isDigit(charAt(m_position + 1))
                || "+-".indexOf(charAt(m_position + 1)) >= 0 && isDigit(charAt(m_position + 2))))
        {
            m_position += 2;
            while (isDigit(charAt(m_position)))
                m_position++;
        }
    }

    private CharString scanString(char quote) throws ECMALexxerException
    {
        int start = m_position;
        StringBuilder value = new StringBuilder();
        for (m_position++; charAt(m_position) != quote; m_position++)
        {
            char c = charAt(m_position);
            if (m_position >= m_length || isLineEnd(c))
                throw illegalCharacter(start);
            if (c == '\\')
            {
                c = charAt(++m_position);
                int escape = "bfnrtv0".indexOf(c);
                int digits = c == 'x' ? 2 : c == 'u' ? 4 : 0;
                int code = hex(m_position + 1, digits);
                if (escape >= 0)
                    value.append("\b\f\n\r\t\u000b\0".charAt(escape));
                else if (code >= 0)
                {
                    value.append((char) code);
                    m_position += digits;
                }
                else if (c == '\r' && charAt(m_position + 1) == '\n')
                    m_position++;
                else if (!isLineEnd(c))
                    value.append(c);
            }
            else
                value.append(c);
        }
        m_position++;
        return new CharString(value.toString());
    }

    private int hex(int start, int digits)
    {
        int value = digits > 0 ? 0 : -1;
        for (int i = start; i < start + digits; i++)
        {
            int digit = Character.digit(charAt(i), 16);
            if (digit < 0)
                return -1;
            value = value * 16 + digit;
        }
        return value;
    }

    private boolean regExpAllowed()
    {
        switch (m_lastId)
        {
            case ECMASymbols.IDENTIFIER:
            case ECMASymbols.DECIMAL_LITERAL:
            case ECMASymbols.STRING_LITERAL:
            case ECMASymbols.REGEXP_LITERAL:
            case ECMASymbols.THIS:
            case ECMASymbols.NULL:
            case ECMASymbols.TRUE:
            case ECMASymbols.FALSE:
            case ECMASymbols.RIGHT_PAREN:
            case ECMASymbols.RIGHT_ARRAY:
            case ECMASymbols.RIGHT_CURLY:
            case ECMASymbols.PLUS_2:
            case ECMASymbols.MINUS_2:
                return false;
            default:
                return true;
        }
    }

    private void scanRegExp() throws ECMALexxerException
    {
        int start = m_position;
        boolean inClass = false;
        for (m_position++; inClass || charAt(m_position) != '/'; m_position++)
        {
            char c = charAt(m_position);
            if (m_position >= m_length || isLineEnd(c))
                throw illegalCharacter(start);
            if (c == '\\')
                m_position++;
            else if (c == '[' || c == ']')
                inClass = c == '[';
        }
        while (++m_position < m_length && Character.isJavaIdentifierPart(m_buffer[m_position]))
            ;
    }

    private int scanPunctuator() throws ECMALexxerException
    {
        for (int length = Math.min(MAX_PUNCTUATOR, m_length - m_position); length > 0; length--)
        {
            Integer id = PUNCTUATORS.get(new String(m_buffer, m_position, length));
            if (id != null)
            {
                m_position += length;
                return id;
            }
        }
        throw illegalCharacter(m_position);
    }

    private ECMALexxerException illegalCharacter(int index)
    {
        int line = 1;
        int lineStart = 0;
        for (int i = 0; i < index; i++)
        {
            if (m_buffer[i] == '\n')
            {
                line++;
                lineStart = i + 1;
            }
        }
        return ECMALexxerException.illegalCharacter(String.valueOf(m_buffer[index]), line, index - lineStart + 1);
    }

    private boolean startsWith(String s, int at)
    {
        return at + s.length() <= m_length && new String(m_buffer, at, s.length()).equals(s);
    }

    private int indexOf(String s, int from)
    {
        for (int i = from; i < m_length; i++)
        {
            if (startsWith(s, i))
                return i;
        }
        return -1;
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    private static boolean isLineEnd(char c)
    {
        return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
    }
}
