// Stand-in for Facebook Account Kit's PhoneNumber (not served): its text form is the country code
// with a leading "+" followed by the national number, e.g. "+84912345678".
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String countryCode;
    private final String phoneNumber;

    /**
     * The countryCodeIso argument is ignored and not kept.
     */
    public PhoneNumber(String countryCode, String phoneNumber, String countryCodeIso) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return (countryCode.startsWith("+") ? "" : "+") + countryCode + phoneNumber;
    }
}
