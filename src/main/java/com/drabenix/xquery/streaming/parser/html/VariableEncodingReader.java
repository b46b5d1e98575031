/*
 * Decodes HTML bytes as characters after working out their encoding. The first read calls
 * profile(), which takes a byte order mark if one is present. Otherwise it runs the process()
 * state machine over the raw bytes, looking for a meta element whose http-equiv is content-type
 * and whose content names a charset. It stops on finding one, on a closing head or body tag, or at
 * the end of input. The scanned bytes are kept and replayed ahead of the rest of the source into a
 * StreamDecoder, using the charset found, else the known encoding, else ISO-8859-1.
 */
package com.drabenix.xquery.streaming.parser.html;

import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xml.parser.io.ByteOrderMark;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import sun.nio.cs.StreamDecoder;

class VariableEncodingReader extends Reader
{
    /**
     * Null until profile() or alterEncoding() sets it; the read methods return -1 while it stays
     * null.
     */
    private StreamDecoder m_streamDecoder;
    private final InputStream m_inputStream;
    /**
     * Holds one read of up to 1024 bytes from the source. m_index is the next byte not yet
     * scanned, and m_count is what the last read returned, which is -1 at end of input.
     */
    private byte[] m_bytes;
    private int m_index;
    private int m_count;
    /**
     * Starts as the known encoding and is replaced by a charset found in a meta element; profile()
     * falls back to ISO-8859-1 when it is null.
     */
    private String m_encoding;
    /**
     * Current state of the process() scanner, one of the MATCH_ constants; m_pos counts how many
     * characters of the word being matched have been seen.
     */
    private int m_token;
    private int m_pos;
    private UnsyncStringBuffer m_buffer;
    /**
     * Text of the http-equiv and content literals of the current meta element; both are reset when
     * a new meta element starts.
     */
    private CharArrayReference m_httpEquiv;
    private CharArrayReference m_content;
    /**
     * Quote that closes the literal being read, or a space for an unquoted value.
     */
    private char m_quote;
    /**
     * Tells whether the literal being read belongs to http-equiv or content, as
     * MATCH_META_HTTP_EQUIV or MATCH_META_CONTENT.
     */
    private int m_tokenLiteralState;

    /**
     * States of the byte scanner; each one names what the next characters must match.
     */
    private static final int MATCH_INITIAL = 0;
    private static final int MATCH_ELEMENT = 1;
    private static final int MATCH_END_HEAD = 2;
    private static final int MATCH_BODY = 3;
    private static final int MATCH_META = 4;
    private static final int MATCH_META_PARAMS = 5;
    private static final int MATCH_META_HTTP_EQUIV = 6;
    private static final int MATCH_META_CONTENT = 7;
    private static final int MATCH_QUOTE = 8;
    private static final int MATCH_STRING_LITERAL = 9;

    private static final String CONTENT_TYPE = "content-type";
    private static final String CHARSET_PARAM = "charset=";

    VariableEncodingReader(InputStream inputStream, String knownEncoding)
    {
        m_inputStream = inputStream;
        m_bytes = new byte[1024];
        m_encoding = knownEncoding;
    }

	@Override
	public int read()
    throws IOException
    {
        // Profiling happens lazily on the first read, so no bytes are taken from the source before
        // then.
        if (m_streamDecoder == null)
        {
            profile();
        }
        // While profiling leaves no decoder, as for empty input, -1 is returned and the next call
        // profiles again.
        return m_streamDecoder != null ? m_streamDecoder.read() : -1;
    }

	@Override
	public int read(char[] cbuf, int off, int len)
    throws IOException
    {
        if (m_streamDecoder == null)
        {
            profile();
        }
        return m_streamDecoder != null ? m_streamDecoder.read(cbuf, off, len) : -1;
    }

	@Override
	public void close()
    throws IOException
    {
        // Once a decoder exists the source is closed through it; otherwise the source is closed
        // directly.
        if (m_streamDecoder != null)
        {
            m_streamDecoder.close();
        }
        else
        {
            m_inputStream.close();
        }
    }

