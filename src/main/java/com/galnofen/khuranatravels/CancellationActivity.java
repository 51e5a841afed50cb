/*
 * Collects a PNR, email, optional source and destination cities and a journey date, asks a web
 * service for the booking's cancellation details, and opens ConfirmCancelActivity with them. Every
 * service call goes through ServiceTask, which runs off the main thread and then branches on the
 * operation name to parse the XML reply into activity fields and act on it. The city list comes
 * from a local cache, or from the service when the cache is empty, and is saved back for later
 * use. The cancellation policy is fetched at most once per successful load into a WebView, and the
 * progress dialog opened by showProgress is closed in onPostExecute.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.model.City;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("InflateParams")
public class CancellationActivity extends BaseActivity {

    SimpleDateFormat dayFormat;
    /**
     * Pattern yyyy-MM-dd, used to build the date sent in the details request and to parse
     * JourneyDate values from the reply; the details branch recreates it with the same pattern.
     */
    SimpleDateFormat apiDateFormat;
    /**
     * Pattern dd-MM-yyyy, which matches the text the date picker writes on the journey button, so
     * CancelClickListener can parse that text back into a date.
     */
    SimpleDateFormat displayDateFormat;
    /**
     * Return-journey date after reformatting; it is set only when the reply holds two journeys.
     */
    String returnJourneyDate;
    /**
     * Onward journey date after reformatting; a failed parse leaves the previous value, which is
     * null on the first lookup.
     */
    String journeyDate;
    /**
     * journeyCount is the number of detail elements in the last reply, and only 1 or 2 leads to
     * the next screen; userId comes from SessionStore and goes into every request.
     */
    int journeyCount, userId, counter, itemCount, itemIndex;
    Button journeyDateButton, policyButton, policyCloseButton;
    /**
     * Local city store: it supplies the name list for the adapters and maps typed city names to
     * ids for the details request.
     */
    DatabaseHelper cityCache;
    /**
     * Label handed to CrashReporter in onCreate.
     */
    String tag = "Cancellation Activity";
    private SessionStore sessionStore;
    /**
     * Both fields share one adapter, so they offer the same city names.
     */
    AutoCompleteTextView sourceCityView, destinationCityView;
    /**
     * Read once for validation and read again when the intent is built, so edits made while the
     * request runs reach the next screen.
     */
    EditText pnrInput, emailInput;
    CheckBox termsCheckBox;
    /**
     * cityNames feeds the adapter; seatNames holds one entry per journey from the details reply.
     */
    String[] cityNames, seatNames;
    /**
     * These and the arrays below are parallel: index i holds values from the i-th
     * CancellationDetails element, where 0 is the onward trip and 1 the return. Each details parse
     * reallocates them.
     */
    private int[] fromCityIds, toCityIds, pnrNos;
    private String[] subRoutes, orderDetailIds, orderIds, refundPers,
            journeyDates, seatStrings, pnrAmounts;
    private int[] totalPax;
    private double[] orderAmounts, refundAmounts;
    /**
     * Single values, not per journey: each detail element overwrites them, so the last element's
     * customer wins.
     */
    private String custName, custMobile;
    /**
     * Builds the request bodies passed as the second ServiceTask parameter.
     */
    RequestBuilder requestBuilder = new RequestBuilder();
    ArrayAdapter<String> cityAdapter;
    /**
     * Only the latest dialog is kept; showProgress replaces this reference, and onPostExecute
     * dismisses whatever it points to.
     */
    ProgressDialog progressDialog;
    /**
     * Container that hosts policyView once the policy button is first pressed.
     */
    LinearLayout termsLayout;
    /**
     * apiDate is today's date in yyyy-MM-dd, taken in onCreate and used as the fallback request
     * date; cancellationPolicy holds the HTML loaded into the WebView; statusMessage is shown when
     * the details status is "0".
     */
    String apiDate, extraText, cancellationPolicy, pendingDate, statusMessage;
    /**
     * Policy status is kept apart from the details status, so the two replies never overwrite each
     * other's outcome.
     */
    private String status, policyStatus, policyStatusMessage;
    /**
     * Built in code instead of from the layout, and attached to termsLayout on demand.
     */
    WebView policyView;
    /**
     * Performs the network call and turns reply strings into DOM documents for the parse methods.
     */
    WebService webClient = new WebService();
    /**
     * Set only after a policy loads, so later presses of the policy button reuse the page without
     * calling the service again.
     */
    boolean policyShown = false;
    /**
     * Filled by parseCities and then handed to the cache.
     */
    List<City> cityList;
    private Button cancelButton;
    private TextView termsTextView;
    private String displayDate;
    private Date today;
    /**
     * Holds the instant captured in onCreate, from which both today's display text and apiDate are
     * formatted.
     */
    private Calendar calendar;
    BaseActivity baseHelper = new BaseActivity();

    /**
     * params[0] is the operation name and params[1] the request body. doInBackground calls the
     * service off the main thread, and onPostExecute, on the main thread, parses the reply and
     * updates views for one of three operations.
     */
    public class ServiceTask extends AsyncTask<String, Void, String> {
        /**
         * Set by the constructor and then overwritten with params[0], so callers pass the same
         * name in both places.
         */
        String operation;

        public ServiceTask(String operation) {
            this.operation = operation;
        }

        @Override
        protected String doInBackground(String... params) {
            // The executed name takes over from the constructor argument, so the branch chosen
            // later follows what was actually sent.
            operation = params[0];
            String response = webClient.callService(params[0], params[1]);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty reply counts as no connection: the dialog is closed and
            // InternetErrorActivity opens without parsing anything.
            if (result.equals("")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                Intent in = new Intent(CancellationActivity.this, InternetErrorActivity.class);
                startActivity(in);
                return;
            }
            // City reply: ITSSources elements become City objects in cityList, which are saved and
            // then read back as names.
            if (operation.equals("GetSources_B2CV2")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                parseCities(result, "ITSSources");
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                // Names are re-read from the cache after saving, so the adapter shows what was
                // stored rather than the raw parse.
                cityCache.saveCities(cityList);
                cityNames = cityCache.getCityNames();
                // This path sets the adapter on both city fields, as the cached path in onCreate
                // does.
                cityAdapter = new ArrayAdapter<String>(CancellationActivity.this,
                        R.layout.autocomplete_items, cityNames);
                sourceCityView.setAdapter(cityAdapter);
                destinationCityView.setAdapter(cityAdapter);
                // Moves the cursor to the end of any text typed while cities were loading, since
                // setting the adapter does not move it.
                sourceCityView.setSelection(sourceCityView.getText().length());
                destinationCityView.setSelection(destinationCityView.getText().length());
            } else if (operation.equals("GetCancellationPolicy")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                parseCancellationPolicy(result, "GetCancellationPolicy");
                parsePolicyStatus(result, "StatusMessage");
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                // A status of "1" means the policy is available. Calling equalsIgnoreCase on the
                // literal gives false instead of throwing when no Status tag was found.
                if ("1".equalsIgnoreCase(policyStatus)) {
                    policyView.loadData(cancellationPolicy,
                            "text/html", "utf-8");
                    // Marks the policy as loaded so PolicyClickListener skips the next request.
                    policyShown = true;
                } else {
                    // Any status other than "1" shows the server's message in a dialog that can
                    // only be closed with OK; policyShown stays false, so the next press tries
                    // again.
                    AlertDialog.Builder alertPolicy = new AlertDialog.Builder(
                            CancellationActivity.this);
                    alertPolicy
                            .setMessage(policyStatusMessage)
                            .setTitle(getString(R.string.alert))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog policyAlert = alertPolicy.create();
                    policyAlert.show();
                }
            } else if (operation.equals("CancellationDetails")) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                parseCancellationDetails(result, "CancellationDetails");
                parseStatus(result, "StatusMessage");
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                // Only "0" counts as failure here; a missing Status tag leaves status null, and
                // null passes this test.
                if (!"0".equalsIgnoreCase(status)) {

                    // TRY FOR JOURNEY COUNT 
                    for (int u = 0; u < pnrNos.length; u++) {
                        journeyCount = pnrNos.length;
                    }

                    dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale
                            .getDefault());
                    // Parsing and formatting with the same pattern pads the parts: a lenient parse
                    // accepts a one-digit month or day, and format writes two digits.
                    try {
                        DateFormat twoDigit = new SimpleDateFormat("yyyy-MM-dd",
                                Locale.getDefault());
                        if (journeyCount == 1) {
                            Date onwardDate = apiDateFormat.parse(journeyDates[0]);
                            journeyDate = twoDigit.format(onwardDate);
                        }

                        if (journeyCount == 2) {
                            Date onwardDate = apiDateFormat.parse(journeyDates[0]);
                            Date returnDate = apiDateFormat.parse(journeyDates[1]);
                            journeyDate = twoDigit.format(onwardDate);
                            returnJourneyDate = twoDigit.format(returnDate);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // One journey: the extras carry index 0 of each parsed array, the customer
                    // fields, and the email and PNR as typed; NojourneyType carries journeyCount,
                    // which is 1 here.
                    if (journeyCount == 1) {
                        Intent cancelIntent = new Intent(
                                CancellationActivity.this,
                                ConfirmCancelActivity.class);
                        cancelIntent.putExtra("OrderDetailID",
                                orderDetailIds[0]);
                        cancelIntent.putExtra("OrderID", orderIds[0]);
                        cancelIntent.putExtra("OrderAmount", orderAmounts[0]);
                        cancelIntent
                                .putExtra("RefundAmount", refundAmounts[0]);
                        cancelIntent.putExtra("SeatNames", seatNames[0]);
                        cancelIntent.putExtra("journeyDate", journeyDate);
                        cancelIntent.putExtra("subRoute", subRoutes[0]);
                        cancelIntent.putExtra("PNRNo", pnrNos[0]);
                        cancelIntent.putExtra("RefundPer", refundPers[0]);
                        cancelIntent.putExtra("CustName", custName);
                        cancelIntent.putExtra("CustMobile", custMobile);
                        cancelIntent.putExtra("sel_SourceCityID", fromCityIds[0]);
                        cancelIntent.putExtra("sel_DestinationCityID",
                                toCityIds[0]);
                        cancelIntent.putExtra("FromActivity",
                                "CancellationActivity");
                        cancelIntent.putExtra("NojourneyType", journeyCount);
                        cancelIntent.putExtra("et_email", emailInput.getText()
                                .toString());
                        cancelIntent.putExtra("et_Pay_PNR", pnrInput.getText()
                                .toString());
                        // The one-journey seat string uses the key suffix 11, while the
                        // two-journey branch uses 0 and 1.
                        cancelIntent.putExtra("ITS_SeatString11",
                                seatStrings[0].toString());
                        cancelIntent.putExtra("PNRAmount",
                                pnrAmounts[0].toString());
                        cancelIntent.putExtra("TotalPax",
                                totalPax[0]);
                        startActivity(cancelIntent);
                        // The slide transition is optional: any exception it throws is ignored
                        // after the activity has already started.
                        try {
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                        } catch (Exception ex) {
                        }

                    }
                    // Two journeys: the onward trip (index 0) uses the same keys as the
                    // one-journey case, and the return trip (index 1) uses r_-prefixed keys. The
                    // seat strings and PNR amounts use numbered keys instead.
                    if (journeyCount == 2) {
                        Intent cancelIntent = new Intent(
                                CancellationActivity.this,
                                ConfirmCancelActivity.class);
                        // onward trip
                        cancelIntent.putExtra("OrderDetailID",
                                orderDetailIds[0]);
                        cancelIntent.putExtra("OrderID", orderIds[0]);
                        cancelIntent.putExtra("OrderAmount", orderAmounts[0]);
                        cancelIntent
                                .putExtra("RefundAmount", refundAmounts[0]);
                        cancelIntent.putExtra("SeatNames", seatNames[0]);
                        cancelIntent.putExtra("journeyDate", journeyDate);
                        cancelIntent.putExtra("subRoute", subRoutes[0]);
                        cancelIntent.putExtra("PNRNo", pnrNos[0]);
                        cancelIntent.putExtra("RefundPer", refundPers[0]);
                        cancelIntent.putExtra("CustName", custName);
                        cancelIntent.putExtra("CustMobile", custMobile);
                        cancelIntent.putExtra("sel_SourceCityID", fromCityIds[0]);
                        cancelIntent.putExtra("sel_DestinationCityID",
                                toCityIds[0]);
                        cancelIntent.putExtra("FromActivity",
                                "CancellationActivity");
                        cancelIntent.putExtra("NojourneyType", journeyCount);
                        // return trip
                        cancelIntent.putExtra("r_OrderDetailID",
                                orderDetailIds[1]);
                        cancelIntent.putExtra("r_OrderID", orderIds[1]);
                        cancelIntent
                                .putExtra("r_OrderAmount", orderAmounts[1]);
                        cancelIntent.putExtra("r_RefundAmount",
                                refundAmounts[1]);
                        cancelIntent.putExtra("r_SeatNames", seatNames[1]);
                        cancelIntent.putExtra("r_journeyDate", returnJourneyDate);
                        cancelIntent.putExtra("r_subRoute", subRoutes[1]);
                        cancelIntent.putExtra("r_PNRNo", pnrNos[1]);
                        cancelIntent.putExtra("r_RefundPer", refundPers[1]);
                        cancelIntent.putExtra("r_sel_SourceCityID",
                                fromCityIds[1]);
                        cancelIntent.putExtra("r_sel_DestinationCityID",
                                toCityIds[1]);
                        cancelIntent.putExtra("et_email", emailInput.getText()
                                .toString());
                        cancelIntent.putExtra("et_Pay_PNR", pnrInput.getText()
                                .toString());
                        cancelIntent.putExtra("ITS_SeatString0",
                                seatStrings[0].toString());
                        cancelIntent.putExtra("ITS_SeatString1",
                                seatStrings[1].toString());
                        cancelIntent.putExtra("PNRAmount",
                                pnrAmounts[0].toString());
                        cancelIntent.putExtra("PNRAmount1",
                                pnrAmounts[1].toString());
                        cancelIntent.putExtra("TotalPax",
                                totalPax[0]);
                        cancelIntent.putExtra("r_TotalPax",
                                totalPax[1]);
                        startActivity(cancelIntent);
                        try {
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                        } catch (Exception ex) {
                        }

                    }
                } else {
                    // Status "0": the server's message is shown with OK as the only way to close
                    // it, and no screen is opened.
                    AlertDialog.Builder detailsAlertBuilder = new AlertDialog.Builder(
                            CancellationActivity.this);
                    detailsAlertBuilder
                            .setMessage(statusMessage)
                            .setTitle(getString(R.string.alert))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog detailsAlert = detailsAlertBuilder.create();
                    detailsAlert.show();
                }
            }
        }

    }

    /**
     * Reads Status and StatusMessage children of each element named keyString. Each read has its
     * own try, so a missing tag leaves that field unchanged, and a later element overwrites values
     * from an earlier one.
     */
    @Override
    public void parseStatus(String xml, String keyString) {
        Document doc = webClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(keyString);

        int length = nodes.getLength();

        if (length > 0) {
            // item(length) returns null, which the null check below skips.
            for (int i = 0; i <= length; i++) {
                Element e = (Element) nodes.item(i);

                if (e != null) {

                    try {
                        status = e
                                .getElementsByTagName("Status")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        statusMessage = e
                                .getElementsByTagName("StatusMessage")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                }
            }
        }
    }

    /**
     * Appends each element's city to cityList only when the id is above zero and the name is
     * non-empty. A failed parse leaves cityId as the new City had it, so an unparsable id such as
     * "abc" is filtered out unless that value is already positive. The list is not cleared here,
     * so a second parse would append again.
     */
    public void parseCities(String xml, String keyString) {
        Document doc = webClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(keyString);

        int length = nodes.getLength();

        if (length > 0) {

            for (int i = 0; i <= length; i++) {
                Element e = (Element) nodes.item(i);

                if (e != null) {
                    City city = new City();
                    try {
                        city.cityId = Integer.parseInt(e
                                .getElementsByTagName("CM_CityID")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        city.cityName = e
                                .getElementsByTagName("CM_CityName")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        // Adding the city happens inside the try, so a null or invalid record is
                        // dropped instead of stopping the loop.
                        if (city.cityId > 0 && city.cityName != null
                                && city.cityName.length() > 0) {
                            cityList.add(city);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Stores the CancellationPolicy text of the last matching element; the text is later loaded as
     * HTML.
     */
    public void parseCancellationPolicy(String xml, String keyString) {
        Document doc = webClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(keyString);

        int length = nodes.getLength();

        if (length > 0) {

            for (int i = 0; i <= length; i++) {
                Element e = (Element) nodes.item(i);

                if (e != null) {
                    try {
                        cancellationPolicy = e
                                .getElementsByTagName(
                                        "CancellationPolicy")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                }
            }
        }
    }

    /**
     * Same shape as parseStatus, but it writes the policy fields so the policy reply cannot change
     * the details outcome.
     */
    public void parsePolicyStatus(String xml, String keyString) {
        Document doc = webClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(keyString);

        int length = nodes.getLength();

        if (length > 0) {

            for (int i = 0; i <= length; i++) {
                Element e = (Element) nodes.item(i);

                if (e != null) {
                    try {
                        policyStatus = e
                                .getElementsByTagName("Status")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        policyStatusMessage = e
                                .getElementsByTagName("StatusMessage")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                }
            }
        }
    }

    /**
     * The arrays are sized to the element count before the loop, so a missing or unparsable tag
     * leaves its slot at the default: 0 for ints, 0.0 for doubles and null for strings. For
     * example, an OrderAmount of "abc" leaves orderAmounts[i] at 0.0. With no elements, every
     * array has length zero.
     */
    public void parseCancellationDetails(String xml, String keyString) {
        Document doc = webClient.parseXml(xml);
        NodeList nodes = doc.getElementsByTagName(keyString);
        fromCityIds = new int[nodes.getLength()];
        toCityIds = new int[nodes.getLength()];
        subRoutes = new String[nodes.getLength()];
        pnrNos = new int[nodes.getLength()];
        orderDetailIds = new String[nodes.getLength()];
        orderIds = new String[nodes.getLength()];
        orderAmounts = new double[nodes.getLength()];
        refundAmounts = new double[nodes.getLength()];
        seatNames = new String[nodes.getLength()];
        refundPers = new String[nodes.getLength()];
        journeyDates = new String[nodes.getLength()];
        seatStrings = new String[nodes.getLength()];
        totalPax = new int[nodes.getLength()];
        pnrAmounts = new String[nodes.getLength()];
        int length = nodes.getLength();

        if (length > 0) {

            for (int i = 0; i <= length; i++) {
                Element e = (Element) nodes.item(i);

                if (e != null) {
                    try {
                        // Integer.parseInt throws on blank or non-numeric text, and the catch
                        // keeps the default of 0.
                        fromCityIds[i] = Integer.parseInt(e
                                .getElementsByTagName("FromCityId")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                    try {
                        toCityIds[i] = Integer.parseInt(e
                                .getElementsByTagName("ToCityId")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                    try {
                        subRoutes[i] = e
                                .getElementsByTagName("SubRoute")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        pnrNos[i] = Integer.parseInt(e
                                .getElementsByTagName("PNRNo")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                    try {
                        orderDetailIds[i] = e
                                .getElementsByTagName(
                                        "OrderDetailID").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        orderIds[i] = e
                                .getElementsByTagName("M_OrderID")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        orderAmounts[i] = Double.parseDouble(e
                                .getElementsByTagName("OrderAmount")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                    try {
                        refundAmounts[i] = Double
                                .parseDouble(e
                                        .getElementsByTagName(
                                                "RefundAmount")
                                        .item(0).getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        seatNames[i] = e
                                .getElementsByTagName("SeatNames")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        refundPers[i] = e
                                .getElementsByTagName("RefundPer")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        journeyDates[i] = e
                                .getElementsByTagName("JourneyDate")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    // These fields are overwritten per element, so with two journeys the return
                    // element's customer values remain.
                    try {
                        custName = e
                                .getElementsByTagName("CustName")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        custMobile = e
                                .getElementsByTagName("CustMobile")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                    // Unlike the fields above, a failure for SeatList or PNRAmount is printed
                    // before the slot is left null.
                    try {
                        seatStrings[i] = e
                                .getElementsByTagName("SeatList")
                                .item(0).getTextContent();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        pnrAmounts[i] = e
                                .getElementsByTagName("PNRAmount")
                                .item(0).getTextContent();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        totalPax[i] = Integer.parseInt(e
                                .getElementsByTagName("TotalPax")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }
                }

            }
        }

    }


    /**
     * Closes this screen first and then applies the same slide transition used for forward
     * navigation.
     */
    @Override
    public void onBackPressed() {
        finish();
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception ex) {
        }
    }

    /**
     * Static nested fragment, so the framework can recreate it; it reaches the journey button
     * through getActivity instead of through the outer instance.
     */
    public static class JourneyDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * The picker opens on today's date, and setMinDate stops earlier days from being picked.
         * If construction throws, null is returned.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dpd = null;
            try {
                dpd = new DatePickerDialog(getActivity(),
                        R.style.DateDialogTheme, this, year, month, day);
                dpd.getDatePicker().setMinDate(System.currentTimeMillis());
            } catch (Exception ex) {
            }
            return dpd;
        }

        /**
         * month is zero-based. A day earlier than today within the current month and year is
         * rejected with an alert, and the button keeps its old text. For example, picking the 10th
         * when today is the 15th of the same month shows invalid_date.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();

            int iYear = calendar.get(Calendar.YEAR);
            int iMonth = calendar.get(Calendar.MONTH);
            int iDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (year == iYear && month + 1 == iMonth + 1) {
                if (day < iDay) {
                    AlertHelper.showAlert(getActivity(), getString(R.string.invalid_date));
                    return;
                }
            }
            // Show the chosen date on the journey date button
            Button datePicker = (Button) getActivity().findViewById(
                    R.id.et_journeyD);

            // Builds an unpadded d-M-yyyy string, such as "5-3-yyyy" for day 5 with month index 2.
            // Parsing and then formatting with dd-MM-yyyy writes "05-03-yyyy", the form
            // displayDateFormat parses in CancelClickListener.
            String date = "" + day + "-" + (month + 1) + "-" + year;
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale
                    .getDefault());
            Date journeyDate = null;
            try {
                journeyDate = sdf.parse(date);
            } catch (Exception ex) {
            }
            datePicker.setText(sdf.format(journeyDate));

        }

    }

    /**
     * Wires the views, shows today's date on the journey button and loads cities from the cache or
     * the service. The listeners are attached after the city load has started, so they are in
     * place before any reply arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancellation);

        // Replaces the handler for the whole process, so uncaught exceptions from any thread now
        // reach CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));

        ImageButton backDashBoard = (ImageButton) findViewById(R.id.ib_menuButton);
        backDashBoard.setImageResource(R.drawable.ic_action_back);
        backDashBoard.setOnClickListener(new BackClickListener(this));
        TextView title = (TextView) findViewById(R.id.txtTitle_Base);
        title.setText(R.string.CancellationTitle);
        title.setBackgroundColor(getResources().getColor(R.color.dateColor));

        sessionStore = new SessionStore(this);
        cityCache = new DatabaseHelper(getApplicationContext());
        cityList = new ArrayList<City>();
        userId = sessionStore.getUserId();
        journeyDateButton = (Button) findViewById(R.id.et_journeyD);
        pnrInput = (EditText) findViewById(R.id.et_Pay_PNR);
        emailInput = (EditText) findViewById(R.id.et_email);
        sourceCityView = (AutoCompleteTextView) findViewById(R.id.actv_SourceCity_Cancel);
        destinationCityView = (AutoCompleteTextView) findViewById(R.id.actv_DestiCity_Cancel);
        cancelButton = (Button) findViewById(R.id.btn_CancelDetails);

        termsCheckBox = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms_cancel);
        policyButton = (Button) findViewById(R.id.btn_cancelpolicy);
        policyCloseButton = (Button) findViewById(R.id.btn_cancelpolicy_close);
        termsLayout = (LinearLayout) findViewById(R.id.bTextcancel);

        // Kept out of the layout until first use; PolicyClickListener attaches it to termsLayout.
        policyView = new WebView(this);

        termsTextView = (TextView) findViewById(R.id.btn_Pay_Terms_Cancel);
        termsTextView.setOnClickListener(new TermsClickListener(this));

        calendar = Calendar.getInstance();
        today = new Date();
        apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale
                .getDefault());
        // apiDate and the button text come from the same instant, so the request fallback and the
        // displayed default are the same day.
        apiDate = apiDateFormat.format(calendar.getTime());
        displayDate = displayDateFormat.format(calendar.getTime());
        journeyDateButton.setText(displayDate);
        policyButton.setOnClickListener(new PolicyClickListener(this));
        policyCloseButton.setOnClickListener(new PolicyCloseListener(this));

        // An empty cache starts a service load, and the adapters are then set when the reply
        // arrives; otherwise the cached names are used at once.
        cityNames = cityCache.getCityNames();

        // no cached cities yet: load them from the service
        if (cityNames.length <= 0) {
            showProgress(R.string.pdLoadingCity, true);
            new ServiceTask("GetSources_B2CV2")
                    .execute(new String[]{"GetSources_B2CV2",
                            requestBuilder.buildSourcesRequest(userId)});
        } else {
            // The cached path builds the adapter with the application context, whereas the service
            // path uses the activity.
            cityAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.autocomplete_items, cityNames);
            sourceCityView.setAdapter(cityAdapter);
            destinationCityView.setAdapter(cityAdapter);
        }

        sourceCityView
                .setOnItemClickListener(new SourceCityItemListener(this));

        destinationCityView
                .setOnItemClickListener(new DestinationCityItemListener(this));
        journeyDateButton.setOnClickListener(new JourneyDateClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));

    }

    /**
     * Creates a new indeterminate dialog each call and stores it so onPostExecute can close it.
     * Any exception from creating or showing it is swallowed.
     */
    void showProgress(int message, boolean cancelable) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(message));
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Each listener below ignores its constructor argument and reaches activity state through the
     * enclosing instance.
     */
    public class TermsClickListener implements View.OnClickListener {
        public TermsClickListener(CancellationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(CancellationActivity.this, TermsConditionActivity.class));
            try {
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
            } catch (Exception ex) {
            }
        }
    }

    public class PolicyClickListener implements View.OnClickListener {
        public PolicyClickListener(CancellationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // A view can have only one parent, and adding it twice would throw, so it is attached
            // only on the first press.
            if (policyView.getParent() == null) {
                termsLayout.addView(policyView);
            }
            termsLayout.setVisibility(View.VISIBLE);
            policyCloseButton.setVisibility(View.VISIBLE);
            policyButton.setVisibility(View.GONE);
            // The panel is shown before the request, so the WebView stays empty behind the
            // cancelable progress dialog until the reply arrives.
            if (!policyShown) {
                showProgress(R.string.loading, true);
                new ServiceTask("GetCancellationPolicy").execute("GetCancellationPolicy",
                        requestBuilder.buildCancellationPolicyRequest(userId));
            }
        }
    }

    /**
     * Hides the panel but keeps the WebView attached and loaded, so reopening it needs no new
     * request.
     */
    public class PolicyCloseListener implements View.OnClickListener {
        public PolicyCloseListener(CancellationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            termsLayout.setVisibility(View.GONE);
            policyCloseButton.setVisibility(View.GONE);
            policyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a source is chosen, focus moves to the destination field.
     */
    public class SourceCityItemListener implements AdapterView.OnItemClickListener {
        public SourceCityItemListener(CancellationActivity activity) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            destinationCityView.requestFocus();
        }
    }

    /**
     * After a destination is chosen, hideKeyboard is called.
     */
    public class DestinationCityItemListener implements AdapterView.OnItemClickListener {
        public DestinationCityItemListener(CancellationActivity activity) {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
        }
    }

    /**
     * Shows a new picker fragment under the tag "journeyDate" on each press.
     */
    public class JourneyDateClickListener implements View.OnClickListener {
        public JourneyDateClickListener(CancellationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            new JourneyDatePickerFragment().show(getFragmentManager(), "journeyDate");
        }
    }

    /**
     * Checks, in order, that the PNR is non-empty, the email is non-empty, the email matches the
     * platform email pattern and the terms box is checked; the first failure shows its alert and
     * stops. The cities are not checked, and their typed text goes straight to the name-to-id
     * lookup.
     */
    public class CancelClickListener implements View.OnClickListener {
        public CancelClickListener(CancellationActivity activity) {
        }

        @Override
        public void onClick(View v) {
            String pnr = pnrInput.getText().toString().trim();
            String email = emailInput.getText().toString().trim();
            if (pnr.length() == 0) {
                AlertHelper.showAlert(CancellationActivity.this, getString(R.string.alrtPNR));
                return;
            }
            if (email.length() == 0) {
                AlertHelper.showAlert(CancellationActivity.this, getString(R.string.alrtEmail));
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                AlertHelper.showAlert(CancellationActivity.this, getString(R.string.alrtEmailValid));
                return;
            }
            if (!termsCheckBox.isChecked()) {
                AlertHelper.showAlert(CancellationActivity.this, getString(R.string.alrtAcceptTerms));
                return;
            }
            // The button text in dd-MM-yyyy is rewritten as yyyy-MM-dd for the request; if the
            // text fails to parse, today's apiDate from onCreate is sent instead.
            String date = apiDate;
            try {
                date = apiDateFormat.format(displayDateFormat.parse(journeyDateButton.getText().toString()));
            } catch (ParseException e) {
            }
            // The dialog cannot be cancelled, so the form stays blocked until the details reply is
            // handled.
            showProgress(R.string.PleaseWait, false);
            new ServiceTask("CancellationDetails").execute("CancellationDetails",
                    requestBuilder.buildCancellationDetailsRequest(pnr, email,
                            cityCache.getCityIdByName(sourceCityView.getText().toString()),
                            cityCache.getCityIdByName(destinationCityView.getText().toString()), date));
        }
    }

}
