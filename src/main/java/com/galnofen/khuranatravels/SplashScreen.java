/*
 * Startup screen that collects device and install details, clears cached database tables, then
 * runs two server requests one after the other. The version check reply is parsed into fields,
 * saved to SessionStore, and may open an optional or forced update dialog. Otherwise, or after
 * "not now", a second request fetches splash banners. Those banners are parsed into
 * splashScreenList, and the first stored activity flag decides whether the user goes to
 * DisabledActivity or SelectJourneyActivity. The parse methods write activity fields that
 * onPostExecute reads right after, so each parse call must come before the code that uses its
 * values.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState;
import com.galnofen.khuranatravels.model.Banner;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Launcher-style activity whose work is started from onCreate and finished in
 * SplashRequestTask.onPostExecute.
 */
public class SplashScreen extends Activity {
    RequestBuilder requestBuilder = new RequestBuilder();
    WebService webService = new WebService();
    /**
     * Set once per onCreate, from ANDROID_ID or a random string, and held statically for the
     * process.
     */
    public static String deviceId;
    public static String appVersionName;
    public static String appVersionCode;
    public String packageName;
    SessionStore preferences;
    DatabaseHelper dbHelper;
    /**
     * Version code of the installed package, compared with the server's versionCode to decide
     * whether an update is offered.
     */
    int currentVersionCode;

    private int versionCode;
    /**
     * Read from AppDownloadType; picks which update dialog, if any, is built.
     */
    private int downloadType;
    String versionName, appName;
    String randomId;
    /**
     * Comma-split copy of the Activity text, replaced only when that text is longer than one
     * character, so it can stay null.
     */
    private String[] activities;
    private String activityList = "";

    private String whatsNew, uploadingMessage;
    private int isDisplay, isApplicationUploading;

    /**
     * Produces the year-month-day string for today that is sent with the splash list request.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private Date now;
    String today;

    Dialog updateDialog;

    int userId;

    /**
     * Created in onCreate before any request runs; parseSplashScreens only appends to it.
     */
    List<Banner> splashScreenList;
    private String status;
    private String statusMessage;