	/**
	 * Switches decoding to the named encoding from this point on. StreamDecoder raises
	 * UnsupportedEncodingException when the name is not supported.
	 */
	public final void alterEncoding(String encoding)
    throws UnsupportedEncodingException
    {
		InputStream inputStream;
		if (m_index < m_count)
		{
			// Replays the bytes not yet consumed before reading further from the source.
			inputStream = new InputStream()
			{
			    // The starting position is taken from m_index when this stream is created, while
			    // m_count and m_bytes are read on each call.
			    int m_current = m_index;

			    @Override
			    public int read()
			    throws IOException
			    {
			        // The & 0xFF turns the signed byte into 0 to 255, so a byte of -1 is not
			        // mistaken for end of input.
			        return m_current < m_count
			               ? m_bytes[m_current++] & 0xFF
			               : m_inputStream.read();
			    }

			    @Override
			    public int read(byte[] byteArray, int offset, int length)
			    throws IOException
			    {
			        int totalCount;
			        int count;
			        int remaining;
			        totalCount = 0;
			        if (m_current < m_count)
			        {
			            remaining = m_count - m_current;
			            count = remaining < length ? remaining : length;
			            System.arraycopy(m_bytes, m_current, byteArray, offset, count);
			            m_current += count;
			            length -= count;
			            offset += count;
			            totalCount += count;
			        }
			        // The source is read only for the room left after the saved bytes, and -1 is
			        // returned only when nothing was copied and the source is at its end.
			        if (length > 0)
			        {
			            count = m_inputStream.read(byteArray, offset, length);
			            if (count > 0)
			            {
			                totalCount += count;
			            }
			            else
			            if (totalCount == 0)
			            {
			                totalCount = -1;
			            }
			        }
			        return totalCount;
			    }

                @Override
                public void close()
                throws IOException
                {
                    m_inputStream.close();
                }
			};
		}
		else
		{
		    inputStream = m_inputStream;
		}
        // This reader serves as the lock object for the decoder.
        m_streamDecoder = StreamDecoder.forInputStreamReader(inputStream, this, encoding);
    }

    private boolean checkByteOrderMark()
    throws UnsupportedEncodingException
    {
        // Looks only at the bytes from m_index to m_count; on a match the mark's bytes are skipped
        // so the decoder does not see them.
        ByteOrderMark byteOrderMark = AutoDetectionReader.getEncodingForByteOrderMark(
            new ByteArraySequence(m_bytes, m_index, m_count - m_index));
        boolean result = byteOrderMark != null;
        if (result)
        {
            m_index += byteOrderMark.getLength();
            alterEncoding(byteOrderMark.getEncoding());
        }
        return result;
    }

	private void profile()
    throws IOException, UnsupportedEncodingException
    {
        // An empty first read (0 or -1) leaves the decoder null, so read() returns -1.
        m_index = 0;
        m_count = m_inputStream.read(m_bytes);
        if (m_count > 0 && !checkByteOrderMark())
        {
            boolean more = true;
            ByteArrayReference byteArrayReference;
            UnsyncByteBuffer buffer = null;
            while (more)
            {
                // When the scanned chunk is used up, it is saved to buffer before m_bytes is
                // refilled, so every scanned byte can be replayed.
                if (m_index >= m_count) // Exhausted the byte-array?
                {
                    if (buffer == null)
                    {
                        buffer = new UnsyncByteBuffer(m_count);
                    }
                    buffer.append(m_bytes, 0, m_count);
                    m_index = 0;
                    m_count = m_inputStream.read(m_bytes);
                    more = m_count > 0;
                }
                else
                {
                    // process() returns false once the encoding is found or the head ends; marking
                    // the chunk as scanned makes the next pass read more.
                    more = process();
                    m_index = m_count;
                }
            }
            // When more than one chunk was read, the last chunk is added to buffer unless the
            // source ended (m_count not above 0); with a single chunk the array is wrapped as it
            // is.
            if (buffer != null)
            {
                if (m_count > 0)
                {
                    byteArrayReference = buffer.append(m_bytes, 0, m_count);
                }
                else
                {
                    byteArrayReference = buffer;
                }
            }
            else
            {
                byteArrayReference = new ByteArraySequence(m_bytes, 0, m_count);
            }
            // Replays the profiled bytes before reading further from the source.
            InputStream inputStream = new InputStream()
            {
                private int m_current = 0;
                private int m_length = byteArrayReference.getLength();

                @Override
                public int read()
                throws IOException
                {
                    return m_current < m_length
                           ? byteArrayReference.byteAt(m_current++) & 0xFF
                           : m_inputStream.read();
                }

                @Override
                public int read(byte[] byteArray, int offset, int length)
                throws IOException
                {
                    int count;
                    int remaining;
                    int totalCount = 0;
                    remaining = m_length - m_current;
                    if (remaining > 0)
                    {
                        remaining = remaining < length ? remaining : length;
                        System.arraycopy(byteArrayReference.getArray(), m_current, byteArray, offset, remaining);
                        length -= remaining;
                        offset += remaining;
                        totalCount = remaining;
                        m_current += totalCount;
                    }
                    if (length > 0)
                    {
                        count = m_inputStream.read(byteArray, offset, length);
                        if (count > 0)
                        {
                            totalCount += count;
                        }
                        else
                        {
                            // At the end of the source the bytes already copied are returned, and
                            // -1 only when there were none.
                            totalCount = totalCount > 0
                                         ? totalCount
                                         : -1;
                        }
                    }
                    return totalCount;
                }

                @Override
                public void close()
                throws IOException
                {
                    m_inputStream.close();
                }
            };
            if (m_encoding == null)
            {
                m_encoding = "ISO-8859-1";
            }
            m_streamDecoder = StreamDecoder.forInputStreamReader(inputStream, this, m_encoding);
        }
    }

