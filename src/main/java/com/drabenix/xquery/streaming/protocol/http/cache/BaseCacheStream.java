package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.util.ByteBufferReference;
import com.drabenix.util.buffer.ByteBufferAllocator;
import com.drabenix.xquery.streaming.protocol.http.CacheInputStream;
import com.drabenix.xquery.streaming.protocol.http.Header;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CacheInputStream that buffers cache content.
 * 
 */
public class BaseCacheStream<Handle extends CacheHandle> extends CacheInputStream
{
	/** The owning cache. */
	private final BaseCache<Handle> m_cache;

	/** The cache handle, or null if the content is not cached. */
	private final Handle m_handle;

	/** The buffer manager */
	private final ByteBufferAllocator m_allocator;
	
	/** References to buffer. */
	private final ByteBufferReference[] m_buffers;

	/** Number of references accumulated. */
	private int m_accumulated;

	/** Current array we're filling. */
	private byte[] m_bytes;

	/** Current offset into the array we're filling. */
	private int m_offset;

	/** End of the current array we're filling. */
	private int m_end;

	/** Whether the entry is valid. */
	private boolean m_isValid;

	/** Whether the stream has reached the end. */
	private boolean m_isComplete;

	/** Cache metadata. */
	private final CacheMetaData m_metaData;

	/** The block size. */
	private static final int BLOCK_SIZE = 4096;

	/** The number of blocks accumulated before they are flushed. */
	private static final int ALLOCATION_BLOCK = 16;

	
	/**
	 * Constructs the BaseCacheStream.
	 *
	 * @param cache The cache.
	 * @param handle The cache handle.
	 * @param stream The underlying stream.
	 * @param defaultExpiry The default expiry.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	public BaseCacheStream(BaseCache<Handle> cache, Handle handle,
			InputStream stream, long defaultExpiry)
		throws IOException
	{
		super(stream);
		
		m_cache = cache;
		m_handle = handle;
		m_metaData = handle != null ? handle.getMetaData() :
												 new CacheMetaData(defaultExpiry, handle);
		m_allocator = cache.getAllocator();
		// Without a handle nothing is cached. No blocks are allocated, and every read only passes
		// data through.
		m_isValid = m_handle != null;
		if(m_isValid)
		{
			m_buffers = new ByteBufferReference[ALLOCATION_BLOCK];
			// One block is acquired up front so read() can store the first byte without a check.
			allocate();
		}
		else
		{
			m_buffers = null;
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void begin()
	{
		m_metaData.begin();
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void onHeaderProperty(Header header)
	{
		m_metaData.onHeaderProperty(header);
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void end()
	{
		m_metaData.end();
		// Content that is already expired once the headers are processed, for example after
		// no-cache, is dropped instead of stored.
		if(m_metaData.hasExpired())
		{
			invalidate();
		}
	}
	
	
	/**
	 * Reads a single byte from the underlying input stream.
	 * 
	 * @return {@link InputStream#read() see InputStream}.
	 * 
	 * @throws IOException {@link InputStream#read() see InputStream}.
	 */
	public int read() throws IOException
	{		
		int b = super.read();

		if(b < 0)
		{
			// End of stream flushes the partial last block. flush(true) acts only the first time,
			// so a later read or close does nothing more.
			flush(true);		// Got the end
		}
		else if(m_isValid)
		{
			m_bytes[m_offset] = (byte)b;	// Buffer location
			if(++m_offset == m_end)
			{
				buffer();
			}
		}

		return b;
	}

	
	/**
	 * Reads a sequence of bytes from the underlying input stream.
	 * 
	 * @param b {@link InputStream#read(byte[]) see InputStream}.
	 * 
	 * @return {@link InputStream#read(byte[]) see InputStream}.
	 * 
	 * @throws IOException {@link InputStream#read(byte[]) see InputStream}.
	 */
	public int read(byte[] b) throws IOException
	{
		int length = super.read(b);

		if(length < 0)
		{
			flush(true);		// Got the end
		}
		else if(m_isValid)
		{
			// See if it will fit in the current buffer with room left for the next byte.
		
			int room = m_end - m_offset;
			// Example: with 100 bytes of room and 5000 bytes read, 100 finish the current block,
			// 4096 fill a new block, and 804 start a third.
			if(room <= length)
			{
				System.arraycopy(b, 0, m_bytes, m_offset, room);
				m_offset += room;
				// allocate() flushes first when all 16 slots are used. At most 16 x 4096 = 65536
				// bytes are held before being passed to the cache.
				allocate();		// This could actually flush
				int remaining = length - room;
				while(remaining > 0)
				{
					room = m_end - m_offset;
					int toCopy = Math.min(remaining, room);
					System.arraycopy(b, length - remaining, m_bytes,
		                           m_offset, toCopy);
					m_offset += toCopy;
					remaining -= toCopy;
					if(m_offset == m_end)
					{
						allocate();
					}
				}
			}
			else
			{
				System.arraycopy(b, 0, m_bytes, m_offset, length);	// Buffer location
				m_offset += length; // Adjust the buffer offset
			}
		}

		return length;
	}
	

