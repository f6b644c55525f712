/*
 * Posts an optional body to a URL on a background thread and streams the response into a file,
 * unzipping it when the server reports gzip. It reports percent progress when the length is known.
 * doInBackground calls download, onProgressUpdate forwards to updateProgress, and onPostExecute
 * hands the result to notifyResult, which turns it into a one-element array for the callback. A
 * null result means success; any other string describes the failure.
 */
package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.math.four.android.callback.StringArrayCallback;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FileDownloadTask extends AsyncTask<String, Integer, String>{

    private Context context;
    private File outputFile;
    private Activity activity;
    boolean append = false ;
    private StringArrayCallback callback;



    /**
     * Here context must be an Activity, because it is cast without a check.
     */
    public FileDownloadTask (Context context, StringArrayCallback callback, File outputFile, String loadingMessage, boolean append ){
        this.context = context;
        this.append = append;
        activity = (Activity)context;
        this.outputFile = outputFile;
        this.callback = callback ;
        Log.e("DownloadTask", "Constructor done");
    }

    public FileDownloadTask (StringArrayCallback callback, File outputFile, boolean append ){
        this.append = append;
        this.outputFile = outputFile;
        this.callback = callback ;
        Log.e("DownloadTask", "Constructor done");
    }

    public void setAppend (boolean append){
        // Does nothing.
    }

    /**
     * Expects two params: index 0 is the URL and index 1 is the request body or null. Fewer than
     * two raises an ArrayIndexOutOfBoundsException, because the reads come before the try block.
     */
    protected String download(String... sURL) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        String urlStr = sURL[0] ;
        String data = sURL[1] ;

        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The request says gzip is accepted; below, the body is unzipped only when
            // Content-Encoding says gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (data != null) {
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Writing the body before connect sends it, encoded as UTF-8, as the POST payload.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status ends the download before the output file is opened, and the
                // status line is returned as the error text.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            Log.e("DownloadTask", "fileLength "+fileLength);
            // download the file; -1 (no length given, e.g. a chunked answer) is read all the same
            if (fileLength >= -1) {
                // Get the Input stream
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    input = new BufferedInputStream(new GZIPInputStream(connection.getInputStream()));
                }
                else {
                    input = new BufferedInputStream(connection.getInputStream());
                }
                // Get the file output stream
                output = new FileOutputStream(outputFile, false);

                byte buffer[] = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        // On cancel the loop stops and returns null. AsyncTask then calls
                        // onCancelled instead of onPostExecute, so the callback is not told.
                        input.close();
                        return null;
                    }
                    // Percent is total*100/fileLength in long arithmetic, so 4096 of 8192 bytes
                    // gives 50, and large files do not overflow int.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(buffer, 0, count);
                }
            }
            else {
                return "file not found";
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or a read error, becomes the result as text,
            // which notifyResult reports as a failure.
            return e.toString();
        } finally {
            // Streams are closed and the connection is dropped on every path, including the early
            // returns above.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    protected void updateProgress (Integer... values){
        super.onProgressUpdate(values);

    }

    protected void notifyResult (String result){
        Log.e("DownloadTask", "Work Done! PostExecute");
        // A null result becomes {"done"} and any error text becomes {"null"}, so the callback
        // never sees the message itself.
        callback.deliver(result==null?new String[]{"done"}:new String[]{"null"});
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(String result) {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }


}
