/*
 * Tests the bookings list, tracking, cancellation lookup, and full and partial cancellation
 * against the server from TestSupport.WithServer. book, inherited from WithServer, creates paid
 * bookings and returns their PNRs, onward first. signIn writes the session for the seeded user.
 * Most tests go through confirmScreen: it fills CancellationActivity's lookup form and opens
 * ConfirmCancelActivity with the intent that form starts. ask and yes then step through the
 * screen's confirmDialog, which is replaced by a new dialog at each stage, so the helpers wait for
 * that field to change. Refunds follow 90% of the fare: 865 per onward seat and 545 per return
 * seat.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.EMAIL;
import static com.galnofen.khuranatravels.TestSupport.MOBILE;
import static com.galnofen.khuranatravels.TestSupport.alert;
import static com.galnofen.khuranatravels.TestSupport.block;
import static com.galnofen.khuranatravels.TestSupport.first;
import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My bookings, cancellation and bus tracking against the stand-in, on bookings first paid through
 * the web service.
 */
@RunWith(RobolectricTestRunner.class)
public class CancellationTest extends TestSupport.WithServer {

    /** Amritsar - Delhi Day Express (tracked), Delhi - Amritsar Day Ordinary (not tracked), Jan 2027. */
    static final int ONWARD = 3270120, RETURN = 4270125;

    @Test
    public void myBookingsListsTheUsersTicketsWithTrackAndCancel() throws Exception {
        // Only the onward booking is made, so the list holds a single row.
        String pnr = book(ONWARD, "5,6")[0];
        // The user is signed in only after booking, just before the home screen opens My Bookings.
        signIn();
        Activity home = open(SelectJourneyActivity.class, null);
        home.findViewById(R.id.linearMyBookings).performClick();
        MyBookingActivity bookings = open(MyBookingActivity.class, TestSupport.nextStarted(home));
        ListView list = bookings.findViewById(R.id.lv_myBookings);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built from the adapter rather than read from the ListView, so its buttons can
        // be clicked without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("PNR No: " + pnr, text(row, R.id.tv_pnr));
        assertEquals("Amritsar To Delhi", text(row, R.id.tv_route));
        assertEquals("20-01-2027", text(row, R.id.tv_journeyDate));

        row.findViewById(R.id.btn_track).performClick();
        TrackMyBusActivity track = open(TrackMyBusActivity.class, TestSupport.nextStarted(bookings));
        WebView map = track.findViewById(R.id.wvTrackMyBus);
        TestSupport.waitUntil(() -> shadowOf(map).getLastLoadedUrl() != null);
        assertTrue(shadowOf(map).getLastLoadedUrl().endsWith("/track?PNRNo=" + pnr));

        row.findViewById(R.id.btn_cancel).performClick();
        Intent cancel = TestSupport.nextStarted(bookings);
        // A cancel started from a bookings row marks itself with this tag, while the lookup form
        // uses "CancellationActivity".
        assertEquals("CancellationActivityAuto", cancel.getStringExtra("FromActivity"));
        ConfirmCancelActivity confirm = open(ConfirmCancelActivity.class, cancel);
        assertEquals(pnr, text(confirm, R.id.tv_PNR));
        // For two seats at 865 each, 90% of 1730 is 1557.
        assertEquals("1557 ( 90% )", text(confirm, R.id.tv_refundAmount));
        confirm.findViewById(R.id.ib_menuButton).performClick();
        // The menu button goes back to the bookings list.
        assertEquals(MyBookingActivity.class.getName(), screenOf(TestSupport.nextStarted(confirm)));
    }

