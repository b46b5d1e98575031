package com.drabenix.xquery.streaming.protocol.ftp;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractOutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.protocol.ftp.sun.FtpClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the document it receives as UTF-8 XML into a file of an FTP session. The file is complete
 * when the document ends; {@link #release()} ends the session. CDATA sections are written as text.
 */
public class FTPOutputSequence extends AbstractOutputSequence
{
    /**
     * Starts the transfer of the file.
     *
     * @param client the session, in the file's directory
     * @param fileName the file's name
     */
    public FTPOutputSequence(FtpClient client, String fileName) throws IOException
    {
        m_client = client;
        m_writer = open(fileName);
    }

    /**
     * Ends the transfer of the current file, if it is not ended, and starts that of another.
     *
     * @param runtime reports the failure to start it
     */
    public void setFileName(QueryRuntime runtime, String fileName) throws TLException
    {
        try {
            closeFile();
            m_writer = open(fileName);
        } catch (IOException e) {
            runtime.error(QueryIOException.streamError(e));
        }
    }

    /**
     * Ends the transfer, if it is not ended, and the session.
     */
    public void release()
    {
        try {
            try {
                closeFile();
            } finally {
                m_client.closeServer();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes the end tags still open and completes the file.
     */
    public void endDocument() throws TLException
    {
        end(0);
        try {
            closeFile();
        } catch (IOException e) {
            throw QueryIOException.streamError(e);
        }
    }

    public void storeElement(int id, CharArrayReference original, QName name, int level,
        ElementAnnotation annotation, boolean empty) throws TLException
    {
        end(level);
        String tag = original != null ? original.toString() : name.toString().substring(
            name.toString().indexOf('}') + 1);
        m_elements.push(tag);
        write("<" + tag);
        m_startTagOpen = true;
    }

    public void storeNamespace(int id, CharArrayReference prefix, CharArrayReference uri, int level,
        AttributeMarkup markup, boolean last) throws TLException
    {
        chunk(prefix == null || prefix.length() == 0 ? " xmlns=\"" : " xmlns:" + prefix + "=\"",
            uri, ATTRIBUTE, "\"", last);
    }

    public void storeAttribute(int id, CharArrayReference original, QName name,
        CharArrayReference value, int level, TypeAnnotation type, AttributeMarkup markup,
        boolean last) throws TLException
    {
        chunk(" " + (original != null ? original.toString() : name.toString().substring(
            name.toString().indexOf('}') + 1)) + "=\"", value, ATTRIBUTE, "\"", last);
    }

    public void storeText(int id, CharArrayReference value, int level, boolean last)
        throws TLException
    {
        end(level);
        chunk("", value, TEXT, "", last);
    }

    public void storeCData(int id, CharArrayReference value, int level, boolean last)
        throws TLException
    {
        storeText(id, value, level, last);
    }

    public void storeComment(int id, CharArrayReference value, int level, boolean last)
        throws TLException
    {
        end(level);
        chunk("<!--", value, RAW, "-->", last);
    }

    public void storePI(int id, CharArrayReference target, CharArrayReference data, int level,
        CharArrayReference uri, boolean last) throws TLException
    {
        end(level);
        chunk("<?" + target + " ", data, RAW, "?>", last);
    }

    private Writer open(String fileName) throws IOException
    {
        return new BufferedWriter(
            new OutputStreamWriter(m_client.put(fileName), StandardCharsets.UTF_8));
    }

    private void closeFile() throws IOException
    {
        if (m_writer != null) {
            try {
                m_writer.close();
            } finally {
                m_writer = null;
            }
        }
    }

    /**
     * Closes the open start tag, and ends the elements at <code>level</code> and deeper.
     */
    private void end(int level) throws TLException
    {
        while (m_elements.size() > level) {
            String tag = m_elements.pop();
            write(m_startTagOpen ? "/>" : "</" + tag + ">");
            m_startTagOpen = false;
        }
        if (m_startTagOpen) write(">");
        m_startTagOpen = false;
    }

    /**
     * Writes a chunk of a value: <code>start</code> before the first, <code>end</code> after the
     * last.
     */
    private void chunk(String start, CharSequence value, int escape, String end, boolean last)
        throws TLException
    {
        if (!m_inValue) write(start);
        StringBuilder text = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (escape != RAW && c == '&') text.append("&amp;");
            else if (escape != RAW && c == '<') text.append("&lt;");
            else if (escape == TEXT && c == '>') text.append("&gt;");
            else if (escape == ATTRIBUTE && c == '"') text.append("&quot;");
            else text.append(c);
        }
        write(text);
        m_inValue = !last;
        if (last) write(end);
    }

    private void write(CharSequence text) throws TLException
    {
        try {
            m_writer.append(text);
        } catch (IOException e) {
            throw QueryIOException.streamError(e);
        }
    }

    private static final int RAW = 0;
    private static final int TEXT = 1;
    private static final int ATTRIBUTE = 2;

    private final FtpClient m_client;
    private final Stack<String> m_elements = new Stack<String>();
    private Writer m_writer;
    private boolean m_startTagOpen;
    private boolean m_inValue;
}
