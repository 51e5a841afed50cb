/*
 * Shows a no-connection screen and routes by the caller extra when back is pressed, or when retry
 * finds a network. SplashScreen and SelectJourneyActivity are restarted in a fresh task, Error
 * opens RegistrationActivity, and any other caller just finishes this screen.
 */
package com.galnofen.khuranatravels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.khuranatravels.more.ActivityHelper;

public class InternetErrorActivity extends Activity {
	TextView errorMessageView;
	ImageButton retryButton;
	Bundle extras;
	String caller = "";
	ActivityHelper activityHelper;

	@Override
	public void onBackPressed() {

		// finish runs on every path; the other callers only close this screen and reveal whatever
		// is below it.
		Intent i;
		if (this.caller.equals("SplashScreen")) {
			i = new Intent(getApplicationContext(), SplashScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);

		} else if (this.caller.equals("SelectJourneyActivity")) {
			i = new Intent(this, SelectJourneyActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		} else if (this.caller.equals("Error")) {
			i = new Intent(this, RegistrationActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internet_error);
		this.errorMessageView = ((TextView) findViewById(R.id.tv_ErrorMsg));
		this.retryButton = ((ImageButton) findViewById(R.id.btn_Retry));

		this.extras = getIntent().getExtras();
		if (this.extras != null) {
			// Callers pass their name under the key "caller"; without any extras the caller is
			// recorded as "other".
			this.caller = this.extras.getString("caller");

			if (this.caller.equals("Error")) {
				// Only the Error caller replaces the layout's default message.
				this.errorMessageView.setText(R.string.error_occured_try_again);
			}

		} else {
			this.caller = "other";
		}

		this.retryButton.setOnClickListener(new InternetRetryClickListener(this));

	}

	public class InternetRetryClickListener implements View.OnClickListener {
		public InternetRetryClickListener(InternetErrorActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// The network is checked at tap time: if it is available, retry acts exactly like
			// back, and otherwise a short toast appears and the screen stays.
			activityHelper = new ActivityHelper(InternetErrorActivity.this);
			if (activityHelper.isNetworkAvailable()) {
				onBackPressed();
			} else {
				Toast.makeText(InternetErrorActivity.this, R.string.networkConnection, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
