/*
 * RecyclerView adapter listing a section's lectures in the section_gridview_item layout.
 * bindHolder sets each lecture's name and image, fills the progress bar from Globals.getPoints,
 * and reads the lecture description to decide whether it is a subscription lecture, which shows
 * the lock icon. Taps on the image call back into SectionActivity, either openLecture with the
 * lecture and its position or openShop; the name takes no taps here. onCreateViewHolder and
 * onBindViewHolder delegate to the typed inflateHolder and bindHolder.
 */
package com.nornelin.math.four.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.math.four.android.AppUtils;
import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.activities.SectionActivity;
import com.nornelin.math.four.android.data.Lecture;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionAdapter extends RecyclerView.Adapter {
    private List<Lecture> items;

    private SectionActivity activity;

    /**
     * Items are kept by reference; openLecture receives the same Lecture object that was bound.
     */
    public SectionAdapter(List<Lecture> items, SectionActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SectionViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_gridview_item, parent, false);
        return new SectionViewHolder(view);
    }

    public void bindHolder(SectionViewHolder holder, final int position) {
        final Lecture lecture = items.get(position);

        Log.e("LecAdapter", lecture.getImage());
        String name = lecture.getName();
        holder.nameText.setText(name);
        AppUtils.loadImageWithPlaceholder(activity, holder.imageView, lecture.getImage(), R.drawable.gray_circle_image_bg);
        boolean isSubscription = false;
        // The description may hold a JSON object whose IsSubscription flag locks the lecture. A
        // null description, the text "null", a missing flag, text that is not JSON, or a flag
        // getBoolean cannot read leaves it free. For example, {"IsSubscription":true} locks it and
        // {"IsSubscription":false} does not.
        String des = lecture.getDescription();
        if (des != null && !Objects.equals(des, "null")) {
            try {
                JSONObject feedJson = new JSONObject(des);
                if (feedJson.has("IsSubscription") && feedJson.getBoolean("IsSubscription")) {
                    isSubscription = true;
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // Progress is all or nothing: any positive point total, e.g. 7, shows 100, and 0 or less
        // shows 0.
        if (Globals.getPoints(lecture.getId()) > 0) {
            holder.progressBar.setProgress(100);
        } else {
            holder.progressBar.setProgress(0);
        }

        // Subscription lectures open only when Globals.isEnabled() (VIP) is true. Otherwise the tap
        // goes to the shop.
        if (isSubscription) {
            // The lock icon marks every subscription lecture, whether or not it is unlocked.
            holder.lockIcon.setVisibility(View.VISIBLE);
            if (Globals.isEnabled()) {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.openLecture(lecture, position);
                    }
                });
            } else {
                // Locked content: grey it out and send the user to the shop
                holder.imageView.setColorFilter(AppUtils.createGrayscaleFilter());
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.openShop();
                    }
                });
            }
        } else {
            // Free lectures hide the lock with INVISIBLE, keeping its space, and open directly.
            holder.lockIcon.setVisibility(View.INVISIBLE);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.openLecture(lecture, position);
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SectionViewHolder) holder, position);
    }

    /**
     * Holds the name, image, lock and progress views of one grid item, looked up once at creation.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView imageView, lockIcon;
        private ProgressBar progressBar;

        public SectionViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.sectionName);
            this.imageView = (ImageView) view.findViewById(R.id.sectionImage);
            this.lockIcon = (ImageView) view.findViewById(R.id.section_lock_icon);
            this.progressBar = (ProgressBar) view.findViewById(R.id.section_progress_bar);
        }
    }
}
