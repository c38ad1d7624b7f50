/*
 * Rate-limits events by wall-clock time: allow() passes once the current time reaches the stored
 * next time, then moves that time forward by the interval. ALLOW_ALL overrides allow() to pass
 * every call.
 */
package com.renletro.utils.concurrent;

import java.util.concurrent.TimeUnit;

public class Throttle
{
   public static final Throttle ALLOW_ALL = new Throttle()
   {
      @Override
      public boolean allow()
      {
         return true;
      }
   };

   private final long interval;
   private long next = 0L;
   
   private Throttle()
   {
      interval = 0L;
   }


   public Throttle(long interval, TimeUnit units)
   {
      // A zero or negative interval is stored as 0, so every call to allow() passes.
      if(0L < interval)
         this.interval = units.toMillis(interval);
      else this.interval = 0L;
   }


   public boolean allow()
   {
      long now = System.currentTimeMillis();

      // if the time is up allow the event and set the next event time
      if(now >= next)
      {
         this.next = now + interval;
         return true;
      } else return false;
   }
}
