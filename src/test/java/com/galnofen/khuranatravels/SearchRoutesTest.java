/*
 * Drives the route list screen from a search intent and checks what it shows and what each server
 * call carried. lastRequest reads the newest recorded GetAvailableRoutes_STax request, so each
 * reload can be checked by its from id, to id and day. row renders one adapter row into the "name
 * timing" text the assertions compare. The first test covers a one-way list and moving by day. The
 * second sets the session trip type by hand to walk the return leg and its discard button.
 */
package com.galnofen.khuranatravels;

import static com.galnofen.khuranatravels.TestSupport.openRoutes;
import static com.galnofen.khuranatravels.TestSupport.pickBus;
import static com.galnofen.khuranatravels.TestSupport.screenOf;
import static com.galnofen.khuranatravels.TestSupport.search;
import static com.galnofen.khuranatravels.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galnofen.khuranatravels.data.BusBookingStore;
import com.galnofen.khuranatravels.data.PendingBookingStore;
import com.galnofen.khuranatravels.data.SessionStore;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route list (AvailableRoutesActivity) that Find Buses opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchRoutesTest extends TestSupport.WithServer {

    @Test
    public void listsTheBusesMovesByDayAndOpensTheSeatMapOfThePick() {
        // The search carries an onward date, then a comma and no return date. The request that
        // follows sends the ids 1 and 6, not the city names.
        AvailableRoutesActivity routes = openRoutes(search("Amritsar", 1, "Delhi", 6, "20-01-2027,"));
        assertEquals("1 6 20-01-2027", lastRequest());
        ListView list = routes.findViewById(R.id.li_AvailableRoots);
        assertEquals(2, list.getAdapter().getCount());
        // IsSameDay is 1 for the day bus only: it arrives on the day it leaves, the night bus a day later.
        assertEquals("Buses marked * arrive on 20-01-2027; the others arrive on 21-01-2027", text(routes, R.id.tv_RouteName1));
        assertEquals("Amritsar - Delhi Night Sleeper 09:00 PM \u2192 05:00 AM (Delhi)", row(list, 0));
        assertEquals("Amritsar - Delhi Day Express 07:00 AM \u2192 03:00 PM (Delhi) *", row(list, 1));

        // Each arrow click sends a new request, so waiting for the recorded count to reach 2, then
        // 3, shows that the reload has reached the server before lastRequest reads it. The new day
        // is also written to the session.
        routes.findViewById(R.id.imgNextDate).performClick();
        TestSupport.waitUntil(() -> server.requests("GetAvailableRoutes_STax").size() == 2);
        assertEquals("1 6 21-01-2027", lastRequest());
        assertEquals("21-01-2027", new SessionStore(routes).getJourneyDate());
        routes.findViewById(R.id.imgPrevDate).performClick();
        TestSupport.waitUntil(() -> server.requests("GetAvailableRoutes_STax").size() == 3);
        assertEquals("1 6 20-01-2027", lastRequest());
        // Waiting for the loading dialog to close makes sure the third reply has refilled the list
        // before a row is picked.
        TestSupport.waitUntil(() -> !routes.loadingDialog.isShowing());

        // Picking row 1, the day bus, writes its route id into both the booking store and the
        // session. The seat-map intent carries BUSTYPE 1.
        Intent seats = pickBus(routes, 1);
        assertEquals(1, seats.getIntExtra("BUSTYPE", 0));
        BusBookingStore onward = new BusBookingStore(routes);
        assertEquals(routes.routeIds[1], onward.getRouteId());
        assertEquals("Amritsar - Delhi Day Express", onward.getRouteName());
        assertEquals(routes.routeIds[1], new SessionStore(routes).getRouteId());
    }

    @Test
    public void theReturnLegListsTheWayBackAndDiscardGoesOnWithTheOnwardLeg() {
        // Giving a return date sets the session trip type to 1.
        AvailableRoutesActivity onwardList = openRoutes(search("Amritsar", 1, "Delhi", 6, "20-01-2027,25-01-2027"));
        SessionStore session = new SessionStore(onwardList);
        assertEquals(1, session.getTripType());
        pickBus(onwardList, 0);
        int onwardRoute = new BusBookingStore(onwardList).getRouteId();

        // As the seat map leaves the session once the onward seats are chosen.
        session.setTripType(2);
        // With trip type 2 the screen needs no extras. It reads the session and asks for the
        // reversed pair, id 6 then id 1, on the return day.
        AvailableRoutesActivity back = openRoutes(new Intent());
        assertEquals("6 1 25-01-2027", lastRequest());
        assertEquals(View.VISIBLE, back.findViewById(R.id.btn_discardReturnTripAvail).getVisibility());
        // Back on the return list undoes the switch and sets trip type 1 again.
        back.onBackPressed();
        assertEquals(1, session.getTripType());

        session.setTripType(2);
        AvailableRoutesActivity returnList = openRoutes(new Intent());
        // A return pick is saved in PendingBookingStore, while BusBookingStore keeps the onward
        // route, so the two legs are stored apart.
        pickBus(returnList, 0);
        assertEquals(returnList.routeIds[0], new PendingBookingStore(returnList).getRouteId());
        assertEquals(onwardRoute, new BusBookingStore(returnList).getRouteId());
        // Discard drops the return leg: trip type becomes 0, payment opens for the onward leg
        // alone, and the list finishes.
        returnList.findViewById(R.id.btn_discardReturnTripAvail).performClick();
        assertEquals(PaymentSelectionActivity.class.getName(),
                screenOf(shadowOf(returnList).getNextStartedActivity()));
        assertEquals(0, session.getTripType());
        assertTrue(returnList.isFinishing());
    }

    /**
     * Needs at least one recorded request, since it reads the entry at index size minus one.
     */
    String lastRequest() {
        List<Map<String, String>> requests = server.requests("GetAvailableRoutes_STax");
        Map<String, String> last = requests.get(requests.size() - 1);
        return last.get("FromID") + " " + last.get("ToID") + " " + last.get("JourneyDate");
    }

    /**
     * Passing null as the convert view makes the adapter build a fresh row, so the text does not
     * depend on a layout pass of the list.
     */
    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tv_routeName) + " " + text(row, R.id.tv_timing);
    }
}
