package com.drabenix.xquery.io;

import com.drabenix.error.LocaleMessages;
import com.drabenix.error.TLException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An error met while a document is located, fetched or written. Each factory has a code of its
 * own, and its arguments, in the order of the factory's text parameters, fill the message.
 */
public class QueryIOException extends TLException {

	private static final long serialVersionUID = 1L;

	private static final String MALFORMED_URI = "xq-dynamic-40001";
	private static final String UNKNOWN_HOST = "xq-dynamic-40002";
	private static final String CONNECTION_FAILURE = "xq-dynamic-40003";
	private static final String NETWORK_UNAVAILABLE = "xq-dynamic-40004";
	private static final String STREAM_ERROR = "xq-dynamic-40005";
	private static final String UNSUPPORTED_ENCODING = "xq-dynamic-40006";
	private static final String FTP_CONNECT_FAILURE = "xq-dynamic-40101";
	private static final String FTP_PROTOCOL_ERROR = "xq-dynamic-40102";
	private static final String FTP_OPERATION_NOT_SUPPORTED = "xq-dynamic-40103";
	private static final String FTP_TARGET_UNKNOWN = "xq-dynamic-40104";
	private static final String FTP_INSERT_EXISTS = "xq-dynamic-40105";
	private static final String FTP_REPLACE_IS_DIRECTORY = "xq-dynamic-40106";
	private static final String OBJECT_MOVED = "xq-dynamic-40202";
	private static final String BAD_REQUEST = "xq-dynamic-40400";
	private static final String UNAUTHORIZED_ACCESS = "xq-dynamic-40401";
	private static final String DOC_UNAVAILABLE = "xq-dynamic-40403";
	private static final String SOCKET_TIMEOUT = "xq-dynamic-40408";
	private static final String INTERNAL_SERVER_ERROR = "xq-dynamic-40500";

	private static final Map<String, LocaleMessages> CODE_MAP = new HashMap<String, LocaleMessages>();

	static {
		addMessage(MALFORMED_URI, "Malformed URI [ {0} ].");
		addMessage(UNKNOWN_HOST, "Unknown host [ {0} ].");
		addMessage(CONNECTION_FAILURE, "Could not connect to [ {0} ]: {1}");
		addMessage(NETWORK_UNAVAILABLE, "The network is unavailable to {0}.");
		addMessage(STREAM_ERROR, "Stream error: {0}");
		addMessage(UNSUPPORTED_ENCODING, "Unsupported encoding [ {0} ].");
		addMessage(FTP_CONNECT_FAILURE, "Could not connect to the FTP server [ {0} ].");
		addMessage(FTP_PROTOCOL_ERROR, "FTP protocol error: {0}");
		addMessage(FTP_OPERATION_NOT_SUPPORTED, "The operation is not supported at the FTP location [ {0} ].");
		addMessage(FTP_TARGET_UNKNOWN, "[ {0} ] is not found at the FTP location [ {1} ].");
		addMessage(FTP_INSERT_EXISTS, "[ {0} ] exists already and is not inserted.");
		addMessage(FTP_REPLACE_IS_DIRECTORY, "[ {0} ] is a directory and is not replaced.");
		addMessage(OBJECT_MOVED, "The document [ {0} ] has moved to [ {1} ].");
		addMessage(BAD_REQUEST, "Bad request for [ {1} ]: {0}");
		addMessage(UNAUTHORIZED_ACCESS, "Access to [ {0} ] is refused: {1} authorization failed at host [ {2} ].");
		addMessage(DOC_UNAVAILABLE, "The document [ {0} ] is unavailable.");
		addMessage(SOCKET_TIMEOUT, "Timed out reading [ {0} ].");
		addMessage(INTERNAL_SERVER_ERROR, "Server error for [ {1} ]: {0}");
		addMessage(InputUtility.PATH_NOT_FOUND_EXCEPTION, "The document [ {0} ] could not be loaded.");
	}

	private final Object[] m_arguments;

	private QueryIOException(String code, Throwable cause, Object... arguments) {
		super(code, null, cause);
		m_arguments = arguments;
	}

	/**
	 * @param cause the cause, or null
	 * @param uri the URI
	 * @return the error for a URI that cannot be parsed or has no handler
	 */
	public static QueryIOException malformedUri(Throwable cause, String uri) {
		return new QueryIOException(MALFORMED_URI, cause, uri);
	}

	/**
	 * @param cause the cause, or null
	 * @param uri the URI
	 * @return the error for a document that is not found, with the code
	 *         {@link InputUtility#PATH_NOT_FOUND_EXCEPTION}
	 */
	public static QueryIOException uriNotLoaded(Throwable cause, String uri) {
		return new QueryIOException(InputUtility.PATH_NOT_FOUND_EXCEPTION, cause, uri);
	}

	/**
	 * @param cause the cause, or null
	 * @param uri the URI, or the host and port
	 * @return the error for a read that timed out
	 */
	public static QueryIOException socketTimeout(Throwable cause, String uri) {
		return new QueryIOException(SOCKET_TIMEOUT, cause, uri);
	}

