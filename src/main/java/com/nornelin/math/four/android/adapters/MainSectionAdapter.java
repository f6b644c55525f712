/*
 * RecyclerView adapter that shows MainActivity's sections as grid items. Each item gets the
 * section name, its image loaded over a grey circle placeholder, and a progress bar filled with
 * the share of done lectures. Tapping the image or the name calls MainActivity.openSection with
 * the item's position. onCreateViewHolder and onBindViewHolder delegate to inflateHolder and
 * bindHolder, which work on the typed MainViewHolder.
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
import com.nornelin.math.four.android.MainActivity;
import com.nornelin.math.four.android.R;
import com.nornelin.math.four.android.data.ContentInfo;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSectionAdapter extends RecyclerView.Adapter {
    private List<ContentInfo> items;
    private MainActivity activity;

    /**
     * The list is stored by reference, so later changes to it show up once the adapter is
     * notified.
     */
    public MainSectionAdapter(List<ContentInfo> items, MainActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflates without attaching to the parent; RecyclerView attaches the view itself.
     */
    public MainViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_gridview_item, parent, false);
        return new MainViewHolder(view);
    }

    /**
     * Binds the item at position; the listeners capture that position, so openSection receives the
     * index the item had at bind time.
     */
    public void bindHolder(MainViewHolder holder, final int position) {
        final ContentInfo section = items.get(position);
        Log.e("LecAdapter", section.getImage());
        String name = section.getName();
        holder.nameText.setText(name);
        AppUtils.loadImageWithPlaceholder(activity, holder.imageView, section.getImage(), R.drawable.gray_circle_image_bg);
        String image = section.getImage();
        // A null image and the literal text "null" are skipped; malformed JSON is only
        // logged.
        if (image != null && !Objects.equals(image, "null")) {
            try {
                JSONObject feedJson = new JSONObject(image);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        // Done lectures count only when Globals.getUserCourses() has at least one entry; otherwise
        // the bar shows 0.
        int score = 0;
        if (Globals.getUserCourses() != null && Globals.getUserCourses().size() > 0) {
            score = section.getDoneCount();
        }
        // Integer percentage, truncated: 3 done of 8 total gives 300 / 8 = 37. A section with no
        // lectures shows 0.
        holder.progressBar.setProgress(section.getTotalCount() > 0 ? score * 100 / section.getTotalCount() : 0);
        holder.progressBar.setVisibility(View.VISIBLE);

        // The image and the name both open the section, so either can be tapped.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openSection(position);
            }
        });
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openSection(position);
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a MainViewHolder.
        bindHolder((MainViewHolder) holder, position);
    }

    /**
     * Caches the child views of section_gridview_item, found once at creation, so binding does no
     * view lookups.
     */
    public class MainViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView imageView, lockIcon;
        private ProgressBar progressBar;

        public MainViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.sectionName);
            this.imageView = (ImageView) view.findViewById(R.id.sectionImage);
            this.lockIcon = (ImageView) view.findViewById(R.id.section_lock_icon);
            this.progressBar = (ProgressBar) view.findViewById(R.id.section_progress_bar);
        }
    }
}
