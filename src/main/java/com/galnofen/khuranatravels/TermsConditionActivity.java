/*
 * Shows terms and conditions fetched from the server in a WebView that is built in code. onCreate
 * sets up the screen, shows a blocking progress dialog and starts TermsRequestTask. onPostExecute
 * dismisses the dialog and parses the reply into termsText and the status fields. It then either
 * loads the HTML or shows the status message in an alert whose OK button closes the activity.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.CrashReporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TermsConditionActivity extends BaseActivity {

    RequestBuilder requestBuilder = new RequestBuilder();

    WebService webService = new WebService();
    SessionStore preferences;
    private String status;
    private String statusMessage;

    private ProgressDialog progressDialog;
    private WebView webView;
    private int userId;
    /**
     * Starts empty and is replaced by parseTerms when the reply contains the tag.
     */
    private String termsText = "";

    /**
     * Overrides the BaseActivity version; the status it stores is checked in onPostExecute, and
     * with several matches the last one wins.
     */
    @Override
    public void parseStatus(String xml, String NodeName) {
        Document doc = webService.parseXml(xml);
        NodeList nodeList = doc.getElementsByTagName(NodeName);

        if (nodeList.getLength() > 0) {

            for (int h = 0; h <= nodeList.getLength(); h++) {

                Element element = (Element) nodeList.item(h);

                if (element != null) {

                    try {
                        status = element.getElementsByTagName("Status")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * getElementsByTagName on an element searches only its descendants, so the text must sit in a
     * TermsAndConditions element nested inside the matched one. The last match wins.
     */
    public void parseTerms(String xml, String NodeName) {
        Document doc = webService.parseXml(xml);
        NodeList nodeList = doc.getElementsByTagName(NodeName);

        if (nodeList.getLength() > 0) {

            for (int h = 0; h <= nodeList.getLength(); h++) {

                Element element = (Element) nodeList.item(h);

                if (element != null) {

                    try {
                        termsText = element.getElementsByTagName("TermsAndConditions")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    String tag = "Term Condition Activity";

    public class TermsRequestTask extends AsyncTask<String, Void, String> {

        String requestName;

        public TermsRequestTask(String method) {
            requestName = method;
        }

        @Override
        protected String doInBackground(String... params) {
            // requestName is overwritten with params[0], so the method name passed to execute
            // decides the branch, not the constructor argument.
            requestName = params[0];
            return webService.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {

            // On an empty reply the progress dialog is dismissed first, then InternetErrorActivity
            // opens while this activity stays open.
            if (result.equals("")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                Intent intent = new Intent(TermsConditionActivity.this,
                        InternetErrorActivity.class);
                intent.putExtra("caller", "TermsConditionActivity");
                startActivity(intent);

                return;
            }
            if (requestName.equals("GetTermsAndConditions")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                parseTerms(result, "TermsAndConditions");
                parseStatus(result, "StatusMessage");

                // "1".equalsIgnoreCase(null) is false, so a missing Status tag leads to the alert
                // branch instead of throwing.
                if ("1".equalsIgnoreCase(status)) {
                    webView
                            .setVerticalScrollBarEnabled(true);

                    // The parsed text is loaded as HTML with UTF-8 encoding.
                    webView.loadData(termsText, "text/html", "utf-8");

                } else {
                    // The alert cannot be cancelled; its OK handler closes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            TermsConditionActivity.this);
                    builder.setMessage(statusMessage)
                            .setTitle(getString(R.string.alert))
                            .setCancelable(false)
                            .setPositiveButton("OK", new AlertOkClickListener(this));
                    builder.create().show();
                }

            }

        }

    }

    @Override
    public void onBackPressed() {
        finish();
        try {
            // The slide animation is applied after finish(); any exception from it is ignored.
            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                this, tag));

        setContentView(R.layout.activity_termscondition);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
        txtTitle.setText(R.string.TermsAndConditions);
        txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));

        // The WebView is created here and added to the bText layout; an alpha of 0.80 lets the
        // layout behind show through.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);

        webView.setAlpha(0.80f);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bText);
        linearLayout.addView(webView);

        ImageButton menuButton = (ImageButton) findViewById(R.id.ib_menuButton);
        menuButton.setImageResource(R.drawable.ic_action_back);
        menuButton.setOnClickListener(new BackClickListener(this));

        preferences = new SessionStore(TermsConditionActivity.this);
        userId = preferences.getUserId();

        // The non-cancelable dialog blocks input until onPostExecute dismisses it, on both the
        // success and empty-reply paths.
        try {
            progressDialog = new ProgressDialog(TermsConditionActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }

        // From Honeycomb on, the thread pool executor runs the task in parallel instead of queuing
        // it behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new TermsRequestTask("GetTermsAndConditions").executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    "GetTermsAndConditions",
                    requestBuilder.termsAndConditionsRequest(userId));
        } else {
            new TermsRequestTask("GetTermsAndConditions").execute(
                    "GetTermsAndConditions",
                    requestBuilder.termsAndConditionsRequest(userId));
        }
    }

    /**
     * Closes the alert and then finishes the activity, so a non-"1" status leaves the screen.
     */
    public class AlertOkClickListener implements DialogInterface.OnClickListener {
        public AlertOkClickListener(TermsRequestTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }
}
