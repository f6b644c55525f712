/*
 * Gson model of a lecture, with the annotated names as JSON keys; a missing key leaves its field
 * at 0 or null, items included. Serializable lets a Lecture travel in an Intent extra or a Bundle.
 * Because items is part of the object, that also requires ItemInfo to be serializable.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One lecture of a section, as the server sends it: its pages are the items. description holds
 * the lecture's flags as JSON ({"IsSubscription":true}, and VideoUrl/PosterUrl for a video).
 */
public class Lecture implements Serializable {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Title")
    private String title;
    @SerializedName("Image")
    private String image;
    /**
     * A JSON string that has to be parsed again to read the flags, not text for display.
     */
    @SerializedName("Description")
    private String description;
    @SerializedName("Type")
    private String type;
    @SerializedName("CourseId")
    private int courseId;
    @SerializedName("Key")
    private String key;
    @SerializedName("Url")
    private String url;
    @SerializedName("Subtitle")
    private String subtitle;
    @SerializedName("Position")
    private int position;
    @SerializedName("EndIndex")
    private int endIndex;
    @SerializedName("Tag")
    private String tag;
    /**
     * A concrete ArrayList, which is Serializable, so the list goes along when the Lecture is
     * serialized.
     */
    @SerializedName("Items")
    private ArrayList<ItemInfo> items;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPosition() {
        return position;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getTag() {
        return tag;
    }

    public ArrayList<ItemInfo> getItems() {
        return items;
    }
}
