package com.drabenix.xquery.streaming.parser.flash;

import java.util.Stack;

public class BufferedStream {
    private static final int DEFAULT_BUFFER_SIZE = 256;
    protected byte[] m_buf;
    protected int m_writePos;
    protected int m_readPos;
    protected int m_bufferSize;
    protected Stack<Integer> m_tagLengthStack;
    protected Stack<Integer> m_tagStartReadPos;

    /**
     * Constructs a BufferedStream with the default
     * buffer size (<code>DEFAULT_BUFFER_SIZE</code>).
     *
     */
    public BufferedStream() {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructs a BufferedStream with a custom
     * buffer size.
     *
     * @param bufferSize the buffer size to set
     */
    public BufferedStream(int bufferSize) {
        if(bufferSize <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        m_buf = new byte[bufferSize];
        m_writePos = 0;
        m_readPos = 0;
        m_bufferSize = bufferSize;
        m_tagLengthStack = new Stack<Integer>();
        m_tagStartReadPos = new Stack<Integer>();
    }

    /*
     * This will be called by SWFInputStream to set the length
     * of the just entered tag. This way we can determine if the
     * buffer should be flushed without calling read on the stream for the
     * entire tag if we don't need to.
     */
    public synchronized void setTagLength(int tagLength) {
        m_tagLengthStack.push(Integer.valueOf(tagLength));
        m_tagStartReadPos.push(Integer.valueOf(m_readPos));
    }

    /*
     * When SWFInputStream pops its tag start read position,
     * this will be called to reset the read position to
     * the proper location for the original stream containing
     * the recently read tag.
     *
     * @param shrinkBuffer when this is true,
     * 		  we always try to shrink the buffer
     * 		  if there is an extra portion of the
     * 		  buffer to free, and the size can actually
     * 		  shrink. The shrinking might not occur even
     * 		  when this is true.
     * 		  
     * 		  Otherwise, only shrink if the read position 
     * 		  coincides with the write position. 
     * 		  Otherwise this keeps the buffer on the same heap 
     * 		  and use the current read position as is.
     */
    public synchronized void resetReadPosition(boolean shrinkBuffer) {
        int tagLength = m_tagLengthStack.pop().intValue();
        int tagStartReadPos = m_tagStartReadPos.pop().intValue();
        int newReadPos = tagStartReadPos + tagLength;
        if(m_readPos < newReadPos) {
            newReadPos = m_readPos;
        }

        boolean shrank = false;

        if(newReadPos > 0 && (shrinkBuffer || newReadPos == m_writePos)) {
            shrank = shrinkBuffer(newReadPos);
        }

        if(!shrank) {
            m_readPos = newReadPos;
            if(newReadPos == m_writePos) {
                m_writePos = 0;
                m_readPos = 0;
            }
        }
    }

    /**
     * Clear the buffer contents
     */
    public void clearBuffer() {
        m_writePos = 0;
        m_readPos = 0;
        m_tagLengthStack.clear();
        m_tagStartReadPos.clear();
    }

    /**
     * Determine if this buffer can be read from
     *
     * @return true if the write position is ahead of the read position
     */
    public boolean canReadFromBuffer() {
        if((m_writePos - m_readPos) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public int available() {
        return (m_writePos - m_readPos);
    }

    public void append(byte val) {
        checkAndGrowBuffer(1);
        synchronized(m_buf) {
            m_buf[m_writePos++] = val;
        }
    }

    public void append(byte[] chars) {
        checkAndGrowBuffer(chars.length);
        synchronized(m_buf) {
            System.arraycopy(chars, 0, m_buf, m_writePos, chars.length);
            m_writePos += chars.length;
        }
    }

    public void append(byte[] chars, int start, int len) {
        checkAndGrowBuffer(len - start);
        synchronized(m_buf) {
            System.arraycopy(chars, start, m_buf, m_writePos, len - start);
            m_writePos += (len - start);
        }
    }

    public int read() {
        int retVal = -1;
        if((m_writePos - m_readPos) > 0) {
            synchronized(m_buf) {
                retVal = m_buf[m_readPos++] & 0xff;
            }
        }
        return retVal;
    }

    public int read(byte[] bytes) {
        if(bytes == null) {
            return -1;
        }

        int numBytesRead = 0;
        int numBytesAvailable = m_writePos-m_readPos;
        if(numBytesAvailable > bytes.length) {
            numBytesRead = bytes.length;
        } else if(numBytesAvailable > 0) {
            numBytesRead = numBytesAvailable;
        }

        if(numBytesRead > 0) {
            synchronized(m_buf) {
                System.arraycopy(m_buf, m_readPos, bytes, 0, numBytesRead);
                m_readPos += numBytesRead;
            }
        }
        return numBytesRead;
    }

    public int skip(int bytesToSkip) {
        int numBytesToSkip = bytesToSkip;
        int numBytesAvailable = m_writePos-m_readPos;
        if(numBytesAvailable < bytesToSkip) {
            numBytesToSkip = numBytesAvailable;
        }

        if (numBytesToSkip > 0) {
            synchronized(m_buf) {
                m_readPos += numBytesToSkip;
            }
        }
        return numBytesToSkip;
    }

    // Attempt to shrink the buffer. It will shrink iff:
    /*
     * 1. The buffer size is heap intensive, which occurs when
     * 	the write position is at least 75% space full.
     * 2. Where you can contain the unnecessary heap in the current
     * 	read position tag length, which occurs when the read position
     * 	is at least 75% of the write position. So if you can remove
     * 	75% of the buffer consisting of one composite tag and its
     * 	child tags, do so.
     *
     * @return true if the shrink procedure happened, false otherwise.
     */
    private boolean shrinkBuffer(int readPos) {
        boolean retVal = false;
        int numBytesToSkip = readPos;
        if(numBytesToSkip == 0) {
            return retVal;
        }
        // Set the new size to the unused part of the buffer.
        int newSize = (m_buf.length - (numBytesToSkip-1));
        // Keep the size larger than the one the stream was constructed with.
        if(newSize < m_bufferSize) {
            newSize = m_bufferSize;
        }

        if(canShrink(numBytesToSkip)) {
            byte[] tempBuf = new byte[newSize];
            if(numBytesToSkip < m_writePos) {
                System.arraycopy(m_buf, numBytesToSkip, tempBuf, 0, m_writePos-numBytesToSkip);
            }
            synchronized(m_buf) {
                m_buf = tempBuf;
                m_writePos -= numBytesToSkip;
                if(m_writePos < 0) {
                    m_writePos = 0;
                }
                m_readPos = 0;
                retVal = true;
            }
        }
        return retVal;
    }

    private boolean canShrink(int numBytesToSkip) {
        boolean canShrink = (m_writePos >= (m_buf.length*.75));
        if(canShrink) {
            canShrink = numBytesToSkip >= (m_writePos*.75);
        }
        return canShrink;
    }

    private void checkAndGrowBuffer(int addedBytes) {
        if((m_writePos >= m_buf.length) || (addedBytes > (m_buf.length - m_writePos))) {
            int newSize = m_writePos*2;
            if(newSize < addedBytes + m_writePos) {
                newSize = addedBytes + m_writePos;
            }
            // We know we can overwrite the bytes behind the readpos
            byte[] tempBuf = new byte[newSize];
            if(m_readPos < m_writePos) {
                System.arraycopy(m_buf, m_readPos, tempBuf, 0, m_writePos-m_readPos);
            }
            synchronized(m_buf) {
                m_buf = tempBuf;
                m_writePos -= m_readPos;
                m_readPos = 0;
            }
        }
    }
}