    /**
     * Scans m_bytes from m_index to m_count one byte at a time. It keeps its state in m_token and
     * m_pos across calls, so a tag split between two reads is still matched. It returns false to
     * stop profiling when a closing head, a body tag or a usable charset is found.
     */
    private boolean process()
    {
        boolean more = true;
        for (int i = m_index; i < m_count; ++i)
        {
            // Each byte is cast straight to a char, so markup is matched on single-byte values
            // before any encoding is known.
            char ch = (char) m_bytes[i];
            boolean isWhiteSpace = CharacterClasses.isWhitespace(ch);
            switch (m_token)
            {
                case MATCH_INITIAL:
                    if (ch == '<')
                    {
                        m_token = MATCH_ELEMENT;
                    }
                    break;

                case MATCH_ELEMENT:
                    // Whitespace between '<' and the name is skipped, and the first other
                    // character picks the next state.
                    if (!isWhiteSpace)
                    {
                        checkMatchElementState(ch);
                    }
                    break;

                case MATCH_END_HEAD:
                    if (!isWhiteSpace && match(ch, "head"))
                    {
                        // Setting i to m_count ends the loop at once.
                        i = m_count;
                        more = false;
                        m_token = MATCH_INITIAL;
                    }
                    break;

                case MATCH_BODY:
                    if (!isWhiteSpace && match(ch, "body"))
                    {
                        i = m_count;
                        more = false;
                        m_token = MATCH_INITIAL;
                    }
                    break;

                case MATCH_META:
                    if (!isWhiteSpace && match(ch, "meta"))
                    {
                        // After "meta" the scanner looks for its attributes; both collected values
                        // are dropped so that no value from an earlier meta element is paired.
                        m_token = MATCH_META_PARAMS;
                        m_httpEquiv = null;
                        m_content = null;
                        m_pos = 0;
                    }
                    break;

                case MATCH_META_PARAMS:
                    if (!isWhiteSpace)
                    {
                        // m_pos is 0 here because both ways into this state reset it.
                        assert m_pos == 0;
                        switch (ch)
                        {
                            case 'h':
                            case 'H':
                                m_token = MATCH_META_HTTP_EQUIV;
                                m_pos = 1;
                                break;

                            case 'c':
                            case 'C':
                                m_token = MATCH_META_CONTENT;
                                m_pos = 1;
                                break;

                            default:
                                // Any attribute other than http-equiv or content ends the check of
                                // this meta element.
                                m_token = MATCH_INITIAL;
                                break;
                        }
                    }
                    break;

                case MATCH_META_HTTP_EQUIV:
                    if (!isWhiteSpace && match(ch, "http-equiv="))
                    {
                        // Remembers which attribute the coming literal belongs to.
                        m_tokenLiteralState = m_token;
                        m_token = MATCH_QUOTE;
                    }
                    break;

                case MATCH_META_CONTENT:
                    if (!isWhiteSpace && match(ch, "content="))
                    {
                        m_tokenLiteralState = m_token;
                        m_token = MATCH_QUOTE;
                    }
                    break;

                case MATCH_QUOTE:
                    // No whitespace is skipped here, so the character right after '=' decides
                    // between a quoted and an unquoted value.
                    switch (ch)
                    {
                        case '\'':
                        case '"':
                            m_quote  = ch;
                            m_token  = MATCH_STRING_LITERAL;
                            break;

                        default:
                            // A space marks an unquoted value, which ends at whitespace or '>';
                            // the character just read is its first.
                            m_quote  = ' ';
                            m_token  = MATCH_STRING_LITERAL;
                            buffer(ch);
                            break;
                    }
                    break;

                case MATCH_STRING_LITERAL:
                    if ((m_quote == ' '
                         && (   CharacterClasses.isWhitespace(ch)
                                || ch == '>'))
                        || ch == m_quote)
                    {
                        // For http-equiv="Content-Type" content="text/html; charset=UTF-8", the
                        // first literal is kept and the scanner returns to MATCH_META_PARAMS. The
                        // second literal then yields UTF-8 here.
                        String encoding = handleMetaAttribute();
                        if (encoding != null)
                        {
                            m_encoding = encoding;
                            more = false;
                            i = m_count;
                        }
                        else
                        {
                            // With no charset yet, the scanner looks for the next attribute of the
                            // same meta element.
                            m_token = MATCH_META_PARAMS;
                            m_pos = 0;
                        }
                    }
                    else
                    {
                        buffer(ch);
                    }
                    break;

                default:
                    break;
            }
        }
        return more;
    }

