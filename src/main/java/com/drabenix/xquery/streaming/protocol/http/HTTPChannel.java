package com.drabenix.xquery.streaming.protocol.http;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.nio.SocketChannelAdapter;
import com.drabenix.xquery.streaming.protocol.http.encoding.ChunkEncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.EncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.GZipEncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.LengthEncodingChannel;
import com.drabenix.xquery.streaming.protocol.http.encoding.NoTransferEncodingChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * An HTTP exchange over a socket channel that a selector drives: {@link #loadDocument} writes the
 * request and parses the response's header as the socket allows; then {@link #read} gives the
 * decoded body.
 */
public class HTTPChannel extends SocketChannelAdapter {

	private final HTTPStreamDescriptor m_streamDescriptor;
	private final ByteBuffer m_request;
	private final HTTPHeaderParser m_headerParser;
	private EncodingChannel m_body;

	/**
	 * @param streamDescriptor the descriptor of the document, which hears the response's headers
	 * @param socketChannel the socket channel, connected or connecting
	 * @param request the request, ready to be written
	 * @param headerParser the parser of the response's header
	 */
	public HTTPChannel(HTTPStreamDescriptor streamDescriptor, SocketChannel socketChannel, ByteBuffer request,
			HTTPHeaderParser headerParser) {
		super(socketChannel);
		m_streamDescriptor = streamDescriptor;
		m_request = request;
		m_headerParser = headerParser;
	}

	/**
	 * Finishes connecting, writes the request, then parses the response's header.
	 *
	 * @return whether the header is parsed and the body can be read
	 * @throws ObjectMovedException when the response is a redirect
	 */
	public boolean loadDocument(QueryRuntime runtime, SelectionKey key) throws IOException, TLException {
		if (m_body != null) {
			return true;
		}
		if (m_socketChannel.isConnectionPending() && !m_socketChannel.finishConnect()) {
			return false;
		}
		if (m_request.hasRemaining()) {
			m_socketChannel.write(m_request);
			if (m_request.hasRemaining()) {
				return false;
			}
			m_streamDescriptor.begin();
		}
		if (!m_headerParser.parse(runtime, m_socketChannel, m_streamDescriptor)) {
			return false;
		}
		if (m_headerParser.getResponseCode() == 0) {
			m_streamDescriptor.onResponseCode(HTTPInputStream.OK);
		}
		m_streamDescriptor.end();
		EncodingChannel body;
		if (m_headerParser.isChunkedEncoding()) {
			body = new ChunkEncodingChannel();
		} else if (m_headerParser.getLengthEncoding() != null) {
			body = new LengthEncodingChannel(m_headerParser.getLengthEncoding());
		} else {
			body = new NoTransferEncodingChannel();
		}
		if (m_headerParser.isGZipEncoding()) {
			body = new GZipEncodingChannel(body);
		}
		ByteArrayReference existing = m_headerParser.getExistingData();
		body.bind(existing.getArray(), existing.getOffset(), existing.getLength(), m_socketChannel);
		m_body = body;
		return true;
	}

	/**
	 * Reads the decoded body, once {@link #loadDocument} gave true.
	 */
	public int read(ByteBuffer dst) throws IOException {
		return m_body.read(dst);
	}
}
