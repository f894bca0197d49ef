// Stand-in for Facebook Account Kit (com.facebook.accountkit.Account): the signed-in account.
package com.facebook.accountkit;

/**
 * Lacks getEmail, which the real Account offers for email sign-in.
 */
public final class Account {

    private final String id;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
