package com.drabenix.xquery.web.crawl;

/**
 * Allows at most m_count calls per m_period ms between m_start and m_end, given in ms since
 * midnight. Limits form a list through m_next.
 */
class RateLimit
{
   /**
    * 86,400,000 ms.
    */
   public static final long MIDNIGHT = 24 * 60 * 60 * 1000;

   private int m_count;
   private long m_period;
   private long m_start;
   private long m_end;
   private RateLimit m_next;

   RateLimit(int count, long period)
   {
      this(count, period, 0, MIDNIGHT);
   }

   RateLimit(int count, long period, long start, long end)
   {
      m_count = count;
      m_period = period;
      m_start = start;
      m_end = end;
   }

   public final long getStart()
   {
      return m_start;
   }

   public final long getEnd()
   {
      return m_end;
   }

   public final int getCount()
   {
      return m_count;
   }

   public final long getPeriod()
   {
      return m_period;
   }

   public final RateLimit next()
   {
      return m_next;
   }

   /**
    * A count of 0 or less never applies. The window includes both ends and uses epoch time modulo
    * one day, which is UTC time of day.
    */
   public final boolean applies()
   {
      if (m_count > 0)
      {
         long instant = System.currentTimeMillis() % MIDNIGHT;
         return instant >= m_start &&
            instant <= m_end;
      }
      return false;
   }

   /**
    * Merges two limits into a list ordered by start. An all-day limit is dropped in favour of the
    * other one. On equal starts the argument goes first.
    */
   public final RateLimit chain(RateLimit rateLimit)
   {
      if (m_start == 0 && m_end == MIDNIGHT)
      {
         return rateLimit;
      }
      else if (rateLimit.m_start == 0 && rateLimit.m_end == MIDNIGHT)
      {
         return this;
      }

      RateLimit head;

      if (m_start < rateLimit.m_start)
      {
         head = this;
         if (m_next == null)
         {
            m_next = rateLimit;
         }
         else
         {
            m_next = m_next.chain(rateLimit);
         }
      }
      else
      {
         head = rateLimit;
         if (rateLimit.m_next == null)
         {
            rateLimit.m_next = this;
         }
         else
         {
            rateLimit.m_next = rateLimit.m_next.chain(this);
         }
      }

      return head;
   }

   /**
    * Narrows the list to the VisitTime windows. It returns the first limit that does not end
    * before the first window starts. With windows 2–4h and 6–8h, a 0–10h limit becomes 2–4h
    * followed by 6–8h, and so does a 3–10h one, as 3–4h followed by 6–8h. Once the windows run
    * out, the current limit shrinks to zero length and the rest of the list is dropped.
    */
   public final RateLimit constrain(VisitTime visitTime)
   {
      RateLimit rateLimit = this;
      VisitTime nextTime;
      if (visitTime != null)
      {
         while (rateLimit.getEnd() < visitTime.getStart() &&
                (rateLimit = rateLimit.next()) != null)
         {
         }
         nextTime = visitTime;
         RateLimit curr = rateLimit;
         while (curr != null)
         {
            while (nextTime != null &&
                   nextTime.getEnd() <= curr.m_start)
            {
               nextTime = nextTime.next();
            }
            if (nextTime == null)
            {
               curr.m_end = curr.m_start;
               curr.m_next = null;
               break;
            }
            else if (nextTime.next() != null && nextTime.next().getStart() < curr.getEnd() &&
                     curr.getEnd() > nextTime.getEnd())
            {
               // The sibling starts no earlier than this window ends, so overlapping windows are
               // each taken once.
               RateLimit sibling = new RateLimit(curr.getCount(), curr.getPeriod(),
                  Math.max(nextTime.next().getStart(), nextTime.getEnd()), curr.getEnd());
               curr.m_end = nextTime.getEnd();
               sibling.m_next = curr.m_next;
               curr.m_next = sibling;
               // re-examine the shortened limit before moving on
               continue;
            }
            else if (curr.m_start < nextTime.getStart())
            {
               curr.m_end = Math.min(curr.getEnd(), nextTime.getEnd());
               curr.m_start = nextTime.getStart();
            }
            else if (curr.m_end > nextTime.getEnd())
            {
               curr.m_end = nextTime.getEnd();
            }
            curr = curr.next();
         }
      }
      return rateLimit;
   }
}
