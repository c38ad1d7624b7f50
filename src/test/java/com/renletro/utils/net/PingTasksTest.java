/*
 * Exercises Ping, ThrottledPing, TCPPing, ThrottledTCPPing and HTTPPing against the loopback
 * address. A successful call returns a non-negative time and a true or live status, while a failed
 * one returns -1. Throttled pings called again within their one-hour throttle give back the
 * earlier result rather than a fresh probe. The HTTP test serves 200 on /ok and 404 elsewhere from
 * the JDK's built-in HttpServer.
 */
package com.renletro.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.concurrent.Throttle;
import com.renletro.utils.http.Code;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PingTasksTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Test
	public void pingsReachLoopbackAndReportFailures() throws Exception {
		Ping ping = new Ping("127.0.0.1", 1000);
		assertTrue(ping.call() >= 0);
		assertTrue(ping.status());
		// A timeout of -1 makes the ping fail, so the call returns -1 and the status is false.
		Ping bad = new Ping("127.0.0.1", -1);
		assertEquals(-1L, (long) bad.call());
		assertFalse(bad.status());

		ThrottledPing throttled = new ThrottledPing("127.0.0.1", 1000, new Throttle(1, TimeUnit.HOURS));
		long first = throttled.call();
		// The second call falls within the hour, so it returns the first time unchanged.
		assertEquals(first, (long) throttled.call());

		int closed;
		// Port 0 lets the system pick a free port, bound to loopback with a backlog of 5.
		try (ServerSocket server = new ServerSocket(0, 5, LOOPBACK)) {
			// TCPPing also accepts host and port as one host:port string.
			TCPPing tcp = new TCPPing("127.0.0.1:" + server.getLocalPort());
			assertTrue(tcp.call() >= 0);
			assertTrue(tcp.status());
			ThrottledTCPPing slow = new ThrottledTCPPing("127.0.0.1", server.getLocalPort(), 500, new Throttle(1, TimeUnit.HOURS));
			slow.call();
			closed = server.getLocalPort();
			server.close();
			// The server is already closed, but the throttle keeps the status from the earlier
			// call.
			slow.call();
			assertTrue("throttled: last known status", slow.status());
		}
		// Nothing listens on the freed port, so the connection is refused: the status is false and
		// it is not counted as a timeout.
		TCPPing refused = new TCPPing("127.0.0.1", closed, 500);
		refused.call();
		assertFalse(refused.status());
		assertFalse(refused.isTimedout());
	}

	@Test
	public void httpPingReadsCodesAndTimes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		// Every path gets the body pong, with status 200 for /ok and 404 otherwise.
		server.createContext("/", exchange -> {
			byte[] body = "pong".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			// One host and one port with two paths give two pings, ordered as the paths.
			List<HTTPPing> pings = HTTPPing.create(2000, new String[] { "127.0.0.1" }, new int[] { port }, new String[] { "ok", "missing" });
			HTTPPing ok = pings.get(0), missing = pings.get(1);
			assertEquals("http://127.0.0.1:" + port + "/ok", ok.getUrl());
			assertTrue(ok.call() >= 0);
			assertEquals(HTTPPing.Status.HTTP_OK, ok.getStatus());
			assertEquals(Code.SUCCESS_OK, ok.getResponseCode());
			assertTrue(ok.getConnectionTime() >= 0);
			missing.call();
			assertEquals(HTTPPing.Status.HTTP_ERROR, missing.getStatus());
			assertEquals(Code.CLIENT_ERROR_NOT_FOUND, missing.getResponseCode());
			// A 404 still shows a live server.
			assertTrue(missing.getStatus().isLive());
		} finally {
			server.stop(0);
		}
		// With the server stopped, the connection fails, giving a time of -1, CON_ERROR and no
		// response code.
		HTTPPing down = new HTTPPing("http://127.0.0.1:" + port + "/ok", 500);
		assertEquals(-1d, down.call(), 0);
		assertEquals(HTTPPing.Status.CON_ERROR, down.getStatus());
		assertEquals(Code.NOT_SET, down.getResponseCode());
		assertEquals(-1d, down.getResponseTime(), 0);
	}
}
