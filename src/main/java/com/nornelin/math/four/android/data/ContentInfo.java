package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is Serializable with no explicit serialVersionUID, so any change to its members
 * changes the computed one. items is package-private and has only a getter, so it is null unless
 * code in this package assigns it.
 */
public class ContentInfo implements Serializable {
    @SerializedName("Tag")
    public String tag;
    @SerializedName("Caption")
    public String caption;
    @SerializedName("Title")
    public String title;
    @SerializedName("Name")
    public String subtitle;
    @SerializedName("Description")
    public String url;
    @SerializedName("Image")
    public String description;
    @SerializedName("Id")
    public int position;
    @SerializedName("Enabled")
    public boolean enabled;
    public transient boolean ready;
    @SerializedName("CourseId")
    public int startIndex;
    @SerializedName("EndIndex")
    public int endIndex;
    @SerializedName("TotalCount")
    public int total;
    @SerializedName("DoneCount")
    public int count;
    /**
     * Writing this object serializes every Lecture in the list. A non-serializable element throws
     * NotSerializableException.
     */
    @SerializedName("Lectures")
    ArrayList<Lecture> items; 

    public int getTotal() {
        return this.total;
    }

    public void setStartIndex(int index) {
        this.startIndex = index;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getTitle() {
        return this.title;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * A null title is ignored, so this setter cannot clear a title back to null. An empty string
     * still replaces it.
     */
    public void setTitle(String title) {
        if (title != null) this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPosition() {
        return this.position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public ArrayList<Lecture> getItems() {
        return this.items;
    }

    public int getCount() {
        return this.count;
    }

    public boolean getReady() {
        return this.ready;
    }
}
