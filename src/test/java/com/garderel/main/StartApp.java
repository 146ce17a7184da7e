package com.garderel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start command, not one of the tests: launches the app through its launcher intent and prints
 * the screen; with -Dpress=NAME it presses that button and prints the screen that opens once its
 * work (pinging, the speed test) is done. The speed test runs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the manifest. Without one this is null and open()
        // fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(launch);
        String press = System.getProperty("press");
        if (press == null) return;
        // Started before the click, because the screen that opens begins its work on setup.
        StandInServer server = new StandInServer().addServer("Local", 1, false).use();
        Screen.find(screen.getWindow().getDecorView(), press).performClick();
        // Follows the intent that the click started.
        open(shadowOf(screen).getNextStartedActivity());
        server.stop();
    }

    /** Opens the screen, waits until what it shows has not changed for 2 s, and prints it. */
    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Arrays, because the lambda can only capture effectively final locals.
        String[] shown = {""};
        long[] since = {System.currentTimeMillis()};
        Screen.waitUntil(() -> {
            String now = Screen.text(screen.getWindow().getDecorView());
            if (!now.equals(shown[0])) {
                shown[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // The wait ends once the printed text has stayed the same for over 2000 ms.
            return System.currentTimeMillis() - since[0] > 2000;
        });
        System.out.println("== " + intent.getComponent().getShortClassName() + "\n" + shown[0]);
        return screen;
    }
}
