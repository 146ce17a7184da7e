package com.garderel.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garderel.main.ServerList.LocationActivity;
import com.garderel.main.Settings.SpeedTestActivity;
import com.garderel.main.Settings.vpn_setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenTheirScreensAndTheChosenServerComesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.speed_test_btn).performClick();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settings_btn).performClick();
        assertEquals(vpn_setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.servers_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LocationActivity servers = Robolectric.buildActivity(LocationActivity.class, request.intent).setup().get();
        // Calls the list's click handler directly instead of tapping a row, passing the first
        // server of the first group.
        servers.onItemClicked(servers.other_servers_list.get(0).GetServers().get(0));
        // receiveResult hands the list's result code and intent to onActivityResult, as the system
        // would.
        shadowOf(main).receiveResult(request.intent, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
        assertEquals("127.0.0.31", ((TextView) main.findViewById(R.id.server_text)).getText().toString());
    }
}
