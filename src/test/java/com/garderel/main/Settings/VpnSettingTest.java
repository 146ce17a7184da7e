/*
 * Robolectric tests of the vpn_setting screen and of the SmartDnsActivity and AllowedVpnApps
 * screens it starts. Every open() builds a fresh activity, so a value that shows up again after
 * reopening proves it was saved, not merely left in the old views. App's static connection fields
 * are shared by every test in the JVM; one test sets them and the @After hook puts them back to
 * not connected. next() checks which screen an activity asked for and builds that screen from the
 * same intent, so the tests can follow a click across two activities.
 */
package com.garderel.main.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garderel.main.R;
import com.garderel.main.Screen;
import com.garderel.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingTest {

    @After
    public void resetConnection() {
        // Static state outlives each test; without this reset, later tests would open the screen
        // as if connected.
        App.isStart = false;
        App.connection_status = 0;
    }

    private static vpn_setting open() {
        vpn_setting activity = Robolectric.buildActivity(vpn_setting.class).setup().get();
        // Runs work posted to the main thread, so views show the saved state before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean checked(vpn_setting activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    /** Opens the screen that the activity started last. */
    private static <T extends android.app.Activity> ActivityController<T> next(vpn_setting activity, Class<T> type) {
        // Takes the next intent this activity started, in start order. Its class is asserted
        // before the screen is built from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    @Test
    public void protocolSpinnerShowsAndSavesTheProtocolUnlessConnected() {
        Spinner spinner = open().findViewById(R.id.spinnerVpnProtocol);
        assertEquals("OpenVPN", spinner.getSelectedItem());
        // Item 1 is labelled "WireGuard" but is saved as "wireguard".
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wireguard", Utils.readVpnProtocol(RuntimeEnvironment.getApplication()));

        // Status 1 means connecting; while App.isStart is set, the spinner must be disabled and
        // the overlay shown.
        App.isStart = true;
        App.connection_status = 1;
        vpn_setting connected = open();
        spinner = connected.findViewById(R.id.spinnerVpnProtocol);
        assertEquals("WireGuard", spinner.getSelectedItem());
        assertFalse(spinner.isEnabled());
        assertEquals(View.VISIBLE, connected.findViewById(R.id.activeOverlay).getVisibility());
    }

    @Test
    public void switchesSaveAndShowTheirState() {
        vpn_setting activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.activeOverlay).getVisibility());
        // Each switch starts unchecked, so one click turns each on; protoSwitch on relabels
        // protoText "TCP Protocol".
        for (int id : new int[]{R.id.adbswitch, R.id.protoSwitch, R.id.switch1, R.id.ipv6Switch}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("TCP Protocol", ((TextView) activity.findViewById(R.id.protoText)).getText().toString());
        vpn_setting reopened = open();
        for (int id : new int[]{R.id.adbswitch, R.id.protoSwitch, R.id.switch1, R.id.ipv6Switch}) {
            assertTrue(checked(reopened, id));
        }
        assertEquals("TCP Protocol", ((TextView) reopened.findViewById(R.id.protoText)).getText().toString());

        // Clicking switch1 unchecks it, yet after bootSwitch is clicked both must be checked, so
        // boot start on turns switch1 back on.
        reopened.findViewById(R.id.switch1).performClick();
        reopened.findViewById(R.id.bootSwitch).performClick();
        assertTrue(checked(reopened, R.id.switch1) && checked(reopened, R.id.bootSwitch));
        assertTrue(checked(open(), R.id.switch1) && checked(open(), R.id.bootSwitch));
        reopened.findViewById(R.id.bootSwitch).performClick();
        // Turning boot start off must uncheck switch1 and clear both saved flags.
        assertFalse(checked(reopened, R.id.switch1) || Utils.readautoStart(reopened) || Utils.readbootStart(reopened));
    }

    @Test
    public void vpnSettingsButtonOpensTheSystemScreenOrSaysItIsMissing() {
        vpn_setting activity = open();
        activity.findViewById(R.id.btnvpn_seeting).performClick();
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // From here, intents no registered activity can handle are not resolved, so the second
        // click hits the missing screen case and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnvpn_seeting).performClick();
        assertEquals("Vpn setting not found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smartDnsIsSetOnItsScreenAndShownOnReturn() {
        // Kept as a controller so the test can pause and resume it as a return from
        // SmartDnsActivity would.
        ActivityController<vpn_setting> settings = Robolectric.buildActivity(vpn_setting.class).setup();
        TextView dns = settings.get().findViewById(R.id.smartDNS);
        assertEquals("OFF", dns.getText().toString());
        // An empty entry must show "OFF", the same as no DNS set.
        for (String typed : new String[]{"dns.example.net", ""}) {
            ((View) dns.getParent()).performClick();
            SmartDnsActivity smartDns = next(settings.get(), SmartDnsActivity.class).get();
            ((EditText) smartDns.findViewById(R.id.dns_field)).setText(typed);
            smartDns.findViewById(R.id.save_dns).performClick();
            assertTrue(smartDns.isFinishing());
            settings.pause().resume();
            assertEquals(typed.isEmpty() ? "OFF" : typed, dns.getText().toString());
        }
    }

    @Test
    public void anAppUntickedInAllowedAppsStaysUnticked() {
        vpn_setting activity = open();
        Screen.find(activity.getWindow().getDecorView(), "Allowed apps").performClick();
        LinearLayout apps = next(activity, AllowedVpnApps.class).get().findViewById(R.id.app_list);
        CheckBox app = (CheckBox) apps.getChildAt(0);
        // The first app starts ticked.
        assertTrue(app.isChecked());
        app.performClick();

        // A freshly built AllowedVpnApps must read the unticked state back from storage.
        Screen.find(activity.getWindow().getDecorView(), "Allowed apps").performClick();
        apps = next(activity, AllowedVpnApps.class).get().findViewById(R.id.app_list);
        assertFalse(((CheckBox) apps.getChildAt(0)).isChecked());
    }
}
