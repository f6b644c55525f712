/*
 * Gson model of the user-course row; a field absent from the JSON stays at 0 or null.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's row for the course, the "User" object of the usercourses answer.
 */
public class UserCourse {
    @SerializedName("Id")
    private int id;
    @SerializedName("UserName")
    private String userName;
    @SerializedName("CourseId")
    private int courseId;

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public int getCourseId() {
        return courseId;
    }

    /**
     * The server answers a user it does not know with no row or an Id of 0.
     */
    public boolean isValid() {
        // Gson leaves a missing Id at 0, so a row without an Id and one with an explicit 0 both
        // fail, as does any negative Id.
        return id > 0;
    }
}
