/*
 * Turns an uncaught throwable into a report: the stack trace is printed into a string and put on
 * an intent for the report screen, with the time, the device and version details read from
 * ActivityState's static fields, and the tag given at construction. The report screen starts in a
 * fresh task and this process is then killed, so nothing after the crash runs in it.
 */
package com.galnofen.khuranatravels.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.galnofen.khuranatravels.ExceptionHandlerActivity;
import com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Installed by every screen as the default uncaught-exception handler: it opens
 * ExceptionHandlerActivity with the report, which sends it to the server, and ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final String tag;

    public CrashReporter(Activity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        Intent intent = new Intent(activity, ExceptionHandlerActivity.class);
        // Locale.US keeps the timestamp's digits and layout the same whatever the device's locale.
        intent.putExtra("DNT_REPORT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date()));
        intent.putExtra("STACKTRACE_REPORT", stackTrace.toString());
        intent.putExtra("DEVICEINFO_REPORT", "Device: " + ActivityState.deviceModel
                + " Id: " + ActivityState.deviceId + " Version: " + ActivityState.versionName
                + "(" + ActivityState.versionCode + ")");
        intent.putExtra("ACTIVITY_NAME", tag);
        intent.putExtra("VERSIONNAME_REPORT", ActivityState.versionName);
        // NEW_TASK with CLEAR_TASK replaces the whole back stack, so the crashed screens are not
        // returned to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
