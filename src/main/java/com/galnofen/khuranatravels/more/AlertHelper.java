/*
 * Shows a dialog at once with one OK button; neither kind is cancelable, so only OK closes it, and
 * its null listener just dismisses.
 */
package com.galnofen.khuranatravels.more;

import android.app.AlertDialog;
import android.content.Context;

import com.galnofen.khuranatravels.R;

/** One-button message dialogs. */
public class AlertHelper {

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setTitle(R.string.alert).setMessage(message)
                .setCancelable(false).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Like showAlert, minus the title.
     */
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, null).show();
    }
}
