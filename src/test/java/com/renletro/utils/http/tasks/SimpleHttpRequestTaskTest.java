/*
 * One loopback server, shared by both tests, records the method, Cookie header, content type and
 * body of each request in seen and answers by path. It serves an XHTML page with links, properties
 * as JSON, XML or plain text, an unknown content type, a 404, a reply delayed 800 ms, and by
 * default "done " plus the path. The tests drive the task classes against it and compare both what
 * each task returns and what the server recorded. seen holds only the latest request, so each
 * check of it has to follow its own request with no other request in between.
 */
package com.renletro.utils.http.tasks;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.mime.json.SimpleJsonPropertyMarshaler;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;
import com.renletro.utils.microformats.Link;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SimpleHttpRequestTaskTest {

    private static HttpServer server;
    private static String base;
    /** What the server saw last, by name: method, cookie, type, body */
    private static final Map<String, String> seen = new ConcurrentHashMap<>();

    @BeforeClass
    public static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SimpleHttpRequestTaskTest::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() { server.stop(0); }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        seen.put("method", ex.getRequestMethod());
        // get returns the list of Cookie values, and String.valueOf turns a missing header into
        // the text "null" rather than failing.
        seen.put("cookie", String.valueOf(ex.getRequestHeaders().get("Cookie")));
        seen.put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        // The body is read for every method before the reply, so a request with no body records an
        // empty string.
        seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        switch (path) {
            // The second link has no rel, yet the links test expects its href as well.
            case "/": reply(ex, 200, "application/xhtml+xml", "<html><head><link rel=\"next\" href=\"/a\"/>"
                    + "<link href=\"/b\"/></head></html>"); break;
            // The content type names the marshaler, which lets the client pick the same one to
            // read the body.
            case "/props.json": reply(ex, 200, Headers.createMarshalerContentType(new SimpleJsonPropertyMarshaler()),
                    "{\"a\":\"x\",\"b\":2}"); break;
            case "/props.xml": reply(ex, 200, "application/xml", new PropertySet(new Property<>("a", "x")).toXML()); break;
            case "/props.txt": reply(ex, 200, "text/plain", "a=x\nb=2\n"); break;
            case "/odd": reply(ex, 200, "application/x-odd", "?"); break;
            case "/plain": reply(ex, 200, "text/plain", "gone"); break;
            case "/missing": reply(ex, 404, "text/plain", "no"); break;
            // The 800 ms delay is longer than the 200 ms read timeout set in the timeout test; an
            // interrupt only cuts the wait short.
            case "/slow": try { Thread.sleep(800); } catch (InterruptedException e) { } reply(ex, 200, "text/plain", "late"); break;
            // POST gets 201 and every other method 200, with a charset named in the content type.
            default: reply(ex, "POST".equals(ex.getRequestMethod()) ? 201 : 200, "text/plain; charset=UTF-8", "done " + path);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // For HEAD the length goes into Content-Length by hand, and sendResponseHeaders gets -1,
        // meaning no body; that lets Head report a size, e.g. 10 for "done /text".
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(bytes); }
    }

    private URL url(String path) throws IOException { return new URL(base + path); }

    @Test
    public void requestsAgainstLocalServer() throws Exception {
        GetData get = new GetData(url("/text"));
        // Both cookies have to reach the server in the Cookie header.
        get.setCookies(new Property<>("a", "1"), new Property<>("b", "2"));
        assertEquals(Code.SUCCESS_OK, get.call());
        assertEquals("done /text", get.getResponse().data());
        assertTrue(seen.get("cookie"), seen.get("cookie").contains("a=1") && seen.get("cookie").contains("b=2"));

        // the marshaler named in the reply's content type reads the body
        GetData json = new GetData(url("/props.json"));
        assertEquals(Code.SUCCESS_OK, json.call());
        // The JSON body has been parsed into properties, whose toString gives [a=x, b=2].
        assertEquals("[a=x, b=2]", json.getResponse().data().toString());

        // The same property a=x must come out of JSON, XML and plain-text bodies alike.
        for (String name : new String[] {"/props.json", "/props.xml", "/props.txt"}) {
            GetProperties props = new GetProperties(url(name));
            assertEquals(name, Code.SUCCESS_OK, props.call());
            assertEquals(name, "x", props.getProperties().getProperty("a"));
        }

        // The handler only serves links at /, so finding /a and /b shows that GetIndex asked for
        // the root of the given address and not for /some/page.
        GetLinks links = new GetIndex(base + "/some/page");
        assertEquals(Code.SUCCESS_OK, links.call());
        Set<String> hrefs = new HashSet<>();
        for (Link l : links.getLinks()) hrefs.add(l.href());
        assertEquals(new HashSet<>(java.util.Arrays.asList("/a", "/b")), hrefs);

        Head head = new Head(url("/text"));
        assertEquals(Code.SUCCESS_OK, head.call());
        assertEquals("HEAD", seen.get("method"));
        assertEquals("text/plain", head.getMimeType());
        assertEquals("UTF-8", head.getCharset());
        assertEquals(10, head.getByteSize());

        // The PropertySet goes out as XML, and the server answers a POST with 201.
        PostData post = new PostData(url("/store"), new PropertySet(new Property<>("a", "x")));
        assertEquals(Code.SUCCESS_CREATED, post.call());
        assertTrue(seen.get("type"), seen.get("type").startsWith("application/xml"));
        assertTrue(seen.get("body"), seen.get("body").contains("<name>a</name>"));
        assertEquals("done /store", post.getResponse().data());

        // A plain string is sent as the body with a text/plain type.
        PutData put = new PutData(url("/store"), "plain text");
        assertEquals(Code.SUCCESS_OK, put.call());
        assertEquals("PUT", seen.get("method"));
        assertEquals("plain text", seen.get("body"));
        assertTrue(seen.get("type").startsWith("text/plain"));

        Delete delete = new Delete(url("/store"));
        assertEquals(Code.SUCCESS_OK, delete.call());
        assertEquals("DELETE", seen.get("method"));
        // Delete keeps the reply body as text, here the default "done /store".
        assertEquals("done /store", delete.getResponseBody());
    }

    @Test
    public void codesTimeoutsAndOddReplies() throws Exception {
        assertEquals(Code.CLIENT_ERROR_NOT_FOUND, new GetData(url("/missing")).call());
        // a reply of a content type PostData does not know is not text: no response, no failure
        PostData post = new PostData(url("/odd"), "x");
        assertEquals(Code.SUCCESS_OK, post.call());
        assertNull(post.getResponse());
        // text with no charset named is read as UTF-8
        Delete delete = new Delete(url("/plain"));
        assertEquals(Code.SUCCESS_OK, delete.call());
        assertEquals("gone", delete.getResponseBody());

        GetData slow = new GetData(url("/slow"));
        // The 200 ms timeout runs out before the 800 ms reply, and call reports this as
        // SERVER_ERROR_INTERNAL rather than throwing.
        slow.setReadTimeOut(200);
        assertEquals(Code.SERVER_ERROR_INTERNAL, slow.call());
    }
}
