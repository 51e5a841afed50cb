/*
 * Signs a customer in against an XML web service and, at start-up, fetches the server's
 * app-version record. onCreate wires the views, derives a device id, and records the installed
 * version in SessionStore and ActivityState. It then calls checkAppVersion; the login button later
 * sends a MyBookingLogin request. Both requests run through LoginTask: its background step calls
 * WebService.callService, and onPostExecute branches on the request type. An empty reply leads to
 * a network alert or InternetErrorActivity; otherwise the parse methods fill the activity's
 * fields, which the handler then reads to save the session or show the server's message. Because
 * the parse methods write shared fields instead of returning values, each must run before the code
 * that reads them.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * parseStatus and parseAppVersion override BaseActivity hooks, while the other parse methods and
 * the listeners belong to this screen only.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Starts at 0, so a login counts as successful only if the reply carries a positive CustID.
	 */
	private int custId;
	/**
	 * Only set on platforms older than Gingerbread, where a random id replaces ANDROID_ID.
	 */
	private String deviceId;
	WebService soapClient = new WebService();
	EditText passwordField;
	CheckBox showPasswordCheckBox;
	EditText emailField;
	Button loginButton;
	ProgressDialog progressDialog;
	String custMobile;
	String statusMessage;
	String custEmail;
	String custName;

	int storedLoginState;
	TextView signTextView;
	String status;
	String feedbackStatus;

	RequestBuilder requestBuilder = new RequestBuilder();
	SessionStore sessionManager = new SessionStore(this);
	ActivityHelper utilHelper;

	String feedbackMessage;

	private int downloadType;
	String appName;

	private int versionCode;
	String versionName;

	private String whatsNew;

	private int displayFlag;

	SessionStore versionInfoStore;
	/**
	 * Initialised to an empty string so the length check in onPostExecute short-circuits before
	 * activityArray is read when no Activity list has arrived.
	 */
	private String activityList = "";
	private String[] activityArray;
	String[] textArray;
	private int isUploading;
	private String uploadingMessage;

	@Override
	public void parseStatus(String result, String elementName) {
		// Looks up every element with the given name and copies its StatusMessage and Status
		// children into fields. When several elements match, the last one holding a child wins; a
		// missing child leaves the field at its earlier value. NodeList.item returns null past the
		// last index, which the null check skips.
		Document document = soapClient.parseXml(result);
		NodeList nodeList = document.getElementsByTagName(elementName);
		if (nodeList.getLength() > 0) {

			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null) {
					try {

						statusMessage = element
								.getElementsByTagName("StatusMessage")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {

						status = element
								.getElementsByTagName("Status")
								.item(0).getTextContent();

					} catch (Exception e) {
					}
				}
			}
		}

	}

	@Override
	public void parseAppVersion(String result, String elementName) {
		// Copies the version record's children into fields in the same way as parseStatus, parsing
		// the numeric tags with Integer.parseInt. A missing tag or a non-numeric value is
		// swallowed and leaves the field unchanged.
		Document document = soapClient.parseXml(result);
		NodeList nodeList = document.getElementsByTagName(elementName);
		if (nodeList.getLength() > 0) {

			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null) {
					try {
						appName = element
								.getElementsByTagName("AppName")
								.item(0).getTextContent();

					} catch (Exception e) {
					}
					try {
						versionName = element
								.getElementsByTagName(
										"VersionName").item(0)
								.getTextContent();

					} catch (Exception e) {
					}
					try {

						versionCode = Integer.parseInt(element
								.getElementsByTagName("VersionCode")
								.item(0).getTextContent());
					} catch (Exception e) {
					}
					try {

						downloadType = Integer.parseInt(element
								.getElementsByTagName(
										"AppDownloadType").item(0)
								.getTextContent());
					} catch (Exception e) {
					}

					try {
						activityList = element
								.getElementsByTagName("Activity")
								.item(0).getTextContent();
						// Splits only strings longer than one character, so "a,b" becomes
						// ["a","b"], while an empty or one-character list leaves activityArray as
						// it was.
						if (activityList != null && activityList.length() > 1) {
							activityArray = activityList.split(",");
						}

					} catch (Exception e) {
					}

					try {
						whatsNew = element
								.getElementsByTagName(
										"WhatsNew").item(0)
								.getTextContent();

					} catch (Exception e) {
					}
					try {

						displayFlag = Integer.parseInt(element
								.getElementsByTagName(
										"IsDisplayDisplay").item(0)
								.getTextContent());
					} catch (Exception e) {
					}
					try {

						isUploading = Integer
								.parseInt(element
										.getElementsByTagName(
												"IsApplicationUploading")
										.item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						uploadingMessage = element
								.getElementsByTagName(
										"UploadingMessage").item(0)
								.getTextContent();
					} catch (Exception e) {
					}

					try {
						activityList = element
								.getElementsByTagName("Activity")
								.item(0).getTextContent();
						if (activityList != null && activityList.length() > 1) {
							activityArray = activityList.split(",");
						}

					} catch (Exception e) {
					}

				}

			}
		}
	}

	/**
	 * Shows a cancelable progress dialog and starts the version request; LoginTask.onPostExecute
	 * dismisses the dialog and stores the reply.
	 */
	public void checkAppVersion() {

		try {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.PleaseWait));
			progressDialog.setCancelable(true);
			// Skips showing the dialog when the activity is already finishing; the request is
			// still sent.
			if (!isFinishing()) {
				progressDialog.show();
			}

		} catch (Exception e) {
		}

		LoginTask apk = new LoginTask("ApplicationVersionCheck");
		String request;

		request = requestBuilder.buildVersionCheckRequest(0);
		// Call web service method and pass in request message
		apk.execute("ApplicationVersionCheck", request);

	}

	/**
	 * The constructor's request type decides which branch of onPostExecute interprets the reply.
	 * The first execute argument names the service method and the second is the request body.
	 */
	public class LoginTask extends AsyncTask<String, Void, String> {
		String requestType;

		public LoginTask(String requestType) {
			this.requestType = requestType;
		}

		/**
		 * invokes each webservice
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// An empty string from callService is treated by onPostExecute as a network failure.
			result = soapClient.callService(params[0], params[1]);
			return result;
		}

		/* Interpret result */
		@Override
		protected void onPostExecute(String result) {
			// Every failed request dismisses the dialog first. Only the version check retries; any
			// other request type opens InternetErrorActivity.
			if (result.equals("")) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				if (requestType.equals("ApplicationVersionCheck")) {
					// The check is tried again once the user has read the alert.
					new AlertDialog.Builder(LoginActivity.this)
							.setMessage(getString(R.string.networkConnection))
							.setTitle(getString(R.string.alert))
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											checkAppVersion();
										}
									}).show();
					return;
				} else {

					// Execution continues to the version-check test below, but that test cannot
					// match here because the version-check case has already returned.
					Intent intentlogin = new Intent(LoginActivity.this,
							InternetErrorActivity.class);
					startActivity(intentlogin);

				}
			} else {

				if (requestType.equals("MyBookingLogin")) {
					try {
						// Guarded because this dialog is replaced on each login click and might
						// already be gone.
						if (progressDialog != null && (progressDialog.isShowing())) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}

					// Both parses must run before the check below, since it reads status and
					// custId from the fields they fill.
					parseLoginDetails(result, "LoginDetails");
					parseStatus(result, "StatusMessage");

					// Comparing from the literal side means a reply without a Status tag (status
					// still null) takes the failure branch instead of throwing.
					if ("1".equals(status)
							&& custId > 0) {
						// Saves the customer's name, mobile and email, the id, and the password as
						// typed, then marks the session as logged in.
						sessionManager.setLoginDetails(true, custName,
								custMobile, custEmail);
						sessionManager.setUserId(custId);
						sessionManager.savePassword(passwordField.getText()
								.toString());
						sessionManager.setLoggedIn(true);
						menuButton.setVisibility(View.VISIBLE);
						Intent intent = new Intent(
								getApplicationContext(),
								SelectJourneyActivity.class);
						// NEW_TASK with CLEAR_TASK empties the back stack, so leaving the journey
						// screen does not return to this login screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						try {

							overridePendingTransition(R.anim.slide_right,
									R.anim.slide_left);
						} catch (Exception e) {
						}

					} else {
						// The server's own StatusMessage is shown as the reason the login was
						// refused.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								LoginActivity.this);
						alertDialogBuilder
								.setMessage(statusMessage)
								.setTitle(getString(R.string.alert))
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show alert
						alertDialog.show();
					}

				} else if (requestType.equals("ForgetPassword")) {

					try {
						if (progressDialog != null && (progressDialog.isShowing())) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}

					// Reads the SendFeedBack element; both outcomes show the server's message and
					// differ only in the title resource.
					parseFeedBackStatus(result, "SendFeedBack");

					if (feedbackStatus
							.equalsIgnoreCase("1")) {

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								LoginActivity.this);
						alertDialogBuilder
								.setMessage(feedbackMessage)
								.setTitle(R.string.Alert)
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show alert
						alertDialog.show();
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								LoginActivity.this);
						alertDialogBuilder
								.setMessage(feedbackMessage)
								.setTitle(getString(R.string.alert))
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show alert
						alertDialog.show();
					}

				}

			}
			// Reached only with a non-empty reply, because the empty-reply case for this request
			// type returned earlier.
			if (requestType.equals("ApplicationVersionCheck")) {

				try {
					if (progressDialog != null
							&& (progressDialog.isShowing())) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}

				// The parses fill versionCode, downloadType, displayFlag, whatsNew and the upload
				// fields that the two store calls below persist.
				parseAppVersion(result, "ApplicationVersion");
				parseStatus(result, "StatusMessage");

				versionInfoStore.setAppVersionInfo(versionCode, versionCode,
						downloadType);
				versionInfoStore.saveUpdateInfo(displayFlag, whatsNew,
						isUploading, uploadingMessage);
				// The flags are saved only when the list has at least 17 comma-separated entries,
				// indices 0 to 16; for example, "1,0,1" yields three entries and nothing is saved.
				if (activityList != null && activityList.length() > 1
						&& activityArray.length > 16) {
					versionInfoStore.setActivityFlags(activityArray[0],
							activityArray[1], activityArray[2],
							activityArray[3], activityArray[4],
							activityArray[5], activityArray[6],
							activityArray[7], activityArray[8],
							activityArray[9], activityArray[10],
							activityArray[11], activityArray[12],
							activityArray[13], activityArray[14],
							activityArray[15], activityArray[16]);
				}

			}

		}

	}

	/**
	 * Fills custId, custName, custEmail and custMobile from the named element. A missing or
	 * non-numeric CustID leaves custId at its earlier value, which is 0 on a fresh activity.
	 */
	public void parseLoginDetails(String result, String elementName) {
		Document document = soapClient.parseXml(result);
		NodeList nodeList = document.getElementsByTagName(elementName);

		if (nodeList.getLength() > 0) {
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null) {

					try {
						custId = Integer
								.parseInt(element.getElementsByTagName(
										"CustID").item(0)
										.getTextContent());
					} catch (Exception e) {
					}
					try {
						custName = element
								.getElementsByTagName("CustName")
								.item(0).getTextContent();
					} catch (Exception e) {
					}

					try {
						custEmail = element
								.getElementsByTagName("CustEmail")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						custMobile = element
								.getElementsByTagName("CustMobile")
								.item(0).getTextContent();
					} catch (Exception e) {
					}

				}
			}
		}

	}

	/**
	 * Works like parseStatus but writes feedbackMessage and feedbackStatus, keeping them apart
	 * from the login status fields.
	 */
	public void parseFeedBackStatus(String result, String elementName) {
		Document document = soapClient.parseXml(result);
		NodeList nodeList = document.getElementsByTagName(elementName);
		if (nodeList.getLength() > 0) {
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				if (element != null) {
					try {

						feedbackMessage = element
								.getElementsByTagName("StatusMessage")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						feedbackStatus = element
								.getElementsByTagName("Status")
								.item(0).getTextContent();

					} catch (Exception e) {
					}

				}

			}
		}

	}

	@Override
	@SuppressLint("InlinedApi")
	public void onBackPressed() {
		// Back always leads to SelectJourneyActivity and finishes this screen instead of returning
		// to whatever screen preceded it.
		try {
			Intent intent = new Intent(LoginActivity.this,
					SelectJourneyActivity.class);
			startActivity(intent);
			LoginActivity.this.finish();
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);

		} catch (Exception e) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
		ImageButton backBtn = (ImageButton) findViewById(R.id.ib_menuButton);
		backBtn.setImageResource(R.drawable.ic_action_back);
		backBtn.setOnClickListener(new BackClickListener(this));

		txtTitle.setText(R.string.SignIn);
		txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));
		showPasswordCheckBox = (CheckBox) findViewById(R.id.Chk_ShowPassword_login);
		// Installs a process-wide handler, so uncaught exceptions on any thread go to
		// CrashReporter tagged with this screen's name.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				"LoginActivity"));

		utilHelper = new ActivityHelper(this);

		loginButton = (Button) findViewById(R.id.btnlogin);
		signTextView = (TextView) findViewById(R.id.txt_sign);
		storedLoginState = sessionManager.getLoginState();
		emailField = (EditText) findViewById(R.id.txtEmail_login);
		passwordField = (EditText) findViewById(R.id.rg_login_password);

		versionInfoStore = new SessionStore(this);

		// Older platforms get a random 16-character id instead of ANDROID_ID
		String currentDeviceId;
		// The random id takes 16 characters, each drawn from the 36 lowercase letters and digits,
		// so it differs on every launch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			String s = "abcdefghijklmnopqrstuvwxyz0123456789";
			final char[] chars = s.toCharArray();
			final int size = chars.length;
			final StringBuilder str = new StringBuilder();

			final Random random = new Random();

			for (int i = 0; i < 16; i++) {
				final char c = chars[random.nextInt(size)];
				str.append(c);
			}
			deviceId = str.toString();
			currentDeviceId = deviceId;
		} else {
			currentDeviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// The chosen id is published to SplashScreen.deviceId, which the login request reads, and
		// then copied into ActivityState.
		SplashScreen.deviceId = currentDeviceId;

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Records the installed package's version code and name, separate from the server-reported
		// values stored after the version check.
		versionInfoStore.saveAppVersion(pInfo.versionCode, pInfo.versionName);

		try {
			ActivityState.deviceId = SplashScreen.deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ActivityState.versionCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			ActivityState.versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Combines the device model and the Android release string, separated by " :: ".
			ActivityState.deviceModel = Build.MODEL + " :: "
					+ Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The version request is sent before the listeners are wired. Its reply is handled on the
		// main thread, so it cannot arrive before onCreate returns.
		checkAppVersion();

		loginButton.setOnClickListener(new LoginClickListener(this));

		showPasswordCheckBox
				.setOnCheckedChangeListener(new ShowPasswordCheckListener(this));

		findViewById(R.id.txt_sign).setOnClickListener(
				new SignTextClickListener(this));
		findViewById(R.id.txt_forgetpassword).setOnClickListener(
				new ForgotPasswordClickListener(this));

	}

	public class LoginClickListener implements View.OnClickListener {
		/**
		 * The argument is not kept; the inner class reaches the activity through its enclosing
		 * instance.
		 */
		public LoginClickListener(LoginActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// The login id is trimmed but the password is not, so spaces count as part of the
			// password.
			String loginId = emailField.getText().toString().trim();
			String password = passwordField.getText().toString();
			// The login id is checked before the password, so only one alert is shown at a time.
			if (loginId.equals("")) {
				AlertHelper.showAlert(LoginActivity.this, getString(R.string.alrtLoginId));
			} else if (password.equals("")) {
				AlertHelper.showAlert(LoginActivity.this, getString(R.string.alrtUserPass));
			} else {
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.PleaseWait));
				// Unlike the version-check dialog, this one cannot be cancelled, so the user stays
				// on the screen until the login reply arrives.
				progressDialog.setCancelable(false);
				progressDialog.show();
				new LoginTask("MyBookingLogin").execute("MyBookingLogin",
						requestBuilder.buildLoginRequest(loginId, password,
								SplashScreen.deviceId));
			}
		}
	}

	public class ShowPasswordCheckListener implements
			CompoundButton.OnCheckedChangeListener {
		public ShowPasswordCheckListener(LoginActivity activity) {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A checked box shows the password in plain text; an unchecked box masks it again.
			if (isChecked) {
				passwordField.setTransformationMethod(
						HideReturnsTransformationMethod.getInstance());
			} else {
				passwordField.setTransformationMethod(
						PasswordTransformationMethod.getInstance());
			}
			// Moves the caret back to the end of the typed text after the display mode changes.
			passwordField.setSelection(passwordField.getText().length());
		}
	}

	/**
	 * Opens the given screen with the slide_left/slide_right pair, the reverse of the order used
	 * when leaving toward SelectJourneyActivity.
	 */
	void openScreen(Class<?> screen) {
		startActivity(new Intent(this, screen));
		try {
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		} catch (Exception e) {
		}
	}

	public class SignTextClickListener implements View.OnClickListener {
		public SignTextClickListener(LoginActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// The sign-up text opens registration without finishing this screen, so Back returns
			// here.
			openScreen(RegistrationActivity.class);
		}
	}

	public class ForgotPasswordClickListener implements View.OnClickListener {
		public ForgotPasswordClickListener(LoginActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Like the sign-up link, this leaves the login screen on the back stack.
			openScreen(Activity_ForgotPassword.class);
		}
	}

}
