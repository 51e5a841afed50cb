/*
 * Shows the buses that run between the session's two cities on one date, and lets the user move
 * that date a day at a time or pick a bus. onCreate copies a new search from the intent into
 * SessionStore and starts a RouteLoadTask. parseRoutes spreads the task's XML reply across
 * parallel per-route arrays, and onPostExecute passes those arrays to RoutesAdapter and logs the
 * search in the history database. Trip type 2 marks a return leg: the request swaps the cities and
 * uses the return date, while the other types use the journey date. moveDate, driven by the arrow
 * listeners, rewrites the session date and repeats the load, and a tapped row's route data goes to
 * a booking store before the seat screen opens.
 */
package com.galnofen.khuranatravels;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.model.HistoryEntry;
import com.galnofen.khuranatravels.data.BusBookingStore;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.PendingBookingStore;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All route data for the shown day lives in fields. A list click, a date step and a reload
 * therefore act on the same arrays, and only the latest reply's arrays survive.
 */
public class AvailableRoutesActivity extends BaseActivity {

	ActivityHelper activityHelper;
	private RoutesAdapter routesAdapter;
	private ListView routesList;

	/**
	 * Number of routes in the last reply whose IsSameDay is 1. Any nonzero count shows the banner
	 * under the date.
	 */
	private int sameDayRouteCount = 0;

	ProgressDialog loadingDialog;
	Dialog dialog;

	SessionStore userSession;
	SimpleDateFormat dateParser;
	DatabaseHelper bookingHistoryDb;

	/**
	 * Parallel arrays with one slot per AllRouteBusLists node of the last reply. parseRoutes
	 * replaces all of them together, and the click handler reads slot i of each at the clicked row
	 * position i.
	 */
	int[] companyIds;
	String[] companyNames;
	int[] fromCityIds;
	String[] fromCityNames;
	int[] toCityIds;
	String[] toCityNames;
	int[] routeIds;
	String[] routeNames;
	int[] routeTimeIds;
	private String[] cityLists;
	String[] routeTimes;
	String[] cityTimes;
	String[] arrivalTimes;
	int[] busTypes;
	String[] busTypeNames;
	String[] bookingDates;
	String[] arrangementNames;
	int[] arrangementIds;
	/**
	 * Fares per seat kind. The base variants are the ones handed to RoutesAdapter.
	 */
	double[] acSeatRates;
	double[] acSleeperRates;
	double[] acSlumberRates;
	double[] nonAcSeatRates;
	double[] nonAcSleeperRates;
	double[] nonAcSlumberRates;
	double[] baseAcSeatRates;
	double[] baseAcSleeperRates;
	double[] baseAcSlumberRates;
	double[] baseNonAcSeatRates;
	double[] baseNonAcSleeperRates;
	double[] baseNonAcSlumberRates;
	double[] acSeatServiceTax;
	double[] acSleeperServiceTax;
	double[] acSlumberServiceTax;
	double[] nonAcSeatServiceTax;
	double[] nonAcSleeperServiceTax;
	double[] nonAcSlumberServiceTax;
	int[] busSeatTypes;
	String[] serviceTaxes, serviceTaxRoundUps;
	String[] boardingPoints;
	String[] droppingPoints;
	int[] isIncludeTax;
	int[] emptySeats;
	String[] referenceNumbers;
	private String[] routeAmenities;
	private int[] isSameDay;
	private TextView noRouteText, routeNameAvailLabel;
	TextView dateText;
	ImageView prevDateButton, nextDateButton;
	private TextView routeNameText;
	private SimpleDateFormat longDateFormat;
	private Button discardReturnButton;
	SimpleDateFormat displayDateFormat;
	BusBookingStore settingsStore;
	PendingBookingStore preferenceStore;
	/**
	 * Shared Calendar that moveDate uses for its day arithmetic. Its time is set from selectedDate
	 * before each add.
	 */
	Calendar calendar;
	String appVersion;
	/**
	 * today carries the current time of day, while dates parsed with dateParser fall at midnight.
	 * fromDate and toDate mirror the session's journey and return dates, and selectedDate is the
	 * date on screen.
	 */
	Date today, selectedDate, fromDate, toDate, cachedDate, pendingDate;
	/**
	 * nextFromDate and toDateText hold the day after the journey and return dates, and are shown
	 * in the same-day banner.
	 */
	String formattedDate = "", nextToDate, nextFromDate, fromDateText,
			toDateText;

