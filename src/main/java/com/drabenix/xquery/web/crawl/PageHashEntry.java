/*
 * Reads and writes fixed 272-byte link entries in 4096-byte hash bucket pages of a
 * RandomAccessFile shared with PagedCrawlerQueue. A page holds 15 entries and then a 16-byte
 * footer whose first 8 bytes hold the address of a chained page. Text longer than its slot goes to
 * overflow pages, whose last 8 bytes point to the next overflow page. Callers position on a bucket
 * with target() and step with next(); match() and add() then act on the slot that next() reached.
 * Reads of overflow data save and restore the file pointer, so the bucket walk resumes where it
 * stopped.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.common.URL;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;

/**
 * | field                          | offset               | size (bytes)| description |
 * | uriLength                      | 0                    | 4           | Length of URI.
 * | uriHashCode                    | 4                    | 4           | Hash of the URI for fast access.
 * | uri                            | 8                    | 208         | First 208 bytes of the URI.
 * | uriPointer                     | 216                  | 8           | Pointer to the overflow buffer for URIs with length over 208.
 * | attributeLength                | 224                  | 4           | Length of attribute in bytes.
 * | attributePointer               | 228                  | 8           | Pointer to the first overflow buffer for the attribute.
 * | crawlDepth                     | 236                  | 2           | The current depth of the document.
 * | crawlDepthLimit                | 238                  | 2           | The maximum depth for the document.
 * | isDeleted                      | 240                  | 2           | Flag that marks this entry in the queue to be deleted.
 * | lastModified                   | 244                  | 8           | Last modified time of the entry.
 * | nextEntry                      | 252                  | 8           | Pointer to the next HashEntry if bucket is full.
 * | groupIdLength                  | 260                  | 4           | Length of group ID in bytes.
 * | groupIdPointer                 | 264                  | 8           | Pointer to the first overflow buffer for the group ID.
 */
class PageHashEntry {
	/**
	 * add() writes and next() reads only the footer's first 8 bytes, which hold the chained page
	 * address.
	 */
	static final int FOOTER_SIZE = 16;

	static final int ENTRY_SIZE = 272;
	
	/**
	 * 15 * 272 = 4080, so 15 entries fill a page and the footer occupies bytes 4080 to 4095.
	 */
	static final int FOOTER_OFFSET = ENTRY_SIZE * 15;// Pointer to next overflow section
	
	/**
	 * URLs are stored one byte per char; only the part past 208 chars spills into an overflow
	 * chain.
	 */
	static final int MAX_SHORT_URL = 208; // Maximum URL size stored inline
	
	static final int URL_OFFSET = 8;      // Store the first 208 bytes of URL
	
	/**
	 * The offsets chain from here: 216, 224, 228, 236, 238, 240, 244, 252, 260 and 264, ending at
	 * 272, which is ENTRY_SIZE. VALID_OFFSET spans 4 bytes, though only a short is written there.
	 */
	static final int URL_POINTER_OFFSET = URL_OFFSET + MAX_SHORT_URL; // Pointer to long URL

	static final int ANNOTATION_LENGTH_OFFSET = URL_POINTER_OFFSET + 8;

	static final int ANNOTATION_POINTER_OFFSET = ANNOTATION_LENGTH_OFFSET + 4;
	
	static final int DEPTH_OFFSET = ANNOTATION_POINTER_OFFSET + 8;  // Initial depth
	
	static final int DEPTH_LIMIT_OFFSET = DEPTH_OFFSET + 2;         // Maximum depth
	
	static final int VALID_OFFSET = DEPTH_LIMIT_OFFSET + 2;         // Non-zero marks the entry as no longer valid
	
	static final int LAST_MODIFIED_OFFSET = VALID_OFFSET + 4;  // Last modified 
	
	static final int NEXT_OFFSET = LAST_MODIFIED_OFFSET + 8;   // Pointer to the next entry
	
	static final int ID_LENGTH_OFFSET = NEXT_OFFSET + 8; 
	