	/**
	 * Reads a sequence of bytes from the underlying input stream.
	 * 
	 * @param b {@link InputStream#read(byte[], int, int) see InputStream}.
	 * @param off {@link InputStream#read(byte[], int, int) see InputStream}.
	 * @param len {@link InputStream#read(byte[], int, int) see InputStream}.
	 * 
	 * @return {@link InputStream#read(byte[], int, int) see InputStream}.
	 * 
	 * @throws IOException {@link InputStream#read(byte[], int, int) see InputStream}.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int length = super.read(b, off, len);

		if(length < 0)
		{
			flush(true);		// Got the end
		}
		else if(m_isValid)
		{
			// See if it will fit in the current buffer with room left for the next byte.
		
			int room = m_end - m_offset;
			if(room <= length)
			{
				System.arraycopy(b, off, m_bytes, m_offset, room);
				m_offset += room;
				allocate();		// This could actually flush
				int remaining = length - room;
				while(remaining > 0)
				{
					room = m_end - m_offset;
					int toCopy = (remaining > room) ? room : remaining;
					// The source position is off plus the bytes already copied, which is length -
					// remaining.
					System.arraycopy(b, off + (length - remaining), m_bytes,
		                           m_offset, toCopy);
					m_offset += toCopy;
					remaining -= toCopy;
					if(m_offset == m_end)
					{
						allocate();
					}
				}
			}
			else
			{
				System.arraycopy(b, off, m_bytes, m_offset, length);	// Buffer location
				m_offset += length; // Adjust the buffer offset
			}
		}

		return length;
	}

	
	/** {@inheritDoc} */
	public void close() throws IOException
	{
		try
		{
			try
			{
				// Flushing happens before the handle is released, so the last block is passed
				// while the handle is still held. super.close() runs even if either step throws.
				flush(true);
			}
			finally
			{
				m_cache.release(m_handle, true);
			}
		}
		finally
 		{
			super.close();
		}
	}


	/**
	 * Forwards the invalidate message to the cache.
	 */
	protected void invalidateImpl()
	{
		// Frees the buffered blocks without writing them. Clearing m_isValid stops all further
		// buffering and makes a second call do nothing.
		if(m_isValid)
		{
			m_isValid = false;
			for(int buffer = 0; buffer < m_accumulated; buffer++)
			{
				m_allocator.release(m_buffers[buffer]);
				m_buffers[buffer] = null;
			}
			m_accumulated = 0; // Invalidate the buffer
			m_cache.release(m_handle, true);
			m_cache.invalidate(m_handle);
		}		
	}
	

	/**
	 * Buffers the information in the current input buffer.
	 */
	private void buffer()
	{
		// Called only when the current block is full.
		if(m_accumulated == m_buffers.length)
		{
			flush(false); // Force the buffer to be flushed
		}
		allocate();		// Allocate a new buffer
	}
	
	
	/**
	 * Allocate a new buffer.
	 */
	private void allocate()
	{
		if(m_accumulated == m_buffers.length)
		{
			flush(false); // Force the buffer to be flushed
		}

		ByteBufferReference reference = m_allocator.acquire(BLOCK_SIZE);		
		m_buffers[m_accumulated] = reference;			// Get the new buffer
		m_accumulated++;
		m_bytes = reference.getArray();				// Set the bytes
		m_offset = reference.getOffset();			// Set the current offset
		// A block may start at a non-zero offset in its array, so the end is counted from that
		// offset.
		m_end = m_offset + BLOCK_SIZE; // Allow for this number of bytes in the block.
	}

	
	/**
	 * Flush the accumulated buffer, make it available for reading.
	 * 
	 * @param isComplete Whether or not we got an end of stream on the read.
	 */
	private void flush(boolean isComplete)
	{
		if(!isComplete || !m_isComplete)
		{
			m_isComplete = isComplete;
			for(int buffer = 0; buffer < m_accumulated; buffer++)
			{
				ByteBufferReference reference = m_buffers[buffer];
				// Every block but the last is full. The last holds m_offset minus its start, so a
				// start of 4096 with m_offset 5096 gives 1000 bytes.
				int length = ((buffer + 1) == m_accumulated) ? m_offset -
					(reference.getOffset()) : BLOCK_SIZE;
				m_cache.flush(m_handle, reference, length);
				reference.release();
			}
			m_accumulated = 0; // Invalidate the buffer
		}
	}

}
