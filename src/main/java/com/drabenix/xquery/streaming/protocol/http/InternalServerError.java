/*
 * Package-private IOException that carries a message.
 */
package com.drabenix.xquery.streaming.protocol.http;

import java.io.IOException;

class InternalServerError extends IOException {
	
	InternalServerError( String message ) {
		super( message );
	}

}
