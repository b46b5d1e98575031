package com.drabenix.xquery.streaming.protocol.https;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.common.URL;
import com.drabenix.xquery.streaming.protocol.http.ConnectParameters;
import com.drabenix.xquery.streaming.protocol.http.HTTPUrl;

import java.net.MalformedURLException;

public class HTTPSUrl extends HTTPUrl implements ConnectParameters {

    public static final String HTTPS_PROTOCOL_PREFIX = "https://";
    /**
     * HTTPSStreamDescriptor.isDefaultPort compares ports against this value.
     */
    public static final int DEFAULT_PORT = 443;

    public HTTPSUrl(HTTPSUrl url) {
        super(url);
    }

    public HTTPSUrl(CharArrayReference resourceLocation) throws MalformedURLException {
        super(resourceLocation);
    }

    public HTTPSUrl(String resourceLocation) throws MalformedURLException {
        super(resourceLocation);
    }

    public String getProtocol() {
        return "https";
    }

    public String getProtocolPrefix() {
        return HTTPS_PROTOCOL_PREFIX;
    }

    public int getProtocolPrefixLength() {
        return HTTPS_PROTOCOL_PREFIX.length();
    }

    /**
     * Copies through the HTTPSUrl constructor so the copy keeps the https prefix and default port.
     */
    public URL copy() {
        return new HTTPSUrl(this);
    }

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

}
