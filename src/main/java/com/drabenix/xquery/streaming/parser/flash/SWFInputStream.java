package com.drabenix.xquery.streaming.parser.flash;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.InflaterInputStream;

public class SWFInputStream extends FilterInputStream {
    protected long m_totalBytesRead;
    protected long m_tagBytesRead;
    protected int m_bitBuf;
    protected int m_bitPos;
    protected InflaterInputStreamDecorator m_inflaterStream;
    private UnsyncByteBuffer m_stringByteArray;
    private boolean m_hasNoStringBytes;
    private boolean m_isDoubleLineFeedPosition;
    private boolean m_isPreviousReadByteNewLine;
    private boolean m_breakOnDoubleNewLines;
    private long m_nextTagStartPosition;
    private BufferedStream m_tagBuffer;
    private Stack<Long> m_tagStartPositions;
    private boolean m_isReadFromBuffer;

    public SWFInputStream (InputStream is) {
        super(new BufferedInputStream(is, 1024));
        synchBits();
        m_stringByteArray = new UnsyncByteBuffer();
        m_hasNoStringBytes = true;
        m_nextTagStartPosition = -1L;
        m_tagStartPositions = new Stack<Long>();
        m_tagBuffer = new BufferedStream();
        m_isReadFromBuffer = false;
        m_totalBytesRead = 0L;
        m_tagBytesRead = 0L;
    }

    public void readCompressed(boolean isCompressed) {
        if(isCompressed) {
            m_inflaterStream = new InflaterInputStreamDecorator(in);
            in = m_inflaterStream;
        }
    }

    @Override
    public void close() throws IOException {
        if(m_inflaterStream != null) {
            m_inflaterStream.close();
        }
    }

    /*
     * This buffer will contain all of the tag data that
     * we don't want to read through an actual read or skip.
     * This gets reused everywhere.
     */
    public void clearTagBuffer() {
        m_tagBuffer.clearBuffer();
    }

    public int getAvailableTagBufferSize() {
        return m_tagBuffer.available();
    }

    /*
     * Every time we move to a tag, mark its read position
     * so when we reset to it (if we chose to), we know
     * where to go back to.
     *
     * @param startReadPosition the read position in the stream
     * 		  when the tag starts.
     *
     * @param tagLength the length of this tag
     */
    public synchronized void markNextTagReadPosition(long startReadPosition, int tagLength) {
        if(startReadPosition > 0) {
            if(m_nextTagStartPosition > 0) {
                m_tagStartPositions.push(m_nextTagStartPosition);
            }
            m_nextTagStartPosition = startReadPosition;
            // Distribute the tag length to the tag buffer
            m_tagBuffer.setTagLength(tagLength);
        }
    }

    public synchronized void resetToNextTagReadPosition(boolean trimExcess) {
        m_isReadFromBuffer = m_tagBuffer.canReadFromBuffer();
        if(!m_tagStartPositions.isEmpty()) {
            m_nextTagStartPosition = m_tagStartPositions.pop().longValue();
        } else {
            m_nextTagStartPosition = -1L;
        }
        m_tagBuffer.resetReadPosition(trimExcess);
    }

    /*
     * Reset the count of bytes read for the current tag.
     */
    public void resetTagBytesRead() {
        m_tagBytesRead = 0;
    }

    /*
     * Reads string bytes off the current position up to
     * the next zero terminator.
     */
    public ByteArrayReference readStringBytes() throws IOException {
        m_stringByteArray.clear();
        int i = 0;
        while ((i = read()) != -1 && (byte)i != 0) {
            m_stringByteArray.append((byte)i);
        }
        return m_stringByteArray;
    }

    public void markForStringBytes(boolean breakOnDoubleLineFeeds) {
        if(m_stringByteArray == null) {
            m_stringByteArray = new UnsyncByteBuffer();
        } else {
            m_stringByteArray.clear();
        }
        // Reset the has state since we're reading from a new position.
        m_hasNoStringBytes = false;
        m_isPreviousReadByteNewLine = false;
        m_isDoubleLineFeedPosition = false;
        m_breakOnDoubleNewLines = breakOnDoubleLineFeeds;
    }

    public boolean hasMoreStringBytes() {
        return !m_hasNoStringBytes;
    }

    public boolean isDoubleLineFeed() {
        return m_isDoubleLineFeedPosition;
    }

