/*
 * Checks that a Response and an ErrorResponse, each serialised with toXML, served by a loopback
 * server and read by GetData, come back with their code, data, source and links, and that
 * dataAsTable turns either kind into a table. It also checks that a Response takes its ETag and
 * Last-Modified from data that implements those interfaces. Item is the test's data element: it is
 * tagged by its id and may have no date.
 */
package com.renletro.utils.http;

import com.renletro.utils.data.Table;
import com.renletro.utils.http.tasks.GetData;
import com.renletro.utils.microformats.Link;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResponseTest {

    @Test
    public void responsesTravelAsXML() throws Exception {
        Response sent = new Response(Code.SUCCESS_CREATED, "hello").source("src").addLink(new Link().href("/next").rel("next"));
        ErrorResponse failed = new ErrorResponse("broken", Code.CLIENT_ERROR_CONFLICT);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // /ok serves the created response and any other path serves the error; both go out as
            // UTF-8 XML with HTTP status 200.
            byte[] body = (ex.getRequestURI().getPath().equals("/ok") ? sent : failed).toXML().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            GetData get = new GetData(new URL(base + "/ok"));
            // call returns the HTTP status, 200, while got.code() is the code carried in the body,
            // 201.
            assertEquals(Code.SUCCESS_OK, get.call());
            Response got = get.getResponse();
            assertEquals(Code.SUCCESS_CREATED, got.code());
            assertEquals("hello", got.data());
            assertEquals("src", got.source());
            assertEquals("/next", got.links().get(0).href());
            assertEquals("next", got.links().get(0).rel());
            // Plain string data becomes one row whose first cell holds the string.
            Table table = got.dataAsTable();
            assertEquals(1, table.getRowCount());
            assertEquals("hello", table.getRow(0).getCell(0).getData());

            get = new GetData(new URL(base + "/failed"));
            get.call();
            got = get.getResponse();
            assertTrue(got instanceof ErrorResponse);
            assertEquals(Code.CLIENT_ERROR_CONFLICT, got.code());
            assertEquals("broken", ((ErrorResponse) got).error());
            table = got.dataAsTable();
            // The error's single row holds the code's name, its number 409 and the error text.
            assertEquals(Arrays.asList("CLIENT_ERROR_CONFLICT", 409, "broken"), Arrays.asList(
                    table.getRow(0).getCell(0).getData(), table.getRow(0).getCell(1).getData(), table.getRow(0).getCell(2).getData()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void validatorsComeFromTheData() {
        DateTime now = new DateTime();
        // The dates are two days ago, none, and now.
        List<Item> items = Arrays.asList(new Item(1, now.minusDays(2)), new Item(2, null), new Item(3, now));
        Response response = new Response(Code.SUCCESS_OK, items);
        assertEquals(ETag.Fnc.buildETag(items), response.getETag());
        // The result is the latest of the items' dates, now, even though item 2 has no date.
        assertEquals(now, response.getLastModified());
        // The response counts as modified since yesterday, but not since now itself.
        assertTrue(response.isModifiedSince(now.minusDays(1)));
        assertFalse(response.isModifiedSince(now));
        // Data that is not an ETag gives no tag, and without a date the response counts as
        // modified.
        assertNull(new Response(Code.SUCCESS_OK, "text").getETag());
        assertTrue(new Response(Code.SUCCESS_OK, "text").isModifiedSince(now));

        // an ErrorResponse only ever takes failure codes
        ErrorResponse error = new ErrorResponse("x", Code.CLIENT_ERROR_NOT_FOUND);
        // code(Code) reports whether the code was taken: a success code is refused and 404 stays,
        // while a server error is accepted and replaces it.
        assertFalse(error.code(Code.SUCCESS_OK));
        assertTrue(error.code(Code.SERVER_ERROR_INTERNAL));
        assertEquals(Code.SERVER_ERROR_INTERNAL, error.code());
    }

    static class Item implements ETag, LastModified {
        final int id;
        final DateTime modified;
        Item(int id, DateTime modified) { this.id = id; this.modified = modified; }
        public String getETag() { return ETag.Fnc.buildETag(this); }
        public void buildETag(DataOutput output) throws IOException { output.writeInt(id); }
        public DateTime getLastModified() { return modified; }
        public int getMaxAge() { return 7; }
        /**
         * An item with no date always counts as modified.
         */
        public boolean isModifiedSince(DateTime time) { return null == modified || modified.isAfter(time); }
    }
}
