/*
 * Holds a user's profile and settings as Gson reads them from keys such as "Email", "Gender" and
 * "CourseId". Text values such as birthday and location stay raw strings, and gender is a raw int
 * whose codes are not interpreted here. Every getter returns its field unchanged, and only
 * courseId and avatar have setters.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SettingsInfo implements Serializable {
    @SerializedName("Email")
    public String email;
    @SerializedName("Birthday")
    public String birthday;
    @SerializedName("EmailVerified")
    public boolean emailVerified;
    @SerializedName("MobileVerified")
    public boolean mobileVerified;
    @SerializedName("Avatar")
    public String avatar;
    @SerializedName("Name")
    public String name;
    @SerializedName("Location")
    public String location;
    @SerializedName("Gender")
    public int gender;
    /**
     * This initializer also runs for the no-argument constructor, so courseId starts at 13 there,
     * not 0.
     */
    @SerializedName("CourseId")
    public int courseId = 13;
    @SerializedName("Mobile")
    public String mobile;
    @SerializedName("Id")
    public int id;
    @SerializedName("UserName")
    public String userName;

    public SettingsInfo() {
    }

    /**
     * Sets id to -99, where the no-argument constructor leaves it 0. The courseId given here
     * replaces the default 13.
     */
    public SettingsInfo(String name, int courseId) {
        this.id = -99;
        this.name = name;
        this.courseId = courseId;
    }

    public int getCourseId() {
        return this.courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean getEmailVerified() {
        return this.emailVerified;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public int getGender() {
        return this.gender;
    }

    public String getMobile() {
        return this.mobile;
    }

    public boolean getMobileVerified() {
        return this.mobileVerified;
    }

    public String getLocation() {
        return this.location;
    }

    public String getUserName() {
        return this.userName;
    }
}
