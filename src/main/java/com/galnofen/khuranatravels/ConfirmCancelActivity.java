/*
 * Shows one booked bus ticket, or an onward and return pair, and lets the user cancel whole legs
 * or single seats after seeing the refund. onCreate copies the booking from the intent extras into
 * fields, fills the labels and attaches listeners. The trip checkboxes and seat boxes keep
 * onwardSeatText, returnSeatText and the refund labels in step. Every server call goes through
 * request, which shows a wait dialog and runs ConfirmCancelTask, whose onPostExecute picks parse
 * methods by action name and reads the shared fields they fill. A cancellation takes two calls in
 * order: PartialCancellationDetails with dialogFlag 1 opens a yes/no dialog, and its yes button
 * sends ConfirmCancellation or PartialConfirmCancellation.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The listeners and ConfirmCancelTask are non-static inner classes, so they read and write these
 * fields directly. Apart from doInBackground, all of that code runs on the main thread.
 */
public class ConfirmCancelActivity extends BaseActivity
{
    TextView returnRefundAmountFixLabel;
    private String customerName;
    /**
     * refundPercents, customerIds, pnrNumbers, orderIdList, orderDetailIds, cancelSeatLists,
     * refundAmounts and mOrderIds are parallel arrays filled by parseCancelSeatDetails, with one
     * slot per CancellationDetails element in response order. For a two-leg partial cancel, slot 0
     * is read as the onward leg and slot 1 as the return leg. A missing tag leaves its slot null,
     * or 0 in customerIds.
     */
    String[] refundPercents;
    TextView returnPaxView;
    private String customerMobile;
    int[] customerIds;
    TextView returnRefundTotalView;
    String orderId;
    String[] pnrNumbers;
    TextView returnRefundFixTotalView;
    String cancelDialogTitle;
    String[] orderIdList;
    TextView returnTripButton;
    /**
     * refundAmount and returnRefundAmount hold the RefundAmount text of the first and second
     * ConfirmCancellation elements, as parsePartialConfirmMessages assigns them, and only feed
     * partialCancelMessage.
     */
    String refundAmount;
    String[] orderDetailIds;
    TextView onwardTripButton;
    String returnRefundAmount;
    /**
     * Holds whichever custom dialog was built last: the yes/no confirmation or the result dialog.
     * The button listeners dismiss it through this field, so building a new dialog changes which
     * one they act on.
     */
    Dialog confirmDialog;
    /**
     * 1 for a single leg and 2 for onward plus return, read from the "NojourneyType" extra.
     * Bundle.getInt gives 0 when the key is missing, and then neither of the copy blocks in
     * onCreate runs.
     */
    int journeyType;
    Bundle extras;
    int returnSourceCityId;
    /**
     * Stays "" unless a PartialConfirmCancellation reply carries TicketPrint text. Whether it is
     * empty decides between the View Ticket and Ok buttons of the result dialog.
     */
    String ticketPrintText = "";
    /**
     * The whole-leg refund for the onward trip, taken from the extras. It is shown when no
     * seat-level figures apply, and showTripRefunds adds it to returnRefundAmountValue for the
     * total.
     */
    double refundAmountValue;
    int returnDestinationCityId;
    double refundCharges;
    double returnOrderAmount;
    private TableRow totalRow;
    String seatNames;
    double returnRefundAmountValue;
    private View divider;
    String journeyDate;
    String returnJourneyDate;
    String subRoute;
    String returnSubRoute;
    String extraInfo;
    String returnSeatNames;
    /**
     * The result text that parsePartialConfirmMessages builds and the partial-cancel result dialog
     * shows as its title.
     */
    String partialCancelMessage;
    /**
     * The order amount, refund, seat names, refund charges and extraInfo, joined with "*" in that
     * order.
     */
    String amountSummary;
    String returnRefundPer;
    private SimpleDateFormat apiDateFormat;
    String email;
    private SimpleDateFormat displayDateFormat;
    String payPnr;
    String returnOrderId;
    TextView cancelMessageView;
    /**
     * Comma separated seat names of a single-leg booking, from "ITS_SeatString11". It is split
     * into the seat box labels, and it is sent whole when the onward leg is cancelled without
     * partial cancel.
     */
    String seatStringAll;
    String returnRemark;
    private int totalPax;
    /**
     * returnSeatString and onwardSeatString are the comma separated seat lists of the two legs of
     * a return booking. They play the same part as seatStringAll: they supply the box labels and
     * the full seat list for a whole-leg cancel.
     */
    String returnSeatString;
    private int returnTotalPax;
    String onwardSeatString;
    CheckBox returnTripCheckBox;
    String refundStatus;
    CheckBox onwardTripCheckBox;
    /**
     * Status of a PartialConfirmCancellation reply. It is read first from the top-level
     * StatusMessage and may then be overwritten by the ConfirmCancellation entries. Above 0 lets
     * the reply be processed, and exactly 1 leads to the success dialog.
     */
    int confirmStatus;
    CheckBox partialCancelCheckBox;
    int destinationCityId;
    String returnNotice;
    int sourceCityId;
    String onwardText;
    String newPnrNo;
    String returnText;
    TextView pnrView;
    String newReturnPnrNo;
    String infoMessage;
    Button confirmCancelButton;
    String messageHolder;
    TextView subRouteView;
    Button policyButton;
    String pendingStatus;
    TextView journeyDateView;
    Button policyCloseButton;
    TextView seatNamesView;
    ProgressDialog progressDialog;
    int userType;
    TextView totalFareView;
    /**
     * Status of the PartialCancellationDetails reply. Above 0 lets the figures and the
     * confirmation dialog through; otherwise partialStatusMessage is shown. It is never reset, so
     * a reply without a parsable Status leaves the previous value in force.
     */
    private int partialStatus;
    private SessionStore preferences;
    TextView refundAmountView;
    private String partialStatusMessage;
    TextView messageView;
    private String statusMessageText;
    TextView strMessageView;
    private String onwardJourneyMessage;
    TextView pnrFixView;
    private String returnJourneyMessage;
    TextView subRouteFixView;
    private String statusCode;
    TextView journeyDateFixView;
    /**
     * Rebuilt by createOnwardSeatViews each time partial cancel is ticked. Index i matches
     * onwardSeatNames[i], and checkedSeats relies on that pairing.
     */
    CheckBox[] onwardSeatBoxes;
    TextView seatNamesFixView;
    CheckBox[] returnSeatBoxes;
    TextView totalFareFixView;
    String pnrNo;
    LinearLayout onwardSeatLayout;
    TextView refundAmountFixView;
    String appVersionName;
    LinearLayout onwardSeatContainer;
    TextView paxFixView;
    String appVersionCode;
    LinearLayout seatLayout;
    TextView returnPnrView;
    LinearLayout returnSeatLayout;
    TextView returnPaxFixView;
    CheckBox acceptTermsCheckBox;
    LinearLayout returnSeatContainer;
    TextView returnSubRouteView;
    TextView payTermsView;
    /**
     * The session's activity flags, split on commas. onCreate reads only index 12, where "0" hides
     * the partial-cancel checkbox and leaves it without a click listener. The stored flags must
     * hold at least 13 entries for that read to succeed.
     */
    String[] configValues;
    TextView returnJourneyDateView;
    WebView policyWebView;
    SessionStore settings;
    TextView returnSeatNamesView;
    LinearLayout policyLayout;
    Button loadButton;
    TextView returnTotalFareView;
    private double orderAmount;
    String[] onwardSeatNames;
    TextView returnRefundAmountView;
    String orderDetailId;
    String[] returnSeatLabels;
    TextView returnPnrFixView;
    private String pnrAmountText;
    TextView returnSubRouteFixView;
    private String totalAmountText;
    TextView returnJourneyDateFixView;
    private String returnAmountText;
    String[] cancelSeatLists;
    TextView returnSeatNamesFixView;
    String refundPercent;
    String[] refundAmounts;
    TextView returnTotalFareFixView;
    private TextView paxTextView;
    String[] mOrderIds;
    /**
     * requestBuilder formats each request body, and webService sends it and parses the XML reply.
     * One instance of each serves the whole activity.
     */
    RequestBuilder requestBuilder = new RequestBuilder();
    WebService webService = new WebService();
    String cancelMessage = "";
    String infoHolder = "";
    String messageText = "";
    String returnNoticeText = "";
    /**
     * Formats money with at most two decimals and no trailing zeros: 1200.0 prints as "1200",
     * 450.5 as "450.5" and 99.999 as "100".
     */
    DecimalFormat amountFormat = new DecimalFormat("#.##");
    /**
     * Status of the last ConfirmCancellation reply; 1 means the full cancellation went through. In
     * that case onBackPressed always restarts at SelectJourneyActivity. Only parseRefundStatus
     * sets it, so it stays 0 through partial cancellations.
     */
    int statusValue = 0;
    /**
     * The "FromActivity" extra. It chooses where onBackPressed goes when statusValue is not 1.
     */
    String fromActivity = "";
    /**
     * returnOrderDetailId and returnPnrNo stay "" for a single-leg booking. requestDetails and the
     * confirm requests still send them, so the return part of those requests is empty.
     */
    String returnOrderDetailId = "";
    String returnPnrNo = "";
    /**
     * cancellationPolicy is the HTML text of the policy. Once a successful policy reply has been
     * loaded, policyLoaded stops PolicyClickListener from asking for it again.
     */
    String cancellationPolicy = "";
    boolean policyLoaded = false;
    /**
     * onwardSeatText and returnSeatText are the comma separated names of the ticked seat boxes,
     * rebuilt from all boxes on every change, so their order follows the boxes and not the ticks.
     * Both go back to "" whenever the partial-cancel checkbox is clicked.
     */
    String onwardSeatText = "";
    String returnSeatText = "";
    int onwardCount = 0;
    int onwardCheckedFlag = 0;
    /**
     * Set by requestDetails. It is 1 when the request comes from the confirm button, so the reply
     * opens the yes/no dialog, and 0 from the load button, which only refreshes the figures. A
     * failed request and both dialog buttons put it back to 0.
     */
    int dialogFlag = 0;
    /**
     * These two texts form the "Refund Status" and "Ticket Status" lines shown after a successful
     * full cancellation.
     */
    private String refundStatusMessageText = "";
    private String ticketStatusMessageText = "";
    /**
     * Passed to CrashReporter as the name of this screen.
     */
    String tag = "ConfirmCancelActivity";

