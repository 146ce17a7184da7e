/*
 * Settings screen that loads each VPN option from Utils storage into its control and writes it
 * back whenever the control changes. The protocol spinner maps display names to stored values
 * through protocolsList, and its first selection event restores the saved choice instead of saving
 * one. On API 23 and above the boot switch sets auto-start and boot-start together. The screen
 * also opens the system VPN settings, the DNS screen and the allowed-apps screen, and refreshes
 * the DNS label in onResume.
 */
package com.garderel.main.Settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.garderel.main.R;
import com.garderel.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.util.HashMap;
import java.util.Map;

public class vpn_setting extends AppCompatActivity {

    SwitchCompat autoStartSwitch, bootStartSwitch, protoSwitch, adBlocker, ipv6;
    TextView protoText, overlay;
    ImageView back_btn;
    Button btn_seeting;
    Spinner vpnProtocolSpinner;
    /**
     * False until the first onItemSelected call; tells the selection made by the spinner setup
     * apart from a user's choice.
     */
    Boolean vpnProtocolSpinnerInitiated;

    /**
     * Maps spinner labels to stored protocol values; a label that is not a key gives null, and
     * null would then be saved.
     */
    Map<String, String> protocolsList = new HashMap<>();

    /**
     * Set by the boot switch on API 23 and above; it makes onActivityResult take the granted
     * branch even when overlay permission is missing.
     */
    Boolean skipStartupPerm = false;
    TextView dnstxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_setting);

        protocolsList.put("OpenVPN", "openvpn");
        protocolsList.put("WireGuard", "wireguard");


        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // While App.isStart is set, the activeOverlay view is made visible.
        if (App.isStart) {
            overlay = findViewById(R.id.activeOverlay);
            overlay.setVisibility(View.VISIBLE);
        }

        vpnProtocolSpinnerInitiated = false;
        vpnProtocolSpinner = findViewById(R.id.spinnerVpnProtocol);
        // The protocol can't be changed while connection_status is above 0.
        if (App.connection_status > 0) {
            vpnProtocolSpinner.setEnabled(false);
        }
        vpnProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.WHITE);
                String protocolName = adapterView.getItemAtPosition(i).toString();
                // The selected label is turned into the value stored by Utils, such as "OpenVPN"
                // to "openvpn".
                String protocolValue = protocolsList.get(protocolName);
                // The first selection comes from the spinner setup; restore the saved protocol instead of saving
                if (vpnProtocolSpinnerInitiated) {
                    Utils.saveVpnProtocol(getApplicationContext(),protocolValue);
                } else {
                    String existing = Utils.readVpnProtocol(getApplicationContext());
                    // A stored value other than these two leaves the spinner at its default item.
                    if (existing.equals("openvpn")) {vpnProtocolSpinner.setSelection(0);}
                    else if (existing.equals("wireguard")) {vpnProtocolSpinner.setSelection(1);}
                    vpnProtocolSpinnerInitiated = true;
                }
            }

            @Override
            public void onNothingSelected (AdapterView<?> adapterView){

            }
        });

        adBlocker = findViewById(R.id.adbswitch);
        adBlocker.setChecked(Utils.readAdblocker(getApplicationContext()));
        adBlocker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveAdblocker(getApplicationContext(), isChecked);
            }
        });


        protoSwitch = findViewById(R.id.protoSwitch);
        protoText = findViewById(R.id.protoText);
        // Checked means TCP; the text is set from the same stored flag as the switch.
        protoText.setText(Utils.readproto(getApplicationContext()) ? "TCP Protocol" : "UDP Protocol");
        protoSwitch.setChecked(Utils.readproto(getApplicationContext()));
        protoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveproto(getApplicationContext(), isChecked);
                protoText.setText(isChecked ? "TCP Protocol" : "UDP Protocol");
            }
        });

        autoStartSwitch = findViewById(R.id.switch1);
        autoStartSwitch.setChecked(Utils.readautoStart(getApplicationContext()));
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveautoStart(getApplicationContext(), isChecked);
            }
        });


        ipv6 = findViewById(R.id.ipv6Switch);
        ipv6.setChecked(Utils.readIpv6(getApplicationContext()));
        ipv6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveIpv6(getApplicationContext(), isChecked);
            }
        });

        bootStartSwitch = findViewById(R.id.bootSwitch);
        bootStartSwitch.setChecked(Utils.readbootStart(getApplicationContext()));

        bootStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {


                // Below API 23, toggling stores nothing even though the switch itself flips.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    skipStartupPerm = true;
                    Utils.saveautoStart(getApplicationContext(), isChecked);
                    Utils.savebootStart(getApplicationContext(), isChecked);
                    // Both switches are set to the same state; setting autoStartSwitch also fires
                    // its own listener, which saves auto-start again.
                    bootStartSwitch.setChecked(isChecked);
                    autoStartSwitch.setChecked(isChecked);


                }
            }
        });

        btn_seeting = findViewById(R.id.btnvpn_seeting);
        btn_seeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system VPN settings in a new task; if no activity handles the
                    // intent, the catch shows a toast instead.
                    Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), "Vpn setting not found on this device", Toast.LENGTH_SHORT).show();
                }


            }
        });

        dnstxt=findViewById(R.id.smartDNS);
        String dns =Utils.readdns(this);
        // An empty stored DNS value is shown as "OFF".
        if (dns.equals(""))
            dnstxt.setText("OFF");
        else
        dnstxt.setText(dns);


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 102 is handled, and only on API 23 and above.
        if (requestCode == 102) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Without overlay permission, and unless the boot switch set the skip flag,
                // boot-start is turned off and stored as off.
                if (!Settings.canDrawOverlays(this) && !skipStartupPerm) {
                    Utils.savebootStart(getApplicationContext(), false);
                    bootStartSwitch.setChecked(false);

                    Toast.makeText(this, "This permission is crucial for auto start", Toast.LENGTH_SHORT).show();
                } else {
                    Utils.savebootStart(getApplicationContext(), true);
                    autoStartSwitch.setChecked(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so a DNS change made in SmartDnsActivity shows when the user
        // returns here.
        String dns =Utils.readdns(this);
        if (dns.equals(""))
            dnstxt.setText("OFF");
        else
            dnstxt.setText(dns);

    }

    /**
     * The View parameter fits an android:onClick attribute in a layout.
     */
    public void dnsAct(View view) {

        Intent intent=new Intent(this,SmartDnsActivity.class);
        startActivity(intent);
    }


    public void setApps(View view) {
        Intent intent=new Intent(this,AllowedVpnApps.class);
        startActivity(intent);
    }
}
