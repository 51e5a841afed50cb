package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.StartMenuTest.FLAGS;
import static com.galnofen.khuranatravels.StartMenuTest.VERSION;
import static com.galnofen.khuranatravels.StartMenuTest.assertOpensStore;
import static com.galnofen.khuranatravels.StartMenuTest.build;
import static com.galnofen.khuranatravels.StartMenuTest.screenOf;
import static com.galnofen.khuranatravels.StartMenuTest.serverWith;
import static com.galnofen.khuranatravels.StartMenuTest.shownDialog;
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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import bookingstub.BookingServer;

/** The side menu of the home screen: its rows and their permission flags, dialogs and screens. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuDrawerTest {

    private static SelectJourneyActivity home(Intent intent) {
        SelectJourneyActivity home = build(SelectJourneyActivity.class, intent);
        AutoCompleteTextView source = home.findViewById(R.id.actv_SourceCity);
        TestSupport.waitUntil(() -> source.getAdapter() != null && source.getAdapter().getCount() > 0);
        return home;
    }

    private static String rowOpens(Activity home, int row) {
        home.findViewById(row).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : screenOf(next);
    }

    private static String text(Object view, int id) {
        View found = view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((Activity) view).findViewById(id);
        return ((TextView) found).getText().toString();
    }

    @Test
    public void flagsSavedByTheSplashTurnMenuRowsOff() throws Exception {
        BookingServer server = serverWith(FLAGS, "1,1,0" + FLAGS.substring(5));
        try {
            SplashScreen splash = build(SplashScreen.class, null);
            Activity home = build(SelectJourneyActivity.class, TestSupport.nextStarted(splash));
            assertEquals(DisabledActivity.class.getName(), rowOpens(home, R.id.linearMyBookings));
            assertEquals(CancellationActivity.class.getName(), rowOpens(home, R.id.linearCancellation));
        } finally {
            server.stop();
        }
    }

    @Test
    public void menuSlidesOpenAndShutGreetsTheGuestAndEachRowOpensItsScreen() {
        BookingServer server = TestSupport.startServer();
        try {
            SelectJourneyActivity home = home(null);
            home.findViewById(R.id.ib_menuButton).performClick();
            assertEquals(PanelState.EXPANDED, home.slidingPanel.getPanelState());
            home.findViewById(R.id.ib_menuButton).performClick();
            assertEquals(PanelState.COLLAPSED, home.slidingPanel.getPanelState());
            assertEquals("Hi Guest", text(home, R.id.tv_mobile));
            assertEquals("Login", text(home, R.id.ivMenuLogout));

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
            assertTrue(home.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareAppOffersTheStoreLinkThroughAChooser() {
        BookingServer server = TestSupport.startServer();
        try {
            SelectJourneyActivity home = home(null);
            home.findViewById(R.id.linearshareapp).performClick();
            Intent chooser = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Choose one", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                    .contains("https://play.google.com/store/apps/details?id=com.galnofen.khuranatravels"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateFromTheMenuShowsEachOutcomeAndSavesTheServersVersion() throws Exception {
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("KhuranaTravelsSession", 0);
        BookingServer server = TestSupport.startServer();
        SelectJourneyActivity home = home(null);
        Dialog dialog = update(home);
        server.stop();
        assertEquals(home.getString(R.string.youusinglatestversion), text(dialog, R.id.txtTitle));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNegative).getVisibility());
        assertEquals(1, saved.getInt("server_version_code", 0));
        dialog.findViewById(R.id.btnPositive).performClick();
        assertFalse(dialog.isShowing());

        server = serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"1\"");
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
        server.stop();

        TestSupport.noServer();
        dialog = update(home);
        assertEquals("You are not connected to Active Network Connection.",
                shadowOf((AlertDialog) dialog).getMessage().toString());
        AlertDialog offline = (AlertDialog) dialog;
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !offline.isShowing());

        server = serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"2\"");
        dialog = update(home);
        server.stop();
        assertEquals(2, saved.getInt("download_type", 0));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNegative).getVisibility());
        dialog.findViewById(R.id.btnPositive).performClick();
        assertOpensStore(home);
        assertTrue(home.isFinishing());
    }

    private static Dialog update(Activity home) {
        home.findViewById(R.id.ivMenuUpdate).performClick();
        return shownDialog();
    }

    @Test
    public void logoutAsksFirstAndClearsTheSessionWhileAGuestGoesStraightToLogin() {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.setUserId(1);
        session.setLoginDetails(true, "Asha Rani", "9876543210", "asha@example.com");
        BookingServer server = TestSupport.startServer();
        try {
            SelectJourneyActivity home = home(null);
            assertEquals("Asha Rani", text(home, R.id.tv_userName));
            assertEquals("9876543210", text(home, R.id.tv_mobile));
            assertEquals("asha@example.com", text(home, R.id.tv_email));
            assertEquals("Logout", text(home, R.id.ivMenuLogout));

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

            SelectJourneyActivity guest = home(null);
            guest.findViewById(R.id.ivMenuLogout).performClick();
            assertOpensLogin(guest);
        } finally {
            server.stop();
        }
    }

    private static void assertOpensLogin(Activity home) {
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), screenOf(login));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitAsksFirstAndLeavesOnlyOnYes() {
        BookingServer server = TestSupport.startServer();
        try {
            SelectJourneyActivity home = home(null);
            home.findViewById(R.id.ivMenuExit).performClick();
            Dialog ask = shownDialog();
            ask.findViewById(R.id.btnNegative).performClick();
            assertFalse(ask.isShowing());
            assertFalse(home.isFinishing());
            home.findViewById(R.id.ivMenuExit).performClick();
            shownDialog().findViewById(R.id.btnPositive).performClick();
            assertTrue(home.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackBusTakesAPnrAndShowsItsTrackingPageOrTheServersMessage() throws Exception {
        BookingServer server = TestSupport.startServer();
        try {
            int pnr = bookedPnr(server);
            SelectJourneyActivity home = home(null);
            home.findViewById(R.id.linear_trackbus).performClick();
            Dialog ask = shownDialog();
            ask.findViewById(R.id.btn_submit).performClick();
            assertTrue(ask.isShowing());
            assertNotNull(((EditText) ask.findViewById(R.id.pnr_number)).getError());
            assertNull(shadowOf(home).getNextStartedActivity());
            ((EditText) ask.findViewById(R.id.pnr_number)).setText(" " + pnr + " ");
            ask.findViewById(R.id.btn_submit).performClick();
            assertFalse(ask.isShowing());
            Intent track = shadowOf(home).getNextStartedActivity();
            assertEquals(TrackMyBusActivity.class.getName(), screenOf(track));

            WebView page = build(TrackMyBusActivity.class, track).findViewById(R.id.wvTrackMyBus);
            TestSupport.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
            assertEquals(server.url().replace("/Service.asmx", "/track?PNRNo=" + pnr),
                    shadowOf(page).getLastLoadedUrl());

            build(TrackMyBusActivity.class, track.putExtra("pnrNo", 4242));
            assertEquals("No booking was found for PNR 4242.",
                    shadowOf((AlertDialog) shownDialog()).getMessage().toString());

            home.findViewById(R.id.linear_trackbus).performClick();
            ask = shownDialog();
            ask.findViewById(R.id.btn_cancel).performClick();
            assertFalse(ask.isShowing());
        } finally {
            server.stop();
        }
    }

    /** Seat 5 of the day express of 20-01-2027 (route 3), blocked, ordered and paid; its PNR. */
    private static int bookedPnr(BookingServer server) throws Exception {
        WebService service = new WebService();
        service.callService("BlockSeatV2", new RequestBuilder().buildBlockSeatRequest(3270120, "2027-01-20",
                "5", 101, 601, "Asha", "30", "F", "9876543210", "asha@example.com"));
        String order = service.callService("Insert_Order", "<Insert_Order><MobileNo>9876543210</MobileNo>"
                + "<PassengerName>Asha</PassengerName><TripRouteID>3270120</TripRouteID>"
                + "<SeatString>5</SeatString><FromCityID>1</FromCityID><ToCityID>6</ToCityID></Insert_Order>");
        String orderNo = service.parseXml(order).getElementsByTagName("OrderNo").item(0).getTextContent();
        server.markPaid(orderNo);
        HttpURLConnection pay = (HttpURLConnection) new URL(
                server.url().replace("/Service.asmx", "/pay?OrderNo=" + orderNo)).openConnection();
        pay.getInputStream().close();
        return Integer.parseInt(pay.getURL().getQuery().replaceAll(".*PNRNo=(\\d+).*", "$1"));
    }

    @Test
    public void qrCodeScreenReadsTheCodeInThePictureOrSaysThereIsNone() throws Exception {
        QrCodeActivity qr = build(QrCodeActivity.class, null);
        qr.findViewById(R.id.btn_scanQr).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        BitMatrix code = new QRCodeWriter().encode("PNR 5200001", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        shadowOf(qr).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals("PNR 5200001", text(qr, R.id.tv_qrResult));

        picture.eraseColor(Color.WHITE);
        shadowOf(qr).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(qr.getString(R.string.qr_not_found), text(qr, R.id.tv_qrResult));
    }
}
