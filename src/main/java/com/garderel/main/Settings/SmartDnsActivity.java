/*
 * Loads the stored Smart DNS address into a field; the save button stores the trimmed text and
 * closes the screen.
 */
package com.garderel.main.Settings;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garderel.main.R;
import com.garderel.main.Util.Utils;

/** Sets the Smart DNS address; saving an empty field turns Smart DNS off. */
public class SmartDnsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_dns);
        EditText dnsField = findViewById(R.id.dns_field);
        dnsField.setText(Utils.readdns(this));
        findViewById(R.id.save_dns).setOnClickListener(v -> {
            // Because of the trim, a field holding only spaces saves "", which reads as Smart DNS
            // off.
            Utils.savedns(this, dnsField.getText().toString().trim());
            finish();
        });
    }
}
