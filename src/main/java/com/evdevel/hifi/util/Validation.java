/*
 * Matches the whole string against Android's built-in email address pattern.
 */
package com.evdevel.hifi.util;

import android.util.Patterns;

public class Validation {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