    @Test
    public void myBookingsSendsGuestsToSignInAndShowsEmptyListsAndFailures() {
        MyBookingActivity guest = open(MyBookingActivity.class, null);
        // With no session, the screen sends the user to sign in and finishes itself.
        assertEquals(LoginActivity.class.getName(), screenOf(shadowOf(guest).getNextStartedActivity()));
        assertTrue(guest.isFinishing());

        signIn();
        MyBookingActivity empty = open(MyBookingActivity.class, null);
        TextView message = empty.findViewById(R.id.tv_bookingMessage);
        TestSupport.waitUntil(() -> message.getVisibility() == View.VISIBLE);
        // A signed-in user with no bookings sees the message instead of a list.
        assertEquals("You have no bookings yet.", message.getText().toString());

        TestSupport.noServer();
        MyBookingActivity offline = open(MyBookingActivity.class, null);
        assertEquals(InternetErrorActivity.class.getName(), screenOf(TestSupport.nextStarted(offline)));
    }

    @Test
    public void trackingABusWithoutDataShowsTheServersMessage() throws Exception {
        // The return bus is the one without tracking, so the screen shows the server's message and
        // never loads a map.
        book(RETURN, "7");
        signIn();
        MyBookingActivity bookings = open(MyBookingActivity.class, null);
        ListView list = bookings.findViewById(R.id.lv_myBookings);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_track).performClick();
        TrackMyBusActivity track = open(TrackMyBusActivity.class, TestSupport.nextStarted(bookings));
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alert().equals("Live tracking is not available for this bus."));
        assertEquals(null, shadowOf((WebView) track.findViewById(R.id.wvTrackMyBus)).getLastLoadedUrl());
    }

    @Test
    public void cancellationLookupOpensBothLegsAndOneLegCanBeCancelled() throws Exception {
        String[] pnrs = book(ONWARD, "5,6", RETURN, "7,8");
        CancellationActivity lookup = open(CancellationActivity.class, null);
        AutoCompleteTextView from = lookup.findViewById(R.id.actv_SourceCity_Cancel);
        TestSupport.waitUntil(() -> from.getAdapter() != null);
        // The first lookup screen waits for its city list. A second one has its destination list
        // filled at once, which shows the cities are kept after the first load.
        assertEquals(8, from.getAdapter().getCount());
        AutoCompleteTextView cachedTo = open(CancellationActivity.class, null).findViewById(R.id.actv_DestiCity_Cancel);
        assertEquals(8, cachedTo.getAdapter().getCount());
        // Looking up the return PNR still brings back both legs. The onward PNR comes out as PNRNo
        // and the return PNR as r_PNRNo.
        Intent both = lookUp(lookup, pnrs[1], EMAIL);
        assertEquals(2, both.getIntExtra("NojourneyType", 0));
        assertEquals(Integer.parseInt(pnrs[0]), both.getIntExtra("PNRNo", 0));
        assertEquals(Integer.parseInt(pnrs[1]), both.getIntExtra("r_PNRNo", 0));
        assertEquals("CancellationActivity", both.getStringExtra("FromActivity"));
        ConfirmCancelActivity otherForm = open(ConfirmCancelActivity.class,
                new Intent(both).putExtra("journeyDate", "2027/01/20"));
        assertEquals("2027/01/20", text(otherForm, R.id.tv_journeyDate));
        ConfirmCancelActivity confirm = open(ConfirmCancelActivity.class, both);
        assertEquals("20-01-2027", text(confirm, R.id.tv_journeyDate));
        assertEquals("25-01-2027", text(confirm, R.id.r_tv_journeyDate));
        // For the two return seats at 545 each, 90% of 1090 is 981.
        assertEquals("981 ( 90% )", text(confirm, R.id.r_tv_refundAmount));

        confirm.findViewById(R.id.chk_return_trip).performClick();
        // After the return box is clicked, the total covers both legs: 1557 + 981 = 2538.
        assertEquals("2538", text(confirm, R.id.r_tv_refundAmount_total));
        ask(confirm).findViewById(R.id.btnNegative).performClick();
        // Answering no to the dialog leaves the amounts as they were.
        assertEquals("1557 ( 90% )", text(confirm, R.id.tv_refundAmount));
        confirm.findViewById(R.id.chk_onward_trip).performClick();
        // After the onward box is clicked, the onward refund reads 0 and the total only the return
        // leg's 981. Only the return PNR is cancelled below.
        assertEquals("0", text(confirm, R.id.tv_refundAmount));
        assertEquals("981", text(confirm, R.id.r_tv_refundAmount_total));
        Dialog ask = ask(confirm);
        assertEquals("981 ( 90% )", text(confirm, R.id.r_tv_refundAmount));
        ask.findViewById(R.id.btnPositive).performClick();
        TextView result = confirm.findViewById(R.id.tv_Message);
        TestSupport.waitUntil(() -> result.getVisibility() == View.VISIBLE);
        assertTrue(result.getText().toString().endsWith("Ticket Status : PNR " + pnrs[1] + " cancelled."));
    }

    @Test
    public void cancellationLookupRefusalsAndPolicy() throws Exception {
        CancellationActivity lookup = open(CancellationActivity.class, null);
        lookup.findViewById(R.id.btn_CancelDetails).performClick();
        // The PNR is checked first, then the terms box, and only then does the server lookup run.
        assertEquals(lookup.getString(R.string.alrtPNR), alert());
        ((TextView) lookup.findViewById(R.id.et_Pay_PNR)).setText("5299999");
        ((TextView) lookup.findViewById(R.id.et_email)).setText(EMAIL);
        lookup.findViewById(R.id.btn_CancelDetails).performClick();
        assertEquals(lookup.getString(R.string.alrtAcceptTerms), alert());
        ((CheckBox) lookup.findViewById(R.id.chk_Pay_AcceptTerms_cancel)).setChecked(true);
        lookup.findViewById(R.id.btn_CancelDetails).performClick();
        // An unknown PNR gets the server's message and starts no screen.
        TestSupport.waitUntil(() -> alert().equals("No booking was found for this PNR number."));
        assertEquals(null, shadowOf(lookup).getNextStartedActivity());

        Calendar today = Calendar.getInstance();
        CancellationActivity.JourneyDatePickerFragment picker =
                new CancellationActivity.JourneyDatePickerFragment();
        picker.show(lookup.getFragmentManager(), "date");
        shadowOf(Looper.getMainLooper()).idle();
        // A day before today is refused with the invalid-date alert. A later date is written into
        // the form as dd-MM-yyyy.
        picker.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH) - 1);
        assertEquals(lookup.getString(R.string.invalid_date), alert());
        picker.onDateSet(null, 2027, 0, 20);
        assertEquals("20-01-2027", text(lookup, R.id.et_journeyD));

        lookup.findViewById(R.id.btn_cancelpolicy).performClick();
        // The policy page is a WebView held as the first child of this container. It is filled
        // with loaded HTML, not a URL.
        WebView policy = (WebView) ((ViewGroup) lookup.findViewById(R.id.bTextcancel)).getChildAt(0);
        TestSupport.waitUntil(() -> shadowOf(policy).getLastLoadData() != null);
        assertTrue(shadowOf(policy).getLastLoadData().data.contains("Cancellation policy"));
        lookup.findViewById(R.id.btn_cancelpolicy_close).performClick();
        // Closing the policy hides its container and brings back the button that opened it.
        assertEquals(View.GONE, lookup.findViewById(R.id.bTextcancel).getVisibility());
        assertEquals(View.VISIBLE, lookup.findViewById(R.id.btn_cancelpolicy).getVisibility());
    }

    @Test
    public void policyAndLookupRepliesWithoutAStatusAreNotTakenForFailures() throws Exception {
        ConfirmCancelActivity confirm = confirmScreen(book(ONWARD, "5")[0]);
        CancellationActivity lookup = open(CancellationActivity.class, null);
        // From here on, every reply is a nested StatusMessage without a status. Both policy
        // buttons show its text as an alert rather than as a failure.
        replyWith("<StatusMessage><StatusMessage>Service unavailable.</StatusMessage></StatusMessage>");
        // Each wait compares against the alert shown before, so the earlier alert with the same
        // text cannot end it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btn_policy).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && alert().equals("Service unavailable."));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        lookup.findViewById(R.id.btn_cancelpolicy).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first
                && alert().equals("Service unavailable."));

        ((TextView) lookup.findViewById(R.id.et_Pay_PNR)).setText("5200001");
        ((TextView) lookup.findViewById(R.id.et_email)).setText(EMAIL);
        ((CheckBox) lookup.findViewById(R.id.chk_Pay_AcceptTerms_cancel)).setChecked(true);
        lookup.findViewById(R.id.btn_CancelDetails).performClick();
        // A lookup answered this way hides its progress dialog and starts no screen.
        TestSupport.waitUntil(() -> !lookup.progressDialog.isShowing());
        assertEquals(null, shadowOf(lookup).getNextStartedActivity());
    }

    @Test
    public void fullCancellationRefundsByThePolicyAndFreesTheSeats() throws Exception {
        String pnr = book(ONWARD, "5,6")[0];
        ConfirmCancelActivity confirm = confirmScreen(pnr);
        assertEquals("Asha Verma - " + MOBILE, text(confirm, R.id.tv_Pax));
        assertEquals("1557 ( 90% )", text(confirm, R.id.tv_refundAmount));
        confirm.findViewById(R.id.btn_confirmCancel).performClick();
        // Confirm without the terms box checked only shows this alert.
        assertEquals(confirm.getString(R.string.alrtAcceptTerms), alert());
        Dialog ask = ask(confirm);
        assertEquals(confirm.getString(R.string.cancelticket), text(ask, R.id.txtTitle));
        // The refund line is unchanged while the yes/no dialog is open.
        assertEquals("1557 ( 90% )", text(confirm, R.id.tv_refundAmount));
        ask.findViewById(R.id.btnPositive).performClick();
        TextView result = confirm.findViewById(R.id.tv_Message);
        TestSupport.waitUntil(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("Refund Status : Rs 1557.00 will be refunded to your original payment mode within 7 "
                + "working days.  \n\n Ticket Status : PNR " + pnr + " cancelled.",
                result.getText().toString());
        // Once cancelled, the confirm button is hidden, so the same PNR cannot be cancelled twice
        // from this screen.
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_confirmCancel).getVisibility());
        // Blocking the same two seats again succeeds. This shows the cancellation freed them on
        // the server.
        assertEquals("1", first(block(ONWARD, "5,6", ""), "Status"));
        // Back after a cancellation goes to the home screen, not to the lookup form.
        confirm.onBackPressed();
        assertEquals(SelectJourneyActivity.class.getName(),
                screenOf(shadowOf(confirm).getNextStartedActivity()));
    }

    @Test
    public void fullCancellationShowsRefusalsAndLostConnections() throws Exception {
        String pnr = book(ONWARD, "5")[0];
        ConfirmCancelActivity confirm = confirmScreen(pnr);
        // A one-seat booking hides the partial-cancel box.
        assertEquals(View.GONE, confirm.findViewById(R.id.chk_Partial_Cancel).getVisibility());
        Dialog ask = ask(confirm);
        // The ticket is cancelled between the dialog opening and yes being pressed. The screen
        // then shows the server's already-cancelled message.
        cancelElsewhere(pnr);
        ask.findViewById(R.id.btnPositive).performClick();
        TextView result = confirm.findViewById(R.id.tv_Message);
        TestSupport.waitUntil(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("PNR " + pnr + " is already cancelled.", result.getText().toString());

        ConfirmCancelActivity offline = confirmScreen(book(ONWARD, "9")[0]);
        // The server goes away after the confirm screen has loaded, so only the cancel call finds
        // no connection.
        TestSupport.noServer();
        ((CheckBox) offline.findViewById(R.id.chk_Pay_AcceptTerms_Confirm)).setChecked(true);
        offline.findViewById(R.id.btn_confirmCancel).performClick();
        assertEquals(InternetErrorActivity.class.getName(), screenOf(TestSupport.nextStarted(offline)));
    }

    @Test
    public void partialCancellationCancelsTheChosenSeatsOfEachLeg() throws Exception {
        String[] pnrs = book(ONWARD, "5,6", RETURN, "7,8");
        ConfirmCancelActivity confirm = confirmScreen(pnrs[0]);
        ViewGroup onward = partial(confirm);
        ViewGroup back = confirm.findViewById(R.id.llHorizontalul_r);
        assertEquals(2, onward.getChildCount());
        assertEquals(2, back.getChildCount());
        // btnload with no seat checked only shows the at-least-one-seat alert.
        confirm.findViewById(R.id.btnload).performClick();
        assertEquals(confirm.getString(R.string.Pleaseselectatleastseat), alert());
        // Seat 5 of the onward leg and seat 8 of the return leg are chosen.
        seat(onward, 0).setChecked(true);
        seat(back, 1).setChecked(true);
        confirm.findViewById(R.id.btnload).performClick();
        // The wait ends when the total shows 1269, which is 778.50 + 490.50. That is 90% of one
        // 865 seat and 90% of one 545 seat.
        TestSupport.waitUntil(() -> text(confirm, R.id.r_tv_refundAmount_total).equals("1269"));
        assertEquals("778.50( 90% )", text(confirm, R.id.tv_refundAmount));
        assertEquals("490.50( 90% )", text(confirm, R.id.r_tv_refundAmount));

        Dialog done = yes(confirm, ask(confirm));
        // The test expects each leg to get a new PNR in turn after the last one issued: onward
        // next + 1, then return next + 2.
        int next = Integer.parseInt(pnrs[1]);
        assertEquals("Onward Journey \nSeat 5 cancelled from PNR " + pnrs[0] + ".\nRefund Amount :778.50\n"
                + "New PNR No:" + (next + 1) + "\n\nReturn Journey \nSeat 8 cancelled from PNR " + pnrs[1]
                + ".\nRefund Amount :490.50\nNew PNR No:" + (next + 2), text(done, R.id.txtTitle));
        assertEquals("View Ticket", text(done, R.id.btnPositive));
        done.findViewById(R.id.btnPositive).performClick();
        assertEquals(TicketPrintActivity.class.getName(),
                screenOf(shadowOf(confirm).getNextStartedActivity()));
        // View Ticket opens the onward leg's new PNR.
        assertTrue(new SessionStore(confirm).getTicketUrl().endsWith("/ticket?PNRNo=" + (next + 1)));
    }

    @Test
    public void partialCancellationWithoutATicketLeftOrWithAFailedLegOrTurnedOff() throws Exception {
        ConfirmCancelActivity one = confirmScreen(book(ONWARD, "5,6")[0]);
        ViewGroup seats = partial(one);
        seat(seats, 0).setChecked(true);
        seat(seats, 1).setChecked(true);
        Dialog done = yes(one, ask(one));
        // With no seat left on the booking, the result offers Ok, which goes home instead of
        // opening a ticket.
        assertEquals("Ok", text(done, R.id.btnPositive));
        done.findViewById(R.id.btnPositive).performClick();
        assertEquals(SelectJourneyActivity.class.getName(), screenOf(shadowOf(one).getNextStartedActivity()));

        String[] pnrs = book(ONWARD, "9,10", RETURN, "7,8");
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // With the thirteenth flag set to 0, the partial-cancel box is hidden even on a two-seat
        // booking. The next line sets all flags back to 1.
        session.setActivityFlags("1,1,1,1,1,1,1,1,1,1,1,1,0,1,1,1,1".split(","));
        assertEquals(View.GONE, confirmScreen(pnrs[0]).findViewById(R.id.chk_Partial_Cancel).getVisibility());
        session.setActivityFlags("1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1".split(","));
        ConfirmCancelActivity both = confirmScreen(pnrs[0]);
        seat(partial(both), 0).setChecked(true);
        seat((ViewGroup) both.findViewById(R.id.llHorizontalul_r), 0).setChecked(true);
        Dialog ask = ask(both);
        // The return leg is cancelled after the dialog opens. Only the onward seat is cancelled,
        // and the message names the return PNR.
        cancelElsewhere(pnrs[1]);
        done = yes(both, ask);
        assertEquals("Only the onward seats chosen are cancelled. PNR " + pnrs[1] + " is already cancelled.",
                text(done, R.id.txtTitle));
    }

    // ---- helpers ----

    /** The confirm screen as CancellationActivity opens it for the PNR. */
    ConfirmCancelActivity confirmScreen(String pnr) {
        // The booking's cities are typed into the form for every lookup.
        return open(ConfirmCancelActivity.class, lookUp(open(CancellationActivity.class, null), pnr, EMAIL));
    }

    /** Ticks partial cancel and returns the onward seat list. */
    static ViewGroup partial(ConfirmCancelActivity confirm) {
        // Clicking the box fills the onward list, and the return list too on a round trip.
        confirm.findViewById(R.id.chk_Partial_Cancel).performClick();
        return confirm.findViewById(R.id.llHorizontalul);
    }

    static CheckBox seat(ViewGroup list, int i) {
        // Each row is a group whose first child is the seat's checkbox.
        return (CheckBox) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
    }

    /** Accepts the terms, confirms and returns the yes/no dialog. */
    static Dialog ask(ConfirmCancelActivity confirm) {
        ((CheckBox) confirm.findViewById(R.id.chk_Pay_AcceptTerms_Confirm)).setChecked(true);
        confirm.findViewById(R.id.btn_confirmCancel).performClick();
        // confirmDialog holds the yes/no dialog once the terms are checked. Without the box
        // checked, only an alert appears and this wait would not end.
        TestSupport.waitUntil(() -> confirm.confirmDialog != null && confirm.confirmDialog.isShowing());
        return confirm.confirmDialog;
    }

    /** Answers yes and returns the result dialog. */
    static Dialog yes(ConfirmCancelActivity confirm, Dialog ask) {
        ask.findViewById(R.id.btnPositive).performClick();
        // The wait ends only when confirmDialog has been replaced by a different showing dialog,
        // which is the result of the cancel call.
        TestSupport.waitUntil(() -> confirm.confirmDialog != ask && confirm.confirmDialog.isShowing());
        return confirm.confirmDialog;
    }

    /** Fills the lookup form for the PNR and email and returns the intent it starts. */
    static Intent lookUp(CancellationActivity lookup, String pnr, String email) {
        ((TextView) lookup.findViewById(R.id.et_Pay_PNR)).setText(pnr);
        ((TextView) lookup.findViewById(R.id.et_email)).setText(email);
        ((TextView) lookup.findViewById(R.id.actv_SourceCity_Cancel)).setText("Amritsar");
        ((TextView) lookup.findViewById(R.id.actv_DestiCity_Cancel)).setText("Delhi");
        ((CheckBox) lookup.findViewById(R.id.chk_Pay_AcceptTerms_cancel)).setChecked(true);
        // The terms box is checked last, so the click passes every check on the form.
        lookup.findViewById(R.id.btn_CancelDetails).performClick();
        return TestSupport.nextStarted(lookup);
    }

    /** The ticket cancelled meanwhile from another device. */
    static void cancelElsewhere(String pnr) {
        // The service is called directly, with the PNR and the shared EMAIL, bypassing the
        // screens. Later cancels of that PNR then find it already cancelled.
        new WebService().callService("ConfirmCancellation",
                new RequestBuilder().buildConfirmCancellationRequest("", "", pnr, EMAIL, "", ""));
    }

    /** The session LoginActivity leaves after the seeded user signs in. */
    void signIn() {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // The user id is set too, since the signed-in name, mobile and email alone are only part
        // of the session.
        session.setLoginDetails(true, "Asha Verma", MOBILE, EMAIL);
        session.setUserId(1001);
    }
}
