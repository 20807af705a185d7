/*
 * Starts the app once under Robolectric so the updater's run can be watched, and gives other tests
 * awaitCheck to let the background check finish.
 */
package com.norrevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start: MainActivity under Robolectric, with the updater's log on standard output. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitCheck();
    }

    /** Waits, within a bound, for the update check thread, then runs what it posted to the UI. */
    public static void awaitCheck() throws InterruptedException {
        // Finds the check thread by its name; if it has already ended or never started, nothing is
        // joined and only the main looper is drained.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("norrevel-ota")) {
                thread.join(20_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
