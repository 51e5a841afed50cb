/*
 * Sends a forgot-password request for a mobile number or email and reports the server's answer in
 * a dialog. On submit the screen checks that at least one field is filled, shows a modal progress
 * dialog and runs ResetPasswordTask off the UI thread. When the reply arrives, onPostExecute
 * closes the progress dialog, has parseFeedBackStatus copy the status and message from the XML
 * into fields, and shows an alert built from them. On success the alert's OK button leaves the
 * screen; on failure it only closes the alert. An empty reply opens the internet error screen
 * instead.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Activity_ForgotPassword extends BaseActivity {
	EditText mobileField, emailField;
	private Button submitButton;
	/**
	 * Written by parseFeedBackStatus and read by onPostExecute right after it; nothing resets them
	 * between requests, so they keep their last values.
	 */
	private String statusMessage;
	String status;
	WebService webService = new WebService();
	SessionStore preferenceHelper = new SessionStore(this);
	RequestBuilder apiHelper = new RequestBuilder();
	private String screenName = "Activity_ForgotPassword";
	
	/**
	 * Created on each submit in SubmitClickListener and dismissed in onPostExecute; it stays null
	 * until the first submit.
	 */
	ProgressDialog progressDialog;
	int userId;
	ActivityHelper activityHelper;
	
	/**
	 * Parses the reply with the web service's XML parser and looks up every element carrying the
	 * given tag, reading the text of its first StatusMessage and Status children into the shared
	 * fields.
	 */
	public void parseFeedBackStatus(String xmlResponse, String nodeToSearch) {
		Document doc = webService.parseXml(xmlResponse);
		NodeList nl = doc.getElementsByTagName(nodeToSearch);

		if (nl.getLength() > 0) {

			// Null entries are skipped. When several elements match, the last one's values win,
			// and a missing child tag leaves that field as it was, because the exception is
			// swallowed.
			for (int i = 0; i <= nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e != null) {
					try {
						statusMessage = e.getElementsByTagName("StatusMessage").item(0).getTextContent();
					} catch (Exception ex) {

					}
					try {
						status = e.getElementsByTagName("Status").item(0).getTextContent();
					} catch (Exception ex) {

					}
				}
			}
		}
	}

	/**
	 * The action name lets onPostExecute tell which reply it is handling; only ForgetPassword
	 * builds a dialog, and any other action gets none.
	 */
	public class ResetPasswordTask extends AsyncTask<String, Void, String> {

		String action = "";

		public ResetPasswordTask(String action) {
			this.action = action;

		}

		@Override
		protected String doInBackground(String... data) {
			// Runs off the UI thread and needs at least two arguments, which are passed to
			// callService in order.
			return webService.callService(data[0], data[1]);
		}

		@Override
		protected void onPostExecute(String xmlResponse) {

			// An empty reply is treated as a network failure: the progress dialog is closed and
			// the internet error screen is opened, with no alert shown.
			if (xmlResponse.equals("")) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				Intent i = new Intent(Activity_ForgotPassword.this, InternetErrorActivity.class);
				startActivity(i);

				return;
			}
			if (action.equals("ForgetPassword")) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

				} catch (Exception e) {

				}
				parseFeedBackStatus(xmlResponse, "SendFeedBack");
				AlertDialog.Builder builder;
				// A status of 1 means success, and its OK button closes this screen through
				// onBackPressed. Any other status, including null when no Status tag was found,
				// shows the server message with an OK that only closes the alert.
				if ("1".equalsIgnoreCase(status)) {
					builder = new AlertDialog.Builder(Activity_ForgotPassword.this);
					builder.setMessage(statusMessage).setTitle(getString(R.string.alert))
							.setCancelable(false).setPositiveButton("OK", new ResetSuccessListener(this));
				} else {
					builder = new AlertDialog.Builder(Activity_ForgotPassword.this);
					builder.setMessage(statusMessage).setTitle(getString(R.string.alert))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok),new ResetFailureListener(this));
				}

				AlertDialog alert = builder.create();
				alert.show();

			}
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpassword);

		emailField = (EditText) findViewById(R.id.et_EmailAddress);
		mobileField = (EditText) findViewById(R.id.et_MobileNo);
		submitButton = (Button) findViewById(R.id.btn_submit);
// to make change in header
		TextView tv = (TextView) findViewById(R.id.txtTitle_Base);
		tv.setText(R.string.Forgot_Password);
		tv.setBackgroundColor(getResources().getColor(R.color.dateColor));
		ImageButton btnMenu = (ImageButton) findViewById(R.id.ib_menuButton);
		btnMenu.setImageResource(R.drawable.ic_action_back);

		//user info
		userId = preferenceHelper.getUserId();
		
		activityHelper = new ActivityHelper(this);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, screenName));
		btnMenu.setOnClickListener(new ForgotPasswordBackListener(this));
		submitButton.setOnClickListener(new SubmitClickListener(this));

	}

	public class ForgotPasswordBackListener extends BackClickListener {
		public ForgotPasswordBackListener(Activity_ForgotPassword activity) {
			super(activity);
		}
	}

	public class SubmitClickListener implements View.OnClickListener {
		public SubmitClickListener(Activity_ForgotPassword activity) {
		}

		@Override
		public void onClick(View v) {
			String mobileNo = mobileField.getText().toString().trim();
			String email = emailField.getText().toString().trim();
			// The submit goes ahead if either field is filled. Both values are trimmed and sent,
			// so a field left blank is passed as an empty string.
			if (mobileNo.equals("") && email.equals("")) {
				AlertHelper.showAlert(Activity_ForgotPassword.this, getString(R.string.alrtMobileOrEmail));
				return;
			}
			// The progress dialog cannot be cancelled, so it covers the screen until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(Activity_ForgotPassword.this);
			progressDialog.setMessage(getString(R.string.PleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The action string also serves as the service name, the first argument that
			// doInBackground passes to callService.
			new ResetPasswordTask("ForgetPassword").execute("ForgetPassword",
					apiHelper.buildForgetPasswordRequest(mobileNo, email));
		}
	}

	public class ResetSuccessListener implements DialogInterface.OnClickListener {
		public ResetSuccessListener(ResetPasswordTask task) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			onBackPressed();
		}
	}

	public class ResetFailureListener implements DialogInterface.OnClickListener {
		public ResetFailureListener(ResetPasswordTask task) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
