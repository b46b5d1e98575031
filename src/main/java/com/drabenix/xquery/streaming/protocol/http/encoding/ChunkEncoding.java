package com.drabenix.xquery.streaming.protocol.http.encoding;

import com.drabenix.util.CharacterClasses;
import com.drabenix.xquery.streaming.protocol.http.TransferEncoding;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;

/**
 * A chunk-encoding InputStream implementation.
 *
 */
public class ChunkEncoding  extends TransferEncoding
{
    private int m_length;
    private boolean m_isComplete;
    private final byte[] m_extra = new byte[EDGE_SIZE];
    private int m_extraCount;
    private boolean m_isEdgeCondition;

    protected int getMarginOfError()
    {
        return EDGE_SIZE - 5;
    }

    protected int readRaw( byte[] buf, int off, int len ) throws IOException
    {
        int total = 0;
        if( m_extraCount > len )
        {
            System.arraycopy( m_extra, 0, buf, off, len );
            System.arraycopy(
                m_extra, len, m_extra, 0, m_extraCount - len );
            off += len;
            m_extraCount -= len;
            total += len;
            len = 0;
        }
        else if( m_extraCount > 0 )
        {
            System.arraycopy( m_extra, 0, buf, off, m_extraCount );
            off += m_extraCount;
            len -= m_extraCount;
            total += m_extraCount;
            m_extraCount = 0;
        }
        // The extra bytes are returned alone: the next chunk header among them may be the last
        // bytes that a connection staying open sends.
        if( len > 0 && total == 0 )
        {
            final int count = super.readRaw( buf, off, len );
            if( count > 0 )
            {
                return total > 0 ?
                    count + total :
                    count;
            }
            return total > 0 ?
                total :
                -1;
        }
        return total > 0 ?
            total :
            -1;
    }

