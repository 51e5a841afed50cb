package com.galnofen.khuranatravels;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shown when the operator has turned a feature, or the whole app, off. Opened from the splash
 * (extra "Activity" = "SplashScreen") nothing is behind it, so back leaves the app.
 */
public class DisabledActivity extends Activity {
    String caller = "";
    TextView titleView;
    ImageButton backButton;

    @Override
    public void onBackPressed() {
        if (caller.equals("SplashScreen")) {
            finishAffinity();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabled);
        if (getIntent().getStringExtra("Activity") != null) {
            caller = getIntent().getStringExtra("Activity");
        }
        titleView = (TextView) findViewById(R.id.txtTitle_Base);
        titleView.setText(R.string.app_name);
        backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        backButton.setOnClickListener(new BackClickListener(this));
    }
}