    /**
     * Returns the lowercase hex MD5 of s, 32 characters long, built from the bytes of s in the
     * platform default charset. It returns null if the runtime offers no MD5 digest.
     */
    public String md5Hash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {

                // Masking turns a signed byte such as -1 into 255, so toHexString gives "ff" and
                // not "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);

                // toHexString drops leading zeros, so byte 10 gives "a". Padding makes it "0a" and
                // keeps every byte two characters wide, which is what makes the result 32
                // characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds count seat checkboxes labelled from onwardSeatNames. Each sits in its own padded row
     * in onwardSeatContainer, with a one-pixel view per seat added to onwardSeatLayout. count must
     * not exceed onwardSeatNames.length. PartialCancelClickListener passes exactly that length and
     * clears both containers first, so repeated calls do not stack boxes.
     */
    public void createOnwardSeatViews(int count) {

        onwardSeatBoxes = new CheckBox[count];
        for (int i = 0; i < count; i++) {
            onwardSeatBoxes[i] = new CheckBox(this);
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);
            // dView receives these params after height has become 1, so each added view is a
            // one-pixel-high strip.
            layoutParams.height = 1;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rowLayout.setPadding(2, 2, 2, 2);
            View dView = new View(this);
            dView.setLayoutParams(layoutParams);
            // Weight 1 lets the box fill the row. The row is a LinearLayout, which accepts these
            // params because TableLayout.LayoutParams extends LinearLayout.LayoutParams.
            onwardSeatBoxes[i].setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 1f));
            onwardSeatBoxes[i].setTextSize(16f);
            onwardSeatBoxes[i].setTypeface(Typeface.DEFAULT_BOLD);
            onwardSeatBoxes[i].setGravity(Gravity.LEFT);
            onwardSeatBoxes[i].setText(onwardSeatNames[i]);
            onwardSeatBoxes[i].setTextColor(Color.BLACK);

