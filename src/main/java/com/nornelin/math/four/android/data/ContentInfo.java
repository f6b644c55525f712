/*
 * Holds one content record that Gson fills from capitalised JSON keys through SerializedName,
 * including a nested Lectures list, progress counters and a local ready flag. The setters and
 * getters read and write the public fields directly and check nothing, except setTitle, which
 * ignores null.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is Serializable with no explicit serialVersionUID, so any change to its members
 * changes the computed one. lectures is package-private and has only a getter, so it is null unless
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
    public String name;
    @SerializedName("Description")
    public String description;
    @SerializedName("Image")
    public String image;
    @SerializedName("Id")
    public int id;
    @SerializedName("Enabled")
    public boolean enabled;
    /**
     * Because ready is transient, Java serialization and Gson's default exclusion both skip it, so
     * it is false after either kind of read and must be set again locally.
     */
    public transient boolean ready;
    @SerializedName("CourseId")
    public int courseId;
    @SerializedName("EndIndex")
    public int endIndex;
    @SerializedName("TotalCount")
    public int totalCount;
    @SerializedName("DoneCount")
    public int doneCount;
    /**
     * Gson fills this through reflection despite package-private access, and getLectures hands out
     * this same list, so a caller's changes to it show up in the record.
     */
    @SerializedName("Lectures")
    ArrayList<Lecture> lectures; 

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setCourseId(int index) {
        this.courseId = index;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCourseId() {
        return this.courseId;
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

    public void setId(int pos) {
        this.id = pos;
    }

    /**
     * A null argument leaves the previous title in place rather than clearing it, while the other
     * setters store null as given.
     */
    public void setTitle(String title) {
        if (title != null) this.title = title;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getId() {
        return this.id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public ArrayList<Lecture> getLectures() {
        return this.lectures;
    }

    public int getDoneCount() {
        return this.doneCount;
    }

    public boolean getReady() {
        return this.ready;
    }
}
