package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class is Serializable with no explicit serialVersionUID, so any change to its members
 * breaks reading instances stored earlier.
 */
public class SettingsInfo implements Serializable {
    @SerializedName("Email")
    public String name;
    @SerializedName("Birthday")
    public String label;
    @SerializedName("EmailVerified")
    public boolean visible;
    @SerializedName("MobileVerified")
    public boolean enabled;
    @SerializedName("Avatar")
    public String host;
    @SerializedName("Name")
    public String token;
    @SerializedName("Location")
    public String icon;
    @SerializedName("Gender")
    public int size;
    /**
     * This initializer also runs for the no-argument constructor, so fontSize starts at 13 there,
     * not 0.
     */
    @SerializedName("CourseId")
    public int fontSize = 13;
    @SerializedName("Mobile")
    public String url;
    @SerializedName("Id")
    public int priority;
    @SerializedName("UserName")
    public String color;

    public SettingsInfo() {
    }

    /**
     * Sets priority to -99, where the no-argument constructor leaves it 0. The fontSize given here
     * replaces the default 13.
     */
    public SettingsInfo(String token, int fontSize) {
        this.priority = -99;
        this.token = token;
        this.fontSize = fontSize;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getToken() {
        return this.token;
    }

    public String getName() {
        return this.name;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public String getHost() {
        return this.host;
    }

    public String getLabel() {
        return this.label;
    }

    public int getSize() {
        return this.size;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getColor() {
        return this.color;
    }
}
