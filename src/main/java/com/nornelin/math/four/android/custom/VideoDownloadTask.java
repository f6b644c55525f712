package com.nornelin.math.four.android.custom;

import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.math.four.android.callback.StringArrayCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<Void, Long, String> {
    private String url="";
    private String fileName="";
    File directory=null;
    File file=null;
    private StringArrayCallback callback;

    public VideoDownloadTask(String url, String fileName, File directory, StringArrayCallback callback) {
        this.directory=directory;
        this.url=url;
        this.fileName=fileName;
        this.callback = callback;
    }

    protected String download(Void... params) {
        try {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();
            // A non-200 status fails the download before any file is written.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("DownloadingTask", "Server returned HTTP " + c.getResponseCode()
                        + " " + c.getResponseMessage());
                return null;
            }
            int fileLength = c.getContentLength();
            Log.e("DownloadingTask", "fileLength " + fileLength);
            // download the file; -1 (no length given, e.g. a chunked answer) is read all the same
            if (fileLength < -1) {
                return null;
            }
            if (!directory.exists()) {
                // mkdir creates only the last directory level.
                directory.mkdir();
                Log.e("DownloadingTask", "Directory Created.");
            }
            // The body goes to a ".part" file that takes fileName only once it is complete.
            file = new File(directory, fileName + ".part");
            if (!file.exists()) {
                file.createNewFile();
                Log.e("DownloadingTask", "File Created");
            }

            // Opening the stream truncates an existing file of the same name.
            // The body comes from a second request made by u.openStream(). c supplies only the
            // status and the length. Both streams are closed on a failure too.
            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = new BufferedInputStream(u.openStream())) {

                byte[] buffer = new byte[2048];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }

            Log.e("DownloadingTask", "Download Length "+file.length());
            return file.renameTo(new File(directory, fileName)) ? "ok" : null;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The partial file is deleted. A null result is delivered as "null".
            if (file != null) file.delete();
            file=null;
            Log.e("DownloadingTask", "Download Error Exception " + e.getMessage());
            return null;
        }

    }

    protected void notifyResult (String result){
        Log.e("DownloadTask", "Work Done! PostExecute: "+ result);
        callback.deliver(result!=null?new String[]{"done"}:new String[]{"null"});
    }

    protected void updateProgress (Long...values){
        super.onProgressUpdate(values);


        // values must hold at least one element.
        Log.e("DownloadingTask", "video downloading... "+values[0]);

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(String result) {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        updateProgress(values);
    }

}
