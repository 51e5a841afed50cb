/*
 * Runs the one-time-code step after sign-up. It reads the registration details from extras, shows
 * the phone number and starts a 60-second countdown while it waits for a local "otp" broadcast. A
 * received code is stripped to digits and put into the input field. Typing or receiving a code
 * stops the countdown and enables clickButton, which reveals a captcha; a matching captcha lets
 * the user resend, which repeats the registration request and restarts the countdown. Submit sends
 * the code, and a zero status leads to the login screen. handler, resendRunnable and retryCount
 * are shared by the countdown code, and progressDialog is shared by showProgress and
 * VerificationTask.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("InflateParams")
public class VerificationActivity extends BaseActivity {

    ProgressBar progressBar;
    Bundle extras;
    private Button submitButton;
    Button resendButton, clickButton, changeMobileButton;
    TextView readOtpText, changeMobileText, captchaText;
    private TextView smsText, mobileNumberText;
    /**
     * phonePrefix holds the first five characters of regPhone and phoneSuffix holds the rest. They
     * are used only to format the displayed number.
     */
    String statusMessage, registrationMessage, regName, regPhone, regEmail, regGender, regPassword, phonePrefix,
            phoneSuffix;
    EditText otpEditText, captchaEditText;
    ProgressDialog progressDialog;
    Handler handler;
    Runnable resendRunnable;
    Dialog exitDialog;
    /**
     * verificationResult is written by parseRegistrationResult and statusCode by parseOtpStatus;
     * onPostExecute reads both. elapsedSeconds is the current countdown tick.
     */
    int verificationResult, elapsedSeconds, statusCode;
    RequestBuilder urlBuilder = new RequestBuilder();
    WebService serviceClient = new WebService();
    LinearLayout captchaLayout;
    String activityName = "Verification Activity";
    /**
     * This is the next tick number for ResendTimer. startResendTimer resets it to 1.
     */
    int retryCount = 1;
    /**
     * Registered in onResume and unregistered in onPause, so a broadcast code is only taken while
     * the screen is in the foreground.
     */
    private BroadcastReceiver otpReceiver = new OtpReceiver(VerificationActivity.this);

    /**
     * message must be non-null, since its length is read first. Setting the field's text also
     * fires OtpTextWatcher, which enables clickButton.
     */
    public void filterOtpInput(String message) {

        final int len = message.length();
        StringBuilder sb = new StringBuilder(len);

        // keep only the digits 0-9
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);

            // 0x2f is the character just below '0' and 0x3a the one just above '9', so only '0'
            // through '9' survive. For example "Code: 4821." becomes "4821".
            if (c <= 0x2f || c >= 0x3a)
                continue;

            sb.append(c);
        }
        message = sb.toString();

        otpEditText.setText(message);

        // After filtering no whitespace remains, so the trimmed length equals the text length and
        // the cursor lands at the end.
        otpEditText.setSelection(otpEditText.getText().toString().trim().length());
        try {
            progressBar.setVisibility(View.GONE);
            readOtpText.setVisibility(View.GONE);
            // Removing the pending callback stops the countdown, because each ResendTimer tick
            // reposts itself.
            handler.removeCallbacks(resendRunnable);
        } catch (Exception exception) {
        }

    }

    /**
     * Each call creates a new Handler on the calling thread and restarts the count at 1. The first
     * tick runs immediately instead of after one second.
     */
    public void startResendTimer() {
        retryCount = 1;
        readOtpText.setText(getString(R.string.read_otp));
        progressBar.setVisibility(View.VISIBLE);
        readOtpText.setVisibility(View.VISIBLE);
        try {
            handler = new Handler();
            resendRunnable = new ResendTimer(VerificationActivity.this);
            // The first tick has elapsedSeconds 1 and shows "59s". Tick 59 shows "1s", and tick 60
            // hides the indicators, so the visible countdown lasts about 59 seconds.
            resendRunnable.run();
        } catch (Exception exception) {
        }
    }

    /**
     * statusCode is -1, which onPostExecute takes as a failure, when "Status" is missing or not a
     * number.
     */
    public void parseOtpStatus(String xmlResult, String tagName) {
        // Resetting on every call means a status left over from an earlier reply can never count
        // as success.
        statusCode = -1;
        NodeList nodeList = serviceClient.parseXml(xmlResult).getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            for (int s = 0; s <= nodeList.getLength(); s++) {
                Element otpResultElement = (Element) nodeList.item(s);
                if (otpResultElement != null) {
                    try {
                        statusMessage = otpResultElement.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        statusCode = Integer.parseInt(otpResultElement.getElementsByTagName("Status").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * verificationResult is 0 when its tag is missing or unparsable; registrationMessage keeps its
     * earlier value when its tag is missing.
     */
    public void parseRegistrationResult(String xmlResult, String tagName) {
        // Reset on every call so an earlier registration reply cannot affect this one.
        verificationResult = 0;
        NodeList nodeList = serviceClient.parseXml(xmlResult).getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            for (int s = 0; s <= nodeList.getLength(); s++) {
                Element trackResponseElement = (Element) nodeList.item(s);
                if (trackResponseElement != null) {
                    try {
                        registrationMessage = trackResponseElement.getElementsByTagName("StatusMessage").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        verificationResult = Integer.parseInt(trackResponseElement.getElementsByTagName("Verification")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The exit dialog cannot be cancelled. Exit dismisses it and finishes; Cancel only
        // dismisses it.
        exitDialog = new Dialog(VerificationActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exitdialog_new);
        exitDialog.setCancelable(false);
        Button btnExit = (Button) exitDialog.findViewById(R.id.btnPositive);
        Button btnCancel = (Button) exitDialog.findViewById(R.id.btnNegative);
        btnExit.setOnClickListener(new ExitConfirmListener(VerificationActivity.this));
        btnCancel.setOnClickListener(new ExitCancelListener(VerificationActivity.this));
        exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(this, activityName));

        ImageButton backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        smsText = (TextView) findViewById(R.id.tv_sms);

        TextView historyBar = (TextView) findViewById(R.id.txtTitle_Base);
        historyBar.setBackgroundColor(getResources().getColor(R.color.dateColor));

        otpEditText = (EditText) findViewById(R.id.et_VarificationCode);
        captchaText = (TextView) findViewById(R.id.tv_captcha);
        captchaEditText = (EditText) findViewById(R.id.et_captcha);
        resendButton = (Button) findViewById(R.id.btn_Resend);
        clickButton = (Button) findViewById(R.id.tv_click);
        mobileNumberText = (TextView) findViewById(R.id.tv_mob_num);
        changeMobileButton = (Button) findViewById(R.id.tv_click_mo);
        changeMobileText = (TextView) findViewById(R.id.tv_change_mobile);
        submitButton = (Button) findViewById(R.id.btn_Submit);
        captchaLayout = (LinearLayout) findViewById(R.id.et_ll_captcha);

        TextView titleView = (TextView) findViewById(R.id.txtTitle_Base);
        titleView.setText(R.string.UserVerification);
        readOtpText = (TextView) findViewById(R.id.txtReadOTP);

        progressBar = (ProgressBar) findViewById(R.id.pbVerification);

        extras = getIntent().getExtras();
        if (extras != null) {
            regName = extras.getString("REG_NAME");
            regPhone = extras.getString("REG_PHONE");
            regEmail = extras.getString("REG_EMAIL");
            regGender = extras.getString("REG_GENDER");
            regPassword = extras.getString("REG_PASSWORD");
            // substring(0, 5) needs at least five characters. For example "9876543210" is shown as
            // "+91 98765 43210".
            if (regPhone != null && regPhone.length() > 0) {
                phonePrefix = regPhone.substring(0, 5);
                phoneSuffix = regPhone.substring(5);
                mobileNumberText.setText("+91 " + phonePrefix + " " + phoneSuffix);
                progressBar.setVisibility(View.VISIBLE);

            }
        }

        // The countdown starts whether or not any extras arrived.
        startResendTimer();

        smsText.setText(getString(R.string.vrifymsg1) + getString(R.string.verifymsg));

        clickButton.setOnClickListener(new ClickButtonListener(VerificationActivity.this));

        otpEditText.addTextChangedListener(new OtpTextWatcher(VerificationActivity.this));

        captchaText.setOnClickListener(new CaptchaRefreshListener(VerificationActivity.this));

        changeMobileButton.setOnClickListener(new ChangeMobileListener(VerificationActivity.this));
        resendButton.setOnClickListener(new ResendListener(VerificationActivity.this));

        submitButton.setOnClickListener(new SubmitListener(VerificationActivity.this));

        backButton.setOnClickListener(new VerificationBackListener(VerificationActivity.this));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(VerificationActivity.this).unregisterReceiver(otpReceiver);
    }

    @Override
    public void onResume() {
        // Only broadcasts with the action "otp" sent through LocalBroadcastManager in this process
        // reach the receiver.
        LocalBroadcastManager.getInstance(VerificationActivity.this).registerReceiver(otpReceiver, new IntentFilter("otp"));
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The constructor argument selects the branch in onPostExecute and must equal one of the two
     * method names it checks. params[0] is the method and params[1] is the request.
     */
    public class VerificationTask extends AsyncTask<String, Void, String> {
        String requestMethod;

        public VerificationTask(String AppVerification) {
            super();
            requestMethod = AppVerification;
        }

        @Override
        protected String doInBackground(String... params) {
            return serviceClient.callService(params[0], params[1]);
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPostExecute(String resultString) {
            // For an empty reply, InternetErrorActivity is opened without finishing, so this
            // screen stays underneath it.
            if (resultString.equals("")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                Intent intent = new Intent(VerificationActivity.this, InternetErrorActivity.class);
                startActivity(intent);
                return;
            }

            if (requestMethod.equals("ApplicationVerifyVerificationCode")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                parseOtpStatus(resultString, "ApplicationVerifyVerificationCode");
                // A status of 0 means success. Any other value, including -1 from a missing or
                // non-numeric tag, shows an alert whose OK only dismisses it, so the user can try
                // again.
                if (statusCode != 0) {
                    AlertDialog.Builder onErrorBuilder = new AlertDialog.Builder(VerificationActivity.this);
                    onErrorBuilder.setMessage(statusMessage)
                            .setTitle(getString(R.string.alert))
                            .setCancelable(false)
                            .setPositiveButton("OK", new ErrorDialogListener(this));

                    AlertDialog onErrorAlert = onErrorBuilder.create();


                    onErrorAlert.show();
                    return;
                } else {
                    // Pressing OK on the success alert clears the task and opens the login screen.
                    AlertDialog.Builder onSuccessBuilder = new AlertDialog.Builder(
                            VerificationActivity.this);
                    onSuccessBuilder.setMessage(statusMessage)
                            .setTitle(getString(R.string.alert))
                            .setCancelable(false)
                            .setPositiveButton("OK", new SuccessDialogListener(this));

                    AlertDialog onSuccessAlert = onSuccessBuilder.create();

                    onSuccessAlert.show();
                    return;
                }
            }
            if (requestMethod.equals("ApplicationRegistration")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                parseRegistrationResult(resultString, "ApplicationRegistration");
                // A positive Verification value returns without any message. Zero, which also
                // covers a missing tag, shows registrationMessage with a dismiss-only button.
                if (verificationResult > 0) {
                    return;
                } else {
                    AlertDialog.Builder regOkBuilder = new AlertDialog.Builder(VerificationActivity.this);
                    regOkBuilder.setMessage(registrationMessage)
                            .setTitle(getString(R.string.Alert))
                            .setCancelable(false)
                            .setPositiveButton("OK", new RegistrationOkListener(this));

                    AlertDialog regOkDialog = regOkBuilder.create();

                    regOkDialog.show();
                    return;
                }
            }
        }
    }

    public class OtpReceiver extends BroadcastReceiver {
        public OtpReceiver(VerificationActivity activity) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The code is read from the "SMSBody" extra of the broadcast.
            filterOtpInput(intent.getStringExtra("SMSBody"));
        }
    }

    public class ResendTimer implements Runnable {
        public ResendTimer(VerificationActivity activity) {
        }

        @Override
        public void run() {
            // The post-increment gives this tick the current count and moves retryCount on by one
            // for the next tick.
            elapsedSeconds = retryCount++;
            if (elapsedSeconds < 60) {
                readOtpText.setText(getString(R.string.read_otp) + " " + (60 - elapsedSeconds) + "s");
                // The runnable reposts itself every 1000 ms until the count reaches 60.
                handler.postDelayed(this, 1000);
            } else {
                progressBar.setVisibility(View.GONE);
                readOtpText.setVisibility(View.GONE);
                clickButton.setEnabled(true);
            }
        }
    }

    /**
     * Calling super dismisses the dialog before finish() closes the activity.
     */
    public class ExitConfirmListener extends ExitCancelListener {
        public ExitConfirmListener(VerificationActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            finish();
        }
    }

    public class ExitCancelListener implements View.OnClickListener {
        public ExitCancelListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            exitDialog.dismiss();
        }
    }

    public class ClickButtonListener implements View.OnClickListener {
        public ClickButtonListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // performClick runs CaptchaRefreshListener, so a new captcha is shown and the entry
            // box is cleared every time the row is opened.
            captchaLayout.setVisibility(View.VISIBLE);
            captchaText.performClick();
        }
    }

    public class OtpTextWatcher implements TextWatcher {
        public OtpTextWatcher(VerificationActivity activity) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any non-empty text, whether typed or set by filterOtpInput, stops the countdown.
            // Clearing the field again does not restart it.
            if (s.length() > 0) {
                handler.removeCallbacks(resendRunnable);
                progressBar.setVisibility(View.GONE);
                readOtpText.setVisibility(View.GONE);
                clickButton.setEnabled(true);
            }
        }
    }

    public class CaptchaRefreshListener implements View.OnClickListener {
        public CaptchaRefreshListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Five picks from 36 characters give 36^5 = 60,466,176 possible codes. ResendListener
            // compares the entry case-sensitively, so capital letters never match.
            char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder captcha = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 5; i++) {
                captcha.append(chars[random.nextInt(chars.length)]);
            }
            captchaText.setText(captcha.toString());
            captchaEditText.setText("");
        }
    }

    public class ChangeMobileListener implements View.OnClickListener {
        public ChangeMobileListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VerificationActivity.this, RegistrationActivity.class);
            // The flags clear the task, so the user goes back to the registration form with no way
            // back to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each call replaces progressDialog with a new dialog. VerificationTask dismisses whichever
     * dialog the field holds when the reply arrives.
     */
    void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public class ResendListener implements View.OnClickListener {
        /**
         * The counter lives in this listener instance and is post-incremented, so the first resend
         * sends "1", the next "2", and so on.
         */
        int requestCount = 1;

        public ResendListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            if (!captchaEditText.getText().toString().trim().equals(captchaText.getText().toString())) {
                AlertHelper.showAlert(VerificationActivity.this, getString(R.string.alrtCaptcha));
                return;
            }
            showProgress();
            // The same string goes to the constructor and to params[0], so onPostExecute takes the
            // registration branch.
            new VerificationTask("ApplicationRegistration").execute("ApplicationRegistration",
                    urlBuilder.BuildRegister(regName, "", regPhone, regGender, regEmail,
                            regPassword, "1", SplashScreen.deviceId, "1",
                            String.valueOf(RegistrationActivity.appVersionCode), "1", "1", "1",
                            String.valueOf(requestCount++)));
            captchaLayout.setVisibility(View.GONE);
            // clickButton stays disabled until the restarted countdown ends or a code arrives.
            clickButton.setEnabled(false);
            startResendTimer();
        }
    }

    public class SubmitListener implements View.OnClickListener {
        public SubmitListener(VerificationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // The code is trimmed. An empty code shows an alert and sends no request.
            String code = otpEditText.getText().toString().trim();
            if (code.equals("")) {
                AlertHelper.showAlert(VerificationActivity.this, getString(R.string.alrtOtp));
                return;
            }
            showProgress();
            new VerificationTask("ApplicationVerifyVerificationCode").execute("ApplicationVerifyVerificationCode",
                    urlBuilder.buildVerifyCodeRequest(regPhone, code, SplashScreen.deviceId));
        }
    }

    public class VerificationBackListener extends BackClickListener {
        public VerificationBackListener(VerificationActivity activity) {
            super(activity);
        }
    }

    public class ErrorDialogListener implements DialogInterface.OnClickListener {
        /**
         * The task argument is ignored. OK only dismisses the dialog, leaving the user on this
         * screen.
         */
        public ErrorDialogListener(VerificationTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    public class SuccessDialogListener implements DialogInterface.OnClickListener {
        public SuccessDialogListener(VerificationTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Inherits the dismiss-only behaviour, so the registration alert also leaves the user on this
     * screen.
     */
    public class RegistrationOkListener extends ErrorDialogListener {
        public RegistrationOkListener(VerificationTask task) {
            super(task);
        }
    }
}
