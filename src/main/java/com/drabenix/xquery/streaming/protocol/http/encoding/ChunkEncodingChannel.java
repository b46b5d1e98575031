/*
 * Decodes an HTTP chunked body from a byte channel: reads hand out only bytes of the current
 * chunk, and the hex size lines between chunks are parsed and kept out of the caller's buffer.
 * read picks a case by comparing the room in dst with m_length, so only reads with room past the
 * chunk's end can cross into a header. Bytes pulled past that end go into the 16-byte m_extra
 * block, and readRaw hands them out before anything newer from the underlying channel. Once a size
 * of zero is parsed, later reads return -1.
 */
package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.util.CharacterClasses;
import com.drabenix.xquery.streaming.protocol.http.TransferEncodingChannel;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ChunkEncodingChannel extends TransferEncodingChannel
{
    /**
     * Bytes still owed to the current chunk's body; zero means a size line must be parsed next,
     * and it goes negative only briefly when a read runs past the chunk's end.
     */
    private int m_length;
    /**
     * Set once a parsed size is zero; every read after that returns -1 at once.
     */
    private boolean m_isComplete;
    /**
     * Set when parse ran out of bytes before a full size line; those bytes stay in m_extra so the
     * next read appends to them and parses again.
     */
    private boolean m_partialHeader;
    private final ByteBuffer m_extraBuffer;
    /**
     * Holds bytes read past a chunk's end, such as header bytes or data after a header; the first
     * m_extraCount bytes are the valid ones.
     */
    private final byte[] m_extra = new byte[EDGE_SIZE];
    private int m_extraCount;

    public ChunkEncodingChannel()
    {
        // Wrapping shares the array, so super.readRaw into m_extraBuffer fills m_extra directly,
        // and parse reads the same bytes by absolute index.
        m_extraBuffer = ByteBuffer.wrap( m_extra );
    }

    public int readRaw( final ByteBuffer dst ) throws IOException
    {
        int total = 0;
        int len = dst.remaining();
        // Buffered bytes go out first so that bytes pulled past a chunk edge keep their order;
        // when dst is smaller than the backlog, the rest is shifted to the front of m_extra.
        if( m_extraCount > len )
        {
            dst.put( m_extra, 0, len );
            System.arraycopy(
                m_extra, len, m_extra, 0, m_extraCount - len );
            m_extraCount -= len;
            total += len;
            len = 0;
        }
        else if( m_extraCount > 0 )
        {
            dst.put( m_extra, 0, m_extraCount );
            len -= m_extraCount;
            total += m_extraCount;
            m_extraCount = 0;
        }
        // The channel is read only when room is left; its -1 is hidden if m_extra supplied bytes,
        // so end of stream shows only when nothing came at all.
        if( len > 0 )
        {
            final int count = super.readRaw( dst );
            return count >= 0 ?
                count + total :

                total > 0 ?
                    total :
                    -1;
        }
        return total > 0 ?
            total :
            -1;
    }

    public int read( final ByteBuffer dst ) throws IOException
    {
        final int len = dst.remaining();
        // If the read operation is on the end condition of the stream
        // then tell the higher layer that it is the end by returning
        // -1.
        int result;

        if( m_isComplete )
        {
            result = -1;
        }
        else if( m_length == 0 )
        {
            // Appends after any bytes already held, such as a partial header from an earlier call,
            // instead of overwriting them.
            m_extraBuffer.position( m_extraCount );
            final int fetched = super.readRaw( m_extraBuffer );
            m_extraCount += Math.max( fetched, 0 );
            // retry makes parse start at offset 0 without first requiring a CRLF.
            int headerEnd = parse( m_extraBuffer, 0, m_extraCount, true );

            // If we read a header, then we need to transfer remaining
            // data to the front of the extra header block...
            if( !m_isComplete && !m_partialHeader )
            {
                // Drops the header so that m_extra starts with body bytes of the new chunk.
                m_extraCount -= headerEnd;
                System.arraycopy(
                    m_extra, headerEnd, m_extra, 0, m_extraCount );

                // The rest of the chunk is all buffered. For example, with size 3 and 8 bytes
                // left, at most 3 bytes go out and the other 5 stay for the next header.
                if( m_length < m_extraCount )
                {
                    if( len < m_length )
                    {
                        dst.put( m_extra, 0, len );
                        m_extraCount -= len;
                        m_length -= len;

                        System.arraycopy(
                            m_extra, len, m_extra, 0, m_extraCount );

                        result = len;
                    }
                    else
                    {
                        dst.put(
                            m_extra, 0, m_length );

                        final int copied = m_length;
                        m_extraCount -= m_length;
                        System.arraycopy(
                            m_extra, m_length, m_extra, 0, m_extraCount );
                        m_length = 0;

                        // The chunk ended inside the extra block; continue
                        // with the next chunk...
                        final int count = dst.hasRemaining() ? read( dst ) : 0;
                        // The nested read's count is added only when positive, so a 0 or -1 from
                        // it does not hide the bytes already copied.
                        result = count > 0 ?
                            count + copied :
                            copied;
                    }
                }
                else if( len < m_extraCount )
                {
                    dst.put( m_extra, 0, len );
                    m_extraCount -= len;
                    m_length -= len;
                    System.arraycopy(
                        m_extra, len, m_extra, 0, m_extraCount );
                    result = len;
                }
                else
                {
                    // Everything buffered belongs to the chunk and more is still due, so after
                    // copying it the nested read goes on with the m_length > 0 cases.
                    dst.put( m_extra, 0, m_extraCount );

                    final int copied = m_extraCount;
                    m_length -= m_extraCount;
                    m_extraCount = 0;

                    final int count = dst.hasRemaining() ? read( dst ) : 0;
                    result = count > 0 ?
                        count + copied :
                        copied;
                }
            }
            else
            {
                // A stream that ends before or in a header ends the body.
                result = fetched < 0 ? -1 : 0;
            }
        }
        else if( len + EDGE_SIZE < m_length )
        {
            // Don't downsample here since we are not near an edge.
            final int count = readRaw( dst );
            // Every byte that fits belongs to the chunk, since dst has more than EDGE_SIZE fewer
            // bytes of room than remain; -1 here means the body was cut short.
            if( count < 0 )
            {
                throw new StreamCorruptedException();
            }
            m_length -= count;
            result = count;
        }
        else if( len - EDGE_SIZE < m_length && len + EDGE_SIZE >= m_length )
        {
            // downsample to ensure't chunk edge...
            final int count;
            // Example: with m_length 20 and len 10, min(10, 20) allows 10 bytes. With m_length 40
            // and len 30, the limit drops by 16 and allows at most 14. Neither read passes the
            // chunk's end.
            if( len <= EDGE_SIZE )
            {
                final int limit = dst.limit();
                dst.limit( dst.position() + Math.min( len, m_length ) );
                count = readRaw( dst );
                dst.limit( limit );
            }
            else
            {
                final int limit = dst.limit();
                dst.limit( limit - EDGE_SIZE );
                count = readRaw( dst );
                dst.limit( limit );
            }

            // A read of 0 is returned as it is; only -1 counts as a body cut short.
            if( count >= 0 )
            {
                m_length -= count;
                return count;
            }
            throw new StreamCorruptedException();
        }
        else if( len == m_length )
        {
            final int count = readRaw( dst );
            if( count < 0 )
            {
                throw new StreamCorruptedException();
            }

            m_length -= count;
            result = count;
        }
        else
        {
            // Reached only when dst has at least EDGE_SIZE bytes of room past the chunk's end. The
            // window of m_length + EDGE_SIZE exceeds what m_extra can hold, so readRaw empties
            // m_extra here.
            final int position = dst.position();
            final int limit = dst.limit();
            dst.limit( position + m_length + EDGE_SIZE );
            int count = readRaw( dst );
            dst.limit( limit );
            // Index in dst where the chunk's data ends and the next size line begins.
            final int pos = position + m_length;
            result = m_length;
            m_length -= count;

            // If the buffer has crossed a chunk header
            // within the extra data region, parse the
            // buffer segment and dump any remainder...
            if( m_length < 0 )
            {
                // Example: m_length 10 with 26 bytes read gives -16, so the 16 bytes from pos on
                // are header and maybe next-chunk data; overrun never exceeds EDGE_SIZE, so it
                // fits in m_extra.
                final int overrun = -m_length;
                // With retry false, the header must begin with the CRLF that closes the chunk's
                // data; on success parse sets m_length to the new chunk's size.
                final int end = parse( dst, pos, overrun, false );
                // Number of bytes past the parsed header...
                final int extra = count + position - end;
                // A partial header is kept whole, and parse has set m_length to 0, so the next
                // read parses these bytes again with more appended.
                if( m_partialHeader )
                {
                    final int p = dst.position();
                    dst.position( pos );
                    dst.get( m_extra, 0, overrun );
                    m_extraCount = overrun;
                    dst.position( p );
                }
                else if( extra > 0 )
                {
                    // Only bytes after the header are kept. With position 0, 26 bytes read and the
                    // header ending at 15, the 11 bytes from 15 on become m_extra.
                    assert( m_extra != null && m_extra.length >= extra );
                    final int p = dst.position();
                    dst.position( end );
                    dst.get( m_extra, 0, extra );
                    m_extraCount = extra;
                    dst.position( p );
                }
                // The bytes past the chunk's end are not part of the result.
                dst.position( pos );
            }
            else
            {
                // The read stopped at or before the chunk's end, so every byte is body.
                result = count;
            }
        }
        return result;
    }

    /**
     * Parses a chunk header starting at pos.  Returns the offset past the
     * header, or pos + length and marks the header as partial if it could
     * not be completely parsed.
     */
    private int parse( final ByteBuffer b, final int pos, int length,
                       final boolean retry )
        throws StreamCorruptedException
    {
        int position = pos;
        boolean bad = true;

        final int limit = pos + length;
        if( retry )
        {
            // Starting one before pos lets the pre-incrementing whitespace loop examine pos
            // itself.
            --position;
        }
        if( retry ||
            ( b.get( position ) == '\r' && ++position < limit && b.get( position ) == '\n' ) )
        {
            // skip whitespace...
            while( position < limit )
            {
                ++position;
                if( !CharacterClasses.isWhitespace( (char)b.get( position ) ) )
                {
                    break;
                }
            }
            final int start = position;

            // skip the chunk size digits
            position = position+1;
            while( position < limit && !CharacterClasses.isWhitespace( (char)b.get( position ) ) )
            {
                ++position;
            }

            final int end = position;
            // Only whitespace may follow the size digits before CR; any other byte throws.
            while( position < limit && (char)b.get( position ) != '\r' )
            {
                if( !CharacterClasses.isWhitespace( (char)b.get( position ) ) )
                {
                    throw new StreamCorruptedException();
                }
                ++position;
            }

            // A full CRLF is required; if the bytes end first, bad stays true and the
            // partial-header path below runs.
            if( position < limit && (char)b.get( position ) == '\r' &&
                ++position < limit && (char)b.get( position ) == '\n' )
            {
                ++position;
                bad = false;
            }
            if( !bad )
            {
                String chunk = "";
                try
                {
                    // Parse the chunk here...
                    byte[] tmp = new byte[ end - start ];
                    // The position is moved to copy the size text, then restored so the caller's
                    // buffer position is unchanged.
                    final int p = b.position();
                    b.position( start );
                    b.get( tmp, 0, end - start );
                    b.position( p );
                    chunk = new String( tmp, "ASCII" );
                    // Parsed as hex, so "1a" gives 26; parseInt accepts a leading minus, hence the
                    // check below.
                    final int size = Integer.parseInt( chunk, 16 );
                    if( size < 0 )
                    {
                        throw new StreamCorruptedException( chunk );
                    }
                    m_length = size;

                    m_isComplete = m_length == 0;
                    m_partialHeader = false;

                    return position;
                }
                catch( final UnsupportedEncodingException uee )
                {
                    assert( false ) : "ASCII is always supported.";
                }
                catch( final NumberFormatException nfe )
                {
                    throw new StreamCorruptedException( chunk );
                }
            }
        }

        // We got to the end of the buffer way early, that's okay,
        // mark the header as partial and return a point past the end
        // of our buffer, because we can't parse the header with the
        // information we currently have available...
        m_length = 0;
        m_partialHeader = true;
        position = pos + length;
        return position;
    }

    /**
     * Both the capacity of m_extra and the margin read keeps from a chunk's end.
     */
    private static final int EDGE_SIZE = 16;
}