    public ByteArrayReference readStringBytes(int maxNumBytes) throws IOException {
        m_stringByteArray.clear();
        int i = 0;
        int numBytesRead = 0;
        while ((i = read()) != -1) {
            byte theNextByte = (byte)i;
            if(theNextByte == 0) {
                m_hasNoStringBytes = true;
                break;
            }
            if(m_breakOnDoubleNewLines) {
                if(theNextByte == '\r' || theNextByte == '\n') {
                    if(m_isPreviousReadByteNewLine) {
                        m_isDoubleLineFeedPosition = true;
                        break;
                    } else {
                        m_isPreviousReadByteNewLine = true;
                    }
                } else {
                    m_isPreviousReadByteNewLine = false;
                }
            }
            m_stringByteArray.append(theNextByte);
            if(numBytesRead == maxNumBytes) {
                break;
            }
            numBytesRead++;
        }
        if(i == -1) {
            m_hasNoStringBytes = true;
        }
        return m_stringByteArray;
    }

    /**
     * Skip the string bytes up to the next zero terminator,
     * starting from the current position of the input stream.
     *
     *@throws IOException if reading from the stream fails.
     */
    public void skipStringBytes() throws IOException {
        m_stringByteArray.clear();
        int i = 0;
        while ((i = read()) != -1 && (byte)i != 0) {
        }
    }

    /**
     * Read the byte array in the string buffer
     * and return the string using the set character set.
     *
     * @param charSet The character set
     * @return the string represented in the string buffer
     */
    public String readString(String charSet) throws IOException {
        String st = readStringBytes().toString(charSet);
        m_stringByteArray.clear();
        return st;
    }

    public byte [] read(int numBytes) throws IOException {
        byte[] byteArray = new byte[numBytes];
        int result = 0;
        int numBytesRead = 0;
        if((m_isReadFromBuffer & m_tagBuffer.canReadFromBuffer())) {
            numBytesRead = m_tagBuffer.read(byteArray);
        }

        int remainder = numBytes;
        if(numBytesRead > 0) {
            remainder = numBytes-numBytesRead;
            // Inc the tag bytes read here because it will not do this in
            // the read(numBytes).
            m_tagBytesRead += numBytesRead;
        }
        if((remainder) > 0) {
            result = Math.max(in.read(byteArray, numBytesRead, remainder), 0);
            int pos = numBytesRead + result;
            int lengthRead = result;
            while (lengthRead < remainder) {
                result = in.read(byteArray, pos, remainder-lengthRead);
                if (result == -1) break;
                pos += result;
                lengthRead += result;
            }
            checkToBufferStream(byteArray, numBytesRead, lengthRead);
            m_totalBytesRead += lengthRead;
            if(m_isReadFromBuffer) {
                m_isReadFromBuffer = false;
            }
            // Inc the tag bytes read here because it will not do this in
            // the read().
            m_tagBytesRead += lengthRead;
            return byteArray;
        }
        return byteArray;
    }

    /*
     * @param numBytesToSkip the number of bytes to skip.
     */
    public void skip(int numBytesToSkip) throws IOException {
        int numBytesSkipped = 0;
        if((m_isReadFromBuffer & m_tagBuffer.canReadFromBuffer())) {
            numBytesSkipped = m_tagBuffer.skip(numBytesToSkip);
        }

        int remainder = numBytesToSkip;
        if(numBytesSkipped > 0) {
            remainder = numBytesToSkip - numBytesSkipped;
            // Inc the tag bytes read here because it will not do this in
            // the read(numBytes).
            m_tagBytesRead += numBytesSkipped;
        }

        if(remainder > 0) {
            int result = (int)in.skip(remainder);
            int lengthSkipped = result;
            while (lengthSkipped < remainder) {
                result = (int)in.skip(remainder-lengthSkipped);
                if (result <= 0) break;
                lengthSkipped += result;
            }
            m_totalBytesRead += lengthSkipped;
            if(m_isReadFromBuffer) {
                m_isReadFromBuffer = false;
            }
            // Inc the tag bytes read here because it will not do this in
            // the read().
            m_tagBytesRead += lengthSkipped;
        }
    }

    public void synchBits() {
        m_bitBuf = 0;
        m_bitPos = 0;
    }

    public long getTotalBytesRead() {
        return m_totalBytesRead;
    }

    public long getTagBytesRead() {
        return m_tagBytesRead;
    }

