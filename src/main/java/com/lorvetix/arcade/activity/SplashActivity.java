/*
 * Splash screen that shows the app's version name and, 2000 ms later, opens ScanBluetoothActivity
 * and finishes itself. The delayed step is posted through MyApplication.postDelayed, and the
 * isFinishing check skips it if the user has already left.
 */
package com.lorvetix.arcade.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lorvetix.arcade.MyApplication;
import com.lorvetix.arcade.R;

public class SplashActivity extends Activity {

    private TextView versionText;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ((MyApplication)getApplication()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left with back within the two seconds: the app stays closed.
                if (isFinishing())
                    return;
                startActivity(new Intent(SplashActivity.this, ScanBluetoothActivity.class));
                // Finishing here keeps back from the scan screen from returning to the splash.
                SplashActivity.this.finish();
            }
        }, 2000);

        versionText = findViewById(R.id.version);

        String versionNumber;
        try {
            String pkName = this.getPackageName();
            PackageManager pm = this.getPackageManager();
            // Looks up this app's own package; flags 0 requests no extra info.
            PackageInfo pi = pm.getPackageInfo(pkName,0);
            versionNumber = pi.versionName;
            versionText.setText("version : "+versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version view keeps its layout text.
            e.printStackTrace();
        }

    }



}