    /**
     * Builds one Banner per matching element from its child tags. Each field sits in its own try
     * block, so a missing or unparsable tag leaves that field at its Banner default and the next
     * field is still read.
     */
    public void parseSplashScreens(String xml, String NodeName) {
        Document doc = webService.parseXml(xml);
        NodeList nodeList = doc.getElementsByTagName(NodeName);

        if (nodeList.getLength() > 0) {

            // The loop also visits index getLength(); DOM item() returns null there, and the null
            // check below skips that pass.
            for (int h = 0; h <= nodeList.getLength(); h++) {

                Element element = (Element) nodeList.item(h);
                Banner splashScreen = new Banner();

                if (element != null) {

                    try {
                        splashScreen.id = element.getElementsByTagName("id")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        splashScreen.type = element.getElementsByTagName("Type")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        splashScreen.details = element.getElementsByTagName("Details")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    // Dates are stored as epoch milliseconds
                    try {
                        splashScreen.startDate = element.getElementsByTagName("StartDate").item(0).getTextContent();
                        // The pattern expects a numeric offset such as "+0530". If parsing fails,
                        // startDate keeps the raw text assigned on the line above rather than
                        // epoch milliseconds.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        Date d = simpleDate.parse(splashScreen.startDate);
                        splashScreen.startDate = String.valueOf(d.getTime());
                    } catch (Exception e) {
                    }

                    try {
                        // Same conversion as StartDate; a parse failure leaves the raw EndDate
                        // text in place.
                        splashScreen.endDate = element.getElementsByTagName("EndDate").item(0).getTextContent();
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        Date d = simpleDate.parse(splashScreen.endDate);
                        splashScreen.endDate = String.valueOf(d.getTime());
                    } catch (Exception e) {
                    }
                    try {
                        splashScreen.duration = element.getElementsByTagName("Duration").item(0).getTextContent();
                        // A present but empty or "0" duration becomes "5". A missing tag makes
                        // item(0) null, the call throws, and duration keeps its Banner default.
                        if(splashScreen.duration==null || splashScreen.duration.equals("") || splashScreen.duration.equals("0"))
                        {
                            splashScreen.duration="5";
                        }
                    } catch (Exception e) {
                    }

                    // Values are trimmed before the checks, so " 2 " is accepted while "3" or an
                    // empty id is rejected; only accepted banners reach the list.
                    if ((splashScreen.id.trim() != null && splashScreen.id.trim().length() > 0) &&
                            (splashScreen.type.trim() != null && (splashScreen.type.trim()
                                    .equals("1") || splashScreen.type.trim().equals("2") || splashScreen.type.trim().equals("4")))) {
                        splashScreenList.add(splashScreen);
                    }
                }
            }
        }
    }

    /**
     * Copies Status and StatusMessage from each matching element into the fields; with several
     * matches the last one wins.
     */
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
     * Fills the version fields from each matching element, with the last match winning. A numeric
     * tag whose text is not an integer leaves the previous value of that field.
     */
    public void parseAppVersion(String xml, String NodeName) {
        Document doc = webService.parseXml(xml);
        NodeList nodeList = doc.getElementsByTagName(NodeName);
        if (nodeList.getLength() > 0) {

            for (int h = 0; h <= nodeList.getLength(); h++) {

                Element element = (Element) nodeList.item(h);

                if (element != null) {

                    try {
                        appName = element.getElementsByTagName("AppName")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        versionName = element.getElementsByTagName("VersionName")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        versionCode = Integer.parseInt(element.getElementsByTagName(
                                "VersionCode").item(0).getTextContent());
                    } catch (Exception e) {
                    }

                    try {
                        downloadType = Integer.parseInt(element.getElementsByTagName(
                                "AppDownloadType").item(0).getTextContent());
                    } catch (Exception e) {
                    }

                    try {
                        activityList = element.getElementsByTagName(
                                "Activity").item(0).getTextContent();

                        // Text of one character or less is not split, so activities keeps its
                        // earlier value.
                        if (activityList != null && activityList.length() > 1) {
                            activities = activityList.split(",");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        whatsNew = element.getElementsByTagName(
                                "WhatsNew").item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        isDisplay = Integer.parseInt(element.getElementsByTagName(
                                "IsDisplayDisplay").item(0).getTextContent());
                    } catch (Exception e) {
                    }

                    try {
                        isApplicationUploading = Integer.parseInt(element.getElementsByTagName(
                                "IsApplicationUploading").item(0).getTextContent());
                    } catch (Exception e) {
                    }

                    try {
                        uploadingMessage = element.getElementsByTagName(
                                "UploadingMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }

                    try {
                        activityList = element.getElementsByTagName(
                                "Activity").item(0).getTextContent();

                        if (activityList != null && activityList.length() > 1) {
                            activities = activityList.split(",");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    String tag = "Splash Activity";

    /**
     * Screen-size bucket from 1 to 4, set in onCreate and sent twice in the splash list request.
     */
    int densityClass = 0;
    String[] enabledFlags;

    /**
     * Runs WebService.callService off the UI thread, with params[0] as the service method and
     * params[1] as the request built by RequestBuilder. requestName selects the branch in
     * onPostExecute.
     */
    public class SplashRequestTask extends AsyncTask<String, Void, String> {

        String requestName;

        public SplashRequestTask(String method) {
            requestName = method;
        }

        @Override
        protected String doInBackground(String... params) {
            return webService.callService(params[0], params[1]);

        }

        @Override
        protected void onPostExecute(String result) {

            // An empty reply counts as a failed call: InternetErrorActivity opens with a caller
            // extra, and this activity is not finished.
            if (result.equals("")) {
                Intent intent = new Intent(SplashScreen.this,
                        InternetErrorActivity.class);
                intent.putExtra("caller", "SplashScreen");
                startActivity(intent);

                return;
            }
            if (requestName.equals("ApplicationVersionCheck")) {

                // Parsing must come first because the two preference writes below read the fields
                // it sets.
                parseAppVersion(result, "ApplicationVersion");
                parseStatus(result, "StatusMessage");
                preferences.setAppVersionInfo(versionCode, versionCode, downloadType);

                preferences.saveUpdateInfo(isDisplay, whatsNew, isApplicationUploading,
                        uploadingMessage);

                if (activityList != null
                        && activityList.length() > 1 && activities.length > 16) {
                    // Flags are mapped by position, so a list of fewer than 17 comma-separated
                    // entries leaves the stored flags as they were. Entry 0 is later read as the
                    // switch that sends the user to DisabledActivity when it is "0".
                    preferences.setActivityFlags(activities[0], activities[1],
                            activities[2], activities[3], activities[4],
                            activities[5], activities[6], activities[7],
                            activities[8], activities[9], activities[10],
                            activities[11], activities[12], activities[13],
                            activities[14], activities[15], activities[16]);
                }

                // Example: installed code 12, server code 14. With downloadType 1 the dialog has
                // both buttons; with 2 it has update only; with any other type no dialog is built
                // and the splash list is requested at once.
                if (currentVersionCode < versionCode) {
                    // Download type 1: optional update, 2: forced update
                    if (currentVersionCode < versionCode
                            && downloadType == 1) {
                        updateDialog = new Dialog(SplashScreen.this);
                        updateDialog.setTitle(getResources().
                                getString(R.string.newupdateavilable));
                        updateDialog.setContentView(R.layout.exitdialog);
                        // A non-cancelable dialog cannot be dismissed with back, so the user has
                        // to pick one of the buttons.
                        updateDialog.setCancelable(false);

                        TextView txtTitle = (TextView) updateDialog
                                .findViewById(R.id.txtTitle);
                        txtTitle.setText(getResources().
                                getString(R.string.newversionavailable));

                        Button yesBtn = (Button) updateDialog.findViewById(R.id.btnPositive);
                        yesBtn.setText(getResources()
                                .getString(R.string.updatenow));

                        Button noBtn = (Button) updateDialog.findViewById(R.id.btnNegative);
                        noBtn.setText(getResources()
                                .getString(R.string.notnow));


                        // "Update now" opens the store page and finishes; "not now" dismisses and
                        // continues to the splash list request.
                        yesBtn.setOnClickListener(new UpdateNowClickListener(this));
                        noBtn.setOnClickListener(new NotNowClickListener(this));

                    } else if (currentVersionCode < versionCode
                            && downloadType == 2) {
                        updateDialog = new Dialog(SplashScreen.this);
                        updateDialog.setTitle(getResources().
                                getString(R.string.newupdateavilable));
                        updateDialog.setContentView(R.layout.exitdialog);
                        updateDialog.setCancelable(false);

                        TextView txtTitle = (TextView) updateDialog
                                .findViewById(R.id.txtTitle);
                        txtTitle.setText(getResources().
                                getString(R.string.newversionavailable));

                        Button yesBtn = (Button) updateDialog.findViewById(R.id.btnPositive);
                        yesBtn.setText(getResources().
                                getString(R.string.updatenow));

                        Button noBtn = (Button) updateDialog.findViewById(R.id.btnNegative);
                        // Hiding the negative button leaves update as the only way out of the
                        // dialog.
                        noBtn.setVisibility(View.GONE);

                        yesBtn.setOnClickListener(new UpdateClickListener(this));

                    } else {
                        new SplashRequestTask(
                                "ApplicationSplashScreenList")
                                .execute("ApplicationSplashScreenList",
                                        requestBuilder.buildSplashScreenList(userId,
                                                today, densityClass,
                                                densityClass));
                        // The return skips updateDialog.show(), since no dialog was built on this
                        // path.
                        return;
                    }

                    updateDialog.show();

                } else {
                    // The installed version is current or newer, so go straight to the splash
                    // list.
                    new SplashRequestTask(
                            "ApplicationSplashScreenList")
                            .execute("ApplicationSplashScreenList",
                                    requestBuilder.buildSplashScreenList(userId, today, densityClass,
                                            densityClass));
                }
            } else if (requestName.equals("ApplicationSplashScreenList")) {
                parseSplashScreens(result, "SplashScreenList");
                Intent i;
                // The stored flags are the comma-joined values saved by setActivityFlags; entry 0
                // decides the destination.
                enabledFlags = preferences.getActivityFlags().split(
                        ",");
                if ((splashScreenList != null && splashScreenList.size() > 0)) {
                    if (enabledFlags[0].equals("0")) {
                        i = new Intent(SplashScreen.this,
                                DisabledActivity.class);
                        i.putExtra("Activity", "SplashScreen");
                    } else {
                        // Banners are written only when some were accepted and the app is not
                        // disabled. dbHelper is closed here, and onDestroy closes it again.
                        dbHelper.insertSplashScreens(splashScreenList);
                        dbHelper.close();
                        i = new Intent(SplashScreen.this,
                                SelectJourneyActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back from
                        // SelectJourneyActivity does not return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(i);

                } else {

                    enabledFlags = preferences.getActivityFlags().split(",");

                    if (enabledFlags[0].equals("0")) {
                        i = new Intent(getApplicationContext(),
                                DisabledActivity.class);
                        i.putExtra("Activity", "SplashScreen");
                        startActivity(i);
                    } else {
                        i = new Intent(SplashScreen.this,
                                SelectJourneyActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
                // Both routes end by finishing the splash screen; only the empty-reply path above
                // leaves it open.
                finish();
            }
        }

    }

    /**
     * Dismisses the dialog, opens the store page through ActivityHelper, and finishes the splash
     * screen.
     */
    public class UpdateNowClickListener implements View.OnClickListener {
        public UpdateNowClickListener(SplashRequestTask task) {
        }

        @Override
        public void onClick(View v) {
            updateDialog.dismiss();
            new ActivityHelper(SplashScreen.this).openStorePage();
            finish();
        }
    }

    /**
     * Dismisses the optional update dialog and sends the same splash list request as the
     * up-to-date path.
     */
    public class NotNowClickListener implements View.OnClickListener {
        public NotNowClickListener(SplashRequestTask task) {
        }

        @Override
        public void onClick(View v) {
            updateDialog.dismiss();
            new SplashRequestTask(
                    "ApplicationSplashScreenList")
                    .execute("ApplicationSplashScreenList",
                            requestBuilder.buildSplashScreenList(userId, today, densityClass,
                                    densityClass));
        }
    }

    /**
     * Attached to the forced update dialog; it inherits the same dismiss, store page and finish
     * behaviour.
     */
    public class UpdateClickListener extends UpdateNowClickListener {
        public UpdateClickListener(SplashRequestTask task) {
            super(task);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Both are created before any request starts, because onPostExecute and the dialog
        // listeners use them.
        preferences = new SessionStore(SplashScreen.this);

        dbHelper = new DatabaseHelper(SplashScreen.this);

        preferences.setStartupFlag(false);

        // Routes uncaught exceptions on every thread to CrashReporter, tagged with this screen's
        // name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                this, tag));

        // Below Gingerbread the id is 16 random characters from lowercase letters and digits, made
        // fresh on each onCreate, so it differs between launches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 16; i++) {
                char c = chars[random.nextInt(chars.length)];
                sb.append(c);
            }
            randomId = sb.toString();
            deviceId = randomId;
        } else {
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        }

        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        splashScreenList = new ArrayList<Banner>();

        userId = preferences.getUserId();

        // pinfo is read here without a null check; it stays null only if the package lookup above
        // threw.
        appVersionName = pinfo.versionName;
        appVersionCode = pinfo.versionCode + "";
        preferences.saveAppVersion(pinfo.versionCode, pinfo.versionName);
        packageName = getApplicationContext().getPackageName();
        currentVersionCode = pinfo.versionCode;
        now = new Date();

        try {
            today = dateFormat.format(now);
        } catch (Exception e) {
        }

        try {
            // Copies of the device and version details are kept in ActivityState's static fields,
            // each in its own try block.
            ActivityState.deviceId = deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ActivityState.versionCode = pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ActivityState.versionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ActivityState.deviceModel = Build.MODEL + " :: "
                    + Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // Screen diagonal in inches
        double screenDiagonal = Math.sqrt(
                Math.pow((double) widthPixels / (double) metrics.xdpi, 2) +
                        Math.pow((double) heightPixels / (double) metrics.ydpi, 2));

        // Buckets are up to 4 inches for 1, up to 5 for 2, up to 6 for 3, and larger for 4, so the
        // 5.25-inch example lands in 3.
        if (screenDiagonal <= 4) {
            densityClass = 1;

        } else if (screenDiagonal <= 5) {
            densityClass = 2;

        } else if (screenDiagonal <= 6) {
            densityClass = 3;
        } else {
            densityClass = 4;
        }

        try {
            // Cached tables are cleared before new data arrives; any failure is swallowed so the
            // version check still starts.
            dbHelper.clearSplashScreens();
            dbHelper.clearSearchHistory();
            dbHelper.clearStaleRecords();
            dbHelper.clearExpiredData();

        } catch (Exception e) {
        }

        try {
            // Starts the request chain. The version check reply then decides whether the splash
            // list request follows.
            new SplashRequestTask("ApplicationVersionCheck").execute(
                    "ApplicationVersionCheck", requestBuilder.buildVersionCheckRequest(0));
        } catch (Exception e) {
        }

    }
}
