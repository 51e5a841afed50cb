/*
 * Looks up the live location of one booked bus. Booking details come from intent extras and the
 * user id from the session store. BusLocationTask sends the request off the main thread, then
 * parseBusLocation pulls the URL, STATUS and Message fields out of the XML reply. If a URL comes
 * back it loads in the WebView; otherwise an alert is shown, and pressing OK closes the screen. An
 * empty reply opens InternetErrorActivity and finishes this screen. onCreate calls startTracking
 * only after setContentView, because startTracking looks up views.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.SessionStore;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrackMyBusActivity extends BaseActivity {

    /**
     * Created in startTracking and dismissed in onPostExecute. The null checks there guard the
     * case where it was never assigned.
     */
    private ProgressDialog progressDialog;
    WebView trackWebView;
    TextView titleBar;
    ImageButton backBtn;
    int orderNo, pnrNo, userId;
    /**
     * The three bus fields start at "" so that the emptiness checks in onPostExecute still work
     * when parsing finds none of their tags.
     */
    String status, subRoute, journeyDate, journeyTime, pickupName, customerName, seatList, busUrl = "", busStatus = "",
            busMessage = "";
    SessionStore sessionStore;
    RequestBuilder urlBuilder = new RequestBuilder();
    WebService serviceClient = new WebService();

    /**
     * The alert cannot be cancelled. Its only button runs TrackAlertOkListener, which closes the
     * activity, so every alert shown here ends the screen.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK",
                new TrackAlertOkListener(TrackMyBusActivity.this));
        AlertDialog alert = builder.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }

    public void startTracking() {
        Intent trackIntent = getIntent();
        customerName = trackIntent.getStringExtra("custName");
        // A missing extra gives 0 for orderNo and pnrNo. That 0 is passed into the location
        // request unchanged.
        orderNo = trackIntent.getIntExtra("orderNo", 0);
        journeyDate = trackIntent.getStringExtra("journeyDate");
        journeyTime = trackIntent.getStringExtra("journeyTime");
        subRoute = trackIntent.getStringExtra("subRoute");
        seatList = trackIntent.getStringExtra("seatList");
        status = trackIntent.getStringExtra("stauts");
        pickupName = trackIntent.getStringExtra("pickupName");
        pnrNo = trackIntent.getIntExtra("pnrNo", 0);
        backBtn = (ImageButton) findViewById(R.id.ib_menuButton);
        titleBar = (TextView) findViewById(R.id.txtTitle_Base);
        backBtn.setImageResource(R.drawable.ic_action_back);
        sessionStore = new SessionStore(TrackMyBusActivity.this);
        userId = sessionStore.getUserId();
        backBtn.setOnClickListener(new TrackBackListener(TrackMyBusActivity.this));
        trackWebView = (WebView) findViewById(R.id.wvTrackMyBus);
        trackWebView.getSettings().setJavaScriptEnabled(true);
        titleBar.setText(R.string.track_my_bus);
        titleBar.setBackgroundColor(getResources().getColor(R.color.dateColor));
        try {
            progressDialog = new ProgressDialog(TrackMyBusActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading));
            // The dialog is made non-cancelable so it stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
        } catch (Exception ex) {
        }
        progressDialog.show();

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single thread.
        // executeOnExecutor with the thread pool lets this request run alongside other tasks.
        // Either way, params[0] is the method name and params[1] is the built request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new BusLocationTask("GetBusLocation").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetBusLocation",
                    urlBuilder.buildBusLocationRequest(userId, orderNo, pnrNo));
        } else {
            new BusLocationTask("GetBusLocation").execute("GetBusLocation",
                    urlBuilder.buildBusLocationRequest(userId, orderNo, pnrNo));
        }
    }

    /**
     * When several matching elements exist, the last one that has the tags wins. A missing tag
     * keeps that field at its previous value, "" on the first call.
     */
    public void parseBusLocation(String xmlString, String tagName) {
        // getElementsByTagName matches at any depth, and so do the inner lookups, which take only
        // the first match. The loop also visits index getLength(), where item() returns null and
        // the null check skips it.
        NodeList nodeList = serviceClient.parseXml(xmlString).getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            for (int s = 0; s <= nodeList.getLength(); s++) {
                Element trackResponseElement = (Element) nodeList.item(s);
                if (trackResponseElement != null) {
                    try {
                        // If a tag is absent, item(0) is null and getTextContent throws. The empty
                        // catch then leaves the field unchanged.
                        busUrl = trackResponseElement.getElementsByTagName("URL").item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        busStatus = trackResponseElement.getElementsByTagName("STATUS").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        busMessage = trackResponseElement.getElementsByTagName("Message").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_my_bus);
        startTracking();
    }

    @Override
    public void onBackPressed() {
        // Unlike the ticket screen, back only finishes this activity, returning to whatever screen
        // started it.
        finish();
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception ex) {
        }
    }

    /**
     * params[0] is the service method name and params[1] is the request text. doInBackground
     * overwrites requestMethod with params[0], so the constructor argument only matters if the two
     * differ.
     */
    public class BusLocationTask extends AsyncTask<String, Void, String> {
        String requestMethod;

        public BusLocationTask(String method) {
            super();
            requestMethod = method;
        }

        @Override
        protected String doInBackground(String... params) {
            requestMethod = params[0];
            // callService runs on a worker thread. Its return value is delivered to onPostExecute
            // on the main thread.
            return serviceClient.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String resultString) {
            // An empty reply is treated as a connection failure. The screen hands off to
            // InternetErrorActivity, tagged with this caller's name, and finishes.
            if (resultString.equals("")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                }

                Intent intent = new Intent(TrackMyBusActivity.this, InternetErrorActivity.class);
                intent.putExtra("caller", "TrackMyBusActivity");
                startActivity(intent);
                finish();
                return;

            }
            if (requestMethod.equals("GetBusLocation")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
                parseBusLocation(resultString, "BusLocation");

                // If all three fields are empty, "No data found" is shown. If only the URL is
                // empty, busMessage is shown; for example STATUS present with no Message and no
                // URL shows an alert with empty text. If a URL is present, no alert appears and
                // the page loads.
                if (busUrl.equals("") && busMessage.equals("") && busStatus.equals(""))
                    showAlert("No data found");

                else if (busUrl.equals(""))
                    showAlert(busMessage);

                if (!busUrl.equals(""))
                    trackWebView.loadUrl(busUrl);
            }
        }
    }

    /**
     * The constructor ignores its argument. Pressing OK dismisses the dialog and finishes the
     * enclosing activity.
     */
    public class TrackAlertOkListener implements DialogInterface.OnClickListener {
        public TrackAlertOkListener(TrackMyBusActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    }

    public class TrackBackListener extends BackClickListener {
        public TrackBackListener(TrackMyBusActivity activity) {
            super(activity);
        }
    }
}