    /**
     * Stores the finished literal as the http-equiv or content value, then tries contentType()
     * once both are present. It returns null without storing anything when no character has been
     * buffered yet.
     */
    private String handleMetaAttribute()
    {
        String result = null;
        if (m_buffer != null)
        {
            if (m_tokenLiteralState == MATCH_META_HTTP_EQUIV)
            {
                m_httpEquiv = m_buffer.copy(true);
                if (Strings.equalsIgnoreCase(m_httpEquiv, CONTENT_TYPE))
                {
                    // Keep it until the content attribute has been seen.
                }
                else
                {
                    // Any other http-equiv value ends the check of this meta element.
                    m_token = MATCH_INITIAL;
                    m_httpEquiv = null;
                }
            }
            else
            {
                assert m_tokenLiteralState == MATCH_META_CONTENT;
                m_content = m_buffer.copy(true);
            }
            // Cleared so the next literal starts empty; the values were copied above.
            m_buffer.clear();

            if (m_httpEquiv != null
                && m_content != null)
            {
                result = contentType(m_content);
            }
        }
        return result;
    }

    /**
     * Picks the state after '<' from its first non-whitespace character. For '/' the whole word
     * "head" is still to come, so m_pos is 0; for 'b' and 'm' the first letter is already matched,
     * so m_pos is 1.
     */
    private void checkMatchElementState(char ch)
    {
        switch (ch)
        {
            case '/':
                m_token  = MATCH_END_HEAD;
                m_pos = 0;
                break;

            case 'b':
            case 'B':
                m_token = MATCH_BODY;
                m_pos = 1;
                break;

            case 'm':
            case 'M':
                m_token = MATCH_META;
                m_pos = 1;
                break;

            default:
                m_token = MATCH_INITIAL;
                break;
        }
    }

    /**
     * Advances m_pos when ch equals the expected character as it is or lower-cased, so with
     * lower-case words the match ignores case; a mismatch sends the state back to MATCH_INITIAL.
     * It returns true once the last character is matched. For "</HEAD", the letters H, E, A and D
     * take m_pos from 0 to 4, the length of "head".
     */
    private boolean match(char ch, CharSequence match)
    {
        int matchLength = match.length();
        char expchar = match.charAt(m_pos);
        if ((ch == expchar) || (expchar == Character.toLowerCase(ch)))
        {
            m_pos++;
        }
        else
        {
            m_token = MATCH_INITIAL;
        }
        return m_pos == matchLength;
    }

    private void buffer(char ch)
    {
        if (m_buffer == null)
        {
            m_buffer = new UnsyncStringBuffer();
        }
        m_buffer.append(ch);
    }

    /**
     * Looks for the first "charset=" after the ';' and returns the name of the charset it names.
     * It returns null when there is no such name, or when HTMLParser.getCharset gives none or
     * throws. In "text/html; charset=UTF-8" the ';' is at 9 and "charset=" starts at 11, so the
     * name runs from 19 to the end, giving UTF-8.
     */
    private static String contentType(CharArrayReference content)
    {
        String result = null;
        int index = content.indexOf(';');
        // Without a ';' the search starts after the first character.
        if (index < 0)
        {
            index = 0;
        }
        final int valueLength = content.length();
        for (int i = index + 1; i < valueLength; ++i)
        {
            char ch = content.charAt(i);
            if (ch != 'c' && ch != 'C')
            {
                continue;
            }
            index = i + CHARSET_PARAM.length();
            if (!Strings.equalsSubsequenceIgnoreCase(content, i, index, CHARSET_PARAM))
            {
                continue;
            }
            // The name ends at the next '&', else at the next ';', else at the end of the text.
            index  = content.indexOf('&', i + CHARSET_PARAM.length());
            if (index < 0)
            {
                index = content.indexOf(';', i + CHARSET_PARAM.length());
                if (index < 0)
                {
                    index = valueLength;
                }
            }
            CharArrayReference charsetName = CharArrayReference.NULL_REFERENCE;
            try
            {
                charsetName = content.getSubSequence(i + CHARSET_PARAM.length(), index);
                Charset charset = HTMLParser.getCharset(charsetName);
                if (charset != null)
                {
                    result = charset.toString();
                }
            }
            catch (IllegalCharsetNameException e)
            {
                result = null;
            }
            catch (UnsupportedCharsetException e)
            {
                result = null;
            }
            finally
            {
                // Released on every path, including the caught exceptions.
                charsetName.release();
            }
            // Only the first "charset=" is considered.
            break;
        }
        return result;
    }
}
