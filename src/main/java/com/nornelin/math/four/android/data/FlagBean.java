package com.nornelin.math.four.android.data;

/**
 * The field is public and has no setter, so callers assign it directly.
 */
public class FlagBean {
    public boolean enabled;

    public boolean getEnabled() {
        return this.enabled;
    }
}