	static final int ID_POINTER_OFFSET = ID_LENGTH_OFFSET + 4;
	
	static final String DELIMITER = "  ";
		
	private final QueryRuntime m_queryRuntime;
		
	private final RandomAccessFile m_randomAccessFile;
	
	/**
	 * Caches the whole current bucket page; add() also builds each entry in it before writing.
	 */
	private final byte[] m_read;
	/**
	 * A 4096-byte scratch page for overflow chains, allocated on first need.
	 */
	private byte[] m_overflow;
	
	/**
	 * A reused accumulator for text rebuilt from entries and overflow pages; it is cleared before
	 * each string.
	 */
	private final UnsyncStringBuffer m_buffer;
	
	/**
	 * Byte offset of the current entry inside m_read, from 0 up to FOOTER_OFFSET.
	 */
	private int m_offset;
	/**
	 * False until next() loads the page at the file pointer. While it is true, the file pointer
	 * stays at the page start.
	 */
	private boolean m_isBufferRead;
	
	public PageHashEntry(QueryRuntime queryRuntime, RandomAccessFile randomAccessFile) {
		m_queryRuntime = queryRuntime;
		m_randomAccessFile = randomAccessFile;
		m_read = new byte[4096];
		m_buffer = new UnsyncStringBuffer();
	}
				
	/**
	 * This method moves the file pointer to the target location and 
	 * resets all cached information for the next method call to next().
	 * 
	 * @param address Address of the page to seek to.
	 * @throws IOException
	 */
	void target(long address) throws IOException {
		// Addresses below DATA_OFFSET belong to the file header and must never be read as buckets.
		assert address >= PagedCrawlerQueue.DATA_OFFSET : "Bucket address out of range.";
		
		m_randomAccessFile.seek(address);

		// Resetting both makes the next next() load the page fresh and stay on entry 0 rather than
		// advance.
		m_offset = 0;
		m_isBufferRead = false;
		
		m_buffer.clear();
	}
	
	/**
	 * This method advances to the next entry.
	 * If the end of the bucket has been reached then it will seek to the next
	 * bucket address.
	 * 
	 * @return True if a non-empty entry has been found, else false
	 * @throws IOException
	 */
	boolean next() throws IOException {
		// Past the 15th entry the footer holds the chained page address, and zero ends the bucket.
		if (m_offset == FOOTER_OFFSET) {
			long address = NativeReader.readLong(m_read, m_offset);
			if (address == 0L) {
				return false;
			}
			
			m_randomAccessFile.seek(address);
			
			m_offset = 0;
			m_isBufferRead = false;
		}

		// The first call on a page loads it whole and leaves m_offset at 0. Later calls step 272
		// bytes at a time: 0, 272, 544 and so on.
		if (!m_isBufferRead) {
			// A short read means the file ends inside a page.
			if (m_randomAccessFile.read(m_read) != 4096) {
				throw new StreamCorruptedException();
			}
			
			// Seeking back keeps the file pointer at the page start, which add() uses to address
			// slots and the footer.
			m_randomAccessFile.seek(m_randomAccessFile.getFilePointer() - 4096L);
			
			m_isBufferRead = true;
		} else {
			m_offset += ENTRY_SIZE; 
		}

		// A URI length of zero marks an empty slot.
		return NativeReader.readInt(m_read, m_offset) != 0;
	}
	
