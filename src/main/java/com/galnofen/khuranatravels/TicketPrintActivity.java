/*
 * Shows a ticket page in a WebView, using a URL read from the session store. A spinner stays up
 * until the page finishes loading or fails. TicketWebViewClient keeps every followed link inside
 * the same WebView and sends the same header map with it. onCreate must run setContentView before
 * looking up the views. The back button and the hardware back key both replace the task with the
 * journey selection screen.
 */
package com.galnofen.khuranatravels;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.data.SessionStore;

import java.util.HashMap;

public class TicketPrintActivity extends BaseActivity {

    Bundle extras;
    WebView webView;
    Dialog ticketDialog;
    String loadedUrl;
    String ticketUrl;
    SessionStore sessionStore;
    ActivityHelper ticketHelper;

    @Override
    public void onBackPressed() {
        // The flags clear the whole task, so this screen and everything under it go away and the
        // journey screen becomes the only one left. The transition call is wrapped so that an
        // exception there is swallowed after finish() has already run.
        Intent intent = new Intent(this, SelectJourneyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_print);

        // This replaces the default handler for every thread in the process, not only this
        // screen's thread. The tag passed in names this activity.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(this, "TicketPrintActivity"));

        // Set up back button in header
        ImageButton backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        backButton.setOnClickListener(new BackButtonListener(TicketPrintActivity.this));

        // Set up title bar
        TextView titleBar = (TextView) findViewById(R.id.txtTitle_Base);
        titleBar.setText("Ticket Print");
        titleBar.setBackgroundColor(getResources().getColor(R.color.dateColor));

        extras = getIntent().getExtras();
        sessionStore = new SessionStore(this);

        ticketHelper = new ActivityHelper(this);

        BaseActivity baseActivity = new BaseActivity();
        webView = (WebView) findViewById(R.id.web_ticket);
        ticketUrl = sessionStore.getTicketUrl();
        // The trailing true makes the dialog indeterminate. Only TicketWebViewClient dismisses it,
        // from onPageFinished or onReceivedError, so it is handed to the client below.
        final ProgressDialog loadingDialog = ProgressDialog.show(TicketPrintActivity.this, "", "loading, please wait...",
                true);
        String urlToLoad = ticketUrl;
        // This map is empty here. The same instance goes to the client, so pages reached by
        // following links receive exactly the headers sent with the first load.
        HashMap<String, String> map = new HashMap<String, String>();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        loadedUrl = urlToLoad;
        webView.getSettings();
        // setMixedContentMode exists only from API 21 (Lollipop). Compatibility mode lets a secure
        // page load some insecure subresources instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.loadUrl(urlToLoad, map);
        webView.setWebViewClient(new TicketWebViewClient(TicketPrintActivity.this, loadingDialog, map));
    }

    public class BackButtonListener extends BackClickListener {
        public BackButtonListener(TicketPrintActivity activity) {
            super(activity);
        }
    }

    /**
     * Holds the spinner and the header map that onCreate passes in. The activity argument is not
     * stored; alerts use the enclosing activity instead.
     */
    public class TicketWebViewClient extends WebViewClient {
        private final ProgressDialog progressDialog;
        private final HashMap<String, String> headers;

        public TicketWebViewClient(TicketPrintActivity activity, ProgressDialog progressDialog,
                HashMap<String, String> headers) {
            this.progressDialog = progressDialog;
            this.headers = headers;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps every navigation inside this WebView
            // with the header map attached, rather than handing it to another app.
            view.loadUrl(url, headers);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once, for example after redirects. The isShowing
            // check makes later calls do nothing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On an error the spinner is closed and an alert is shown, but the activity stays open
            // with whatever the WebView holds.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertHelper.showAlert(TicketPrintActivity.this, getString(R.string.ticket_load_error));
        }
    }
}
