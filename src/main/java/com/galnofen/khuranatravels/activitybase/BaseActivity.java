/*
 * Provides a shared base screen with a sliding-up menu panel for moving between the app's screens,
 * for logging in or out, exiting, and checking for app updates. onCreate binds the menu views from
 * activity_base, loads the user details and a comma-separated list of menu flags from
 * SessionStore, and registers the activity as the click listener for every menu item. onClick then
 * routes each click by view id: it opens screens, blocks some of them through the menu flags, or
 * opens dialogs. The update item runs AppVersionCheckTask, which calls the web service, parses the
 * XML reply into fields, saves those fields to the session and picks an update dialog. All logout,
 * exit and version dialogs share the single dialog field, and the listener inner classes read that
 * field when they are clicked.
 */
package com.galnofen.khuranatravels.activitybase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnofen.khuranatravels.AboutUsActivity;
import com.galnofen.khuranatravels.Activity_ContactUs;
import com.galnofen.khuranatravels.Activity_Display_Notification;
import com.galnofen.khuranatravels.CancellationActivity;
import com.galnofen.khuranatravels.DisabledActivity;
import com.galnofen.khuranatravels.FeedbackActivity;
import com.galnofen.khuranatravels.GalleryActivity;
import com.galnofen.khuranatravels.LoginActivity;
import com.galnofen.khuranatravels.MyBookingActivity;
import com.galnofen.khuranatravels.QrCodeActivity;
import com.galnofen.khuranatravels.SelectJourneyActivity;
import com.galnofen.khuranatravels.TermsConditionActivity;
import com.galnofen.khuranatravels.TrackMyBusActivity;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.SessionStore;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity acts as its own View.OnClickListener, so the menu items, the menu button and the
 * update, logout and exit buttons are all handled in one onClick.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Created in onCreate. It supplies the login state, user details and menu flags, and it
	 * receives the version info saved after an update check.
	 */
	SessionStore session;
	public SlidingUpPanelLayout slidingPanel;
	public FrameLayout contentFrame;
	public TextView titleView;
	public ImageButton menuButton, backButton, logoImage;
	RequestBuilder requestBuilder = new RequestBuilder();
	WebService webService = new WebService();
	/**
	 * Only userId has an explicit initializer, but Java starts every field here at 0.
	 * serverVersionCode, downloadType, isDisplay, isUploading and isSurcharge are set by
	 * parseAppVersion and keep their previous value when their tag is missing or is not numeric.
	 */
	private int appVersionCode, serverVersionCode, isSurcharge, isDisplay, isUploading, downloadType, userId = 0;
	/**
	 * dialog is reused by the logout, exit and version-check dialogs. The listener classes read it
	 * when clicked, so they always dismiss whichever dialog was assigned last.
	 */
	Dialog dialog, trackBusDialog;
	/**
	 * appName, versionName, whatsNew and uploadingMessage come from parseAppVersion, and status
	 * and statusMessage come from parseStatus. Each one stays null until a reply contains its tag.
	 */
	private String appName, versionName, whatsNew, uploadingMessage, status, statusMessage;
	String userName, mobile, email;
	private TextView userNameView, mobileView, emailView;
	private RelativeLayout profileLayout;

	private LinearLayout homeLayout, myBookingsLayout, cancellationLayout, galleryLayout, feedbackLayout, qrCodeLayout, aboutUsLayout,
			privacyPolicyLayout, contactUsLayout, notificationLayout, termsLayout, trackBusLayout, shareAppLayout;
	private Button updateButton, logoutButton, exitButton;
	/**
	 * Filled from the session in onCreate. Indexes 0, 2, 3, 14, 15 and 16 are read by onClick, and
	 * "0" sends the user to DisabledActivity. The split must give at least 17 entries, or the
	 * feedback and contact-us clicks throw.
	 */
	private String[] menuPermissions;
	private ProgressDialog progressDialog;

	/**
	 * Clears the selected state of eight menu items and then selects the given one. The share,
	 * track-bus, terms, privacy and notification items are not reset here.
	 */
	private void selectMenuItem(LinearLayout linear) {
		homeLayout.setSelected(false);
		myBookingsLayout.setSelected(false);
		cancellationLayout.setSelected(false);
		feedbackLayout.setSelected(false);
		qrCodeLayout.setSelected(false);
		aboutUsLayout.setSelected(false);
		contactUsLayout.setSelected(false);
		galleryLayout.setSelected(false);
		linear.setSelected(true);
	}

	/**
	 * getCurrentFocus() returns null when no view has focus. The catch swallows the resulting
	 * exception, so the call does nothing in that case.
	 */
	public void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads Status and StatusMessage from each element named tagName in the reply. When several
	 * elements match, the values from the last one remain in the fields.
	 */
	public void parseStatus(String XML, String tagName) {
		NodeList nodeList = webService.parseXml(XML).getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			// The bound includes getLength(), and item() returns null for that index, so the null
			// check below is what makes the final pass a no-op.
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element container = (Element) nodeList.item(i);
				if (container != null) {
					try {
						// Each child tag has its own try, so a missing tag (item(0) null) leaves
						// only that field unchanged.
						status = container.getElementsByTagName("Status").item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						statusMessage = container.getElementsByTagName("StatusMessage").item(0).getTextContent();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Any state other than COLLAPSED (for example EXPANDED or ANCHORED) collapses the panel, and
	 * the keyboard is hidden first.
	 */
	public void togglePanel() {
		if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		} else {
			hideKeyboard();
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	/**
	 * Copies the version fields out of each ApplicationVersion element. A tag that is missing or
	 * not numeric leaves its field at the earlier value, so the values can carry over from a
	 * previous check.
	 */
	public void parseAppVersion(String XML, String tagName) {
		NodeList nodeList = webService.parseXml(XML).getElementsByTagName(tagName);
		if (nodeList.getLength() > 0) {
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Element container = (Element) nodeList.item(i);
				if (container != null) {
					try {
						appName = container.getElementsByTagName("AppName").item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						versionName = container.getElementsByTagName("VersionName").item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						// For example, "12" becomes 12, while "12a" throws NumberFormatException
						// and serverVersionCode keeps its old value (0 before any check).
						serverVersionCode = Integer.parseInt(container.getElementsByTagName("VersionCode").item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						downloadType = Integer.parseInt(container.getElementsByTagName("AppDownloadType").item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						whatsNew = container.getElementsByTagName("WhatsNew").item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						// The tag name is read exactly as written, and the result is stored in
						// isDisplay.
						isDisplay = Integer.parseInt(container.getElementsByTagName("IsDisplayDisplay").item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						isUploading = Integer.parseInt(container.getElementsByTagName("IsApplicationUploading").item(0).getTextContent());
					} catch (Exception e) {
					}
					try {
						uploadingMessage = container.getElementsByTagName("UploadingMessage").item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						isSurcharge = Integer.parseInt(container.getElementsByTagName("IsSurcharge").item(0).getTextContent());
					} catch (Exception e) {
					}

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, because every lookup searches
		// activity_base.
		setContentView(com.galnofen.khuranatravels.R.layout.activity_base);

		PackageInfo pInfo = null;
		titleView = (TextView) findViewById(com.galnofen.khuranatravels.R.id.txtTitle_Base);
		logoImage = (ImageButton) findViewById(com.galnofen.khuranatravels.R.id.imgLogo);
		menuButton = (ImageButton) findViewById(com.galnofen.khuranatravels.R.id.ib_menuButton);
		contentFrame = (FrameLayout) findViewById(com.galnofen.khuranatravels.R.id.content_frame);
		backButton = (ImageButton) findViewById(com.galnofen.khuranatravels.R.id.ib_menuandback);
		slidingPanel = (SlidingUpPanelLayout) findViewById(com.galnofen.khuranatravels.R.id.sliding_layout);
		session = new SessionStore(BaseActivity.this);
		// The flag string is split once here, so later changes to the session flags show up only
		// after the activity is recreated.
		menuPermissions = session.getActivityFlags().split(",");

		userNameView = (TextView) findViewById(com.galnofen.khuranatravels.R.id.tv_userName);
		mobileView = (TextView) findViewById(com.galnofen.khuranatravels.R.id.tv_mobile);
		emailView = (TextView) findViewById(com.galnofen.khuranatravels.R.id.tv_email);

		profileLayout = (RelativeLayout) findViewById(com.galnofen.khuranatravels.R.id.rlProfile);
		homeLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearHome);
		myBookingsLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearMyBookings);
		cancellationLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearCancellation);
		galleryLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearGallery);
		feedbackLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearFeedback);
		qrCodeLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearQrCode);
		aboutUsLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearAboutUs);
		shareAppLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearshareapp);
		trackBusLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linear_trackbus);
		contactUsLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearContactUs);
		termsLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearTermsAndCondition);
		privacyPolicyLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearPrivacyPolicy);
		updateButton = (Button) findViewById(com.galnofen.khuranatravels.R.id.ivMenuUpdate);
		logoutButton = (Button) findViewById(com.galnofen.khuranatravels.R.id.ivMenuLogout);
		exitButton = (Button) findViewById(com.galnofen.khuranatravels.R.id.ivMenuExit);
		notificationLayout = (LinearLayout) findViewById(com.galnofen.khuranatravels.R.id.linearnotification);

		menuButton.setOnClickListener(BaseActivity.this);
		profileLayout.setOnClickListener(BaseActivity.this);
		homeLayout.setOnClickListener(BaseActivity.this);
		myBookingsLayout.setOnClickListener(BaseActivity.this);
		cancellationLayout.setOnClickListener(BaseActivity.this);
		galleryLayout.setOnClickListener(BaseActivity.this);
		feedbackLayout.setOnClickListener(BaseActivity.this);
		qrCodeLayout.setOnClickListener(BaseActivity.this);
		aboutUsLayout.setOnClickListener(BaseActivity.this);
		contactUsLayout.setOnClickListener(BaseActivity.this);
		termsLayout.setOnClickListener(BaseActivity.this);
		privacyPolicyLayout.setOnClickListener(BaseActivity.this);
		updateButton.setOnClickListener(BaseActivity.this);
		logoutButton.setOnClickListener(BaseActivity.this);
		exitButton.setOnClickListener(BaseActivity.this);
		trackBusLayout.setOnClickListener(BaseActivity.this);
		shareAppLayout.setOnClickListener(BaseActivity.this);
		notificationLayout.setOnClickListener(BaseActivity.this);
		// getPackageInfo for this app's own package name gives the installed versionCode that the
		// update check compares with the server's value.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appVersionCode = pInfo.versionCode;
		userId = session.getUserId();
		userName = session.getUserName();
		mobile = session.getMobile();
		email = session.getEmail();
		// A guest sees "Hi Guest" and a Login button, which runs logout() to reach LoginActivity.
		// A logged-in user sees their stored details and a Logout button.
		if (!session.isLoggedIn()) {
			logoutButton.setText("Login");
			mobileView.setText("Hi Guest");
		} else {
			userNameView.setText(userName);
			mobileView.setText(mobile);
			emailView.setText(email);
			logoutButton.setText("Logout");
		}
	}

	@Override
	public void onClick(View view) {
		/*************** Menu Button Click ****************/
		if (view.getId() == com.galnofen.khuranatravels.R.id.ib_menuButton) {
			togglePanel();
			return;
		}
		/*************** Home Button Click ****************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearHome) {
			selectMenuItem(homeLayout);
			// Index 0 gates the home screen. Any value other than "0" allows it.
			if (menuPermissions[0].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				Intent intent = new Intent(BaseActivity.this, SelectJourneyActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every existing activity from the task,
				// so SelectJourneyActivity becomes the new root, and finish() ends this one too.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
		/********** My Booking Button Click ***********/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearMyBookings) {
			// This branch and those below do not go through selectMenuItem; they only clear their
			// own selected state.
			myBookingsLayout.setSelected(false);
			if (menuPermissions[2].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				Intent myBookingIntent = new Intent(BaseActivity.this, MyBookingActivity.class);
				startActivity(myBookingIntent);
			}
		}
		/*************** Gallery Button Click ************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearGallery) {
			galleryLayout.setSelected(false);
			Intent galleryIntent = new Intent(BaseActivity.this, GalleryActivity.class);
			try {
				// The keyboard is hidden before the gallery opens, and the gallery has no
				// permission check.
				if (getCurrentFocus() != null) {
					// hide virtual keyboard
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
				}
			} catch (Exception e) {
			}
			startActivity(galleryIntent);
		}
		/************* Cancellation Button Click ************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearCancellation) {
			cancellationLayout.setSelected(false);
			if (menuPermissions[3].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				Intent cancellationIntent = new Intent(BaseActivity.this, CancellationActivity.class);
				startActivity(cancellationIntent);
			}
		}
		/*************** Feedback Button Click **************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearFeedback) {
			// Feedback uses index 15. Its selection is cleared only when the screen is allowed,
			// which differs from the branches above.
			if (menuPermissions[15].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				feedbackLayout.setSelected(false);
				Intent feedbackIntent = new Intent(BaseActivity.this, FeedbackActivity.class);
				startActivity(feedbackIntent);
			}
		}
		/************ Contactus Button Click ****************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearContactUs) {
			if (menuPermissions[16].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				contactUsLayout.setSelected(false);
				Intent contactIntent = new Intent(BaseActivity.this, Activity_ContactUs.class);
				startActivity(contactIntent);
			}
		}
		/**************** About us button clicks ******************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearAboutUs) {
			if (menuPermissions[14].equals("0")) {
				Intent myIntent = new Intent(getApplicationContext(), DisabledActivity.class);
				startActivity(myIntent);
				return;
			} else {
				aboutUsLayout.setSelected(false);
				Intent myIntent = new Intent(BaseActivity.this, AboutUsActivity.class);
				startActivity(myIntent);
			}
		}
		/**************** Share App Button Click ********************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linearshareapp) {
			// Any failure to build or launch the chooser, such as no app handling ACTION_SEND, is
			// swallowed.
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "NorthwindCoaches");
				String shareText = "\nOfficial Android App Of The Northwind Coaches\n";
				shareText = shareText + "https://play.google.com/store/apps/details?id=com.galnofen.khuranatravels" + "\n";
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(shareIntent, "Choose one"));
			} catch (Exception e) {
			}
			return;
		}
		/**************** Track Bus Button Click ********************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.linear_trackbus) {

			// A new dialog is built on every click and stored in trackBusDialog, which both
			// listener classes dismiss.
			trackBusDialog = new Dialog(BaseActivity.this);
			trackBusDialog.setTitle(getResources().getString(com.galnofen.khuranatravels.R.string.Track_bus));
			trackBusDialog.setContentView(com.galnofen.khuranatravels.R.layout.trackbus_pnr_dialog);
			trackBusDialog.setCancelable(false);
			final EditText pnrField = (EditText) trackBusDialog.findViewById(com.galnofen.khuranatravels.R.id.pnr_number);
			Button btnSubmit = (Button) trackBusDialog.findViewById(com.galnofen.khuranatravels.R.id.btn_submit);
			Button btnCancel = (Button) trackBusDialog.findViewById(com.galnofen.khuranatravels.R.id.btn_cancel);
			// Submit and cancel share the same EditText, because both hide the keyboard through
			// its window token.
			btnSubmit.setOnClickListener(new TrackBusSubmitListener(this, pnrField));

			btnCancel.setOnClickListener(new TrackBusCancelListener(this, pnrField));
			trackBusDialog.show();
			return;

		}
		/*************** Update Button Click ****************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.ivMenuUpdate) {
			// The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
			// it.
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			// "ApplicationVersionCheck" is passed twice: once as the task's requestType, which
			// selects the branch in onPostExecute, and once as params[0], the service name sent to
			// WebService.
			new AppVersionCheckTask("ApplicationVersionCheck").execute("ApplicationVersionCheck",
					requestBuilder.buildVersionCheckRequest(userId));
			return;
		}
		/*************** Logout Button Click ******************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.ivMenuLogout) {

			// A logged-in user must confirm first. Otherwise logout() runs at once, no return
			// follows, and the slide transition below is applied.
			if (session.isLoggedIn()) {

				dialog = new Dialog(BaseActivity.this);
				dialog.setTitle(getResources().getString(com.galnofen.khuranatravels.R.string.alert));
				dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog);
				dialog.setCancelable(false);
				TextView txtTitle = (TextView) dialog.findViewById(com.galnofen.khuranatravels.R.id.txtTitle);
				txtTitle.setText(getResources().getString(com.galnofen.khuranatravels.R.string.aresurelogout));
				Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
				Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
				btnPositive.setOnClickListener(new LogoutPositiveListener(this));
				btnNegative.setOnClickListener(new LogoutNegativeListener(this));
				dialog.show();
				return;
			} else {
				logout();
			}
		}
		/********************** Exit Button Click ***********************/
		else if (view.getId() == com.galnofen.khuranatravels.R.id.ivMenuExit) {
			// Confirming calls finishAffinity(), and declining only dismisses the dialog.
			dialog = new Dialog(BaseActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog_new);
			dialog.setCancelable(false);
			Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
			Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
			btnPositive.setOnClickListener(new ExitPositiveListener(this));
			btnNegative.setOnClickListener(new ExitNegativeListener(this));
			dialog.show();
			return;
		}
		/* This is for terms and condition */
		else if (view == termsLayout) {
			Intent intent = new Intent(BaseActivity.this, TermsConditionActivity.class);
			startActivity(intent);
		}
		/* This is for QR Code Scanner */
		else if (view == qrCodeLayout) {
			Intent qrIntent = new Intent(BaseActivity.this, QrCodeActivity.class);
			startActivity(qrIntent);
		} else if (view == notificationLayout) {
			Intent myIntent = new Intent(BaseActivity.this, Activity_Display_Notification.class);
			startActivity(myIntent);
		} else {
			// profile and privacy policy clicks do nothing
			return;
		}
		// Reached only after starting a screen in a branch without a return, so only such
		// navigations get the slide animation. A failure here is ignored.
		try {
			overridePendingTransition(com.galnofen.khuranatravels.R.anim.slide_right, com.galnofen.khuranatravels.R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs the version-check call off the UI thread and then, on the UI thread, parses the reply,
	 * saves it to the session and shows a dialog based on the versions and the download type.
	 */
	public class AppVersionCheckTask extends AsyncTask<String, Void, String> {
		String requestType;

		public AppVersionCheckTask(String reqType) {
			requestType = reqType;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			// params[0] is the service name and params[1] is the request built by RequestBuilder
			// for the current userId.
			response = webService.callService(params[0], params[1]);
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			// An empty reply is shown to the user as a lost network connection.
			if (response.equals("")) {
				progressDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setMessage("You are not connected to Active Network Connection.").setCancelable(false)
						.setPositiveButton("OK", new VersionErrorOkListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else if (requestType.equals("ApplicationVersionCheck")) {
				// The version fields must be parsed before they are saved to the session and
				// compared below.
				parseAppVersion(response, "ApplicationVersion");
				parseStatus(response, "StatusMessage");
				try {
					progressDialog.dismiss();
				} catch (Exception exception) {
				}
				// The parsed values are saved before any dialog is chosen, so the session is
				// updated whatever branch follows.
				session.saveVersionInfo(serverVersionCode, downloadType, isSurcharge);
				session.saveUpdateInfo(isDisplay, whatsNew, isUploading, uploadingMessage);
				// For example, an installed 5 and a server value of 7 needs an update. If
				// serverVersionCode could not be parsed it stays 0, and the "latest version"
				// branch runs instead.
				if (appVersionCode < serverVersionCode) {
					// Download type 0 shows a notice with a single OK button and nothing else.
					if (appVersionCode < serverVersionCode && downloadType == 0) {
						dialog = new Dialog(BaseActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog);
						dialog.setCancelable(false);
						TextView txtTitle = (TextView) dialog.findViewById(com.galnofen.khuranatravels.R.id.txtTitle);
						txtTitle.setText(getResources().getString(com.galnofen.khuranatravels.R.string.youusinglatestversion));
						Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
						btnPositive.setText(getResources().getString(com.galnofen.khuranatravels.R.string.ok));
						Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
						btnNegative.setVisibility(View.GONE);
						btnPositive.setOnClickListener(new LatestVersionOkListener(this));
						dialog.show();
					}
					// Type 1 offers "update now" or "not now". Type 0 ends up in the final else
					// below and returns, after its dialog was already shown above.
					if (appVersionCode < serverVersionCode && downloadType == 1) {
						dialog = new Dialog(BaseActivity.this);
						dialog.setTitle(getResources().getString(com.galnofen.khuranatravels.R.string.newupdateavilable));
						dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog);
						dialog.setCancelable(false);
						TextView txtTitle = (TextView) dialog.findViewById(com.galnofen.khuranatravels.R.id.txtTitle);
						txtTitle.setText(getResources().getString(com.galnofen.khuranatravels.R.string.newversionavailable));
						Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
						btnPositive.setText(getResources().getString(com.galnofen.khuranatravels.R.string.updatenow));
						Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
						btnNegative.setText(getResources().getString(com.galnofen.khuranatravels.R.string.notnow));
						btnPositive.setOnClickListener(new UpdateNowListener(this));
						btnNegative.setOnClickListener(new UpdateNotNowListener(this));
					} else if (appVersionCode < serverVersionCode && downloadType == 2) {
						dialog = new Dialog(BaseActivity.this);
						dialog.setTitle(getResources().getString(com.galnofen.khuranatravels.R.string.newupdateavilable));
						dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog);
						dialog.setCancelable(false);
						TextView txtTitle = (TextView) dialog.findViewById(com.galnofen.khuranatravels.R.id.txtTitle);
						txtTitle.setText(getResources().getString(com.galnofen.khuranatravels.R.string.newversionavailable));
						Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
						btnPositive.setText(getResources().getString(com.galnofen.khuranatravels.R.string.updatenow));
						Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
						btnNegative.setVisibility(View.GONE);
						btnPositive.setOnClickListener(new ForcedUpdateListener(this));
					} else {
						return;
					}
				} else {
					dialog = new Dialog(BaseActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(com.galnofen.khuranatravels.R.layout.exitdialog);
					dialog.setCancelable(false);
					TextView txtTitle = (TextView) dialog.findViewById(com.galnofen.khuranatravels.R.id.txtTitle);
					txtTitle.setText(getResources().getString(com.galnofen.khuranatravels.R.string.youusinglatestversion));
					Button btnPositive = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnPositive);
					btnPositive.setText(getResources().getString(com.galnofen.khuranatravels.R.string.ok));
					Button btnNegative = (Button) dialog.findViewById(com.galnofen.khuranatravels.R.id.btnNegative);
					btnNegative.setVisibility(View.GONE);
					btnPositive.setOnClickListener(new LatestVersionOnlyListener(this));
				}
				// Shows the dialog built for type 1, type 2 or the up-to-date case.
				dialog.show();
			}
		}
	}

	/**
	 * The activity argument is not stored, because the inner class already reaches the outer
	 * activity for getSystemService and trackBusDialog.
	 */
	public class TrackBusCancelListener implements View.OnClickListener {
		EditText pnrField;

		public TrackBusCancelListener(BaseActivity activity, EditText pnrField) {
			this.pnrField = pnrField;
		}

		@Override
		public void onClick(View v) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(pnrField.getWindowToken(), 0);
			trackBusDialog.dismiss();
		}
	}

	/**
	 * Reuses the cancel behaviour (hide keyboard, dismiss dialog), but only after the PNR passes
	 * validation.
	 */
	public class TrackBusSubmitListener extends TrackBusCancelListener {
		public TrackBusSubmitListener(BaseActivity activity, EditText pnrField) {
			super(activity, pnrField);
		}

		@Override
		public void onClick(View v) {
			int pnrNo;
			try {
				// The input is trimmed and must parse as an int. For example, " 1234 " gives 1234,
				// while an empty string, letters or a value beyond the int range throw, and the
				// dialog stays open with an error.
				pnrNo = Integer.parseInt(pnrField.getText().toString().trim());
			} catch (NumberFormatException e) {
				pnrField.setError(getResources().getString(com.galnofen.khuranatravels.R.string.enter_pnr));
				pnrField.requestFocus();
				return;
			}
			// The dialog is dismissed and the keyboard hidden before TrackMyBusActivity starts.
			// The PNR is passed as an int extra named "pnrNo".
			super.onClick(v);
			Intent intent = new Intent(BaseActivity.this, TrackMyBusActivity.class);
			intent.putExtra("pnrNo", pnrNo);
			startActivity(intent);
		}
	}

	/**
	 * Resets the user id, the login flag, the stored login details and auto-login, and then starts
	 * LoginActivity as the only activity in a cleared task.
	 */
	void logout() {
		/** Clear the all session while logout **/
		session.setUserId(0);
		session.setLoggedIn(false);
		session.setLoginDetails(false, "", "", "");
		session.setAutoLogin(false);
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		// Clear all activities of History Stack and Start new Activity
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Dismisses the shared dialog before logging out. logout() then finishes the activity.
	 */
	public class LogoutPositiveListener implements View.OnClickListener {
		public LogoutPositiveListener(BaseActivity activity) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			logout();
		}
	}

	public class LogoutNegativeListener implements View.OnClickListener {
		public LogoutNegativeListener(BaseActivity activity) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * This class and the three below only dismiss the shared dialog. Their constructor arguments
	 * are ignored.
	 */
	public class ExitNegativeListener extends LogoutNegativeListener {
		public ExitNegativeListener(BaseActivity activity) {
			super(activity);
		}
	}

	public class LatestVersionOkListener extends LogoutNegativeListener {
		public LatestVersionOkListener(AppVersionCheckTask task) {
			super(BaseActivity.this);
		}
	}

	public class UpdateNotNowListener extends LogoutNegativeListener {
		public UpdateNotNowListener(AppVersionCheckTask task) {
			super(BaseActivity.this);
		}
	}

	public class LatestVersionOnlyListener extends LogoutNegativeListener {
		public LatestVersionOnlyListener(AppVersionCheckTask task) {
			super(BaseActivity.this);
		}
	}

	/**
	 * finishAffinity() closes this activity and the activities below it in the task that share its
	 * affinity.
	 */
	public class ExitPositiveListener implements View.OnClickListener {
		public ExitPositiveListener(BaseActivity activity) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			finishAffinity();
		}
	}

	/**
	 * Receives the AlertDialog itself, so it dismisses that AlertDialog rather than the shared
	 * dialog field.
	 */
	public class VersionErrorOkListener implements DialogInterface.OnClickListener {
		public VersionErrorOkListener(AppVersionCheckTask task) {
		}

		@Override
		public void onClick(DialogInterface alertDialog, int which) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Dismisses the shared dialog and then asks ActivityHelper to open the store page.
	 */
	public class UpdateNowListener implements View.OnClickListener {
		public UpdateNowListener(AppVersionCheckTask task) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			new ActivityHelper(BaseActivity.this).openStorePage();
		}
	}

	/**
	 * Performs the same steps as UpdateNowListener and then closes the app's activities with
	 * finishAffinity(), so the old version cannot go on being used from this dialog.
	 */
	public class ForcedUpdateListener extends UpdateNowListener {
		public ForcedUpdateListener(AppVersionCheckTask task) {
			super(task);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			finishAffinity();
		}
	}
}
