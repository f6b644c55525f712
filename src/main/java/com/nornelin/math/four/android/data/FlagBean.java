/*
 * Carries a single flag that Gson reads from the JSON key "Enabled".
 */
package com.nornelin.math.four.android.data;

import com.google.gson.annotations.SerializedName;

public class FlagBean {
    @SerializedName("Enabled")
    public boolean enabled;

    public boolean getEnabled() {
        return this.enabled;
    }
}
