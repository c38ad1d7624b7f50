/*
 * Parses each "host:port" argument into a target, then pings each target over TCP in argument
 * order and prints its status with the elapsed wall-clock milliseconds.
 */
package com.renletro.utils.http;

import com.renletro.utils.net.TCPPing;
import com.renletro.utils.text.Strings;

/**
 * Ping TCP host.
 */
public class PingPing {

   private static class Target {
      /**
       * Host name or IP.
       */
      public String host;
      /**
       * Port number (numerical). 
       */
      public int port;
      
      @Override
      public String toString() {
         return host +  ":" + port;
      }
   }
   
   /**
    * @param args targets as "host:port"
    */
   public static void main(String[] args) {
      Target [] targetList = new Target[args.length];
      for (int i = 0; i < args.length; ++i) {
         targetList[i] = new Target();
         String [] pair = Strings.splitPair(args[i], ":");
         targetList[i].host = pair[0];
         // A port that is not an integer throws NumberFormatException here, so nothing is pinged.
         targetList[i].port = Integer.parseInt(pair[1]);
      }

      TCPPing job = null;
      long start = 0;
      long stop = 0;

      for (Target t : targetList) {
         job = new TCPPing(t.host, t.port,  500);
         start = System.currentTimeMillis();
         // run() is called directly on this thread, so stop minus start spans the whole ping.
         job.run();
         stop = System.currentTimeMillis();
         System.out.println(t + " returned: " + job.status() + " in " + (stop - start) + " msec");
      }
   }
}
