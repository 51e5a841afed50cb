/*
 * Tests the home screen's side menu: the screen each row starts, the update, logout and exit
 * dialogs, sharing, PNR tracking and the QR screen. rowOpens clicks a row and reports the class
 * name of the started activity, or null when nothing started, so one table can check many rows.
 * Server replies are changed through serverWith before the screen opens or the action repeats.
 * shownDialog returns the dialog the last click showed. FLAGS, VERSION and assertOpensStore are
 * shared with StartMenuTest.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.StartMenuTest.FLAGS;
import static com.galnofen.khuranatravels.StartMenuTest.VERSION;
import static com.galnofen.khuranatravels.StartMenuTest.assertOpensStore;
import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.openHome;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.shownDialog;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galnofen.khuranatravels.data.SessionStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The side menu of the home screen: its rows and their permission flags, dialogs and screens. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuDrawerTest extends TestSupport.WithServer {

    /**
     * Taking the next started intent uses it up, so each call sees only what its own click
     * started.
     */
    private static String rowOpens(Activity home, int row) {
        home.findViewById(row).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : screenOf(next);
    }

    @Test
    public void flagsSavedByTheSplashTurnMenuRowsOff() throws Exception {
        // The flags reply keeps everything after its first five characters but starts with
        // "1,1,0". The splash saves these flags, and the home opened from its intent then sends My
        // Bookings to DisabledActivity while Cancellation still opens as usual.
        serverWith(FLAGS, "1,1,0" + FLAGS.substring(5));
        SplashScreen splash = open(SplashScreen.class, null);
        Activity home = open(SelectJourneyActivity.class, TestSupport.nextStarted(splash));
        assertEquals(DisabledActivity.class.getName(), rowOpens(home, R.id.linearMyBookings));
        assertEquals(CancellationActivity.class.getName(), rowOpens(home, R.id.linearCancellation));
    }

    @Test
    public void menuSlidesOpenAndShutGreetsTheGuestAndEachRowOpensItsScreen() {
        SelectJourneyActivity home = openHome(null);
        // The first click expands the sliding panel and the second collapses it.
        home.findViewById(R.id.ib_menuButton).performClick();
        assertEquals(PanelState.EXPANDED, home.slidingPanel.getPanelState());
        home.findViewById(R.id.ib_menuButton).performClick();
        assertEquals(PanelState.COLLAPSED, home.slidingPanel.getPanelState());
        // With no login, the header greets a guest and the logout row reads Login.
        assertEquals("Hi Guest", text(home, R.id.tv_mobile));
        assertEquals("Login", text(home, R.id.ivMenuLogout));

        // rows and screens line up by index. A null screen means that row's click starts no
        // activity.
        int[] rows = {R.id.linearMyBookings, R.id.linearGallery, R.id.linearCancellation,
                R.id.linearFeedback, R.id.linearContactUs, R.id.linearAboutUs,
                R.id.linearTermsAndCondition, R.id.linearQrCode, R.id.linearnotification,
                R.id.linearPrivacyPolicy, R.id.rlProfile, R.id.linearHome};
        Class<?>[] screens = {MyBookingActivity.class, GalleryActivity.class, CancellationActivity.class,
                FeedbackActivity.class, Activity_ContactUs.class, AboutUsActivity.class,
                TermsConditionActivity.class, QrCodeActivity.class, Activity_Display_Notification.class,
                null, null, SelectJourneyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i] == null ? null : screens[i].getName(), rowOpens(home, rows[i]));
        }
        // The last row, Home, starts SelectJourneyActivity again and finishes the current one.
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareAppOffersTheStoreLinkThroughAChooser() {
        SelectJourneyActivity home = openHome(null);
        home.findViewById(R.id.linearshareapp).performClick();
        // Sharing goes through a chooser titled "Choose one" that wraps a plain-text ACTION_SEND
        // carrying the store link.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose one", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.galnofen.khuranatravels"));
    }

    @Test
    public void updateFromTheMenuShowsEachOutcomeAndSavesTheServersVersion() throws Exception {
        // The update check saves the server's version code and download type in this preferences
        // file, which the session also uses.
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("KhuranaTravelsSession", 0);
        SelectJourneyActivity home = openHome(null);
        // With the default version reply, the dialog says this is the latest version, hides its
        // negative button and saves version code 1.
        Dialog dialog = update(home);
        assertEquals(home.getString(R.string.youusinglatestversion), text(dialog, R.id.txtTitle));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNegative).getVisibility());
        assertEquals(1, saved.getInt("server_version_code", 0));
        dialog.findViewById(R.id.btnPositive).performClick();
        assertFalse(dialog.isShowing());

        // Version 2 with download type 1 offers an optional update. The negative button closes it
        // and starts nothing, the positive opens the store, and home stays open.
        serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"1\"");
        dialog = update(home);
        assertEquals(home.getString(R.string.newversionavailable), text(dialog, R.id.txtTitle));
        assertEquals(2, saved.getInt("server_version_code", 0));
        assertEquals(1, saved.getInt("download_type", 0));
        dialog.findViewById(R.id.btnNegative).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        update(home).findViewById(R.id.btnPositive).performClick();
        assertOpensStore(home);
        assertFalse(home.isFinishing());

        // Without a server, the update check shows an AlertDialog about the network instead. Its
        // button closes it before the next check.
        TestSupport.noServer();
        dialog = update(home);
        assertEquals("You are not connected to Active Network Connection.",
                shadowOf((AlertDialog) dialog).getMessage().toString());
        AlertDialog offline = (AlertDialog) dialog;
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !offline.isShowing());

        // Download type 2 makes the update compulsory. There is no negative button, and the
        // positive opens the store and finishes home.
        serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"2\"");
        dialog = update(home);
        assertEquals(2, saved.getInt("download_type", 0));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNegative).getVisibility());
        dialog.findViewById(R.id.btnPositive).performClick();
        assertOpensStore(home);
        assertTrue(home.isFinishing());
    }

    /**
     * Clicks the update icon and returns whatever dialog it shows: the custom update dialog or an
     * AlertDialog.
     */
    private static Dialog update(Activity home) {
        home.findViewById(R.id.ivMenuUpdate).performClick();
        return shownDialog();
    }

    @Test
    public void logoutAsksFirstAndClearsTheSessionWhileAGuestGoesStraightToLogin() {
        // The session is filled before home opens, so the menu header shows the saved name, mobile
        // and email, and the row reads Logout.
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.setUserId(1);
        session.setLoginDetails(true, "Asha Rani", "9876543210", "asha@example.com");
        SelectJourneyActivity home = openHome(null);
        assertEquals("Asha Rani", text(home, R.id.tv_userName));
        assertEquals("9876543210", text(home, R.id.tv_mobile));
        assertEquals("asha@example.com", text(home, R.id.tv_email));
        assertEquals("Logout", text(home, R.id.ivMenuLogout));

        // Logout asks first. No keeps the login. Yes clears the user id and name and starts login.
        home.findViewById(R.id.ivMenuLogout).performClick();
        Dialog ask = shownDialog();
        assertEquals(home.getString(R.string.aresurelogout), text(ask, R.id.txtTitle));
        ask.findViewById(R.id.btnNegative).performClick();
        assertFalse(ask.isShowing());
        assertTrue(session.isLoggedIn());
        home.findViewById(R.id.ivMenuLogout).performClick();
        shownDialog().findViewById(R.id.btnPositive).performClick();
        assertFalse(session.isLoggedIn());
        assertEquals(0, session.getUserId());
        assertEquals("", session.getUserName());
        assertOpensLogin(home);

        // A guest gets no question; the same row starts login directly.
        SelectJourneyActivity guest = openHome(null);
        guest.findViewById(R.id.ivMenuLogout).performClick();
        assertOpensLogin(guest);
    }

    /**
     * The login intent must carry FLAG_ACTIVITY_CLEAR_TASK, so earlier screens are dropped, and
     * home must finish.
     */
    private static void assertOpensLogin(Activity home) {
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), screenOf(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitAsksFirstAndLeavesOnlyOnYes() {
        // Exit also asks first. No leaves home running, and only Yes finishes it.
        SelectJourneyActivity home = openHome(null);
        home.findViewById(R.id.ivMenuExit).performClick();
        Dialog ask = shownDialog();
        ask.findViewById(R.id.btnNegative).performClick();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());
        home.findViewById(R.id.ivMenuExit).performClick();
        shownDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void trackBusTakesAPnrAndShowsItsTrackingPageOrTheServersMessage() throws Exception {
        // A booking is made first, so the server has a PNR to track. The first element of the
        // result is that PNR.
        String pnr = book(3270120, "5")[0];
        SelectJourneyActivity home = openHome(null);
        home.findViewById(R.id.linear_trackbus).performClick();
        Dialog ask = shownDialog();
        // An empty PNR sets an error on the field, keeps the dialog open and starts nothing.
        ask.findViewById(R.id.btn_submit).performClick();
        assertTrue(ask.isShowing());
        assertNotNull(((EditText) ask.findViewById(R.id.pnr_number)).getError());
        assertNull(shadowOf(home).getNextStartedActivity());
        ((EditText) ask.findViewById(R.id.pnr_number)).setText(" " + pnr + " ");
        ask.findViewById(R.id.btn_submit).performClick();
        assertFalse(ask.isShowing());
        Intent track = shadowOf(home).getNextStartedActivity();
        assertEquals(TrackMyBusActivity.class.getName(), screenOf(track));

        WebView page = open(TrackMyBusActivity.class, track).findViewById(R.id.wvTrackMyBus);
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The tracking page is the service URL with /Service.asmx replaced by the track path and
        // the PNR as a query.
        assertEquals(server.url().replace("/Service.asmx", "/track?PNRNo=" + pnr),
                shadowOf(page).getLastLoadedUrl());

        // An int pnrNo extra with no booking behind it shows the server's message in an alert
        // instead of a page.
        open(TrackMyBusActivity.class, track.putExtra("pnrNo", 4242));
        assertEquals("No booking was found for PNR 4242.",
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());

        home.findViewById(R.id.linear_trackbus).performClick();
        ask = shownDialog();
        // Cancel closes the PNR dialog without starting anything.
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(ask.isShowing());
    }

    @Test
    public void qrCodeScreenReadsTheCodeInThePictureOrSaysThereIsNone() throws Exception {
        QrCodeActivity qr = open(QrCodeActivity.class, null);
        qr.findViewById(R.id.btn_scanQr).performClick();
        // Scan starts a camera capture that expects a result.
        ShadowActivity.IntentForResult camera = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // A real QR code is drawn into the bitmap pixel by pixel, so the screen's decoder must
        // find "PNR 5200001" in the returned picture.
        BitMatrix code = new QRCodeWriter().encode("PNR 5200001", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The picture comes back in the "data" extra, the key image capture uses for its
        // thumbnail.
        shadowOf(qr).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals("PNR 5200001", text(qr, R.id.tv_qrResult));

        // An all-white picture holds no code, so the screen shows qr_not_found.
        picture.eraseColor(Color.WHITE);
        shadowOf(qr).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(qr.getString(R.string.qr_not_found), text(qr, R.id.tv_qrResult));
    }
}
