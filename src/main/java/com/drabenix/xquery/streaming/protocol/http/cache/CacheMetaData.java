package com.drabenix.xquery.streaming.protocol.http.cache;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.types.GeneralDateTimeFormat;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.streaming.protocol.http.Header;
import com.drabenix.xquery.streaming.protocol.http.HeaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A structure to hold metadata used by cache implementations.
 * 
 */
public class CacheMetaData implements HeaderListener
{

	/** The default expiry time in milliseconds. */
	private final long m_defaultExpiry;

	/** The time cached content expires. */
	private long m_expiresAt;

	/** Scratch space. */
	private final XSDateTime m_xsDateTime;

	/** The date, populated from the headers. */
	private long m_date;

	/** The date/time a cached resource expires. */
	private long m_expires;

	/** The date/time a cached resource was last modified. */
	private long m_lastModified;

	/** Whether the cache has disabled this resource for caching. */
	private boolean m_prohibited;

	/** The maximum age (seconds) of cached content, populated from the headers, or -1 if absent. */
	private long m_maxAge; // seconds

	/** Whether we already saw a 's-maxage'. */
	private boolean m_sharedMaxAge;
	
	/** Whether this instance has been populated with data. */
	private boolean m_isPopulated;

	/** The ETag, populated from the headers, or null. */
	private CharArrayReference m_etag;

	/** The offset of the ETag characters in the stored metadata. */
	private static final int ETAG_OFFSET = 18;

