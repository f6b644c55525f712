/*
 * Holds one status entry that Gson reads from "Type", "Key" and "Value", with two int fields and a
 * string; it has only getters and is not Serializable.
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

public class StatusInfo {
    @SerializedName("Type")
    public String type;
    @SerializedName("Key")
    public int key;
    @SerializedName("Value")
    public int value;

    public int getKey() {
        return this.key;
    }

    public int getValue() {
        return this.value;
    }

    public String getType() {
        return this.type;
    }
}
