/*
 * Runs a registration screen that checks name, phone, email, gender and password in a fixed order,
 * showing an alert for the first check that fails. When all checks pass and the network check
 * reports true, it builds a request with xmlHelper.BuildRegister and runs RegistrationTask, which
 * calls serviceClient.callService on a background thread. onPostExecute feeds the reply to
 * parseResponse, which stores the reply in the status and statusMessage fields, then either opens
 * VerificationActivity with the entered values or shows statusMessage. The click handler and the
 * task share progressDialog and gender: the handler opens and sets them, and onPostExecute
 * dismisses or reads them. If the session already reports a login, onCreate skips the form and
 * goes straight to SelectJourneyActivity.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationActivity extends BaseActivity {
    /**
     * Created with the instance and used both to send the request in RegistrationTask and to parse
     * its XML reply in parseResponse.
     */
    com.galnofen.khuranatravels.network.WebService serviceClient = new com.galnofen.khuranatravels.network.WebService();
    /**
     * Built in the constructor so that it exists before onCreate calls isLoggedIn on it.
     */
    com.galnofen.khuranatravels.data.SessionStore sessionManager;
    com.galnofen.khuranatravels.network.RequestBuilder xmlHelper;
    private Button registerButton;
    EditText editName, editPhone, editEmail, editPassword, editConfirmPassword;
    String gender;
    private CheckBox showPasswordCheck;
    TextView loginText;
    RadioGroup genderGroup;
    RadioButton genderButton;
    Dialog exitDialog;
    ProgressDialog progressDialog;
    com.galnofen.khuranatravels.more.ActivityHelper loadingHelper;
    String statusMessage, deviceId;
    private int status;
    /**
     * Static, so these hold the version read by the most recently created instance, and they are
     * shared with any code that reads them.
     */
    public static String appVersionName;
    public static int appVersionCode;
    /**
     * verificationCode is set by parseResponse from the reply. requestCount is reset to 0 on each
     * tap and sent as text before it is incremented, so each request carries "0".
     */
    int verificationCode, requestCount;
    /**
     * randomToken is filled in onCreate with 10 random characters, and packageName with the
     * application's package name.
     */
    public String packageName, randomToken;

    public RegistrationActivity() {
        sessionManager = new com.galnofen.khuranatravels.data.SessionStore(this);
        xmlHelper = new com.galnofen.khuranatravels.network.RequestBuilder();
    }

    /**
     * Parses the XML with serviceClient.parseXml and visits each element named methodName, reading
     * its StatusMessage, Verification and Status children into fields. Each read has its own try,
     * so a missing child or non-numeric text leaves that field at its earlier value. If there is
     * no matching element, nothing changes, so status can still hold a value from an earlier call
     * (0 at first). With several matches, the last one wins.
     */
    public void parseResponse(String xmlResponse, String methodName) {
        org.w3c.dom.Document doc = serviceClient.parseXml(xmlResponse);
        NodeList nodes = doc.getElementsByTagName(methodName);
        if (nodes.getLength() > 0) {
            // The loop runs up to and including getLength(); NodeList.item returns null for that
            // index, and the null check below skips it.
            for (int s = 0; s <= nodes.getLength(); s++) {
                Element fstElmnt = (Element) nodes.item(s);
                if ((fstElmnt != null)) {
                    try {
                        // A missing StatusMessage child makes item(0) null, which throws and is
                        // swallowed, so statusMessage keeps its earlier value (null on the first
                        // reply).
                        statusMessage = fstElmnt.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        // Text such as "4821" becomes 4821, while empty or non-numeric text throws
                        // NumberFormatException, which is ignored.
                        verificationCode = Integer.parseInt(fstElmnt.getElementsByTagName("Verification").item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                    try {
                        String _Status = fstElmnt.getElementsByTagName("Status").item(0).getTextContent();
                        // onPostExecute treats a status of 1 as success and any other value as
                        // failure.
                        status = Integer.parseInt(_Status);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }


    /**
     * Back is replaced by a confirmation dialog. Because setCancelable(false) is set, only its two
     * buttons close it. The header back arrow and the login link also come here.
     */
    @Override
    public void onBackPressed() {
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.exitdialog_new);
        exitDialog.setCancelable(false);

        // The negative button just closes the dialog and leaves the form as it is.
        Button negative = (Button) exitDialog.findViewById(R.id.btnNegative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exitDialog.dismiss();
            }
        });
        Button positive = (Button) exitDialog.findViewById(R.id.btnPositive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Ends the activity without dismissing the dialog first; the dialog goes away with
                // its window.
                finish();
            }
        });

        exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // The default handler is process-wide, so from here on it receives uncaught exceptions
        // from any thread in the app, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new com.galnofen.khuranatravels.more.CrashReporter(this, "RegistrationActivity"));
        loadingHelper = new com.galnofen.khuranatravels.more.ActivityHelper(this);
        /***** Set View Title AND Back Arrow***/
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
        ImageButton ibMenu = (ImageButton) findViewById(R.id.ib_menuButton);
        // Turns the shared header menu button into a back arrow that opens the exit dialog.
        ibMenu.setImageResource(R.drawable.ic_action_back);
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtTitle.setText(R.string.userRegtitle);
        int colorReg = getResources().getColor(R.color.dateColor);
        txtTitle.setBackgroundColor(colorReg);

        genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
        registerButton = (Button) findViewById(R.id.btn_Registration);
        editName = (EditText) findViewById(R.id.txtName);
        editPhone = (EditText) findViewById(R.id.txtPhone);
        editEmail = (EditText) findViewById(R.id.txtEmail);
        editPassword = (EditText) findViewById(R.id.rg_et_password);
        editConfirmPassword = (EditText) findViewById(R.id.rg_et_confirmpassword);
        showPasswordCheck = (CheckBox) findViewById(R.id.Chk_ShowPassword);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked restores class text plus the password variation, which masks both
                // fields. Checked sets only the visible-password variation, without
                // TYPE_CLASS_TEXT.
                if (!isChecked) {
                    // Masked text input when the box is unchecked.
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editConfirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
        loginText = (TextView) findViewById(R.id.txt_login);
        // On API levels below 9, the device id is 16 characters drawn at random from the 36
        // letters and digits below, so it changes on each onCreate. Otherwise the id comes from
        // Settings.Secure.ANDROID_ID.
        if (Build.VERSION.SDK_INT < 9) {
            char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder r = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 16; i++) {
                char c = chars[random.nextInt(chars.length)];
                r.append(c);
            }
            deviceId = r.toString();
        } else {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Publishes the id to the static SplashScreen.deviceId field as well as keeping it here
        // for the request.
        SplashScreen.deviceId = deviceId;
        PackageInfo pinfo = null;
        try {
            // Looks up this app's own package with flags 0, which is enough to read versionName
            // and versionCode. Any exception is printed and ignored.
            pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        appVersionName = pinfo.versionName;
        appVersionCode = pinfo.versionCode;
        packageName = getApplicationContext().getPackageName();

        // Builds randomToken: each of the 10 positions takes nextInt(36) as an index into the
        // letters a to z and digits 0 to 9.
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder rn = new StringBuilder();
        Random rnrandom = new Random();
        for (int rni = 0; rni < 10; rni++) {
            char c = chars[rnrandom.nextInt(chars.length)];
            rn.append(c);
        }
        randomToken = rn.toString();
        // When already logged in, FLAG_ACTIVITY_NEW_TASK plus FLAG_ACTIVITY_CLEAR_TASK empties the
        // back stack, so Back from the journey screen does not return here. The form listeners are
        // not attached on this branch.
        if (sessionManager.isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            try
            {
                // Errors from the transition call are ignored so that they cannot undo the
                // navigation already started.
                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
            }
            catch (Exception f)
            {

            }
        } else {
            // The login link opens the same exit dialog as Back.
            loginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener() {
                // Holds the task started by the most recent valid tap on this button.
                RegistrationTask registrationTask;

                @Override
                public void onClick(View v) {
                    String nameValue = editName.getText().toString();
                    String emailValue = editEmail.getText().toString();
                    String userPassword = editPassword.getText().toString();
                    String cnfPassword = editConfirmPassword.getText().toString();
                    String phoneValue = editPhone.getText().toString();
                    // When no radio button is checked the id is -1 and no view is found, so gender
                    // becomes "" and the gender check below shows its alert.
                    int selectedId = genderGroup.getCheckedRadioButtonId();
                    genderButton = (RadioButton) findViewById(selectedId);
                    gender = genderButton != null ? genderButton.getText().toString() : "";
                    requestCount = 0;
                    String lastName = "";
                    String clientId = "1";
                    // The numeric versionCode is sent as text, for example 12 becomes "12".
                    String appVersion = String.valueOf(appVersionCode);
                    final String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
                    InputMethodManager imm = (InputMethodManager) RegistrationActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before any alert or the progress dialog appears.
                    imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editConfirmPassword.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(editPhone.getWindowToken(), 0);
                    // The checks run in this order and stop at the first failure with an alert.
                    // Values are not trimmed, so a name made only of spaces passes.
                    if (nameValue.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtName))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (phoneValue.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtMobile))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if ((phoneValue.substring(0, 1).equals("0")) || (phoneValue.substring(0, 1).equals("1")) || (phoneValue.substring(0, 1).equals("2")) || (phoneValue.substring(0, 1).equals("3")) || (phoneValue.substring(0, 1).equals("4")) || (phoneValue.substring(0, 1).equals("5"))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtNumber))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (phoneValue.length() < 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtMobileLength))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (emailValue.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtEmail))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (!emailValue.matches(emailPattern)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtEmailValid))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (genderButton == null || !(genderButton.isChecked())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtGender))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (userPassword.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtUserPass))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (userPassword.length() < 6) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtUserPasskvalidLength))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (userPassword.length() > 20) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtUserPasskvalidLengthGreat))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (!(cnfPassword.equals(userPassword))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(getString(R.string.alrtPasswordMatch))
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // The request is sent only when isNetworkAvailable reports true. Otherwise
                        // the app opens InternetErrorActivity and closes this screen.
                        if (loadingHelper.isNetworkAvailable()) {
                            try {
                                // The dialog cannot be cancelled by touch or Back; onPostExecute
                                // dismisses it. If showing it throws, an alert with the
                                // migrationAppOne text appears instead, and the request is still
                                // sent.
                                progressDialog = ProgressDialog.show(RegistrationActivity.this,
                                        null, "Please Wait...");
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setCancelable(false);
                            } catch (Exception e) {
                                AlertDialog diaBox = new AlertDialog.Builder(RegistrationActivity.this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.migrationAppOne))
                                        .setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                        .create();
                                diaBox.show();
                            }
                            // The action given here must match the text onPostExecute compares
                            // against, or the reply will not be handled.
                            registrationTask = new RegistrationTask("ApplicationRegistration");
                            // params[0] is the method name and params[1] the request body.
                            // doInBackground reads exactly these two, in this order.
                            registrationTask.execute("ApplicationRegistration", xmlHelper.BuildRegister(nameValue, lastName, phoneValue, gender, emailValue, userPassword, clientId, deviceId, "1", appVersion, "1", "1", "1", String.valueOf(requestCount)));
                            // Takes effect only until the next tap, which sets the counter back to
                            // 0 first.
                            requestCount = requestCount + 1;
                        } else {
                            Intent intent = new Intent(RegistrationActivity.this, InternetErrorActivity.class);
                            startActivity(intent);
                            // Finishing removes the form, so its entries are lost when the user
                            // leaves the error screen.
                            finish();
                            try {
                                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                            } catch (Exception f) {

                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Sends one request off the UI thread. action tells onPostExecute which reply handling
     * applies.
     */
    public class RegistrationTask extends AsyncTask<String, Void, String> {
        String action;

        public RegistrationTask(String action)
        {
            this.action = action;
        }

        @Override
        protected String doInBackground(String... strReqData) {
            // strReqData[0] is the service method name and strReqData[1] the request body. The
            // returned text is passed to onPostExecute on the main thread.
            return serviceClient.callService(strReqData[0], strReqData[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            // An empty reply is treated as a connection failure: the progress dialog is dismissed
            // and InternetErrorActivity opens. This activity is not finished, so the form is still
            // there when the user comes back.
            if (response.equals("")) {
                try {
                    if ((progressDialog) != null
                            && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                Intent intent = new Intent(RegistrationActivity.this, InternetErrorActivity.class);
                startActivity(intent);

            } else {
                if (action.equals("ApplicationRegistration")) {
                    try {
                        if ((progressDialog) != null
                                && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {

                    }
                    // The reply must be parsed before status is read. parseResponse sets status
                    // and statusMessage as a side effect instead of returning them.
                    parseResponse(response, "ApplicationRegistration");
                    if (status == 1) {
                        // The extras are read again from the views and trimmed at reply time,
                        // while gender is the value chosen at the last tap.
                        Intent verificationIntent = new Intent(RegistrationActivity.this, VerificationActivity.class);
                        verificationIntent.putExtra("REG_NAME", editName.getText().toString().trim());
                        verificationIntent.putExtra("REG_PHONE", editPhone.getText().toString().trim());
                        verificationIntent.putExtra("REG_EMAIL", editEmail.getText().toString().trim());
                        verificationIntent.putExtra("REG_GENDER", gender);
                        verificationIntent.putExtra("REG_PASSWORD", editPassword.getText().toString().trim());
                        // Clears the task so that Back from verification does not return to this
                        // form, and finish() below ends this instance too.
                        verificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(verificationIntent);
                        finish();
                        try
                        {
                            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                        }
                        catch (Exception f)
                        {

                        }
                    } else {
                        // Shows the server's StatusMessage text. If the reply had none, the
                        // message is whatever statusMessage held before, which may be null.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(statusMessage)
                                .setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    }
}
