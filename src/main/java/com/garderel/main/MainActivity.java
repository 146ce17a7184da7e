/*
 * Starts the app's other screens from three buttons and shows the server picked on the server
 * list. The server list is started for a result under SELECT_SERVER. onActivityResult puts the
 * returned "server" extra into serverText only when the intent carries "server_selected" set to
 * true, so backing out or getting no intent leaves the label as it was.
 */
package com.garderel.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garderel.main.ServerList.LocationActivity;
import com.garderel.main.Settings.SpeedTestActivity;
import com.garderel.main.Settings.vpn_setting;

/** The first screen: opens the server list, the speed test and the VPN settings. */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that links the server list's result back to onActivityResult; results with any
     * other code are ignored there.
     */
    static final int SELECT_SERVER = 101;
    TextView serverText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serverText = findViewById(R.id.server_text);
        findViewById(R.id.servers_btn).setOnClickListener(
                v -> startActivityForResult(new Intent(this, LocationActivity.class), SELECT_SERVER));
        findViewById(R.id.speed_test_btn).setOnClickListener(v -> startActivity(new Intent(this, SpeedTestActivity.class)));
        findViewById(R.id.settings_btn).setOnClickListener(v -> startActivity(new Intent(this, vpn_setting.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_SERVER && data != null && data.getBooleanExtra("server_selected", false)) {
            serverText.setText(data.getStringExtra("server"));
        }
    }
}
