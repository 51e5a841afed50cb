/*
 * Drives a booking through the screens against the server from TestSupport.WithServer, one
 * scenario per test. The screens are the route list, the seat map, payment, the payment page and
 * the ticket. A test usually chains the helpers at the bottom: routes searches, pickRoute opens a
 * bus row's seat map, payment taps seats and continues, fillIn enters passengers, and confirm or
 * payNow accepts the terms and answers the fare summary. Assertions read the activities' views,
 * the session and booking stores, and the requests the server recorded by method name. Helpers
 * that wait do so until a view or dialog reaches a given state, so the step order inside each
 * helper matters.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.alert;
import static com.galnofen.khuranatravels.TestSupport.block;
import static com.galnofen.khuranatravels.TestSupport.open;
import static com.galnofen.khuranatravels.TestSupport.openRoutes;
import static com.galnofen.khuranatravels.TestSupport.pickBus;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.search;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.khuranatravels.data.BusBookingStore;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Seats, payment and the ticket: from the route list (opened with the search form's extras) through
 * the seat map, the payment screen and the payment page to the ticket, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest extends TestSupport.WithServer {

    /**
     * The same date twice in the search extras means one-way. The round-trip test passes two
     * different dates instead.
     */
    private static final String ONE_WAY = "10-01-2027,10-01-2027";
    /**
     * These are row positions in the route list handed to pickBus, not route ids.
     */
    private static final int SLEEPER = 0, SEATER = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void seatMapShowsBothDecksTheLegendAndSeatsTakenEarlier() {
        open(SelectJourneyActivity.class, null);
        DatabaseHelper db = new DatabaseHelper(app);
        // The seat-map colours are asserted below. The test therefore waits until the home screen
        // has written seat colours to the database before opening a seat map, and closes its own
        // helper at once.
        TestSupport.waitUntil(() -> db.getSeatColors().size() > 0);
        db.close();
        // The seats are blocked before the seat map opens, so its first layout reply already marks
        // L2 and L5 as taken, one with F and one with M.
        block(1270110, "L2,L5", "F,M");

        SeatArrangementActivity seats = pickRoute(routes(ONE_WAY), SLEEPER);
        // The first seat-layout request carries the route id of the sleeper row, the same route
        // that was blocked above.
        assertEquals("1270110", server.requests("GetSeatArrangementDetails_STax").get(0).get("RouteID"));
        assertEquals("Amritsar To Delhi", text(seats, R.id.tv_FromTo));
        assertEquals(Color.parseColor("#8BC34A"), ((GradientDrawable) seats.findViewById(R.id.viewAvailable)
                .getBackground()).getColors()[0]);
        // The two taken seats get different colour filters, depending on the gender letter each
        // was blocked with, and neither can be tapped.
        assertEquals(filter("#EC407A"), colour(seat(seats, "L2")));
        assertEquals(filter("#9E9E9E"), colour(seat(seats, "L5")));
        assertFalse(seat(seats, "L2").isEnabled() || seat(seats, "L5").isEnabled());
        assertTrue(seat(seats, "L3").isEnabled());
        // A free seat's label ends with its fare, 1185 here. That is the per-seat amount the later
        // sleeper totals are built from.
        assertTrue(seat(seats, "L3").getText().toString().endsWith("₹1185"));

        View lower = seats.findViewById(R.id.li_Arrangement), upper = seats.findViewById(R.id.li_UpLower);
        // The upper deck starts hidden. The two deck buttons each show one deck and hide the
        // other.
        assertEquals(View.GONE, upper.getVisibility());
        seats.findViewById(R.id.btn_upper).performClick();
        assertEquals(View.VISIBLE, upper.getVisibility());
        assertEquals(View.GONE, lower.getVisibility());
        seats.findViewById(R.id.btn_lower).performClick();
        assertEquals(View.VISIBLE, lower.getVisibility());

        AvailableRoutesActivity routes = routes(ONE_WAY);
        // With the server gone, opening a seat map starts the internet-error screen instead of
        // showing seats.
        TestSupport.noServer();
        SeatArrangementActivity offline = open(SeatArrangementActivity.class, pickBus(routes, SLEEPER));
        assertEquals(InternetErrorActivity.class.getName(), screenOf(TestSupport.nextStarted(offline)));
    }

    @Test
    public void aBusWithOnlyUpperBerthsShowsTheUpperDeck() throws Exception {
        // The pattern, replaced by nothing, removes the lower-berth deck from the layout reply.
        // The seat map then hides its lower-deck button and opens on the upper deck.
        serverWith("(?s)<deck berth=\"LB\" category=\"1\" span=\"row\">.*?</deck>", "");
        SeatArrangementActivity seats = pickRoute(routes(ONE_WAY), SLEEPER);
        assertEquals(View.GONE, seats.findViewById(R.id.btn_lower).getVisibility());
        assertEquals(View.VISIBLE, seats.findViewById(R.id.li_UpLower).getVisibility());
        tap(seats, "U3");
        assertTrue(seat(seats, "U3").isSelected());
        seats.findViewById(R.id.btn_ViewSeatSelection).performClick();
        assertTrue(alert().contains("U3 - UB"));
    }

    @Test
    public void seatsAreChosenWithTheirGenderAndContinueGoesToPayment() {
        // The session flags are set before the seat map opens. All are 1 except the fourteenth.
        new SessionStore(app).setActivityFlags("1,1,1,1,1,1,1,1,1,1,1,1,1,0,1,1,1".split(","));
        SeatArrangementActivity seats = pickRoute(routes(ONE_WAY), SLEEPER);
        tap(seats, "L3");
        // Each new seat asks for a gender first. The summary below shows that L3 and L6 both end
        // up Female.
        assertTrue(alert().startsWith("Set Gender For Seat No: L3"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        tap(seats, "L6");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Tapping a selected seat again opens the deselect-or-change prompt instead of the gender
        // prompt.
        tap(seats, "L6");
        assertTrue(alert().startsWith(app.getString(R.string.DeselectorChangeGenderForSeatNo) + "L6"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        tap(seats, "L9");
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(seats, "L9");
        // The negative button of the second prompt deselects L9, so the summary lists only two
        // seats.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(seat(seats, "L9").isSelected());

        seats.findViewById(R.id.ivBoardingPoint).performClick();
        // Before any boarding point is chosen, the info icon only asks for one.
        assertEquals(app.getString(R.string.SelectBoardingPoint), alert());
        // Boarding index 2 and dropping index 1 are chosen. Index 2 is later stored as pickup id
        // 102.
        points(seats, 2, 1);
        seats.findViewById(R.id.ivBoardingPoint).performClick();
        assertEquals("Place : Golden Gate Bypass\n\nTime : 09:20 PM", alert());
        seats.findViewById(R.id.ivDropPoint).performClick();
        assertTrue(alert().startsWith("Place : Kashmere Gate ISBT"));
        seats.findViewById(R.id.btn_ViewSeatSelection).performClick();
        // The total is the two sleeper seats, 2 × 1185.0 = 2370.0.
        assertTrue(alert().contains("L3 - LB - Female - 1185.0\nL6 - LB - Female - 1185.0\n\n"
                + "Total Fare : 2370.0\n\nBoarding Point : Golden Gate Bypass"));

        seats.findViewById(R.id.btn_Continue).performClick();
        assertEquals(PaymentSelectionActivity.class.getName(), screenOf(TestSupport.nextStarted(seats)));
        BusBookingStore onward = new BusBookingStore(app);
        // The stored seat details join the seat and gender pairs with '|'.
        assertEquals("L3,F|L6,F", onward.getSeatDetails());
        assertEquals(102, onward.getPickupId());
    }

    @Test
    public void continueRefusesNoSeatNoBoardingPointAndAnEleventhSeat() throws Exception {
        SeatArrangementActivity seats = pickRoute(routes(ONE_WAY), SEATER);
        seats.findViewById(R.id.btn_Continue).performClick();
        // Continue checks for a seat first, then for a boarding point.
        assertEquals(app.getString(R.string.Pleaseselectatleastseat), alert());
        // Ten taps are accepted. The eleventh is refused with the ten-seat alert and is left
        // unselected.
        for (int i = 1; i <= 11; i++) {
            tap(seats, String.valueOf(i));
        }
        assertEquals(app.getString(R.string.YoucannotselectmorethanTenSeats), alert());
        assertFalse(seat(seats, "11").isSelected());
        seats.findViewById(R.id.btn_Continue).performClick();
        assertEquals(app.getString(R.string.SelectBoardingPoint), alert());
        // No payment screen is started after any of the refusals.
        assertNull(shadowOf(seats).getNextStartedActivity());

        // With points 101 and 102 stripped from the reply, no boarding point can be picked.
        // Continue then keeps asking for one even with a seat chosen.
        serverWith("<point id=\"10[12]\"[^>]*/>", "");
        SeatArrangementActivity noPoints = pickRoute(routes(ONE_WAY), SEATER);
        tap(noPoints, "5");
        noPoints.findViewById(R.id.btn_Continue).performClick();
        assertEquals(app.getString(R.string.SelectBoardingPoint), alert());
    }

    @Test
    public void payNowNeedsTheTermsThenBlocksTheSeatsAndPlacesTheOrder() {
        PaymentSelectionActivity pay = payment(pickRoute(routes(ONE_WAY), SEATER), "5", "6");
        // Two seater seats at 865.0 each give 1730.0 before the passenger details are in.
        assertEquals("1730.0", text(pay, R.id.tv_Pay_Amount));
        fillIn(pay);
        // After fillIn, the server fills in the discount, the tax and a lower payable. No coupon
        // was typed, yet the order below carries FIRSTRIDE.
        assertEquals("1574.0", text(pay, R.id.tv_Pay_Amount));
        assertEquals("150.0", text(pay, R.id.tv_discount_amount_rs));
        assertEquals("76.38", text(pay, R.id.tv_servicetax_amount_rs));

        pay.btnPayNow.performClick();
        // Pay Now without the terms box checked only shows this alert.
        assertEquals(app.getString(R.string.PleaseAcceptTerms), alert());
        Intent gateway = payNow(pay);
        assertTrue(gateway.getStringExtra("RedirectURL").endsWith("/pay?OrderNo=810001"));
        assertEquals("810001", gateway.getStringExtra("EcommerceOrderId"));
        // Exactly one block request is sent. Seats, names and ages are comma-joined in seat order.
        Map<String, String> block = only(server.requests("BlockSeatV2"));
        assertEquals("5,6", block.get("SeatNames"));
        assertEquals("Ravi Kumar,Meena Kumar", block.get("PassengerNames"));
        assertEquals("34,31", block.get("PassengerAges"));
        Map<String, String> order = only(server.requests("Insert_Order"));
        assertEquals("FIRSTRIDE", order.get("CouponCode"));
        assertEquals("1574.0", order.get("TotalPayable"));
        // Fare details join one entry per seat with '*'.
        assertEquals("5,F,865.0,1,0*6,F,865.0,1,0", order.get("FareDetails"));
    }

    @Test
    public void aTypedCouponIsAppliedAndAWrongOneGetsItsMessage() {
        PaymentSelectionActivity pay = payment(pickRoute(routes(ONE_WAY), SEATER), "5", "6");
        fillIn(pay);
        pay.findViewById(R.id.btn_redeem).performClick();
        // An unknown code only gets the server's message in the custom dialog. dialogText closes
        // that dialog so the next wait sees a new one.
        redeem(pay, "BOGUS");
        assertEquals("Coupon code BOGUS is not valid.", dialogText());
        // The code is typed in lower case, but the message and the order both carry it in upper
        // case, and it replaces the earlier coupon.
        redeem(pay, "weekend5");
        assertEquals("Coupon WEEKEND5 applied: you save Rs 82.38.", dialogText());
        assertEquals("82.38", text(pay, R.id.tv_discount_amount_rs));
        assertEquals("1644.0", text(pay, R.id.tv_Pay_Amount));

        payNow(pay);
        assertEquals("WEEKEND5", only(server.requests("Insert_Order")).get("CouponCode"));
        assertEquals("1644.0", only(server.requests("Insert_Order")).get("TotalPayable"));
    }

    @Test
    public void aRoundTripBlocksBothLegsAndDiscardReturnGoesOnOneWay() {
        // Two different dates make the search a round trip. Continue on the onward seat map then
        // opens the return route list instead of payment.
        SeatArrangementActivity onward = pickRoute(routes("10-01-2027,12-01-2027"), SLEEPER);
        tap(onward, "L3");
        points(onward, 1, 1);
        onward.findViewById(R.id.btn_Continue).performClick();
        SeatArrangementActivity ret = pickRoute(openRoutes(TestSupport.nextStarted(onward)), SLEEPER);
        // The return leg runs the cities the other way round and offers a button to drop its
        // seats.
        assertEquals("Delhi To Amritsar", text(ret, R.id.tv_FromTo));
        assertEquals(View.VISIBLE, ret.findViewById(R.id.btn_discardReturnTripSeat).getVisibility());
        PaymentSelectionActivity pay = payment(ret, "L8");
        // The payable covers both legs: L3 at 1185 plus L8 at 1185 is 2370.0.
        assertEquals("2370.0", text(pay, R.id.tv_Pay_Amount));

        fillIn(pay);
        Intent gateway = payNow(pay);
        // The round trip is flagged with 2. The block requests come onward first, then return, one
        // per leg.
        assertEquals(2, gateway.getIntExtra("IsReturnTrip", 0));
        List<Map<String, String>> blocks = server.requests("BlockSeatV2");
        assertEquals("1270110 L3 2270112 L8", blocks.get(0).get("RouteID") + " " + blocks.get(0).get("SeatNames")
                + " " + blocks.get(1).get("RouteID") + " " + blocks.get(1).get("SeatNames"));
        assertEquals("2270112", only(server.requests("Insert_Order")).get("ReturnTripRouteID"));

        // Discarding the return trip starts a fresh payment screen with only the onward seat,
        // 1185.0, and no discard button.
        pay.findViewById(R.id.btn_discardReturnTrip).performClick();
        PaymentSelectionActivity oneWay = open(PaymentSelectionActivity.class, TestSupport.nextStarted(pay));
        assertEquals("1185.0", text(oneWay, R.id.tv_Pay_Amount));
        assertEquals(View.GONE, oneWay.findViewById(R.id.btn_discardReturnTrip).getVisibility());
    }

    @Test
    public void aSeatTakenMeanwhileIsReportedAndNoConnectionOpensTheErrorScreen() {
        PaymentSelectionActivity pay = payment(pickRoute(routes(ONE_WAY), SEATER), "5");
        fillIn(pay);
        // The seat is blocked after it was chosen and the details filled. The confirm step
        // therefore meets a seat that is taken meanwhile.
        block(3270110, "5", "M");
        confirm(pay);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
        assertEquals("Seat 5 is already booked. Please choose another seat.", dialogText());
        // When blocking fails, no order is inserted.
        assertTrue(server.requests("Insert_Order").isEmpty());

        TestSupport.noServer();
        // The terms box is still checked from confirm, so Pay Now goes straight to the network.
        // Without a server it opens the error screen, naming this screen as the caller.
        pay.btnPayNow.performClick();
        Intent error = TestSupport.nextStarted(pay);
        assertEquals(InternetErrorActivity.class.getName(), screenOf(error));
        assertEquals("PaymentSelectionActivity", error.getStringExtra("caller"));
    }

    @Test
    public void anUnpaidOrderIsRefusedAndFreesItsSeats() {
        Intent gateway = order("5");
        PayCCAvenueActivity page = open(PayCCAvenueActivity.class, gateway);
        // The order was never marked paid. The payment page therefore reports a failure, and its
        // OK button goes back to the home screen.
        TestSupport.waitUntil(() -> app.getString(R.string.payment_failed).equals(alert()));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SelectJourneyActivity.class.getName(), screenOf(TestSupport.nextStarted(page)));
        // A fresh seat map shows seat 5 free again after the failed payment.
        assertTrue(seat(pickRoute(routes(ONE_WAY), SEATER), "5").isEnabled());
    }

    @Test
    public void aPaidOrderOpensItsTicket() {
        Intent gateway = order("5");
        // Marking the order paid before the page opens makes it start the ticket screen, with the
        // ticket address stored in the session.
        server.markPaid(gateway.getStringExtra("EcommerceOrderId"));
        PayCCAvenueActivity page = open(PayCCAvenueActivity.class, gateway);
        Intent ticket = TestSupport.nextStarted(page);
        String url = new SessionStore(app).getTicketUrl();
        assertTrue(url.endsWith("/ticket?PNRNo=5200001"));
        TicketPrintActivity print = open(TicketPrintActivity.class, ticket);
        assertEquals(url, shadowOf((WebView) print.findViewById(R.id.web_ticket)).getLastLoadedUrl());
        // After a paid order, the seat stays taken on a fresh seat map.
        assertFalse(seat(pickRoute(routes(ONE_WAY), SEATER), "5").isEnabled());
    }

    // ---- steps ----

    private static AvailableRoutesActivity routes(String dates) {
        // Every test searches the same pair of cities. Only the dates change between one-way and
        // round trip.
        return openRoutes(search("Amritsar", 1, "Delhi", 6, dates));
    }

    private static SeatArrangementActivity pickRoute(AvailableRoutesActivity routes, int row) {
        SeatArrangementActivity seats = open(SeatArrangementActivity.class, pickBus(routes, row));
        // Continue becomes visible once the seat layout has loaded. Waiting on it keeps seat()
        // from scanning empty decks.
        TestSupport.waitUntil(() -> seats.findViewById(R.id.btn_Continue).getVisibility() == View.VISIBLE);
        return seats;
    }

    private static Button seat(SeatArrangementActivity seats, String no) {
        // Both decks are scanned because a seat may sit on either one.
        for (int deck : new int[]{R.id.li_Arrangement, R.id.li_UpLower}) {
            ViewGroup layout = seats.findViewById(deck);
            for (int i = 0; i < layout.getChildCount(); i++) {
                Button seat = (Button) layout.getChildAt(i);
                // The match includes the newline after the number, so seat "1" does not match "11"
                // or "10".
                if (seat.getText().toString().startsWith(no + "\n")) {
                    return seat;
                }
            }
        }
        // An unknown seat number fails the test here instead of returning null.
        throw new AssertionError("no seat " + no);
    }

    private static void tap(SeatArrangementActivity seats, String no) {
        seat(seats, no).performClick();
    }

    private static void points(SeatArrangementActivity seats, int boarding, int dropping) {
        ((Spinner) seats.findViewById(R.id.sp_BoardingPoint)).setSelection(boarding);
        ((Spinner) seats.findViewById(R.id.sp_DropingPoint)).setSelection(dropping);
        // Idling the main looper runs the spinners' selection callbacks before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the seats, picks the first boarding and dropping points and continues to payment. */
    private static PaymentSelectionActivity payment(SeatArrangementActivity seats, String... numbers) {
        for (String no : numbers) {
            tap(seats, no);
        }
        points(seats, 1, 1);
        seats.findViewById(R.id.btn_Continue).performClick();
        return open(PaymentSelectionActivity.class, TestSupport.nextStarted(seats));
    }

    /** Passengers, email, then the phone, whose tenth digit fetches the fare. */
    private static void fillIn(PaymentSelectionActivity pay) {
        // Only two people are listed, so fillIn supports at most two seats per leg. More name
        // fields would run past the array.
        String[][] people = {{"Ravi Kumar", "34"}, {"Meena Kumar", "31"}};
        for (int i = 0; i < pay.onwardNameFields.length; i++) {
            pay.onwardNameFields[i].setText(people[i][0]);
            pay.onwardAgeFields[i].setText(people[i][1]);
        }
        // The return fields are null on a one-way payment, which skips this loop.
        for (int i = 0; pay.returnNameFields != null && i < pay.returnNameFields.length; i++) {
            pay.returnNameFields[i].setText(people[i][0]);
            pay.returnAgeFields[i].setText(people[i][1]);
        }
        ((TextView) pay.findViewById(R.id.et_Pay_EmailID)).setText("ravi@example.com");
        ((TextView) pay.findViewById(R.id.et_Pay_PhoneNo)).setText("9812345678");
        // The phone is typed last. The wait lasts until the fare request it triggers has finished
        // and Pay Now is enabled.
        TestSupport.waitUntil(() -> pay.btnPayNow.isEnabled() && !pay.progressDialog.isShowing());
    }

    private static void redeem(PaymentSelectionActivity pay, String code) {
        // The count of shown dialogs is taken first, so the wait only ends on a dialog opened by
        // this redeem.
        int before = ShadowDialog.getShownDialogs().size();
        pay.etCouponCode.setText(code);
        pay.btnRedeemCode.performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getShownDialogs().size() > before
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null);
    }

    private static Intent payNow(PaymentSelectionActivity pay) {
        confirm(pay);
        return TestSupport.nextStarted(pay);
    }

    /** Accepts the terms, presses Pay Now and then Pay Now in the fare summary. */
    private static void confirm(PaymentSelectionActivity pay) {
        ((CheckBox) pay.findViewById(R.id.chk_Pay_AcceptTerms)).setChecked(true);
        // Other alerts may show first. The wait therefore looks for the dialog whose positive
        // button reads "Pay Now".
        pay.btnPayNow.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Pay Now".contentEquals(ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** A one-way order for the seats, up to the payment page's intent. */
    private Intent order(String... seats) {
        // This always books on the seater row one-way, with fillIn's passengers.
        PaymentSelectionActivity pay = payment(pickRoute(routes(ONE_WAY), SEATER), seats);
        fillIn(pay);
        return payNow(pay);
    }

    private static PorterDuffColorFilter filter(String colour) {
        // Expected colours are built as SRC_IN filters, the same kind the seat backgrounds carry,
        // so the filters can be compared directly.
        return new PorterDuffColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_IN);
    }

    private static ColorFilter colour(Button seat) {
        // The seat colour sits on the first layer of the button's background.
        return ((LayerDrawable) seat.getBackground()).getDrawable(0).getColorFilter();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets any work the button posted run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = text(dialog, R.id.txtTitle);
        // The dialog is closed after its text is read, so a later wait sees only newer dialogs.
        dialog.findViewById(R.id.btnPositive).performClick();
        return text;
    }

    private static Map<String, String> only(List<Map<String, String>> requests) {
        // This fails if the method was called zero times or more than once.
        assertEquals(1, requests.size());
        return requests.get(0);
    }
}
