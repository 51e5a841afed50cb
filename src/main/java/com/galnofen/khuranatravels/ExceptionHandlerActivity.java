/*
 * Shows a retry screen after a crash and, when started with intent extras and a network is
 * available, sends the crash details to the web service as an insertException request. onCreate
 * reads the report fields from the extras and adds the device's IPv4 address, its Android ID and
 * the session user name. It hands the built request to InsertExceptionTask, which calls WebService
 * off the main thread and passes any non-empty reply to parseResponse. Back press leaves for
 * SplashScreen with the task stack cleared.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionHandlerActivity extends Activity {
    /**
     * Walks the network interfaces and their addresses in order, and returns the first address
     * that is IPv4 and not loopback, in dotted text form. IPv6 addresses are skipped even when
     * they are the only ones present. Returns an empty string when no address qualifies or when
     * listing the interfaces throws SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ipAddress = inetAddress.getHostAddress().toString();
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "";
    }
    TextView errorMessageView;
    Bundle extras;
    private String dntReport;
    private String versionName;
    private String stackTrace;
    private String deviceInfo;
    private String ipAddress;
    private String androidId;
    private String activityName;
    private String userName;
    private ImageButton retryButton;
    ActivityHelper networkHelper;
    /**
     * Filled by parseResponse with the text of the reply's "response" element.
     */
    String response;
    String errorMessage = "";
    private SessionStore sessionManager;
    RequestBuilder requestBuilder = new RequestBuilder();
    WebService webService = new WebService();

    /**
     * Parses the XML reply and visits each element with the given tag, copying the text of its
     * first "response" child into response, so the last matching element wins. An element without
     * that child throws inside the try and leaves response unchanged.
     */
    public void parseResponse(String xmlResult, String tag) {
        Document doc = this.webService.parseXml(xmlResult);
        NodeList nodeList = doc.getElementsByTagName(tag);

        for (int i = 0; i <= nodeList.getLength(); i++) {
            Node nNode = nodeList.item(i);
            if (nNode instanceof Element) {
                Element ele = (Element) nNode;
                try {
                    this.response = ele.getElementsByTagName("response").item(0).getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // SplashScreen becomes the root of a new task; CLEAR_TASK drops this activity and
        // everything under it, so back from the splash cannot return here.
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_error);

        errorMessageView = (TextView) findViewById(R.id.tv_ErrorMsg);
        retryButton = (ImageButton) findViewById(R.id.btn_Retry);

        sessionManager = new SessionStore(this);
        this.networkHelper = new ActivityHelper(this);

        extras = getIntent().getExtras();
        // Without extras there is no report to send: the layout's own message stays and only the
        // retry button is wired.
        if (extras != null) {
            errorMessageView.setText("Please try again");

            dntReport = extras.getString("DNT_REPORT");
            stackTrace = extras.getString("STACKTRACE_REPORT");
            deviceInfo = extras.getString("DEVICEINFO_REPORT");
            activityName = extras.getString("ACTIVITY_NAME");
            versionName = extras.getString("VERSIONNAME_REPORT");

            ipAddress = getLocalIpAddress();

            Log.e("Exception", stackTrace);

            // The report carries the logged-in user's name, or the literal Guest when no session
            // is logged in.
            if (sessionManager.isLoggedIn()) {
                userName = sessionManager.getUserName();
            } else {
                userName = "Guest";
            }

            // ANDROID_ID is read only on API 9 and later; older releases send an empty string in
            // its place.
            androidId = (Build.VERSION.SDK_INT < 9) ? "" : Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The report is sent only when ActivityHelper finds a network; otherwise nothing is
            // sent.
            if (this.networkHelper.isNetworkAvailable()) {
                // A string extra that is absent reaches replaceAll as null and throws; the empty
                // catch then skips sending the report.
                try {
                    // ampersands are escaped for the XML request body
                    new InsertExceptionTask("insertException").execute(new String[]{
                            "insertException",
                            this.requestBuilder.buildInsertException(
                                    "ShreeKhuranaTravels",
                                    versionName,
                                    dntReport,
                                    ipAddress,
                                    androidId.replaceAll("&", "&amp;"),
                                    activityName.replaceAll("&", "&amp;"),
                                    userName.replaceAll("&", "&amp;"),
                                    stackTrace.replaceAll("&", "&amp;"),
                                    deviceInfo.replaceAll("&", "&amp;"))
                    });
                } catch (Exception e) {
                }
            }
        }

        // The listener is attached on both paths, with or without extras.
        retryButton.setOnClickListener(new ExceptionRetryClickListener(this));

    }

    // Retry does what back does: SplashScreen in a fresh task
    public class ExceptionRetryClickListener extends BackClickListener {
        public ExceptionRetryClickListener(ExceptionHandlerActivity activity) {
            super(activity);
        }
    }

    /**
     * Runs the web call on a background thread: urls[0] is the operation name and urls[1] the
     * request built by RequestBuilder, both passed to WebService.callService.
     */
    public class InsertExceptionTask extends AsyncTask<String, Void, String> {
        String taskName;

        public InsertExceptionTask(String taskName) {
            this.taskName = taskName;
        }

        @Override
        protected String doInBackground(String... urls) {
            return webService.callService(urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty reply is ignored. A reply for insertException is parsed, and any exception
            // from parsing is swallowed.
            if (!result.equals("")) {
                if (this.taskName.equals("insertException")) {
                    try {
                        parseResponse(result, "return");
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