	/**
	 * @param message the server's reason
	 * @param uri the URI
	 * @return the error for a request the server found bad
	 */
	public static QueryIOException badRequest(String message, String uri) {
		return new QueryIOException(BAD_REQUEST, null, message, uri);
	}

	/**
	 * @param host the host
	 * @return the error for a host that does not resolve
	 */
	public static QueryIOException unknownHost(String host) {
		return new QueryIOException(UNKNOWN_HOST, null, host);
	}

	/**
	 * @param cause the cause
	 * @param encoding the encoding
	 * @return the error for an encoding the platform does not know
	 */
	public static QueryIOException unsupportedEncoding(Throwable cause, String encoding) {
		return new QueryIOException(UNSUPPORTED_ENCODING, cause, encoding);
	}

	/**
	 * @param uri the URI asked for
	 * @param location where the document has moved; argument 1
	 * @return the error for a redirect that is not followed, with the code "xq-dynamic-40202"
	 */
	public static QueryIOException objectMoved(String uri, String location) {
		return new QueryIOException(OBJECT_MOVED, null, uri, location);
	}

	/**
	 * @param cause the cause, or null
	 * @param uri the URI
	 * @param scheme the authorization scheme that failed
	 * @param host the host
	 * @return the error for a refused authorization
	 */
	public static QueryIOException unauthorizedAccess(Throwable cause, String uri, String scheme, String host) {
		return new QueryIOException(UNAUTHORIZED_ACCESS, cause, uri, scheme, host);
	}

	/**
	 * @param address the host and port
	 * @param message the reason
	 * @return the error for a connection that could not be made
	 */
	public static QueryIOException connectionFailure(String address, String message) {
		return new QueryIOException(CONNECTION_FAILURE, null, address, message);
	}

	/**
	 * @param cause the cause
	 * @param operation the operation that found no route
	 * @return the error for an unreachable network
	 */
	public static QueryIOException networkUnavailable(Throwable cause, String operation) {
		return new QueryIOException(NETWORK_UNAVAILABLE, cause, operation);
	}

	/**
	 * @param cause the failure
	 * @return the error for a failed read or write
	 */
	public static QueryIOException streamError(IOException cause) {
		return new QueryIOException(STREAM_ERROR, cause, cause.toString());
	}

	/**
	 * @param cause the cause
	 * @param uri the URI
	 * @return the error for a document the server keeps back, or that it is too busy to send
	 */
	public static QueryIOException docUnavailable(Throwable cause, String uri) {
		return new QueryIOException(DOC_UNAVAILABLE, cause, uri);
	}

	/**
	 * @param message the server's reason
	 * @param uri the URI
	 * @return the error for a server failure
	 */
	public static QueryIOException internalServerError(String message, String uri) {
		return new QueryIOException(INTERNAL_SERVER_ERROR, null, message, uri);
	}

	/**
	 * @param host the FTP host, or the reason
	 * @return the error for an FTP server that cannot be reached
	 */
	public static QueryIOException ftpConnectFailure(String host) {
		return new QueryIOException(FTP_CONNECT_FAILURE, null, host);
	}

	/**
	 * @param reply the server's reply
	 * @return the error for an FTP command that failed
	 */
	public static QueryIOException ftpProtocolError(String reply) {
		return new QueryIOException(FTP_PROTOCOL_ERROR, null, reply);
	}

	/**
	 * @param uri the FTP location
	 * @return the error for an operation FTP locations do not offer
	 */
	public static QueryIOException ftpOperationNotSupported(String uri) {
		return new QueryIOException(FTP_OPERATION_NOT_SUPPORTED, null, uri);
	}

	/**
	 * @param target the file or directory name
	 * @param uri the FTP location
	 * @return the error for a name the location does not hold
	 */
	public static QueryIOException ftpTargetUnknown(String target, String uri) {
		return new QueryIOException(FTP_TARGET_UNKNOWN, null, target, uri);
	}

	/**
	 * @param target the file name
	 * @return the error for an insert over an existing file
	 */
	public static QueryIOException ftpInsertExists(String target) {
		return new QueryIOException(FTP_INSERT_EXISTS, null, target);
	}

	/**
	 * @param target the name
	 * @return the error for a replace of a directory
	 */
	public static QueryIOException ftpReplaceIsDirectory(String target) {
		return new QueryIOException(FTP_REPLACE_IS_DIRECTORY, null, target);
	}

	/**
	 * Returns the stored array itself.
	 */
	public Object[] getArguments() {
		return m_arguments;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUnformatedMessage(String locale) {
		return CODE_MAP.get(m_errorCode).getMessage(locale);
	}

	private static void addMessage(String code, String pattern) {
		LocaleMessages messages = new LocaleMessages(code, true, true);
		messages.addMessage("en_us", pattern);
		CODE_MAP.put(code, messages);
	}
}
