// Stand-in for Facebook Account Kit (com.facebook.accountkit.ui.LoginType): how the user signs in.
package com.facebook.accountkit.ui;

/**
 * Only PHONE here; Account Kit also has EMAIL.
 */
public enum LoginType {
    PHONE
}
