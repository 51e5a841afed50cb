package com.galnofen.khuranatravels;

import android.app.Activity;
import android.view.View;

/** The header's back button: does what the screen's own back does. */
public class BackClickListener implements View.OnClickListener {
    private final Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
