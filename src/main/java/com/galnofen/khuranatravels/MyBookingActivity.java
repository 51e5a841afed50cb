/*
 * Lists the signed-in user's bookings, fetched from the web service as XML. onCreate sends a guest
 * to LoginActivity; otherwise it shows a blocking progress dialog and starts MyBookingTask, whose
 * onPostExecute fills the shared bookings list and attaches a BookingAdapter. Each row's Track and
 * Cancel buttons read fields back out of that row's XML element through value, intValue and
 * doubleValue. They pass those fields as extras to TrackMyBusActivity or ConfirmCancelActivity.
 * Back always returns to a fresh SelectJourneyActivity.
 */
package com.galnofen.khuranatravels;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The signed-in user's bookings, each with Track and Cancel. A guest is sent to sign in.
 */
public class MyBookingActivity extends BaseActivity {

    ListView bookingList;
    TextView bookingMessage;
    ProgressDialog progressDialog;
    SessionStore sessionStore;
    RequestBuilder requestBuilder = new RequestBuilder();
    WebService webService = new WebService();
    /**
     * One XML element per booking, in the order the response lists them; the adapter and the
     * button listeners all read from this list.
     */
    List<Element> bookings = new ArrayList<Element>();
    /**
     * Journey dates come from the service as yyyy-MM-dd and are shown as dd-MM-yyyy.
     */
    SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    String tag = "MyBookingActivity";

