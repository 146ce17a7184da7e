/*
 * Shows one tick box for each launcher activity the package manager returns, ticked unless its
 * package is in the excluded set read from Utils. Each change is written at once through
 * Utils.saveAppAllowed, so there is no save step, and every opening of the screen reflects what is
 * stored.
 */
package com.garderel.main.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garderel.main.R;
import com.garderel.main.Util.Utils;

import java.util.Set;

/** Lists the launchable apps with a tick for whether their traffic goes through the VPN. */
public class AllowedVpnApps extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_apps);
        LinearLayout appList = findViewById(R.id.app_list);
        PackageManager pm = getPackageManager();
        Set<String> excluded = Utils.readExcludedApps(this);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
            String pkg = app.activityInfo.packageName;
            CheckBox box = new CheckBox(this);
            box.setText(app.loadLabel(pm));
            // An app with several launcher activities gets one box per activity, and all of them
            // write the same package.
            box.setChecked(!excluded.contains(pkg));
            box.setOnCheckedChangeListener((b, checked) -> Utils.saveAppAllowed(this, pkg, checked));
            appList.addView(box);
        }
    }
}