	/**
	 * This method compares the current entry with the given URL.
	 * 
	 * @param url
	 * @return The link of the current entry if it matches the URL, null otherwise
	 * @throws IOException
	 */
	CrawlerLink match(CharArrayReference url) throws IOException {
		CrawlerLink link = null;
		
		int urlSize = NativeReader.readInt(m_read, m_offset);
		int urlHashKey = NativeReader.readInt(m_read, m_offset + 4);
		
		// The length and stored hash are a cheap test before the full text is rebuilt.
		if (urlSize == url.length() && urlHashKey == url.hashCode()) {
			m_buffer.clear();
			m_buffer.appendAsASCIIChars(m_read, m_offset + URL_OFFSET, Math.min(urlSize, MAX_SHORT_URL));
			
			if (urlSize > MAX_SHORT_URL) {
				if (m_overflow == null) {
					m_overflow = new byte[4096];
				}
				
				long nextOverflowPointer = NativeReader.readLong(m_read, m_offset + URL_POINTER_OFFSET);
				// Rounds the stored pointer down to its 4K page. For example, 0x5010 gives page
				// 0x5000 at relative offset 16.
				long nextOverflowAddress = (nextOverflowPointer >> 12) << 12;
				
				int remainingSize = urlSize - MAX_SHORT_URL;
				
				// Saved so the bucket walk can go on after the overflow pages are read.
				long currentLocationInFile = m_randomAccessFile.getFilePointer();
				m_randomAccessFile.seek(nextOverflowAddress);
				
				while (remainingSize > 0) {
					m_randomAccessFile.read(m_overflow);
					
					// Each overflow page holds data up to byte 4088, where its next pointer sits.
					// The first page starts at the relative offset: 4096 - 16 - 8 = 4072 bytes.
					// Later pages are aligned and hold 4088. A 300-char URL leaves 92 chars here,
					// which fit in one page.
					int relativeAddress = (int) (nextOverflowPointer - nextOverflowAddress);
					int availableSpace = 4096 - relativeAddress - 8;
					
					if (availableSpace >= remainingSize) {
						assert (relativeAddress + remainingSize)  <= 4088 : "Data should not be written from the next pointer of overflow.";//Debug mode will verify this.
						
						m_buffer.appendAsASCIIChars(m_overflow, relativeAddress, remainingSize);
						remainingSize = 0;						
					} else {
						assert (relativeAddress + availableSpace) <= 4088 : "Data should not be written from the next pointer of overflow.";//Debug mode will verify this.
						
						m_buffer.appendAsASCIIChars(m_overflow, relativeAddress, availableSpace);
						remainingSize -= availableSpace;
						
						// Later pages are 4K aligned, so setting the address equal to the pointer
						// makes the relative offset 0.
						nextOverflowPointer = NativeReader.readLong(m_overflow, 4088);
						
						assert (nextOverflowPointer & 0xFFF) == 0 : "Overflow pointer should be 4K aligned.";//Debug mode will verify this.
						
						m_randomAccessFile.seek(nextOverflowPointer);
						
						nextOverflowAddress = nextOverflowPointer;
					}
				}

				m_randomAccessFile.seek(currentLocationInFile);
			}
			
			// Equal hashes can collide, so only this full comparison confirms the match.
			if (Strings.urlEquals(m_buffer, url)) {
				short depth = NativeReader.readShort(m_read, m_offset + DEPTH_OFFSET);
				long lastModified = NativeReader.readLong(m_read, m_offset + LAST_MODIFIED_OFFSET);
				
				try {
					CharArrayReference resolvedUrl = m_buffer.copy(true);
		    		
		    		// If resolution returns null, the link is built from the raw text with the
		    		// last flag set to true.
		    		URL parsedUrl = URI.resolve(m_queryRuntime, resolvedUrl);
		    	
		    		if (parsedUrl != null) {
		    			link = new CrawlerLink(parsedUrl, parsedUrl.asString(), depth, null, null, null);
		    		} else {
		    			link = new CrawlerLink(resolvedUrl, depth, null, null, null, true);
		    		}
		    		
		    		link.setLastModified(lastModified);
								
				} catch (TLException e) {
					Log log = m_queryRuntime.getSystemLog();
					
					if (log.isLoggingEnabledForError()) {
						log.error("Failed to resolve [" + m_buffer + "].", e);
					}
				}				
			}
		}

		return link;
	}
	
