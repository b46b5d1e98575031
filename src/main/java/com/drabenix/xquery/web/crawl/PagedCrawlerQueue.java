/*
 * Keeps a queue of crawler links in one random-access file, using a hash table to find URLs
 * already stored and a singly linked chain to fix the order in which links are handed out. The
 * file opens with a 64-byte header: a tag, the overflow write position, the chain head, the entry
 * count, the free-page offset, the read and write cursors and the consumed count. A table of
 * 8-byte bucket offsets follows from byte 64, then 4096-byte pages from DATA_OFFSET. enqueue
 * stores an entry in its bucket through PageHashEntry, passing this queue along, and appends it to
 * the chain. dequeue and peek walk the chain from the read cursor. Header values are written
 * through as they change, so a reopened file resumes where it stopped.
 */
package com.drabenix.xquery.web.crawl;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.util.log.Log;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class PagedCrawlerQueue implements CrawlerQueue
{
   private final QueryRuntime m_queryRuntime;
   private final File m_file;
   private final RandomAccessFile m_ras;
   /**
    * Cursor over a bucket's entries. target() points it at an offset, next() steps to each entry
    * in turn, and getOffset() gives that entry's place within the page that next() reached.
    */
   private final PageHashEntry m_pageHashEntry;
   /**
    * File length as last set here; allocate compares the free offset with it to know when to
    * extend the file.
    */
   private long m_length;
   /**
    * In-memory copy of the bucket table, indexed by hash; 0 means the bucket has no page yet.
    * Hashing only ever indexes the first PRIME slots.
    */
   private final long[] m_hashOffsets;
   /**
    * One page-sized scratch buffer shared by every header read and write, so no two file
    * operations may run at once.
    */
   private final byte[] m_bytes;
   /**
    * Entries added since the last clear, stored at offset 20; m_consumed is stored at offset 48.
    */
   private int m_count;
   private int m_consumed;
   /**
    * Offset of the next unused 4096-byte page, stored at offset 24.
    */
   private long m_free;
   /**
    * Position for the next overflow text, or 0 before any has been written; stored at offset 4.
    */
   private long m_overflow;
   /**
    * Entry to hand out next, or 0 when there is none; stored at offset 32. m_queueWrite, stored at
    * offset 40, is the last entry appended, or 0 while the chain is empty.
    */
   private long m_queueRead;
   private long m_queueWrite;
   private boolean m_stopped;

   static final int DATA_OFFSET = 32768;
   /**
    * Number of hash buckets; a link's bucket is |hashCode| mod 4027.
    */
   private static final int PRIME = 4027;
   private static final long HASH_OFFSET = 64;
   private static final long OVERFLOW_OFFSET = 4;
   /**
    * Holds the chain's first entry, which enqueue writes when the chain is empty.
    */
   private static final long QUEUE_OFFSET = 12;
   private static final long SIZE_OFFSET = 20;
   private static final long FREE_OFFSET = 24;
   private static final long CONSUMED_OFFSET = 48;

   /**
    * Sizes in bytes: MINIMUM_LENGTH is 131072 and _64K is 65536. _256 is 32768 >> 7 = 256, so _4K
    * is 256 << 4 = 4096, the page size.
    */
   private static final long MINIMUM_LENGTH = DATA_OFFSET << 2;
   private static final long _64K = DATA_OFFSET << 1;
   private static final long _256 = DATA_OFFSET >> 7;
   private static final long _4K = _256 << 4;
   private static final long READ_POS_OFFSET = 32;
   private static final long WRITE_POS_OFFSET = 40;

   /**
    * Opens the file with synchronous writes ("rwd"), lays down a fresh header when the file is
    * empty, then loads each header value into memory. The bucket table is read before initialize
    * runs; for a new file the length of 0 already yields an all-zero table.
    */
   public PagedCrawlerQueue(QueryRuntime queryRuntime, File f) throws IOException
   {
      m_queryRuntime = queryRuntime;
      m_file = f;
      m_ras = new RandomAccessFile(f, "rwd");
      m_pageHashEntry = new PageHashEntry(queryRuntime, m_ras);

      m_length = f.length();
      // The buffer is one page long, so readHashOffsets can read the table a page at a time.
      m_bytes = new byte[ (int) _4K];
      m_hashOffsets = readHashOffsets();
      if (m_length == 0)
      {
         initialize();
      }

      m_ras.seek(SIZE_OFFSET);
      m_ras.read(m_bytes, 0, 4);
      m_count = NativeReader.readInt(m_bytes, 0);

      m_ras.seek(CONSUMED_OFFSET);
      m_ras.read(m_bytes, 0, 4);
      m_consumed = NativeReader.readInt(m_bytes, 0);

      m_ras.seek(FREE_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      m_free = NativeReader.readLong(m_bytes, 0);

      m_ras.seek(READ_POS_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      m_queueRead = NativeReader.readLong(m_bytes, 0);

      m_ras.seek(WRITE_POS_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      m_queueWrite = NativeReader.readLong(m_bytes, 0);

      m_ras.seek(OVERFLOW_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      m_overflow = NativeReader.readLong(m_bytes, 0);

      m_stopped = false;
   }

   public synchronized boolean enqueue(CrawlerLink crawlerLink)
   {
      return enqueue(crawlerLink, true);
   }

   /**
    * With isNew false the bucket scan is skipped, so a URL already present is added again. With
    * true, a URL found in the bucket leaves everything unchanged and returns false. The method
    * also returns false once the queue has ended, or after an I/O error, which is only logged.
    */
   public synchronized boolean enqueue(CrawlerLink crawlerLink, boolean isNew)
   {
      if (m_stopped)
      {
         return false;
      }

      // Example: a hashCode of -12345 gives 12345 % 4027 = 264.
      int hash = Math.abs(crawlerLink.hashCode()) % PRIME;
      boolean retval = false;
      long bucket = m_hashOffsets[hash];
      CharArrayReference url = crawlerLink.getURL();

      try
      {
         // The first link in a bucket claims a page for it and records that page in both the table
         // and the file before the entry is written.
         if (bucket == 0)
         {
            bucket = allocate();
            m_hashOffsets[hash] = bucket;
            updateHashOffset(hash);
         }
         m_pageHashEntry.target(bucket);
         CrawlerLink duplicate = null;
         if (isNew)
         {
            while (m_pageHashEntry.next())
            {
               if ( (duplicate = m_pageHashEntry.match(url)) != null)
               {
                  break;
               }
            }
         }
         if (duplicate == null)
         {
            long entry = m_pageHashEntry.add(this, crawlerLink);
            // The count rises only after add returns, so a failure in add leaves the stored count
            // unchanged.
            m_ras.seek(SIZE_OFFSET);
            NativeWriter.writeInt(++m_count, m_bytes, 0);
            m_ras.write(m_bytes, 0, 4);
            // chain the new entry after the last queued one
            m_ras.seek(m_queueWrite == 0 ? QUEUE_OFFSET : m_queueWrite + PageHashEntry.NEXT_OFFSET);
            // An empty chain gets the entry at QUEUE_OFFSET as its head; otherwise the entry goes
            // into the previous tail's next-link field.
            NativeWriter.writeLong(entry, m_bytes, 0);
            m_ras.write(m_bytes, 0, 8);
            m_queueWrite = entry;
            updateQueueWritePos(m_queueWrite);
            // A zero read cursor means the reader has drained the chain or never started, so the
            // new entry becomes the next one handed out, in the file too.
            if (m_queueRead == 0)
            {
               m_queueRead = m_queueWrite;
               updateQueueReadPos(m_queueRead);
            }
            retval = true;
         }
      }
      catch (IOException ioe)
      {
         Log systemLog = m_queryRuntime.getSystemLog();
         if (systemLog.isLoggingEnabledForError())
         {
            systemLog.error("Failed to enqueue [" + crawlerLink + "].", ioe);
         }
      }

      return retval;
   }

   /**
    * Does nothing when no entry has been added since the last clear. Otherwise it truncates the
    * file to nothing before regrowing it, which zeroes every header field and bucket. It then lays
    * down a fresh header, so the file ends at 131072 bytes with the free offset back at
    * DATA_OFFSET. An I/O error is logged and leaves the in-memory fields zeroed.
    */
   public synchronized void clear()
   {
      if (m_count > 0)
      {
         m_count = 0;
         m_consumed = 0;
         m_overflow = 0;
         m_queueRead = 0;
         m_queueWrite = 0;
         m_free = 0;
         Arrays.fill(m_hashOffsets, 0L);
         try
         {
            updateQueueReadPos(0);
            updateQueueWritePos(0);
            m_ras.setLength(0);
            // initialize sets the length back to DATA_OFFSET and grows it again, so this is not
            // the final length.
            m_ras.setLength(MINIMUM_LENGTH);
            initialize();
            // initialize changes only the file, so the free offset is read back into memory.
            m_ras.seek(FREE_OFFSET);
            m_ras.read(m_bytes, 0, 8);
            m_free = NativeReader.readLong(m_bytes, 0);
         }
         catch (IOException ioe)
         {
            Log systemLog = m_queryRuntime.getSystemLog();
            if (systemLog.isLoggingEnabledForError())
            {
               systemLog.error("Failed to reset page file.", ioe);
            }
         }

         m_length = m_file.length();
      }
   }

   /**
    * Entries added minus entries handed out. Null links that dequeue or peek skip also count as
    * handed out.
    */
   public int size()
   {
      return m_count - m_consumed;
   }

   public boolean isEmpty()
   {
      return size() <= 0;
   }

   /**
    * Hands out the entry at the read cursor and advances along the queue links, persisting the
    * cursor at each step. Entries whose link comes back null are passed over and counted as
    * consumed. Returns null without waiting once the chain is exhausted or the queue has ended.
    * I/O errors surface as InterruptedException.
    */
   public synchronized CrawlerLink dequeue(long blockTimeout) throws InterruptedException
   {
      if (m_stopped)
      {
         return null;
      }

      CrawlerLink crawlerLink = null;
      while (crawlerLink == null && m_queueRead != 0)
      {
         try
         {
            m_pageHashEntry.target(m_queueRead);
            crawlerLink = m_pageHashEntry.getLink();
            // The cursor moves on whatever the link holds, so a null link is consumed here and the
            // loop tries the next entry.
            m_queueRead = m_pageHashEntry.nextEntry();
            updateQueueReadPos(m_queueRead);

            // Counted even for a null link, which keeps size() in step with the chain.
            m_ras.seek(CONSUMED_OFFSET);
            NativeWriter.writeInt(++m_consumed, m_bytes, 0);
            m_ras.write(m_bytes, 0, 4);
         }
         catch (IOException ioe)
         {
            Log systemLog = m_queryRuntime.getSystemLog();
            if (systemLog.isLoggingEnabledForError())
            {
               systemLog.error("Failed to dequeue." + m_file.getAbsolutePath() +
                  ", reader position = " + m_queueRead, ioe);
            }
            throw new InterruptedException();
         }
      }

      return crawlerLink;
   }

   /**
    * Returns the link at the read cursor without moving past it, so a later dequeue yields the
    * same link. Null links ahead of it are consumed, persisted and logged the same way dequeue
    * consumes them. Once the cursor is 0 it returns null.
    */
   public synchronized CrawlerLink peek(long blockTimeout) throws InterruptedException
   {
      if (m_stopped)
      {
         return null;
      }

      CrawlerLink crawlerLink = null;
      int exceptionCount = 0;
      while (crawlerLink == null && m_queueRead != 0)
      {
         try
         {
            m_pageHashEntry.target(m_queueRead);
            crawlerLink = m_pageHashEntry.getLink();
            if (crawlerLink == null)
            {
               m_queueRead = m_pageHashEntry.nextEntry();
               updateQueueReadPos(m_queueRead);
               m_ras.seek(CONSUMED_OFFSET);
               NativeWriter.writeInt(++m_consumed, m_bytes, 0);
               m_ras.write(m_bytes, 0, 4);
               Log systemLog = m_queryRuntime.getSystemLog();
               if (systemLog.isLoggingEnabledForError())
               {
                  systemLog.error("CrawlerQueue peek found a null link. " +
                     m_file.getAbsolutePath() +
                     ", reader position = " + m_queueRead);
               }
               // The counter is tested before it increments, so the 12th null link met in one call
               // throws instead of being skipped.
               if (exceptionCount++ > 10)
               {
                  throw new InterruptedException();
               }
            }
         }
         catch (IOException ioe)
         {
            Log systemLog = m_queryRuntime.getSystemLog();
            if (systemLog.isLoggingEnabledForError())
            {
               systemLog.error("Failed to peek." + m_file.getAbsolutePath() +
                  ", reader position = " + m_queueRead, ioe);
            }
            throw new InterruptedException();
         }
      }

      return crawlerLink;
   }

   /**
    * Finds the URL's entry in its bucket and sets its two-byte deleted flag, so dequeue and peek
    * pass over it. The entry keeps its bucket and queue links, and both counts are unchanged.
    */
   public synchronized void inhibit(CrawlerLink crawlerLink)
   {
      if (m_stopped)
      {
         return;
      }

      int hash = Math.abs(crawlerLink.hashCode()) % PRIME;
      long bucket = m_hashOffsets[hash];
      CharArrayReference url = crawlerLink.getURL();
      try
      {
         // A bucket with no page never stored any URL, so there is nothing to mark.
         if (bucket != 0)
         {
            m_pageHashEntry.target(bucket);
            long ptr;
            while (m_pageHashEntry.next())
            {
               // This is taken before match() runs, so it is the start of the page that next()
               // reached, and the entry lies at the offset that next() left.
               ptr = m_ras.getFilePointer();
               if (m_pageHashEntry.match(url) != null)
               {
                  m_ras.seek(ptr + m_pageHashEntry.getOffset() + PageHashEntry.VALID_OFFSET);
                  NativeWriter.writeShort(1, m_bytes, 0);
                  m_ras.write(m_bytes, 0, 2);
                  break;
               }
            }
         }
      }
      catch (IOException ioe)
      {
         Log systemLog = m_queryRuntime.getSystemLog();
         if (systemLog.isLoggingEnabledForError())
         {
            systemLog.error("Failed to enqueue [" + crawlerLink + "].", ioe);
         }
      }
   }

   /**
    * Marks the queue ended so enqueue, dequeue, peek and inhibit return at once, then closes the
    * file. The file is deleted when nothing is left to hand out and otherwise stays for a later
    * reopen.
    */
   public synchronized void end()
   {
      m_stopped = true;
      IO.close(m_ras);
      if (m_queueRead == 0 ||
         size() <= 0)
      {
         m_file.delete();
      }
   }

   /**
    * Hands out the page at the free offset and moves that offset on by 4096, extending the file by
    * 64K (16 pages) when it has reached the end. The caller's file position is saved and restored,
    * so a caller partway through a page keeps its place. Example: a free offset of 126976 returns
    * that page and leaves 131072, which equals a 131072-byte length, so the next call grows first.
    */
   long allocate() throws IOException
   {
      long mark = m_ras.getFilePointer();
      if (m_free == m_length)
      {
         grow();
      }
      long retval = m_free;
      m_free += _4K;
      m_ras.seek(FREE_OFFSET);
      NativeWriter.writeLong(m_free, m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
      m_ras.seek(mark);
      return retval;
   }

   /**
    * Appends text after the previous overflow text, writing each char's low 8 bits as one byte,
    * and returns where the text starts. That start is the current position, or a fresh page on
    * first use. Full pages link on to new ones. The end position is stored at offset 4 and the
    * caller's file position is restored.
    */
   long writeOverflow(CharArrayReference text) throws IOException
   {
      long mark = m_ras.getFilePointer();
      if (m_overflow == 0)
      {
         m_overflow = allocateOverflow();
      }
      m_ras.seek(m_overflow);
      long ptr = m_overflow;
      int total = text.length();
      for (int len = total, o, i, idx; len > 0; len -= o)
      {
         // the last 8 bytes of each page link to the next overflow page
         o = Math.min(len, (int) _4K - (int) (m_overflow & (_4K - 1)) - 8);
         for (i = 0, idx = total - len; i < o; i++, idx++)
         {
            m_bytes[i] = (byte) text.charAt(idx);
         }
         m_ras.write(m_bytes, 0, o);
         if (o < len)
         {
            m_overflow = allocateOverflow();
            m_ras.seek(m_overflow);
         }
         else
         {
            m_overflow += o;
         }
      }
      m_ras.seek(OVERFLOW_OFFSET);
      NativeWriter.writeLong(m_overflow, m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
      m_ras.seek(mark);
      return ptr;
   }

   /**
    * Writes a 64-byte header holding a 4-byte tag and DATA_OFFSET as the free offset, with all
    * else zero. grow then stores the same free offset and extends the file from 32768 to
    * max(131072, 98304) = 131072 bytes.
    */
   private void initialize() throws IOException
   {
      m_ras.setLength(DATA_OFFSET);
      m_ras.seek(0);
      Arrays.fill(m_bytes, 0, (int) HASH_OFFSET, (byte) 0);
      m_length = DATA_OFFSET;

      m_bytes[0] = 'Y';
      m_bytes[1] = 'o';
      m_bytes[2] = 'C';
      m_bytes[3] = 'i';

      NativeWriter.writeLong(DATA_OFFSET, m_bytes, (int) FREE_OFFSET);
      m_ras.write(m_bytes, 0, (int) HASH_OFFSET);
      grow();
   }

   /**
    * Claims a page for overflow text. When text was written before, it stores the new page's
    * offset in the last 8 bytes of the page holding the current position. Example: position 41872
    * rounds down to page 40960, whose link slot is at 40960 + 4096 - 8 = 45048.
    */
   private long allocateOverflow() throws IOException
   {
      long retval = allocate();
      if (m_overflow > 0)
      {
         m_ras.seek((m_overflow >> 12 << 12) + _4K - 8);
         NativeWriter.writeLong(retval, m_bytes, 0);
         m_ras.write(m_bytes, 0, 8);
      }
      m_overflow = retval;
      return m_overflow;
   }

   /**
    * Stores the current end of file as the free offset before extending, so the next page handed
    * out is the first one in the new space.
    */
   private void grow() throws IOException
   {
      m_ras.seek(FREE_OFFSET);
      NativeWriter.writeLong(m_length, m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
      m_length = Math.max(MINIMUM_LENGTH, m_length + _64K);
      m_ras.setLength(m_length);
   }

   /**
    * A file shorter than 65792 bytes (_64K + _256) is treated as having no table. Otherwise the
    * table is read in 4096-byte chunks from offset 64.
    */
   private long[] readHashOffsets() throws IOException
   {
      long[] retval = new long[(int) _4K];
      if (m_length < _64K + _256)
      {
         return retval;
      }
      m_ras.seek(HASH_OFFSET);
      int r = m_ras.read(m_bytes);
      for (int i = 0, x = 0; i < retval.length; i++)
      {
         if (x == r)
         {
            // A short or failed read ends the table early and leaves the remaining slots at 0.
            r = m_ras.read(m_bytes);
            x = 0;
            if (r <= 0)
            {
               return retval;
            }
         }

         retval[i] = NativeReader.readLong(m_bytes, (int) (x & _4K - 1));
         x += 8;
      }

      return retval;
   }

   private void updateHashOffset(int offset) throws IOException
   {
      // The slot for bucket n lies at 64 + n * 8; bucket 264 is at 2176.
      m_ras.seek(HASH_OFFSET + (offset << 3));
      NativeWriter.writeLong(m_hashOffsets[offset], m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
   }

   /**
    * getQueueReadPos and getQueueWritePos read the cursors as stored in the header, not the
    * in-memory copies.
    */
   private long getQueueReadPos() throws IOException
   {
      m_ras.seek(READ_POS_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      return NativeReader.readLong(m_bytes, 0);
   }

   private void updateQueueReadPos(long pos) throws IOException
   {
      m_ras.seek(READ_POS_OFFSET);
      NativeWriter.writeLong(pos, m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
   }

   private long getQueueWritePos() throws IOException
   {
      m_ras.seek(WRITE_POS_OFFSET);
      m_ras.read(m_bytes, 0, 8);
      return NativeReader.readLong(m_bytes, 0);
   }

   private void updateQueueWritePos(long pos) throws IOException
   {
      m_ras.seek(WRITE_POS_OFFSET);
      NativeWriter.writeLong(pos, m_bytes, 0);
      m_ras.write(m_bytes, 0, 8);
   }

   /**
    * Lists each table slot's entries: every non-null link's URL, or A NULL LINK for an entry whose
    * link comes back null, and then the count of non-null links. An I/O error ends the listing
    * silently.
    */
   public void print(PrintStream aStream)
   {
      try
      {
         for (int i = 0; i < m_hashOffsets.length; i++)
         {
            long pos = m_hashOffsets[i];
            m_pageHashEntry.target(pos);
            int count = 0;
            while (m_pageHashEntry.next())
            {
               CrawlerLink link = m_pageHashEntry.getLink();
               if (link != null)
               {
                  aStream.println(link.getURL());
                  count++;
               }
               else
               {
                  aStream.println("A NULL LINK");
               }
            }
            aStream.println("===== " + count + " ====");
         }
      }
      catch (IOException ioe)
      {
      }
   }

   /**
    * Same listing as print(PrintStream), written to standard output.
    */
   public void print()
   {
      try
      {
         for (int i = 0; i < m_hashOffsets.length; i++)
         {
            long pos = m_hashOffsets[i];
            m_pageHashEntry.target(pos);
            int count = 0;
            while (m_pageHashEntry.next())
            {
               CrawlerLink link = m_pageHashEntry.getLink();
               if (link != null)
               {
                  System.out.println(link.getURL());
                  count++;
               }
               else
               {
                  System.out.println("A NULL LINK");
               }
            }
            System.out.println("===== " + count + " ====");
         }
      }
      catch (IOException ioe)
      {
      }
   }
}
