// Stand-in for Facebook Account Kit (com.facebook.accountkit.AccessToken): proof of a sign-in, for the
// account it names.
package com.facebook.accountkit;

public final class AccessToken {

    /**
     * Holds only the account id; the real AccessToken also carries the token string and
     * application id.
     */
    final String accountId;

    public AccessToken(String accountId) {
        this.accountId = accountId;
    }
}