	/**
	 * Constructs the metadata for caching.
	 * 
	 * @param defaultExpiry The number of milliseconds that cached content is valid.
	 */
	public CacheMetaData(long defaultExpiry)
	{
		m_defaultExpiry = defaultExpiry;
		m_xsDateTime = new XSDateTime();
	}
	
	
	/**
	 * Constructs the CacheMetaData with information from the given handle.
	 *
	 * @param defaultExpiry The default expiry time in milliseconds.
	 * @param handle The handle.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	public CacheMetaData(long defaultExpiry, CacheHandle handle)
		throws IOException
	{
		this(defaultExpiry);
		if(handle != null)
		{
			handle.read(this);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void begin()
	{
		// Long.MAX_VALUE keeps the entry unexpired until end() computes the real value.
		m_expiresAt = Long.MAX_VALUE;
		m_date = 0;
		m_expires = 0;
		m_lastModified = 0;
		m_maxAge = -1;
		m_etag = null;
		m_prohibited = false;
		m_sharedMaxAge = false;
	 	m_isPopulated = false;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void onResponseCode(int responseCode)
	{
		// We have no response codes of interest.
	}


	/** Used by populate to set up header properties.
	 * 
	 * @param property The header property.
	 */
	public void onHeaderProperty(Header property)
	{
		CharArrayReference name = property.getName();
		CharArrayReference value = property.getValue();
		if(Strings.equalsIgnoreCase(name, "Date"))
		{
			date(value);
		}
		else if(Strings.equalsIgnoreCase(name, "Cache-Control") ||
				    Strings.equalsIgnoreCase(name, "Pragma"))
		{
			cacheControl(value);
		}
		else if(Strings.equalsIgnoreCase(name, "Expires"))
		{
			expires(value);
		}
		else if(Strings.equalsIgnoreCase(name, "Last-Modified"))
		{
			lastModified(value);
		}
		else if(Strings.equalsIgnoreCase(name, "Etag"))
		{
			m_etag = value.copy(true);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void end()
	{
		long currentDate = System.currentTimeMillis();
		// Precedence is: prohibited, then Expires, then max-age or s-maxage in seconds, then the
		// default in milliseconds.
		if(m_prohibited)
		{
			// Any value at or below the current time makes hasExpired() true at once.
			m_expiresAt = 1;	// immediate expiration
		}
		else if(m_expires > 0L)
		{
			if(m_date == 0L)
			{
				m_date = currentDate;
			}
			// Shifts Expires by the gap between the server Date and the local clock. Example: Date
			// 1000 s, Expires 1060 s and local now 1010 s give 1060 - (1000 - 1010) = 1070 s,
			// still 60 s ahead.
			m_expiresAt = m_expires - (m_date - currentDate);
		}
		else if(m_maxAge >= 0L)
		{
			// max-age is in seconds, so 60 gives now + 60000 ms, and 0 expires the content at once.
			m_expiresAt = currentDate + (m_maxAge * 1000L);
		}
		else
		{
			m_expiresAt = currentDate + m_defaultExpiry;
		}
		m_isPopulated = true;
	}


	/**
	 * Returns whether this instance of metadata has been populated.
	 *
	 * @return whether this instance of metadata has been populated.
	 */
	public final boolean isPopulated()
	{
		return m_isPopulated;
	}


	/**
	 * Returns the number of bytes in cache metadata.
	 * 
	 * @return the number of bytes in cache metadata.
	 */
	public static int size()
	{
		return 128;
	}


	/**
	 * Returns the number of ETag characters that fit in cache metadata.
	 *
	 * @return the number of ETag characters that fit in cache metadata.
	 */
	private static int maxETagLength()
	{
		// Each character takes two bytes after the 18-byte header: (128 - 18) / 2 = 55 characters.
		return (size() - ETAG_OFFSET) / 2;
	}


	/**
	 * Returns whether this stream is valid to write or read.
	 */
	public final boolean hasExpired()
	{
		return m_expiresAt <= System.currentTimeMillis();
	}


	/**
	 * Reads the metadata from the given input stream.
	 *
	 * @param stream The stream.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	public final void read(InputStream stream) throws IOException
	{
		// Fixed 128-byte record. Expiry sits at 0 and last-modified at 8, with the ETag length at
		// 16. Two bytes per ETag character follow from 18, high byte first.
		byte[] bytes = new byte[size()];
		IO.readFully(stream, bytes, true);
		m_expiresAt = NativeReader.readLong(bytes, 0);
		m_lastModified = NativeReader.readLong(bytes, 8);
		int etagLength = NativeReader.readShort(bytes, 16);
		// The -1 written for a missing or too-long ETag reads back as null, and so does any other
		// out-of-range length.
		if(etagLength < 0 || etagLength > maxETagLength())
		{
			m_etag = null;
		}
		else
		{
			UnsyncStringBuffer etag = new UnsyncStringBuffer(etagLength);
			m_etag = etag;
			int etagOffset = ETAG_OFFSET; // ETag characters follow the length
			for(int index = 0; index < etagLength; index++)
			{
				char c = (char)(((bytes[etagOffset++] & 0xFF) << 8) |
					              (bytes[etagOffset++] & 0xFF));
				etag.append(c);
			}
		}
		m_isPopulated = true;
	}


	/**
	 * Writes the metadata to the given output stream.
	 *
	 * @param stream The stream.
	 *
	 * @throws IOException if an I/O exception occurs.
	 */
	public final void write(OutputStream stream) throws IOException
	{
		byte[] bytes = new byte[size()];
		NativeWriter.writeLong(m_expiresAt, bytes, 0);
		NativeWriter.writeLong(m_lastModified, bytes, 8);
		// An ETag longer than 55 characters is not stored at all rather than truncated.
		int etagLength = (m_etag != null && m_etag.length() <= maxETagLength())
			? m_etag.length() : -1;
		NativeWriter.writeShort(etagLength, bytes, 16);
		if(etagLength >= 0)
		{
			int offset = ETAG_OFFSET;
			for(int index = 0; index < etagLength; index++)
			{
				char c = m_etag.charAt(index);
				bytes[offset++] = (byte)((c >> 8) & 0xFF);
				bytes[offset++] = (byte)(c & 0xFF);
			}
		}
		stream.write(bytes);
	}


	/**
	 * Returns the ETag if set.
	 *
	 * @return the ETag if set.
	 */
	public final CharArrayReference getETag()
	{
		return m_etag;
	}


	/**
	 * Copies the given metadata into this instance.
	 *
	 * @param metaData The metadata to copy.
	 */
	public final void copy(CacheMetaData metaData)
	{
		// The ETag reference is shared with the source, not copied character by character. m_date
		// is not copied.
		m_expiresAt = metaData.m_expiresAt;
		m_expires = metaData.m_expires;
		m_lastModified = metaData.m_lastModified;
		m_prohibited = metaData.m_prohibited;
		m_maxAge = metaData.m_maxAge;
		m_sharedMaxAge = metaData.m_sharedMaxAge;
		m_isPopulated = metaData.m_isPopulated;
		m_etag = metaData.m_etag;
	}


	/**
	 * Processes HTTP Cache-Control and Pragma headers.
	 * 
	 * @param cacheControl The cache-control header.
	 */
	private void cacheControl(CharArrayReference cacheControl)
	{
		// Single pass over the directives, with each index at -1 until found. '=' ends a name, ','
		// or the end of input ends a directive, and a space ends whichever token is open.
		// "max-age=60, no-cache" yields max-age with value 60, then no-cache with an empty value.
		int nameStart = -1;
		int nameEnd = -1;
		int valueStart = -1;
		int valueEnd = -1;
		int i = 0;
		int length = cacheControl.length();
		while(true)
		{
			// '\0' at i == length acts as a final separator, so the last directive is handled
			// before the loop exits.
			char c = (i < length) ? cacheControl.charAt(i) : '\0';
			switch(c)
			{
			case '=':
				if(nameStart < 0)
				{
					nameStart = i;
					nameEnd = i;
				}
				else if(nameEnd < 0)
				{
					nameEnd = i;
				}
				break;
			case ',':
			case '\0':
				if(nameStart < 0)
				{
					nameStart = i;
					nameEnd = i;
				}
				else if(nameEnd < 0)
				{
					nameEnd = i;
				}
				if(valueStart < 0)
				{
					valueStart = i;
					valueEnd = i;
				}
				else if(valueEnd < 0)
				{
					valueEnd = i;
				}
				break;
			case ' ':
				if(nameStart >= 0 && nameEnd < 0)
				{
					nameEnd = i;
				}
				else if(valueStart >= 0 && valueEnd < 0)
				{
					valueEnd = i;
				}
				break;
			default:
				if(nameStart < 0)
				{
					nameStart = i;
				}
				else if(nameEnd >= 0)
				{
					if(valueStart < 0)
					{
						valueStart = i;
					}
				}
				break;
			}
			// A directive is complete once its value end is set. All four indices are then reset
			// for the next one.
			if(valueEnd >= 0)
			{
				if(nameEnd > nameStart)
				{
					if(Strings.equalsIgnoreCase(cacheControl, nameStart,
							                nameEnd - nameStart, "no-cache")
					   || Strings.equalsIgnoreCase(cacheControl, nameStart,
							                   nameEnd - nameStart, "no-store"))
					{
						m_prohibited = true;
					}
					else if(Strings.equalsIgnoreCase(cacheControl, nameStart,
					                         nameEnd - nameStart, "max-age"))
					{
						// s-maxage wins over max-age in either order. Once it is seen, a later
						// max-age is ignored, and s-maxage overwrites an earlier max-age.
						if(!m_sharedMaxAge && valueEnd > valueStart)
						{
							m_maxAge = SimpleIntParser.parseLong(cacheControl,
							                                valueStart,
							                                valueEnd - valueStart);
						}
					}
					else if(Strings.equalsIgnoreCase(cacheControl, nameStart,
							                     nameEnd - nameStart, "s-maxage"))
					{
						if(valueEnd > valueStart)
						{
							m_sharedMaxAge = true;
							m_maxAge = SimpleIntParser.parseLong(cacheControl,
								                                valueStart,
						                                valueEnd - valueStart);
						}
					}
				}
				nameStart = -1;
				nameEnd = -1;
				valueStart = -1;
				valueEnd = -1;
			}
			if(i == length)
			{
				break;
			}
			i++;
		}
	}

	
	/**
	 * Processes HTTP 1.1 Date headers.
	 * 
	 * @param date The date.
	 */
	private void date(CharArrayReference date)
	{
		m_xsDateTime.makeEmpty();
		GeneralDateTimeFormat.parseRFC822(m_xsDateTime, date);
		// An unparseable date leaves the previous value, which is 0 after begin().
		if(!m_xsDateTime.isEmpty())
		{
			m_date = m_xsDateTime.getDateTime();
		}
	}
	
	/**
	 * Processes HTTP 1.1 Expires headers.
	 * 
	 * @param expires The expires time.
	 */
	private void expires(CharArrayReference expires)
	{
		m_xsDateTime.makeEmpty();
		GeneralDateTimeFormat.parseRFC822(m_xsDateTime, expires);
		if(!m_xsDateTime.isEmpty())
		{
			m_expires = m_xsDateTime.getDateTime();
		}
	}

	/**
	 * Processes HTTP 1.0 Last-Modified headers.
	 * 
	 * @param lastModified The last modified time.
	 */
	private void lastModified(CharArrayReference lastModified)
	{
		m_xsDateTime.makeEmpty();
		GeneralDateTimeFormat.parseRFC822(m_xsDateTime, lastModified);
		if(!m_xsDateTime.isEmpty())
		{
			m_lastModified = m_xsDateTime.getDateTime();
		}
	}

}
