/*
 * Checks, against the application's real preferences under Robolectric, that clearHoloInfo wipes
 * the plain DIGITSID entry but leaves the logout copies made by setLogoutBool and setLogoutString,
 * and that clearLogoutInfo then removes those copies too. The test stores an id, copies it into
 * the logout store, clears the user data and then the logout data, asserting after each step.
 */
package com.evdevel.hifi.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logout flow's preferences: the pending logout outlives the wipe of the user's data. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceHelperTest {

    @Test
    public void pendingLogoutSurvivesClearHoloInfo() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceHelper.setStringText(context, "DIGITSID", "d1");
        SharedPreferenceHelper.setLogoutBool(context, "LOGOUT", true);
        // The copy is read back through getStringText, so the logout store holds its own "d1",
        // which the wipe on the next step must not touch.
        SharedPreferenceHelper.setLogoutString(context, "DIGITSID", SharedPreferenceHelper.getStringText(context, "DIGITSID"));

        SharedPreferenceHelper.clearHoloInfo(context);
        assertNull(SharedPreferenceHelper.getStringText(context, "DIGITSID"));
        assertTrue(SharedPreferenceHelper.getLogoutBool(context, "LOGOUT"));
        assertEquals("d1", SharedPreferenceHelper.getLogoutString(context, "DIGITSID"));

        SharedPreferenceHelper.clearLogoutInfo(context);
        // After clearLogoutInfo the flag reads false and the copied id reads null, the same
        // results as for keys that were never written.
        assertFalse(SharedPreferenceHelper.getLogoutBool(context, "LOGOUT"));
        assertNull(SharedPreferenceHelper.getLogoutString(context, "DIGITSID"));
    }
}
