/*
 * Builds and posts system notifications for push messages. Both show methods build the same base
 * notification (icon, title, text, auto-cancel, a tap opens the given intent), optionally add a
 * downloaded image, and post it under the next id from a counter shared by every instance.
 * download fetches the image synchronously, so these methods block on the network and, under
 * Android's rule against network calls on the main thread, must run on a background thread.
 */
package com.galnofen.khuranatravels.more;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galnofen.khuranatravels.R;

import java.io.InputStream;
import java.net.URL;

/** Shows the push messages as system notifications that open the given intent. */
public class NotificationHelper {
    static final String CHANNEL = "offers";
    /**
     * Seeded from the clock truncated to int and raised by one per post, so each notification gets
     * a new id instead of replacing an earlier one; overflow simply wraps.
     */
    private static int nextId = (int) System.currentTimeMillis();
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showSmallNotification(String title, String message, String timeStamp,
            Intent intent, String imageUrl, String smallImageUrl, String expiry) {
        NotificationCompat.Builder builder = builder(title, message, intent);
        Bitmap icon = download(smallImageUrl);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        notify(builder);
    }

    public void showBigNotification(String title, String message, String timeStamp,
            Intent intent, String imageUrl, String smallImageUrl, String expiry,
            String subTitle) {
        NotificationCompat.Builder builder = builder(title, message, intent);
        Bitmap picture = download(imageUrl);
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture)
                    .setBigContentTitle(title).setSummaryText(message));
        }
        notify(builder);
    }

    private NotificationCompat.Builder builder(String title, String message, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means a later intent that matches an earlier one
        // rewrites the extras of the shared PendingIntent; FLAG_IMMUTABLE is required for pending
        // intents from Android 12 on.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
                .setContentText(message).setAutoCancel(true).setContentIntent(pending);
    }

    private void notify(NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs an existing channel; creating one with the same id
        // again only updates it, so repeating this on every post keeps a single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(nextId++, builder.build());
    }

    /** null when there is no picture or it can't be fetched. */
    public static Bitmap download(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
