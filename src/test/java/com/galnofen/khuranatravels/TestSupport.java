package com.galnofen.khuranatravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import bookingstub.BookingServer;

import com.sun.net.httpserver.HttpServer;

/** Starts the stand-in server for a test, lets the screens' requests finish, and the steps tests share. */
public final class TestSupport {

    /** The seeded customer who books in the tests. */
    static final String MOBILE = "9876500001", EMAIL = "asha.verma@example.com";

    private TestSupport() {
    }

    /** Base of the tests that use the stand-in: a fresh one for each test, stopped after it. */
    public abstract static class WithServer {

        protected BookingServer server;
        private HttpServer replying;

        @Before
        public void startStandIn() {
            server = startServer();
        }

        @After
        public void stopStandIn() {
            server.stop();
            if (replying != null) {
                replying.stop(0);
            }
        }

        /** Points the app at a server of the test's own that answers every operation with the text. */
        protected void replyWith(String result) throws Exception {
            replying = serve(("<Result>" + result + "</Result>").getBytes(StandardCharsets.UTF_8));
            System.setProperty("webservice.url",
                    "http://127.0.0.1:" + replying.getAddress().getPort() + "/Service.asmx");
        }

        /** Swaps the stand-in for one whose data file is the usual one with the pattern replaced. */
        protected void serverWith(String pattern, String replacement) throws Exception {
            String data = Files.readString(Paths.get("stubs/server/booking-data.xml"));
            assertTrue(Pattern.compile(pattern).matcher(data).find());
            Path file = Files.createTempFile("booking-data", ".xml");
            file.toFile().deleteOnExit();
            Files.writeString(file, data.replaceAll(pattern, replacement));
            System.setProperty("booking.data", file.toString());
            try {
                BookingServer next = startServer();
                server.stop();
                server = next;
            } finally {
                System.clearProperty("booking.data");
            }
        }

        /**
         * Blocks, orders, pays and settles seats as the booking screens and the gateway do; legs are
         * pairs of route id and seats. Returns the PNR of each leg.
         */
        protected String[] book(Object... legs) throws Exception {
            Object[] values = new Object[9 + 50 * (legs.length / 2)];
            Arrays.fill(values, "");
            values[3] = EMAIL;
            values[4] = MOBILE;
            values[5] = "Asha Verma";
            for (int i = 0; i < legs.length; i += 2) {
                assertEquals("1", first(block((Integer) legs[i], (String) legs[i + 1], "F"), "Status"));
                values[9 + 25 * i + 15] = legs[i + 1];
                values[9 + 25 * i + 16] = legs[i];
            }
            RequestBuilder requests = new RequestBuilder();
            String order = new WebService().callService("Insert_Order", legs.length > 2
                    ? requests.buildInsertOrderReturnTrip(values) : requests.buildInsertOrder(values));
            server.markPaid(first(order, "OrderNo"));
            URLConnection page = new URL(first(order, "PGURL")).openConnection();
            page.getInputStream().close();
            List<String> pnrs = new ArrayList<String>();
            Matcher m = Pattern.compile("PNRNo=(\\d+)").matcher(page.getURL().getQuery());
            while (m.find()) {
                pnrs.add(m.group(1));
            }
            return pnrs.toArray(new String[0]);
        }
    }

    /** A fresh stand-in on a free port; the app's WebService is pointed at it. */
    public static BookingServer startServer() {
        BookingServer server = BookingServer.start(0);
        System.setProperty("webservice.url", server.url());
        return server;
    }

    /** Points the app at a port where nothing listens. */
    public static void noServer() {
        System.setProperty("webservice.url", "http://127.0.0.1:9/Service.asmx");
    }

    /** Runs the main looper until the condition holds (the screens' tasks post their results). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A throwaway web server on this machine answering every request with the body. */
    static HttpServer serve(byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The screen built, started and resumed with the intent (null: the plain one). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that the intent names, built as Android starts it. */
    static Activity open(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The home screen once its source cities are loaded. */
    static SelectJourneyActivity openHome(Intent intent) {
        SelectJourneyActivity home = open(SelectJourneyActivity.class, intent);
        AutoCompleteTextView source = home.findViewById(R.id.actv_SourceCity);
        waitUntil(() -> source.getAdapter() != null && source.getAdapter().getCount() > 0);
        return home;
    }

    /** The intent that Find Buses sends. */
    static Intent search(String from, int fromId, String to, int toId, String dates) {
        return new Intent(RuntimeEnvironment.getApplication(), AvailableRoutesActivity.class)
                .putExtra("Source", from).putExtra("SourceId", fromId + "").putExtra("Destination", to)
                .putExtra("DestinationId", toId + "").putExtra("OnwardDate", dates);
    }

    static AvailableRoutesActivity openRoutes(Intent intent) {
        AvailableRoutesActivity routes = open(AvailableRoutesActivity.class, intent);
        waitUntil(() -> !routes.loadingDialog.isShowing());
        return routes;
    }

    /** Taps the bus at the position and returns the seat map's intent. */
    static Intent pickBus(AvailableRoutesActivity routes, int position) {
        ListView list = routes.findViewById(R.id.li_AvailableRoots);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent seats = shadowOf(routes).getNextStartedActivity();
        assertEquals(SeatArrangementActivity.class.getName(), screenOf(seats));
        return seats;
    }

    /** The seeded customer's app holds the seats (BlockSeatV2); the reply. */
    static String block(int routeId, String seats, String genders) {
        return new WebService().callService("BlockSeatV2", new RequestBuilder().buildBlockSeatRequest(routeId,
                "", seats, 0, 0, "Asha Verma", "30", genders, MOBILE, EMAIL));
    }

    /** The text of the first element of the reply with the tag. */
    static String first(String xml, String tag) {
        return new WebService().parseXml(xml).getElementsByTagName(tag).item(0).getTextContent();
    }

    /** The dialog that a screen shows next, once any progress dialog has given way to it. */
    static Dialog shownDialog() {
        Dialog[] shown = new Dialog[1];
        waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null
                && shown[0].isShowing() && !(shown[0] instanceof ProgressDialog));
        return shown[0];
    }

    /** The message of the latest alert. */
    static String alert() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }
}
