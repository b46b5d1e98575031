// Stand-in for TagSoup's AutoDetector: the served TagSoup 1.2.1's (relocated by stubs/tagsoup-served), with the
// channel form that chunked parsing uses.
package org.ccil.cowan.tagsoup;

import java.nio.channels.ReadableByteChannel;

/**
 * Turns the bytes of a page into its characters, in the encoding that it finds.
 */
public interface AutoDetector extends org.ccil.cowan.tagsoup121.AutoDetector {

	/**
	 * @param channel the bytes of the page, given chunk by chunk
	 * @return the characters of the page
	 */
	Readable autoDetectingReadable(ReadableByteChannel channel);
}