    /** The text of the first child named tagName, or "" when it is absent. */
    String value(Element e, String tagName) {
        // getElementsByTagName searches all descendants, not only direct children, so the first
        // match in document order is returned.
        NodeList nodes = e.getElementsByTagName(tagName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    /**
     * Parses a field as an int after trimming spaces; a missing field ("") or text that is not a
     * whole number, such as "12.5", yields 0.
     */
    int intValue(Element e, String tagName) {
        try {
            return Integer.parseInt(value(e, tagName).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Works like intValue for decimals: " 350.5 " gives 350.5, and missing or bad text gives 0.
     */
    double doubleValue(Element e, String tagName) {
        try {
            return Double.parseDouble(value(e, tagName).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to whatever screen opened this one; the task is cleared and the
        // journey search becomes its only screen.
        Intent intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // The slide animation is applied after finish, and any exception it throws is ignored.
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_booking);
        // Installed as the handler for uncaught exceptions on every thread of the process, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));

        ImageButton backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        backButton.setOnClickListener(new BackClickListener(this));
        TextView title = (TextView) findViewById(R.id.txtTitle_Base);
        title.setText(R.string.menu_my_bookings);
        title.setBackgroundColor(getResources().getColor(R.color.dateColor));
        bookingList = (ListView) findViewById(R.id.lv_myBookings);
        bookingMessage = (TextView) findViewById(R.id.tv_bookingMessage);

        sessionStore = new SessionStore(this);
        // Checked before the dialog and the request, so a guest never triggers the call; the
        // return stops the rest of onCreate after finish.
        if (!sessionStore.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Dialog failures are swallowed so that the request below is still sent.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
        // The first argument is the service method name and the second the request body built from
        // the stored user id; both reach webService.callService.
        new MyBookingTask().execute("GetMyBookings",
                requestBuilder.buildMyBookingsRequest(sessionStore.getUserId()));
    }

    /**
     * Runs the service call off the main thread and binds the result back on it.
     */
    public class MyBookingTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return webService.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            // An empty response is taken as a network failure; the error screen opens on top, and
            // this screen stays beneath it with no list attached.
            if (result.equals("")) {
                startActivity(new Intent(MyBookingActivity.this, InternetErrorActivity.class));
                return;
            }
            Document doc = webService.parseXml(result);
            NodeList nodes = doc.getElementsByTagName("MyBookings");
            // Cleared first so that a repeated run does not duplicate rows.
            bookings.clear();
            for (int i = 0; i < nodes.getLength(); i++) {
                bookings.add((Element) nodes.item(i));
            }
            NodeList status = doc.getElementsByTagName("StatusMessage");
            // When a status block has Status "0", the text of its nested StatusMessage element is
            // shown above the list; the list is still attached afterwards, even if empty.
            if (status.getLength() > 0 && value((Element) status.item(0), "Status").equals("0")) {
                bookingMessage.setText(value((Element) status.item(0), "StatusMessage"));
                bookingMessage.setVisibility(View.VISIBLE);
            }
            // A new adapter is set each time, reading the bookings list as it now stands.
            bookingList.setAdapter(new BookingAdapter());
        }
    }

    public class BookingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bookings.size();
        }

        @Override
        public Object getItem(int position) {
            return bookings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every field and both listeners are set again below,
            // so nothing from its previous booking remains.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mybooking_item, parent, false);
            Element booking = bookings.get(position);
            String date = value(booking, "JourneyDate");
            try {
                // A date that does not parse as yyyy-MM-dd is shown as received.
                date = displayDateFormat.format(apiDateFormat.parse(date));
            } catch (Exception e) {
            }
            ((TextView) row.findViewById(R.id.tv_route)).setText(value(booking, "SubRoute"));
            ((TextView) row.findViewById(R.id.tv_journeyDate)).setText(date);
            ((TextView) row.findViewById(R.id.tv_journeyTime)).setText(value(booking, "JourneyTime"));
            ((TextView) row.findViewById(R.id.tv_seats)).setText(
                    getString(R.string.booking_seats, value(booking, "SeatList")));
            ((TextView) row.findViewById(R.id.tv_pnr)).setText(
                    getString(R.string.booking_pnr, value(booking, "PNRNo")));
            ((TextView) row.findViewById(R.id.tv_status)).setText(value(booking, "Status"));
            // Each listener holds its own row's element, so a tap acts on the booking currently
            // bound to that row.
            row.findViewById(R.id.btn_track).setOnClickListener(new TrackClickListener(booking));
            row.findViewById(R.id.btn_cancel).setOnClickListener(new BookingCancelListener(booking));
            return row;
        }
    }

    public class TrackClickListener implements View.OnClickListener {
        Element booking;

        public TrackClickListener(Element booking) {
            this.booking = booking;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyBookingActivity.this, TrackMyBusActivity.class);
            intent.putExtra("custName", value(booking, "CustName"));
            // Numeric extras go through intValue, so a missing or non-numeric OrderNo or PNRNo
            // arrives as 0.
            intent.putExtra("orderNo", intValue(booking, "OrderNo"));
            intent.putExtra("journeyDate", value(booking, "JourneyDate"));
            intent.putExtra("journeyTime", value(booking, "JourneyTime"));
            intent.putExtra("subRoute", value(booking, "SubRoute"));
            intent.putExtra("seatList", value(booking, "SeatList"));
            intent.putExtra("stauts", value(booking, "Status"));
            intent.putExtra("pickupName", value(booking, "PickupName"));
            intent.putExtra("pnrNo", intValue(booking, "PNRNo"));
            startActivity(intent);
        }
    }

    public class BookingCancelListener implements View.OnClickListener {
        Element booking;

        public BookingCancelListener(Element booking) {
            this.booking = booking;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyBookingActivity.this, ConfirmCancelActivity.class);
            intent.putExtra("OrderDetailID", value(booking, "OrderDetailID"));
            intent.putExtra("OrderID", value(booking, "M_OrderID"));
            // Amounts are sent as doubles, 0 when absent; the PNR is sent twice, as an int under
            // PNRNo and as its raw text under et_Pay_PNR.
            intent.putExtra("OrderAmount", doubleValue(booking, "OrderAmount"));
            intent.putExtra("RefundAmount", doubleValue(booking, "RefundAmount"));
            intent.putExtra("SeatNames", value(booking, "SeatNames"));
            intent.putExtra("journeyDate", value(booking, "JourneyDate"));
            intent.putExtra("subRoute", value(booking, "SubRoute"));
            intent.putExtra("PNRNo", intValue(booking, "PNRNo"));
            intent.putExtra("RefundPer", value(booking, "RefundPer"));
            intent.putExtra("CustName", value(booking, "CustName"));
            intent.putExtra("CustMobile", value(booking, "CustMobile"));
            intent.putExtra("sel_SourceCityID", intValue(booking, "FromCityId"));
            intent.putExtra("sel_DestinationCityID", intValue(booking, "ToCityId"));
            // FromActivity and NojourneyType are fixed values, the same for every booking.
            intent.putExtra("FromActivity", "CancellationActivityAuto");
            intent.putExtra("NojourneyType", 1);
            intent.putExtra("et_email", value(booking, "EmailID"));
            intent.putExtra("et_Pay_PNR", value(booking, "PNRNo"));
            intent.putExtra("ITS_SeatString11", value(booking, "SeatList"));
            intent.putExtra("PNRAmount", value(booking, "PNRAmount"));
            intent.putExtra("TotalPax", intValue(booking, "TotalPax"));
            startActivity(intent);
            // Uses the same guarded slide animation as back, but this screen stays open under the
            // cancel screen.
            try {
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
            } catch (Exception ex) {
            }
        }
    }
}
