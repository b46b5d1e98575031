package com.drabenix.xquery.streaming.parser.html;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * Implements an input Reader for ECMAScript. This class extends pushBackReader allowing
 * characters to be pushed back and re-read. 
 * m_buf is buffer array which provides access to the pushed back characters
 */
public class ECMAScriptReader extends PushbackReader {
	
	private static final int DEFAULT_BUFFER_SIZE = 256;
	Reader m_inputReader;
	/**
	 * Holds appended characters between m_readPos and m_writePos. It is created on the first
	 * append and dropped by close.
	 */
	protected char[] m_buf;
	protected int m_writePos;
	protected int m_readPos;
	protected int m_bufferSize;
	
	
	/**
	 * Creates an instance of ECMAScript Reader
	 * @param aInputReader
	 * @param aBufferSize
	 */
	public ECMAScriptReader(Reader aInputReader,int aBufferSize){
		// The superclass gets a one-character pushback buffer. aBufferSize only sets the first
		// size of m_buf.
		super(aInputReader);
		assert aBufferSize > 0 : "Buffer size <= 0";
		m_inputReader = aInputReader;
		m_bufferSize = aBufferSize; 
		m_writePos = 0;
		m_readPos = 0;
	}
	
	/**
	 * Creates an instance of ECMAScript Reader
	 * @param inputReader
	 */
	public ECMAScriptReader(Reader inputReader){
		this(inputReader,DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Clears the m_buf and set the readPos/writePos to the beginning position
	 */
	public void clearBuffer(){
		// Any buffered characters not yet read are discarded.
		m_writePos = 0;
		m_readPos = 0;
	}
	
	public void append(char c){
		checkAndGrowBuffer(1);
		m_buf[m_writePos++] = c;
	}

	public void append(char[] c){
		checkAndGrowBuffer(c.length);
		System.arraycopy(c,0,m_buf,m_writePos,c.length);
		m_writePos+=c.length;
	}

	/**
	 * end is an exclusive index, so end-start characters are copied.
	 */
	public void append(char[] c,int start,int end){
		checkAndGrowBuffer(end-start);
		System.arraycopy(c,start,m_buf,m_writePos,end-start);
		m_writePos+=end-start;
	}
	
	public void unread(int c) throws IOException{		
		// While buffered characters are pending, the character goes in front of them in m_buf and
		// is read next. Otherwise it uses the one-character pushback of the superclass.
		if(m_writePos-m_readPos > 0){
			unread(new char[] {(char)c}, 0, 1);
		}
		else{
			super.unread(c);
		}
	}
	
	public void unread(char[] input,int start,int length) throws IOException{		
		if(m_writePos-m_readPos > 0){
			char[] pending = Arrays.copyOfRange(m_buf, m_readPos, m_writePos);
			clearBuffer();
			append(input,start,start+length);
			append(pending);
		}
		else{
			super.unread(input,start,length);
		}
	}
	
	public int read() throws IOException {
		if(m_writePos-m_readPos > 0)
			return m_buf[m_readPos++];		
		else 
			return super.read();		
	}

	public int read(char cbuf[], int off, int len) throws IOException {
		assert cbuf != null : "input array is null";
		int read = 0;
	
		// Buffered characters are always returned before the underlying reader is read.
		if (m_writePos - m_readPos > len) {
			// More buffered chars than requested: copy len of them
			read = len;
			System.arraycopy(m_buf, m_readPos, cbuf, off, read);
			m_readPos += read;
		} else if (m_writePos - m_readPos > 0) {
			// Copy all buffered chars
			read = m_writePos - m_readPos;
			System.arraycopy(m_buf, m_readPos, cbuf, off, read);
			m_readPos += read;
			int lengthToRead = len - read;
			// Read remaining from the underlying Reader
			if (lengthToRead > 0) {
				// If the underlying reader is at end (-1), the count of buffered characters is
				// still returned.
				int more = super.read(cbuf, off + read, lengthToRead);
				if (more > 0)
					read += more;
			}
		} else {
			read = super.read(cbuf, off, len);
		}
		
		return read;
	}
	
	/**
	 * @see java.io.Reader#close()
	 */
	public void close() throws IOException {
		// A later append allocates a new buffer.
		m_buf = null;
		if(m_inputReader != null)
			m_inputReader.close();
	}
	
	private void checkAndGrowBuffer(int lengthToWrite){
		if(m_buf == null){
			m_buf = new char[m_bufferSize];
		}
		
		// For example, with length 256, readPos 50, writePos 200 and 100 to write, 300 >= 256. The
		// new length is max(400, 300) = 400, the 150 unread characters move to index 0, and
		// writePos becomes 150.
		if(m_writePos+lengthToWrite >= m_buf.length){
			//we are about to make space for the new charArray to write
			int newMaxLength = 2*m_writePos;
			if(newMaxLength < lengthToWrite+m_writePos)
				newMaxLength = lengthToWrite+m_writePos;
			
			char[] buf2 = new char[newMaxLength];
			
			//copy over the unread part of the old buf
			if(m_readPos < m_writePos)
				System.arraycopy(m_buf,m_readPos,buf2,0,m_writePos-m_readPos); 

			//Point m_buf to buf2			
			m_buf = buf2;

			// Reset rdPos and wrPos to reflect the new buffer
			m_writePos -= m_readPos;
			// Characters already read are not copied, so the buffer is compacted whenever it
			// grows.
			m_readPos = 0;
		}
	}	
}
