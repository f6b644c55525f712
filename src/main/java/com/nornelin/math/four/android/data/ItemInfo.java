/*
 * Holds one item that Gson fills from JSON keys such as "Html", "Poster" and "Detail". Text fields
 * are kept as raw strings, and key, courseId and id are ints. Each setter and getter simply stores
 * or returns its public field, so callers may also use the fields directly, and no value is
 * checked or normalised.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable with the default computed version id, so adding or renaming a field changes that id
 * and stops earlier serialized copies from being read back.
 */
public class ItemInfo implements Serializable {
    @SerializedName("Html")
    public String html;
    @SerializedName("Poster")
    public String poster;
    @SerializedName("Content")
    public String content;
    @SerializedName("Name")
    public String name;
    /**
     * type is a free string, and this class enforces no set of allowed values.
     */
    @SerializedName("Type")
    public String type;
    @SerializedName("Detail")
    public String detail;
    /**
     * key, courseId and id start at 0 until set.
     */
    @SerializedName("Key")
    public int key;
    @SerializedName("CourseId")
    public int courseId;
    @SerializedName("Id")
    public int id;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getKey() {
        return this.key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public int getCourseId() {
        return this.courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHtml() {
        return this.html;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoster() {
        return this.poster;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getContent() {
        return this.content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }
}