	final long add(PagedCrawlerQueue crawlerQueue, CrawlerLink element) throws IOException {
		// The bucket page is full, so a new page is allocated and its address is stored in the
		// footer, both in the buffer and on disk.
		if (m_offset == FOOTER_OFFSET) {
			long newOverflowAddress = crawlerQueue.allocate();
			
			
			NativeWriter.writeLong(newOverflowAddress, m_read, m_offset);
			
			// The file pointer is at the page start here, as next() leaves it, so adding m_offset
			// addresses the footer.
			m_randomAccessFile.seek(m_randomAccessFile.getFilePointer() + m_offset);
			m_randomAccessFile.write(m_read, m_offset, FOOTER_SIZE / 2);
			m_randomAccessFile.seek(newOverflowAddress);
				
			// The new entry goes into slot 0 of the new page, and the file pointer now marks that
			// page's start.
			m_offset = 0;
		}
		
		assert m_randomAccessFile.getFilePointer() >= PagedCrawlerQueue.DATA_OFFSET : "Hash data written into file header section.";
		
		CharArrayReference uri = element.getURL();
		
		int uriSize = uri.length();
		int remainingSize = Math.min(uriSize, MAX_SHORT_URL);
		
		NativeWriter.writeInt(uri.length(), m_read, m_offset);
		// The hash is stored so that match() can skip most entries without rebuilding their text.
		NativeWriter.writeInt(uri.hashCode(), m_read, m_offset + 4);
		
		int index = 0;
		int position = m_offset + URL_OFFSET;
		
		while (index < remainingSize) {
			// Each char is narrowed to its low 8 bits, and match() and getLink() read them back as
			// ASCII.
			m_read[position++] = (byte) uri.charAt(index++);
		}
				
		long overflowDataAddress = 0;
		
		if (uriSize > MAX_SHORT_URL) {
			// Only the chars past 208 go to overflow. A 300-char URL keeps 208 inline and writes
			// 92. An address of 0 means there is no overflow.
			overflowDataAddress = crawlerQueue.writeOverflow(uri.getSubSequence(MAX_SHORT_URL, uri.length()));
		}
		
		CharArrayReference annotation = element.getAnnotation();
		
		long annotationAddress = 0;
		
		// A zero length and zero address record that there is no annotation; getLink() tests the
		// address.
		if (annotation != null) {
			annotationAddress = crawlerQueue.writeOverflow(annotation);
		}

		CharArrayReference groupId = element.getGroupId();
		
		long groupIdAddress = 0;
		
		if (groupId != null) {
			groupIdAddress = crawlerQueue.writeOverflow(groupId);
		}

		NativeWriter.writeLong(overflowDataAddress, m_read, m_offset + URL_POINTER_OFFSET);
		NativeWriter.writeInt(annotation != null ? annotation.length() : 0, m_read, m_offset + ANNOTATION_LENGTH_OFFSET);
		NativeWriter.writeLong(annotationAddress, m_read, m_offset + ANNOTATION_POINTER_OFFSET);	
		NativeWriter.writeShort(element.getCrawlDepth(), m_read, m_offset + DEPTH_OFFSET);
		NativeWriter.writeShort(element.getCrawlDepthLimit(), m_read, m_offset + DEPTH_LIMIT_OFFSET);
		// Zero marks the entry live. getLink() rebuilds only entries whose flag is zero.
		NativeWriter.writeShort(0, m_read, m_offset + VALID_OFFSET);
		NativeWriter.writeLong(element.getLastModified(), m_read, m_offset + LAST_MODIFIED_OFFSET);
		NativeWriter.writeLong(0, m_read, m_offset + NEXT_OFFSET);
		NativeWriter.writeInt(groupId != null ? groupId.length() : 0, m_read, m_offset + ID_LENGTH_OFFSET);
		NativeWriter.writeLong(groupIdAddress, m_read, m_offset + ID_POINTER_OFFSET);
		
		// The entry is written at page start + m_offset, and then the pointer returns to the page
		// start so the walk state stays consistent.
		long currentAddress = m_randomAccessFile.getFilePointer();
		
		m_randomAccessFile.seek(currentAddress + m_offset);
		m_randomAccessFile.write(m_read, m_offset, ENTRY_SIZE);
		m_randomAccessFile.seek(currentAddress);
		
		// Returns the entry's absolute file address. For example, slot 2 of a page at 8192 gives
		// 8192 + 544 = 8736.
		return currentAddress + m_offset;
	}
	
