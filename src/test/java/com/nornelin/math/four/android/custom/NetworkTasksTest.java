/*
 * Runs GzipStringRequest, FileDownloadTask, VideoDownloadTask and VersionChecker against a real
 * HttpServer on the loopback address, started fresh before each test and stopped after it. /echo
 * answers with the request method and body, gzip-compressed, so a test sees both what was sent and
 * that it was unzipped. /missing answers 404 and /chunked answers without a length. The task
 * helpers run the work on the calling thread and drain the main looper to collect what the
 * callback got.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

/** The custom network helpers: gzip parsing, file download and form POST, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {
    /**
     * A fresh folder for each test, deleted afterwards, holding the downloaded files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Before public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the posted body back, gzip-encoded; /missing answers 404.
        server.createContext("/echo", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Reads the whole request body before answering, so the echo carries everything that
            // was posted.
            for (int n; (n = in.read(b)) != -1; ) body.write(b, 0, n);
            try {
                byte[] out = gzip(ex.getRequestMethod() + " " + body.toString("UTF-8"));
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                // An HttpHandler may only throw IOException, so the checked Exception from gzip is
                // wrapped.
                throw new RuntimeException(e);
            }
            ex.close();
        });
        // A length of -1 sends the 404 with no body at all.
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        // A chunked answer: no Content-Length.
        server.createContext("/chunked", ex -> {
            // A length of 0 makes the server use chunked transfer encoding, so the client gets no
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("clip".getBytes("UTF-8"));
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stopServer() {
        server.stop(0);
    }

    @Test public void gzipRequestParsesTheBodyToText() throws Exception {
        // Method 0 is Volley's GET; the listeners do nothing because only parseNetworkResponse and
        // getHeaders are called directly.
        GzipStringRequest request = new GzipStringRequest(0, base, null, r -> { }, e -> { });
        Response<String> ok = request.parseNetworkResponse(new NetworkResponse(gzip("{\"Name\":\"Toán\"}\n")));
        // The trailing newline of the decompressed text is not kept in the result.
        assertEquals("{\"Name\":\"Toán\"}", ok.result);
        assertEquals("gzip,deflate", request.getHeaders().get("Accept-Encoding"));
        Response<String> bad = request.parseNetworkResponse(new NetworkResponse("plain".getBytes()));
        // Bytes that are not gzip give an error response rather than a thrown exception.
        assertFalse(bad.isSuccess());
    }

    private String[] download(String url, File out) throws Exception {
        final String[][] got = new String[1][];
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        new FileDownloadTask(activity, r -> got[0] = r, out, url, false)
                .executeOnExecutor(Runnable::run, url, "sectionId=3");
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test public void fileDownloadWritesTheUnzippedBodyAndReportsFailure() throws Exception {
        File out = tmp.newFile();
        assertArrayEquals(new String[]{"done"}, download(base + "/echo", out));
        assertEquals("POST sectionId=3", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        // On an error status the callback gets a one-element array holding the text "null", not a
        // null array.
        assertArrayEquals(new String[]{"null"}, download(base + "/missing", tmp.newFile()));
    }

    private String[] video(String url, File dir, String name) {
        final String[][] got = new String[1][];
        new VideoDownloadTask(url, name, dir, r -> got[0] = r).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test public void bothDownloadsSaveAnAnswerWithoutALength() throws Exception {
        File out = tmp.newFile();
        assertArrayEquals(new String[]{"done"}, download(base + "/chunked", out));
        assertEquals("clip", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        File dir = tmp.newFolder();
        // The video task writes the named file inside dir.
        assertArrayEquals(new String[]{"done"}, video(base + "/chunked", dir, "a.mp4"));
        assertEquals("clip", new String(Files.readAllBytes(new File(dir, "a.mp4").toPath()), "UTF-8"));
    }

    @Test public void videoDownloadKeepsTheFileOnAnErrorStatus() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.mp4").toPath(), "old".getBytes("UTF-8"));
        assertArrayEquals(new String[]{"null"}, video(base + "/missing", dir, "a.mp4"));
        // A 404 leaves the file that was already there untouched.
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "a.mp4").toPath()), "UTF-8"));
    }

    @Test public void versionCheckerPostsTheFormAndReturnsTheText() {
        // The form string goes out as a POST body and the echoed text comes back; a 404 gives
        // null.
        assertEquals("POST a=1&b=2", new VersionChecker().check(base + "/echo", "a=1&b=2", 2));
        assertNull(new VersionChecker().check(base + "/missing", "a=1", 2));
    }
}
