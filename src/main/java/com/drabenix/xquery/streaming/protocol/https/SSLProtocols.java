/*
 * Holds protocol name constants: SSLv3, plus a default list of TLSv1.3 then TLSv1.2.
 */
package com.drabenix.xquery.streaming.protocol.https;

public interface SSLProtocols {

    public static final String SSL_V3 = "SSLv3";

    public static final String[] DEFAULT_LIST = new String[] {
            "TLSv1.3", "TLSv1.2"
    };

}
