package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * HTTP post data is sent via the POST method to be processed by a cgi process, php, web service, etc.
 */
public interface PostData {
	
    /**
     * Writes the body. Both a character writer and the raw byte stream are provided.
     */
    public void render(PrintWriter writer, OutputStream stream) throws IOException;
    public void reset() throws IOException;
    
}
