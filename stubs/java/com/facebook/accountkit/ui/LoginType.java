// Stand-in for Facebook Account Kit's LoginType (not served).
package com.facebook.accountkit.ui;

public enum LoginType {
    EMAIL,
    PHONE
}
