/*
 * Turns each incoming data message into a shown notification, a stored database row and a raised
 * global flag. Optional fields are read from the data map into strings that default to empty. A
 * non-empty big_icon selects the big-picture style, and anything else gets the small style; both
 * open SelectJourneyActivity. Messages whose data map is empty are skipped, so nothing is shown,
 * stored or flagged for them.
 */
package com.galnofen.khuranatravels.more;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galnofen.khuranatravels.SelectJourneyActivity;
import com.galnofen.khuranatravels.data.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    SimpleDateFormat dateFormat;
    private NotificationHelper notificationHelper;
    /**
     * A new NotificationHelper is made on each call. sub_title is accepted here but is not passed
     * to the small style.
     */
    private void sendNotification(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl,String smallImageUrl,String expiry_date,String sub_title) {
        notificationHelper = new NotificationHelper(context);

        // NEW_TASK with CLEAR_TASK makes a tap start SelectJourneyActivity in a fresh task and
        // drop whatever that task held before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showSmallNotification(title, message, timeStamp, intent, imageUrl,smallImageUrl,expiry_date);
    }
    private void sendBigPictureNotification(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl,String smallImageUrl,String expiry_date,String sub_title) {
        notificationHelper = new NotificationHelper(context);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showBigNotification(title, message, timeStamp, intent, imageUrl,smallImageUrl,expiry_date,sub_title);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every field starts as an empty string, so a missing key gives empty text rather than
        // null in both the notification and the stored row.
        String title = "";
        String message = "";
        String icon = "";
        String timestamp = "";
        String big_icon="";
        String expiry_date="";
        dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // Built from the data map itself. Any failure here or below skips
                // the notification, the stored row and the flag alike, and is logged.
                JSONObject json = new JSONObject(remoteMessage.getData());


                // has() guards each read, because getString throws JSONException on a missing key.
                // A value is copied only when it is non-empty, and otherwise the default stays.
                if (json.has("icon") && json.getString("icon") != null && json.getString("icon").length() > 0)
                    icon = json.getString("icon");

                if (json.has("title") && json.getString("title") != null && json.getString("title").length() > 0)
                    title = json.getString("title");

                // The notification body comes from the "name" key.
                if (json.has("name") && json.getString("name") != null && json.getString("name").length() > 0)
                    message = json.getString("name");

                if (json.has("timestamp") && json.getString("timestamp") != null && json.getString("timestamp").length() > 0)
                    timestamp = json.getString("timestamp");

                if (json.has("big_icon") && json.getString("big_icon") != null && json.getString("big_icon").length() > 0)
                    big_icon = json.getString("big_icon");

                if (json.has("expiry") && json.getString("expiry") != null && json.getString("expiry").length() > 0)
                    expiry_date = json.getString("expiry");

                dateFormat.format(new Date());

                Intent intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
                // A broadcast with action com.hello.action and no extras goes out before the
                // notification, for any receiver registered for that action.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.hello.action");
                sendBroadcast(broadcastIntent);
                // For example, a payload with title "A" and big_icon "x.png" takes this path, with
                // big_icon as the large image and icon as the small one. A payload of just title
                // "A" falls to the small style with an empty image URL.
                if (big_icon != null && !big_icon.equals("")) {
                    if (big_icon != null && !big_icon.equals("")) {
                        sendBigPictureNotification(getApplicationContext(), title, message, timestamp, intent, big_icon,icon,expiry_date,"");

                        // The database is opened and closed around each single insert, and the row
                        // repeats the notification's title, body, image, timestamp and expiry.
                        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                        databaseHelper.open();
                        databaseHelper.insertNotification(title,message,big_icon,timestamp,expiry_date);
                        databaseHelper.close();
                    } else {
                        sendBigPictureNotification(getApplicationContext(), title, message, timestamp, intent, icon,"",icon,"");

                        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                        databaseHelper.open();
                        databaseHelper.insertNotification(title,message,big_icon,timestamp,expiry_date);
                        databaseHelper.close();
                    }
                } else {
                    // The small style gets an empty image and an empty expiry, but the stored row
                    // still keeps the payload's expiry.
                    sendNotification(getApplicationContext(), title, message, timestamp, intent, "",icon,"","");

                    DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                    databaseHelper.open();
                    databaseHelper.insertNotification(title,message,"",timestamp,expiry_date);
                    databaseHelper.close();
                }

                // A static flag held in ActivityState, which is set after the row is stored;
                // nothing in this class ever clears it.
                com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState.hasNewNotification = true;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

        }

    }
}
