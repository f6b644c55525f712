/*
 * Runs as an AsyncTask. doInBackground turns the path or URL into an open FileInputStream off the
 * main thread, and onPostExecute hands it to the StreamCallback on the main thread. The callback
 * then owns the stream and must close it. Every failure is logged and turned into a null result,
 * so callers only ever see onFile or onNoFile. A cancelled task never reaches the callback, and
 * onCancelled closes any stream it had opened.
 */
package com.nornelin.math.four.android.custom;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.callback.StreamCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Opens an audio file for playback. params[0] is a local path, opened as it is, or an http(s) URL,
 * which is fetched into the disk cache (Globals.getDiskCache) on first use and opened from there.
 * The stream goes to onFile; a missing file or a failed fetch gives onNoFile.
 */
public class AudioLoader extends AsyncTask<String, Void, FileInputStream> {
    private Context context;
    private StreamCallback callback;

    public AudioLoader(Context context, StreamCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected FileInputStream doInBackground(String... params) {
        String url = params[0];
        try {
            // Anything not starting with "http" is a local path, so both http and https go to the
            // network. A missing local file gives null without a log line.
            if (!url.startsWith("http")) {
                File file = new File(url);
                return file.exists() ? new FileInputStream(file) : null;
            }
            // The MD5 of the URL, as 32 lowercase hex digits zero-padded by %032x, gives a
            // fixed-length key. The URL itself could hold characters unfit for a key.
            String key = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
            DiskLruCache cache = Globals.getDiskCache(context);
            try {
                DiskLruCache.Snapshot snapshot = cache.get(key);
                // On a cache miss the file is downloaded once, then read back through a new
                // snapshot. A hit and a miss therefore return the same kind of stream.
                if (snapshot == null) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200 gives null and creates no cache entry.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    DiskLruCache.Editor editor = cache.edit(key);
                    try (InputStream in = connection.getInputStream(); OutputStream out = editor.newOutputStream(0)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    } catch (IOException e) {
                        // Abort drops the partial entry, so a broken download is never served
                        // later. Rethrowing sends control to the outer catch, which logs and
                        // returns null.
                        editor.abort();
                        throw e;
                    }
                    editor.commit();
                    snapshot = cache.get(key);
                }
                // The cache hands out plain file streams, which MediaPlayer plays by descriptor.
                return snapshot == null ? null : (FileInputStream) snapshot.getInputStream(0);
            } finally {
                cache.close();
            }
        } catch (Exception e) {
            Log.e("AudioLoader", "Can't load " + url + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileInputStream result) {
        // A null result covers every failure path above.
        if (result != null) {
            callback.onFile(result);
        } else {
            callback.onNoFile();
        }
    }

    @Override
    protected void onCancelled(FileInputStream result) {
        // The callback is skipped on cancel, so this is the only place a stream opened before
        // cancelling gets closed.
        if (result != null) {
            try {
                result.close();
            } catch (IOException ignored) {
            }
        }
    }
}
