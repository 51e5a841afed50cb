/*
 * Drives the splash screen and its no-connection, disabled and crash screens under Robolectric
 * against a fresh local booking server for each test, which serverWith rebuilds from the data file
 * with one pattern replaced to change the reported version or activity flags. Each test opens a
 * screen with open, waits with nextStarted or shownDialog for the intent or dialog the screen's
 * background work produces, and checks where it routes, what it caches in the app database or
 * session, and which flags a restart carries.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.Banner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The splash (version check, update offers, banners, routing), the no-connection and crash screens. */
@RunWith(RobolectricTestRunner.class)
public class StartMenuTest extends TestSupport.WithServer {

    /**
     * serverWith treats this as a regex, but digits and commas match literally; "0" +
     * FLAGS.substring(1) is the same list with only the first flag turned to 0.
     */
    static final String FLAGS = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1";
    /**
     * Replacing this with VersionCode 2 makes the server report a newer build, so the splash shows
     * the update dialog; AppDownloadType 1 keeps the dialog's negative button and 2 hides it, as
     * the first test checks.
     */
    static final String VERSION = "VersionCode=\"1\" AppDownloadType=\"1\"";

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so a later read sees only
     * what was started after the store.
     */
    static void assertOpensStore(Activity activity) {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galnofen.khuranatravels", store.getDataString());
    }

