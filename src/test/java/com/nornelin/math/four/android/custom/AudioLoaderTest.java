/*
 * Runs AudioLoader against a local HTTP server on a free port and checks what its StreamCallback
 * receives. load runs the task synchronously, idles the main looper so the result callback
 * arrives, and then reads the stream as UTF-8, or returns null when onNoFile was called. The test
 * fetches a three-byte file and loads it again after the server has stopped, so only the cache can
 * supply it. It then asks for a local path that does not exist.
 */
package com.nornelin.math.four.android.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.callback.StreamCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {

    /** Runs the loader as playAudio does and returns the streamed text, or null for onNoFile. */
    private String load(String url) throws Exception {
        // One-element arrays let the anonymous callback store values that this method reads
        // afterwards.
        final FileInputStream[] got = new FileInputStream[1];
        final boolean[] noFile = new boolean[1];
        new AudioLoader(Globals.instance, new StreamCallback() {
            @Override public void onNoFile() { noFile[0] = true; }
            @Override public void onFile(FileInputStream result) { got[0] = result; }
        }).executeOnExecutor(Runnable::run, url);
        // The task's result is delivered through the main looper, so the callbacks run only once
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
        if (noFile[0]) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[256];
        for (int n; (n = got[0].read(b)) != -1; ) out.write(b, 0, n);
        got[0].close();
        return out.toString("UTF-8");
    }

    @Test public void aRemoteFileIsFetchedIntoTheCacheAndAMissingOneReportsNoFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/a.mp3", ex -> {
            // The declared length 3 matches the three bytes written.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("mp3".getBytes());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/a.mp3";
        try {
            assertEquals("mp3", load(url));
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the port bound.
            server.stop(0);
        }
        // The server is stopped, so this can only succeed from the file the first load cached.
        assertEquals("mp3", load(url));
        // A local path to a missing file yields onNoFile, so load returns null.
        assertNull(load(Globals.instance.getFilesDir() + "/unzipped/data/none.mp3"));
    }
}
