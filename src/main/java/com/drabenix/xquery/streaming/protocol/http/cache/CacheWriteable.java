package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.util.ByteArrayReference;

import java.io.IOException;

/**
 * A resource to which cache information can be written.
 * 
 */
public interface CacheWriteable
{
	
	/**
	 * Performs any initialization before the first {@link #write(ByteArrayReference, int)}
	 * operation is invoked.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	void begin() throws IOException;


	/**
	 * Writes the given buffer reference.
	 *
	 * @param reference The buffer reference to write.
	 * @param length The number of valid bytes in the reference.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	void write(ByteArrayReference reference, int length) throws IOException;


	/**
	 * Closes this writeable to any further write operations, with the
	 * given exception noting an I/O problem.
	 * 
	 * @param exception The exception to associate with the close.
	 */
	public void close(IOException exception) ;
}
