// Stand-in for Facebook Account Kit (com.facebook.accountkit.PhoneNumber): the phone number an account
// was verified with.
package com.facebook.accountkit;

public final class PhoneNumber {

    private final String rawPhoneNumber;

    PhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }
}
