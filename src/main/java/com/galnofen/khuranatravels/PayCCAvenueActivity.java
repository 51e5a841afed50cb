/*
 * Runs one payment round trip for an order. onCreate reads the RedirectURL extra, shows a
 * non-cancelable progress dialog and starts PaymentPageTask. The task downloads that page while
 * following redirects and records the address it ended at. onPostExecute shows the page in the
 * WebView and reads the outcome from that final address's query. Success stores the TicketURL in
 * the session and opens TicketPrintActivity; anything else shows a failure alert whose OK button
 * clears the task and returns to SelectJourneyActivity.
 */
package com.galnofen.khuranatravels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Payment gateway screen: follows the order's payment page to its response page, shows it, and
 * opens the ticket on success.
 */
public class PayCCAvenueActivity extends Activity {

    WebView webView;
    ProgressDialog progressDialog;
    SessionStore sessionStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ccavenue);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "PayCCAvenueActivity"));

        sessionStore = new SessionStore(this);

        ImageButton backBtn = (ImageButton) findViewById(R.id.ib_menuButton);
        backBtn.setImageResource(R.drawable.ic_action_back);
        backBtn.setOnClickListener(new BackClickListener(this));
        TextView tvTitle = (TextView) findViewById(R.id.txtTitle_Base);
        tvTitle.setText(R.string.payment_title);

        webView = (WebView) findViewById(R.id.web_payment);

        // The launching intent must carry extras; RedirectURL is the address the payment starts
        // from.
        String redirectUrl = getIntent().getExtras().getString("RedirectURL");

        progressDialog = new ProgressDialog(PayCCAvenueActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.PleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new PaymentPageTask().execute(redirectUrl);
    }

    /**
     * Opens the payment page and follows its redirects; the final address carries Status and
     * TicketURL in its query.
     */
    public class PaymentPageTask extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
         */
        String finalUrl = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                // With redirects followed, the body read is that of the last page in the chain.
                connection.setInstanceFollowRedirects(true);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                }
                in.close();
                // Taken after the body is read, when the connection reports the redirected address
                // rather than the one it was opened with.
                finalUrl = connection.getURL().toString();
                connection.disconnect();
                // Any exception, from a bad URL to a dropped connection, returns "", which
                // onPostExecute treats the same as an empty page.
                return page.toString("UTF-8");
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String page) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A network failure closes this screen and opens the error screen, with a caller extra
            // naming this one.
            if (page.equals("")) {
                Intent intent = new Intent(PayCCAvenueActivity.this, InternetErrorActivity.class);
                intent.putExtra("caller", "PayCCAvenueActivity");
                startActivity(intent);
                finish();
                return;
            }

            // Using the final address as base lets relative links and resources in the page
            // resolve against the server that sent it.
            webView.loadDataWithBaseURL(finalUrl, page, "text/html", "UTF-8", null);

            Uri response = Uri.parse(finalUrl);
            // The match is case-sensitive: a missing Status, or any value other than exactly
            // "Success", counts as a failed payment.
            if ("Success".equals(response.getQueryParameter("Status"))) {
                // The ticket address is saved in the session, and this screen closes as the ticket
                // screen opens.
                sessionStore.setTicketUrl(response.getQueryParameter("TicketURL"));
                startActivity(new Intent(PayCCAvenueActivity.this, TicketPrintActivity.class));
                finish();
            } else {
                // The alert is not cancelable, so its OK button is the only way past it.
                AlertDialog alert = new AlertDialog.Builder(PayCCAvenueActivity.this)
                        .setTitle(getString(R.string.alert))
                        .setMessage(getString(R.string.payment_failed))
                        .setCancelable(false)
                        .setPositiveButton("OK", new PaymentFailedListener())
                        .create();
                alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                alert.show();
            }
        }
    }

    // Back to the home screen
    class PaymentFailedListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(PayCCAvenueActivity.this, SelectJourneyActivity.class);
            // Clearing the task drops this screen and those behind it, leaving the journey search
            // as the only screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
