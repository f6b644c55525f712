package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class is Serializable with no explicit serialVersionUID, so the computed one follows the
 * class shape. Adding, removing or retyping members stops objects stored earlier from being read
 * back.
 */
public class ItemInfo implements Serializable {
    @SerializedName("Html")
    public String title;
    @SerializedName("Poster")
    public String subtitle;
    @SerializedName("Content")
    public String author;
    @SerializedName("Name")
    public String summary;
    @SerializedName("Type")
    public String note;
    @SerializedName("Detail")
    public String detail;
    /**
     * level, rank and code start at 0 until set.
     */
    @SerializedName("Key")
    public int level;
    @SerializedName("CourseId")
    public int rank;
    @SerializedName("Id")
    public int code;

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return this.title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getNote() {
        return this.note;
    }
}
