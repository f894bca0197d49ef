// Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKit): the phone-number sign-in
// service. The signed-in account (its id and the number typed on the sign-in screen,
// ui.AccountKitActivity) is kept in preferences of its own until logOut().
package com.facebook.accountkit;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class AccountKit {

    private static final String ID = "id";
    private static final String PHONE_NUMBER = "phone_number";

    /** The preferences that hold the account. The calls take no Context, so the app's own is used. */
    private static SharedPreferences preferences() {
        return ActivityThread.currentApplication().getSharedPreferences("com.facebook.accountkit", Context.MODE_PRIVATE);
    }

    /** Signs in the account of the number typed on the sign-in screen. */
    public static AccessToken logIn(String id, String rawPhoneNumber) {
        preferences().edit().putString(ID, id).putString(PHONE_NUMBER, rawPhoneNumber).apply();
        return new AccessToken(id);
    }

    public static AccessToken getCurrentAccessToken() {
        String id = preferences().getString(ID, null);
        return id != null ? new AccessToken(id) : null;
    }

    /**
     * The callback runs at once on the caller's thread; the real method asks the Account Kit
     * server and answers later.
     */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        String id = preferences().getString(ID, null);
        if (id != null) {
            callback.onSuccess(new Account(id, new PhoneNumber(preferences().getString(PHONE_NUMBER, null))));
        } else {
            callback.onError(new AccountKitError("No account is signed in"));
        }
    }

    public static void logOut() {
        preferences().edit().clear().apply();
    }
}