    /**
     * Lists ids in the order the database returns them, and closes the helper so it holds no open
     * database between tests.
     */
    private static List<String> storedBannerIds() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<String>();
        for (Banner banner : db.getCachedJourneys()) {
            ids.add(banner.id);
        }
        db.close();
        return ids;
    }

    @Test
    public void newerVersionOffersTheUpdateThenStoresTodaysBannersAndOpensHome() throws Exception {
        serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"1\"");
        SplashScreen splash = open(SplashScreen.class, null);
        Dialog offer = shownDialog();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.btnNegative).getVisibility());
        // Accepting the optional update opens the store and finishes the splash without routing
        // any further.
        offer.findViewById(R.id.btnPositive).performClick();
        assertOpensStore(splash);
        assertTrue(splash.isFinishing());

        // A new splash is needed because the first is finishing; declining the update here
        // continues to home.
        splash = open(SplashScreen.class, null);
        shownDialog().findViewById(R.id.btnNegative).performClick();
        assertEquals(SelectJourneyActivity.class.getName(), screenOf(TestSupport.nextStarted(splash)));
        // List.equals compares order too, so only these four banners, in this order, may be
        // cached.
        assertEquals(List.of("1", "3", "5", "6"), storedBannerIds());

        // The forced update leaves the positive button as the only way forward.
        serverWith(VERSION, "VersionCode=\"2\" AppDownloadType=\"2\"");
        splash = open(SplashScreen.class, null);
        Dialog forced = shownDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btnNegative).getVisibility());
        forced.findViewById(R.id.btnPositive).performClick();
        assertOpensStore(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void appTurnedOffByFlagZeroOpensTheDisabledScreenWithoutStoringBanners() throws Exception {
        serverWith(FLAGS, "0" + FLAGS.substring(1));
        SplashScreen splash = open(SplashScreen.class, null);
        Intent next = TestSupport.nextStarted(splash);
        assertEquals(DisabledActivity.class.getName(), screenOf(next));
        // The "Activity" extra names the screen that found the app turned off.
        assertEquals("SplashScreen", next.getStringExtra("Activity"));
        // Nothing is cached, so the turned-off check routes before any banners are saved.
        assertTrue(storedBannerIds().isEmpty());
        DisabledActivity disabled = open(DisabledActivity.class, next);
        // Back on the disabled screen finishes it rather than returning to the splash.
        disabled.onBackPressed();
        assertTrue(disabled.isFinishing());
    }

    @Test
    public void aShortActivityListLeavesTheStoredFlagsAtTheSplashAndTheSignIn() throws Exception {
        // The list is only three flags long and starts with 0, yet the splash still goes home and
        // the session afterwards still holds the full FLAGS value.
        serverWith(FLAGS, "0,1,1");
        SplashScreen splash = open(SplashScreen.class, null);
        assertEquals(SelectJourneyActivity.class.getName(), screenOf(TestSupport.nextStarted(splash)));
        LoginActivity login = open(LoginActivity.class, null);
        // Sign-in shows a progress dialog while its request runs; the session is read only after
        // that dialog closes.
        TestSupport.waitUntil(() -> !login.progressDialog.isShowing());
        assertEquals(FLAGS, new SessionStore(RuntimeEnvironment.getApplication()).getActivityFlags());
    }

    @Test
    public void noConnectionOpensTheErrorScreenWhoseRetryAndBackGoWhereTheCallerSays() {
        // Port 9 has no listener, so the splash's request fails at once.
        TestSupport.noServer();
        SplashScreen splash = open(SplashScreen.class, null);
        Intent error = TestSupport.nextStarted(splash);
        assertEquals(InternetErrorActivity.class.getName(), screenOf(error));
        assertEquals("SplashScreen", error.getStringExtra("caller"));
        // The splash stays alive when the error screen opens.
        assertFalse(splash.isFinishing());

        InternetErrorActivity screen = open(InternetErrorActivity.class, error);
        assertEquals(screen.getString(R.string.networkConnection),
                TestSupport.text(screen, R.id.tv_ErrorMsg));
        screen.findViewById(R.id.btn_Retry).performClick();
        assertRestartsSplash(screen);
        // Reopened with the same intent because the previous screen is already finishing.
        screen = open(InternetErrorActivity.class, error);
        screen.onBackPressed();
        assertRestartsSplash(screen);

        // With no server, the tracking screen for this PNR also fails; unlike the splash, it
        // finishes itself and its error intent names it as caller.
        TrackMyBusActivity track = open(TrackMyBusActivity.class, new Intent().putExtra("pnrNo", 5200001));
        Intent trackError = TestSupport.nextStarted(track);
        assertEquals("TrackMyBusActivity", trackError.getStringExtra("caller"));
        assertTrue(track.isFinishing());
        screen = open(InternetErrorActivity.class, trackError);
        screen.onBackPressed();
        // For this caller, back on the error screen starts nothing and only finishes it.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        // Clearing the active network only now leaves the earlier retries with a connection; from
        // here on, retry stays on screen, starts nothing and shows the connection message as a
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen = open(InternetErrorActivity.class, error);
        screen.findViewById(R.id.btn_Retry).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.networkConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashIsReportedToTheServerAndTheAppRestartsAtTheSplash() {
        // The default handler is JVM-wide; it is saved here and restored in finally so later tests
        // don't keep the handler that this test invokes.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // A known ANDROID_ID lets the report be checked for it in both AndroidID and
            // DeviceInfo.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            SplashScreen splash = open(SplashScreen.class, null);
            // Consumes the splash's normal routing intent so that the read below finds the crash
            // report screen.
            TestSupport.nextStarted(splash);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("seat <L5> & fare lost"));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            Intent report = shadowOf(splash).getNextStartedActivity();
            assertEquals(ExceptionHandlerActivity.class.getName(), screenOf(report));

            ExceptionHandlerActivity screen = open(ExceptionHandlerActivity.class, report);
            // The report is sent in the background; exactly one insertException request must
            // arrive before its fields are read.
            TestSupport.waitUntil(() -> server.requests("insertException").size() == 1);
            Map<String, String> sent = server.requests("insertException").get(0);
            assertEquals("Splash Activity", sent.get("ActivityName"));
            assertEquals("1.0", sent.get("VersionName"));
            // Nobody signed in during this test, so the user name is Guest.
            assertEquals("Guest", sent.get("UserName"));
            assertEquals("a1b2c3d4e5f60718", sent.get("AndroidID"));
            assertTrue(sent.get("StackTrace").contains("IllegalStateException: seat <L5> & fare lost"));
            assertTrue(sent.get("DeviceInfo").contains("a1b2c3d4e5f60718"));
            assertFalse(sent.get("DNTReport").isEmpty());

            screen.findViewById(R.id.btn_Retry).performClick();
            assertRestartsSplash(screen);
            screen = open(ExceptionHandlerActivity.class, report);
            screen.onBackPressed();
            assertRestartsSplash(screen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Masking with both flags checks that each is set and ignores any other flags on the restart
     * intent.
     */
    private static void assertRestartsSplash(Activity screen) {
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), screenOf(restart));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(screen.isFinishing());
    }
}
