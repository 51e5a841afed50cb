/*
 * Collects contact and passenger details for one or two bus legs, prices them on the server,
 * blocks the seats and opens the payment screen. onCreate loads the legs from BusBookingStore and
 * PendingBookingStore, builds passenger rows when settings entry 13 is not "0", and calls
 * startPayment once a 10-digit phone and a name are present. Each server call is an ApiTask, and
 * the action name routes its reply in onPostExecute: FetchDefaultDiscountCoupon leads to
 * ApplyDiscountCoupon, whose figures fill the amount views. When Pay Now has set canProceed to 1,
 * a confirmation dialog follows, then BlockSeatV2 for each leg, then Insert_Order. Every step
 * reads and writes the activity's shared fields, so each reply depends on values the previous step
 * left behind.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.BusBookingStore;
import com.galnofen.khuranatravels.data.PendingBookingStore;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.util.math.fare.amount.decimal.rounding.AmountRounder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ApiTask and the listener inner classes read and write this activity's fields directly, so the
 * order in which replies arrive decides what each field holds when the next request is built.
 */
public class PaymentSelectionActivity extends BaseActivity {

    /**
     * Disabled by startPayment and enabled again only when an ApplyDiscountCoupon reply shows a
     * total above 0; the confirmation gate checks isEnabled.
     */
    Button btnPayNow;
    /**
     * Onward seat string sent as seat codes with ApplyDiscountCoupon and Insert_Order; rebuilt on
     * every coupon reply, and in detailed mode it carries the genders picked in the rows.
     */
    String onwardSeatCodes;
    /**
     * Layout params built once in onCreate from the screen size and shared by every gender
     * spinner.
     */
    LinearLayout.LayoutParams genderParams;
    private Button btnCancel;
    /**
     * Return counterpart of onwardSeatCodes; stays "" for a one-way trip.
     */
    String returnSeatCodes;
    LinearLayout.LayoutParams seatParams;
    private Button btnDiscardReturn;
    /**
     * Seat list shown in the confirmation dialogs and sent with Insert_Order; in detailed mode
     * entries look like "A1,F" joined by "|".
     */
    String onwardSeatDetails;
    EditText etPassengerName;
    String returnSeatDetails;
    EditText etPhone;
    /**
     * Parallel arrays filled by parseFareResponse, one slot per DefaultDiscountCoupon element of
     * an ApplyDiscountCoupon reply. Index i of every array describes the same element, and
     * journeyTypes[i] (1 or 2) says which leg it belongs to.
     */
    private int[] journeyTypes;
    EditText etEmail;
    private double[] baseFares;
    CheckBox chkAcceptTerms;
    private double[] rawTaxes;
    /**
     * Passenger row views, created in onCreate only in detailed passenger mode; otherwise they
     * stay null, so every reader checks detailedPassengerMode first.
     */
    private LinearLayout[] onwardPassengerRows;
    View viewPassengerName;
    private double[] totalTaxes;
    EditText[] onwardNameFields;
    private TextView tvAmount;
    private double[] payableAmounts;
    EditText[] onwardAgeFields;
    private TextView btnTerms;
    private double[] discounts;
    Spinner[] onwardGenderSpinners;
    private TextView tvTicketAmountRs;
    private double[] roundUpAmounts;
    EditText[] onwardSeatFields;
    private TextView tvDiscountAmountRs;
    private String[] baseFareLists;
    LinearLayout[] returnPassengerRows;
    private TextView tvTicketAmount;
    private String[] serviceTaxLists;
    EditText[] returnNameFields;
    private TextView tvDiscountAmount;
    private String[] roundUpLists;
    EditText[] returnAgeFields;
    /**
     * Replaced with a new dialog by showProgress and by the booking branches; reply handlers
     * dismiss whatever instance it holds, inside try blocks that swallow errors.
     */
    ProgressDialog progressDialog;
    private String[] seatStrings;
    Spinner[] returnGenderSpinners;
    /**
     * Intent extras read once in onCreate; only COUPONCODE is taken from them.
     */
    private Bundle extras;
    private int[] discountStatuses;
    EditText[] returnSeatFields;
    private Date today;
    /**
     * Per-leg figures copied from the latest ApplyDiscountCoupon reply; they feed the confirmation
     * text and the Insert_Order request.
     */
    public double onwardBaseFare;
    private TextView txtPassengerDetail;
    private SimpleDateFormat dateFormat;
    public double onwardGst;
    private TextView txtPassengerDetailOnward;
    private String couponType;
    public double onwardRoundUp;
    private TextView txtPassengerDetailReturn;
    /**
     * Latest BlockID, Status and Message read by parseBlockSeatResponse, then copied into the
     * onward or return pair according to requestStep.
     */
    private String blockId;
    public String onwardBaseFareList;
    private String blockStatus;
    public String onwardServiceTaxList;
    /**
     * Coupon field shown after the redeem button; its trimmed text decides whether a redeemed code
     * survives a later default-coupon reply.
     */
    EditText etCouponCode;
    public String onwardRoundUpList;
    /**
     * Created in onCreate and not otherwise used by the code here.
     */
    ActivityHelper dialogHelper;
    Button btnRedeemCode;
    public double returnBaseFare;
    TextView tvCouponCode;
    public double returnRawTax;
    Button btnRedeem;
    public double onwardRawTax;
    /**
     * Message dialog reused by the coupon message and the seat-block failure paths; the OK
     * listeners dismiss whatever instance it holds at click time.
     */
    Dialog messageDialog;
    public double returnGst;
    /**
     * 2 for a round trip and 1 otherwise, sent as the trip type of ApplyDiscountCoupon.
     */
    int tripType;
    public double returnRoundUp;
    /**
     * Session data shared with other screens: trip type, cities, dates, contact details, settings
     * flags and route id.
     */
    SessionStore sessionStore;
    public String returnBaseFareList;
    /**
     * Onward leg data; returnData holds the return leg and is passed where a BusBookingStore is
     * expected, so it is read through the same getters.
     */
    BusBookingStore onwardData;
    public String returnServiceTaxList;
    PendingBookingStore returnData;
    private String androidId;
    public String returnRoundUpList;
    /**
     * Reset to 0 on each fare reply; not read elsewhere in the code here.
     */
    double couponDiscount;
    TextView tvCouponCodeAdd;
    /**
     * Sum of both legs' discounts, rounded with AmountRounder; a positive value decides which
     * confirmation text is used and is sent with Insert_Order.
     */
    public double totalDiscount;
    private String[] onwardDateParts;
    /**
     * Commission strings are made with String.valueOf in onCreate and later parsed back with
     * Double.valueOf in requestDiscount, so they must stay numeric text.
     */
    String returnCommission;
    private String[] returnDateParts;
    String couponMessage;
    String returnCommissionTax;
    private String orderNo;
    String couponDescription;
    String onwardCommissionTax;
    private String fareCategory;
    String onwardCommission;
    String savedName;
    /**
     * Holds the onward route id, not a journey type; sent in the fourth slot of
     * ApplyDiscountCoupon.
     */
    int onwardJourneyType;
    String savedEmail;
    /**
     * Return route id for a round trip, 0 for one-way.
     */
    int returnProductId;
    String busType;
    String savedPhone;
    int tripCount;
    /**
     * onCreate splits the session's activity flags on commas; entry 1 gates the screen in onResume
     * and entry 13 picks detailed passenger mode.
     */
    String[] appSettings;
    int routeId;
    TextView tvServiceTax;
    /**
     * Journey dates with their dash-separated parts reversed, used in the coupon and seat-block
     * requests; returnDateFormatted is "" for one-way.
     */
    String onwardDateFormatted;
    /**
     * Per-leg payable amounts, first from the stores in onCreate, then replaced by each
     * ApplyDiscountCoupon reply.
     */
    double onwardTotalPayable;
    TextView tvServiceTaxRs;
    String returnDateFormatted;
    double returnTotalPayable;
    private String onwardBlockStatus;
    private String blockMessage;
    /**
     * Sum of the legs' payable amounts; shown in tvAmount and required to be above 0 before the
     * confirmation dialog can appear.
     */
    double totalPayable;
    private String returnBlockStatus;
    private double totalTax;
    /**
     * BlockID of each leg's BlockSeatV2 reply; "0" counts as a refused block. Both are reset to
     * null before a new block attempt.
     */
    String onwardBlockId;
    private double totalBaseFare;
    String returnBlockId;
    private double discountDisplay;
    /**
     * Leg payable at load time, kept as the pre-discount fare in ApplyDiscountCoupon and
     * Insert_Order even after replies change onwardTotalPayable.
     */
    double onwardFare;
    String onwardBusType;
    private LinearLayout layoutPassengerDetail;
    double returnFare;
    String returnBusType;
    private LinearLayout layoutPassengerDetailReturn;
    /**
     * Coupon id from the latest fare reply, sent with Insert_Order.
     */
    private int appliedCouponId;
    /**
     * 2 for a round trip and 1 for one-way; the last argument of FetchDefaultDiscountCoupon.
     */
    int journeyMode;
    private int couponId;
    /**
     * One adapter over genders, shared by every gender spinner.
     */
    ArrayAdapter<String> genderAdapter;
    private int paymentMode;
    /**
     * Seat strings from the stores, replaced by SeatStringPara from each fare reply; sent with
     * Insert_Order.
     */
    String onwardSeatString;
    LinearLayout.LayoutParams nameParams;
    private Button btnViewInfo;
    String returnSeatString;
    LinearLayout.LayoutParams ageParams;
    /**
     * Builds request bodies; xmlClient sends them and parses replies into DOM documents.
     */
    RequestBuilder requestBuilder = new RequestBuilder();
    WebService xmlClient = new WebService();
    BaseActivity baseActivity = new BaseActivity();
    /**
     * Filled by startPayment only while empty; set again from the session mobile or the phone
     * field before each confirmation and seat block.
     */
    String contactPhone = "";
    /**
     * Code sent with ApplyDiscountCoupon and Insert_Order; couponCode is whatever the last coupon
     * reply or the redeem button left.
     */
    String couponCodeApplied = "";
    /**
     * PGURL and StatusMessage of the last Insert_Order reply; they start as "" and keep old values
     * when a reply lacks the tags.
     */
    private String pgUrl = "";
    private String statusMessage = "";
    String couponCode = "";
    /**
     * Per-seat summaries joined by "*", built in onCreate.
     */
    private String onwardSeatSummary = "";
    private String returnSeatSummary = "";
    /**
     * Seat counts of each leg sent with ApplyDiscountCoupon; the return count stays 0 on a one-way
     * trip.
     */
    int onwardPassengerCount = 0;
    int returnPassengerCount = 0;
    double onwardDiscountValue = 0.0;
    double returnDiscountValue = 0.0;
    /**
     * Counts BlockSeatV2 replies since the last confirmed price: 0 before any, 1 after the onward
     * reply, 2 after the return reply. parseBlockSeatResponse increments it on every call.
     */
    int requestStep = 0;
    /**
     * Always "" before they are sent: onCreate leaves them at their initial value, and the coupon
     * reply clears them in simple mode.
     */
    String onwardRouteCodeText = "";
    String returnRouteCodeText = "";
    String onwardSeatNoText = "";
    String returnSeatNoText = "";
    /**
     * Spinner choices; the selected text is sent as it is in seat codes and block requests.
     */
    String[] genders = {"M", "F"};
    /**
     * 1 when settings entry 13 is not "0": passenger rows with name, age and gender per seat are
     * shown. At 0 only the single contact name is used.
     */
    int detailedPassengerMode = 0;
    /**
     * Activity context used to create the passenger row views.
     */
    private final Context context = this;

    /* Filter for Name input */
    InputFilter nameFilter = new NameInputFilter(this);

    /* Filter for Age input */
    InputFilter ageFilter = new AgeInputFilter(this);

    /**
     * Set to 1 only by Pay Now after its checks pass. The phone watcher, the redeem button,
     * cancel, failed calls and block errors reset it to 0, so a plain price refresh never opens
     * the confirmation dialog.
     */
    int canProceed = 0;
    /**
     * 1 after the redeem button, so the next fare reply shows couponMessage in a dialog; the
     * dialog's OK and a failed call set it back to 0.
     */
    int errorDialogShown = 0;
    /**
     * Tax info of each leg from the stores, sent with Insert_Order; returnTaxInfoText is "" for
     * one-way.
     */
    String onwardTaxInfoText = "";
    String returnTaxInfoText = "";
    /**
     * Passed to CrashReporter in onCreate.
     */
    String logTag = "PaymentSelection Activity";

    // MD5 hex digest of the given text
    public String md5Hash(String message) {
        // Returns the 16-byte MD5 digest as lowercase hex, or null when the platform has no MD5
        // provider.
        String md5 = "";
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so text outside ASCII is hashed in that
            // encoding.
            digest.update(message.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255: a byte of -1 gives "ff", a
                // byte of 10 gives "a", which the loop pads to "0a". Every byte therefore adds two
                // characters, giving 32 in all.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers receive null rather than an exception.
            return null;
        }
        return md5;

    }

