/*
 * Downloads a remote resource into a file inside a cache directory and makes conditional requests
 * once a cached copy exists. The constructors check the directory and any supplied file and
 * install a five-minute throttle. isIfModifiedSinceRequest and getLastModifiedSince supply the
 * inputs for conditional requests. processResponse keeps the file on a not-modified reply, or
 * otherwise streams the body to disk as text or binary under a size cap. The cached field is the
 * shared state; it is replaced only after a write completes.
 */
package com.renletro.utils.http.tasks;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.concurrent.Throttle;
import com.renletro.utils.http.Code;
import com.renletro.utils.http.Headers;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLParserException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetAndCacheFile extends SimpleHttpRequestTask {

    /**
     * 300 seconds, passed to the Throttle in seconds.
     */
    private static final int DEFAULT_THROTTLE_IN_SECONDS = 5 * 60;
    private static final Logger logger = LogManager.getLogger(GetAndCacheFile.class);
    /**
     * Compared with bytes for binary bodies but with chars for text bodies.
     */
    private static final int MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024; // 10MB
    /**
     * The file most recently written or supplied by the caller. It stays null until then, which
     * keeps requests unconditional.
     */
    private File cached;
    private File cacheDir;

    public GetAndCacheFile(URL target, File cachedDir, File existing) {
        this(target, cachedDir);
        setFile(existing);
    }

    public GetAndCacheFile(URL target, File cachedDir) {
        super(target);
        // The directory must already exist and be readable and writable; otherwise construction
        // fails with RenletroRuntimeException and there is no fallback location.
        if (cachedDir.exists() && cachedDir.isDirectory() && cachedDir.canWrite() && cachedDir.canRead()) {
            cacheDir = cachedDir;
        }
        else {
            throw new RenletroRuntimeException("Invalid local storage location: " + cachedDir
                    + " unable to cache remote resources");
        }
        setThrottle(new Throttle(DEFAULT_THROTTLE_IN_SECONDS, TimeUnit.SECONDS));
    }

    public GetAndCacheFile setFile(File existing) {
        // The file must already exist and be readable and writable. Returns this so the call can
        // be chained.
        if (existing.exists() && existing.isFile() && existing.canWrite() && existing.canRead()) {
            cached = existing;
        }
        else {
            throw new RenletroRuntimeException("Invalid local cache file: " + existing
                    + " unable to synchronise this file with a remote resource");
        }
        return this;
    }

    public File getFile() {
        return cached;
    }

    @Override
    public Date getLastModifiedSince() {
        // Uses the cached file's modification time, raised to timestamp when that is later; for
        // example, a file at 10:00 and a timestamp of 11:00 gives 11:00. It returns null when
        // there is no cached file.
        if (null != cached) {
            Date latestDate = new Date(cached.lastModified());
            if (null != timestamp && latestDate.before(timestamp)) {
                latestDate = timestamp;
            }
            return latestDate;
        }
        return null;
    }

    @Override
    protected void processResponse(HttpURLConnection conn, InputStream inStream) throws XMLParserException, IOException {
        // On a not-modified reply the existing cached file is left untouched.
        if (getResponseCode() == Code.SUCCESS_NOT_MODIFIED_SINCE) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resource @ " + target + " unchanged since: " + DateFormatter.DEFAULT_DATETIME.format(timestamp));
            }
        }
        else {
            fetchAndCacheResource(conn, inStream);
            if (null == cached) {
                logger.error("Resource missing @ " + target);
            }
        }
    }

    @Override
    protected void processIOError(HttpURLConnection conn, IOException error, InputStream errorStream) {
        // TODO for now we do not process error streams from HTTP responses during file (resource) requests
        // as such we have no work to do to extract data from these
    }

    private void fetchAndCacheResource(HttpURLConnection conn, InputStream inStream) throws IOException {
        // The name comes from the URL, so repeated fetches of the same URL write over the same
        // file that cached may already point to.
        File localFile = createLocallyCachedFile();
        try {
            if (Headers.isText(conn)) {
                // The header charset decodes the body when one is present; otherwise the platform
                // default is used. FileWriter writes with the platform default charset.
                Charset charSet = Headers.getCharset(conn);
                if (null != charSet) {
                    storeFileAsText(new BufferedWriter(new FileWriter(localFile)), new BufferedReader(new InputStreamReader(
                            inStream, charSet)));
                }
                else {
                    storeFileAsText(new BufferedWriter(new FileWriter(localFile)), new BufferedReader(new InputStreamReader(
                            inStream)));
                }
            }
            else {
                storeFileAsBinary(new BufferedOutputStream(new FileOutputStream(localFile)), inStream);
            }
        }
        catch (IOException e) {
            // Removes the partial file. If that path was the cached copy, the reference is cleared
            // because the old content no longer exists.
            localFile.delete();
            if (localFile.equals(cached)) {
                cached = null;
            }
            throw e;
        }
        // cached is updated only after the write completes. A failed write removes the partial file
        // and keeps the previous file reference unless it was that same file.
        cached = localFile;
    }

    /**
     * The output is closed in finally even when the size limit throws. The input stream is not
     * closed here.
     */
    private void storeFileAsBinary(BufferedOutputStream output, InputStream input) throws IOException {
        int total = 0;
        int read = 0;
        byte[] buffer = new byte[1024];
        try {
            while (0 < (read = input.read(buffer))) {
                output.write(buffer, 0, read);
                total += read;
                // The limit is checked after each write, so a file can reach 10,485,760 bytes plus up
                // to one buffer (1,024 bytes) before the download is abandoned.
                if (total > MAX_FILE_SIZE_BYTES) {
                    logger.warn("HTTP response exceeded maximum allowed size: " + MAX_FILE_SIZE_BYTES + ", cancelling download");
                    throw new IOException("HTTP response exceeded maximum allowed size: " + MAX_FILE_SIZE_BYTES);
                }
            }
            output.flush();
        }
        finally {
            output.close();
        }
    }

    /**
     * The limit counts chars, so a text file's size on disk can exceed 10 MB when its characters
     * take more than one byte each.
     */
    private void storeFileAsText(Writer output, Reader input) throws IOException {
        int total = 0;
        int read = 0;
        char[] buffer = new char[1024];
        try {
            while (0 < (read = input.read(buffer))) {
                output.write(buffer, 0, read);
                total += read;
                if (total > MAX_FILE_SIZE_BYTES) {
                    logger.warn("HTTP response exceeded maximum allowed size: " + MAX_FILE_SIZE_BYTES + ", cancelling download");
                    throw new IOException("HTTP response exceeded maximum allowed size: " + MAX_FILE_SIZE_BYTES);
                }
            }
            output.flush();
        }
        finally {
            output.close();
        }
    }

    private File createLocallyCachedFile() throws IOException {
        String name = getFileName();
        File local = new File(cacheDir, name);
        // createNewFile returns false for an existing file, which is then reused. The file streams
        // opened afterwards truncate it, and the log message appears only when a new file is made.
        if (local.createNewFile() && logger.isInfoEnabled()) {
            logger.info("Created local file: " + local + " to cache remote resource: " + target);
        }
        return local;
    }

    /**
     * Retrieves a usable file name from the given resource.
     * 
     * @return a useful file name for this - will not be null but may be a hash code
     */
    public String getFileName() {
        String fileName = URIHelper.getLastSegment(target.toExternalForm());
        // Falls back to the decimal hash of the full URL when the last segment is missing, empty
        // or still contains '/'. A negative hash gives a name starting with '-'.
        if (null == fileName || 0 == fileName.length() || -1 != fileName.indexOf('/')) {
            fileName = Integer.toString(target.toExternalForm().hashCode());
        }
        return fileName;
    }

    @Override
    protected boolean isIfModifiedSinceRequest() {
        // The first fetch is unconditional; requests become conditional only once a cached file is
        // known.
        return null != cached;
    }

}
