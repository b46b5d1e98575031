/*
 * Throttles crawling against a chain of RateLimit windows set by limit(), using the time of day
 * taken as the clock in milliseconds modulo one day. delay and isDelayNeeded both pick the first
 * limit that applies now, waiting or throwing DeferCrawlingException while none does. Both then
 * count calls within that limit's period. They share m_current, m_instant and m_count, so each
 * call of either uses one slot of the period.
 */
package com.drabenix.xquery.web.crawl;

class Rate
{
   private final long m_maxDeferral;
   /**
    * Head of the limit chain; null turns both checks off.
    */
   private RateLimit m_head;
   /**
    * Limit chosen last time, reused while it still applies; m_instant starts its counting period
    * and m_count counts calls within it.
    */
   private RateLimit m_current;
   private long m_instant;
   private int m_count;

   private static final long MAX_DEFERRAL = 1000;

   public Rate()
   {
      this(MAX_DEFERRAL);
   }

   public Rate(long maxDeferral)
   {
      m_maxDeferral = maxDeferral;
   }

   public final void limit(RateLimit chain)
   {
      m_head = chain;
   }

   public final void delay() throws DeferCrawlingException
   {
      if (m_head != null)
      {
         boolean resetClock = false;
         boolean sleep = false;
         long now = System.currentTimeMillis();
         long timeOfDay = now % RateLimit.MIDNIGHT;
         long diff = elapsed(now, m_head.getStart());
         // Picks the first limit in the chain that applies now. The first skipped limit whose
         // start lies ahead of the time of day sets the wait to that gap; with none ahead, the
         // wait lasts until the first limit starts the next day.
         if (m_current == null || !m_current.applies())
         {
            resetClock = true;
            m_current = m_head;
            while (m_current != null &&
               !m_current.applies())
            {
               if (!sleep)
               {
                  long future = m_current.getStart();
                  if (timeOfDay < future)
                  {
                     sleep = true;
                     diff = future - timeOfDay;
                  }
               }
               m_current = m_current.next();
            }
            if (m_current == null)
            {
               m_current = m_head;
               assert m_current != null : "m_head is stable, so the outer if test ensures that m_current " +
                  "cannot not be null either.";
               if (!sleep)
               {
                  // Time until the head starts again, wrapping past midnight: at 23h with the head
                  // at 2h, this gives 24h - 23h + 2h = 3h.
                  diff = elapsed(m_current.getStart(), timeOfDay);
               }
               sleep = true;
            }
            if (sleep)
            {
               defer(diff);
            }
         }
         else if (elapsed(now, m_instant) > m_current.getPeriod())
         {
            resetClock = true;
         }
         if (resetClock)
         {
            m_count = 0;
            m_instant = now;
         }
         assert m_current != null : "m_head cannot be null, so the preceding null test should ensure non-null.";
         // Example: with count 10 and period 60000 ms, the 10th call 15000 ms into the period
         // defers 45000 ms, which exceeds 1000 and so throws.
         if (++m_count >= m_current.getCount())
         {
            defer(elapsed(m_instant + m_current.getPeriod(), now));
         }
      }
   }

   /**
    * Selects a limit and may wait or throw just as delay does. The count test uses >, so with
    * count 10 it reports true from the 11th call in a period, one call later than delay acts.
    */
   public final boolean isDelayNeeded()
   {
      if (m_head != null)
      {
         boolean resetClock = false;
         boolean sleep = false;
         long now = System.currentTimeMillis();
         long timeOfDay = now % RateLimit.MIDNIGHT;
         long diff = elapsed(now, m_head.getStart());
         if (m_current == null || !m_current.applies())
         {
            resetClock = true;
            m_current = m_head;
            while (m_current != null &&
               !m_current.applies())
            {
               if (!sleep)
               {
                  long future = m_current.getStart();
                  if (timeOfDay < future)
                  {
                     sleep = true;
                     diff = future - timeOfDay;
                  }
               }
               m_current = m_current.next();
            }
            if (m_current == null)
            {
               m_current = m_head;
               assert m_current != null : "m_head is stable, so the outer if test ensures that m_current " +
                  "cannot not be null either.";
               if (!sleep)
               {
                  diff = elapsed(m_current.getStart(), timeOfDay);
               }
               sleep = true;
            }
            if (sleep)
            {
               defer(diff);
            }
         }
         else if (elapsed(now, m_instant) > m_current.getPeriod())
         {
            resetClock = true;
         }
         if (resetClock)
         {
            m_count = 0;
            m_instant = now;
         }
         if (++m_count > m_current.getCount())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Distance on a clock that wraps at midnight: end 1000 and start 86399000 give 86400000 -
    * 86399000 + 1000 = 2000.
    */
   private static long elapsed(long end, long start)
   {
      if (end < start)
      {
         return RateLimit.MIDNIGHT - start + end;
      }

      return end - start;
   }

   /**
    * A deferral of 0 or less does nothing. One longer than m_maxDeferral (1000 ms by default)
    * throws with the instant it ends, so the caller can reschedule. Shorter ones wait on this
    * monitor, and an interrupt just ends the wait early.
    */
   private void defer(long deferral) throws DeferCrawlingException
   {
      if (deferral > 0)
      {
         if (deferral > m_maxDeferral)
         {
            throw new DeferCrawlingException(System.currentTimeMillis() + deferral);
         }
         else
         {
            try
            {
               synchronized (this)
               {
                  // wait needs this object's monitor; a notify on this object can also end the
                  // wait early.
                  wait(deferral);
               }
            }
            catch (InterruptedException ie)
            {}
         }
      }
   }
}