    public int read( byte[] buf, int off, int len ) throws IOException
    {
        // If the read operation is on the end condition of the stream
        // then tell the higher layer that it is the end by returning
        // -1.
        final int result;

        if( m_isComplete )
        {
            result = -1;
        }
        else if( m_length == 0 )
        {
            // The stream is read only for a header not yet at hand: on a connection that stays
            // open, nothing may come after the final header.
            if( !isHeaderBuffered( m_extra, 0, m_extraCount ) )
            {
                m_extraCount += Math.max( 0, super.readRaw(
                    m_extra, m_extraCount, m_extra.length - m_extraCount ) );
            }
            while( m_extraCount < m_extra.length && !isHeaderBuffered( m_extra, 0, m_extraCount ) )
            {
                final int count = super.readRaw( m_extra, m_extraCount,
                                                 m_extra.length - m_extraCount );
                if( count > 0 )
                {
                    m_extraCount += count;
                }
                else
                {
                    break;
                }
            }
            int headerEnd = parse( m_extra, 0, m_extraCount, true );
            // If we read a header, then we need to transfer remaining
            // data to the front of the extra header block...
            if( headerEnd == Integer.MAX_VALUE )
            {
                // Postfix checking for stream corruption and return
                // the size of the buffer we need to skip...
                headerEnd = postParse();
            }

            // If we were unable to land the entire header and caught
            // an edge condition, read one more block of data to land
            // the header...
            if( m_isEdgeCondition )
            {
                if( m_extraCount < m_extra.length )
                {
                    m_extraCount += super.readRaw(
                        m_extra,
                        m_extraCount,
                        m_extra.length - m_extraCount );
                    headerEnd = parse( m_extra, 0, m_extraCount, true );
                    if( headerEnd == Integer.MAX_VALUE )
                    {
                        // Postfix checking for stream corruption and return
                        // the size of the buffer we need to skip...
                        headerEnd = postParse();
                    }
                }
            }

            if( m_isComplete )
            {
                result = -1;
            }
            else
            {
                m_extraCount -= headerEnd;
                System.arraycopy(
                    m_extra, headerEnd, m_extra, 0, m_extraCount );

                if( m_length < m_extraCount )
                {
                    if( len < m_length )
                    {
                        System.arraycopy( m_extra, 0, buf, off, len );
                        m_extraCount -= len;
                        m_length -= len;

                        System.arraycopy(
                            m_extra, len, m_extra, 0, m_extraCount );

                        result = len;
                    }
                    else
                    {
                        System.arraycopy(
                            m_extra, 0, buf, off, m_length );

                        final int copied = m_length;
                        m_extraCount -= m_length;
                        System.arraycopy(
                            m_extra, m_length, m_extra, 0, m_extraCount );
                        m_length = 0;

                        // The chunk ended inside the extra block; continue
                        // with the next chunk...
                        final int count = len > copied ? read( buf, off + copied, len - copied ) : 0;
                        result = count > 0 ?
                            count + copied :
                            copied;
                    }
                }
                else
                {
                    if( len < m_extraCount )
                    {
                        System.arraycopy( m_extra, 0, buf, off, len );
                        m_extraCount -= len;
                        m_length -= len;
                        System.arraycopy(
                            m_extra, len, m_extra, 0, m_extraCount );
                        result = len;
                    }
                    else
                    {
                        System.arraycopy(
                            m_extra, 0, buf, off, m_extraCount );

                        final int copied = m_extraCount;
                        m_length -= m_extraCount;
                        m_extraCount = 0;

                        final int count = len > copied ? read( buf, off + copied, len - copied ) : 0;
                        result = count > 0 ?
                            count + copied :
                            copied;
                    }
                }
            }
        }
        else if( len + EDGE_SIZE < m_length )
        {
            // Not near a chunk edge, read directly...
            final int count = readRaw( buf, off, len );
            if( count <= 0 )
            {
                throw new StreamCorruptedException();
            }
            m_length -= count;
            result = count;
        }
        else if( len - EDGE_SIZE < m_length && len + EDGE_SIZE >= m_length )
        {
            // downsample to ensure't chunk edge...
            final int count = readRaw(
                buf, off, len <= EDGE_SIZE ? Math.min( len, m_length ) : len - EDGE_SIZE );
            if( count > 0 )
            {
                m_length -= count;
                return count;
            }
            throw new StreamCorruptedException();
        }
        else if( len == m_length )
        {
            final int count = readRaw( buf, off, len );
            if( count <= 0 )
            {
                throw new StreamCorruptedException();
            }

            m_length -= count;
            result = count;
        }
        else
        {
            int total = readRaw( buf, off, m_length + EDGE_SIZE );
            int iter = m_length + EDGE_SIZE - total;
            while( iter > 0 )
            {
                // Close to the edge, check whether the next chunk header
                // is the terminating zero-length chunk...
                if( iter <= EDGE_MAY_BE_END_OF_STREAM )
                {
                    final int position = off + m_length;
                    if( buf[ position ] == '\r' &&
                        buf[ position + 1 ] == '\n' )
                    {
                        boolean scanning = true;
                        int index = position + 1;
                        while( scanning )
                        {
                            index++;
                            final byte c = buf[ index ];
                            switch( c )
                            {
                                case ' ':
                                case '0':
                                    continue;

                                case '\r':
                                    if( buf[ index + 1 ] == '\n' )
                                    {
                                        m_isComplete = true;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            scanning = false;
                        }
                        if( m_isComplete )
                        {
                            break;
                        }
                    }
                }
                // A whole header past the chunk's end is enough: on a connection that stays open
                // nothing more may come.
                if( isHeaderBuffered( buf, off + m_length, off + total ) )
                {
                    break;
                }
                final int count =
                    readRaw( buf, off + total, iter );
                if( count < 0 )
                {
                    break;
                }
                total += count;
                iter -= count;
            }
            final int pos = off + m_length;
            final int remaining = m_length;
            m_length -= total;

            // If the buffer has crossed a chunk header
            // within the extra data region, parse the
            // buffer segment and dump any remainder...
            if( m_length < 0 )
            {
                final int count = total - remaining;
                int end = parse( buf, pos, count, false );
                if( end == Integer.MAX_VALUE )
                {
                    end = postParse();
                    m_extraCount -= end;
                    if( m_extraCount > 0 )
                    {
                        System.arraycopy(
                            m_extra, end, m_extra, 0, m_extraCount );
                    }
                }
                else
                {
                    // Rebase end to point to the virtual buffer
                    // upstream and keep the bytes past the header...
                    final int extra = total + off - EDGE_SIZE + ( EDGE_SIZE - end );
                    if( extra > 0 )
                    {
                        assert( m_extra != null && m_extra.length >= extra );
                        System.arraycopy(
                            buf, end, m_extra, 0, extra );

                        m_extraCount = extra;
                    }
                }
                if( remaining == 0 && m_length > 0 )
                {
                    // recurse one more time after that final chunk was read...
                    return read( buf, off, len );
                }
                return remaining;
            }
            result = total;
        }

        return result;
    }

    /**
     * Parses a chunk header starting at pos.  Returns the offset past the
     * header, Integer.MAX_VALUE if the header line ends at the end of the
     * data, or pos + length if the header could not be completely parsed.
     */
    private int parse( final byte[] b, final int pos, int length,
                       final boolean retry )
        throws StreamCorruptedException
    {
        int position = pos;
        boolean bad = true;

        final int limit = pos + length;
        int start = position;
        if( retry )
        {
            --position;
        }
        m_isEdgeCondition = false;
        if( retry ||
            ( b[ position ] == '\r' && ++position < limit && b[ position ] == '\n' ) )
        {
            // skip whitespace...
            while( position < limit )
            {
                ++position;
                if( !CharacterClasses.isWhitespace( (char)b[ position ] ) )
                {
                    break;
                }
            }
            start = position;

            // skip the chunk size digits
            position = position+1;
            while( position < limit && !CharacterClasses.isWhitespace( (char)b[ position ] ) )
            {
                ++position;
            }

            final int end = position;
            while( position < limit && (char)b[ position ] != '\r' )
            {
                if( !CharacterClasses.isWhitespace( (char)b[ position ] ) )
                {
                    throw new StreamCorruptedException();
                }
                ++position;
            }

            if( position < limit && (char)b[ position ] == '\r' &&
                ++position < limit && (char)b[ position ] == '\n' )
            {
                ++position;
                bad = false;
            }
            else if( position == limit )
            {
                bad = false;
                position = Integer.MAX_VALUE;
            }
            if( bad )
            {
                position = -1;
            }
            else
            {
                String chunk = "";
                try
                {
                    // Parse the chunk here...
                    chunk = new String( b, start, end - start, "ASCII" );
                    final int size = Integer.parseInt( chunk, 16 );
                    if( size < 0 )
                    {
                        throw new StreamCorruptedException( chunk );
                    }
                    m_length = size;

                    m_isComplete = m_length == 0;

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
        // mark that we are in a strange edge-case and return a point
        // past the end of our buffer.  Set the chunk to terminal,
        // because we ust can't tell if the next read is end of
        // stream, or not, with the information we currently have
        // available...
        m_length = 0;
        m_isComplete = true;
        m_isEdgeCondition = true;
        position = pos + length;
        return position;
    }

    /**
     * Whether the bytes from start to end hold a whole chunk header line: a line feed after the
     * size.
     */
    private static boolean isHeaderBuffered( final byte[] b, final int start, final int end )
    {
        boolean size = false;
        for( int i = start; i < end; i++ )
        {
            if( size && b[ i ] == '\n' )
            {
                return true;
            }
            size |= !CharacterClasses.isWhitespace( (char)b[ i ] );
        }
        return false;
    }

    /**
     * Reads the remainder of a chunk header line from the raw stream into
     * the extra block and returns the offset past its line feed.  Anything
     * other than whitespace before the line feed corrupts the stream.
     */
    private int postParse()
        throws StreamCorruptedException, IOException
    {
        boolean cr = false;

        for( m_extraCount = super.readRaw( m_extra, 0, m_extra.length ); m_extraCount > 0;
             m_extraCount = super.readRaw( m_extra, 0, m_extra.length ) )
        {
            for( int i = 0; i < m_extraCount; i++ )
            {
                final byte b = m_extra[ i ];
                if( cr )
                {
                    if( !CharacterClasses.isWhitespace( (char)b ) )
                    {
                        throw new StreamCorruptedException();
                    }
                    if( b == '\n' )
                    {
                        return i+1;
                    }
                    cr = false;
                }
                else if( !CharacterClasses.isWhitespace( (char)b ) )
                {
                    throw new StreamCorruptedException();
                }
                else if( b == '\r' )
                {
                    cr = true;
                }
            }
        }
        throw new StreamCorruptedException();
    }

    private static final int EDGE_SIZE = 16;
    private static final int EDGE_MAY_BE_END_OF_STREAM = EDGE_SIZE - 5;
    private static final int EDGE_NOT_FOUND = Integer.MAX_VALUE;
}