    public long readUBits (int n) throws IOException {
        if (n == 0) {
            return 0;
        }

        long v = 0L;
        int remainder = n;

        if (m_bitPos==0) {
            m_bitBuf = read ();
            m_bitPos = 8;
        }

        while (true) {
            int s = remainder - m_bitPos;
            if (s > 0) {
                v |= m_bitBuf << s;
                remainder -= m_bitPos;
                m_bitBuf = read ();
                m_bitPos = 8;
            } else {
                v |= (m_bitBuf >> (-s));
                break;
            }
        }

        m_bitPos -= remainder;
        m_bitBuf &= (0xff >> (8-m_bitPos));

        return v;
    }

    public int readUnsignedInt8() throws IOException, TLException {
        synchBits();
        int ret = read();
        if (ret < 0) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        return ret;
    }

    public int readUnsignedInt16() throws IOException, TLException {
        return readUnsignedInt16(true);
    }

    public int readUnsignedInt16(boolean reportEOF) throws IOException, TLException {
        synchBits();
        int ret =  read();
        if (ret < 0) {
            if (reportEOF) {
                throw SWFParserException.unexpectedEndOfFile();
            } else {
                return -1;
            }
        }
        int v2 = read();
        if (v2 < 0) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        return ret + (v2 << 8);
    }

    public short readSignedInt16() throws IOException, TLException {
        synchBits();
        int v1 = read();
        if (v1 < 0) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        int v2 = read();
        if (v2 < 0) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        return (short)(((byte)v2 << 8) + v1);
    }

    public long readUnsignedInt32() throws IOException, TLException {
        synchBits();
        long ret = read();
        if (ret < 0L) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        long v2 = read();
        if (v2 < 0L) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        ret += (v2 << 8);
        long v3 = read();
        if (v3 < 0L) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        ret += (v3 << 16);
        long v4 = read();
        if (v4 < 0L) {
            throw SWFParserException.unexpectedEndOfFile();
        }
        ret += (v4 << 24);
        return ret;
    }

    @Override
    public int read() throws IOException {
        int retVal = -1;
        if((m_isReadFromBuffer & m_tagBuffer.canReadFromBuffer())) {
            retVal = m_tagBuffer.read();
        } else {
            retVal = in.read();
            m_totalBytesRead += 1;
            // Don't load from buffer if we already are buffering
            checkToBufferStream((byte)retVal);
            if(m_isReadFromBuffer) {
                m_isReadFromBuffer = false;
            }
        }
        // Don't put this inside the readUnsignedInt16, readUnsignedInt32
        // readSignedInt16, readUBits or readSignedBits methods, since they
        // all call this (which would inc the tag bytes read too many times.)
        // Rather, increment the tag bytes read independently of the total bytes read here
        // so we can handle two separate input streams, buffered and unbuffered with this one.
        // On the unbuffered side, you need to look at both the tag bytes read and total bytes read
        // to determine the end of a tag.
        // For the buffered side, you need to look at just total bytes read.
        // This way we can reuse the useSubStream methods for both streams.
        m_tagBytesRead += 1;
        return retVal;
    }

    public int readSignedBits (int n) throws IOException {
        long v = readUBits (n);
        if ((v & (1L << (n-1))) != 0L) {
            v |= (-1L << n);
        }
        return (int)v;
    }

    private void checkToBufferStream(byte charToStore) {
        // Store the bytes into the buffer if we have already started passed
        // the total read portion of the buffer.
        if(m_nextTagStartPosition > 0 && m_totalBytesRead >= m_nextTagStartPosition) {
            m_tagBuffer.append(charToStore);
        }
    }

    private void checkToBufferStream(byte[] byteArray, int offset, int lengthRead) {
        // Store the bytes into the buffer if we have already started passed
        // the total read portion of the buffer.
        if(m_nextTagStartPosition > 0 && (m_totalBytesRead+lengthRead) >= m_nextTagStartPosition) {
            int diff = 0;
            if(m_totalBytesRead < m_nextTagStartPosition) {
                diff = (int)(m_nextTagStartPosition - m_totalBytesRead - 1);
            }
            m_tagBuffer.append(byteArray, offset + diff, offset + lengthRead);
        }
    }

    /**
     * Decorate the Inflater input stream with a close() that releases
     * the memory on the native side by calling Inflater.end().
     */
    private static class InflaterInputStreamDecorator extends InflaterInputStream {
        public InflaterInputStreamDecorator(InputStream is) {
            super(is);
        }

        @Override
        public void close() throws IOException {
            inf.end();
        }
    }
}
