/*
 * Starts a loopback server that answers 204 only when the Authorization header equals the Basic
 * value expected for the path, and 401 otherwise. A properties file written to a temporary folder
 * is loaded through the resource finder into a CredentialsConfiguration. GetData requests are then
 * sent for two host names and three paths, and each must carry exactly the credentials of the most
 * specific matching URL pattern, or none at all.
 */
package com.renletro.utils.http;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.http.tasks.GetData;
import com.renletro.utils.io.ResourceFinder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CredentialsConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void basicAuthorisationFromPropertiesFile() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // the most specific area's user, and none at all for the open area
            String user = path.startsWith("/open") ? null : path.startsWith("/secure/admin") ? "ann:pw2" : "jo:s3cret";
            // For jo:s3cret the expected value is "Basic " plus the base64 of the UTF-8 bytes; in
            // the open area it is null, and Objects.equals then passes only when the request has
            // no Authorization header.
            String expected = null == user ? null : "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
            ex.sendResponseHeaders(java.util.Objects.equals(expected, ex.getRequestHeaders().getFirst("Authorization")) ? 204 : 401, -1);
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            File dir = tmp.newFolder();
            Files.write(new File(dir, CredentialsConfiguration.OPTION_FILE).toPath(), ("authorisation.h10test.url=http://localhost:"
                    + port + "/secure/*\nauthorisation.h10test.username=jo\nauthorisation.h10test.password=s3cret\n"
                    + "authorisation.h10admin.url=http://127.0.0.1:" + port + "/secure/admin/*\nauthorisation.h10admin.username=ann\n"
                    + "authorisation.h10admin.password=pw2\nauthorisation.h10admin.scheme=Basic\n")
                    .getBytes(StandardCharsets.UTF_8));
            CredentialsConfiguration creds;
            // The priority directory is only in place while the configuration loads, and the
            // finally removes it even when loading fails.
            ResourceFinder.addPriorityResourceDir(dir);
            try {
                creds = new CredentialsConfiguration(SystemContext.get().loadConfiguration(CredentialsConfiguration.OPTION_BASE));
            } finally {
                ResourceFinder.removePriorityResourceDir(dir);
            }
            for (String host : new String[] {"localhost", "127.0.0.1"}) {
                for (String path : new String[] {"/secure/data", "/secure/admin/data", "/open/data"}) {
                    GetData get = new GetData(new URL("http://" + host + ":" + port + path));
                    get.setCredentials(creds);
                    // The message host + path identifies which combination failed.
                    assertEquals(host + path, Code.SUCCESS_NO_CONTENT, get.call());
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