    // Validate email and fetch the default discount coupon
    public void startPayment() {
        // Reads the contact fields, checks the email and starts the coupon lookup. The fare
        // request itself is sent from onPostExecute once the coupon reply arrives, so this is the
        // single entry point for every price refresh.
        savedEmail = etEmail.getText().toString();
        savedPhone = etPhone.getText().toString();
        // Only an empty contactPhone takes the typed phone; a value set earlier is kept.
        if (contactPhone == null || contactPhone.length() <= 0) {
            contactPhone = savedPhone;
        }

        if (savedEmail == null || savedEmail.length() <= 0
                || !savedEmail
                .matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            AlertHelper.showMessage(PaymentSelectionActivity.this, getString(R.string.validEmail));
        } else {
            // Pay Now stays disabled until an ApplyDiscountCoupon reply brings a total above 0, so
            // a second tap cannot start another chain in the meantime.
            btnPayNow.setEnabled(false);
            // The progress dialog stays up through the coupon reply and is dismissed by the fare
            // reply or by a failure.
            showProgress();
            // From Honeycomb on, executeOnExecutor with the thread pool lets this call run
            // alongside other tasks; older platforms use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                // Email, phone and name are read from the fields as they are at this moment, not
                // from the saved copies above.
                new ApiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "FetchDefaultDiscountCoupon", // 0
                        // Action
                        // Name
                        requestBuilder.buildFetchDefaultDiscountCoupon(routeId // 1
                                , etEmail.getText().toString() // 2
                                , onwardDateFormatted // 3
                                , etPhone.getText().toString() // 4
                                , etPassengerName.getText().toString() // 5
                                , onwardBusType // 6
                                , returnDateFormatted // 7
                                , returnBusType // 8
                                , journeyMode));

            } else {

                new ApiTask().execute("FetchDefaultDiscountCoupon", // 0 Action Name
                        requestBuilder.buildFetchDefaultDiscountCoupon(routeId // 1
                                , etEmail.getText().toString() // 2
                                , onwardDateFormatted // 3
                                , etPhone.getText().toString() // 4
                                , etPassengerName.getText().toString() // 5
                                , onwardBusType // 6
                                , returnDateFormatted // 7
                                , returnBusType // 8
                                , journeyMode));

            }

        }
    }

    /**
     * Runs one web service call off the main thread: params[0] is the action name and params[1]
     * the request body from RequestBuilder. The action is kept in a field so that onPostExecute,
     * on the main thread, knows which reply it holds.
     */
    public class ApiTask extends AsyncTask<String, Void, String> {

        String action;

        @Override
        protected String doInBackground(String... params) {
            // Set before the call so onPostExecute can route the reply even when the call fails.
            action = params[0];
            return xmlClient.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String xmlString) {
            // An empty reply is handled as a failed call: flags reset, progress closed, and
            // InternetErrorActivity opened with this activity's name as caller.
            if (xmlString.equals("")) {
                canProceed = 0;
                errorDialogShown = 0;
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                // For the two pricing actions the phone is cleared with an error; PhoneTextWatcher
                // ignores the empty text, and typing 10 digits again restarts pricing.
                if (action.equals("FetchDefaultDiscountCoupon") || action.equals("ApplyDiscountCoupon")) {
                    etPhone.setText("");
                    etPhone.setError("Something Went Wrong,Please Re-Enter Mobile No");
                    etPhone.requestFocus();
                }

                // Call InternetErrorActivity with the caller activity name
                Intent intent = new Intent(PaymentSelectionActivity.this, InternetErrorActivity.class);
                intent.putExtra("caller", "PaymentSelectionActivity");
                startActivity(intent);

            } else {

                // Default coupon reply: settle which code to apply, rebuild the seat strings, then
                // request the fare with requestDiscount.
                if (action.equals("FetchDefaultDiscountCoupon")) {
                    // parseCouponResponse overwrites couponCode only when the reply has a
                    // CouponCode element; otherwise the previous code stays.
                    parseCouponResponse(xmlString, "DefaultDiscountCoupon");
                    // A code the user redeemed stays applied in place of the default coupon.
                    if (couponCodeApplied.length() > 0
                            && couponCodeApplied.equalsIgnoreCase(etCouponCode.getText().toString().trim())) {
                        // A code already redeemed and still typed (case ignored) in the coupon
                        // field wins over the server's default coupon.
                        couponCode = couponCodeApplied;
                    }
                    try {
                        // A non-empty couponCode becomes the applied code; an empty one clears
                        // both. A null couponCode throws on equals, and the catch clears both as
                        // well.
                        if (!couponCode.equals("") && (couponCode != null || couponCode.length() > 0)) {
                            couponCodeApplied = couponCode;
                        } else {
                            couponCodeApplied = "";
                            couponCode = "";
                        }
                    } catch (Exception e) {
                        couponCodeApplied = "";
                        couponCode = "";
                    }

                    // All four seat strings are rebuilt on every coupon reply, so gender changes
                    // made in the rows since the last refresh are picked up.
                    onwardSeatCodes = "";
                    returnSeatCodes = "";
                    onwardSeatDetails = "";
                    returnSeatDetails = "";
                    // Detailed mode builds the strings from the rows; simple mode copies
                    // ready-made strings from the stores.
                    if (detailedPassengerMode == 1) {
                        if (sessionStore.getTripType() == 2) {

                            // Store seat codes with the gender chosen for each passenger
                            String[] onwardSeatSplitNames = onwardData.getSeatDetails().split("\\|");
                            // substring(1) drops the first character before splitting, so
                            // ",500,450" gives ["500","450"]. The seat detail, base fare and tax
                            // lists must have one entry per seat, or the indexing below throws.
                            String[] onwardSplitBasefare = onwardData.getBaseFareList().substring(1).split(",");
                            String[] onwardSplitServicetax = onwardData.getServiceTaxList().substring(1).split(",");
                            for (int i = 0; i < onwardSeatSplitNames.length; i++) {
                                // For base "500" and tax "25" the total is 525.0; String
                                // concatenation prints it as "525.0".
                                double tot = Double.valueOf(onwardSplitBasefare[i])
                                        + Double.valueOf(onwardSplitServicetax[i]);

                                String[] singleSeat = onwardSeatSplitNames[i].split(",");
                                if (i == 0) {
                                    // Example: seat entry "A1,M" with "F" picked in the spinner
                                    // gives the code "A1,F,500,25,525.0" and the detail "A1,F";
                                    // the first seat has no leading separator.
                                    onwardSeatCodes = singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString() + "," + onwardSplitBasefare[i] + "," + onwardSplitServicetax[i] + "," + tot;
                                    onwardSeatDetails = singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString();
                                } else {
                                    // Later seats are appended with "#" in the codes and "|" in
                                    // the details, e.g. "A1,F,500,25,525.0#A2,M,450,22.5,472.5".
                                    onwardSeatCodes = onwardSeatCodes + "#" + singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString() + "," + onwardSplitBasefare[i] + "," + onwardSplitServicetax[i] + "," + tot;
                                    onwardSeatDetails = onwardSeatDetails + "|" + singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString();
                                }

                            }

                            // Same construction for the return leg, using the return rows.
                            String[] returnSeatSplitNames = returnData.getSeatDetails().split("\\|");
                            String[] returnSplitBasefare = returnData.getBaseFareList().substring(1).split(",");
                            String[] returnSplitServicetax = returnData.getServiceTaxList().substring(1).split(",");
                            // This loop is bounded by the stored seat count, while the onward loop
                            // above is bounded by the number of split seat entries; both assume
                            // the two agree.
                            for (int i = 0; i < returnData.getTotalSeats(); i++) {
                                double tot = Double.valueOf(returnSplitBasefare[i]) + Double.valueOf(returnSplitServicetax[i]);

                                String[] singleSeat = returnSeatSplitNames[i].split(",");
                                if (i == 0) {
                                    returnSeatCodes = singleSeat[0] + "," + returnGenderSpinners[i].getSelectedItem().toString() + "," + returnSplitBasefare[i] + "," + returnSplitServicetax[i] + "," + tot;
                                    returnSeatDetails = singleSeat[0] + "," + returnGenderSpinners[i].getSelectedItem().toString();
                                } else {
                                    returnSeatCodes = returnSeatCodes + "#" + singleSeat[0] + "," + returnGenderSpinners[i].getSelectedItem().toString() + "," + returnSplitBasefare[i] + "," + returnSplitServicetax[i] + "," + tot;
                                    returnSeatDetails = returnSeatDetails + "|" + singleSeat[0] + "," + returnGenderSpinners[i].getSelectedItem().toString();
                                }

                            }

                        } else {
                            // One-way detailed mode builds only the onward strings and leaves the
                            // return codes empty.
                            returnSeatCodes = "";
                            String[] onwardSeatSplitNames = onwardData.getSeatDetails().split("\\|");
                            String[] onwardSplitBasefare = onwardData.getBaseFareList().substring(1).split(",");
                            String[] onwardSplitServicetax = onwardData.getServiceTaxList().substring(1).split(",");
                            for (int i = 0; i < onwardData.getTotalSeats(); i++) {
                                double tot = Double.valueOf(onwardSplitBasefare[i]) + Double.valueOf(onwardSplitServicetax[i]);

                                String[] singleSeat = onwardSeatSplitNames[i].split(",");
                                if (i == 0) {
                                    onwardSeatCodes = singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString() + "," + onwardSplitBasefare[i] + "," + onwardSplitServicetax[i] + "," + tot;
                                    onwardSeatDetails = singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString();
                                } else {
                                    onwardSeatCodes = onwardSeatCodes + "#" + singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString() + "," + onwardSplitBasefare[i] + "," + onwardSplitServicetax[i] + "," + tot;
                                    onwardSeatDetails = onwardSeatDetails + "|" + singleSeat[0] + "," + onwardGenderSpinners[i].getSelectedItem().toString();
                                }

                            }

                        }
                    } else {
                        // Simple mode takes the stores' seat codes and details unchanged, and
                        // clears the seat-number and route-code texts before the fare request.
                        if (sessionStore.getTripType() == 2) {
                            onwardSeatCodes = onwardData.getSeatCodes();
                            returnSeatCodes = returnData.getSeatCodes();
                            onwardSeatDetails = onwardData.getSeatDetails();
                            returnSeatDetails = returnData.getSeatDetails();
                            onwardSeatNoText = "";
                            returnSeatNoText = "";
                            onwardRouteCodeText = "";
                            returnRouteCodeText = "";
                            // Tax info is copied here only in simple mode; in detailed mode these
                            // texts keep their earlier values.
                            onwardTaxInfoText = onwardData.getTaxInfo();
                            returnTaxInfoText = returnData.getTaxInfo();
                        } else {
                            onwardSeatCodes = onwardData.getSeatCodes();
                            returnSeatCodes = "";
                            onwardSeatDetails = onwardData.getSeatDetails();
                            returnSeatDetails = "";
                            onwardSeatNoText = "";
                            returnSeatNoText = "";
                            onwardRouteCodeText = "";
                            returnRouteCodeText = "";
                            onwardTaxInfoText = onwardData.getTaxInfo();
                            returnTaxInfoText = "";
                        }
                    }

                    // Call Asynchronous Task for Retrieving Discount & Fare
                    // Details
                    requestDiscount();

                } else if (action.equals("ApplyDiscountCoupon")) {

                    // Fare reply: the progress dialog closes before the figures are applied,
                    // whether or not the confirmation dialog follows.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                    // Parse XML Response String
                    parseFareResponse(xmlString, "DefaultDiscountCoupon");

                    // Payable, base fare, discount and tax figures restart at zero, so a leg
                    // missing from this response adds nothing to the sums below.
                    totalPayable = 0.0;
                    couponDiscount = 0.0;
                    onwardDiscountValue = 0.0;
                    returnDiscountValue = 0.0;
                    onwardTotalPayable = 0.0;
                    returnTotalPayable = 0.0;
                    onwardGst = 0.0;
                    returnGst = 0.0;
                    onwardBaseFare = 0.0;
                    returnBaseFare = 0.0;
                    totalBaseFare = 0.0;

                    // Each reply element fills the leg named by its JourneyType: 1 is onward, 2 is
                    // return. Any other value, including the 0 left when the tag is missing, is
                    // ignored, and a later element of the same type overwrites an earlier one. The
                    // reply's coupon code and id become the applied ones on every pass.
                    for (int i = 0; i < journeyTypes.length; i++) {
                        // Get Default Coupon
                        couponCodeApplied = couponCode;
                        appliedCouponId = couponId;
                        // Reset to "General" on every pass; not read elsewhere in the code here.
                        fareCategory = "General";

                        if (journeyTypes[i] == 1) {
                            onwardBaseFare = baseFares[i];
                            onwardGst = totalTaxes[i];
                            onwardRawTax = rawTaxes[i];
                            onwardTotalPayable = payableAmounts[i];
                            onwardDiscountValue = discounts[i];
                            onwardRoundUp = roundUpAmounts[i];
                            onwardBaseFareList = baseFareLists[i];
                            onwardServiceTaxList = serviceTaxLists[i];
                            onwardRoundUpList = roundUpLists[i];
                            onwardSeatString = seatStrings[i];
                        } else if (journeyTypes[i] == 2) {
                            returnBaseFare = baseFares[i];
                            returnRawTax = rawTaxes[i];
                            returnGst = totalTaxes[i];
                            returnTotalPayable = payableAmounts[i];
                            returnDiscountValue = discounts[i];
                            returnRoundUp = roundUpAmounts[i];
                            returnBaseFareList = baseFareLists[i];
                            returnServiceTaxList = serviceTaxLists[i];
                            returnRoundUpList = roundUpLists[i];
                            returnSeatString = seatStrings[i];
                        }

                    }

                    // Only the two discount and tax sums go through AmountRounder; totalPayable
                    // and the per-leg values are used exactly as parsed.
                    totalPayable = onwardTotalPayable + returnTotalPayable;
                    totalDiscount = onwardDiscountValue + returnDiscountValue;
                    totalDiscount = AmountRounder.round(totalDiscount);
                    totalTax = onwardGst + returnGst;
                    totalTax = AmountRounder.round(totalTax);

                    totalBaseFare = onwardBaseFare + returnBaseFare;
                    // Copied for display; not read again in the code here.
                    discountDisplay = totalDiscount;

                    // Set amount details
                    if (totalBaseFare > 0.0 && totalDiscount > 0.0 || totalTax > 0.0) {
                        // && binds tighter than ||, so the ticket amount shows when base fare and
                        // discount are both above 0, or whenever tax is above 0. Base 900 with
                        // discount 0 and tax 45 shows it; base 900 with discount 0 and tax 0 hides
                        // it.
                        tvTicketAmount.setVisibility(View.VISIBLE);
                        tvTicketAmountRs.setVisibility(View.VISIBLE);
                        tvTicketAmount.setText("Total Amount : ");
                        // The figure is base fare plus discount, e.g. 900.0 + 100.0 shows
                        // "1000.0".
                        tvTicketAmountRs.setText(String.valueOf(totalBaseFare + totalDiscount));
                    } else {
                        tvTicketAmount.setVisibility(View.GONE);
                        tvTicketAmountRs.setVisibility(View.GONE);
                    }

                    // String.valueOf of a double always prints a decimal point, e.g. "1050.0".
                    tvAmount.setText(String.valueOf(totalPayable));

                    // SET DISCOUNT AMOUNT
                    if (totalDiscount > 0.0) {
                        // Discount rows appear only for a positive discount and are hidden again
                        // when a later reply brings none.
                        tvDiscountAmount.setVisibility(View.VISIBLE);
                        tvDiscountAmountRs.setVisibility(View.VISIBLE);
                        tvDiscountAmountRs.setText(String.valueOf(totalDiscount));
                    } else {
                        tvDiscountAmount.setVisibility(View.GONE);
                        tvDiscountAmountRs.setVisibility(View.GONE);
                    }

                    // SET TOTAL PAYABLE
                    if (totalPayable <= 0.0) {
                        // A total of 0 or less counts as a failed price: the phone is cleared with
                        // an error so that retyping it refetches, canProceed drops to 0, and Pay
                        // Now stays disabled.
                        etPhone.setError(getString(R.string.pleaseReentermobilenumber));
                        etPhone.setText("");
                        etPhone.requestFocus();
                        canProceed = 0;
                    } else {
                        // Enabling Pay Now here also opens the confirmation gate below, which
                        // checks isEnabled.
                        btnPayNow.setEnabled(true);
                    }

                    // SET TAX AMOUNT
                    if (totalTax > 0.0) {
                        // Tax rows follow the rounded sum of both legs' GST.
                        tvServiceTax.setVisibility(View.VISIBLE);
                        tvServiceTaxRs.setVisibility(View.VISIBLE);
                        tvServiceTaxRs.setText(String.valueOf(totalTax));
                    } else {
                        tvServiceTax.setVisibility(View.GONE);
                        tvServiceTaxRs.setVisibility(View.GONE);
                    }

                    // Set only by the redeem button, so the coupon message appears in answer to a
                    // typed code, never after a default refresh.
                    if (errorDialogShown == 1) {
                        // Prompt to User
                        try {
                            // Built and shown inside a try so that a window failure is printed
                            // rather than ending the reply handling.
                            messageDialog = new Dialog(PaymentSelectionActivity.this);
                            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            messageDialog.setContentView(R.layout.exitdialog);
                            messageDialog.setCancelable(false);
                            ((TextView) messageDialog.findViewById(R.id.txtTitle))
                                    .setText(couponMessage);

                            Button btnExit = (Button) messageDialog.findViewById(R.id.btnPositive);
                            btnExit.setText("OK");
                            // OK clears errorDialogShown so later refreshes show no coupon
                            // message.
                            btnExit.setOnClickListener(new CouponDialogOkListener(this));

                            Button btnCancel = (Button) messageDialog.findViewById(R.id.btnNegative);
                            btnCancel.setVisibility(View.GONE);

                            messageDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                            messageDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The confirmation appears only when the price is positive, Pay Now is enabled
                    // and Pay Now itself asked for it (canProceed 1).
                    if (totalPayable > 0.0 && btnPayNow.isEnabled() && canProceed == 1) {

                        // requestStep restarts at 0 so that the coming BlockSeatV2 replies map to
                        // onward first, then return.
                        requestStep = 0;
                        savedName = etPassengerName.getText().toString();
                        savedPhone = etPhone.getText().toString();
                        // A mobile stored in the session wins over the typed phone as the contact
                        // number.
                        if (sessionStore.getMobile().equals("")) {
                            contactPhone = etPhone.getText().toString();
                        } else {
                            contactPhone = sessionStore.getMobile();
                        }

                        savedEmail = etEmail.getText().toString();

                        // A round trip with all three return lists present gets the two-leg
                        // dialog; one with any of them null falls to the onward-only branch below.
                        if (sessionStore.getTripType() == 2 && returnBaseFareList != null
                                && returnServiceTaxList != null && returnRoundUpList != null) {
                            // Display Dialog box for prompting to user

                            String onwardInfo;
                            // Holds the return part of the message, then gets the grand total
                            // appended.
                            String allInfo;
                            // With a discount the base fare shown is the leg's base plus its own
                            // discount, so the text lists the fare before the reduction.
                            if (totalDiscount > 0.0) {

                                onwardInfo = "\n\n\t*Onward Journey*\n\n" + sessionStore.getFromCityName() + " To " + sessionStore.getToCityName() + "\nJourney Date: \t" + sessionStore.getJourneyDate() + "\nDeparture Time: \t" + onwardData.getDepartureTime() + "\nArrival Time: \t" + onwardData.getArrivalTime() + "\nTotal Passenger: \t" + onwardData.getTotalSeats()
                                        + "\nSeat List: \t" + onwardSeatDetails + "\nBase Fare: \t" + (onwardBaseFare + onwardDiscountValue) + "\nGST: \t" + onwardGst + "\nTotal Amount: \t" + onwardTotalPayable;

                            } else {

                                onwardInfo = "\t*Onward Journey*\n\n" + sessionStore.getFromCityName() + " To " + sessionStore.getToCityName() + "\nJourney Date: \t" + sessionStore.getJourneyDate() + "\nDeparture Time: \t" + onwardData.getDepartureTime() + "\nArrival Time: \t" + onwardData.getArrivalTime() + "\nTotal Passenger: \t" + onwardData.getTotalSeats()
                                        + "\nSeat List: \t" + onwardSeatDetails + "\nBase Fare: \t" + onwardBaseFare + "\nGST: \t" + onwardGst + "\nTotal Amount: \t" + onwardTotalPayable;

                            }

                            // The total discount line goes only at the end of the return part.
                            if (totalDiscount > 0.0) {

                                allInfo = "\t*Return Journey*\n\n" + sessionStore.getToCityName() + " To " + sessionStore.getFromCityName() + "\nJourney Date: \t" + sessionStore.getReturnDate() + "\nDeparture Time: \t" + returnData.getDepartureTime() + "\nArrival Time: \t" + returnData.getArrivalTime() + "\nTotal Passenger: \t" + returnData.getTotalSeats()
                                        + "\nSeat List: \t" + returnSeatDetails + "\nBase Fare: \t" + (returnBaseFare + returnDiscountValue) + "\nGST: \t" + returnGst + "\nTotal Amount: \t" + returnTotalPayable
                                        + "\n\nTotal Discount Amount: \t" + totalDiscount;
                            } else {

                                allInfo = "\t*Return Journey*\n\n" + sessionStore.getToCityName() + " To " + sessionStore.getFromCityName() + "\nJourney Date: \t" + sessionStore.getReturnDate() + "\nDeparture Time: \t" + returnData.getDepartureTime() + "\nArrival Time: \t" + returnData.getArrivalTime() + "\nTotal Passenger: \t" + returnData.getTotalSeats()
                                        + "\nSeat List: \t" + returnSeatDetails + "\nBase Fare: \t" + returnBaseFare + "\nGST: \t" + returnGst + "\nTotal Amount: \t" + returnTotalPayable;
                            }

                            // Grand total of both legs, as in tvAmount.
                            allInfo = allInfo + "\n\nTotal Payable Amount : \t" + totalPayable;
                            // Builder and dialog are created inside the try so that a failure to
                            // show is printed and the screen stays usable.
                            AlertDialog.Builder builder = null;
                            AlertDialog alert = null;
                            try {
                                builder = new AlertDialog.Builder(PaymentSelectionActivity.this);
                                // Pay Now here goes to ReturnTripPayNowListener, which blocks the
                                // onward and then the return seats.
                                builder.setMessage(onwardInfo + "\n" + "\n" + allInfo)
                                        .setCancelable(false)
                                        .setPositiveButton("Pay Now", new ReturnTripPayNowListener(this));
                                // Cancel resets canProceed, so a later refresh does not reopen
                                // this dialog.
                                builder.setNegativeButton("Cancel", new ReturnTripCancelListener(this));

                                // Displays alert with message from Dialog
                                alert = builder.create();
                                alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                                alert.show();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            // Missing onward fare lists are handled like a failed price: the phone
                            // is cleared with an error and no dialog appears.
                            if (onwardBaseFareList == null || onwardServiceTaxList == null || onwardRoundUpList == null) {
                                etPhone.setText("");
                                etPhone.setError("Re Enter Mobile Number");
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                // Display Dialog box for prompting to user
                                String allInfo;

                                // The one-way text adds totalDiscount, not onwardDiscountValue, to
                                // the base fare shown.
                                if (totalDiscount > 0.0) {
                                    // Example: base 900.0 and discount 100.0 show "Base Fare:
                                    // 1000.0" and "Total Discount Amount: 100.0".
                                    allInfo = "\t*Onward Journey*\n\n" + sessionStore.getFromCityName() + " To " + sessionStore.getToCityName() + "\nJourney Date: \t" + sessionStore.getJourneyDate() + "\nDeparture Time: \t" + onwardData.getDepartureTime() + "\nArrival Time: \t" + onwardData.getArrivalTime() + "\nTotal Passenger: \t" + onwardData.getTotalSeats()
                                            + "\nSeat List: \t" + onwardSeatDetails + "\nBase Fare: \t" + (onwardBaseFare + totalDiscount) + "\nGST: \t" + onwardGst + "\nTotal Discount Amount: \t" + totalDiscount
                                            + "\nTotal Amount: \t" + totalPayable;
                                } else {
                                    allInfo = "\t*Onward Journey*\n\n" + sessionStore.getFromCityName() + " To " + sessionStore.getToCityName() + "\nJourney Date: \t" + sessionStore.getJourneyDate() + "\nDeparture Time: \t" + onwardData.getDepartureTime() + "\nArrival Time: \t" + onwardData.getArrivalTime() + "\nTotal Passenger: \t" + onwardData.getTotalSeats()
                                            + "\nSeat List: \t" + onwardSeatDetails + "\nBase Fare: \t" + onwardBaseFare + "\nGST: \t" + onwardGst + "\nTotal Amount: \t" + totalPayable;
                                }

                                AlertDialog.Builder builder = null;
                                AlertDialog alert = null;
                                try {
                                    builder = new AlertDialog.Builder(PaymentSelectionActivity.this);
                                    // Pay Now here blocks only the onward seats.
                                    builder.setMessage(allInfo)
                                            .setCancelable(false)
                                            .setPositiveButton("Pay Now", new OnwardTripPayNowListener(this));
                                    builder.setNegativeButton("Cancel", new OnwardTripCancelListener(this));

                                    // Displays alert with message from Dialog
                                    alert = builder.create();
                                    alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                                    alert.show();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        }

                    }

                } else if (action.equals("BlockSeatV2")) {
                    // Parse XML Response String
                    parseBlockSeatResponse(xmlString, "ITSBlockSeatV2");
                    // The reply was parsed just above, which also advanced requestStep. The
                    // handling below runs only when blockStatus is non-null; it holds the last
                    // Status read by any block reply, so a reply without Status still proceeds if
                    // an earlier one had it.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    // Validate Response
                    if (blockStatus != null) {

                        // Contact values are refreshed the same way as before the confirmation.
                        savedName = etPassengerName.getText().toString();
                        savedPhone = etPhone.getText().toString();
                        if (sessionStore.getMobile().equals("")) {
                            contactPhone = etPhone.getText().toString();
                        } else {
                            contactPhone = sessionStore.getMobile();
                        }
                        savedEmail = etEmail.getText().toString();

                        // Round trip: two block replies arrive, onward then return. Each reply
                        // passes through these branches, and only a refusal or the second success
                        // acts; anything else returns and waits.
                        if (sessionStore.getTripType() == 2) {

                            // Shared by the two failure branches, which differ only in the OK
                            // listener class.
                            Button btnExit;
                            View.OnClickListener okListener;
                            // First reply, onward BlockID "0" and no return reply yet: the onward
                            // block was refused, so the failure dialog shows the server message.
                            if (onwardBlockStatus != null && onwardBlockStatus.length() > 0
                                    && onwardBlockId != null && onwardBlockId.length() > 0 && onwardBlockId.equals("0") && returnBlockId == null) {
                                // Dropping canProceed keeps a later refresh from reopening the
                                // confirmation.
                                canProceed = 0;
                                if (onwardBlockId.equals("0")) {
                                    blockStatus = onwardBlockStatus;
                                }

                                // The dialog is shown after the branches, at the common show
                                // below, once the listener is attached.
                                messageDialog = new Dialog(PaymentSelectionActivity.this);
                                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                messageDialog.setContentView(R.layout.exitdialog);
                                messageDialog.setCancelable(false);
                                ((TextView) messageDialog.findViewById(R.id.txtTitle))
                                        .setText(blockMessage);
                                Button btnCancel = (Button) messageDialog.findViewById(R.id.btnNegative);
                                btnCancel.setVisibility(View.GONE);

                                btnExit = (Button) messageDialog.findViewById(R.id.btnPositive);
                                btnExit.setText("OK");
                                okListener = new OnwardBlockFailedListener(this);

                            } else if (returnBlockStatus == null || returnBlockStatus.length() <= 0
                                    || returnBlockId == null || returnBlockId.length() <= 0 || onwardBlockId.equals("0")) {
                                // Returns quietly while the return reply is still missing, and
                                // also when the onward id is "0" after the return reply has
                                // arrived.
                                return;
                            } else if (!returnBlockId.equals("0") || onwardBlockId.equals("0")) {
                                // Insert_Order goes out only after both replies are parsed; at any
                                // other step the reply is dropped.
                                if (requestStep == 2) {

                                    // A new progress dialog covers the order call; the
                                    // Insert_Order handler dismisses it.
                                    try {
                                        progressDialog = new ProgressDialog(PaymentSelectionActivity.this);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setMessage(getString(R.string.Sendingbookingdetails));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                    } catch (Exception e) {
                                    }

                                    // Operator, category, pickup, drop and boarding texts have '&'
                                    // turned into '&amp;' before going into the XML request; city
                                    // names and seat strings are passed as they are. The journey
                                    // date is the session date split on '-' with its parts
                                    // reversed, so a-b-c is sent as c-b-a. The seater, sleeper and
                                    // semi-sleeper fares must parse as doubles, or the call throws
                                    // before any request goes out.
                                    new ApiTask().execute(
                                            "Insert_Order", // 0 Action Name
                                            requestBuilder.buildInsertOrderReturnTrip(routeId,
                                                    couponCodeApplied,
                                                    appliedCouponId,
                                                    etEmail.getText().toString(),
                                                    etPhone.getText().toString(),
                                                    etPassengerName.getText().toString(),
                                                    totalPayable,
                                                    totalDiscount,
                                                    etPhone.getText().toString(),
                                                    onwardRouteCodeText,
                                                    onwardData.getOperatorId(),
                                                    onwardData.getOperatorName().replaceAll("&", "&amp;"),
                                                    onwardBaseFare,
                                                    onwardBaseFareList,
                                                    onwardData.getCategoryId(),
                                                    onwardData.getCategoryName().replaceAll("&", "&amp;"),
                                                    onwardData.getDepartureTime(),
                                                    onwardDiscountValue,
                                                    onwardSeatCodes,
                                                    onwardData.getPickupId(),
                                                    onwardData.getPickupName().replaceAll("&", "&amp;"),
                                                    onwardData.getPickupTime(),
                                                    sessionStore.getFromCityId(),
                                                    sessionStore.getFromCityName(),
                                                    onwardSeatString,
                                                    onwardData.getRouteId(),
                                                    onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
                                                    onwardData.getBoardingAddress().replaceAll("&", "&amp;"),
                                                    onwardFare,
                                                    onwardTotalPayable,
                                                    onwardSeatNoText,
                                                    onwardData.getDropId(),
                                                    onwardData.getDropName().replaceAll("&", "&amp;"),
                                                    onwardData.getDropTime(),
                                                    onwardData.getBusType(),
                                                    onwardRoundUpList,
                                                    onwardData.getRouteTimeId(),
                                                    onwardData.getBusNumber(),
                                                    onwardData.getBusId(),
                                                    onwardRawTax,
                                                    onwardRoundUp,
                                                    onwardData.getFareDetails(),
                                                    onwardTaxInfoText,
                                                    onwardData.getSeatTypes(),
                                                    onwardSeatDetails,
                                                    onwardGst,
                                                    onwardServiceTaxList,
                                                    onwardCommission,
                                                    onwardCommissionTax,
                                                    sessionStore.getFromCityName() + " To " + sessionStore.getToCityName(),
                                                    sessionStore.getToCityId(),
                                                    sessionStore.getToCityName(),
                                                    onwardData.getTotalSeats(),
                                                    Double.parseDouble(onwardData.getSeaterFare()),
                                                    onwardData.getSleeperSeats(),
                                                    Double.parseDouble(onwardData.getSleeperFare()),
                                                    onwardData.getSemiSleeperSeats(),
                                                    Double.parseDouble(onwardData.getSemiSleeperFare()),
                                                    onwardData.getExtraSeats(),
                                                    returnRouteCodeText,
                                                    returnData.getOperatorId(),
                                                    returnData.getOperatorName().replaceAll("&", "&amp;"),
                                                    returnBaseFare,
                                                    returnBaseFareList,
                                                    returnData.getCategoryId(),
                                                    returnData.getCategoryName().replaceAll("&", "&amp;"),
                                                    returnData.getDepartureTime(),
                                                    returnDiscountValue,
                                                    returnSeatCodes,
                                                    returnData.getPickupId(),
                                                    returnData.getPickupName().replaceAll("&", "&amp;"),
                                                    returnData.getPickupTime(),
                                                    sessionStore.getToCityId(),
                                                    sessionStore.getToCityName(),
                                                    returnSeatString,
                                                    returnData.getRouteId(),
                                                    returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0],
                                                    returnData.getBoardingAddress().replaceAll("&", "&amp;"),
                                                    returnFare,
                                                    returnTotalPayable,
                                                    returnSeatNoText,
                                                    returnData.getDropId(),
                                                    returnData.getDropName().replaceAll("&", "&amp;"),
                                                    returnData.getDropTime(),
                                                    returnData.getBusType(),
                                                    returnRoundUpList,
                                                    returnData.getRouteTimeId(),
                                                    returnData.getBusNumber(),
                                                    returnData.getBusId(),
                                                    returnRawTax,
                                                    returnRoundUp,
                                                    returnData.getFareDetails(),
                                                    returnTaxInfoText,
                                                    returnData.getSeatTypes(),
                                                    returnSeatDetails,
                                                    returnGst,
                                                    returnServiceTaxList,
                                                    returnCommission,
                                                    returnCommissionTax,
                                                    sessionStore.getToCityName() + " To " + sessionStore.getFromCityName(),
                                                    sessionStore.getFromCityId(),
                                                    sessionStore.getFromCityName(),
                                                    returnData.getTotalSeats(),
                                                    Double.parseDouble(returnData.getSeaterFare()),
                                                    returnData.getSleeperSeats(),
                                                    Double.parseDouble(returnData.getSleeperFare()),
                                                    returnData.getSemiSleeperSeats(),
                                                    Double.parseDouble(returnData.getSemiSleeperFare()),
                                                    returnData.getExtraSeats()));
                                }
                                // Returns before the common dialog show below, so nothing else
                                // appears while the order call runs.
                                return;
                            } else {
                                // Return id "0": the return block was refused and the server
                                // message is shown.
                                canProceed = 0;
                                if (returnBlockId.equals("0")) {
                                    blockStatus = returnBlockStatus;
                                }

                                messageDialog = new Dialog(PaymentSelectionActivity.this);
                                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                messageDialog.setContentView(R.layout.exitdialog);
                                messageDialog.setCancelable(false);
                                ((TextView) messageDialog.findViewById(R.id.txtTitle))
                                        .setText(blockMessage);
                                Button btnCancel = (Button) messageDialog.findViewById(R.id.btnNegative);
                                btnCancel.setVisibility(View.GONE);

                                btnExit = (Button) messageDialog.findViewById(R.id.btnPositive);
                                btnExit.setText("OK");
                                okListener = new ReturnBlockFailedListener(this);
                            }
                            // Attached here for whichever round-trip failure branch built the
                            // dialog.
                            btnExit.setOnClickListener(okListener);

                        } else {
                            // One-way: the first reply decides. Without both a status and an id
                            // there is nothing to act on, so it returns quietly.
                            if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0
                                    || onwardBlockId == null || onwardBlockId.length() <= 0) {
                                return;
                            } else if (!onwardBlockId.equals("0")) {

                                // Any onward id other than "0" counts as a successful block and
                                // leads straight to Insert_Order.
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivity.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage(getString(R.string.Sendingbookingdetails));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception e) {
                                }

                                // Unlike the round trip, the onward discount slot receives
                                // totalDiscount; everything else matches the onward half of the
                                // round-trip order, including the '&amp;' and date rules noted
                                // there.
                                new ApiTask().execute(
                                        "Insert_Order", // 0 Action Name
                                        requestBuilder.buildInsertOrder(routeId,
                                                couponCodeApplied,
                                                appliedCouponId,
                                                etEmail.getText().toString(),
                                                etPhone.getText().toString(),
                                                etPassengerName.getText().toString(),
                                                totalPayable,
                                                totalDiscount,
                                                etPhone.getText().toString(),
                                                onwardRouteCodeText,
                                                onwardData.getOperatorId(),
                                                onwardData.getOperatorName().replaceAll("&", "&amp;"),
                                                onwardBaseFare,
                                                onwardBaseFareList,
                                                onwardData.getCategoryId(),
                                                onwardData.getCategoryName().replaceAll("&", "&amp;"),
                                                onwardData.getDepartureTime(),
                                                totalDiscount,
                                                onwardSeatCodes,
                                                onwardData.getPickupId(),
                                                onwardData.getPickupName().replaceAll("&", "&amp;"),
                                                onwardData.getPickupTime(),
                                                sessionStore.getFromCityId(),
                                                sessionStore.getFromCityName(),
                                                onwardSeatString,
                                                onwardData.getRouteId(),
                                                onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
                                                onwardData.getBoardingAddress().replaceAll("&", "&amp;"),
                                                onwardFare,
                                                onwardTotalPayable,
                                                onwardSeatNoText,
                                                onwardData.getDropId(),
                                                onwardData.getDropName().replaceAll("&", "&amp;"),
                                                onwardData.getDropTime(),
                                                onwardData.getBusType(),
                                                onwardRoundUpList,
                                                onwardData.getRouteTimeId(),
                                                onwardData.getBusNumber(),
                                                onwardData.getBusId(),
                                                onwardRawTax,
                                                onwardRoundUp,
                                                onwardData.getFareDetails(),
                                                onwardTaxInfoText,
                                                onwardData.getSeatTypes(),
                                                onwardSeatDetails,
                                                onwardGst,
                                                onwardServiceTaxList,
                                                onwardCommission,
                                                onwardCommissionTax,
                                                sessionStore.getFromCityName() + " To " + sessionStore.getToCityName(),
                                                sessionStore.getToCityId(),
                                                sessionStore.getToCityName(),
                                                onwardData.getTotalSeats(),
                                                Double.parseDouble(onwardData.getSeaterFare()),
                                                onwardData.getSleeperSeats(),
                                                Double.parseDouble(onwardData.getSleeperFare()),
                                                onwardData.getSemiSleeperSeats(),
                                                Double.parseDouble(onwardData.getSemiSleeperFare()),
                                                onwardData.getExtraSeats()));
                                // Returns before the failure dialog code below.
                                return;
                            }

                            // Onward id "0": the failure dialog shows the server message.
                            canProceed = 0;
                            blockStatus = onwardBlockStatus;
                            messageDialog = new Dialog(PaymentSelectionActivity.this);
                            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            messageDialog.setContentView(R.layout.exitdialog);
                            messageDialog.setCancelable(false);
                            ((TextView) messageDialog.findViewById(R.id.txtTitle))
                                    .setText(blockMessage);
                            Button btnCancel = (Button) messageDialog.findViewById(R.id.btnNegative);
                            btnCancel.setVisibility(View.GONE);

                            Button btnExit = (Button) messageDialog.findViewById(R.id.btnPositive);
                            btnExit.setText("OK");
                            btnExit.setOnClickListener(new BlockFailedListener(this));

                            // Errors while closing are ignored.
                            try {
                                if (messageDialog != null && messageDialog.isShowing()) {
                                    messageDialog.dismiss();
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // Common show for every failure branch that reaches this point; the
                        // success branches have already returned.
                        messageDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        messageDialog.show();

                    }

                } else if (action.equals("Insert_Order")) {
                    // Parse XML Response String
                    parseOrderResponse(xmlString, "Insert_Order");
                    // The order reply was parsed just above into orderNo, pgUrl and statusMessage.
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                    // An order number counts only when non-null, non-empty and not "0"; otherwise
                    // the StatusMessage alert shows.
                    if (orderNo != null && !orderNo.equals("0") && orderNo.length() > 0) {
                        // An order without a payment URL gets the same StatusMessage alert.
                        if (pgUrl != null && pgUrl.length() > 0) {
                            // Order created, open the payment gateway
                            String orderId = "";
                            try {
                                // The order number with "|462" appended is hashed with md5Hash;
                                // the hex digest travels as ORDER_ID and the plain number as
                                // EcommerceOrderId.
                                orderId = orderNo + "|462";
                                orderId = md5Hash(orderId);

                                // Save contact details in app settings
                                sessionStore.saveContactDetails(false, etPassengerName
                                        .getText().toString(), etPhone
                                        .getText().toString(),
                                        etEmail.getText().toString());

                                // The contact fields were saved to the session just above, before
                                // the payment screen opens.
                                Intent intent = new Intent(getApplicationContext(),
                                        PayCCAvenueActivity.class);
                                intent.putExtra("RedirectURL", pgUrl);
                                intent.putExtra("ORDER_ID", orderId);
                                intent.putExtra("EcommerceOrderId", orderNo);
                                // The raw session trip type, so 2 means a round trip and any other
                                // value one-way.
                                intent.putExtra("IsReturnTrip", sessionStore.getTripType());

                                if (sessionStore.getTripType() == 2) {
                                    intent.putExtra("OnwardTotalPayableAmount",
                                            String.valueOf(onwardTotalPayable));
                                    intent.putExtra("OnwardTotalSeat", onwardData.getTotalSeats());
                                    intent.putExtra("OnwardProduct", onwardData.getFromCityName() + " To "
                                            + onwardData.getToCityName());
                                    intent.putExtra("OnwardCategory",
                                            String.valueOf(onwardData.getCategoryId()));
                                    // SKU is "<route time id> - <bus id>", e.g. route time 15 and
                                    // bus 7 give "15 - 7".
                                    intent.putExtra("OnwardProductSKU",
                                            String.valueOf(onwardData.getRouteTimeId())
                                                    + " - "
                                                    + String.valueOf(onwardData.getBusId()));

                                    // Return extras are added only for a round trip; the one-way
                                    // branch sends the onward keys alone.
                                    intent.putExtra("ReturnTotalPayableAmount",
                                            String.valueOf(returnTotalPayable));
                                    intent.putExtra("ReturnTotalSeat", returnData.getTotalSeats());
                                    intent.putExtra("ReturnProduct", returnData.getFromCityName() + " To "
                                            + returnData.getToCityName());
                                    intent.putExtra("ReturnCategory",
                                            String.valueOf(returnData.getCategoryId()));
                                    intent.putExtra("ReturnProductSKU",
                                            String.valueOf(returnData.getRouteTimeId())
                                                    + " - "
                                                    + String.valueOf(returnData.getBusId()));
                                } else {
                                    intent.putExtra("OnwardTotalPayableAmount",
                                            String.valueOf(onwardTotalPayable));
                                    intent.putExtra("OnwardTotalSeat", onwardData.getTotalSeats());
                                    intent.putExtra("OnwardProduct", onwardData.getFromCityName() + " To "
                                            + onwardData.getToCityName());
                                    intent.putExtra("OnwardCategory",
                                            String.valueOf(onwardData.getCategoryId()));
                                    intent.putExtra("OnwardProductSKU",
                                            String.valueOf(onwardData.getRouteTimeId())
                                                    + " - "
                                                    + String.valueOf(onwardData.getBusId()));
                                }

                                // This activity is not finished, so going back from the payment
                                // screen returns here. Any exception in this block is caught and
                                // ignored.
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left,
                                        R.anim.slide_right);

                            } catch (Exception ex) {
                            }

                        } else {
                            // No payment URL: canProceed drops and the server's StatusMessage
                            // shows with an OK that only closes the alert.
                            canProceed = 0;
                            AlertDialog.Builder orderAlertBuilder = new AlertDialog.Builder(
                                    PaymentSelectionActivity.this);
                            orderAlertBuilder
                                    .setMessage(statusMessage)
                                    .setTitle(getString(R.string.alert))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new PaymentUrlMissingListener(this));

                            AlertDialog alertOrder = orderAlertBuilder.create();
                            alertOrder.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            alertOrder.show();

                        }
                    } else {
                        // Order refused or missing: same alert, with the order-failure listener.
                        canProceed = 0;
                        AlertDialog.Builder orderAlertBuilder = new AlertDialog.Builder(
                                PaymentSelectionActivity.this);
                        orderAlertBuilder
                                .setMessage(statusMessage)
                                .setTitle(getString(R.string.alert))
                                .setCancelable(false)
                                .setPositiveButton("OK", new OrderFailedListener(this));

                        AlertDialog alertOrder = orderAlertBuilder.create();
                        alertOrder.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        alertOrder.show();

                    }
                }

            }
        }
    }


    // To parse XML Response for parsing Coupon
    public void parseCouponResponse(String xmlString, String HeadTagName) {
        // Reads every element with the given tag; when more than one carries CouponCode, the last
        // one wins.
        Document doc = xmlClient.parseXml(xmlString);

        // Get Tasks
        NodeList tasks = doc.getElementsByTagName(HeadTagName);
        if (tasks.getLength() > 0) {
            Element element = null;
            // The loop runs up to and including getLength; item returns null for that index, and
            // the null check skips it.
            for (int i = 0; i <= tasks.getLength(); i++) {
                element = (Element) tasks.item(i);
                if (element != null) {

                    // A missing CouponCode element throws inside the try, leaving couponCode
                    // unchanged.
                    try {
                        couponCode = element.getElementsByTagName("CouponCode")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                }
            }
        }

    }

    // To parse XML Response for parsing Block Seat
    public void parseBlockSeatResponse(String xmlString, String HeadTagName) {
        // Fills blockId, blockStatus and blockMessage from the reply, then files them under the
        // onward or return leg by requestStep.
        Document doc = xmlClient.parseXml(xmlString);

        // Get Tasks
        NodeList tasks = doc.getElementsByTagName(HeadTagName);
        if (tasks.getLength() > 0) {
            Element element = null;
            for (int i = 0; i <= tasks.getLength(); i++) {
                element = (Element) tasks.item(i);
                if (element != null) {

                    // Each tag is read in its own try, so a missing one keeps the field's previous
                    // value rather than clearing it.
                    try {
                        blockId = element.getElementsByTagName("BlockID").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        blockStatus = element.getElementsByTagName("Status").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        blockMessage = element.getElementsByTagName("Message")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    // Step 0 is the onward reply and step 1 the return reply; at any other step
                    // the values stay in blockId and blockStatus only.
                    if (requestStep == 0) {
                        onwardBlockStatus = blockStatus;
                        onwardBlockId = blockId;
                    } else if (requestStep == 1) {
                        returnBlockStatus = blockStatus;
                        returnBlockId = blockId;
                    }

                }
            }
        }
        // Incremented even when the reply has no matching element, so the step counts replies, not
        // successful parses.
        requestStep = requestStep + 1;

    }

    // To parse XML Response for parsing Fare
    public void parseFareResponse(String xmlString, String HeadTagName) {
        // One slot per matching element: the arrays are replaced on every call, so no figure of an
        // earlier reply survives. Each value is read in its own try, and a missing or non-numeric
        // tag leaves 0 or null in its slot.
        Document doc = xmlClient.parseXml(xmlString);

        // Get Tasks
        NodeList tasks = doc.getElementsByTagName(HeadTagName);
        journeyTypes = new int[tasks.getLength()];
        baseFares = new double[tasks.getLength()];
        rawTaxes = new double[tasks.getLength()];
        totalTaxes = new double[tasks.getLength()];
        payableAmounts = new double[tasks.getLength()];
        discounts = new double[tasks.getLength()];
        roundUpAmounts = new double[tasks.getLength()];
        baseFareLists = new String[tasks.getLength()];
        serviceTaxLists = new String[tasks.getLength()];
        roundUpLists = new String[tasks.getLength()];
        seatStrings = new String[tasks.getLength()];
        discountStatuses = new int[tasks.getLength()];

        if (tasks.getLength() > 0) {
            Element element = null;
            // As in the other parsers, the extra pass at index getLength gets null from item and
            // is skipped.
            for (int i = 0; i <= tasks.getLength(); i++) {
                element = (Element) tasks.item(i);
                if (element != null) {

                    // A missing or non-integer JourneyType leaves 0, which the assignment loop in
                    // onPostExecute ignores.
                    try {
                        journeyTypes[i] = Integer.parseInt(element
                                .getElementsByTagName("JourneyType").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                    // couponId, couponCode and couponMessage are single fields, so the last
                    // element carrying them decides their values.
                    try {
                        couponId = Integer.parseInt(element
                                .getElementsByTagName("CouponId").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        couponCode = element.getElementsByTagName("CouponCode")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    // Double.valueOf rejects empty text, so an empty TotalBaseFare leaves 0.0 for
                    // that leg.
                    try {
                        baseFares[i] = Double.valueOf(element
                                .getElementsByTagName("TotalBaseFare").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        rawTaxes[i] = Double.valueOf(element
                                .getElementsByTagName("TotalStaxWithOutRoundUp")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        totalTaxes[i] = Double.valueOf(element
                                .getElementsByTagName("TotalStax").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                    // Totalpayableamount becomes the leg's payable amount; a missing tag leaves
                    // 0.0, which can make the total 0 and fail the price.
                    try {
                        payableAmounts[i] = Double.valueOf(element
                                .getElementsByTagName("Totalpayableamount")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        discounts[i] = Double.valueOf(element
                                .getElementsByTagName("TotalDiscount").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                    try {
                        roundUpAmounts[i] = Double.valueOf(element
                                .getElementsByTagName("STaxRoundUpAmount")
                                .item(0).getTextContent());
                    } catch (Exception ex) {
                    }

                    // A missing list leaves null, which the confirmation branches check before
                    // showing a dialog.
                    try {
                        baseFareLists[i] = element
                                .getElementsByTagName("BaseFareList").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        serviceTaxLists[i] = element
                                .getElementsByTagName("ServiceTaxList").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        roundUpLists[i] = element
                                .getElementsByTagName("RoundUpList").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }

                    // Shown in the coupon dialog after a redeem; a reply without CouponMsg keeps
                    // the previous message.
                    try {
                        couponMessage = element.getElementsByTagName("CouponMsg")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }

                    // SeatStringPara becomes the leg's seat string sent with Insert_Order.
                    try {
                        seatStrings[i] = element
                                .getElementsByTagName("SeatStringPara").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }

                    try {
                        discountStatuses[i] = Integer.parseInt(element
                                .getElementsByTagName("DiscountStatus").item(0)
                                .getTextContent());
                    } catch (Exception ex) {
                    }

                }
            }
        }

    }

    // To parse XML Response for parsing Order
    public void parseOrderResponse(String xmlString, String HeadTagName) {
        // Reads OrderNo, PGURL and StatusMessage; missing tags keep the values of an earlier order
        // reply.
        Document doc = xmlClient.parseXml(xmlString);

        // Get Tasks
        NodeList tasks = doc.getElementsByTagName(HeadTagName);
        if (tasks.getLength() > 0) {
            Element element = null;
            for (int i = 0; i <= tasks.getLength(); i++) {
                element = (Element) tasks.item(i);
                if (element != null) {

                    // The last matching element wins, as in the other parsers.
                    try {
                        orderNo = element.getElementsByTagName("OrderNo").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        pgUrl = element.getElementsByTagName("PGURL").item(0)
                                .getTextContent();
                    } catch (Exception ex) {
                    }
                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen, even while a request is running.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_selection);

        // Replaces the process-wide default handler, so an uncaught exception on any thread goes
        // to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, logTag));

        sessionStore = new SessionStore(PaymentSelectionActivity.this);

        // The flags string must have at least 14 comma-separated entries, since entries 1 and 13
        // are read; "0" at 13 means simple mode and anything else detailed mode.
        appSettings = sessionStore.getActivityFlags().split(",");
        if (appSettings[13].equals("0")) {
            detailedPassengerMode = 0;
        } else {
            detailedPassengerMode = 1;
        }
        layoutPassengerDetail = (LinearLayout) findViewById(R.id.ll_passenger_detail);
        layoutPassengerDetailReturn = (LinearLayout) findViewById(R.id.ll_passenger_detail_r);

        // The screen's diagonal in inches picks the row height for the passenger fields.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        double widthDpi = metrics.xdpi;
        double heightDpi = metrics.ydpi;
        // Pixels divided by dots per inch gives inches; xdpi and ydpi may differ, so each axis
        // uses its own.
        double widthInches = widthPixels / widthDpi;
        double heightInches = heightPixels / heightDpi;

        //set parameters according to device size
        double diameterInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        // Example: 1080x1920 pixels at 440 dpi gives 2.45 x 4.36 inches and a diagonal of about
        // 5.01, just over 5, so the 120-pixel branch is used.
        if (diameterInches <= 4) {
            // Width 0 with weights 4, 2, 3 and 2 splits each row 4:2:3:2 across name, age, gender
            // and seat, so the name takes 4/11 of the width; the second argument is the height in
            // pixels.
            nameParams = new LinearLayout.LayoutParams(0, 60, 4);
            ageParams = new LinearLayout.LayoutParams(0, 60, 2);
            genderParams = new LinearLayout.LayoutParams(0, 60, 3);
            seatParams = new LinearLayout.LayoutParams(0, 60, 2);
        } else if (diameterInches <= 5) {
            nameParams = new LinearLayout.LayoutParams(0, 80, 4);
            ageParams = new LinearLayout.LayoutParams(0, 80, 2);
            genderParams = new LinearLayout.LayoutParams(0, 80, 3);
            seatParams = new LinearLayout.LayoutParams(0, 80, 2);

        } else if (diameterInches <= 6) {
            nameParams = new LinearLayout.LayoutParams(0, 120, 4);
            ageParams = new LinearLayout.LayoutParams(0, 120, 2);
            genderParams = new LinearLayout.LayoutParams(0, 120, 3);
            seatParams = new LinearLayout.LayoutParams(0, 120, 2);
        } else {
            // Screens above 6 inches get 80-pixel rows plus a 4-pixel left margin on every field
            // after the name.
            nameParams = new LinearLayout.LayoutParams(0, 80, 4);
            ageParams = new LinearLayout.LayoutParams(0, 80, 2);
            genderParams = new LinearLayout.LayoutParams(0, 80, 3);
            seatParams = new LinearLayout.LayoutParams(0, 80, 2);
            ageParams.setMargins(4, 0, 0, 0);
            genderParams.setMargins(4, 0, 0, 0);
            seatParams.setMargins(4, 0, 0, 0);
        }

        // The spinner shows genders with item_genderspiner and lists them with autocomplete_items;
        // "M" is first, so it is the default selection.
        genderAdapter = new ArrayAdapter<>(this, R.layout.item_genderspiner, genders);
        genderAdapter.setDropDownViewResource(R.layout.autocomplete_items);


        // Both stores are read from this point on; the return store is used only when the trip
        // type is 2.
        onwardData = new BusBookingStore(PaymentSelectionActivity.this);
        returnData = new PendingBookingStore(PaymentSelectionActivity.this);

        extras = getIntent().getExtras();
        today = new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Start-up defaults; couponType and paymentMode are not read elsewhere in the code here.
        appliedCouponId = 0;
        discountDisplay = 0.0;
        fareCategory = "General";
        couponType = "None";
        paymentMode = 1;

        tripCount = sessionStore.getTripCount();
        busType = sessionStore.getBusType();

        txtPassengerDetailOnward = (TextView) findViewById(R.id.txtPassengerDetailOnward);
        txtPassengerDetailReturn = (TextView) findViewById(R.id.txtPassengerDetailReturn);

        dialogHelper = new ActivityHelper(PaymentSelectionActivity.this);

        ImageButton backBtn = (ImageButton) findViewById(R.id.ib_menuButton);
        backBtn.setImageResource(R.drawable.ic_action_back);

        // Get Object from Layout
        viewPassengerName = (View) findViewById(R.id.view_Pay_PassengerName);
        etPassengerName = (EditText) findViewById(R.id.et_Pay_PassengerName);
        etPhone = (EditText) findViewById(R.id.et_Pay_PhoneNo);
        etEmail = (EditText) findViewById(R.id.et_Pay_EmailID);
        tvAmount = (TextView) findViewById(R.id.tv_Pay_Amount);
        btnViewInfo = (Button) findViewById(R.id.btn_Pay_ViewInfo);
        btnTerms = (TextView) findViewById(R.id.btn_Pay_Terms);
        // Html.fromHtml renders the label underlined in red; clicking it opens the terms screen.
        btnTerms.setText(Html.fromHtml("<u><font color='red'>" + "Terms and Conditions" + "</font></u>."), TextView.BufferType.SPANNABLE);
        btnPayNow = (Button) findViewById(R.id.btn_Pay_Paynow);
        btnCancel = (Button) findViewById(R.id.btn_Pay_Cancel);
        chkAcceptTerms = (CheckBox) findViewById(R.id.chk_Pay_AcceptTerms);

        // Get Object From Layout
        tvTicketAmount = (TextView) findViewById(R.id.tv_ticket_amount);
        tvTicketAmountRs = (TextView) findViewById(R.id.tv_ticket_amount_rs);
        tvDiscountAmount = (TextView) findViewById(R.id.tv_discount_amount);
        tvServiceTax = (TextView) findViewById(R.id.tv_servicetax_amount);
        tvServiceTaxRs = (TextView) findViewById(R.id.tv_servicetax_amount_rs);
        tvDiscountAmountRs = (TextView) findViewById(R.id.tv_discount_amount_rs);

        etCouponCode = (EditText) findViewById(R.id.et_coupon_code);
        btnRedeemCode = (Button) findViewById(R.id.btn_redeem_code);

        tvCouponCodeAdd = (TextView) findViewById(R.id.tv_coupon_code_add);
        tvCouponCode = (TextView) findViewById(R.id.tv_coupon_code);
        btnRedeem = (Button) findViewById(R.id.btn_redeem);
        btnDiscardReturn = (Button) findViewById(R.id.btn_discardReturnTrip);

        TextView tvTitle = (TextView) findViewById(R.id.txtTitle_Base);
        tvTitle.setText(R.string.paymentselectionTitle);
        tvTitle.setBackgroundColor(getResources().getColor(
                R.color.dateColor));

        txtPassengerDetail = (TextView) findViewById(R.id.txtPassengerDetail);

        // Get Route Id
        routeId = sessionStore.getRouteId();


        // A COUPONCODE extra seeds couponCode, but a default-coupon reply with a CouponCode
        // replaces it unless the same code was redeemed.
        if (extras != null) {
            couponCode = extras.getString("COUPONCODE", "");
        }

        // Any trip type other than 2 is priced as one-way.
        if (sessionStore.getTripType() == 2) {
            tripType = 2;
        } else if (sessionStore.getTripType() == 1) {
            tripType = 1;
        } else {
            tripType = 1;
        }


        // Below Gingerbread a random 16-character id of lowercase letters and digits is made on
        // each start; newer platforms read Settings.Secure.ANDROID_ID.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {

            char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
            StringBuilder sb = new StringBuilder();
            Random random = new Random();

            for (int i = 0; i < 16; i++) {

                char c = chars[random.nextInt(chars.length)];

                sb.append(c);

            }
            androidId = sb.toString();

        } else {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Round trip: both legs are loaded and the button to drop the return leg is shown.
        if (sessionStore.getTripType() == 2) {

            btnDiscardReturn.setVisibility(View.VISIBLE);

            // SET COMMISION VALUES
            journeyMode = 2;
            // Commission values are turned into text here; requestDiscount parses them back to
            // doubles.
            onwardCommission = String.valueOf(onwardData.getCommission());
            onwardCommissionTax = String.valueOf(onwardData.getCommissionTax());
            returnCommission = String.valueOf(returnData.getCommission());
            returnCommissionTax = String.valueOf(returnData.getCommissionTax());

            onwardJourneyType = onwardData.getRouteId();
            returnProductId = returnData.getRouteId();
            onwardBusType = onwardData.getBusType();
            returnBusType = returnData.getBusType();

            // The stored totals must parse as doubles, or onCreate throws; "500.0" and "450.0"
            // give 950.0.
            totalPayable = Double.parseDouble(onwardData.getTotalPayable())
                    + Double.parseDouble(returnData.getTotalPayable());
            onwardPassengerCount = onwardData.getTotalSeats();
            returnPassengerCount = returnData.getTotalSeats();
            onwardTotalPayable = Double.parseDouble(onwardData.getTotalPayable());
            returnTotalPayable = Double.parseDouble(returnData.getTotalPayable());

            // onwardFare and returnFare keep these load-time totals for the requests, while the
            // payable fields change with each fare reply.
            onwardFare = onwardTotalPayable;
            returnFare = returnTotalPayable;

            // Session dates must contain at least two dashes; their three parts are reversed for
            // the requests.
            onwardDateParts = sessionStore.getJourneyDate().split("-");
            returnDateParts = sessionStore.getReturnDate().split("-");

            onwardDateFormatted = onwardDateParts[2] + "-" + onwardDateParts[1]
                    + "-" + onwardDateParts[0];
            returnDateFormatted = returnDateParts[2] + "-" + returnDateParts[1]
                    + "-" + returnDateParts[0];

            // Display TOTAL AMOUNT FOR COUPON CODE APPLY
            tvAmount.setText(totalPayable + "");

            // Replaced by the first fare reply, which sums the legs' TotalBaseFare.
            totalBaseFare = Double.parseDouble(onwardData.getTotalBaseFare())
                    + Double.parseDouble(returnData.getTotalBaseFare());
            onwardSeatString = onwardData.getSeatString();
            onwardSeatCodes = onwardData.getSeatCodes();
            returnSeatString = returnData.getSeatString();
            returnSeatCodes = returnData.getSeatCodes();

            // Detailed mode builds one row per seat for each leg: name, age, gender spinner and a
            // read-only seat label.
            if (detailedPassengerMode == 1) {
                txtPassengerDetailOnward.setVisibility(View.VISIBLE);
                txtPassengerDetailReturn.setVisibility(View.VISIBLE);
                txtPassengerDetail.setVisibility(View.VISIBLE);
                layoutPassengerDetail.setVisibility(View.VISIBLE);

                // Arrays are sized by the stored seat count; the seat detail string must have at
                // least that many "|"-separated entries.
                onwardPassengerRows = new LinearLayout[onwardData.getTotalSeats()];
                onwardNameFields = new EditText[onwardData.getTotalSeats()];
                onwardAgeFields = new EditText[onwardData.getTotalSeats()];
                onwardGenderSpinners = new Spinner[onwardData.getTotalSeats()];
                onwardSeatFields = new EditText[onwardData.getTotalSeats()];
                String[] splitNames = onwardData.getSeatDetails().split("\\|");
                for (int i = 0; i < onwardData.getTotalSeats(); i++) {
                    // The first comma field of a seat entry is the label shown in the row, e.g.
                    // "A1" from "A1,M".
                    String[] singleSeat = splitNames[i].split(",");

                    onwardPassengerRows[i] = new LinearLayout(context);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Each row sits 2 pixels below the one before.
                    rowParams.setMargins(0, 2, 0, 0);
                    onwardPassengerRows[i].setLayoutParams(rowParams);
                    onwardPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);

                    /** Prepare Name Field */
                    onwardNameFields[i] = new EditText(context);
                    // nameParams, ageParams, genderParams and seatParams are single instances
                    // shared by every row, so a change to one of them affects all rows.
                    onwardNameFields[i].setLayoutParams(nameParams);
                    // The name field accepts letters and spaces only, at most 30 characters.
                    onwardNameFields[i].setHint("Name");
                    onwardNameFields[i].setSingleLine(true);
                    onwardNameFields[i].setFilters(new InputFilter[]{
                            nameFilter, new InputFilter.LengthFilter(30)});
                    // setTextAlignment exists from API 17; older platforms centre the text with
                    // gravity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardNameFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardNameFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardNameFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    onwardNameFields[i].setBackgroundColor(getResources().getColor(android.R.color.white));

                    // Only the first onward row is pre-filled with the session user name, which
                    // lets contactNameReady pass without typing.
                    if (sessionStore.getUserName().length() > 0 && i == 0) {
                        onwardNameFields[0].setText(sessionStore.getUserName());
                    }
                    onwardPassengerRows[i].addView(onwardNameFields[i]);


                    /** Prepare Age Field */
                    onwardAgeFields[i] = new EditText(context);
                    onwardAgeFields[i].setLayoutParams(ageParams);
                    onwardAgeFields[i].setHint("Age");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardAgeFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardAgeFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardAgeFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    // Age accepts digits only, at most 3, on a numeric keyboard.
                    onwardAgeFields[i].setFilters(new InputFilter[]{ageFilter,
                            new InputFilter.LengthFilter(3)});
                    onwardAgeFields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    onwardAgeFields[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    onwardPassengerRows[i].addView(onwardAgeFields[i]);

                    /** Prepare Gender Field */
                    onwardGenderSpinners[i] = new Spinner(context);
                    onwardGenderSpinners[i].setLayoutParams(genderParams);
                    onwardGenderSpinners[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    // Every spinner shares genderAdapter, so the choices cannot differ per row.
                    onwardGenderSpinners[i].setAdapter(genderAdapter);
                    onwardPassengerRows[i].addView(onwardGenderSpinners[i]);

                    /** Prepare Seat Field */
                    onwardSeatFields[i] = new EditText(context);
                    onwardSeatFields[i].setLayoutParams(seatParams);
                    // The seat label is set from the seat entry and cannot take focus, so it is
                    // not edited from the keyboard.
                    onwardSeatFields[i].setText(singleSeat[0]);
                    onwardSeatFields[i].setFocusable(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardSeatFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardSeatFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardSeatFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    onwardSeatFields[i].setFilters(new InputFilter[]{nameFilter,
                            new InputFilter.LengthFilter(4)});
                    onwardSeatFields[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));

                    onwardPassengerRows[i].addView(onwardSeatFields[i]);
                    layoutPassengerDetail.addView(onwardPassengerRows[i]);
                }


                // Return rows go into their own layout, which is shown only here.
                layoutPassengerDetailReturn.setVisibility(View.VISIBLE);

                returnPassengerRows = new LinearLayout[returnData.getTotalSeats()];
                returnNameFields = new EditText[returnData.getTotalSeats()];
                returnAgeFields = new EditText[returnData.getTotalSeats()];
                returnGenderSpinners = new Spinner[returnData.getTotalSeats()];
                returnSeatFields = new EditText[returnData.getTotalSeats()];

                // The return seat details must have as many "|"-separated entries as the return
                // seat count.
                String[] returnSplitNames = returnData.getSeatDetails().split("\\|");
                for (int i = 0; i < returnData.getTotalSeats(); i++) {
                    String[] singleSeat = returnSplitNames[i].split(",");

                    returnPassengerRows[i] = new LinearLayout(context);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.setMargins(0, 2, 0, 0);
                    returnPassengerRows[i].setLayoutParams(rowParams);
                    returnPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);

                    /** Prepare Name Field */
                    returnNameFields[i] = new EditText(context);
                    returnNameFields[i].setLayoutParams(nameParams);
                    returnNameFields[i].setHint("Name");
                    returnNameFields[i].setSingleLine(true);
                    returnNameFields[i].setFilters(new InputFilter[]{
                            nameFilter, new InputFilter.LengthFilter(30)});
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        returnNameFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnNameFields[i].setGravity(Gravity.CENTER);
                    }
                    returnNameFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    returnNameFields[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnNameFields[i]);

                    /** Prepare Age Field */
                    returnAgeFields[i] = new EditText(context);
                    returnAgeFields[i].setLayoutParams(ageParams);
                    returnAgeFields[i].setHint("Age");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        returnAgeFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnAgeFields[i].setGravity(Gravity.CENTER);
                    }
                    returnAgeFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    returnAgeFields[i].setFilters(new InputFilter[]{ageFilter,
                            new InputFilter.LengthFilter(3)});
                    returnAgeFields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    returnAgeFields[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnAgeFields[i]);

                    /** Prepare Gender Field */
                    returnGenderSpinners[i] = new Spinner(context);
                    returnGenderSpinners[i].setLayoutParams(genderParams);
                    returnGenderSpinners[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        returnGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    returnGenderSpinners[i].setAdapter(genderAdapter);
                    returnPassengerRows[i].addView(returnGenderSpinners[i]);

                    /** Prepare Seat Field */
                    returnSeatFields[i] = new EditText(context);
                    returnSeatFields[i].setLayoutParams(seatParams);
                    returnSeatFields[i].setText(singleSeat[0]);
                    returnSeatFields[i].setFocusable(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        returnSeatFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnSeatFields[i].setGravity(Gravity.CENTER);
                    }
                    returnSeatFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    returnSeatFields[i].setFilters(new InputFilter[]{nameFilter,
                            new InputFilter.LengthFilter(4)});
                    returnSeatFields[i].setBackgroundColor(getResources().getColor(android.R.color.white));

                    returnPassengerRows[i].addView(returnSeatFields[i]);
                    layoutPassengerDetailReturn.addView(returnPassengerRows[i]);

                }
            }

            // Return Seat Strings
            String[] returnTaxSeatPart, ReturnTaxBase, returnTaxServices;
            // Builds one entry per seat of "<seat entry>,<base>,<tax>,<total>" joined with "*".
            returnTaxSeatPart = returnData.getSeatDetails().split("\\|");
            ReturnTaxBase = returnData.getBaseFareList().substring(1).split(",");
            returnTaxServices = returnData.getServiceTaxList().substring(1).split(",");
            // Example: seats "A1,M|A2,F", base ",500,450" and tax ",25,22.5" give
            // "A1,M,500,25,525.0*A2,F,450,22.5,472.5".
            for (int i = 0; i < returnTaxSeatPart.length; i++) {
                double tot = Double.valueOf(ReturnTaxBase[i]) + Double.valueOf(returnTaxServices[i]);
                if (i == 0) {
                    returnSeatSummary = returnTaxSeatPart[i] + "," + ReturnTaxBase[i] + "," + returnTaxServices[i] + "," + tot;
                } else {
                    returnSeatSummary = returnSeatSummary + "*" + returnTaxSeatPart[i] + "," + ReturnTaxBase[i] + "," + returnTaxServices[i] + "," + tot;
                }
            }

            // Onward Seat Strings
            String[] onwardTaxSeatPart, OnwardTaxBase, onwardTaxServices;
            // Same summary for the onward leg.
            onwardTaxSeatPart = onwardData.getSeatDetails().split("\\|");
            OnwardTaxBase = onwardData.getBaseFareList().substring(1).split(",");
            onwardTaxServices = onwardData.getServiceTaxList().substring(1).split(",");
            for (int i = 0; i < onwardTaxSeatPart.length; i++) {
                double tot = Double.valueOf(OnwardTaxBase[i]) + Double.valueOf(onwardTaxServices[i]);
                if (i == 0) {
                    onwardSeatSummary = onwardTaxSeatPart[i] + "," + OnwardTaxBase[i] + "," + onwardTaxServices[i] + "," + tot;
                } else {
                    onwardSeatSummary = onwardSeatSummary + "*" + onwardTaxSeatPart[i] + "," + OnwardTaxBase[i] + "," + onwardTaxServices[i] + "," + tot;
                }
            }

        } else {

            // One-way: return values are set to neutral ones so the requests still carry every
            // field.
            journeyMode = 1;

            onwardJourneyType = onwardData.getRouteId();
            // 0 is sent as the return product in ApplyDiscountCoupon.
            returnProductId = 0;
            onwardBusType = onwardData.getBusType();
            returnBusType = "";
            onwardSeatString = onwardData.getSeatString();
            // SET COMMISION VALUES
            returnCommission = "0.0";
            // The return commission strings must stay numeric text, since requestDiscount parses
            // "0.0" with Double.valueOf.
            returnCommissionTax = "0";
            returnSeatString = "";
            returnSeatCodes = "";
            onwardSeatCodes = onwardData.getSeatCodes();
            onwardTotalPayable = Double.parseDouble(onwardData.getTotalPayable());
            onwardFare = onwardTotalPayable;
            returnTotalPayable = 0.0;
            returnFare = returnTotalPayable;
            // Only the onward date is split; returnDateParts stays null on this path.
            onwardDateParts = sessionStore.getJourneyDate().split("-");
            onwardDateFormatted = onwardDateParts[2] + "-" + onwardDateParts[1]
                    + "-" + onwardDateParts[0];
            returnDateFormatted = "";
            // The one-way total is the onward payable alone.
            totalPayable = Double.parseDouble(onwardData.getTotalPayable());
            onwardPassengerCount = onwardData.getTotalSeats();
            onwardCommission = String.valueOf(onwardData.getCommission());
            onwardCommissionTax = String.valueOf(onwardData.getCommissionTax());

            // Display TOTAL AMOUNT FOR COUPON CODE APPLY
            tvAmount.setText(totalPayable + "");

            totalBaseFare = Double.parseDouble(onwardData.getTotalBaseFare());

            // Same onward rows as on a round trip, without the return block.
            if (detailedPassengerMode == 1) {
                txtPassengerDetail.setVisibility(View.VISIBLE);
                layoutPassengerDetail.setVisibility(View.VISIBLE);

                onwardPassengerRows = new LinearLayout[onwardData.getTotalSeats()];
                onwardNameFields = new EditText[onwardData.getTotalSeats()];
                onwardAgeFields = new EditText[onwardData.getTotalSeats()];
                onwardGenderSpinners = new Spinner[onwardData.getTotalSeats()];
                onwardSeatFields = new EditText[onwardData.getTotalSeats()];
                String[] splitNames = onwardData.getSeatDetails().split("\\|");
                for (int i = 0; i < onwardData.getTotalSeats(); i++) {
                    String[] singleSeat = splitNames[i].split(",");
                    onwardPassengerRows[i] = new LinearLayout(context);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.setMargins(0, 2, 0, 0);
                    onwardPassengerRows[i].setLayoutParams(rowParams);
                    onwardPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);

                    /** Prepare Name Field */
                    onwardNameFields[i] = new EditText(context);
                    onwardNameFields[i].setLayoutParams(nameParams);
                    onwardNameFields[i].setHint("Name");
                    onwardNameFields[i].setSingleLine(true);
                    onwardNameFields[i].setFilters(new InputFilter[]{
                            nameFilter, new InputFilter.LengthFilter(30)});
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardNameFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardNameFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardNameFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    onwardNameFields[i].setBackgroundColor(getResources().getColor(android.R.color.white));

                    if (sessionStore.getUserName().length() > 0 && i == 0) {
                        onwardNameFields[0].setText(sessionStore.getUserName());
                    }
                    onwardPassengerRows[i].addView(onwardNameFields[i]);


                    /** Prepare Age Field */
                    onwardAgeFields[i] = new EditText(context);
                    onwardAgeFields[i].setLayoutParams(ageParams);
                    onwardAgeFields[i].setHint("Age");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardAgeFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardAgeFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardAgeFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    onwardAgeFields[i].setFilters(new InputFilter[]{ageFilter,
                            new InputFilter.LengthFilter(3)});
                    onwardAgeFields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    onwardAgeFields[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    onwardPassengerRows[i].addView(onwardAgeFields[i]);

                    /** Prepare Gender Field */
                    onwardGenderSpinners[i] = new Spinner(context);
                    onwardGenderSpinners[i].setLayoutParams(genderParams);
                    onwardGenderSpinners[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    onwardGenderSpinners[i].setAdapter(genderAdapter);
                    onwardPassengerRows[i].addView(onwardGenderSpinners[i]);

                    /** Prepare Seat Field */
                    onwardSeatFields[i] = new EditText(context);
                    onwardSeatFields[i].setLayoutParams(seatParams);
                    onwardSeatFields[i].setText(singleSeat[0]);
                    onwardSeatFields[i].setFocusable(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        onwardSeatFields[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardSeatFields[i].setGravity(Gravity.CENTER);
                    }
                    onwardSeatFields[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    onwardSeatFields[i].setFilters(new InputFilter[]{nameFilter,
                            new InputFilter.LengthFilter(4)});
                    onwardSeatFields[i].setBackgroundColor(getResources().getColor(
                            android.R.color.white));

                    onwardPassengerRows[i].addView(onwardSeatFields[i]);
                    layoutPassengerDetail.addView(onwardPassengerRows[i]);
                }
            }


            // Onward Seat Strings
            String[] OnwardTaxSeatPart, OnwardTaxBase, OnwardTaxServices;
            // Onward summary built as in the round-trip branch.
            OnwardTaxSeatPart = onwardData.getSeatDetails().split("\\|");
            OnwardTaxBase = onwardData.getBaseFareList().substring(1).split(",");
            OnwardTaxServices = onwardData.getServiceTaxList().substring(1).split(",");
            for (int i = 0; i < OnwardTaxSeatPart.length; i++) {
                double tot = Double.valueOf(OnwardTaxBase[i]) + Double.valueOf(OnwardTaxServices[i]);
                if (i == 0) {
                    onwardSeatSummary = OnwardTaxSeatPart[i] + "," + OnwardTaxBase[i] + "," + OnwardTaxServices[i] + "," + tot;
                } else {
                    onwardSeatSummary = onwardSeatSummary + "*" + OnwardTaxSeatPart[i] + "," + OnwardTaxBase[i] + "," + OnwardTaxServices[i] + "," + tot;
                }
            }
        }

        // Set Mobile No from Previous Activity
        etPhone.setText(sessionStore.getMobile());
        // Contact fields start from the session's mobile and email, then from the previous contact
        // when any field is still empty.
        etEmail.setText(sessionStore.getEmail());
        // Shown only in simple mode; in detailed mode the field still holds the contact name,
        // copied from the first row before each price request.
        if (detailedPassengerMode == 0) {
            etPassengerName.setVisibility(View.VISIBLE);
        }
        if (sessionStore.getUserName().length() > 0) {
            etPassengerName.setText(sessionStore.getUserName());
        }

        // If any of phone, email or name is empty and a previous contact exists, all three are
        // replaced by the previous values, even those already filled.
        if ((etPhone.getText().toString().length() == 0
                || etEmail.getText().toString().length() == 0
                || etPassengerName.getText().toString().length() == 0)
                && sessionStore.hasPreviousContact()) {
            etPhone.setText(sessionStore.getPreviousMobileNo()); // PREVIOUS MOBILE TEXT
            etPassengerName.setText(sessionStore.getPreviousName()); // PREVIOUS NAME TEXT
            etEmail.setText(sessionStore.getPreviousEmail()); // PREVIOUS EMAIL TEXT
        }

        // Call Asynchronous Task for Retrieving Discount & Fare Details
        if (etPhone.getText().toString() != null
                && etPhone.getText().toString().length() > 0
                && etPhone.getText().toString().length() == 10) {

            // A phone of exactly 10 characters prices the trip at once, provided a contact name is
            // available; otherwise a message shows and onCreate returns here.
            if (!contactNameReady()) {
                return;
            }

            // Starts the coupon and fare chain with canProceed still 0, so only the amounts
            // update.
            startPayment();

        }

        // Set Cursor position in Passanger Name TextView
        etPassengerName.setSelection(etPassengerName.getText().length());

        // Listeners are attached after the fields are filled, so the setText calls above do not
        // trigger PhoneTextWatcher.
        btnTerms.setOnClickListener(new TermsClickListener(this));
        // Every change to the phone field runs the watcher, which reprices at 10 characters.
        etPhone.addTextChangedListener(new PhoneTextWatcher(this));
        btnViewInfo.setOnClickListener(new ViewInfoClickListener(this));
        btnDiscardReturn.setOnClickListener(new DiscardReturnClickListener(this));
        btnRedeem.setOnClickListener(new RedeemClickListener(this));
        btnRedeemCode.setOnClickListener(new RedeemCodeClickListener(this));
        btnPayNow.setOnClickListener(new PayNowClickListener(this));
        btnCancel.setOnClickListener(new CancelClickListener(this));
        backBtn.setOnClickListener(new BackClickListener(this));

    }

    @Override
    protected void onResume() {
        // Each time the screen returns to the front, settings entry 1 is checked.
        super.onResume();


        // Entry "0" sends the user to DisabledActivity and closes this screen.
        if (appSettings[1].equals("0")) {
            startActivity(new Intent(getApplicationContext(), DisabledActivity.class));
            finish();
        }

    }

    // BlockSeatV2 request for one leg; passenger details come from the rows, or the contact name
    String buildBlockSeatRequest(BusBookingStore data, String journeyDate, EditText[] nameFields,
                                 EditText[] ageFields, Spinner[] genderSpinners) {
        // Seat labels, names, ages and genders are joined with commas in seat order; each leg's
        // seat detail must have one entry per seat.
        String[] seatDetails = data.getSeatDetails().split("\\|");
        String seats = "";
        String names = "";
        String ages = "";
        String genders = "";
        for (int i = 0; i < data.getTotalSeats(); i++) {
            String[] singleSeat = seatDetails[i].split(",");
            // No separator before the first seat, so two seats give "A1,A2".
            String separator = i == 0 ? "" : ",";
            seats = seats + separator + singleSeat[0];
            // Detailed mode reads name, age and gender from each row, e.g. ages "30,28".
            if (detailedPassengerMode == 1) {
                names = names + separator + nameFields[i].getText().toString().trim();
                ages = ages + separator + ageFields[i].getText().toString();
                genders = genders + separator + genderSpinners[i].getSelectedItem().toString();
            } else {
                names = names + separator + etPassengerName.getText().toString().trim();
                // Simple mode repeats the contact name for every seat, leaves ages empty and takes
                // the gender from the seat entry's second field: "A1,M|A2,F" with name "X" gives
                // names "X,X", ages "" and genders "M,F".
                genders = genders + separator + singleSeat[1];
            }
        }
        // The leg's route, pickup and drop ids go with the contact phone and email typed at this
        // moment.
        return requestBuilder.buildBlockSeatRequest(data.getRouteId(), journeyDate, seats,
                data.getPickupId(), data.getDropId(), names, ages, genders,
                etPhone.getText().toString(), etEmail.getText().toString());
    }

    // The contact name, taken from the first passenger's row in detailed mode; false, after a
    // message, when there is none
    boolean contactNameReady() {
        // In detailed mode the first onward row's name becomes the contact name; an empty first
        // row shows the message and returns false.
        if (detailedPassengerMode == 1) {
            if (onwardNameFields[0].getText().toString().length() > 0) {
                etPassengerName.setText(onwardNameFields[0].getText().toString());
            } else {
                AlertHelper.showMessage(
                        PaymentSelectionActivity.this, getString(R.string.PleaseEnterName));
                return false;
            }
        } else {
            // Simple mode only checks that the name field has text; spaces alone count as a name
            // here.
            if (etPassengerName.getText().toString().length() <= 0) {
                AlertHelper.showMessage(
                        PaymentSelectionActivity.this, getString(R.string.PleaseEnterName));
                return false;
            }
        }
        return true;
    }

    // Fare, discount and tax for the journey with couponCodeApplied
    void requestDiscount() {
        // Always uses the thread pool executor, unlike startPayment's version check; the reply
        // lands in the ApplyDiscountCoupon branch of onPostExecute.
        new ApiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ApplyDiscountCoupon", // 0
                // Action
                // Name
                requestBuilder.buildApplyDiscountCoupon(routeId // 1
                        , couponCodeApplied // 2
                        , etEmail.getText().toString() // 3
                        , onwardJourneyType // 4
                        , returnProductId // 5
                        , tripType // 6
                        , etPhone.getText().toString() // 7
                        , onwardPassengerCount // 8
                        , onwardFare // 9
                        , onwardBusType // 10
                        , returnBusType // 11
                        , contactPhone // 12
                        , returnPassengerCount // 13
                        , returnFare // 14
                        , "" // 15
                        , "" // 16
                        , onwardSeatCodes // 17
                        , returnSeatCodes // 18
                        , Double.valueOf(onwardCommission) // 19
                        , Double.valueOf(returnCommission) // 20
                        , onwardCommissionTax // 21
                        , returnCommissionTax) // 22
        );
    }

    void showProgress() {
        // A new dialog is created each time; failures while showing it are ignored.
        try {
            progressDialog = new ProgressDialog(PaymentSelectionActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading,Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /* Letters and spaces only */
    class NameInputFilter implements InputFilter {
        /**
         * Keeps only letters and spaces from typed or pasted text; AgeInputFilter reuses the loop
         * with a different test.
         */
        NameInputFilter(PaymentSelectionActivity activity) {
        }

        /**
         * Character.isLetter accepts letters of any script, not only A to Z.
         */
        boolean keeps(char c) {
            return Character.isLetter(c) || c == ' ';
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // Only the inserted range start..end of source is checked; text already in the field
            // is untouched.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (keeps(source.charAt(i))) {
                    kept.append(source.charAt(i));
                }
            }
            // Returning null accepts the insertion as it is; otherwise the kept characters replace
            // it. Typing "Ab1 c" gives "Ab c", while "Ab c" returns null.
            return kept.length() == end - start ? null : kept;
        }
    }

    /* Digits only */
    class AgeInputFilter extends NameInputFilter {
        /**
         * Digits only: pasting "4a2" into an age field gives "42".
         */
        AgeInputFilter(PaymentSelectionActivity activity) {
            super(activity);
        }

        @Override
        boolean keeps(char c) {
            // Character.isDigit also accepts digits of other scripts.
            return Character.isDigit(c);
        }
    }

    /**
     * OK on the coupon message dialog.
     */
    class CouponDialogOkListener implements View.OnClickListener {
        CouponDialogOkListener(ApiTask task) {
        }

        @Override
        public void onClick(View v) {
            // Cleared so that later refreshes do not show the coupon message again.
            errorDialogShown = 0;
            messageDialog.dismiss();
        }
    }

    /**
     * Pay Now on the one-way confirmation: blocks the onward seats with BlockSeatV2.
     */
    class OnwardTripPayNowListener implements DialogInterface.OnClickListener {
        OnwardTripPayNowListener(ApiTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Both ids are cleared so that the block handler's null checks see only this attempt's
            // replies.
            onwardBlockId = null;
            returnBlockId = null;
            // The block handler dismisses this dialog when a reply arrives.
            showProgress();
            // execute runs tasks one at a time on AsyncTask's serial executor from Honeycomb on,
            // so this onward request goes out before the return one added by
            // ReturnTripPayNowListener.
            new ApiTask().execute("BlockSeatV2", buildBlockSeatRequest(onwardData,
                    onwardDateFormatted, onwardNameFields, onwardAgeFields, onwardGenderSpinners));
        }
    }

    // Blocks the onward seats, then the return seats
    class ReturnTripPayNowListener extends OnwardTripPayNowListener {
        /**
         * Round-trip Pay Now: onward first through the parent, then the return seats.
         */
        ReturnTripPayNowListener(ApiTask task) {
            super(task);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The parent dismisses the dialog, clears both ids and sends the onward block.
            super.onClick(dialog, which);
            // Queued after the onward block, so its reply is parsed at requestStep 1 and filed as
            // the return leg.
            new ApiTask().execute("BlockSeatV2", buildBlockSeatRequest(returnData,
                    returnDateFormatted, returnNameFields, returnAgeFields, returnGenderSpinners));
        }
    }

    /**
     * Cancel on a confirmation dialog.
     */
    class OnwardTripCancelListener implements DialogInterface.OnClickListener {
        OnwardTripCancelListener(ApiTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dropping canProceed stops later fare replies from reopening the confirmation.
            canProceed = 0;
            dialog.dismiss();
        }
    }

    /**
     * Same behaviour as the onward cancel.
     */
    class ReturnTripCancelListener extends OnwardTripCancelListener {
        ReturnTripCancelListener(ApiTask task) {
            super(task);
        }
    }

    /**
     * OK on a seat-block failure dialog: it only closes the dialog held in messageDialog.
     */
    class BlockFailedListener implements View.OnClickListener {
        BlockFailedListener(ApiTask task) {
        }

        @Override
        public void onClick(View v) {
            messageDialog.dismiss();
        }
    }

    /**
     * Same as BlockFailedListener, for a refused onward block on a round trip.
     */
    class OnwardBlockFailedListener extends BlockFailedListener {
        OnwardBlockFailedListener(ApiTask task) {
            super(task);
        }
    }

    /**
     * Same as BlockFailedListener, for a refused return block.
     */
    class ReturnBlockFailedListener extends BlockFailedListener {
        ReturnBlockFailedListener(ApiTask task) {
            super(task);
        }
    }

    /**
     * OK on the order alert when no payment URL came back; it only closes the alert.
     */
    class PaymentUrlMissingListener implements DialogInterface.OnClickListener {
        PaymentUrlMissingListener(ApiTask task) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Same closing behaviour, for a refused order.
     */
    class OrderFailedListener extends PaymentUrlMissingListener {
        OrderFailedListener(ApiTask task) {
            super(task);
        }
    }

    class TermsClickListener implements View.OnClickListener {
        TermsClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Opens the terms screen; nothing here is changed.
            startActivity(new Intent(PaymentSelectionActivity.this, TermsConditionActivity.class));
        }
    }

    // A 10-digit number fetches the fare again
    class PhoneTextWatcher implements TextWatcher {
        /**
         * Reprices whenever the phone field reaches exactly 10 characters.
         */
        PhoneTextWatcher(PaymentSelectionActivity activity) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // At 10 characters and with a contact name available, canProceed is cleared first, so
            // this refresh only updates the amounts; a missing name shows the name message
            // instead.
            if (s.length() == 10 && contactNameReady()) {
                canProceed = 0;
                startPayment();
            }
        }
    }

    /**
     * Shows the stored journey details with the current payable amounts, without any server call.
     */
    class ViewInfoClickListener implements View.OnClickListener {
        ViewInfoClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Seat list and boarding point come from the store, while the amounts are the ones set
            // by the latest fare reply or by onCreate.
            String info = "\t*Onward Journey*\n\n" + sessionStore.getFromCityName() + " To " + sessionStore.getToCityName() + "\nJourney Date: \t" + sessionStore.getJourneyDate() + "\nDeparture Time: \t" + onwardData.getDepartureTime() + "\nArrival Time: \t" + onwardData.getArrivalTime() + "\nBoarding Point: \t" + onwardData.getPickupName() + "\nTotal Passenger: \t" + onwardData.getTotalSeats()
                    + "\nSeat List: \t" + onwardData.getSeatString() + "\nTotal Amount: \t" + onwardTotalPayable;
            // The return section is added only for trip type 2.
            if (sessionStore.getTripType() == 2) {
                info = info + "\n\n\t*Return Journey*\n\n" + sessionStore.getToCityName() + " To " + sessionStore.getFromCityName() + "\nJourney Date: \t" + sessionStore.getReturnDate() + "\nDeparture Time: \t" + returnData.getDepartureTime() + "\nArrival Time: \t" + returnData.getArrivalTime() + "\nBoarding Point: \t" + returnData.getPickupName() + "\nTotal Passenger: \t" + returnData.getTotalSeats()
                        + "\nSeat List: \t" + returnData.getSeatString() + "\nTotal Amount: \t" + returnTotalPayable;
            }
            info = info + "\n\nTotal Payable Amount : \t" + totalPayable;

            // A null OK listener just closes the dialog.
            AlertDialog alert = new AlertDialog.Builder(PaymentSelectionActivity.this)
                    .setMessage(info)
                    .setPositiveButton("OK", null)
                    .create();
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
        }
    }

    // Continue as a one-way trip with the onward leg
    class DiscardReturnClickListener implements View.OnClickListener {
        DiscardReturnClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Trip type 0 makes the restarted screen take the one-way path, since onCreate treats
            // every type other than 2 as one-way.
            sessionStore.setTripType(0);
            // Restarts with the same intent, so any COUPONCODE extra applies again.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Reveals the coupon field and its button, and hides the link that opened them.
     */
    class RedeemClickListener implements View.OnClickListener {
        RedeemClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            btnRedeem.setVisibility(View.GONE);
            tvCouponCodeAdd.setVisibility(View.GONE);
            tvCouponCode.setVisibility(View.VISIBLE);
            etCouponCode.setVisibility(View.VISIBLE);
            btnRedeemCode.setVisibility(View.VISIBLE);
            etCouponCode.requestFocus();
        }
    }

    // Applies the typed code; the answer's CouponMsg is shown in a dialog
    class RedeemCodeClickListener implements View.OnClickListener {
        /**
         * Applies the typed coupon code directly with ApplyDiscountCoupon, skipping the
         * default-coupon lookup.
         */
        RedeemCodeClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Surrounding spaces are trimmed; an empty code only shows an error on the field.
            String code = etCouponCode.getText().toString().trim();
            if (code.length() <= 0) {
                etCouponCode.setError(getString(R.string.PleaseEnterCouponCode));
                etCouponCode.requestFocus();
                return;
            }
            // Both fields take the code so that a later default-coupon reply keeps it while it is
            // still typed in the field.
            couponCode = code;
            couponCodeApplied = code;
            // Makes the fare reply show couponMessage; canProceed 0 keeps the confirmation closed.
            errorDialogShown = 1;
            canProceed = 0;
            showProgress();
            requestDiscount();
        }
    }

    /**
     * Pay Now: checks terms, phone and names, then sets canProceed so the price reply opens the
     * confirmation.
     */
    class PayNowClickListener implements View.OnClickListener {
        PayNowClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Checks run in order and stop at the first failure: terms, then a 10-character phone,
            // then names and ages.
            if (!chkAcceptTerms.isChecked()) {
                AlertHelper.showMessage(PaymentSelectionActivity.this, getString(R.string.PleaseAcceptTerms));
                return;
            }
            if (etPhone.getText().toString().length() != 10) {
                etPhone.setError(getString(R.string.alrtMobileLength));
                etPhone.requestFocus();
                return;
            }
            if (detailedPassengerMode == 1) {
                // Every onward row, and on a round trip every return row, needs a name and an age.
                if (!rowsFilled(onwardNameFields, onwardAgeFields)
                        || (sessionStore.getTripType() == 2 && !rowsFilled(returnNameFields, returnAgeFields))) {
                    return;
                }
                // The first row's name becomes the contact name sent with the requests.
                etPassengerName.setText(onwardNameFields[0].getText().toString());
            } else if (etPassengerName.getText().toString().trim().length() <= 0) {
                AlertHelper.showMessage(PaymentSelectionActivity.this, getString(R.string.PleaseEnterName));
                return;
            }
            // The only place canProceed becomes 1; startPayment then runs the coupon and fare
            // chain, which ends in the confirmation.
            canProceed = 1;
            startPayment();
        }

        /**
         * Stops at the first row with a blank name or empty age, shows the matching message and
         * focuses that field.
         */
        private boolean rowsFilled(EditText[] nameFields, EditText[] ageFields) {
            for (int i = 0; i < nameFields.length; i++) {
                if (nameFields[i].getText().toString().trim().length() <= 0) {
                    AlertHelper.showMessage(PaymentSelectionActivity.this, getString(R.string.PleaseEnterName));
                    nameFields[i].requestFocus();
                    return false;
                }
                if (ageFields[i].getText().toString().length() <= 0) {
                    AlertHelper.showMessage(PaymentSelectionActivity.this, getString(R.string.PleaseEnterAge));
                    ageFields[i].requestFocus();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Cancel closes the screen without any server call.
     */
    class CancelClickListener implements View.OnClickListener {
        CancelClickListener(PaymentSelectionActivity activity) {
        }

        @Override
        public void onClick(View v) {
            finish();
        }
    }

}
