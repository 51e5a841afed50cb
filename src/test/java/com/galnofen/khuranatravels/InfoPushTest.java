/*
 * Drives push messages through MyFirebaseMessagingService and checks three results: the system
 * notification recorded by Robolectric's NotificationManager shadow, the row stored through
 * DatabaseHelper, and the static ActivityState.hasNewNotification flag. push() builds each message
 * from key/value pairs. A big_icon URL served by a local HttpServer holding a small PNG becomes a
 * big picture, while a URL that cannot be fetched leaves a plain notification. Another test checks
 * that a refreshed token lands in SessionStore. A third opens Activity_Display_Notification, which
 * clears the flag, lists stored messages newest first, empties them on Clear All, and closes with
 * a toast when nothing is stored.
 */
package com.galnofen.khuranatravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.MyFirebaseInstanceIDService;
import com.galnofen.khuranatravels.more.MyFirebaseMessagingService;
import com.galnofen.khuranatravels.more.NotificationItem;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages: the system notification, the stored list and its screen, and the token. */
@RunWith(RobolectricTestRunner.class)
public class InfoPushTest {

    /**
     * Robolectric's application, used here to reach the notification manager, the database and the
     * session store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessagesAreShownStoredAndFlagged() throws Exception {
        // The picture server has to run while the messages are handled, because the picture is
        // already attached once the server has stopped. Stopping it in finally frees the port even
        // if a push throws.
        HttpServer pictures = pictureServer();
        try {
            String picture = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/sale.png";
            // This message has no big_icon. Its timestamp is stored exactly as sent.
            push("title", "Summer sale", "name", "20% off on Delhi buses, see https://example.com/sale",
                    "timestamp", "2026-12-16 10:00:00");
            push("title", "New route", "name", "Chandigarh - Delhi, every evening", "big_icon", picture);
            // Nothing is expected to answer on port 9 of the loopback address, so the picture
            // fetch fails, and the message must still be shown without a picture.
            push("title", "Lost picture", "name", "Still shown", "big_icon",
                    "http://127.0.0.1:9/none.png");
        } finally {
            pictures.stop(0);
        }
        List<Notification> shown = shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each of the three pushes yields its own notification, including the one whose picture
        // failed.
        assertEquals(3, shown.size());
        Notification small = find(shown, "Summer sale");
        assertEquals("20% off on Delhi buses, see https://example.com/sale",
                small.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(small.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(find(shown, "New route").extras.get(Notification.EXTRA_PICTURE));
        assertNull(find(shown, "Lost picture").extras.get(Notification.EXTRA_PICTURE));
        // Tapping the notification opens SelectJourneyActivity. The shadow returns the intent
        // saved inside the PendingIntent.
        assertEquals(SelectJourneyActivity.class.getName(), shadowOf(small.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        List<NotificationItem> stored = new DatabaseHelper(app).getNotifications();
        assertEquals(3, stored.size());
        // The store lists newest first. The first push, Summer sale, is therefore at index 2, and
        // the second push, the one with the picture, is at index 1.
        assertEquals("Summer sale", stored.get(2).title);
        assertEquals("2026-12-16 10:00:00", stored.get(2).timestamp);
        // The stored image is the big_icon URL as sent, which ends with the PNG's path.
        assertTrue(stored.get(1).image.endsWith("/sale.png"));
        // The service sets this flag. It is static, so it carries over between tests until the
        // notification screen clears it, as the screen test below shows.
        assertTrue(ActivityState.hasNewNotification);
    }

    @Test
    public void aRefreshedTokenIsSaved() {
        // onNewToken is called directly on a created service instance, so no Firebase round trip
        // takes place.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("tok-42");
        assertEquals("tok-42", new SessionStore(app).getFcmToken());
    }

    @Test
    public void theNotificationScreenListsClearsAndEmpties() {
        // These pushes have no big_icon, so no picture server is needed.
        push("title", "Summer sale", "name", "20% off");
        push("title", "New route", "name", "Every evening");
        Activity_Display_Notification screen = TestSupport.open(Activity_Display_Notification.class, null);
        // Opening the screen resets the flag that the pushes set.
        assertFalse(ActivityState.hasNewNotification);
        RecyclerView list = screen.findViewById(R.id.recyclerview_display_notification);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring, then laying the list out in a 480 by 800 frame, makes the RecyclerView create
        // its row views, so getChildAt(0) returns the first row. That row is the latest push, New
        // route.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("New route", TestSupport.text(list.getChildAt(0), R.id.tv_notification_title));

        // Clear All empties both the adapter and the stored table.
        screen.findViewById(R.id.btnClearAll).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new DatabaseHelper(app).getNotifications().isEmpty());

        // A second open with nothing stored shows the no-data toast and finishes straight away.
        Activity_Display_Notification empty = TestSupport.open(Activity_Display_Notification.class, null);
        assertEquals(app.getString(R.string.no_data_available), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    /**
     * Arguments must alternate key and value, because an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException. The resulting map becomes the data of a RemoteMessage, which
     * goes to a freshly created service.
     */
    private static void push(String... pairs) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private static Notification find(List<Notification> shown, String title) {
        for (Notification n : shown) {
            // String.valueOf lets a notification with no title be compared without a
            // NullPointerException. When no title matches, the test fails with an AssertionError.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /** A throwaway web server holding one small PNG. */
    private static HttpServer pictureServer() throws Exception {
        // Encodes a blank 40 by 20 RGB image as PNG bytes, and TestSupport.serve returns a server
        // that answers with them.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return TestSupport.serve(png.toByteArray());
    }
}
