/*
 * Runs under Robolectric so that Android classes and the app's resources load, and checks how
 * JSONHelper turns a status field into a result.
 */
package com.evdevel.hifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdevel.hifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status rules every backend answer goes through. */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void statusTrueOnlyForTrueStatus() {
        // Both the JSON boolean and the string "true" count as true, while a false status, a
        // missing one, non-JSON text and null all give false.
        assertTrue(JSONHelper.convertJSONToBoolean("{\"status\":true}"));
        assertTrue(JSONHelper.convertJSONToBoolean("{\"status\":\"true\"}"));
        assertFalse(JSONHelper.convertJSONToBoolean("{\"status\":false}"));
        assertFalse(JSONHelper.convertJSONToBoolean("{\"data\":1}"));
        assertFalse(JSONHelper.convertJSONToBoolean("not json"));
        assertFalse(JSONHelper.convertJSONToBoolean(null));
    }

    @Test
    public void dealsStatusTellsNoAnswerFromNoDeals() {
        // The status comes back as text, so "false" (no deals) stays distinct from null (no
        // answer).
        assertEquals("true", JSONHelper.convertDealsJSONToString("{\"status\":true}"));
        assertEquals("false", JSONHelper.convertDealsJSONToString("{\"status\":false}"));
        assertNull(JSONHelper.convertDealsJSONToString(null));
    }

    @Test
    public void appResourcesComeFromTheApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Hifi", context.getString(R.string.app_name));
        // Robolectric builds the Application named in the manifest, so this checks that the app's
        // Application class is a NetworkHelper.
        assertTrue(context instanceof NetworkHelper);
    }
}
