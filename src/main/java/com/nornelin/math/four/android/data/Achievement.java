/*
 * Gson model of one wallet row. The SerializedName values are the server's JSON keys, and any key
 * absent from the JSON leaves its field at 0 or null.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * A wallet row: a user's points (Type "Point") or a certificate (Type "Certificate") in a course.
 * Status 1 means active. For a certificate, value holds the section id.
 */
public class Achievement {
    @SerializedName("Id")
    private int id;
    @SerializedName("UserId")
    private int userId;
    @SerializedName("CourseId")
    private int courseId;
    /**
     * Type decides what value means (a section id for a certificate), so code must check it before
     * reading value. The comparison is on the exact string the server sends.
     */
    @SerializedName("Type")
    private String type;
    @SerializedName("Balance")
    private int balance;
    @SerializedName("UserName")
    private String username;
    @SerializedName("Avatar")
    private String avatarUrl;
    @SerializedName("Status")
    private int status;
    @SerializedName("Name")
    private String name;
    @SerializedName("Value")
    private int value;
    @SerializedName("ItemId")
    private int itemId;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getType() {
        return type;
    }

    public int getBalance() {
        return balance;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getItemId() {
        return itemId;
    }
}
