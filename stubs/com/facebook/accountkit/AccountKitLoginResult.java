// Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKitLoginResult): what the sign-in
// screen returns, under the extra "account_kit_log_in_result": a token, or that the user cancelled.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {

    private final AccessToken accessToken;
    private final boolean cancelled;

    /** A null token means the user cancelled. */
    public AccountKitLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
        cancelled = accessToken == null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Typing a number cannot fail on this machine: there is no code to send or check. */
    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken != null ? accessToken.accountId : null);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            return new AccountKitLoginResult(accountId != null ? new AccessToken(accountId) : null);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