	final CrawlerLink getLink() throws IOException {
		// Reads one entry's 272 bytes from the current file position.
		m_randomAccessFile.read(m_read, 0, ENTRY_SIZE);
		
		CrawlerLink element = null;
		
		// Entries whose flag is not zero yield null.
		if (NativeReader.readShort(m_read, m_offset + VALID_OFFSET) == 0) {
			int urlSize = NativeReader.readInt(m_read, m_offset);
			
			m_buffer.clear();
			m_buffer.appendAsASCIIChars(m_read, m_offset + URL_OFFSET, Math.min(urlSize, MAX_SHORT_URL));
			
			if (urlSize > MAX_SHORT_URL) {
				if (m_overflow == null) {
					m_overflow = new byte[4096];
				}
				
				long nextOverflowPointer = NativeReader.readLong(m_read, m_offset + URL_POINTER_OFFSET);
				long nextOverflowAddress = (nextOverflowPointer >> 12) << 12;
				
				int remainingSize = urlSize - MAX_SHORT_URL;
				
				long currentLocationInFile = m_randomAccessFile.getFilePointer();
				m_randomAccessFile.seek(nextOverflowAddress);

				while (remainingSize > 0) {
					m_randomAccessFile.read(m_overflow);
					
					int relativeAddress = (int) (nextOverflowPointer - nextOverflowAddress);
					int availableSpace = 4096 - relativeAddress - 8;
					
					if (availableSpace >= remainingSize) {
						assert (relativeAddress + remainingSize)  <= 4088 : "Data should not be written from the next pointer of overflow.";//Debug mode will verify this.
						
						m_buffer.appendAsASCIIChars(m_overflow, relativeAddress, remainingSize);
						remainingSize = 0;						
					} else {
						assert (relativeAddress + availableSpace) <= 4088 : "Data should not be written from the next pointer of overflow.";//Debug mode will verify this.
						
						m_buffer.appendAsASCIIChars(m_overflow, relativeAddress, availableSpace);
						remainingSize -= availableSpace;
						
						nextOverflowPointer = NativeReader.readLong(m_overflow, 4088);
						
						assert (nextOverflowPointer & 0xFFF) == 0 : "Overflow pointer should be 4K aligned.";//Debug mode will verify this.
						
						m_randomAccessFile.seek(nextOverflowPointer);
						
						nextOverflowAddress = nextOverflowPointer;
					}
				}

				m_randomAccessFile.seek(currentLocationInFile);
			}
			
			short depth = NativeReader.readShort(m_read, m_offset + DEPTH_OFFSET);
			short depthLimit = NativeReader.readShort(m_read, m_offset + DEPTH_LIMIT_OFFSET);
			long lastModified = NativeReader.readLong(m_read, m_offset + LAST_MODIFIED_OFFSET);
				
			try {
				CharArrayReference uri = m_buffer.copy(true);

	    		// The web protocol is removed only for resolution; the link keeps the full stored
	    		// text.
	    		URL parsedUrl = URI.resolve(m_queryRuntime, Crawler.removeWebProtocol(uri));
	    		
	    		if (parsedUrl != null) {
	    			element = new CrawlerLink(parsedUrl, uri, depth, null, null, null);	
	    		} else {
	    			element = new CrawlerLink(uri, depth, null, null, null, true);
	    		}
	    		
	    		element.setLastModified(lastModified);
	    		element.setCrawlDepthLimit(depthLimit);
	    		
	    		m_buffer.clear();

	    		// A nonzero address means an annotation was written through writeOverflow().
	    		long annotationAddress = NativeReader.readLong(m_read, m_offset + ANNOTATION_POINTER_OFFSET);
	    		
	    		if (annotationAddress != 0) {
	    			long nextAnnotationAddress = annotationAddress;
	    			
		    		int remainingSize = NativeReader.readInt(m_read, m_offset + ANNOTATION_LENGTH_OFFSET);
		    		long currentLocationInFile = m_randomAccessFile.getFilePointer();
		    		m_randomAccessFile.seek(annotationAddress);

		    		if (m_overflow == null) {
		    			m_overflow = new byte[4096];
		    		}
		    		
					while (remainingSize > 0) {
						m_randomAccessFile.read(m_overflow);
						
						// The first page's room depends on the address's offset within its 4K
						// page. Later pages are aligned and hold 4088 bytes.
						int availableSpace = 4096 - (int) (nextAnnotationAddress & 0xFFF) - 8;
						if (availableSpace >= remainingSize) {
							m_buffer.appendAsASCIIChars(m_overflow, 0, remainingSize);
							
							remainingSize = 0;
						} else {
							m_buffer.appendAsASCIIChars(m_overflow, 0, availableSpace);
							
							remainingSize -= availableSpace;
							
							// The next-page pointer follows directly after the data that fits in
							// this page.
							long nextPointer = NativeReader.readLong(m_overflow, availableSpace);
							
							assert (nextPointer & 0xFFF) == 0 : "Overflow pointer should be 4K aligned.";//Debug mode will verify this.
							
							m_randomAccessFile.seek(nextPointer);
						
							nextAnnotationAddress = nextPointer;
						}
					}
					
					element.setAnnotation(m_buffer);
								
					m_randomAccessFile.seek(currentLocationInFile);
				}
	    		
	    		m_buffer.clear();
	    		
	    		// The group id is read back by the same chained-page scheme as the annotation.
	    		long groupIdAddress = NativeReader.readLong(m_read, m_offset + ID_POINTER_OFFSET);
	    		
	    		if (groupIdAddress != 0) {
	    			long nextGroupIdAddress = groupIdAddress;
	    			
		    		int remainingSize = NativeReader.readInt(m_read, m_offset + ID_LENGTH_OFFSET);
		    		long currentLocationInFile = m_randomAccessFile.getFilePointer();
		    		m_randomAccessFile.seek(groupIdAddress);

		    		if (m_overflow == null) {
		    			m_overflow = new byte[4096];
		    		}
		    		
					while (remainingSize > 0) {
						m_randomAccessFile.read(m_overflow);
						
						int relativeAddress = (int) (nextGroupIdAddress & 0xFFF);
						int availableSpace = 4096 - relativeAddress - 8;
						if (availableSpace >= remainingSize) {
							m_buffer.appendAsASCIIChars(m_overflow, 0, remainingSize);
							
							remainingSize = 0;
						} else {
							m_buffer.appendAsASCIIChars(m_overflow, 0, availableSpace);
							
							remainingSize -= availableSpace;
							
							long nextPointer = NativeReader.readLong(m_overflow, availableSpace);
							
							assert (nextPointer & 0xFFF) == 0 : "Overflow pointer should be 4K aligned.";//Debug mode will verify this.
							
							m_randomAccessFile.seek(nextPointer);
						
							nextGroupIdAddress = nextPointer;
						}
					}
					
					element.setGroupId(m_buffer);
								
					m_randomAccessFile.seek(currentLocationInFile);
				}
			} catch (TLException e) {
				// A TLException is logged rather than thrown, and element is returned as it
				// stands.
				Log log = m_queryRuntime.getSystemLog();
				
				if (log.isLoggingEnabledForError()) {
					log.error("Failed to resolve [" + m_buffer + "].", e);
				}
			}
		}
		
		return element;
	}
	
	/**
	 * @return the offset in its page of the entry that next() reached
	 */
	final int getOffset() {
		return m_offset;
	}

	/**
	 * Reads the next-entry field at NEXT_OFFSET of m_read; add() writes 0 there.
	 */
	final long nextEntry() {
		return NativeReader.readLong(m_read, NEXT_OFFSET);
	}
}
