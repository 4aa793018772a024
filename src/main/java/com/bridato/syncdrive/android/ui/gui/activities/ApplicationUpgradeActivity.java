package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

/**
 * The mandatory upgrade screen: the installed version is below the one the app's configuration
 * requires, so the only way on is the Update button, which opens the upgrade address (extra
 * "failure.updUrl").
 */
public class ApplicationUpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_upgrade);
        ((TextView) findViewById(R.id.upgrade_message)).setText(getString(R.string.upgrade_message,
                getString(R.string.app_name)));
        final String upgradeUrl = getIntent().getStringExtra("failure.updUrl");
        View upgradeButton = findViewById(R.id.upgrade_button);
        upgradeButton.setEnabled(upgradeUrl != null);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
            }
        });
    }
}
