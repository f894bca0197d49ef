// Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKitError): why an Account Kit call
// failed.
package com.facebook.accountkit;

public final class AccountKitError {

    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
