package com.drabenix.xquery.streaming.protocol.ftp.sun;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FTP client of the JDK 6 <code>sun.net.ftp.FtpClient</code> calls, on one control connection.
 * Each transfer runs on a passive data connection; the server's closing reply of a transfer is read
 * when its stream ends or is closed, and an error reply is thrown from there.
 */
public class FtpClient
{
    /**
     * Connects to the server with no timeout.
     */
    public FtpClient(String host, int port) throws IOException
    {
        this(host, port, 0);
    }

    /**
     * Connects to the server and reads its greeting.
     *
     * @param timeout the connect and read timeout in milliseconds, 0 for none
     */
    public FtpClient(String host, int port, int timeout) throws IOException
    {
        m_timeout = timeout;
        m_socket = connect(new InetSocketAddress(host, port));
        m_in = new BufferedReader(
            new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8));
        m_out = new OutputStreamWriter(m_socket.getOutputStream(), StandardCharsets.UTF_8);
        if (readReply() >= 400) {
            m_socket.close();
            throw new FtpProtocolException(m_reply);
        }
    }

    /**
     * Sends the user name and, when the server asks for it, the password.
     *
     * @throws FtpLoginException when the server refuses them
     */
    public void login(String user, String password) throws IOException
    {
        int code = command("USER " + user);
        if (code == 331) code = command("PASS " + password);
        if (code != 230 && code != 202) throw new FtpLoginException(m_reply);
    }

    /**
     * Sets the transfer type to image, so files are transferred byte for byte.
     */
    public void binary() throws IOException
    {
        check(command("TYPE I"));
    }

    /**
     * Changes the working directory; an empty path leaves it as it is.
     */
    public void cd(String path) throws IOException
    {
        if (path.length() > 0) check(command("CWD " + path));
    }

    /**
     * @return the <code>LIST</code> of the working directory
     */
    public InputStream list() throws IOException
    {
        return new TransferInputStream(openDataConnection("LIST"));
    }

    /**
     * @return the content of the file
     * @throws FileNotFoundException when the server answers 550
     */
    public InputStream get(String name) throws IOException
    {
        try {
            return new TransferInputStream(openDataConnection("RETR " + name));
        } catch (FtpProtocolException e) {
            if (e.getMessage().startsWith("550")) throw new FileNotFoundException(name);
            throw e;
        }
    }

    /**
     * @return the stream that the file is written to; the file is complete when it is closed
     */
    public OutputStream put(String name) throws IOException
    {
        return new TransferOutputStream(openDataConnection("STOR " + name));
    }

    /**
     * Ends the session and closes the control connection.
     */
    public void closeServer() throws IOException
    {
        try {
            command("QUIT");
        } finally {
            m_socket.close();
        }
    }

    private Socket connect(InetSocketAddress address) throws IOException
    {
        Socket socket = new Socket();
        try {
            socket.connect(address, m_timeout);
            socket.setSoTimeout(m_timeout);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Asks for a passive data connection, opens it and sends the transfer command.
     */
    private Socket openDataConnection(String command) throws IOException
    {
        check(command("PASV"));
        Matcher m = PASV_ADDRESS.matcher(m_reply);
        if (!m.find()) throw new FtpProtocolException(m_reply);
        Socket data = connect(new InetSocketAddress(
            m.group(1) + '.' + m.group(2) + '.' + m.group(3) + '.' + m.group(4),
            Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6))));
        try {
            check(command(command));
        } catch (IOException e) {
            data.close();
            throw e;
        }
        return data;
    }

    private int command(String command) throws IOException
    {
        m_out.write(command);
        m_out.write("\r\n");
        m_out.flush();
        return readReply();
    }

    /**
     * Reads a reply, of one line or of several ("123-" up to "123 ").
     */
    private int readReply() throws IOException
    {
        String line = m_in.readLine();
        if (line == null || line.length() < 3) throw new FtpProtocolException("Connection closed");
        String end = line.substring(0, 3) + ' ';
        while (line.length() > 3 && line.charAt(3) == '-') {
            String next = m_in.readLine();
            if (next == null) throw new FtpProtocolException("Connection closed");
            if (next.startsWith(end)) line = next;
        }
        m_reply = line;
        return Integer.parseInt(line.substring(0, 3));
    }

    private void check(int code) throws IOException
    {
        if (code >= 400) throw new FtpProtocolException(m_reply);
    }

    private final class TransferInputStream extends FilterInputStream
    {
        TransferInputStream(Socket socket) throws IOException
        {
            super(socket.getInputStream());
            m_data = socket;
        }

        public int read() throws IOException
        {
            int b = super.read();
            if (b < 0) complete();
            return b;
        }

        public int read(byte[] b, int offset, int length) throws IOException
        {
            int n = super.read(b, offset, length);
            if (n < 0) complete();
            return n;
        }

        public void close() throws IOException
        {
            try {
                m_data.close();
            } finally {
                complete();
            }
        }

        private void complete() throws IOException
        {
            if (!m_complete) {
                m_complete = true;
                check(readReply());
            }
        }

        private final Socket m_data;
        private boolean m_complete;
    }

    private final class TransferOutputStream extends FilterOutputStream
    {
        TransferOutputStream(Socket socket) throws IOException
        {
            super(socket.getOutputStream());
            m_data = socket;
        }

        public void write(byte[] b, int offset, int length) throws IOException
        {
            out.write(b, offset, length);
        }

        public void close() throws IOException
        {
            if (!m_complete) {
                m_complete = true;
                try {
                    m_data.close();
                } finally {
                    check(readReply());
                }
            }
        }

        private final Socket m_data;
        private boolean m_complete;
    }

    private static final Pattern PASV_ADDRESS =
        Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    private final int m_timeout;
    private final Socket m_socket;
    private final BufferedReader m_in;
    private final Writer m_out;
    private String m_reply;
}
