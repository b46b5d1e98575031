package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.Browser;
import com.drabenix.xquery.streaming.protocol.http.ConnectParameters;
import com.drabenix.xquery.streaming.protocol.http.Cookies;
import com.drabenix.xquery.streaming.protocol.http.HTTPChannel;
import com.drabenix.xquery.streaming.protocol.http.HTTPHeaderParser;
import com.drabenix.xquery.streaming.protocol.http.HTTPInputStream;
import com.drabenix.xquery.streaming.protocol.http.HTTPStreamDescriptor;
import com.drabenix.xquery.streaming.protocol.http.PostData;
import com.drabenix.xquery.streaming.protocol.http.Proxy;
import com.drabenix.xquery.streaming.protocol.http.RawSocketInputStream;
import com.drabenix.xquery.streaming.protocol.http.auth.AuthorizationScheme;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HTTPSStreamDescriptor extends HTTPStreamDescriptor {

    public HTTPSStreamDescriptor(String resourceIdentifier) throws TLException {
        super();
        try {
            setConnectParameters(new HTTPSUrl(resourceIdentifier));
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri(e, resourceIdentifier);
        }
    }

    public HTTPSStreamDescriptor(CharArrayReference resourceIdentifier) throws TLException {
        super();
        try {
            setConnectParameters(new HTTPSUrl(resourceIdentifier));
        } catch (MalformedURLException e) {
            throw QueryIOException.malformedUri(e, resourceIdentifier.toString());
        }
    }

    public HTTPSStreamDescriptor(ConnectParameters connectParameters) {
        super(connectParameters);
    }

    public HTTPSStreamDescriptor(HTTPSStreamDescriptor source) {
        super(source);
    }

    protected boolean isDefaultPort(int port) {
        return port == HTTPSUrl.DEFAULT_PORT;
    }

    protected Socket getSocket(SocketAddress socketAddress, int socketOptions, boolean readyForInput) throws IOException, UnknownHostException {
        if (readyForInput)
            return super.getSocket(socketAddress, socketOptions, readyForInput);
        //
        // Connect using the protocols and cipher suites the JVM enables by default.
        //
        SSLSocket socket = (SSLSocket) FACTORY.createSocket();
        socket.setSSLParameters(identifyEndpoint(socket.getSSLParameters()));

        try {
            socket.connect(socketAddress, socketOptions);

            socket.startHandshake();
            return socket;
        } catch (IOException e) {
            //
            // Close the socket to be sure we don't leave
            // a resource leak around.
            //
            try {
                socket.close();
            } catch (IOException e2) {
                // Nothing anyone can do.
            }

            throw e;
        }
    }

    public StreamDescriptor newInstance(QueryRuntime runtimeContext, boolean readyForInput) {
        assert readyForInput;
        return new HTTPSStreamDescriptor(this);
    }

    protected boolean useRelativeResourceRequest() {
        return true;
    }

    protected InputStream doGetRequest(QueryRuntime runtimeContext, PrintWriter outputWriter, OutputStream outputStream, Proxy proxy, ConnectParameters connectParameters, Browser browser, Cookies cookies, Socket socket, InputStream inputStream, int socketTimeout, CharArrayReference eTag, long ifModifiedSince, boolean conditional, AuthorizationScheme authorization, CharArrayReference wwwAuthenticate, PostData postData) throws IOException, TLException {
        if (proxy != null) {
            //
            // We're going through a proxy. Send a CONNECT
            // so the proxy will establish a tunnel.
            //
            outputWriter.print("CONNECT ");
            print(outputWriter, connectParameters.getHost());
            outputWriter.print(':');
            outputWriter.print(connectParameters.getPort());
            outputWriter.print(" HTTP/1.1\r\n");

            outputWriter.print("Proxy-Connection: Keep-Alive\r\n");
            outputWriter.print("User-Agent: ");
            print(outputWriter, browser.getUserAgent(runtimeContext));
            outputWriter.print("\r\nPragma: no-cache\r\nConnection: Keep-Alive\r\n\r\n");

            outputWriter.flush();
            //
            // Now see what the proxy has to say about this.
            //
            byte[] data = new byte[512];
            //
            // Text of the header line read so far.
            //
            UnsyncStringBuffer connectionValue = new UnsyncStringBuffer();
            //
            // Status code of the proxy's response.
            //
            int responseCode = 0;
            //
            // state counts how much of a trailing "\r\n\r\n"
            // has been seen so far.
            //
            int state = 0;
            //
            // Data arrives in blocks, so a line may come in
            // parts; state and the status code search carry
            // over between blocks.
            //
            boolean done = false;
            boolean responseCodeFound = false; // whether the status code has been read
            int responseCodeLocation = 0; // bytes of the status line seen so far
            int bytesRead = inputStream.read(data);
            while (!done && bytesRead> 0) {
                int index = 0;
                if (!responseCodeFound) {
                    String firstHeader = "HTTP/1.1 ###";
                    if (firstHeader.length() - responseCodeLocation <= bytesRead) {
                        //
                        // The entire response code is available.
                        //
                        index = firstHeader.length() - responseCodeLocation;
                        // set responseCode
                        responseCode = SimpleIntParser.parseInt(data, index - 3, 3);
                        responseCodeFound = true;
                    } else // record the number of bytes we had so far.
                        responseCodeLocation += bytesRead;
                }
                //
                // Scan the block for header lines and the end of the headers.
                //
                while (index < bytesRead) {
                    char currentChar = (char) data[index];
                    switch (currentChar) {
                    case '\n':
                        if (state == 1)
                            ++state;
                        else if (state == 3)
                            //
                            // End of headers.
                            //
                            done = true;
                        break;
                    case '\r':
                        if (state == 0 || state == 2)
                            ++state;
                        //
                        // Check the header.
                        //
                        int start = 0;
                        if (Strings.equalsIgnoreCase(connectionValue, start, start + CONNECTION_HEADER.length(), CONNECTION_HEADER)) {
                            //
                            // Trim the header value.
                            //
                            start += CONNECTION_HEADER.length();
                            int last = connectionValue.length();
                            while (start < last && CharacterClasses.isWhitespace(connectionValue.charAt(start)))
                                ++start;
                            while (last > start && CharacterClasses.isWhitespace(connectionValue.charAt(last - 1)))
                                --last;
                        }
                        connectionValue.clear();
                        break;
                    default:
                        //
                        // Anything else is part of the current header line.
                        //
                        connectionValue.append(currentChar);
                        state = 0;
                        break;
                    }
                    //
                    // Hey, we found the end of the headers.
                    //
                    if (done)
                        break;
                    ++index;
                }
                //
                // We found the end of the headers.
                //
                if (done)
                    break;

                bytesRead = inputStream.read(data);
            }
            //
            // Anything but 200 means the proxy refused the tunnel.
            //
            if (responseCode != HTTPInputStream.OK)
                throw new IOException("Authorization failed.");
            // Setup the ssl engine and do the ssl handshake.
            SSLEngine sslEngine = CONTEXT.createSSLEngine(connectParameters.getHost().toString(), connectParameters.getPort());
            sslEngine.setUseClientMode(true);
            sslEngine.setSSLParameters(identifyEndpoint(sslEngine.getSSLParameters()));
            // Create the SSL Streams based on the above ssl engine.
            // Ssl work will be done inside of these streams.
            SSLInputStream newInputStream = new SSLInputStream(sslEngine, new RawSocketInputStream(socket));
            SSLOutputStream sslOutputStream = new SSLOutputStream(sslEngine, socket.getOutputStream());
            // Do the SSL Handshake.
            sslOutputStream.doHandshake(newInputStream);
            //
            // Now that we've got a connection, we can just use the super class
            // and assume an SSL connection.
            //
            inputStream = newInputStream;
            outputStream = new BufferedOutputStream(sslOutputStream);
            outputWriter = new PrintWriter(sslOutputStream);
        }
        //
        // We've done whatever is necessary to establish an HTTPS connection.
        //
        return super.doGetRequest(runtimeContext, outputWriter, outputStream, proxy, connectParameters, browser, cookies, socket, inputStream, socketTimeout, eTag, ifModifiedSince, conditional, authorization, wwwAuthenticate, postData);
    }

    protected HTTPChannel newHTTPChannel(QueryRuntime runtimeContext, SocketChannel socketChannelImpl, ByteBuffer initialBuffer, HTTPHeaderParser parser) throws IOException, TLException {
        SSLEngine sslEngine = createSSLEngine((HTTPSUrl) getDocumentURL());
        SSLSocketChannel sslSocketChannel = new SSLSocketChannel(sslEngine, socketChannelImpl);
        return new HTTPSChannel(this, sslSocketChannel, initialBuffer, parser);
    }

    private static final String CONNECTION_HEADER = "Connection:";

    private static final SSLContext CONTEXT;

    private static final SSLSocketFactory FACTORY;

    static {
        SSLContext sslContext = null;
        // Create an SSLContext based on the TLS protocol.
        try {
            sslContext = SSLContext.getInstance("tls");
            sslContext.init(null, new javax.net.ssl.TrustManager[] { new TrustManager() }, null);
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyManagementException e) {
        }
        CONTEXT = sslContext;
        FACTORY = CONTEXT.getSocketFactory();
    }

    public static SocketFactory getSocketFactory() {
        return FACTORY;
    }

    public static SSLEngine createSSLEngine(HTTPSUrl address) throws UnknownHostException {
        SSLEngine sslEngine = CONTEXT.createSSLEngine(address.getHost().toString(), address.getPort());
        sslEngine.setSSLParameters(identifyEndpoint(sslEngine.getSSLParameters()));
        return sslEngine;
    }

    /**
     * Has the handshake check that the server's certificate names the host that was asked for.
     */
    private static SSLParameters identifyEndpoint(SSLParameters sslParameters) {
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        return sslParameters;
    }

}
