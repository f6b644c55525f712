/*
 * Shows the signed-in course's video sections in a pull-to-refresh list and opens a tapped entry
 * in VideoActivity. When onCreate finds no preloaded sections, loadVideos starts a CacheLoadTask
 * on a per-course file with this activity as callback. deliver shows a non-empty list, or falls
 * back to fetchSections for a null or empty one. fetchSections requests the sections from the API,
 * writes the raw response to that same file and refills the list. Both paths clear and refill one
 * list object that the adapter also holds. The loading flag blocks overlapping refreshes and item
 * taps while a load is running.
 */
package com.nornelin.math.four.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.callback.EntryListCallback;
import com.nornelin.math.four.android.custom.CacheLoadTask;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.custom.ToastHelper;
import com.nornelin.math.four.android.data.ContentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLibraryActivity extends AppCompatActivity implements EntryListCallback {
    private final String logTag = "VideoLib";
    private int courseId;
    private SwipeRefreshLayout swipeRefresh;

    private ListView videoList;
    private TextView warningText;
    /**
     * The list the adapter renders. It is refilled in place rather than reassigned, so the
     * adapter's reference stays current; onCreate may point it at Globals.videoSections first.
     */
    private ArrayList<ContentInfo> videos = new ArrayList<>();
    /**
     * True from the start of a cache load or network fetch until its result is handled; onRefresh
     * and item clicks check it.
     */
    private boolean loading = false;
    private Gson gson = new Gson();

    protected VideoAdapter adapter;
    public ToastHelper loadingView;
    /**
     * Holds this activity for the anonymous Volley listeners, where "this" would mean the
     * listener.
     */
    private VideoLibraryActivity activity;

    /**
     * Error messages get the red background and others get web_color, and then the text is shown
     * through the shared ToastHelper.
     */
    public void showStatus(String text, boolean error) {
        loadingView.setBackgroundColor(error ? R.color.red : R.color.web_color);
        loadingView.show(text);
    }

    /**
     * A non-empty list replaces the current entries and stops the spinner. A null or empty one
     * starts a network fetch and leaves the spinner running and loading set until that fetch's
     * listener clears them.
     */
    @Override
    public void deliver(ArrayList<ContentInfo> videos) {
        Log.e(logTag, "VideoCache " + courseId);

        if (videos != null && videos.size() > 0) {
            this.videos.clear();
            this.videos.addAll(videos);
            // Only the first non-empty delivery creates the adapter; later ones just notify it
            // because it shares the same list object.
            if (adapter == null) {
                adapter = new VideoAdapter(this, this.videos);
                videoList.setAdapter(adapter);
            }
            else {
                // runOnUiThread makes the notify run on the main thread whichever thread called
                // deliver.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            videoList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            loading = false;
            swipeRefresh.setRefreshing(false);
        }
        else {
            fetchSections();
            swipeRefresh.setRefreshing(true);
            loading = true;
        }
    }

    /**
     * position indexes the shared videos list, and the whole ContentInfo goes in the "video"
     * extra, which putExtra accepts only for Serializable or Parcelable types.
     */
    public void openVideo(int position) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("video", videos.get(position));
        startActivity(intent);
    }

    /**
     * getSupportActionBar may return null, so any exception is logged and swallowed and the screen
     * still opens, just without the up button set up.
     */
    public void setupActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0.0F);
        }
        catch(Exception e) {
            Log.e(logTag + "Exception", e.toString());
        }
    }

    public void loadVideos() {
        swipeRefresh.setRefreshing(true);
        // The file name joins a fixed prefix with the course id; for example course 7 gives
        // "video_math_four7.json", the same name fetchSections writes to. The thread-pool executor
        // lets this task run in parallel with other AsyncTasks.
        new CacheLoadTask(this, this, Globals.isNetworkAvailable())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "video_math_four" + courseId + ".json");
        loading = true;
    }

    /**
     * The same params map is appended to the URL as a query string and also handed to the request.
     */
    public void fetchSections() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getMessage());
        params.put("courseId", courseId + "");
        params.put("type", "Video");
        params.put("appId", "com.nornelin.math.four.android");
        String sectionsUrl = AppUtils.appendQueryParams("https://apis.mathcourses.example/v1/courses/sections", params);
        Log.e(logTag, sectionsUrl);
        GzipStringRequest videoRequest = new GzipStringRequest(Request.Method.GET, sectionsUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(logTag, response);
                ArrayList<ContentInfo> sections = new ArrayList<>();
                // On an empty body, existing entries stay on screen with a red status toast; with
                // nothing loaded yet, the warning text takes the list's place.
                if (response == null || response.isEmpty()) {
                    if (videos.size() > 0) {
                        showStatus("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                    }
                    else {
                        warningText.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                        warningText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // The raw response is saved under the cache name before parsing, so the next
                    // cache load reads exactly what the server sent.
                    AppUtils.saveTextToFile(activity, response, "video_math_four" + courseId + ".json");
                    sections = gson.fromJson(response, new TypeToken<List<ContentInfo>>(){}.getType());

                    // A non-empty result replaces the entries in place; an empty array shows the
                    // empty-course notice and leaves the old entries as they were.
                    if (sections.size() > 0) {
                        videos.clear();
                        videos.addAll(sections);
                        if (adapter == null) {
                            adapter = new VideoAdapter(activity, videos);
                            videoList.setAdapter(adapter);
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    // Hides the "updating" toast that onRefresh showed.
                                    loadingView.hide();
                                }
                            });
                        }
                        videoList.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
                    }
                    else {
                        warningText.setText("Khoá này chưa có video nào");
                        warningText.setVisibility(View.VISIBLE);
                    }
                }
                // Every outcome of a successful response clears loading and the spinner, so
                // another refresh can start.
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            // Handles failures the same way as an empty body: a toast if entries are shown, the
            // warning text otherwise.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (videos.size() > 0) {
                    showStatus("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                }
                else {
                    warningText.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                    warningText.setVisibility(View.VISIBLE);
                }
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        });
        // Turns off Volley's own HTTP cache; the JSON file written above is the only cache.
        videoRequest.setShouldCache(false);
        Globals.requestQueue.add(videoRequest);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library);
        setTitle(R.string.nav_video_string);
        setupActionBar();
        activity = this;
        getIntent();

        // When Globals.videoSections exists, this list is that same object, so later clear and
        // addAll calls also change the global list.
        videos = Globals.videoSections != null ? Globals.videoSections : new ArrayList<ContentInfo>();
        // courseId comes from the global profile, which must already be set when this screen
        // opens.
        courseId = Globals.profile.getCourseId();
        Log.e(logTag, "Globals.profile.getCourseId()" + Globals.profile.getCourseId());

        loadingView = new ToastHelper(this, Toast.LENGTH_SHORT);

        videoList = (ListView) findViewById(R.id.video_list);
        warningText = (TextView) findViewById(R.id.videos_warnning_text);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_videolibrary_swipe);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, android.R.color.holo_red_light, R.color.speakerColor);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        // Ignored while a load is running. Otherwise it hides the warning, shows a status toast
        // and calls fetchSections after 500 ms, so a pull always goes to the network and never to
        // the file cache.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    loading = true;
                    warningText.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(true);
                    showStatus("Cập nhật thư viện video", false);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            fetchSections();
                        }
                    }, 500);
                }
            }
        });

        // A preloaded non-empty list is shown at once with no loading; otherwise the
        // cache-then-network path starts.
        if (videos != null && videos.size() > 0) {
            if (adapter == null) {
                adapter = new VideoAdapter(this, videos);
                videoList.setAdapter(adapter);
            }
        }
        else {
            loadVideos();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renders the activity's list object directly, so clearing and refilling that list followed by
     * a notify redraws the rows.
     */
    public class VideoAdapter extends BaseAdapter {
        private VideoLibraryActivity activity;
        private LayoutInflater inflater=null;
        private ArrayList<ContentInfo> videos;

        VideoAdapter(VideoLibraryActivity context, ArrayList<ContentInfo> videos) {
            this.activity = context;
            this.videos = videos;
            this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns 0 for an empty list, which is the same as size(); nothing here is filtered.
         */
        public int getCount() {
            if (videos.size() <= 0)
                return 0;
            return videos.size();
        }

        /**
         * Returns the position as an Integer, not the ContentInfo entry.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated and its child views cached in a ViewHolder tag; a recycled
            // row reuses the tag and skips the lookups.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.video_list_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.video_item_name);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_item_image);
                convertView.setTag(holder);
            }
            else {
                holder=(ViewHolder)convertView.getTag();
            }

            if (videos.size() > 0) {
                ContentInfo video = videos.get(position);
                // Name carries the display name, with any "VIDEO:" marker stripped.
                holder.title.setText(video.getName().replace("VIDEO:", "").trim());

                try {
                    // The title field holds JSON metadata. PosterUrl is preferred for the
                    // thumbnail, falling back to image; a title that isn't JSON leaves the
                    // thumbnail unloaded.
                    JSONObject metadata = new JSONObject(video.getTitle());
                    // Uses the object's PosterUrl when present, otherwise the entry's image field.
                    String imgUrl = metadata.has("PosterUrl") ? metadata.getString("PosterUrl") : video.image;
                    AppUtils.loadCircleImage(activity, holder.thumbnail, imgUrl, R.drawable.image_loading_bg);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                // A new listener is attached on each bind so a recycled row opens the entry it now
                // shows, not the one it was first built for.
                convertView.setOnClickListener(new ItemClickListener(position));
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView title;
            private ImageView thumbnail;
        }

        private class ItemClickListener implements View.OnClickListener {
            private int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // Taps are ignored while loading is set, so no index is read from the list while a
                // load is replacing it.
                if (!loading) {
                    activity.openVideo(position);
                }
            }
        };
    }
}
