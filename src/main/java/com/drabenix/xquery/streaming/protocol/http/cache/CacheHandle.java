package com.drabenix.xquery.streaming.protocol.http.cache;

import java.io.IOException;

/**
 * An abstract handle for accessing a cache item.
 * 
 */
public interface CacheHandle
{

	/**
	 * Returns whether this stream is valid to write or read.
	 */
	public boolean hasExpired();
	
	
	/**
	 * Returns the handle's metadata. 
	 * 
	 * @return the handle's metadata.
	 */
	public CacheMetaData getMetaData();
	

	/**
	 * Fills in cache metadata on the given MetaData object.
	 * 
	 * @param metaData The MetaData to be filled.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	public void read(CacheMetaData metaData) throws IOException;

}
