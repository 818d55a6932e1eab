/*
 * Shows the about screen without a title bar and fills its number view with the full version
 * string from VersionInfo.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.pelsavio.safesync.R;

public class About extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        widgetInflate();

    }

    private void widgetInflate() {
        setContentView(R.layout.about);
        TextView number = (TextView) findViewById(R.id.number);
        number.setText(VersionInfo.getFullVerString());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // setContentView builds new views, so the version text has to be set again after a
        // configuration change.
        widgetInflate();
    }
}
