/*
 * Runs the Ping, TCPPing and HTTPPing programs as child processes through the start and run
 * helpers of the parent package's ProgramsTest, and checks what they print. Ping and TCPPing keep
 * looping, so firstLine reads their output only up to the first line with the expected prefix and
 * then kills the process. HTTPPing is limited by a count, so its whole output, ending in an exit
 * line, can be compared. Targets are a loopback ServerSocket and a JDK HttpServer, so no outside
 * host is needed.
 */
package com.renletro.utils.net;

import static com.renletro.utils.ProgramsTest.run;
import static com.renletro.utils.ProgramsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ProgramsTest {

  /** The first line of a looping program that starts with the prefix; the program is then stopped. */
  private static String firstLine(String prefix, String... args) throws Exception {
    // The process keeps running until destroyed below, so the caller only ever sees one matching
    // line.
    Process p = start(args);
    try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      String line;
      // Lines without the prefix are skipped. If the program's output ends first, readLine gives
      // null and that null is returned.
      while (null != (line = out.readLine()) && !line.startsWith(prefix)) {}
      return line;
    }
    finally {
      // This runs in finally, so the looping program is stopped even when reading fails.
      p.destroy();
    }
  }

  /**
   * Binds a free loopback port and closes it on return, so nothing listens on that number
   * afterwards unless another socket takes it.
   */
  private static int closedPort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @Test
  public void pingPrintsTimesAndErrors() throws Exception {
    // "[bad" cannot be resolved as a host, so its entry should read "error" while the other two
    // are timed.
    String line = firstLine("127.0.0.1=", Ping.class.getName(), "127.0.0.1", "localhost", "[bad");
    // The decimal separator may be a dot or a comma, depending on the locale the child process
    // formats with.
    assertTrue(line, line.matches("127\\.0\\.0\\.1=\\d+[.,]\\d\\d ms, localhost=\\d+[.,]\\d\\d ms, \\[bad=error"));
    // With no hosts given the program is expected to end with exit=1.
    assertTrue(run(null, Ping.class.getName()).endsWith("exit=1"));
  }

  @Test
  public void tcpPingTimesAnOpenPortAndNotAClosedOne() throws Exception {
    // The socket stays open for the whole try, so TCPPing can connect to it while it is timed.
    try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      String line = firstLine("127.0.0.1=", TCPPing.class.getName(),
          "127.0.0.1:" + open.getLocalPort(), "localhost:" + closedPort());
      assertTrue(line, line.matches("127\\.0\\.0\\.1=\\d+[.,]\\d\\d ms, localhost=n/a"));
    }
  }

  @Test
  public void httpPingPrintsStatusAndTimes() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler answers every path with status 200 and the 2-byte body "ok", matching the
    // declared length.
    server.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
    server.start();
    try {
      String url = "url=http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // c=2 makes two requests, so the output is two result lines plus the exit line.
      String[] out = run(null, HTTPPing.class.getName(), url, "timeout=500", "interval=100", "c=2").split("\n");
      assertEquals(3, out.length);
      for (int i = 0; i < 2; i++) {
        // Connection Time also allows E and a minus sign, so a very small value printed in
        // scientific notation still matches.
        assertTrue(out[i], out[i].matches("HTTPPing: \\{status: HTTP_OK, HTTP response: 200 \\(SUCCESS_OK\\), "
            + "Response time: [\\d.,]+ msec, Connection Time: [\\d.,E-]+ msec, URL: http://127.0.0.1:\\d+/\\}"));
      }
      assertEquals("exit=0", out[2]);
      // Without timeout and count, and with interval=50, the program is expected to fail with
      // exit=1.
      assertEquals("exit=1", run(null, HTTPPing.class.getName(), url, "interval=50"));
    }
    finally {
      // This runs in finally, so the server's port is released even when an assertion fails.
      server.stop(0);
    }
  }
}
