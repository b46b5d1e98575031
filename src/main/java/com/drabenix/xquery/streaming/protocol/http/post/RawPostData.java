/*
 * Sends a POST body from an input stream using HTTP chunked encoding. render writes the
 * Transfer-Encoding header line on the text writer, then sends each block read from the stream as
 * a hex size line on the writer followed by the raw bytes on the binary stream.
 */
package com.drabenix.xquery.streaming.protocol.http.post;

import com.drabenix.xquery.streaming.protocol.http.PostData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class RawPostData implements PostData {

    private final InputStream m_stream;

    public RawPostData(InputStream inputStream) {
        m_stream = inputStream;
    }

    public void render(PrintWriter outputWriter, OutputStream outputStream) throws IOException {
        outputWriter.print("Transfer-Encoding: chunked\r\n");
        byte[] data = new byte[1024];
        int len;
        while ((len = m_stream.read(data)) > 0) {
            outputWriter.print("\r\n");
            outputWriter.print(Integer.toHexString(len));
            outputWriter.print("\r\n");
            // Flushing the writer first keeps the size line ahead of the chunk bytes when both
            // lead to the same connection.
            outputWriter.flush();
            outputStream.write(data, 0, len);
            outputStream.flush();
        }
        outputWriter.print("\r\n0\r\n");
        outputWriter.flush();
    }

    public void reset() throws IOException {
        m_stream.reset();
    }

}
