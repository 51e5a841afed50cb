/*
 * Collects user feedback (name, phone, email, type, subject and comment) and posts it to the web
 * service. onCreate prefills the contact fields from SessionStore and binds two spinners to fixed
 * label arrays, whose selected positions are tracked in selectedTypeIndex and
 * selectedSubjectIndex. SubmitClickListener validates the fields, shows a progress dialog and
 * starts SendFeedbackTask. That task's onPostExecute either opens InternetErrorActivity on an
 * empty reply or shows the parsed StatusMessage in a one-button dialog that closes the screen. The
 * process-wide uncaught-exception handler is replaced with a CrashReporter tagged with this
 * activity's name.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("ClickableViewAccessibility")
public class FeedbackActivity extends BaseActivity {

    Dialog resultDialog;

    Button submitButton;
    ImageView subjectArrow, typeArrow;

    TextView versionView;

    EditText nameField;
    EditText phoneField;
    EditText emailField;
    EditText commentField;

    Spinner typeSpinner, subjectSpinner;

    ArrayAdapter<String> typeAdapter, subjectAdapter;


    /**
     * The selected label is sent verbatim as the feedback type; spinner positions index this
     * array, so its order defines what each position means.
     */
    public String[] feedbackTypes = new String[]{
            "Suggestions",
            "Complaints",
            "Inquiry",
            "Compliments",
    };

    /**
     * Five subject labels, indexed by selectedSubjectIndex in the same way as feedbackTypes.
     */
    public String[] feedbackSubjects = new String[]{
            "Bus Service",
            "Web Site",
            "Schedule",
            "Mobile Site",
            "Android Application"
    };

    /**
     * Copy of SplashScreen.deviceId, with null turned into an empty string.
     */
    String splashStatus = "";

    int userId;
    String[] supportEmails;
    /**
     * fullVersion joins versionName and versionCode: for example, versionName 2.1 with versionCode
     * 7 gives "2.1(7)". It is shown on screen and sent with the feedback.
     */
    String versionCode, versionName, fullVersion;

    String nameValue;
    String phoneValue;
    String emailValue;
    String commentValue;
    ProgressDialog progressDialog;
    RequestBuilder requestBuilder = new RequestBuilder();
    /**
     * Dialog title after a send; written by parseStatusMessage and kept from any earlier reply
     * when the new one has no StatusMessage.
     */
    String statusMessage;
    WebService webService = new WebService();

    SessionStore sessionManager;

    DatabaseHelper databaseHelper;

    /**
     * Copies the first "StatusMessage" child of each matched element into statusMessage, so the
     * last match wins. Elements without it keep the previous value.
     */
    public void parseStatusMessage(String xmlResult, String tag) {
        Document doc = this.webService.parseXml(xmlResult);
        NodeList nodeList = doc.getElementsByTagName(tag);

        if (nodeList.getLength() > 0) {
            for (int i = 0; i <= nodeList.getLength(); i++) {
                Element ele = (Element) nodeList.item(i);
                if (ele != null) {
                    try {
                        this.statusMessage = ele.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onBackPressed() {
        finish();
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception e) {
        }
    }

    /**
     * Zero-based spinner positions, used as indexes into feedbackTypes and feedbackSubjects when
     * the request is built; both start at the first label.
     */
    int selectedTypeIndex = 0;
    int selectedSubjectIndex = 0;
    String activityName = "Feedback Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The handler is process-wide: uncaught exceptions on any thread without its own handler
        // go to this CrashReporter until another screen installs its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, activityName));

        ImageButton backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        backButton.setOnClickListener(new FeedbackBackClickListener(this));

        databaseHelper = new DatabaseHelper(this);

        sessionManager = new SessionStore(this);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
        txtTitle.setText(R.string.feedbackTitle);

        subjectArrow = (ImageView) findViewById(R.id.ivSubSpinner);
        // The arrow images only open their spinner through performClick, so tapping an arrow
        // behaves like tapping the spinner.
        subjectArrow.setOnClickListener(new SubjectArrowClickListener(this));

        typeArrow = (ImageView) findViewById(R.id.ivTypeSpinner);
        typeArrow.setOnClickListener(new TypeArrowClickListener(this));

        txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));

        supportEmails = sessionManager.getSupportEmails().split(",");

        splashStatus = SplashScreen.deviceId;
        if (splashStatus == null) {
            splashStatus = "";
        }

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        // The version text is built from the package's own PackageInfo, looked up by this app's
        // package name with no extra flags.
        userId = sessionManager.getUserId();
        versionName = pInfo.versionName;
        versionCode = pInfo.versionCode + "";
        fullVersion = versionName + "(" + versionCode + ")";
        versionView = (TextView) findViewById(R.id.tv_currentVersion);

        typeSpinner = (Spinner) findViewById(R.id.sp_feedbackType);
        subjectSpinner = (Spinner) findViewById(R.id.sp_subject);

        nameField = (EditText) findViewById(R.id.fb_et_name);
        phoneField = (EditText) findViewById(R.id.fb_et_phone);
        emailField = (EditText) findViewById(R.id.fb_et_email);
        commentField = (EditText) findViewById(R.id.fb_et_comment);

        submitButton = (Button) findViewById(R.id.btn_submit_Feedback);

        versionView.setText(fullVersion);

        // Contact fields start with the session's saved values; the user may edit them before
        // submitting.
        phoneField.setText(sessionManager.getMobile());
        nameField.setText(sessionManager.getUserName());
        emailField.setText(sessionManager.getEmail());

        // Each spinner shows its closed value with feedback_item and its drop-down rows with
        // autocomplete_items.
        typeAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, feedbackTypes);
        typeAdapter.setDropDownViewResource(R.layout.autocomplete_items);

        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new TypeItemSelectedListener(this));

        subjectAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, feedbackSubjects);
        subjectAdapter.setDropDownViewResource(R.layout.autocomplete_items);

        subjectSpinner.setAdapter(subjectAdapter);
        subjectSpinner.setOnItemSelectedListener(new SubjectItemSelectedListener(this));

        // The comment box gets a touch listener so that scrolling its text is not taken over by
        // the enclosing layout.
        commentField.setOnTouchListener(new CommentTouchListener(this));

        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    /**
     * urls[0] names the operation and urls[1] carries the request body; doInBackground runs on an
     * executor thread, and onPostExecute runs on the main thread, where dialogs and activities can
     * be started.
     */
    public class SendFeedbackTask extends AsyncTask<String, Void, String> {
        String taskName;

        public SendFeedbackTask(String taskName) {
            this.taskName = taskName;
        }

        @Override
        protected String doInBackground(String... urls) {
            return webService.callService(urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty reply is treated as a failed connection. The progress dialog is closed and
            // InternetErrorActivity is opened without a caller extra, so its back and retry only
            // close it and return here.
            if (result.equals("")) {
                try {
                    if (FeedbackActivity.this.progressDialog != null
                            && FeedbackActivity.this.progressDialog.isShowing()) {
                        FeedbackActivity.this.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                Intent intent = new Intent(FeedbackActivity.this, InternetErrorActivity.class);
                startActivity(intent);
            } else if (this.taskName.equals("Send_Feedback")) {
                try {
                    if (FeedbackActivity.this.progressDialog != null
                            && FeedbackActivity.this.progressDialog.isShowing()) {
                        FeedbackActivity.this.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                // Parsed before the dialog is built, because the dialog title shows
                // statusMessage.
                FeedbackActivity.this.parseStatusMessage(result, "SendFeedBack");

                // The result dialog cannot be cancelled by back or outside taps; its only way out
                // is the OK button, because the negative button is hidden.
                resultDialog = new Dialog(FeedbackActivity.this);
                FeedbackActivity.this.resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                FeedbackActivity.this.resultDialog.setContentView(R.layout.exitdialog);
                FeedbackActivity.this.resultDialog.setCancelable(false);
                TextView txtTitle = (TextView) FeedbackActivity.this.resultDialog.findViewById(R.id.txtTitle);
                txtTitle.setText(FeedbackActivity.this.statusMessage);
                Button btnNegative = (Button) FeedbackActivity.this.resultDialog.findViewById(R.id.btnNegative);
                btnNegative.setVisibility(View.GONE);
                Button btnPositive = (Button) FeedbackActivity.this.resultDialog.findViewById(R.id.btnPositive);
                btnPositive.setText("OK");

                btnPositive.setOnClickListener(new FeedbackDialogOkListener(this));

                resultDialog.show();
            }
        }
    }

    public class FeedbackBackClickListener extends BackClickListener {
        public FeedbackBackClickListener(FeedbackActivity activity) {
            super(activity);
        }
    }

    public class SubjectArrowClickListener implements View.OnClickListener {
        public SubjectArrowClickListener(FeedbackActivity activity) {
        }

        @Override
        public void onClick(View v) {
            subjectSpinner.performClick();
        }
    }

    public class TypeArrowClickListener implements View.OnClickListener {
        public TypeArrowClickListener(FeedbackActivity activity) {
        }

        @Override
        public void onClick(View v) {
            typeSpinner.performClick();
        }
    }

    /**
     * Only the position is kept; the label is looked up from feedbackTypes at submit time.
     */
    public class TypeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public TypeItemSelectedListener(FeedbackActivity activity) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedTypeIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Resetting to 0 keeps the index valid for feedbackTypes when the spinner loses its
            // selection.
            selectedTypeIndex = 0;
        }
    }

    public class SubjectItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public SubjectItemSelectedListener(FeedbackActivity activity) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedSubjectIndex = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Same reset for the subject index, keeping it valid for feedbackSubjects.
            selectedSubjectIndex = 0;
        }
    }

    /**
     * While a finger is down on the comment box, parent views are asked not to intercept touches,
     * so a scrolling container does not steal drags meant for the text. ACTION_MASK strips the
     * pointer index bits before the check, and the block is lifted on ACTION_UP. Returning false
     * lets the EditText handle the event itself.
     */
    public class CommentTouchListener implements View.OnTouchListener {
        public CommentTouchListener(FeedbackActivity activity) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
    }

    public class SubmitClickListener implements View.OnClickListener {
        public SubmitClickListener(FeedbackActivity activity) {
        }

        @Override
        public void onClick(View v) {
            nameValue = nameField.getText().toString().trim();
            phoneValue = phoneField.getText().toString().trim();
            emailValue = emailField.getText().toString().trim();
            commentValue = commentField.getText().toString().trim();

            if (nameValue.equals("")) {
                AlertHelper.showAlert(FeedbackActivity.this, getString(R.string.alrtName));
            } else if (phoneValue.equals("")) {
                AlertHelper.showAlert(FeedbackActivity.this, getString(R.string.alrtMobile));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
                AlertHelper.showAlert(FeedbackActivity.this, getString(R.string.alrtEmailValid));
            } else if (commentValue.equals("")) {
                AlertHelper.showAlert(FeedbackActivity.this, getString(R.string.alrtComment));
            } else {
                try {
                    progressDialog = new ProgressDialog(FeedbackActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.PleaseWait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                }
                // THREAD_POOL_EXECUTOR runs the request in parallel with other AsyncTasks instead
                // of queuing it behind them on the serial executor. The request carries the
                // selected labels rather than the indexes, plus fullVersion.
                new SendFeedbackTask("Send_Feedback").executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "Send_Feedback",
                        requestBuilder.buildFeedbackRequest(userId, nameValue, phoneValue,
                                emailValue, feedbackTypes[selectedTypeIndex],
                                feedbackSubjects[selectedSubjectIndex], commentValue, fullVersion));
            }
        }
    }

    public class FeedbackDialogOkListener implements View.OnClickListener {
        public FeedbackDialogOkListener(SendFeedbackTask task) {
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before onBackPressed finishes the activity with its slide
            // animation.
            resultDialog.dismiss();
            onBackPressed();
        }
    }
}
