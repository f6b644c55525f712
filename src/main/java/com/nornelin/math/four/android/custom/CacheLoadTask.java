/*
 * Reads a JSON array text file on a background thread, turns each element into a ContentInfo with
 * Gson, and hands the list to an EntryListCallback on the UI thread. Execute it with the file name
 * as its only parameter. doInBackground passes that name to loadEntries, and onPostExecute
 * forwards the returned list to the callback.
 */
package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.callback.EntryListCallback;
import com.nornelin.math.four.android.data.ContentInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// Load content from cache
public class CacheLoadTask extends AsyncTask {
    private Activity activity;
    private String logTag = "CacheSectionTask";
    private ArrayList<ContentInfo> entries = new ArrayList<ContentInfo>();

    // callback
    private EntryListCallback callback = null;

    // constructors
    public CacheLoadTask(Activity activity, EntryListCallback callback, boolean isSilent) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Returns an empty list when the file text is null. On a JSONException it logs and returns the
     * entries parsed before the failure, so a bad third element still leaves the first two.
     * Results build up in the entries field, not in a local list.
     */
    protected ArrayList<ContentInfo> loadEntries(String... params) {
        String fileName = params[0];
        String json = AppUtils.readTextFile(activity, fileName);
        Gson gson = new Gson();
        if (json != null) {
            try {
                Log.e(logTag, "Load tu may!");
                JSONArray sections = new JSONArray(json);
                for (int i = 0; i < sections.length(); i++) {
                    ContentInfo info = gson.fromJson(sections.get(i).toString(), ContentInfo.class);
                    entries.add(info);
                }
            } catch (JSONException e) {
                // JSON error
                Log.e(logTag, "Json parsing error: " + e.getMessage());
            }
        }
        return entries;
    }

    protected void deliverEntries(ArrayList<ContentInfo> entries) {
        callback.deliver(entries);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Callers use the raw type, so params arrives as an Object[] holding the file name.
        return loadEntries((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread, and callback must be non-null here.
        deliverEntries((ArrayList<ContentInfo>) result);
    }
}