            // Each box's listener rebuilds onwardSeatText from every box. With seats A1, A2 and
            // A3, ticking A3 and then A1 gives "A1,A3".
            onwardSeatBoxes[i].setOnCheckedChangeListener(new OnwardSeatListener(this, i));
            rowLayout.addView(onwardSeatBoxes[i]);
            onwardSeatContainer.addView(rowLayout);
            onwardSeatLayout.addView(dView);
        }
    }

    /**
     * Reads the Status and StatusMessage children of every newTag element into statusCode and
     * statusMessageText. With several elements the last one wins, and a missing child leaves the
     * earlier value in place.
     */
    @Override
    public void parseStatus(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            // The loop runs up to getLength inclusive. NodeList.item returns null past the end,
            // and the null check below skips that extra pass; every parse method here uses the
            // same pattern.
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        // A missing Status child makes item(0) null and getTextContent throw. The
                        // empty catch then keeps statusCode as it was.
                        statusCode = nlElement
                                .getElementsByTagName("Status").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        statusMessageText = nlElement
                                .getElementsByTagName("StatusMessage").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Same layout as createOnwardSeatViews, but labelled from returnSeatLabels and added to
     * returnSeatContainer and returnSeatLayout, with each box updating returnSeatText. It is
     * called only for journeyType 2, the only case where returnSeatLabels is set.
     */
    public void createReturnSeatViews(int count) {

        returnSeatBoxes = new CheckBox[count];
        for (int i = 0; i < count; i++) {
            returnSeatBoxes[i] = new CheckBox(this);
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            linearLayout.setLayoutParams(layoutParams);
            layoutParams.height = 1;
            LinearLayout rowLayout = new LinearLayout(this);

            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rowLayout.setPadding(2, 2, 2, 2);
            View dView = new View(this);
            dView.setLayoutParams(layoutParams);
            returnSeatBoxes[i].setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 1f));
            returnSeatBoxes[i].setTextSize(16f);
            returnSeatBoxes[i].setTypeface(Typeface.DEFAULT_BOLD);
            returnSeatBoxes[i].setGravity(Gravity.LEFT);
            returnSeatBoxes[i].setText(returnSeatLabels[i]);
            returnSeatBoxes[i].setTextColor(Color.BLACK);

            returnSeatBoxes[i]
                    .setOnCheckedChangeListener(new ReturnSeatListener(this, i));
            rowLayout.addView(returnSeatBoxes[i]);
            returnSeatContainer.addView(rowLayout);
            returnSeatLayout.addView(dView);
        }
    }

    /**
     * Copies the CancellationPolicy text inside each newTag element into cancellationPolicy, which
     * is later loaded into the WebView as HTML. If the child is missing, the previous value stays,
     * which is "" before the first success.
     */
    public void parseCancellationPolicy(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        cancellationPolicy = nlElement
                                .getElementsByTagName("CancellationPolicy")
                                .item(0).getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Allocates fresh arrays sized to the number of newTag elements, so figures from an earlier
     * reply are dropped, then fills slot s from element s. The inclusive loop bound cannot overrun
     * the arrays, because the extra pass gets a null element and is skipped.
     */
    public void parseCancelSeatDetails(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);
        this.cancelSeatLists = new String[nlInfo.getLength()];
        this.pnrNumbers = new String[nlInfo.getLength()];
        this.mOrderIds = new String[nlInfo.getLength()];
        this.orderIdList = new String[nlInfo.getLength()];
        this.orderDetailIds = new String[nlInfo.getLength()];
        this.customerIds = new int[nlInfo.getLength()];
        this.refundAmounts = new String[nlInfo.getLength()];
        this.refundPercents = new String[nlInfo.getLength()];
        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.cancelSeatLists[s] = nlElement
                                .getElementsByTagName("Cancel_SeatList").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.pnrNumbers[s] = nlElement
                                .getElementsByTagName("PNRNo").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.mOrderIds[s] = nlElement
                                .getElementsByTagName("M_OrderID").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.orderIdList[s] = nlElement
                                .getElementsByTagName("OrderID").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.orderDetailIds[s] = nlElement
                                .getElementsByTagName("OrderDetailID").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        // A missing or non-numeric CustID leaves the slot at 0, the int default.
                        this.customerIds[s] = Integer.parseInt(nlElement
                                .getElementsByTagName("CustID").item(0)
                                .getTextContent());

                    } catch (Exception e) {

                    }
                    try {
                        this.refundAmounts[s] = nlElement
                                .getElementsByTagName("RefundAmount").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.refundPercents[s] = nlElement
                                .getElementsByTagName("RefundPer").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Reads the numeric Status and the StatusMessage of the newTag elements into partialStatus and
     * partialStatusMessage. A non-numeric Status throws NumberFormatException, which is ignored,
     * so partialStatus keeps its previous value.
     */
    public void parsePartialStatus(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.partialStatus = Integer.parseInt(nlElement
                                .getElementsByTagName("Status").item(0)
                                .getTextContent());

                    } catch (Exception e) {

                    }
                    try {
                        this.partialStatusMessage = nlElement
                                .getElementsByTagName("StatusMessage").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Sorts the ConfirmCancellation elements into onward and return results and rebuilds
     * partialCancelMessage after each element, so the final text reflects every element read. The
     * three fields are cleared first, and that is what sends the first element to the onward
     * fields through the empty newPnrNo test.
     */
    public void parsePartialConfirmMessages(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);
        this.newPnrNo = "";
        this.newReturnPnrNo = "";
        this.partialCancelMessage = "";
        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    // This Status overwrites the confirmStatus that parsePartialConfirmStatus set,
                    // and the caller decides which dialog to show from it.
                    try {
                        this.confirmStatus = Integer.parseInt(nlElement
                                .getElementsByTagName("Status").item(0)
                                .getTextContent());

                    } catch (Exception e) {

                    }
                    // the first element carries the onward journey, the next one the return journey
                    if(this.newPnrNo.equals("")) {
                        try {
                            this.newPnrNo = nlElement
                                    .getElementsByTagName("NewPNRNO").item(0)
                                    .getTextContent();

                        } catch (Exception e) {

                        }
                        try {
                            this.refundAmount = nlElement
                                    .getElementsByTagName("RefundAmount").item(
                                            0).getTextContent();

                        } catch (Exception e) {

                        }
                        try {
                            this.onwardJourneyMessage = nlElement
                                    .getElementsByTagName("Message").item(0)
                                    .getTextContent();

                        } catch (Exception e) {

                        }
                    }else
                    {
                        try {
                            this.newReturnPnrNo = nlElement
                                    .getElementsByTagName("NewPNRNO").item(0)
                                    .getTextContent();

                        } catch (Exception e) {

                        }
                        try {
                            this.returnRefundAmount = nlElement
                                    .getElementsByTagName("RefundAmount").item(
                                            0).getTextContent();

                        } catch (Exception e) {

                        }
                        try {
                            this.returnJourneyMessage = nlElement
                                    .getElementsByTagName("Message").item(0)
                                    .getTextContent();

                        } catch (Exception e) {

                        }
                    }
                    // The headings shown depend on which seat lists were ticked, not on how many
                    // elements came back. Both lists give an onward and a return section, and one
                    // list gives a single section.
                    if(this.onwardSeatText.length() > 0 && this.returnSeatText.length() > 0)
                    {
                        // A New PNR line is added only when the value is non-empty and not "0".
                        // For example, NewPNRNO "0" with RefundAmount "250" gives "Onward
                        // Journey", the message and "Refund Amount :250", with no PNR line.
                        if(this.newPnrNo.length() > 0 && !this.newPnrNo.equals("0"))
                        {
                            partialCancelMessage = "Onward Journey \n" + this.onwardJourneyMessage+"\n"+
                                                                    "Refund Amount :" + this.refundAmount + "\n" +
                                                                    "New PNR No:"+newPnrNo;
                        }else
                        {
                            partialCancelMessage = "Onward Journey \n" + this.onwardJourneyMessage+"\n"+
                                    "Refund Amount :" + this.refundAmount ;
                        }
                        if(this.newReturnPnrNo.length() > 0 && !this.newReturnPnrNo.equals("0"))
                        {
                            partialCancelMessage = partialCancelMessage + "\n\n" + "Return Journey \n" + this.returnJourneyMessage + "\n" +
                                    "Refund Amount :" + this.returnRefundAmount + "\n" +
                                    "New PNR No:"+newReturnPnrNo;
                        }else
                        {
                            partialCancelMessage = partialCancelMessage + "\n\n " + "Return Journey \n" + this.returnJourneyMessage + "\n" +
                                    "Refund Amount :" + this.returnRefundAmount;
                        }
                    }else if(this.onwardSeatText.length() > 0) {
                        if(this.newPnrNo.length() > 0 && !this.newPnrNo.equals("0"))
                        {
                            partialCancelMessage = "Onward Journey \n" + this.onwardJourneyMessage+"\n"+
                                    "Refund Amount :" + this.refundAmount + "\n" +
                                    "New PNR No:"+newPnrNo;
                        }else
                        {
                            partialCancelMessage = "Onward Journey \n" + this.onwardJourneyMessage+"\n"+
                                    "Refund Amount :" + this.refundAmount ;
                        }
                    }else if(this.returnSeatText.length() > 0) {
                        // With only return seats ticked, the single result was read into the
                        // onward fields because it came first, and it is shown under the Return
                        // Journey heading.
                        if(this.newPnrNo.length() > 0 && !this.newPnrNo.equals("0"))
                        {
                            partialCancelMessage = "Return Journey \n" + this.onwardJourneyMessage+"\n"+
                                    "Refund Amount :" + this.refundAmount + "\n" +
                                    "New PNR No:"+newPnrNo;
                        }else
                        {
                            partialCancelMessage = "Return Journey \n" + this.onwardJourneyMessage+"\n"+
                                    "Refund Amount :" + this.refundAmount ;
                        }
                    }
                }
            }
        }
    }
    /**
     * This reads the top-level status into confirmStatus and statusMessageText. The message is what the
     * toast shows when confirmStatus is not positive.
     */
    public void parsePartialConfirmStatus(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.confirmStatus = Integer.parseInt(nlElement
                                .getElementsByTagName("Status").item(0)
                                .getTextContent());
                    } catch (Exception e) {

                    }
                    try {
                        this.statusMessageText = nlElement
                                .getElementsByTagName("StatusMessage").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }
    /**
     * Copies the TicketPrint child text of each newTag element into ticketPrintText. When no such
     * child is found, the previous value, initially "", remains.
     */
    public void parseTicketPrint(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.ticketPrintText = nlElement
                                .getElementsByTagName("TicketPrint").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }

                }
            }
        }
    }

    /**
     * Reads StatusMessage, Status and RefundStatus from each newTag element. statusValue then
     * decides both the message onPostExecute shows and where onBackPressed goes.
     */
    public void parseRefundStatus(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.messageText = nlElement
                                .getElementsByTagName("StatusMessage").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.statusValue = Integer.parseInt(nlElement
                                .getElementsByTagName("Status").item(0)
                                .getTextContent());

                    } catch (Exception e) {

                    }
                    try {
                        this.refundStatus = nlElement
                                .getElementsByTagName("RefundStatus").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Reads RefundStatusMsg and StatusMsg from the CancellationDetails elements. They become the
     * two lines of the message shown after a successful full cancellation.
     */
    public void parseRefundStatusMessages(String selectResponse, String newTag) {
        Document doc = webService.parseXml(selectResponse);
        NodeList nlInfo = doc.getElementsByTagName(newTag);

        if (nlInfo.getLength() > 0) {
            for (int s = 0; s <= nlInfo.getLength(); s++) {

                Element nlElement = (Element) nlInfo.item(s);
                if (nlElement != null) {

                    try {
                        this.refundStatusMessageText = nlElement
                                .getElementsByTagName("RefundStatusMsg")
                                .item(0).getTextContent();

                    } catch (Exception e) {

                    }
                    try {
                        this.ticketStatusMessageText = nlElement
                                .getElementsByTagName("StatusMsg").item(0)
                                .getTextContent();

                    } catch (Exception e) {

                    }
                }
            }
        }
    }


    /**
     * After a successful full cancellation, or for an unknown caller, it clears the task and
     * restarts at SelectJourneyActivity. For the "CancellationActivityAuto" caller it restarts at
     * MyBookingActivity, and for "CancellationActivity" it only finishes. The super method is not
     * called; the finish at the end closes this screen in every case.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onBackPressed() {
        Intent intent;
        if (this.statusValue == 1) {
            intent = new Intent(getApplicationContext(),
                    SelectJourneyActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, including the
            // cancellation screens behind this one, so Back from the new screen cannot return
            // here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // fromActivity must not be null here. It starts as "" and is only overwritten from the
            // extras.
            if (fromActivity.equals("CancellationActivityAuto")) {
                intent = new Intent(getApplicationContext(),
                        MyBookingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (fromActivity.equals("CancellationActivity")) {
                // finishing returns to the calling cancellation screen
            } else {
                intent = new Intent(getApplicationContext(),
                        SelectJourneyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Views are looked up first. The extras are then copied into fields for journeyType 1 or 2,
     * and only after that are labels filled and listeners attached, because the labels and the
     * seat box builders read those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmcancel);

        // The default handler covers uncaught exceptions on every thread of the process from this
        // point on, not only this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));

        extras = this.getIntent().getExtras();

        settings = new SessionStore(ConfirmCancelActivity.this);

        configValues = settings.getActivityFlags().split(",");

        totalRow = (TableRow) this.findViewById(R.id.r_ll7_total);
        divider = findViewById(R.id.dr_line);
        onwardSeatContainer = (LinearLayout) findViewById(R.id.llHorizontalul);
        seatLayout = (LinearLayout) findViewById(R.id.llseat);
        onwardSeatLayout = (LinearLayout) findViewById(R.id.llcheckcancleseat);
        returnSeatContainer = (LinearLayout) findViewById(R.id.llHorizontalul_r);
        returnSeatLayout = (LinearLayout) findViewById(R.id.llcheckcancleseat_r);
        returnTripCheckBox = (CheckBox) findViewById(R.id.chk_return_trip);
        onwardTripCheckBox = (CheckBox) findViewById(R.id.chk_onward_trip);
        partialCancelCheckBox = (CheckBox) findViewById(R.id.chk_Partial_Cancel);
        loadButton = (Button) findViewById(R.id.btnload);
        cancelMessageView = (TextView) findViewById(R.id.tv_cancelmsg);
        ImageButton menuBtn = (ImageButton) this.findViewById(R.id.ib_menuButton);
        menuBtn.setImageResource(R.drawable.ic_action_back);

        menuBtn.setOnClickListener(new BackClickListener(this));
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
        txtTitle.setText(R.string.confirm_cancel);
        txtTitle.setBackgroundColor(this.getResources().getColor(
                R.color.dateColor));
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersionName = packageInfo.versionName;
        appVersionCode = "" + packageInfo.versionCode;
        // preferences is a second SessionStore next to settings. It supplies the user type and the
        // user id sent with the policy request.
        preferences = new SessionStore(this);
        userType = preferences.getUserType();
        pnrView = (TextView) findViewById(R.id.tv_PNR);
        paxFixView = (TextView) findViewById(R.id.tv_Pax_Fix);
        paxTextView = (TextView) findViewById(R.id.tv_Pax);
        subRouteView = (TextView) findViewById(R.id.tv_subRoute);
        journeyDateView = (TextView) findViewById(R.id.tv_journeyDate);
        seatNamesView = (TextView) findViewById(R.id.tv_seatNames);
        totalFareView = (TextView) findViewById(R.id.tv_totalFare);
        refundAmountView = (TextView) findViewById(R.id.tv_refundAmount);

        pnrFixView = (TextView) findViewById(R.id.tv_PNR_Fix);
        subRouteFixView = (TextView) findViewById(R.id.tv_subRoute_Fix);
        journeyDateFixView = (TextView) findViewById(R.id.tv_journeyDate_Fix);
        seatNamesFixView = (TextView) findViewById(R.id.tv_seatNames_Fix);
        totalFareFixView = (TextView) findViewById(R.id.tv_totalFare_Fix);
        refundAmountFixView = (TextView) findViewById(R.id.tv_refundAmount_Fix);

        acceptTermsCheckBox = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms_Confirm);
        onwardTripButton = (TextView) findViewById(R.id.btn_onward_trip);
        payTermsView = (TextView) findViewById(R.id.btn_Pay_Terms_Confirm);
        policyButton = (Button) findViewById(R.id.btn_policy);
        policyCloseButton = (Button) findViewById(R.id.btn_policy_close);
        policyLayout = (LinearLayout) findViewById(R.id.bTextconfirm);
        confirmCancelButton = (Button) findViewById(R.id.btn_confirmCancel);
        policyWebView = new WebView(this);

        returnRefundTotalView = (TextView) findViewById(R.id.r_tv_refundAmount_total);
        returnRefundFixTotalView = (TextView) findViewById(R.id.r_tv_refundAmount_Fix_total);

        returnPnrView = (TextView) findViewById(R.id.r_tv_PNR);
        returnPaxFixView = (TextView) findViewById(R.id.r_tv_Pax_Fix);
        returnPaxView = (TextView) findViewById(R.id.r_tv_Pax);
        returnSubRouteView = (TextView) findViewById(R.id.r_tv_subRoute);
        returnJourneyDateView = (TextView) findViewById(R.id.r_tv_journeyDate);
        returnSeatNamesView = (TextView) findViewById(R.id.r_tv_seatNames);
        returnTotalFareView = (TextView) findViewById(R.id.r_tv_totalFare);
        returnRefundAmountView = (TextView) findViewById(R.id.r_tv_refundAmount);

        returnPnrFixView = (TextView) findViewById(R.id.r_tv_PNR_Fix);
        returnSubRouteFixView = (TextView) findViewById(R.id.r_tv_subRoute_Fix);
        returnJourneyDateFixView = (TextView) findViewById(R.id.r_tv_journeyDate_Fix);
        returnSeatNamesFixView = (TextView) findViewById(R.id.r_tv_seatNames_Fix);
        returnTotalFareFixView = (TextView) findViewById(R.id.r_tv_totalFare_Fix);
        returnRefundAmountFixLabel = (TextView) findViewById(R.id.r_tv_refundAmount_Fix);

        returnTripButton = (TextView) findViewById(R.id.btn_return_trip);

        policyWebView = new WebView(this);
        payTermsView.setOnClickListener(new PayTermsClickListener(this));
        messageView = (TextView) this.findViewById(R.id.tv_Message);
        strMessageView = (TextView) this.findViewById(R.id.tv_strMsg);
        // This sees only the checkbox states set in the layout. Later clicks re-evaluate the
        // enabled state through showTripRefunds.
        if (onwardTripCheckBox.isChecked() || returnTripCheckBox.isChecked()) {
            partialCancelCheckBox.setEnabled(true);
        }
        if (extras != null) {
            try {
                // Bundle.getInt returns 0 for an absent key, so a missing extra leaves journeyType
                // 0 and skips both copy blocks below.
                journeyType = extras.getInt("NojourneyType");
            } catch (Exception e) {
            }
        }

        // Each read sits in its own try, so one failing read does not stop the rest. A missing key
        // gives null for strings and 0 for numbers rather than an exception.
        if (journeyType == 1) {

            try {
                fromActivity = extras.getString("FromActivity");
            } catch (Exception e) {
            }

            try {
                sourceCityId = extras.getInt("sel_SourceCityID");
            } catch (Exception e) {
            }

            try {
                destinationCityId = extras.getInt("sel_DestinationCityID");
            } catch (Exception e) {
            }

            try {
                this.orderAmount = extras.getDouble("OrderAmount");
            } catch (Exception e) {
            }

            try {
                this.pnrAmountText = extras.getString("PNRAmount");
            } catch (Exception e) {
            }
            try {
                this.refundAmountValue = extras.getDouble("RefundAmount");
            } catch (Exception e) {
            }
            try {
                this.refundCharges = extras.getDouble("RefundCharges");
            } catch (Exception e) {
            }

            try {
                this.seatNames = extras.getString("SeatNames");
            } catch (Exception e) {
            }
            try {
                this.journeyDate = extras.getString("journeyDate");
            } catch (Exception e) {
            }
            try {
                subRoute = extras.getString("subRoute");
            } catch (Exception e) {
            }
            try {
                // The PNR arrives as an int and is kept as text. A missing key gives "0".
                pnrNo = String.valueOf(extras.getInt("PNRNo"));
            } catch (Exception e) {
            }

            try {
                this.refundPercent = extras.getString("RefundPer");
            } catch (Exception e) {
            }
            try {
                this.orderDetailId = extras.getString("OrderDetailID");
            } catch (Exception e) {
            }
            try {
                this.orderId = extras.getString("OrderID");
            } catch (Exception e) {
            }
            try {
                this.customerName = extras.getString("CustName");
            } catch (Exception e) {
            }
            try {
                this.customerMobile = extras.getString("CustMobile");
            } catch (Exception e) {
            }
            try {
                this.email = extras.getString("et_email");
            } catch (Exception e) {
            }
            try {
                this.payPnr = extras.getString("et_Pay_PNR");
            } catch (Exception e) {
            }

            try {
                seatStringAll = extras.getString("ITS_SeatString11");
            } catch (Exception e) {
            }
            try {
                amountSummary = orderAmount + "*" + refundAmountValue + "*"
                        + seatNames + "*" + refundCharges + "*" + extraInfo;
            } catch (Exception e) {
            }
            try {
                totalPax = extras.getInt("TotalPax");
            } catch (Exception e) {
            }
        }

        // The onward leg uses the same keys as a single-leg booking, and the return leg uses the
        // same names with an "r_" prefix. The fare texts come from "PNRAmount" and "PNRAmount1",
        // and the two seat lists from "ITS_SeatString0" and "ITS_SeatString1".
        if (journeyType == 2) {
            try {
                this.totalAmountText = extras.getString("PNRAmount");
            } catch (Exception e) {
            }
            try {
                this.returnAmountText = extras.getString("PNRAmount1");
            } catch (Exception e) {
            }
            try {
                fromActivity = extras.getString("FromActivity");
            } catch (Exception e) {
            }

            try {
                sourceCityId = extras.getInt("sel_SourceCityID");
            } catch (Exception e) {
            }

            try {
                destinationCityId = extras.getInt("sel_DestinationCityID");
            } catch (Exception e) {
            }
            try {
                this.orderAmount = extras.getDouble("OrderAmount");
            } catch (Exception e) {
            }

            try {
                this.refundAmountValue = extras.getDouble("RefundAmount");
            } catch (Exception e) {
            }
            try {
                this.refundCharges = extras.getDouble("RefundCharges");
            } catch (Exception e) {
            }

            try {
                this.seatNames = extras.getString("SeatNames");
            } catch (Exception e) {
            }
            try {
                this.journeyDate = extras.getString("journeyDate");
            } catch (Exception e) {
            }
            try {
                subRoute = extras.getString("subRoute");
            } catch (Exception e) {
            }
            try {
                pnrNo = String.valueOf(extras.getInt("PNRNo"));
            } catch (Exception e) {
            }

            try {
                this.refundPercent = extras.getString("RefundPer");
            } catch (Exception e) {
            }
            try {
                this.orderDetailId = extras.getString("OrderDetailID");
            } catch (Exception e) {
            }
            try {
                this.orderId = extras.getString("OrderID");
            } catch (Exception e) {
            }
            try {
                this.customerName = extras.getString("CustName");
            } catch (Exception e) {
            }
            try {
                this.customerMobile = extras.getString("CustMobile");
            } catch (Exception e) {
            }

            try {
                amountSummary = orderAmount + "*" + refundAmountValue + "*"
                        + seatNames + "*" + refundCharges + "*" + extraInfo;
            } catch (Exception e) {
            }
            try {
                totalPax = extras.getInt("TotalPax");
            } catch (Exception e) {
            }
            try {
                returnSourceCityId = extras.getInt("r_sel_SourceCityID");
            } catch (Exception e) {
            }
            try {
                returnDestinationCityId = extras
                        .getInt("r_sel_DestinationCityID");
            } catch (Exception e) {
            }
            try {
                this.returnOrderAmount = extras.getDouble("r_OrderAmount");
            } catch (Exception e) {
            }

            try {
                this.returnRefundAmountValue = extras
                        .getDouble("r_RefundAmount");
            } catch (Exception e) {
            }
            try {
                this.refundCharges = extras.getDouble("RefundCharges");
            } catch (Exception e) {
            }

            try {
                this.returnSeatNames = extras.getString("r_SeatNames");
            } catch (Exception e) {
            }
            try {
                this.returnJourneyDate = extras.getString("r_journeyDate");
            } catch (Exception e) {
            }
            try {
                returnSubRoute = extras.getString("r_subRoute");
            } catch (Exception e) {
            }
            try {
                returnPnrNo = String.valueOf(extras.getInt("r_PNRNo"));
            } catch (Exception e) {
            }

            try {
                this.returnRefundPer = extras.getString("r_RefundPer");
            } catch (Exception e) {
            }
            try {
                this.returnOrderDetailId = extras.getString("r_OrderDetailID");
            } catch (Exception e) {
            }
            try {
                this.returnOrderId = extras.getString("r_OrderID");
            } catch (Exception e) {
            }
            try {
                amountSummary = orderAmount + "*" + refundAmountValue + "*"
                        + seatNames + "*" + refundCharges + "*" + extraInfo;
            } catch (Exception e) {
            }

            try {
                email = extras.getString("et_email");
            } catch (Exception e) {
            }

            try {
                this.onwardSeatString = extras.getString("ITS_SeatString0");
            } catch (Exception e) {
            }
            try {
                this.returnSeatString = extras.getString("ITS_SeatString1");
            } catch (Exception e) {
            }
            try {
                this.payPnr = extras.getString("et_Pay_PNR");
            } catch (Exception e) {
            }
            try {
                this.returnTotalPax = extras.getInt("r_TotalPax");
            } catch (Exception e) {
            }


        }

        if (journeyType == 1) {

            // The seat list is split on commas, so "A1,A2,B3" becomes three labels, one per future
            // seat box. onwardSeatLayout is hidden here, so the one-pixel strips it receives later
            // stay out of view.
            String[] seatNames = seatStringAll.split(",");
            onwardSeatLayout.setVisibility(View.GONE);
            onwardSeatNames = seatNames;

            totalFareView.setText(pnrAmountText);
            // With one passenger there is nothing to split between seats, so the partial-cancel
            // option is hidden.
            if (totalPax == 1) {
                partialCancelCheckBox.setVisibility(View.GONE);
            }

        }

        if (journeyType == 2) {

            String[] seatNames = onwardSeatString.split(",");
            onwardSeatLayout.setVisibility(View.GONE);
            onwardSeatNames = seatNames;
            String[] returnSeatSplitNames = returnSeatString.split(",");
            onwardSeatLayout.setVisibility(View.GONE);
            returnSeatLabels = returnSeatSplitNames;
            totalFareView.setText(totalAmountText);
            returnTotalFareView.setText(returnAmountText);

            // For a return booking the option is hidden only when both legs have a single
            // passenger.
            if (totalPax == 1 && returnTotalPax == 1) {
                partialCancelCheckBox.setVisibility(View.GONE);
            }

        }
        // This check runs after the passenger checks, so "0" at index 12 hides the option whatever
        // the passenger counts. Any other value attaches the click listener that builds the seat
        // boxes.
        if (configValues[12].equals("0")) {
            partialCancelCheckBox.setVisibility(View.GONE);
        } else {
            partialCancelCheckBox.setOnClickListener(new PartialCancelClickListener(this));
        }

        // Both trip checkboxes get the same behaviour, because OnwardCheckListener only inherits
        // ReturnCheckListener. Either click recomputes every refund label.
        findViewById(R.id.chk_onward_trip).setOnClickListener(
                new OnwardCheckListener(this));
        findViewById(R.id.chk_return_trip).setOnClickListener(
                new ReturnCheckListener(this));

        if (journeyType == 2) {

            returnPnrView.setVisibility(View.VISIBLE);
            returnPaxView.setVisibility(View.VISIBLE);
            returnPaxFixView.setVisibility(View.VISIBLE);
            returnSubRouteView.setVisibility(View.VISIBLE);

            returnJourneyDateView.setVisibility(View.VISIBLE);
            returnSeatNamesView.setVisibility(View.VISIBLE);
            returnTotalFareView.setVisibility(View.VISIBLE);
            returnRefundAmountView.setVisibility(View.VISIBLE);
            returnPnrFixView.setVisibility(View.VISIBLE);
            returnSubRouteFixView.setVisibility(View.VISIBLE);

            returnJourneyDateFixView.setVisibility(View.VISIBLE);
            returnSeatNamesFixView.setVisibility(View.VISIBLE);

            returnTotalFareFixView.setVisibility(View.VISIBLE);
            returnRefundAmountFixLabel.setVisibility(View.VISIBLE);

            returnTripCheckBox.setVisibility(View.VISIBLE);
            returnTripButton.setVisibility(View.VISIBLE);
            // For a return booking with more than one passenger on either leg, the option is made
            // visible explicitly, unless index 12 of configValues is "0".
            if (totalPax == 1 && returnTotalPax == 1) {
                partialCancelCheckBox.setVisibility(View.GONE);
            } else if (!configValues[12].equals("0")) {
                partialCancelCheckBox.setVisibility(View.VISIBLE);
            }
            if (onwardTripCheckBox.isChecked()) {
                onwardCheckedFlag = 1;

            } else {
                onwardCheckedFlag = 0;

            }

        }


        policyButton.setOnClickListener(new PolicyClickListener(this));
        policyCloseButton.setOnClickListener(new PolicyCloseListener(this));


        // The API sends dates as yyyy-MM-dd, and they are shown as dd-MM-yyyy. The server text
        // must match the first pattern for the date to parse; a date that doesn't is shown as sent.
        apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        loadButton.setOnClickListener(new LoadClickListener(this));

        // The concatenation with "" turns the PNR into text for the label.
        pnrView.setText("" + pnrNo);
        paxTextView.setText(this.customerName + " - "
                + this.customerMobile);

        subRouteView.setText(subRoute);
        Date date = null;
        try {
            // A null journeyDate makes toString throw inside the try, so date stays null, as it
            // does for unparsable text.
            date = apiDateFormat.parse(journeyDate.toString());
        } catch (Exception e) {

        }
        journeyDateView.setText(date != null ? displayDateFormat.format(date) : journeyDate);

        seatNamesView.setText(seatNames);
        // For a return booking totalFareView is set again further down to totalAmountText, so this
        // pnrAmountText value is kept only for a single leg.
        totalFareView.setText("" + pnrAmountText);
        // The refund label carries the percent only when one was passed. refundAmountValue 450.5
        // with refundPercent "75" gives "450.5 ( 75% )", and with null or "" it gives "450.5". A
        // non-numeric percent makes parseDouble throw here.
        if (refundPercent != null && refundPercent.length() > 0) {
            refundAmountView.setText("" + amountFormat.format(refundAmountValue)
                    + " ( " + amountFormat.format(Double.parseDouble(refundPercent))
                    + "% )");

        } else {
            refundAmountView.setText("" + amountFormat.format(refundAmountValue)
                    + "");
        }

        if (journeyType == 2) {

            returnPnrView.setText("" + returnPnrNo);
            returnPaxView.setText(this.customerName + " - "
                    + this.customerMobile);
            returnSubRouteView.setText(returnSubRoute);

            Date returnDate = null;
            try {
                returnDate = apiDateFormat.parse(returnJourneyDate.toString());
            } catch (Exception e) {

            }
            returnJourneyDateView.setText(returnDate != null ? displayDateFormat.format(returnDate) : returnJourneyDate);
            returnSeatNamesView.setText(returnSeatNames);
            returnTotalFareView.setText("" + returnAmountText);
            totalFareView.setText("" + totalAmountText);
            // The same label rule applied to the return leg's refund and the "r_RefundPer"
            // percent.
            if (returnRefundPer != null && returnRefundPer.length() > 0) {
                returnRefundAmountView.setText("" + amountFormat.format(returnRefundAmountValue)
                        + " ( " + amountFormat.format(Double.parseDouble(returnRefundPer))
                        + "% )");

            } else {
                returnRefundAmountView.setText("" + amountFormat.format(returnRefundAmountValue)
                        + "");
            }

        }
        confirmCancelButton.setOnClickListener(new ConfirmClickListener(this));

    }


    /**
     * Runs webService.callService off the main thread. onPostExecute then chooses the parse
     * methods and screen changes from the action name. For every action, an empty reply is handled
     * as a network failure.
     */
    public class ConfirmCancelTask extends AsyncTask<String, Void, String> {
        String actionName;

        public ConfirmCancelTask(String actionName) {
            this.actionName = actionName;
        }

        @Override
        protected String doInBackground(String... params) {
            // actionName is overwritten with params[0], so the action passed in execute decides the
            // onPostExecute branch, not the constructor argument. params[1] is the request handed to
            // callService.
            actionName = params[0];
            return webService.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // On an empty reply the wait dialog is closed and dialogFlag is reset, so a later load
            // does not open the confirmation dialog. InternetErrorActivity is then started on top
            // of this screen.
            if (result.equals("")) {
                try{
                // Any exception from dismiss is ignored so that the reply is still handled; every
                // branch uses the same guard.
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }}catch (Exception e){}
                dialogFlag = 0;
                Intent intent = new Intent(ConfirmCancelActivity.this,
                        InternetErrorActivity.class);
                startActivity(intent);
            } else {
                if (actionName.equals("ConfirmCancellation")) {
                    try{
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }}catch (Exception e){}
                    // StatusMessage supplies statusValue and messageText, and CancellationDetails
                    // supplies the refund and ticket texts for the success message.
                    parseRefundStatus(result, "StatusMessage");
                    parseRefundStatusMessages(result, "CancellationDetails");
                    if (statusValue == 1) {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(("Refund Status : "
                                + (refundStatusMessageText) + "  \n\n "
                                + "Ticket Status : " + (ticketStatusMessageText)));
                    } else {
                        // When the server sends no message, a fixed string resource is shown
                        // instead.
                        if (messageText == null || messageText.length() <= 0) {
                            messageText = getResources().getString(
                                    R.string.ticketnotcancel);
                        }
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(messageText);
                    }

                    // After a full cancellation reply, success or not, every booking, refund,
                    // policy and seat view is hidden, leaving only messageView. The confirm button
                    // goes as well, so the same request cannot be sent twice from this screen.
                    acceptTermsCheckBox.setVisibility(View.GONE);
                    payTermsView.setVisibility(View.GONE);
                    pnrView.setVisibility(View.GONE);
                    paxFixView.setVisibility(View.GONE);
                    paxTextView.setVisibility(View.GONE);
                    subRouteView.setVisibility(View.GONE);
                    journeyDateView.setVisibility(View.GONE);
                    seatNamesView.setVisibility(View.GONE);
                    totalFareView.setVisibility(View.GONE);
                    refundAmountView.setVisibility(View.GONE);
                    pnrFixView.setVisibility(View.GONE);
                    subRouteFixView.setVisibility(View.GONE);
                    journeyDateFixView.setVisibility(View.GONE);
                    seatNamesFixView.setVisibility(View.GONE);
                    totalFareFixView.setVisibility(View.GONE);
                    refundAmountFixView.setVisibility(View.GONE);
                    onwardTripCheckBox.setVisibility(View.GONE);
                    onwardTripButton.setVisibility(View.GONE);
                    returnPnrView.setVisibility(View.GONE);
                    returnPnrFixView.setVisibility(View.GONE);
                    returnPaxView.setVisibility(View.GONE);
                    returnPaxFixView.setVisibility(View.GONE);
                    returnSubRouteView.setVisibility(View.GONE);
                    returnJourneyDateView.setVisibility(View.GONE);
                    returnSeatNamesView.setVisibility(View.GONE);
                    returnTotalFareView.setVisibility(View.GONE);
                    returnRefundAmountView.setVisibility(View.GONE);
                    returnPnrFixView.setVisibility(View.GONE);
                    returnSubRouteFixView.setVisibility(View.GONE);
                    returnJourneyDateFixView.setVisibility(View.GONE);
                    returnSeatNamesFixView.setVisibility(View.GONE);
                    returnTotalFareFixView.setVisibility(View.GONE);
                    returnRefundAmountFixLabel.setVisibility(View.GONE);
                    returnTripCheckBox.setVisibility(View.GONE);
                    returnTripButton.setVisibility(View.GONE);
                    policyButton.setVisibility(View.GONE);
                    policyCloseButton.setVisibility(View.GONE);
                    policyLayout.setVisibility(View.GONE);
                    returnRefundFixTotalView.setVisibility(View.GONE);
                    returnRefundTotalView.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    confirmCancelButton.setVisibility(View.GONE);
                    partialCancelCheckBox.setVisibility(View.GONE);
                    onwardSeatContainer.setVisibility(View.GONE);
                    onwardSeatContainer.setVisibility(View.GONE);
                    seatLayout.setVisibility(View.GONE);
                } else if (actionName.equals("GetCancellationPolicy")) {

                    try{
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }}catch (Exception e){}
                    parseCancellationPolicy(result, "GetCancellationPolicy");
                    parseStatus(result, "StatusMessage");
                    // statusCode is text compared case-insensitively with "1". On success,
                    // policyLoaded stops PolicyClickListener from asking again. On failure it
                    // stays false, so the next open retries.
                    if ("1".equalsIgnoreCase(statusCode)) {
                        policyWebView.loadData(cancellationPolicy, "text/html",
                                "utf-8");

                        policyLoaded = true;
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ConfirmCancelActivity.this);
                        dialog.setMessage(statusMessageText).setTitle("Alert!!..").setCancelable(false).setPositiveButton("OK",  new OkDialogListener(this));
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                } else if (actionName.equals("PartialCancellationDetails")) {
                    try{
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }}catch (Exception e){}
                    parsePartialStatus(result, "StatusMessage");
                    if (partialStatus > 0) {
                        parseCancelSeatDetails(result, "CancellationDetails");
                        // With partial cancel ticked, the figures come from the per-seat reply
                        // arrays. Otherwise the whole-leg values from the extras are used.
                        if (partialCancelCheckBox.isChecked()) {
                            if (journeyType == 1) {
                                // setChecked does not fire the checkbox's OnClickListener, so
                                // ticking the trip boxes here does not call showTripRefunds and
                                // overwrite the figures set just below.
                                onwardTripCheckBox.setChecked(true);
                                if (onwardTripCheckBox.isChecked()) {
                                    // The slot 0 amount is shown as the server sent it, followed
                                    // by the percent rounded by amountFormat. For example, "200"
                                    // with "50.0" gives "200( 50% )".
                                    refundAmountView.setText(""
                                            + (refundAmounts[0] + "( "
                                            + amountFormat.format(Double.parseDouble(refundPercents[0]))
                                            + "% )"));
                                    returnRefundTotalView.setText(""
                                            + refundAmounts[0]);
                                } else {
                                    refundAmountView.setText("-*-");

                                }

                            }
                            if (journeyType == 2) {
                                onwardTripCheckBox.setChecked(true);
                                returnTripCheckBox.setChecked(true);
                                if (onwardTripCheckBox.isChecked()
                                        && returnTripCheckBox.isChecked()) {

                                    // With seats ticked on both legs, slot 0 is read as the onward
                                    // leg and slot 1 as the return leg. The total adds both, so
                                    // "200" and "150.25" give "350.25".
                                    if (onwardSeatText.length() > 0
                                            && returnSeatText.length() > 0) {
                                        returnRefundTotalView
                                                .setText(""
                                                        + amountFormat
                                                        .format(Double
                                                                .parseDouble(refundAmounts[0])
                                                                + Double
                                                                .parseDouble(refundAmounts[1])));
                                        refundAmountView.setText(""
                                                + (refundAmounts[0] + "( "
                                                + amountFormat.format(Double.parseDouble(refundPercents[0]))
                                                + "% )"));
                                        returnRefundAmountView
                                                .setText(""
                                                        + refundAmounts[1] + "( "
                                                        + amountFormat.format(Double.parseDouble(refundPercents[1]))
                                                        + "% )");

                                    } else {
                                        // With seats on one leg only, slot 0 holds that leg's
                                        // figures and the other leg's label shows "0".
                                        if (onwardSeatText.length() > 0) {
                                            returnRefundTotalView
                                                    .setText(""
                                                            + refundAmounts[0]);
                                            refundAmountView
                                                    .setText(""
                                                            + (refundAmounts[0] + "( "
                                                            + amountFormat.format(Double.parseDouble(refundPercents[0]))
                                                            + "% )"));
                                            returnRefundAmountView.setText("0");
                                        } else if (returnSeatText.length() > 0) {
                                            returnRefundTotalView
                                                    .setText(""
                                                            + refundAmounts[0]);
                                            refundAmountView.setText("0");
                                            returnRefundAmountView
                                                    .setText(""
                                                            + refundAmounts[0] + "( "
                                                            + amountFormat.format(Double.parseDouble(refundPercents[0]))
                                                            + "% )");
                                        } else {
                                            returnRefundTotalView.setText("-*-");

                                        }
                                    }
                                } else {
                                    Toast.makeText(
                                            ConfirmCancelActivity.this,
                                            R.string.PleasecheckOnwardandReturntrip,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else {
                            // Without partial cancel, each of the four tick combinations sets the
                            // total and both leg labels from the extras. For example, onward 450.5
                            // at "75" and return 300 at "50", both ticked, give a total of
                            // "750.5".
                            if (returnTripCheckBox.isChecked()
                                    && onwardTripCheckBox.isChecked()) {
                                returnRefundTotalView.setText(""
                                        + (amountFormat
                                        .format(returnRefundAmountValue
                                                + refundAmountValue)));
                                refundAmountView
                                        .setText(""
                                                + (amountFormat
                                                .format(refundAmountValue)
                                                + " ( " + ( amountFormat.format(Double.parseDouble(refundPercent))
                                                + "% )")));
                                returnRefundAmountView
                                        .setText(""
                                                + (amountFormat
                                                .format(returnRefundAmountValue)
                                                + "(" + (amountFormat.format(Double.parseDouble(returnRefundPer)) + "%)")));
                            }

                            if (returnTripCheckBox.isChecked()
                                    && !onwardTripCheckBox.isChecked()) {
                                returnRefundTotalView.setText(""
                                        + (amountFormat
                                        .format(returnRefundAmountValue)));
                                refundAmountView.setText("0");
                                returnRefundAmountView
                                        .setText(""
                                                + (amountFormat
                                                .format(returnRefundAmountValue)
                                                + " ( " + ( amountFormat.format(Double.parseDouble(returnRefundPer))
                                                + "% )")));

                            }
                            if (onwardTripCheckBox.isChecked()
                                    && !returnTripCheckBox.isChecked()) {
                                returnRefundTotalView.setText(""
                                        + (amountFormat
                                        .format(refundAmountValue)));
                                refundAmountView
                                        .setText(""
                                                + (amountFormat
                                                .format(refundAmountValue)
                                                + " ( " + (amountFormat.format(Double.parseDouble(refundPercent))
                                                + "% )")));
                                returnRefundAmountView.setText("0");

                            }
                            if (!onwardTripCheckBox.isChecked()
                                    && !returnTripCheckBox.isChecked()) {
                                returnRefundTotalView.setText("0");
                                refundAmountView.setText("0");
                            }

                        }
                        // dialogFlag is 1 only for a request from the confirm button. The yes/no
                        // dialog then shows the figures just displayed before anything is
                        // cancelled. It cannot be dismissed by Back, so one of its two buttons
                        // must be used.
                        if (dialogFlag == 1) {
                            confirmDialog = new Dialog(ConfirmCancelActivity.this);

                            confirmDialog
                                    .requestWindowFeature(Window.FEATURE_NO_TITLE);
                            confirmDialog.setContentView(R.layout.exitdialog);
                            confirmDialog.setCancelable(false);
                            TextView title = (TextView) confirmDialog
                                    .findViewById(R.id.txtTitle);
                            title.setText(getResources().getString(
                                    R.string.cancelticket));

                            Button yesButton = (Button) confirmDialog
                                    .findViewById(R.id.btnPositive);
                            Button noButton = (Button) confirmDialog
                                    .findViewById(R.id.btnNegative);
                            yesButton.setOnClickListener(new PositiveDialogListener(this));
                            noButton.setOnClickListener(new NegativeDialogListener(this));

                            confirmDialog.show();
                        }
                    } else {
                        // A status of 0 or below shows the server message and sets the total to
                        // "0.0". No dialog opens, even if dialogFlag is 1, and dialogFlag keeps
                        // its value until the next requestDetails.
                        AlertHelper.showAlert(ConfirmCancelActivity.this,
                                partialStatusMessage);
                        returnRefundTotalView.setText("0.0");
                    }


                } else if (actionName.equals("PartialConfirmCancellation")) {
                    try{
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }}catch (Exception e){}
                    // The top-level status decides whether the per-leg messages and the ticket
                    // link are read at all.
                    parsePartialConfirmStatus(result, "StatusMessage");
                    if (confirmStatus > 0) {
                        // When an entry inside ConfirmCancellation has its own Status, it
                        // overwrites the confirmStatus value that parsePartialConfirmStatus set from the
                        // top-level StatusMessage. The confirmStatus == 1 check below therefore sees the
                        // last such entry's value. An entry without Status leaves the earlier
                        // value alone, because the exception is swallowed.
                        parsePartialConfirmMessages(result, "ConfirmCancellation");
                        parseTicketPrint(result, "TicketPrint");

                         // A status of 1 shows partialCancelMessage, with a View Ticket button
                         // when a ticket text came back and an Ok button otherwise. The Ok button
                         // goes back to SelectJourneyActivity.
                         if (confirmStatus == 1) {
                             if(ticketPrintText.length() > 0) {
                                 confirmDialog = new Dialog(ConfirmCancelActivity.this);
                                 confirmDialog
                                         .requestWindowFeature(Window.FEATURE_NO_TITLE);
                                 confirmDialog.setContentView(R.layout.exitdialog);
                                 confirmDialog.setCancelable(false);
                                 final TextView title = (TextView) confirmDialog
                                         .findViewById(R.id.txtTitle);
                                 title.setText(partialCancelMessage);

                                 Button yesButton = (Button) confirmDialog
                                         .findViewById(R.id.btnPositive);
                                 Button noButton = (Button) confirmDialog
                                         .findViewById(R.id.btnNegative);
                                 noButton.setVisibility(View.GONE);
                                 yesButton.setText("View Ticket");
                                 // View Ticket stores ticketPrintText in the session and opens
                                 // TicketPrintActivity.
                                 yesButton.setOnClickListener(new ViewTicketListener(this));
                                 confirmDialog.show();
                             }else if(ticketPrintText.equals(""))
                             {
                                 confirmDialog = new Dialog(ConfirmCancelActivity.this);
                                 confirmDialog
                                         .requestWindowFeature(Window.FEATURE_NO_TITLE);
                                 confirmDialog.setContentView(R.layout.exitdialog);
                                 confirmDialog.setCancelable(false);
                                 final TextView title = (TextView) confirmDialog
                                         .findViewById(R.id.txtTitle);
                                 title.setText(partialCancelMessage);

                                 Button yesButton = (Button) confirmDialog
                                         .findViewById(R.id.btnPositive);
                                 Button noButton = (Button) confirmDialog
                                         .findViewById(R.id.btnNegative);
                                 noButton.setVisibility(View.GONE);
                                 yesButton.setText("Ok");
                                 yesButton.setOnClickListener(new OkTicketListener(this));
                                 confirmDialog.show();
                             }
                             }
                            else
                            {
                             // Any other positive status shows the server's StatusMessage with a
                             // single OK button, which leaves through onBackPressed.
                             cancelDialogTitle = statusMessageText;
                             confirmDialog = new Dialog(ConfirmCancelActivity.this);

                             confirmDialog
                                     .requestWindowFeature(Window.FEATURE_NO_TITLE);
                             confirmDialog.setContentView(R.layout.exitdialog);
                             confirmDialog.setCancelable(false);
                             final TextView title = (TextView) confirmDialog
                                     .findViewById(R.id.txtTitle);
                             title.setText(cancelDialogTitle);

                             Button yesButton = (Button) confirmDialog
                                     .findViewById(R.id.btnPositive);
                             Button noButton = (Button) confirmDialog
                                     .findViewById(R.id.btnNegative);
                             noButton.setVisibility(View.GONE);
                             yesButton.setText("OK");
                             yesButton.setOnClickListener(new CloseTicketListener(this));

                             confirmDialog.show();
                         }
                        // For a positive status other than 1, this toast appears together with the
                        // dialog.
                        if (confirmStatus == 1) {
                            messageView.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(ConfirmCancelActivity.this,"Ticket not Cancled",Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A status of 0 or below only shows the server message. The return skips
                        // the hiding below, so the screen keeps its selection and the user can try
                        // again.
                        Toast.makeText(ConfirmCancelActivity.this,""+statusMessageText,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This is reached only when confirmStatus > 0. The booking, refund, policy and
                    // partial-cancel views are hidden, and the result dialog stays on screen.
                    seatLayout.setVisibility(View.GONE);
                    // Hiding the cancel message and every booking view leaves the modal result
                    // dialog as the only way forward.
                    cancelMessageView.setVisibility(View.GONE);
                    acceptTermsCheckBox.setVisibility(View.GONE);
                    payTermsView.setVisibility(View.GONE);
                    pnrView.setVisibility(View.GONE);
                    paxFixView.setVisibility(View.GONE);
                    paxTextView.setVisibility(View.GONE);
                    subRouteView.setVisibility(View.GONE);
                    journeyDateView.setVisibility(View.GONE);
                    seatNamesView.setVisibility(View.GONE);
                    totalFareView.setVisibility(View.GONE);
                    refundAmountView.setVisibility(View.GONE);
                    pnrFixView.setVisibility(View.GONE);
                    subRouteFixView.setVisibility(View.GONE);
                    journeyDateFixView.setVisibility(View.GONE);
                    seatNamesFixView.setVisibility(View.GONE);
                    totalFareFixView.setVisibility(View.GONE);
                    refundAmountFixView.setVisibility(View.GONE);
                    onwardTripCheckBox.setVisibility(View.GONE);
                    onwardTripButton.setVisibility(View.GONE);
                    returnPnrView.setVisibility(View.GONE);
                    returnPnrFixView.setVisibility(View.GONE);
                    returnPaxView.setVisibility(View.GONE);
                    returnPaxFixView.setVisibility(View.GONE);
                    returnSubRouteView.setVisibility(View.GONE);
                    returnJourneyDateView.setVisibility(View.GONE);
                    returnSeatNamesView.setVisibility(View.GONE);
                    returnTotalFareView.setVisibility(View.GONE);
                    returnRefundAmountView.setVisibility(View.GONE);
                    returnPnrFixView.setVisibility(View.GONE);
                    returnSubRouteFixView.setVisibility(View.GONE);
                    returnJourneyDateFixView.setVisibility(View.GONE);
                    returnSeatNamesFixView.setVisibility(View.GONE);
                    returnTotalFareFixView.setVisibility(View.GONE);
                    returnRefundAmountFixLabel.setVisibility(View.GONE);
                    returnTripCheckBox.setVisibility(View.GONE);
                    returnTripButton.setVisibility(View.GONE);
                    policyButton.setVisibility(View.GONE);
                    policyCloseButton.setVisibility(View.GONE);
                    policyLayout.setVisibility(View.GONE);
                    returnRefundFixTotalView.setVisibility(View.GONE);
                    returnRefundTotalView.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    confirmCancelButton.setVisibility(View.GONE);
                    partialCancelCheckBox.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Shows the wait dialog and sends the request; ConfirmCancelTask dismisses the dialog. */
    void request(String operation, String body) {
        // If the wait dialog cannot be shown, the error is ignored and the request is still sent.
        // The field is replaced on each call, and the task dismisses whichever dialog the field
        // points to when the reply arrives.
        try {
            progressDialog = new ProgressDialog(ConfirmCancelActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.PleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
        // The operation name goes to the constructor and again as params[0]. doInBackground uses
        // params[0] both as the service action and for the branch choice.
        new ConfirmCancelTask(operation).execute(operation, body);
    }

    /**
     * Records whether the reply should open the confirmation dialog, then asks the server for the
     * refund figures of the given seats. For a single leg returnPnrNo is still "", so the return
     * part of the request is empty.
     */
    void requestDetails(int flag, String onwardSeats, String returnSeats) {
        dialogFlag = flag;
        request("PartialCancellationDetails", requestBuilder.buildPartialCancellationDetailsRequest(pnrNo,
                onwardSeats, returnPnrNo, returnSeats));
    }

    /**
     * Formats an amount with an optional percent. 450.5 and "75" give "450.5 ( 75% )", and 450.5
     * with "" or null gives "450.5". A non-numeric percent throws NumberFormatException from
     * parseDouble.
     */
    String refundText(double amount, String percent) {
        if (percent != null && percent.length() > 0) {
            return amountFormat.format(amount) + " ( "
                    + amountFormat.format(Double.parseDouble(percent)) + "% )";
        }
        return amountFormat.format(amount);
    }

    /** The refund figures for the ticked legs, as shown before a partial cancellation. */
    void showTripRefunds() {
        boolean onward = onwardTripCheckBox.isChecked();
        boolean ret = returnTripCheckBox.isChecked();
        // Partial cancel can be used only while at least one leg is ticked.
        partialCancelCheckBox.setEnabled(onward || ret);
        refundAmountView.setText(onward ? refundText(refundAmountValue, refundPercent) : "0");
        // The return label exists only for a return booking, so a single leg changes just the
        // onward label and the total.
        if (journeyType == 2) {
            returnRefundAmountView.setText(ret ? refundText(returnRefundAmountValue, returnRefundPer) : "0");
        }
        // An unticked leg adds 0. Onward 450.5 ticked and return 300 unticked give "450.5".
        returnRefundTotalView.setText(amountFormat.format((onward ? refundAmountValue : 0)
                + (ret ? returnRefundAmountValue : 0)));
    }

    // The names of the ticked seat boxes, comma separated
    String checkedSeats(CheckBox[] boxes, String[] names) {
        String text = "";
        // boxes and names must be parallel, with names at least as long as boxes. With nothing
        // ticked the result is "".
        for (int j = 0; j < boxes.length; j++) {
            if (boxes[j].isChecked()) {
                // The comma goes only between names, so ticking the second and third of A1, A2 and
                // A3 gives "A2,A3".
                text = text.length() > 0 ? text + "," + names[j] : names[j];
            }
        }
        return text;
    }

    /**
     * The constructor arguments are not kept. The listener reads the activity's fields directly,
     * and the index is not needed because all boxes are scanned.
     */
    public class OnwardSeatListener implements CompoundButton.OnCheckedChangeListener {
        public OnwardSeatListener(ConfirmCancelActivity activity, int index) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onwardSeatText = checkedSeats(onwardSeatBoxes, onwardSeatNames);
        }
    }

    /**
     * The return-leg counterpart, rebuilding returnSeatText from returnSeatBoxes and
     * returnSeatLabels.
     */
    public class ReturnSeatListener implements CompoundButton.OnCheckedChangeListener {
        public ReturnSeatListener(ConfirmCancelActivity activity, int index) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            returnSeatText = checkedSeats(returnSeatBoxes, returnSeatLabels);
        }
    }

    /**
     * Opens TermsConditionActivity with a slide animation. A failure to apply the animation is
     * ignored.
     */
    public class PayTermsClickListener implements View.OnClickListener {
        public PayTermsClickListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(ConfirmCancelActivity.this, TermsConditionActivity.class));
            try {
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
            } catch (Exception e) {
            }
        }
    }

    public class PartialCancelClickListener implements View.OnClickListener {
        public PartialCancelClickListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // The containers and both seat texts are cleared first, so every toggle starts with no
            // seats ticked. Old boxes and old selections therefore never carry into a new request.
            onwardSeatContainer.removeAllViews();
            onwardSeatLayout.removeAllViews();
            returnSeatContainer.removeAllViews();
            returnSeatLayout.removeAllViews();
            onwardSeatText = "";
            returnSeatText = "";
            if (partialCancelCheckBox.isChecked()) {
                // Needs onwardSeatNames and, for a return booking, returnSeatLabels, both split
                // from the extras in onCreate.
                createOnwardSeatViews(onwardSeatNames.length);
                if (journeyType == 2) {
                    createReturnSeatViews(returnSeatLabels.length);
                }
                seatLayout.setVisibility(View.VISIBLE);
            } else {
                seatLayout.setVisibility(View.GONE);
                // Returning to whole-leg cancel restores the labels from the extras for the ticked
                // legs.
                showTripRefunds();
            }
        }
    }

    /**
     * Any click on a trip checkbox recomputes the refund labels, the total and whether partial
     * cancel is enabled.
     */
    public class ReturnCheckListener implements View.OnClickListener {
        public ReturnCheckListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            showTripRefunds();
        }
    }

    /**
     * Adds nothing to ReturnCheckListener, so the onward box behaves exactly like the return box.
     */
    public class OnwardCheckListener extends ReturnCheckListener {
        public OnwardCheckListener(ConfirmCancelActivity activity) {
            super(activity);
        }
    }

    public class PolicyClickListener implements View.OnClickListener {
        public PolicyClickListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // A view that already has a parent cannot be added again, so the WebView is attached
            // only on the first open and reused afterwards.
            if (policyWebView.getParent() == null) {
                policyLayout.addView(policyWebView);
            }
            policyLayout.setVisibility(View.VISIBLE);
            policyCloseButton.setVisibility(View.VISIBLE);
            policyButton.setVisibility(View.GONE);
            // The policy is requested only until one successful reply has been loaded. The request
            // carries the stored user id.
            if (!policyLoaded) {
                request("GetCancellationPolicy", requestBuilder.buildCancellationPolicyRequest(preferences.getUserId()));
            }
        }
    }

    /**
     * Only hides the policy; the loaded WebView stays attached for the next open.
     */
    public class PolicyCloseListener implements View.OnClickListener {
        public PolicyCloseListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            policyLayout.setVisibility(View.GONE);
            policyCloseButton.setVisibility(View.GONE);
            policyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seat-level refund figures without opening the confirmation dialog, and needs
     * at least one ticked seat on either leg.
     */
    public class LoadClickListener implements View.OnClickListener {
        public LoadClickListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            if (onwardSeatText.length() == 0 && returnSeatText.length() == 0) {
                AlertHelper.showAlert(ConfirmCancelActivity.this, getString(R.string.Pleaseselectatleastseat));
                return;
            }
            requestDetails(0, onwardSeatText, returnSeatText);
        }
    }

    public class ConfirmClickListener implements View.OnClickListener {
        public ConfirmClickListener(ConfirmCancelActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // The checks run in order: terms accepted, then at least one trip ticked, then, for
            // partial cancel, at least one seat. The first failure shows an alert and sends
            // nothing.
            if (!acceptTermsCheckBox.isChecked()) {
                AlertHelper.showAlert(ConfirmCancelActivity.this, getString(R.string.alrtAcceptTerms));
                return;
            }
            if (!onwardTripCheckBox.isChecked() && !returnTripCheckBox.isChecked()) {
                AlertHelper.showAlert(ConfirmCancelActivity.this, getString(R.string.PleasecheckOnwardandReturntrip));
                return;
            }
            String onwardSeats = onwardSeatText;
            String returnSeats = returnSeatText;
            if (partialCancelCheckBox.isChecked()) {
                if (onwardSeats.length() == 0 && returnSeats.length() == 0) {
                    AlertHelper.showAlert(ConfirmCancelActivity.this, getString(R.string.Pleaseselectatleastseat));
                    return;
                }
            } else {
                // Without partial cancel, whole legs are sent. For a single leg with the onward
                // box ticked, this is seatStringAll, and an unticked onward box sends "".
                onwardSeats = !onwardTripCheckBox.isChecked() ? ""
                        : journeyType == 1 ? seatStringAll : onwardSeatString;
                // The return seats are sent only for a return booking with the return box ticked.
                returnSeats = journeyType == 2 && returnTripCheckBox.isChecked() ? returnSeatString : "";
            }
            // dialogFlag 1 makes the details reply open the yes/no dialog, so the server's figures
            // are shown before the user commits.
            requestDetails(1, onwardSeats, returnSeats);
        }
    }

    /**
     * Only closes the policy error alert; the task passed in is not kept.
     */
    public class OkDialogListener implements DialogInterface.OnClickListener {
        public OkDialogListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    public class PositiveDialogListener implements View.OnClickListener {
        public PositiveDialogListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(View v) {
            // Clears dialogFlag so that later detail replies only refresh the figures, then routes
            // the request: partial cancel sends the ticked seat lists, otherwise whole legs are
            // cancelled.
            confirmDialog.dismiss();
            dialogFlag = 0;
            if (partialCancelCheckBox.isChecked()) {
                request("PartialConfirmCancellation", requestBuilder.buildPartialConfirmCancellationRequest(pnrNo,
                        onwardSeatText, returnPnrNo, returnSeatText, email));
            } else if (onwardTripCheckBox.isChecked()) {
                // For a return booking with both legs ticked, one ConfirmCancellation request
                // carries both legs. Otherwise the return fields are sent as "".
                boolean ret = journeyType == 2 && returnTripCheckBox.isChecked();
                request("ConfirmCancellation", requestBuilder.buildConfirmCancellationRequest(orderId, orderDetailId,
                        pnrNo, email, ret ? returnOrderDetailId : "", ret ? returnPnrNo : ""));
            } else {
                // Reached when the onward box is unticked and the return box is ticked, as
                // ConfirmClickListener requires one of them. Only the return leg is cancelled,
                // using the "r_" extras.
                request("ConfirmCancellation", requestBuilder.buildConfirmCancellationRequest(returnOrderId,
                        returnOrderDetailId, returnPnrNo, email, "", ""));
            }
        }
    }

    public class NegativeDialogListener implements View.OnClickListener {
        public NegativeDialogListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(View v) {
            // Declining only closes the dialog and clears dialogFlag; nothing is sent and the
            // selection stays as it was.
            confirmDialog.dismiss();
            dialogFlag = 0;
        }
    }

    public class ViewTicketListener implements View.OnClickListener {
        public ViewTicketListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(View v) {
            // finish after starting TicketPrintActivity means Back from the ticket does not return
            // to this screen.
            confirmDialog.dismiss();
            settings.setTicketUrl(ticketPrintText);
            startActivity(new Intent(ConfirmCancelActivity.this, TicketPrintActivity.class));
            finish();
        }
    }

    public class OkTicketListener implements View.OnClickListener {
        public OkTicketListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(View v) {
            // Clears the task and restarts at SelectJourneyActivity, so no earlier booking screens
            // remain behind it.
            confirmDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), SelectJourneyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    public class CloseTicketListener implements View.OnClickListener {
        public CloseTicketListener(ConfirmCancelTask task) {
        }

        @Override
        public void onClick(View v) {
            // onBackPressed routes by statusValue and fromActivity and then finishes this screen.
            confirmDialog.dismiss();
            onBackPressed();
        }
    }
}
