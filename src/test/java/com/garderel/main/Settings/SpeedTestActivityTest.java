/*
 * Robolectric tests of the speed test screen, driven against a local StandInServer. Each test
 * calls run(), which points the app's system properties at a new server and opens the activity;
 * the activity starts its test on setup, and the helper waits until the test button is idle before
 * the test reads text views. The server is kept in a field so the @After hook stops it and clears
 * those properties. The tests cover the public IP lookup, the choice of the closest server,
 * download then upload, failures that end the test, and slow servers.
 */
package com.garderel.main.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import com.garderel.main.R;
import com.garderel.main.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    /**
     * Set by run() or directly; it must be non-null when stopServer runs, so each test starts at
     * least one server this way.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the screen, which starts the test, and waits until the test has ended. */
    private SpeedTestActivity run(StandInServer server) throws Exception {
        // use() must come before open(), because the activity starts its test as soon as it is set
        // up.
        this.server = server.use();
        return open();
    }

    /** Opens the screen with the settings as they stand and waits until its test has ended. */
    private static SpeedTestActivity open() throws Exception {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        Screen.waitUntil(() -> idle(activity));
        return activity;
    }

    private static boolean idle(SpeedTestActivity activity) {
        Button button = activity.findViewById(R.id.testspeed);
        // Idle needs both the enabled button and its resting label test_network_speed.
        return button.isEnabled() && button.getText().toString().equals(activity.getString(R.string.test_network_speed));
    }

    private static String text(SpeedTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Set<Thread> volleyThreads() {
        Set<Thread> threads = new HashSet<>();
        // Lists every live thread in the JVM and keeps those whose class is in the Volley package,
        // that is, request queue threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.android.volley.")) threads.add(thread);
        }
        return threads;
    }

    @Test
    public void showsThePublicIpOrKeepsTheTextWhenTheLookupFails() throws Exception {
        Set<Thread> before = volleyThreads();
        SpeedTestActivity activity = run(new StandInServer());
        Screen.waitUntil(() -> text(activity, R.id.ipAddr).equals("127.0.0.1"));
        // the lookup's request queue stops once it has answered
        Screen.waitUntil(() -> before.containsAll(volleyThreads()));

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        SpeedTestActivity failed = open();
        assertEquals("Unknown IP", text(failed, R.id.ipAddr));
    }

    @Test
    public void measuresDownloadThenUploadOnTheClosestServer() throws Exception {
        // Distances 90 and 10 are listed far first, so the assertion shows the screen picks the
        // smallest distance rather than the first entry. Its sponsor "Near Net" comes from
        // addServer.
        SpeedTestActivity activity = run(new StandInServer().addServer("Far", 90, false).addServer("Near", 10, false));
        assertEquals("Server: Near - Near Net", text(activity, R.id.serverLoc));
        Screen.waitUntil(() -> Double.parseDouble(text(activity, R.id.tv_up)) > 0);
        assertTrue(Double.parseDouble(text(activity, R.id.dltext)) > 0);
    }

    @Test
    public void endsTheTestOnErrors() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the screen must show the toast and never fill in a server.
        shadowOf(cm).setActiveNetworkInfo(null);
        SpeedTestActivity offline = run(new StandInServer().addServer("Near", 10, false));
        assertEquals("Does not have internet connection!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(offline, R.id.serverLoc));
        shadowOf(cm).setActiveNetworkInfo(connected);
        // run() overwrites the server field, so this server has to be stopped here or it would
        // keep running.
        server.stop();

        assertEquals("", text(run(new StandInServer()), R.id.serverLoc));
        server.stop();
        // Assigned without run() so that speedtest.servers can then be pointed at a path the
        // server answers with 404, which makes the list fetch fail.
        server = new StandInServer().use();
        System.setProperty("speedtest.servers", server.url("/missing"));
        SpeedTestActivity notFetched = open();
        assertEquals("", text(notFetched, R.id.serverLoc));
    }

    @Test
    public void blacklistsASlowServerAndGivesUpAfterThreeTries() throws Exception {
        // Slow, at distance 1, is tried first; its download sends only 100 bytes after 300 ms, and
        // the screen moves on to Fast.
        SpeedTestActivity retried = run(new StandInServer().addServer("Slow", 1, true).addServer("Fast", 9, false));
        assertEquals("Server: Fast - Fast Net", text(retried, R.id.serverLoc));
        Screen.waitUntil(() -> Double.parseDouble(text(retried, R.id.tv_up)) > 0);
        server.stop();

        // With three slow servers ahead of Fast, the screen stops at the third, Slow3, with upload
        // "0", and never reaches Fast.
        SpeedTestActivity gaveUp = run(new StandInServer().addServer("Slow1", 1, true).addServer("Slow2", 2, true)
                .addServer("Slow3", 3, true).addServer("Fast", 9, false));
        assertEquals("Server: Slow3 - Slow3 Net", text(gaveUp, R.id.serverLoc));
        assertEquals("0", text(gaveUp, R.id.tv_up));
        server.stop();

        SpeedTestActivity allSlow = run(new StandInServer().addServer("Slow1", 1, true).addServer("Slow2", 2, true));
        assertEquals("Server: Slow2 - Slow2 Net", text(allSlow, R.id.serverLoc));
        assertEquals("0", text(allSlow, R.id.tv_up));
    }
}
