/*
 * Serves CSV text and a small Excel workbook built at startup from a loopback server that honours
 * If-Modified-Since. The tests check that GetAndCacheFile stores the download, is held back by its
 * default throttle, asks conditionally once the throttle is opened, and downloads again only after
 * the content changes; they also check CSVConfiguration and ExcelConfiguration reading from URL
 * sources. The text, modified time and counters are static and shared between the server's handler
 * and the tests, which change text and modified to stand for an update on the server.
 */
package com.renletro.utils.http.tasks;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.concurrent.Throttle;
import com.renletro.utils.csv.CSVConfiguration;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.excel.ExcelConfiguration;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class GetAndCacheFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HttpServer server;
    private static String base;
    /**
     * volatile, so that the handler thread sees the new text and time the test writes.
     */
    private static volatile String text = "a,b\n1,2\n";
    /**
     * One hour (3,600,000 ms) in the past, so a conditional request made after the first download
     * finds nothing newer.
     */
    private static volatile long modified = System.currentTimeMillis() - 3600000L;
    private static byte[] excel;
    /**
     * fetched counts full 200 replies; unchanged counts 304 replies.
     */
    private static final AtomicInteger fetched = new AtomicInteger(), unchanged = new AtomicInteger();

    /**
     * The HTTP date layout in GMT with US day and month names. A new instance is made for each
     * call because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat http() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    @BeforeClass
    public static void start() throws IOException {
        // Three rows of two string cells, a header row and then two data rows, written to bytes in
        // memory.
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("data");
            String[][] cells = {{"name", "count"}, {"Derry", "4"}, {"Omagh", "7"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) row.createCell(c).setCellValue(cells[r][c]);
            }
            book.write(out);
            excel = out.toByteArray();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", GetAndCacheFileTest::handle);
        server.start();
        // The nanoTime suffix gives each run file names that no other run used.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/h10-" + System.nanoTime();
    }

    @AfterClass
    public static void stop() { server.stop(0); }

    private static void handle(HttpExchange ex) throws IOException {
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            // HTTP dates hold whole seconds, so the parsed time loses the milliseconds of
            // modified; adding 999 ms keeps a time in the same second unchanged, e.g. modified
            // ...1234567 is sent as ...1234000, and 1234000 + 999 = 1234999 >= 1234567 gives 304.
            if (null != since && modified <= http().parse(since).getTime() + 999) {
                unchanged.incrementAndGet();
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
        } catch (java.text.ParseException e) { throw new IOException(e); }
        fetched.incrementAndGet();
        // Paths ending in .xls get the workbook bytes; any other path gets the current CSV text.
        boolean xls = ex.getRequestURI().getPath().endsWith(".xls");
        byte[] body = xls ? excel : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", xls ? "application/vnd.ms-excel" : "text/csv; charset=UTF-8");
        ex.getResponseHeaders().set("Last-Modified", http().format(new Date(modified)));
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Test
    public void fetchesOnceThenOnlyWhenChanged() throws Exception {
        fetched.set(0);
        File dir = tmp.newFolder();
        GetAndCacheFile task = new GetAndCacheFile(new URL(base + "-data.csv"), dir);
        task.run();
        task.run(); // throttled: not even asked again
        assertEquals(1, fetched.get());
        assertEquals(new File(dir, task.getFileName()), task.getFile());
        assertTrue(task.getFileName().endsWith("-data.csv"));
        assertEquals(text, new String(Files.readAllBytes(task.getFile().toPath()), StandardCharsets.UTF_8));

        // With ALLOW_ALL the third run does go out, but it asks conditionally and gets 304, so
        // fetched stays 1 and the stored file is kept.
        task.setThrottle(Throttle.ALLOW_ALL);
        task.run();
        assertEquals(1, fetched.get());
        assertEquals(1, unchanged.get());

        text = "a,b\n3,4\n";
        // A minute ahead, so the date of the earlier reply is older and the next conditional
        // request gets the full new body.
        modified = System.currentTimeMillis() + 60000L;
        task.run();
        assertEquals(2, fetched.get());
        assertEquals(text, new String(Files.readAllBytes(task.getFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void csvAndExcelSourcesFromURLs() throws Exception {
        CSVConfiguration csv = new CSVConfiguration();
        csv.setCSVSource(base + ".csv");
        csv.setHeader(true);
        List<File> files = csv.listCSVFiles();
        try {
            // The CSV is downloaded into the system tmp directory under the last path segment of
            // the URL.
            assertEquals(Arrays.asList(new File(SystemContext.getTmpDir(), base.substring(base.lastIndexOf('/') + 1) + ".csv")), files);
            assertEquals(Arrays.asList("a", "b"), csv.listCSVHeaders());
        } finally {
            for (File f : files) f.delete();
        }

        ExcelConfiguration xls = new ExcelConfiguration();
        xls.setProperty(ExcelConfiguration.OPTION_SOURCE, base + ".xls");
        xls.setProperty(ExcelConfiguration.OPTION_HEADER_START, "A1");
        xls.setProperty(ExcelConfiguration.OPTION_DATA_START, "A2");
        xls.setExcelName("remote");
        try {
            // unmarshal downloads the workbook; with headers from A1 and data from A2, the two
            // town rows become the table's rows.
            Table table = new ExcelTableMarshaler(xls).unmarshal();
            assertEquals(Arrays.asList("name", "count"), xls.listColumnHeaders());
            assertEquals(2, table.getRowCount());
            assertEquals("Omagh", table.getRow(1).getCell(0).getData());
        } finally {
            for (File f : xls.listExcelFiles()) f.delete();
        }
    }
}
