/*
 * Runs the PingPing program through the shared run helper against one listening loopback socket
 * and one port that was just closed. The output must show a true result for the open target, then
 * a false result for the closed one, and end with exit=0.
 */
package com.renletro.utils.http;

import static com.renletro.utils.ProgramsTest.run;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class ProgramsTest {

  @Test
  public void pingPingChecksEachTarget() throws Exception {
    // The port is bound and then released by try-with-resources, so nothing is listening on it
    // when it is probed.
    int closed;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = s.getLocalPort();
    }
    try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      String out = run(null, PingPing.class.getName(), "127.0.0.1:" + open.getLocalPort(), "localhost:" + closed);
      // (?s) lets .* match across lines between the two results.
      assertTrue(out, out.matches("(?s)127\\.0\\.0\\.1:" + open.getLocalPort() + " returned: true in \\d+ msec\n"
          + ".*localhost:" + closed + " returned: false in \\d+ msec\nexit=0"));
    }
  }
}
