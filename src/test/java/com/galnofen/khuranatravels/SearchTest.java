/*
 * Drives the home search form: picking cities from drop-downs, choosing dates in the pickers,
 * swapping, and starting the route list. It also covers the background fetches, recent searches,
 * offer popup and banners the form runs. The home field holds the activity a test opened. pick,
 * openPicker, setDate, findBuses and assertAlert all act on it, so a test must open home before it
 * calls them. Alerts are read through Robolectric's latest-dialog shadows and closed with their
 * positive button, so the next check finds a fresh one.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.openHome;
import static com.galnofen.khuranatravels.TestSupport.openRoutes;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.search;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.Banner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The search form, its background fetches, the recent searches and the offers, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport.WithServer {

    /**
     * Each test assigns this, and each reopening replaces it, so the helpers always act on the
     * newest screen.
     */
    SelectJourneyActivity home;

    @Test
    public void picksCitiesAndDatesSwapsAndOpensTheRouteList() {
        home = openHome(new Intent());
        AutoCompleteTextView destination = home.findViewById(R.id.actv_DestiCity);
        pick(R.id.actv_SourceCity, "Amritsar");
        // The destination list fills only after the source pick fetches
        // GetDestinationsBasedOnSource, so its adapter stays null until that reply arrives.
        TestSupport.waitUntil(() -> destination.getAdapter() != null);
        // destinationNames keeps a prompt string at index 0, ahead of the five city names from the
        // reply.
        assertEquals(Arrays.asList(home.getString(R.string.SelectDestinationCity), "Jalandhar", "Ludhiana",
                "Ambala", "Karnal", "Delhi"), Arrays.asList(home.destinationNames));

        // Typed, not picked from the list: the destination has no id yet.
        destination.setText("Delhi");
        // A destination that was typed but not picked has no id. The form shows an alert instead
        // of starting a screen, so findBuses returns null.
        assertNull(findBuses());
        assertAlert(R.string.invalid_destination);
        pick(R.id.actv_DestiCity, "Delhi");
        setDate(R.id.rl_calender, 20);
        setDate(R.id.rl_calender_r, 25);
        Intent search = findBuses();
        assertEquals(AvailableRoutesActivity.class.getName(), screenOf(search));
        // The extras carry both names and ids. The two dates travel together in OnwardDate, joined
        // by a comma.
        assertEquals("Amritsar 1 Delhi 6 20-01-2027,25-01-2027", extras(search));

        // Swap exchanges the two fields and fetches destinations again for the new source, which
        // is why the second recorded request has SourceID 6. The dates stay as they were.
        home.findViewById(R.id.ib_swap).performClick();
        TestSupport.waitUntil(() -> destination.getText().toString().equals("Amritsar"));
        assertEquals("6", server.requests("GetDestinationsBasedOnSource").get(1).get("SourceID"));
        assertEquals("Delhi 6 Amritsar 1 20-01-2027,25-01-2027", extras(findBuses()));
    }

    @Test
    public void refusesUnknownCitiesPastDatesAndAReturnBeforeTheOnwardDate() {
        home = openHome(new Intent());
        ((TextView) home.findViewById(R.id.actv_SourceCity)).setText("Amritsar");
        // Text typed into the source field without a pick leaves its id unset, so the search is
        // refused with invalid_source.
        assertNull(findBuses());
        assertAlert(R.string.invalid_source);

        // Day 1 of the current month is a past date only when today is later than the 1st, so the
        // branch is skipped on the first day of a month.
        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.DAY_OF_MONTH) > 1) {
            // The listener is looked up by its fragment tag and handed the day directly. This gets
            // round any lower limit the picker itself sets.
            DatePickerDialog picker = openPicker(R.id.rl_calender);
            ((DatePickerDialog.OnDateSetListener) home.getFragmentManager().findFragmentByTag("Onward date"))
                    .onDateSet(picker.getDatePicker(), today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
            assertAlert(R.string.invalid_date);
            picker.dismiss();
        }

        setDate(R.id.rl_calender, 20);
        setDate(R.id.rl_calender_r, 25);
        // Moving the onward date past the chosen return date keeps the new onward date, clears the
        // return date and raises the alert.
        setDate(R.id.rl_calender, 28);
        assertAlert(R.string.OnwardJourneyDateshouldbelessthanReturnJourneyDate);
        assertEquals("28-01-2027", text(home, R.id.txtSelJourneyDate));
        assertEquals("", text(home, R.id.txtSelJourneyDate_r));

        // The return picker starts at the onward date; a listener handed an earlier day still refuses it.
        DatePickerDialog picker = openPicker(R.id.rl_calender_r);
        ((DatePickerDialog.OnDateSetListener) home.getFragmentManager().findFragmentByTag("Return date"))
                .onDateSet(picker.getDatePicker(), 2027, 0, 15);
        // The refused day leaves the return field empty.
        assertAlert(R.string.OnwardJourneyDateshouldbelessthanReturnJourneyDate);
        assertEquals("", text(home, R.id.txtSelJourneyDate_r));
    }

    @Test
    public void fetchesTheSeatColoursOnceAndSendsTheSavedPushToken() {
        // A second DatabaseHelper on the same application reads the tables the home screen writes.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        home = openHome(new Intent());
        // The seat colours arrive from a GetApplicationExtraSettings fetch. The count of one such
        // request later on shows that reopening home does not fetch them again.
        TestSupport.waitUntil(() -> db.getSeatColors().size() == 1);
        assertEquals("#8BC34A", db.getSeatColors().get(0).available);
        // With no saved token, no FCMNotification request is sent.
        assertEquals(0, server.requests("FCMNotification").size());

        new SessionStore(home).saveToken("token-42");
        // Reopening home after a token is saved sends that token once. Settings and sources each
        // stay at one request across both openings.
        home = openHome(new Intent());
        TestSupport.waitUntil(() -> server.requests("FCMNotification").size() == 1);
        assertEquals("token-42", server.requests("FCMNotification").get(0).get("Token"));
        assertEquals(1, server.requests("GetApplicationExtraSettings").size());
        assertEquals(1, server.requests("GetSources_B2CV2").size());
    }

    @Test
    public void withoutTheServerTheSearchAndTheRouteListOpenTheErrorScreen() {
        // With no server reachable, both screens hand off to InternetErrorActivity. The home
        // screen names itself in the caller extra.
        TestSupport.noServer();
        home = open(SelectJourneyActivity.class, null);
        Intent error = TestSupport.nextStarted(home);
        assertEquals(InternetErrorActivity.class.getName(), screenOf(error));
        assertEquals("SelectJourneyActivity", error.getStringExtra("caller"));

        AvailableRoutesActivity routes = open(AvailableRoutesActivity.class,
                search("Amritsar", 1, "Delhi", 6, "20-01-2027,"));
        assertEquals(InternetErrorActivity.class.getName(), screenOf(TestSupport.nextStarted(routes)));
        // The route list also closes its loading dialog when the fetch fails.
        assertFalse(routes.loadingDialog.isShowing());
    }

    @Test
    public void savesSearchesThatListBusesAndAPickRefillsTheForm() {
        // With nothing saved, the recent list shows the EmptySearch alert and finishes at once.
        Activity_RecentSearchList empty = open(Activity_RecentSearchList.class, null);
        assertAlertText(empty.getString(R.string.EmptySearch));
        assertTrue(empty.isFinishing());

        // The search to id 8 lists no buses and shows tv_noRoute. The recent list later holds only
        // one row, so a search that lists no buses is not saved.
        AvailableRoutesActivity none = openRoutes(search("Amritsar", 1, "Pathankot", 8, "20-01-2027,"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_noRoute).getVisibility());
        openRoutes(search("Amritsar", 1, "Delhi", 6, "20-01-2027,"));
        home = openHome(new Intent());
        home.findViewById(R.id.btn_recent).performClick();
        Activity_RecentSearchList recent = open(Activity_RecentSearchList.class,
                shadowOf(home).getNextStartedActivity());
        assertEquals(1, recent.listView.getAdapter().getCount());
        // A null convert view makes the adapter build the row afresh.
        View row = recent.listView.getAdapter().getView(0, null, recent.listView);
        assertEquals("Amritsar \u2192 Delhi", text(row, R.id.tv_recentRoute));
        // Tapping a row starts home with the saved search. The home opened from that intent
        // refills both fields, ids included.
        row.performClick();

        home = openHome(TestSupport.nextStarted(recent));
        assertEquals("Amritsar", text(home, R.id.actv_SourceCity));
        assertEquals("Delhi", text(home, R.id.actv_DestiCity));
        // Only the first 18 characters are compared, which are the names and ids "Amritsar 1 Delhi
        // 6". The dates the refill leaves are not checked.
        assertEquals("Amritsar 1 Delhi 6", extras(findBuses()).substring(0, 18));
    }

    @Test
    public void theOfferPopupShowsOnceAndTheHomeBannerRotates() {
        // Home is opened with the intent the splash starts, which is the path on which the offer
        // popup appears here.
        SplashScreen splash = open(SplashScreen.class, null);
        Intent toHome = TestSupport.nextStarted(splash);
        home = open(SelectJourneyActivity.class, toHome);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(0xFFFB8C00, colour(offer.findViewById(R.id.btnimgdis)));
        AutoCompleteTextView source = home.findViewById(R.id.actv_SourceCity);
        // The source list is empty while the popup is up. After it closes, the sources load, eight
        // entries with the prompt.
        assertNull(source.getAdapter());
        offer.findViewById(R.id.btnClose).performClick();
        assertFalse(offer.isShowing());
        TestSupport.waitUntil(() -> source.getAdapter() != null && source.getAdapter().getCount() == 8);
        // Closing the popup records the dismissal in the session, which is why the reopen at the
        // end adds no dialog.
        assertTrue(new SessionStore(home).isDiscountDismissed());

        // The stored home banners 5 and 6 are drawn in their own colours.
        ImageView banner = home.findViewById(R.id.imgBottomBanner);
        assertEquals(0xFF8E24AA, colour(banner));
        // Six seconds of main-looper time move the bottom banner from the first stored home banner
        // to the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0xFF00897B, colour(banner));

        // The count of shown dialogs taken before the reopen must still hold after it.
        int shown = ShadowDialog.getShownDialogs().size();
        home = openHome(toHome);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theBannerScreenSlidesThroughTheStoredBanners() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Each banner's duration string sets how long it stays. Duration "2" moves the pager to
        // item 1 after two seconds. Duration "3" brings it back to item 0 three seconds later, so
        // the slides wrap around.
        db.insertSplashScreens(Arrays.asList(banner("1", "2"), banner("2", "3")));
        Activity_Banner screen = open(Activity_Banner.class, null);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, pager.getCurrentItem());
    }

    static int colour(ImageView view) {
        // Samples pixel (1,1) of the drawn bitmap and treats it as the colour of the whole image.
        // It needs the drawable to be a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    /**
     * Only id, type and duration are set; the banner screen times each slide by the duration.
     */
    static Banner banner(String id, String duration) {
        Banner banner = new Banner();
        banner.id = id;
        banner.type = "1";
        banner.duration = duration;
        return banner;
    }

    /** Picks the name from the field's drop-down list, as a tap on it does. */
    void pick(int field, String name) {
        // Scans the adapter for the exact name. A name missing from the list runs past the end and
        // fails in getItem. The drop-down is then shown and the found position clicked, so the
        // field's item-click listener runs as it would for a tap.
        AutoCompleteTextView input = home.findViewById(field);
        ListAdapter adapter = input.getAdapter();
        int i = 0;
        while (!name.equals(adapter.getItem(i))) {
            i++;
        }
        input.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(i);
    }

    DatePickerDialog openPicker(int view) {
        home.findViewById(view).performClick();
        // The picker opens through a dialog fragment and may not show at once, so this waits for a
        // showing DatePickerDialog.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a day of January 2027 in the picker that the view opens. */
    void setDate(int view, int day) {
        DatePickerDialog picker = openPicker(view);
        // Month index 0 is January, following Calendar numbering.
        picker.updateDate(2027, 0, day);
        // The positive button hands the date to the screen's listener, the same path a user's OK
        // takes.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !picker.isShowing());
    }

    Intent findBuses() {
        home.findViewById(R.id.btn_FindBuses).performClick();
        // Null when the click started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    static String extras(Intent search) {
        // Joins the five extras with spaces, so one string comparison checks all of them.
        return search.getStringExtra("Source") + " " + search.getStringExtra("SourceId") + " "
                + search.getStringExtra("Destination") + " " + search.getStringExtra("DestinationId") + " "
                + search.getStringExtra("OnwardDate");
    }

    void assertAlert(int message) {
        assertAlertText(home.getString(message));
    }

    /**
     * Static so that tests without a home screen can use it. Clicking the positive button closes
     * the alert, so the next check finds a new one.
     */
    static void assertAlertText(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
