/*
 * Shows a course leaderboard of point wallets, with the signed-in user's own wallet added when the
 * server's list leaves it out. If no profile is in memory, onCreate reads the saved profile and
 * token JSON files; a missing or expired token clears user data and goes to FirstActivity.
 * checkLoginAndLoad gates fetchScores on the token. fetchScores requests wallets of type Point
 * with sort set to Balance and merges in the user's wallet from Globals.getWallets(). It refills a
 * list that ScoreAdapter shares and sets ownScoreAppended, which the adapter reads to mark an
 * appended row. The warning text doubles as a tap-to-retry control.
 */
package com.nornelin.math.four.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.custom.GzipStringRequest;
import com.nornelin.math.four.android.data.Achievement;
import com.nornelin.math.four.android.data.ResultInfo;
import com.nornelin.math.four.android.data.SettingsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WalletActivity extends AppCompatActivity {
    private static final String TAG = WalletActivity.class.getSimpleName();

    /**
     * Holds this activity for anonymous listeners, where "this" would mean the listener.
     */
    private WalletActivity activity;

    private int page;
    /**
     * Shared with ScoreAdapter and refilled in place on each response.
     */
    private ArrayList<Achievement> scores;
    private ListView scoreList;
    private ScoreAdapter adapter;
    private TextView warningText;
	private ProgressBar progressBar;
    /**
     * True when the last row is the user's own wallet added here rather than returned by the
     * server; reset on every successful response.
     */
    private boolean ownScoreAppended;

    /**
     * Does nothing if the activity is null or destroyed or the view is null, since Glide rejects a
     * destroyed activity. Otherwise it loads the URL with resId as placeholder, a center crop and
     * full disk caching.
     */
    public static void loadAvatar(final Activity activity, ImageView imageView, String url, int resId) {
        if (activity != null && !activity.isDestroyed() && imageView != null) {
            Glide.with(activity).load(url).placeholder(resId).diskCacheStrategy(DiskCacheStrategy.ALL).animate(R.anim.fast_fade_in).centerCrop().dontAnimate().into(imageView);
        }
    }

    /**
     * getSupportActionBar may return null, so any exception is logged and the screen opens without
     * the up button set up.
     */
    public void setupActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0.0F);
        }
        catch(Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }

    /**
     * A valid token leads straight to the fetch. An expired one clears stored user data and
     * replaces this screen with FirstActivity.
     */
    public void checkLoginAndLoad() {
        if (!Globals.isTokenExpired()) {
            fetchScores();
        }
        else {
            Globals.clearUserData();
            openFirstActivity();
        }
    }

    /**
     * finish() removes this screen so Back from FirstActivity does not return to it.
     */
    public void openFirstActivity() {
        Intent intent = new Intent(this, FirstActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        closeWallet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        Intent intent = getIntent();
        // Course 13 is the default when the extra is missing; the value is used only to pick the
        // title.
        int courseId = intent.getIntExtra("courseId", 13);
        setupActionBar();
        activity = this;
        page = 1;

        // This calls the override below, which reads the argument as a course id rather than a
        // string resource.
        setTitle(courseId);

        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setDuration(1000);

        scoreList = (ListView) findViewById(R.id.score_board_list);
        warningText = (TextView) findViewById(R.id.wallet_warnning_text);
		progressBar = (ProgressBar) findViewById(R.id.score_board_progress);

        // The warning text doubles as a retry button: it hides itself, shows the progress bar and
        // reruns the login check after 500 ms.
        warningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginAndLoad();
                    }
                }, 500);
            }
        });

        Gson gson = new Gson();
        // Restores the profile and token from their saved JSON files only when no profile is in
        // memory; a profile already loaded skips this block.
        if (Globals.profile == null) {
            String profileString = AppUtils.readTextFile(this, "profile_math_four.json");
            SettingsInfo profile = gson.fromJson(profileString, SettingsInfo.class);
            if (profile != null) {
                Globals.profile = profile;

                if (Globals.profile.getAvatar() != null) {
                    Globals.profile.getAvatar();
                }

                String tokenString = AppUtils.readTextFile(this, "token_math_four.json");
                Globals.token = gson.fromJson(tokenString, ResultInfo.class);

                // A missing or expired token sends the user to FirstActivity, and the return skips
                // the fetch below.
                if (Globals.token == null || Globals.isTokenExpired()) {
                    Globals.clearUserData();
                    openFirstActivity();
                    return;
                }
            }
        }

        // The list is created before the first fetch so the adapter always wraps a real list.
        scores = new ArrayList<>();
        checkLoginAndLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeWallet();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void closeWallet() {
        finish();
    }

    /**
     * Builds the query from the profile's course id, type Point, sort Balance and the app id, and
     * passes the same map to the request. No token goes in the params; checkLoginAndLoad checks
     * the token before calling this.
     */
    public void fetchScores() {
        HashMap<String, String> params = new HashMap<>();
        params.put("courseId", Globals.profile.getCourseId() + "");
        params.put("type", "Point");
        params.put("sort", "Balance");
        params.put("appId", "com.nornelin.math.four.android");
        String scoresUrl = AppUtils.appendQueryParams("https://apis.mathcourses.example/v1/courses/wallets", params);
        Log.e(TAG, scoresUrl);
        GzipStringRequest scoresRequest = new GzipStringRequest(Request.Method.GET, scoresUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response == null || response.isEmpty()) {
                    warningText.setVisibility(View.VISIBLE);
                }
                else {
                    Gson gson = new Gson();
                    ArrayList<Achievement> items = gson.fromJson(response, new TypeToken<List<Achievement>>(){}.getType());

					Achievement myScore = null;
					// Looks through the user's own wallets for a Point wallet of the current
					// course; if several match, the last one wins.
					ArrayList<Achievement> userWallets = Globals.getWallets();
					if (userWallets != null && userWallets.size() > 0) {
						for (Achievement wallet: userWallets) {
							if (wallet.getType().equals("Point") && wallet.getCourseId() == Globals.profile.getCourseId()) {
							    Log.e(TAG, gson.toJson(wallet));
								myScore = wallet;
							}
						}
					}

					ownScoreAppended = false;
					if (myScore != null) {
						boolean exist = false;
						// The user's wallet is appended only when no returned entry has both the
						// same user id and course id. For example, a top-10 reply without the user
						// becomes 11 rows, with the flag set.
						for (Achievement score: items) {
							if (score.getUserId() == myScore.getUserId() && score.getCourseId() == myScore.getCourseId()) {
								exist = true;
							}
						}

						if (!exist) {
							items.add(myScore);
							ownScoreAppended = true;
						}
					}

                    // Refilled in place so the adapter, which holds this same list, sees the new
                    // rows after the notify.
                    scores.clear();
                    scores.addAll(items);

                    if (adapter == null) {
                        adapter = new ScoreAdapter(scores, activity);
                        scoreList.setAdapter(adapter);
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }

                    scoreList.setVisibility(View.VISIBLE);
                }

				// The progress bar is hidden after both an empty and a parsed response.
				progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showVolleyResponseError(error, activity);
                warningText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
            }
        });
        // Turns off Volley's response cache, so every load reaches the server.
        scoresRequest.setShouldCache(false);
        Globals.requestQueue.add(scoresRequest);
    }

    /**
     * Overrides Activity.setTitle(int) and reads the argument as a course id: only 13 sets a
     * title, made of the scoreboard string plus a fixed course label, and any other value leaves
     * the title unchanged.
     */
    @Override
    public void setTitle(int courseId) {
        if (courseId == 13) {
            setTitle(getString(R.string.nav_score_board_string) + " Toán Lớp 4");
        }
    }

    /**
     * allScores is the full list and visibleScores is what the rows show; both start as the same
     * list object, and only the filter gives visibleScores a different list.
     */
    public class ScoreAdapter extends BaseAdapter implements Filterable {
        private Activity activity;
        private ArrayList<Achievement> allScores, visibleScores;
        private LayoutInflater inflater;
        private ScoreFilter filter;

        public ScoreAdapter(ArrayList<Achievement> allScores, Activity activity) {
            super();
            filter = new ScoreFilter();
            this.allScores = allScores;
            this.visibleScores = allScores;
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return visibleScores.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Unlike the video adapter, this returns the Achievement entry itself.
         */
        public Object getItem(int position) {
            return visibleScores.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A new row caches its four child views in a ViewHolder tag; a recycled row reuses the
            // tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.score_board_list_item, null);

                holder = new ViewHolder();
                holder.rankView = (TextView) view.findViewById(R.id.score_board_item_order);
                holder.nameView = (TextView) view.findViewById(R.id.score_board_item_name);
                holder.pointsView = (TextView) view.findViewById(R.id.score_board_item_point);
                holder.avatarView = (ImageView) view.findViewById(R.id.score_board_item_avatar);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            if (visibleScores.size() > 0) {
                Achievement item = visibleScores.get(position);
                String username = item.getUsername();
                // A null username shows the fixed guest label.
                if (username == null) {
                    username = "Khách";
                }
                holder.nameView.setText(username);
                holder.pointsView.setText(item.getBalance() + " điểm");
                loadAvatar(activity, holder.avatarView, item.getAvatarUrl(), R.drawable.ic_user);
                // Rank is position plus one, so position 0 reads "1". The check below needs
                // Globals.token to be set.
                holder.rankView.setText((position + 1) + "");
                // The signed-in user's row is highlighted instead of striped. When it was appended
                // past the ranking its rank reads "...". For example, 10 returned entries plus the
                // user's wallet give 11 rows, and row 11 shows "..." rather than "11".
                if (Globals.token.getUserId() == item.getUserId()) {
					view.setBackgroundResource(R.color.popupNoteColor);
					if (ownScoreAppended && position == visibleScores.size() - 1) {
						holder.rankView.setText("...");
					}
				}
                else {
                    // Other rows are striped by position: position 0 (rank 1) gets even and
                    // position 1 gets odd.
                    view.setBackgroundResource(position % 2 == 0 ? R.color.even : R.color.odd);
                }
            }

            return view;
        }

        private class ViewHolder {
            TextView rankView, nameView, pointsView;
            ImageView avatarView;
        }

        /**
         * Keeps only the entries of one course, always taken from allScores so an earlier filter
         * never narrows a later one.
         */
        private class ScoreFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must be a decimal course id such as "13"; any other text makes
                // parseInt throw NumberFormatException.
                int courseId = Integer.parseInt(constraint.toString());
                FilterResults results = new FilterResults();

                final ArrayList<Achievement> list = allScores;

                int count = list.size();
                final ArrayList<Achievement> nlist = new ArrayList<Achievement>();

                Achievement score;

                for (int i = 0; i < count; i++) {
                    score = list.get(i);
                    if (score.getCourseId() == courseId){
                        nlist.add(score);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty result replaces visibleScores, scrolls to the top and redraws. An
                // empty result only invalidates the list and leaves visibleScores as it was.
                if (results.count > 0) {
                    visibleScores = (ArrayList<Achievement>) results.values;
                    scoreList.smoothScrollToPosition(0);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }


}