	RequestBuilder requestBuilder = new RequestBuilder();
	/**
	 * Shared by every RouteLoadTask; callService runs on each task's background thread.
	 */
	WebService webService = new WebService();
	BaseActivity baseHelper = new BaseActivity();

	/**
	 * Every array is allocated at the reply's node count before reading, so a shorter reply after
	 * a reload leaves no rows from the previous day. Each tag is read in its own try. A missing
	 * tag makes item(0) return null and the read throws, so that slot keeps its default (0, 0.0 or
	 * null) while the route's other fields still load.
	 */
	public void parseRoutes(String routeXML, String rootName) {
		Document doc = webService.parseXml(routeXML);
		NodeList nodes = doc.getElementsByTagName(rootName);

		companyIds = new int[nodes.getLength()];
		companyNames = new String[nodes.getLength()];
		fromCityIds = new int[nodes.getLength()];
		fromCityNames = new String[nodes.getLength()];
		toCityIds = new int[nodes.getLength()];
		toCityNames = new String[nodes.getLength()];
		routeIds = new int[nodes.getLength()];
		routeTimeIds = new int[nodes.getLength()];
		routeNames = new String[nodes.getLength()];
		cityLists = new String[nodes.getLength()];
		routeTimes = new String[nodes.getLength()];
		cityTimes = new String[nodes.getLength()];
		arrivalTimes = new String[nodes.getLength()];
		busTypes = new int[nodes.getLength()];
		busTypeNames = new String[nodes.getLength()];
		bookingDates = new String[nodes.getLength()];
		arrangementIds = new int[nodes.getLength()];
		arrangementNames = new String[nodes.getLength()];
		acSeatRates = new double[nodes.getLength()];
		acSleeperRates = new double[nodes.getLength()];
		acSlumberRates = new double[nodes.getLength()];
		nonAcSeatRates = new double[nodes.getLength()];
		nonAcSleeperRates = new double[nodes.getLength()];
		nonAcSlumberRates = new double[nodes.getLength()];
		boardingPoints = new String[nodes.getLength()];

		droppingPoints = new String[nodes.getLength()];
		emptySeats = new int[nodes.getLength()];
		referenceNumbers = new String[nodes.getLength()];

		// Service Tax & Base Prices////////////////////////////////////////////////
		acSeatServiceTax = new double[nodes.getLength()];
		acSleeperServiceTax = new double[nodes.getLength()];
		acSlumberServiceTax = new double[nodes.getLength()];
		nonAcSeatServiceTax = new double[nodes.getLength()];
		nonAcSleeperServiceTax = new double[nodes.getLength()];
		nonAcSlumberServiceTax = new double[nodes.getLength()];

		baseAcSeatRates = new double[nodes.getLength()];
		baseAcSleeperRates = new double[nodes.getLength()];
		baseAcSlumberRates = new double[nodes.getLength()];
		baseNonAcSeatRates = new double[nodes.getLength()];
		baseNonAcSleeperRates = new double[nodes.getLength()];
		baseNonAcSlumberRates = new double[nodes.getLength()];

		busSeatTypes = new int[nodes.getLength()];
		serviceTaxes = new String[nodes.getLength()];
		serviceTaxRoundUps = new String[nodes.getLength()];
		isIncludeTax = new int[nodes.getLength()];
		isSameDay = new int[nodes.getLength()];
		routeAmenities = new String[nodes.getLength()];

		// Reset so the banner count reflects only this reply.
		sameDayRouteCount = 0;

		// if there is at least 1 element in response
		if (nodes.getLength() > 0) {
			// item() returns null for an index past the last node, and the null check below passes
			// over that index.
			for (int i = 0; i <= nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				if (e == null)
					continue;

				try {
					// Integer.parseInt throws on blank text, decimals or surrounding spaces, which
					// leaves the id at 0.
					companyIds[i] = Integer.parseInt(e
							.getElementsByTagName("CompanyID").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					companyNames[i] = e.getElementsByTagName("CompanyName")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					fromCityIds[i] = Integer.parseInt(e
							.getElementsByTagName("FromCityId").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					fromCityNames[i] = e.getElementsByTagName("FromCityName")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					toCityIds[i] = Integer.parseInt(e
							.getElementsByTagName("ToCityId").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					toCityNames[i] = e.getElementsByTagName("ToCityName")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					routeIds[i] = Integer.parseInt(e
							.getElementsByTagName("RouteID").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					routeTimeIds[i] = Integer.parseInt(e
							.getElementsByTagName("RouteTimeID").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					routeNames[i] = e.getElementsByTagName("RouteName").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					cityLists[i] = e.getElementsByTagName("RTPD_CityList")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					routeTimes[i] = e.getElementsByTagName("RouteTime").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					cityTimes[i] = e.getElementsByTagName("CityTime").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					arrivalTimes[i] = e.getElementsByTagName("ArrivalTime")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					busTypes[i] = Integer.parseInt(e
							.getElementsByTagName("BusType").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					busTypeNames[i] = e.getElementsByTagName("BusTypeName")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					bookingDates[i] = e.getElementsByTagName("BookingDate")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					arrangementIds[i] = Integer.parseInt(e
							.getElementsByTagName("ArrangementID").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					arrangementNames[i] = e.getElementsByTagName(
							"ArrangementName").item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					// Double.parseDouble trims surrounding whitespace before parsing. Text it
					// cannot read leaves the rate at 0.0.
					acSeatRates[i] = Double.parseDouble(e
							.getElementsByTagName("AcSeatRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					acSleeperRates[i] = Double.parseDouble(e
							.getElementsByTagName("AcSleeperRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					acSlumberRates[i] = Double.parseDouble(e
							.getElementsByTagName("AcSlumberRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					nonAcSeatRates[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSeatRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					nonAcSleeperRates[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSleeperRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					nonAcSlumberRates[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSlumberRate").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					boardingPoints[i] = e
							.getElementsByTagName("BoardingPoints").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					droppingPoints[i] = e
							.getElementsByTagName("DroppingPoints").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					emptySeats[i] = Integer.parseInt(e
							.getElementsByTagName("EmptySeats").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					referenceNumbers[i] = e
							.getElementsByTagName("ReferenceNumber").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}
				try {
					routeAmenities[i] = e
							.getElementsByTagName("RouteAmenities").item(0)
							.getTextContent();
				} catch (Exception ex) {
				}

				// Service Tax & Base Prices//////////////////////////////////////
				try {
					acSeatServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("AcSeatServiceTax").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					// Tag names here follow a different form from the rate tags above. Each name
					// must match the reply exactly, since an unknown tag leaves the slot at 0.0
					// with no error.
					acSleeperServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("AcSlpServiceTax").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					acSlumberServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("AcSlmbServiceTax").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}

				try {
					nonAcSeatServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSeatServiceTax")
							.item(0).getTextContent());
				} catch (Exception ex) {
				}

				try {
					nonAcSleeperServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSlpServiceTax").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}

				try {
					nonAcSlumberServiceTax[i] = Double.parseDouble(e
							.getElementsByTagName("NonAcSlmbServiceTax")
							.item(0).getTextContent());
				} catch (Exception ex) {
				}

				try {
					baseAcSeatRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseAcSeat").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					baseAcSleeperRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseAcSlp").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					baseAcSlumberRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseAcSlmb").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					baseNonAcSeatRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseNonAcSeat").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					baseNonAcSleeperRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseNonAcSlp").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					baseNonAcSlumberRates[i] = Double.parseDouble(e
							.getElementsByTagName("BaseNonAcSlmb").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}

				// service tax
				try {
					// Kept as text, unlike the numeric taxes, so nothing is parsed here.
					serviceTaxes[i] = e.getElementsByTagName("ServiceTax")
							.item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					serviceTaxRoundUps[i] = e.getElementsByTagName(
							"ServiceTaxRoundUp").item(0).getTextContent();
				} catch (Exception ex) {
				}
				try {
					isIncludeTax[i] = Integer.parseInt(e
							.getElementsByTagName("IsIncludeTax").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				try {
					busSeatTypes[i] = Integer.parseInt(e
							.getElementsByTagName("BusSeatType").item(0)
							.getTextContent());
				} catch (Exception ex) {
				}
				// same day bus booking
				try {
					// The count rises only when parsing succeeds and the value is exactly 1. A
					// missing or other value leaves it unchanged.
					isSameDay[i] = Integer.parseInt(e
							.getElementsByTagName("IsSameDay").item(0)
							.getTextContent());
					if (isSameDay[i] == 1)
						sameDayRouteCount++;
				} catch (Exception ex) {
				}
			}
		} // end if
	}

	@Override
	public void onBackPressed() {
		// Backing out of the return leg's list resets the type to 1, so the earlier screen again
		// sees the round trip's onward leg. Other types are left as they are.
		if (userSession.getTripType() == 2)
			userSession.setTripType(1);
		finish();
		// The animation call is wrapped so a failure there cannot stop the exit; finish() has
		// already been called.
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception ex) {
		}
	}

	String uriMessage, uriPhone;
	/**
	 * Label passed to CrashReporter for this screen.
	 */
	String screenTitle = "Avalable Route Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_availableroutes);
		// Sets the default handler for uncaught exceptions on threads that have no handler of
		// their own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				screenTitle));

		userSession = new SessionStore(AvailableRoutesActivity.this);
		// The search form's extras start a new search: its cities and dates become the session's.
		Bundle search = getIntent().getExtras();
		// Extras without SourceId keep the session's current search untouched.
		if (search != null && search.getString("SourceId") != null) {
			// OnwardDate packs both dates as onward,return. The -1 limit keeps a trailing empty
			// field, so text such as D1, gives an empty dates[1] rather than a one-element array.
			String[] dates = search.getString("OnwardDate").split(",", -1);
			userSession.setSearch(Integer.parseInt(search.getString("SourceId")), search.getString("Source"),
					Integer.parseInt(search.getString("DestinationId")), search.getString("Destination"));
			userSession.setJourneyDate(dates[0]);
			userSession.setReturnDate(dates[1]);
			// Worked cases: D1,D2 gives type 1, while D1, and D1,D1 both give type 0.
			userSession.setTripType(dates[1].length() > 0 && !dates[1].equals(dates[0]) ? 1 : 0);
		}
		settingsStore = new BusBookingStore(AvailableRoutesActivity.this);
		preferenceStore = new PendingBookingStore(AvailableRoutesActivity.this);
		bookingHistoryDb = new DatabaseHelper(AvailableRoutesActivity.this);
		activityHelper = new ActivityHelper(this);

		ImageButton backButton = (ImageButton) findViewById(R.id.ib_menuButton);
		backButton.setImageResource(R.drawable.ic_action_back);
		backButton.setOnClickListener(new BackClickListener(this));

		TextView activityTitle = (TextView) findViewById(R.id.txtTitle_Base);
		activityTitle.setText(R.string.SelectServices);
		activityTitle.setBackgroundColor(getResources().getColor(
				R.color.dateColor));

		calendar = Calendar.getInstance();
		// Captures now, with its time of day, as the lower bound that the date arrows check
		// against.
		today = new Date();

		prevDateButton = (ImageView) findViewById(R.id.imgPrevDate);
		nextDateButton = (ImageView) findViewById(R.id.imgNextDate);

		routeNameText = (TextView) findViewById(R.id.tv_RouteName1);
		longDateFormat = new SimpleDateFormat("dd  MMMM  yyyy ",
				Locale.getDefault());
		weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		// The session's dates are parsed and formatted with this dd-MM-yyyy pattern throughout the
		// activity.
		dateParser = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		displayDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy",
				Locale.getDefault());

		// parse to date
		try {
			// An empty or malformed return date, as in a one-way search, leaves toDate null.
			toDate = dateParser.parse(userSession.getReturnDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// parse from date
		try {
			fromDate = dateParser.parse(userSession.getJourneyDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appVersion = pInfo.versionCode + "(" + pInfo.versionName + ")";

		noRouteText = (TextView) findViewById(R.id.tv_noRoute);
		dateText = (TextView) findViewById(R.id.txtViewDate);
		discardReturnButton = (Button) findViewById(R.id.btn_discardReturnTripAvail);

		routesList = (ListView) findViewById(R.id.li_AvailableRoots);
		routeNameAvailLabel = (TextView) findViewById(R.id.tv_RouteNameAvail);

		// Sent with each routes request built below and in moveDate.
		accountId = userSession.getUserId();

		// Type 2 is the return leg's list. The discard button appears only here and lets the user
		// pay for the onward leg alone.
		if (userSession.getTripType() == 2) {
			discardReturnButton.setVisibility(View.VISIBLE);

			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage(getString(R.string.LoadingAvailableBuses));
			loadingDialog.show();

			// return trip: origin and destination are swapped
			new RouteLoadTask().execute("GetAvailableRoutes_STax",
					requestBuilder.buildAvailableRoutesRequest(accountId,
							userSession.getToCityId(),
							userSession.getFromCityId(),
							userSession.getReturnDate()));

			// selectedDate is parsed at midnight while today carries the current time, so a date
			// equal to today's counts as before(today) and hides the back arrow. The arrow also
			// hides when both legs fall on one day, since the return cannot move before the onward
			// date.
			try {
				selectedDate = dateParser.parse(userSession.getReturnDate());
				formattedDate = displayDateFormat.format(selectedDate);
				dateText.setText(formattedDate);

				// Previous Date Button
				if (selectedDate.equals(today) || selectedDate.before(today))
					prevDateButton.setVisibility(View.INVISIBLE);
				else if (toDate.equals(fromDate))
					prevDateButton.setVisibility(View.INVISIBLE);
				else
					prevDateButton.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Types 0 and 1 search the onward leg with the journey date. moveDate later reuses the
			// same dialog.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setMessage(getString(R.string.LoadingAvailableBuses));
			loadingDialog.show();

			new RouteLoadTask().execute("GetAvailableRoutes_STax",
					requestBuilder.buildAvailableRoutesRequest(accountId,
							userSession.getFromCityId(),
							userSession.getToCityId(),
							userSession.getJourneyDate()));

			try {
				selectedDate = dateParser.parse(userSession.getJourneyDate());

				if (selectedDate.equals(today) || selectedDate.before(today))
					prevDateButton.setVisibility(View.INVISIBLE);
				else
					prevDateButton.setVisibility(View.VISIBLE);
				formattedDate = displayDateFormat.format(selectedDate);
				dateText.setText(formattedDate);

				// With both dates known, the next arrow hides when the legs share a day, because
				// the onward date may not pass the return. With no return date, toDate is null and
				// the arrow keeps its layout visibility.
				if (fromDate != null && toDate != null) {
					if (fromDate.equals(toDate)) {
						nextDateButton.setVisibility(View.INVISIBLE);
					} else {
						nextDateButton.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The listeners are inner classes that read and change this activity's fields directly.
		discardReturnButton.setOnClickListener(new DiscardReturnListener(this));

		routesList.setOnItemClickListener(new RouteItemClickListener(this));

		prevDateButton.setOnClickListener(new PrevDateListener(this));

		nextDateButton.setOnClickListener(new NextDateListener(this));
	}

	SimpleDateFormat weekdayFormat;

	int accountId;

	/**
	 * Runs one service call off the main thread, with the action name first and the built request
	 * second. onPostExecute then runs on the main thread, where views may be touched.
	 */
	public class RouteLoadTask extends AsyncTask<String, Void, String> {

		String action;

		@Override
		protected String doInBackground(String... sParams) {
			// Saved so onPostExecute can tell which action replied; only GetAvailableRoutes_STax
			// is handled.
			action = sParams[0];
			return webService.callService(sParams[0], sParams[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply counts as a failed call. The dialog is dropped and
			// InternetErrorActivity opens on top, with this screen left below it.
			if (result.equals("")) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.dismiss();
				} catch (Exception e) {
				}

				Intent i = new Intent(AvailableRoutesActivity.this,
						InternetErrorActivity.class);
				startActivity(i);
			} else {
				if (action.equals("GetAvailableRoutes_STax")) {
					try {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
					} catch (Exception e) {
					}

					noRouteText.setVisibility(View.GONE);
					// Rebuilds every array from the reply before the adapter below reads them. The
					// root tag name must match the reply's element name.
					parseRoutes(result, "AllRouteBusLists");

					fromDateText = userSession.getJourneyDate();
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
							Locale.getDefault());
					// Day after the journey date, for the banner. Calendar.add carries over month
					// and year ends, so day 31 of a 31-day month becomes day 1 of the next.
					Calendar c = Calendar.getInstance();
					try {
						c.setTime(sdf.parse(fromDateText));
						c.add(Calendar.DATE, 1); // number of days to add
						nextFromDate = sdf.format(c.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// For a one-way search the return date is empty, so the parse fails and
					// toDateText keeps its previous value, which is null on the first load.
					nextToDate = userSession.getReturnDate();
					SimpleDateFormat returnDateFormat = new SimpleDateFormat(
							"dd-MM-yyyy", Locale.getDefault());
					Calendar returnCalendar = Calendar.getInstance();
					try {
						returnCalendar.setTime(returnDateFormat.parse(nextToDate));
						returnCalendar.add(Calendar.DATE, 1); // number of days to
														 // add
						toDateText = returnDateFormat.format(returnCalendar.getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// check if booking date is sameday booking
					if (sameDayRouteCount > 0) {
						// The banner shows the selected leg's date and the day after it: the
						// return pair on the return leg, and the journey pair otherwise.
						routeNameText.setVisibility(View.VISIBLE);
						if (userSession.getTripType() == 2)
							routeNameText
									.setText(getString(R.string.firststring)
											+ nextToDate
											+ getString(R.string.laststring)
											+ toDateText);
						else
							routeNameText
									.setText(getString(R.string.firststring)
											+ fromDateText
											+ getString(R.string.laststring)
											+ nextFromDate);
					} else {
						routeNameText.setVisibility(View.GONE);
					}

					// The adapter receives the base fares, not the full rates, along with the
					// arrays in reply order.
					routesAdapter = new RoutesAdapter(
							getApplicationContext(), routeNames, cityLists,
							toCityNames, cityTimes, baseAcSeatRates,
							baseAcSlumberRates, baseAcSleeperRates,
							baseNonAcSeatRates, baseNonAcSlumberRates,
							baseNonAcSleeperRates, emptySeats, busTypes,
							arrivalTimes, arrangementNames, isSameDay,
							routeAmenities);

					// With no routes, the old adapter is cleared so the previous day's rows do not
					// stay under the no-route message.
					if (routesAdapter.getCount() != 0) {
						routesList.setAdapter(routesAdapter);
					} else {
						routesList.setAdapter(null);
						noRouteText.setVisibility(View.VISIBLE);
					}

					// Only searches that found buses go into history. The entry always records the
					// onward cities and journey date, even on the return leg.
					if (routesAdapter.getCount() != 0) {
						DatabaseHelper dbHelper = new DatabaseHelper(
								AvailableRoutesActivity.this);
						try {
							HistoryEntry entry = new HistoryEntry();
							entry.sourceId = String.valueOf(userSession.getFromCityId());
							entry.destinationId = String.valueOf(userSession.getToCityId());
							entry.sourceName = userSession.getFromCityName();
							entry.destinationName = userSession.getToCityName();
							entry.journeyDate = userSession.getJourneyDate();

							// A failed insert is only logged, and the helper is still closed
							// below.
							dbHelper.insertHistory(entry);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dbHelper.close();
					}
				}
			}
		}
	}

	/**
	 * Moves the shown date by the given number of days, stores it as the leg's date in the
	 * session and loads that day's buses.
	 */
	void moveDate(int days) {
		// Worked case: today at noon, selectedDate is tomorrow at midnight and days is -1.
		// selectedDate becomes today's midnight, which is not after today, so the back arrow
		// hides. The return leg sends the cities swapped, and the other types send them in journey
		// order.
		boolean returnLeg = userSession.getTripType() == 2;
		// Set from selectedDate first, so the add starts from the shown date.
		calendar.setTime(selectedDate);
		calendar.add(Calendar.DATE, days);
		selectedDate = calendar.getTime();
		String date = dateParser.format(selectedDate);
		if (returnLeg) {
			userSession.setReturnDate(date);
			// Keeps toDate or fromDate in step with the session, so the arrow checks below compare
			// against the moved date.
			toDate = selectedDate;
		} else {
			userSession.setJourneyDate(date);
			fromDate = selectedDate;
		}
		dateText.setText(displayDateFormat.format(selectedDate));

		// Never before today, a return never before the journey date, and a round trip's onward
		// leg never after its return date.
		if (!selectedDate.after(today) || (returnLeg && !selectedDate.after(fromDate)))
			prevDateButton.setVisibility(View.INVISIBLE);
		else
			prevDateButton.setVisibility(View.VISIBLE);
		// Only type 1 reads toDate here, so a null return date on other types is never touched.
		if (userSession.getTripType() == 1 && !selectedDate.before(toDate))
			nextDateButton.setVisibility(View.INVISIBLE);
		else
			nextDateButton.setVisibility(View.VISIBLE);

		// Reuses the dialog made in onCreate; onPostExecute dismisses it on both of its paths.
		loadingDialog.show();
		new RouteLoadTask().execute("GetAvailableRoutes_STax",
				requestBuilder.buildAvailableRoutesRequest(accountId,
						returnLeg ? userSession.getToCityId() : userSession.getFromCityId(),
						returnLeg ? userSession.getFromCityId() : userSession.getToCityId(), date));
	}

	/**
	 * Reached only from the return leg's list, where the button is made visible.
	 */
	public class DiscardReturnListener implements View.OnClickListener {
		public DiscardReturnListener(AvailableRoutesActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Only the onward leg, already in settingsStore, goes on to payment.
			userSession.setTripType(0);
			// finish() takes this list off the back stack, so pressing back from payment does not
			// return to it.
			startActivity(new Intent(AvailableRoutesActivity.this, PaymentSelectionActivity.class));
			finish();
		}
	}

	/**
	 * Row i indexes every parallel array, so the arrays must come from the same reply the adapter
	 * is showing.
	 */
	public class RouteItemClickListener implements AdapterView.OnItemClickListener {
		public RouteItemClickListener(AvailableRoutesActivity activity) {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
			// Return-leg picks go to preferenceStore, so the onward pick held in settingsStore
			// stays intact. The assignment compiles only because PendingBookingStore is a
			// BusBookingStore.
			BusBookingStore store = settingsStore;
			if (userSession.getTripType() == 2) {
				store = preferenceStore;
			} else {
				// Only non-return picks set the session's route id.
				userSession.setRouteId(routeIds[i]);
			}
			store.saveRoute(routeIds[i], routeTimeIds[i], busTypes[i], companyIds[i],
					companyNames[i], arrangementIds[i], arrangementNames[i], routeNames[i],
					fromCityNames[i], toCityNames[i], cityTimes[i], arrivalTimes[i],
					boardingPoints[i], droppingPoints[i]);

			Intent seatIntent = new Intent(AvailableRoutesActivity.this, SeatArrangementActivity.class);
			// The row's bus type travels to the seat screen under BUSTYPE.
			seatIntent.putExtra("BUSTYPE", busTypes[i]);
			startActivity(seatIntent);
		}
	}

	public class PrevDateListener implements View.OnClickListener {
		public PrevDateListener(AvailableRoutesActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Steps one day back; moveDate hides this arrow at the earliest allowed date.
			moveDate(-1);
		}
	}

	public class NextDateListener implements View.OnClickListener {
		public NextDateListener(AvailableRoutesActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// Steps one day forward; for type 1, moveDate hides this arrow once the return date is
			// reached.
			moveDate(1);
		}
	}
}
