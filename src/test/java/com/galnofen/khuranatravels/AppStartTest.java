/*
 * Launches the app as Android would and walks from the splash screen to the home screen. It
 * resolves the launcher intent from the package manager, opens the splash activity, then opens
 * whichever intent the splash starts next. If an offer dialog is showing it is closed first, and
 * then the test checks the home screen's title and its source-city list.
 */
package com.galnofen.khuranatravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README: the run command): the stand-in server, then the launcher activity as
 * Android resolves it, each screen it opens in turn, and what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport.WithServer {

    @Test
    public void startsAtTheSplashAndReachesTheHomeScreenWithItsCities() {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the launcher activity from the manifest. The test
        // does not name SplashScreen itself, so a change to the launcher entry fails the
        // instanceof check below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        assertTrue(splash instanceof SplashScreen);

        // The home screen is whatever intent the splash started, so any screen the splash inserts
        // first fails the SelectJourneyActivity check.
        Activity home = start(TestSupport.nextStarted(splash));
        assertTrue(home instanceof SelectJourneyActivity);
        String title = TestSupport.text(home, R.id.txtTitle_Base);
        System.out.println("Reached " + home.getClass().getSimpleName() + ": " + title);

        // The offer dialog may not appear, so both null and a hidden dialog are allowed. A shown
        // one is closed before the city field is read.
        Dialog offer = ShadowDialog.getLatestDialog();
        if (offer != null && offer.isShowing()) {
            System.out.println("Offer popup shown; closing it.");
            offer.findViewById(R.id.btnClose).performClick();
        }
        AutoCompleteTextView source = home.findViewById(R.id.actv_SourceCity);
        // The city adapter is filled after the screen opens, so the test waits for at least one
        // item rather than reading an empty or null adapter.
        TestSupport.waitUntil(() -> source.getAdapter() != null && source.getAdapter().getCount() > 0);
        List<String> cities = TestSupport.items(source.getAdapter());
        System.out.println("Source cities (" + cities.size() + "): " + String.join(", ", cities));

        assertEquals(app.getString(R.string.searchBusesTitle), title);
        assertEquals(8, cities.size());
        assertTrue(cities.contains("Amritsar"));
    }

    /**
     * The intent must name a component, or getComponent() returns null here. The launch intent and
     * the started intents both carry one.
     */
    private static Activity start(Intent intent) {
        System.out.println("Starting " + intent.getComponent().getShortClassName());
        return TestSupport.open(intent);
    }
}
