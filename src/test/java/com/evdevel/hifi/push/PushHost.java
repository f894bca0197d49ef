/*
 * Shared static helpers for the push tests. push builds the intent the receive action delivers and
 * runs GCMPushReceiverService with it; runNext and runStarted take intents off the application's
 * started-service queue and run them. All three go through run, which builds the service, gives it
 * one start command, waits until it stops itself and then drains the main looper, so callers see
 * the service's effects as soon as these return.
 */
package com.evdevel.hifi.push;

import static com.evdevel.hifi.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.evdevel.hifi.services.gcm.GCMPushReceiverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** The host's part in the push tests: Play services delivering a push, Android running the services it starts. */
final class PushHost {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PushHost() {
    }

    /** Delivers a push whose data are the given keys and values, and waits until the service handled it. */
    static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
        // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        run(GCMPushReceiverService.class, intent);
    }

    /** Runs the next service the app started, which must be of the given class, until it stops itself. */
    static Intent runNext(Class<? extends Service> service) {
        // Consumes the next queued intent whatever its class. The assert then fails the test when
        // the screen started a different service first.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        run(service, intent);
        return intent;
    }

    /** Runs the services of the given class that the app started; the others it started are left out. */
    static void runStarted(Class<? extends Service> service) {
        Intent intent;
        // Intents of other classes are also consumed and discarded, so later runNext calls never
        // see them.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                run(service, intent);
            }
        }
    }

    private static void run(Class<? extends Service> service, Intent intent) {
        // Flags 0 and start id 1 stand for a first start. Completion means stopSelf, so a service
        // that never stops itself keeps the wait from succeeding.
        Service s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        // what the service posted to the main thread before it stopped
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
