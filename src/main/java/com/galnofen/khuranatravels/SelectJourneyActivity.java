/*
 * A bus search form: the user picks a source city, a destination city and an onward date, plus a
 * return date when a settings flag allows it, then opens AvailableRoutesActivity with them. City
 * names come from a local database cache, or from a web service through LoadDataTask when the
 * cache holds too few. Choosing a source fetches its destinations, whose names and ids fill
 * parallel arrays that the destination controls index. LoadDataTask sends each response, by its
 * request name, to loadCities, loadDestinations or loadSeatStatuses, then saves or shows the
 * result. Two static date-picker fragments write the chosen dates straight into the activity's
 * views, and the search reads the dates back from those views.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.model.Banner;
import com.galnofen.khuranatravels.model.City;
import com.galnofen.khuranatravels.model.HistoryEntry;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.ColorScheme;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * State shared between onCreate's listeners, the LoadDataTask callbacks and the date methods lives
 * in fields; a sourceCityId or destinationCityId of 0 means no valid choice and blocks the search.
 */
public class SelectJourneyActivity extends BaseActivity {

	RequestBuilder urlBuilder = new RequestBuilder();
	WebService xmlClient = new WebService();
	/**
	 * A separate BaseActivity instance; onCreate sets its titleView and slidingPanel, and
	 * onBackPressed reads slidingPanel from it, so both must use this same object.
	 */
	BaseActivity base = new BaseActivity();
	/**
	 * Collects the City objects parsed by loadCities; onCreate starts it empty and the sources
	 * response saves it to the cache.
	 */
	List<City> cities;
	/**
	 * Names read from the cache; one name or fewer makes prepareCityLists fetch the sources from
	 * the server.
	 */
	String[] cityNames;
	SessionStore settingsStore;
	DatabaseHelper journeyCache;
	/**
	 * Comma-split flags from the session store; entry 10 decides whether the return-date controls
	 * show ("0" hides them), so the stored string must hold at least 11 entries.
	 */
	String[] settingsValues;
	private Spinner sourceSpinner;
	Spinner destinationSpinner;
	private TextView onwardDateView;
	private TextView onwardMonthView;
	private TextView onwardYearView;
	private TextView onwardDayView;
	private TextView returnDateView;
	private TextView returnMonthView;
	private TextView returnYearView;
	private TextView returnDayView;
	TextView returnDateLabel;
	private ImageButton onwardCalendarButton;
	private ImageButton returnCalendarButton;
	private RelativeLayout returnCalendarLayout;
	LinearLayout calendarLayout;
	String dayNameText;
	private String dayOfMonthText;
	private String monthNameText;
	private String yearText;
	String fullDateText;
	private Calendar calendar;
	/**
	 * The moment onCreate ran; the today and tomorrow buttons count from it, not from the clock at
	 * click time.
	 */
	private Date selectedDate;
	private Date onwardDate;
	private Date returnDate;
	SimpleDateFormat dayNameFormat;
	private SimpleDateFormat dayOfMonthFormat;
	private SimpleDateFormat monthNameFormat;
	private SimpleDateFormat yearFormat;
	SimpleDateFormat fullDateFormat;

	String sourceCityName;
	String destinationCityName;
	/**
	 * Set only by a list pick, a spinner pick, a history entry, a swap or the swap response; 0
	 * means none, and the search rejects values of 0 or less.
	 */
	int sourceCityId;
	int destinationCityId;
	/**
	 * A value of 1 means the matching stored message is shown in a dialog when the screen opens.
	 */
	int onwardStatus;
	int returnStatus;
	String onwardMessage;
	String returnMessage;
	int userId;
	TextView onwardDateLabel;

	/**
	 * Parallel to destinationNames: slot 0 is the "select destination" placeholder with id 0, and
	 * slot i+1 holds the i-th destination from the response.
	 */
	private int[] destinationIds;
	String[] destinationNames;
	ProgressDialog loadingDialog;
	AutoCompleteTextView sourceCityInput;
	AutoCompleteTextView destinationCityInput;
	ArrayAdapter<String> sourceAdapter;
	private ArrayAdapter<String> destinationAdapter;

	private String searchFilter = "";
	List<Banner> onwardJourneys;
	List<Banner> returnJourneys;
	private DatabaseHelper journeyStore;
	Banner selectedJourney;
	private int bannerIndex = 0;
	private List<Banner> cachedJourneys;
	TextView recentSearchView;
	Button todayButton;
	Button tomorrowButton;
	Handler refreshHandler;
	private Runnable refreshTask;
	Handler discountHandler;
	Runnable discountTask;
	/**
	 * Becomes 1 after the discount image loads, so discountTask loads it at most once.
	 */
	int discountShown = 0;
	ImageView bannerImage;
	private ImageView swapButton;
	String lastSearch;
	String sourceLabel;
	TextView returnCalendarText;
	/**
	 * Set to 1 by the swap button so the destinations response puts pendingDestinationName back as
	 * the destination; a source picked from the list resets it to 0.
	 */
	int pendingDestinationFlag = 0;
	String pendingDestinationName = "";
	ScrollView journeyScrollView;

	String pageName = "SelectJourney Activity";

	/**
	 * Position in returnJourneys for the rotating bottom image; it wraps to 0 after the last
	 * entry.
	 */
	int returnJourneyCount = 0;
	int returnJourneyIndex = 0;

	int unusedCounter = 0;
	int spareCounter = 0;

	/**
	 * Position in onwardJourneys for the discount image; only index 0 is ever read.
	 */
	int onwardJourneyCount = 0;
	int onwardJourneyIndex = 0;

	Dialog exitDialog;

	// seat layout colours
	private List<ColorScheme> seatStatuses;

	/**
	 * A back press first expands the collapsed panel, and only a later press opens the exit
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		// Expand the collapsed sliding panel instead of showing the exit dialog
		if (base.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
			base.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			return;
		}
		// Built fresh on each back press and not cancelable, so only its two buttons close it.
		exitDialog = new Dialog(SelectJourneyActivity.this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exitdialog_new);
		exitDialog.setCancelable(false);
		Button negativeBtn = (Button) exitDialog.findViewById(R.id.btnNegative);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
		Button positiveBtn = (Button) exitDialog.findViewById(R.id.btnPositive);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finishAffinity closes this activity and every activity below it in the task that
				// shares its affinity, which leaves the app.
				finishAffinity();
			}
		});
		exitDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout is inflated into the base content frame before any
		// findViewById, and the date formats are created before the today and tomorrow listeners
		// can run.
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_select_journey, contentFrame, true);

		// Replaces the process-wide handler for uncaught exceptions, so a crash on any thread goes
		// to CrashReporter tagged with pageName.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, pageName));

		recentSearchView = (TextView) findViewById(R.id.btn_recent);
		recentSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SelectJourneyActivity.this, Activity_RecentSearchList.class));
			}
		});

		// The title and panel are stored on the base instance because onBackPressed reads them
		// from it.
		base.titleView = (TextView) findViewById(R.id.txtTitle_Base);
		base.titleView.setText(R.string.searchBusesTitle);
		base.slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

		// Lets the sliding panel scroll the search form
		journeyScrollView = (ScrollView) findViewById(R.id.svSelectJorney);
		base.slidingPanel.setScrollableView(journeyScrollView);

		todayButton = (Button) findViewById(R.id.btnSelectJorneyToday);
		tomorrowButton = (Button) findViewById(R.id.btnSelectJorneyTomorrow);
		todayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyOnwardDate();

			}
		});
		tomorrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyNextDayDate();
			}
		});
		sourceCityInput = (AutoCompleteTextView) this.findViewById(R.id.actv_SourceCity);
		destinationCityInput = (AutoCompleteTextView) this.findViewById(R.id.actv_DestiCity);
		cities = new ArrayList<City>();
		settingsStore = new SessionStore(this);
		journeyCache = new DatabaseHelper(this);
		settingsValues = settingsStore.getActivityFlags().split(",");

		settingsStore.setState(0);

		userId = settingsStore.getUserId();

		returnCalendarLayout = (RelativeLayout) this.findViewById(R.id.rl_calender_r);
		calendarLayout = (LinearLayout) this.findViewById(R.id.rl_calender);
		onwardDayView = (TextView) this.findViewById(R.id.tv_day);
		onwardDateView = (TextView) this.findViewById(R.id.tv_date);
		onwardMonthView = (TextView) this.findViewById(R.id.tv_month);
		onwardYearView = (TextView) this.findViewById(R.id.tv_year);
		onwardCalendarButton = (ImageButton) this.findViewById(R.id.ib_Calender);
		returnDayView = (TextView) this.findViewById(R.id.tv_day_r);
		returnDateView = (TextView) this.findViewById(R.id.tv_date_r);
		returnMonthView = (TextView) this.findViewById(R.id.tv_month_r);
		returnYearView = (TextView) this.findViewById(R.id.tv_year_r);
		returnCalendarButton = (ImageButton) this.findViewById(R.id.ib_Calender_r);
		sourceSpinner = (Spinner) this.findViewById(R.id.sp_SourceCity);
		destinationSpinner = (Spinner) this.findViewById(R.id.sp_DestiCity);
		onwardDateLabel = (TextView) this.findViewById(R.id.txtSelJourneyDate);
		returnDateLabel = (TextView) this.findViewById(R.id.txtSelJourneyDate_r);
		returnCalendarText = (TextView) this.findViewById(R.id.rcaltext);

		this.swapButton = (ImageView) this.findViewById(R.id.ib_swap);

		bannerImage = (ImageView) this.findViewById(R.id.imgBottomBanner);

		// These flags and messages come from the session store and drive the dialogs shown further
		// down in onCreate.
		onwardStatus = settingsStore.getOnwardFlag();
		returnStatus = settingsStore.getReturnFlag();

		onwardMessage = settingsStore.getOnwardMessage();

		returnMessage = settingsStore.getReturnMessage();

		journeyStore = new DatabaseHelper(this);
		onwardJourneys = new ArrayList<Banner>();
		returnJourneys = new ArrayList<Banner>();
		// The empty lists made just above are replaced by the database results.
		onwardJourneys = journeyStore.getOnwardJourneys();
		returnJourneys = journeyStore.getReturnJourneys();
		selectedJourney = new Banner();

		// The first onward entry supplies the discount check; with no entries the label is set to
		// "", so the check below takes the else branch.
		if (onwardJourneys.size() > 0) {
			selectedJourney = onwardJourneys.get(0);
		} else {
			selectedJourney.label = "";
		}

		// The discount dialog appears only when the first onward entry has a label and the user
		// has not closed it before. In that case prepareCityLists runs from the dialog's close
		// button instead, so the city suggestions fill only after it closes.
		if (selectedJourney.label.length() > 0 && selectedJourney.label != null && !settingsStore.isDiscountDismissed()) {
			showDiscountDialog();
		} else {
			prepareCityLists();
		}

		seatStatuses = new ArrayList<ColorScheme>();
		// When no seat colours are cached they are fetched once; onPostExecute parses and saves
		// them, so later launches find them in the database and skip this request.
		seatStatuses = journeyStore.getSeatColors();
		if (seatStatuses.size() <= 0) {
			// load the seat layout colours from the server using async task
			if (Build.VERSION.SDK_INT >= 11) {
				new LoadDataTask("GetApplicationExtraSettings").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetApplicationExtraSettings", urlBuilder.extraSettingsRequest(userId));
			} else {
				new LoadDataTask("GetApplicationExtraSettings").execute("GetApplicationExtraSettings", urlBuilder.extraSettingsRequest(userId));
			}
		}

		// When the return controls are hidden, the search sends the onward date as both dates.
		if (settingsValues[10].equals("0")) {
			returnCalendarLayout.setVisibility(View.GONE);
			returnCalendarText.setVisibility(View.GONE);
			returnCalendarButton.setVisibility(View.GONE);
		} else {
			returnCalendarLayout.setVisibility(View.VISIBLE);
			returnCalendarText.setVisibility(View.VISIBLE);
			returnCalendarButton.setVisibility(View.VISIBLE);
		}

		if (this.getIntent().hasExtra("data")) {
			// A HistoryEntry passed as "data" prefills both cities; its ids arrive as strings, so
			// a non-numeric id throws NumberFormatException here.
			HistoryEntry selectedEntry = (HistoryEntry) this.getIntent().getExtras().getSerializable("data");
			if (selectedEntry != null) {
				if (selectedEntry.sourceName != null && selectedEntry.sourceName.length() > 0) {
					sourceCityInput.setText(selectedEntry.sourceName);
					sourceCityInput.setSelection(selectedEntry.sourceName.length());
					sourceCityName = selectedEntry.sourceName;
					sourceCityId = Integer.parseInt(selectedEntry.sourceId);

					try {
						sourceCityInput.dismissDropDown();
					} catch (Exception e) {
						// do nothing
					}
				}

				if (selectedEntry.destinationName != null && selectedEntry.destinationName.length() > 0) {
					destinationCityInput.setText(selectedEntry.destinationName);
					destinationCityInput.setSelection(selectedEntry.destinationName.length());
					destinationCityName = selectedEntry.destinationName;
					destinationCityId = Integer.parseInt(selectedEntry.destinationId);
				}
			}
		}

		// With both flags at 1, one dialog appears only when both messages are non-empty, and none
		// appears otherwise. With one flag at 1, that message appears alone when it is non-empty.
		if (onwardStatus == 1 && returnStatus == 1) {
			if (this.onwardMessage != null && !this.onwardMessage.equals("") && this.onwardMessage.length() > 0) {
				if (this.returnMessage != null && !this.returnMessage.equals("") && this.returnMessage.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(onwardMessage + "\n" + returnMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} else if (onwardStatus == 1) {
			if (this.onwardMessage != null && !this.onwardMessage.equals("") && this.onwardMessage.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(onwardMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (returnStatus == 1) {
			if (this.returnMessage != null && !this.returnMessage.equals("") && this.returnMessage.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(returnMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		// Both journey dates start as now; the format-and-parse step below then moves them to
		// midnight.
		calendar = Calendar.getInstance();
		selectedDate = new Date();
		onwardDate = selectedDate;
		returnDate = selectedDate;

		dayNameFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayOfMonthFormat = new SimpleDateFormat("dd", Locale.getDefault());
		monthNameFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
		yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
		fullDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

		dayNameText = dayNameFormat.format(calendar.getTime());
		dayOfMonthText = dayOfMonthFormat.format(calendar.getTime());
		monthNameText = monthNameFormat.format(calendar.getTime());
		yearText = yearFormat.format(calendar.getTime());
		fullDateText = fullDateFormat.format(calendar.getTime());

		lastSearch = "";
		onwardDayView.setText(dayNameText);
		onwardDateView.setText(dayOfMonthText);
		onwardMonthView.setText(monthNameText);
		onwardYearView.setText(yearText);
		// The return fields get hints, not text, so returnDateLabel stays empty until a return
		// date is picked; the pickers treat an empty label as "no return date".
		returnDayView.setHint(dayNameText);
		returnDateView.setHint(dayOfMonthText);
		returnMonthView.setHint(monthNameText);
		returnYearView.setHint(yearText);

		// Formatting with dd-MM-yyyy and parsing back drops the time of day: a start at 14:30
		// becomes 00:00 of the same day in the default time zone.
		String onwardDateText = fullDateFormat.format(selectedDate);
		String returnDateText = fullDateFormat.format(selectedDate);

		onwardDateLabel.setText(fullDateText);
		try {
			onwardDate = fullDateFormat.parse(onwardDateText);
			returnDate = fullDateFormat.parse(returnDateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Picking a source clears the destination and fetches that source's destinations; the
		// pending flag is cleared so the response does not prefill anything.
		this.sourceCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sourceCityName = sourceCityInput.getText().toString();
				// The id is looked up by name in the cache, so typing a name without picking it
				// from the list leaves the id unset.
				sourceCityId = journeyCache.getCityIdByName(sourceCityName);
				destinationCityInput.setText("");
				destinationCityName = "";
				destinationCityId = 0;
				pendingDestinationFlag = 0;

				if (Build.VERSION.SDK_INT >= 11) {
					new LoadDataTask("GetDestinationsBasedOnSource").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDestinationsBasedOnSource", urlBuilder.destinationsRequest(userId, sourceCityId));
				} else {
					new LoadDataTask("GetDestinationsBasedOnSource").execute("GetDestinationsBasedOnSource", urlBuilder.destinationsRequest(userId, sourceCityId));
				}
			}
		});

		this.destinationCityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				destinationCityName = destinationCityInput.getText().toString();
				destinationCityId = journeyCache.getCityIdByName(destinationCityName);
			}
		});

		// Clearing the field resets the name and id, so a later search fails validation until a
		// city is picked again.
		this.sourceCityInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String cityName = sourceCityInput.getText().toString();
				if (cityName == null || cityName.equals("")) {
					sourceCityName = "";
					sourceCityId = 0;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		this.destinationCityInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String cityName = destinationCityInput.getText().toString();
				if (cityName == null || cityName.equals("")) {
					destinationCityName = "";
					destinationCityId = 0;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Position 0 is the placeholder and is ignored; other positions index destinationIds
		// directly, which only works while the spinner holds destinationNames in the same order.
		destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					destinationCityName = parent.getItemAtPosition(position).toString();
					destinationCityId = destinationIds[position];
					destinationCityInput.setText(destinationCityName);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nothing to swap until both cities are chosen
				if (sourceCityId <= 0 || destinationCityId <= 0) {
					return;
				}

				// The old source name is kept for the response, because the source fields are
				// overwritten next.
				String previousSourceName = sourceCityName;

				sourceCityInput.setText(destinationCityName);
				sourceCityName = destinationCityName;
				sourceCityId = destinationCityId;

				// the old source is set as destination once the new destinations are loaded
				pendingDestinationFlag = 1;
				pendingDestinationName = previousSourceName;

				// The destination name and id stay as they were until the response arrives;
				// onPostExecute then either fills in the old source or clears them.
				if (Build.VERSION.SDK_INT >= 11) {
					new LoadDataTask("GetDestinationsBasedOnSource").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetDestinationsBasedOnSource", urlBuilder.destinationsRequest(userId, sourceCityId));
				} else {
					new LoadDataTask("GetDestinationsBasedOnSource").execute("GetDestinationsBasedOnSource", urlBuilder.destinationsRequest(userId, sourceCityId));
				}
			}
		});

		// The date row and its calendar button open the same onward picker; the return pair below
		// mirror this.
		this.calendarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnwardDatePickerFragment dialogFragment = new OnwardDatePickerFragment();
				dialogFragment.show(getFragmentManager(), "Onward date");
			}
		});

		this.onwardCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnwardDatePickerFragment dialogFragment = new OnwardDatePickerFragment();
				dialogFragment.show(getFragmentManager(), "Onward date");
			}
		});

		this.returnCalendarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReturnDatePickerFragment dialogFragment = new ReturnDatePickerFragment();
				dialogFragment.show(getFragmentManager(), "Return date");
			}
		});

		this.returnCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReturnDatePickerFragment dialogFragment = new ReturnDatePickerFragment();
				dialogFragment.show(getFragmentManager(), "Return date");
			}
		});

		// Validation reads the typed text and the ids, so a name that was typed but not picked
		// from the list fails on its id of 0.
		this.findViewById(R.id.btn_FindBuses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sCity = sourceCityInput.getText().toString();
				String dCity = destinationCityInput.getText().toString();

				if (sCity.equals("") || sourceCityId <= 0) {
					AlertHelper.showMessage(SelectJourneyActivity.this, getString(R.string.invalid_source));
					return;
				}
				if (dCity.equals("") || destinationCityId <= 0) {
					AlertHelper.showMessage(SelectJourneyActivity.this, getString(R.string.invalid_destination));
					return;
				}

				// The "OnwardDate" extra holds "onward,return" taken from the two labels. With the
				// return controls hidden, the onward label appears on both sides of the comma.
				// With them shown but no return date picked, the text after the comma is empty.
				Intent searchIntent = new Intent(SelectJourneyActivity.this, AvailableRoutesActivity.class);
				Bundle extras = new Bundle();
				extras.putString("Source", sourceCityName);
				extras.putString("SourceId", sourceCityId + "");
				extras.putString("Destination", destinationCityName);
				extras.putString("DestinationId", destinationCityId + "");
				if (returnCalendarLayout.getVisibility() == View.VISIBLE) {
					extras.putString("OnwardDate", onwardDateLabel.getText().toString() + "," + returnDateLabel.getText().toString());
				} else {
					extras.putString("OnwardDate", onwardDateLabel.getText().toString() + "," + onwardDateLabel.getText().toString());
				}
				searchIntent.putExtras(extras);
				startActivityForResult(searchIntent, 1);
			}
		});

		// The runnable shows the current return entry's image, advances the index and reposts
		// itself; with three entries the images go 0, 1, 2, 0, and so on. Any failure, such as a
		// missing image, is swallowed so the loop keeps going.
		if (returnJourneys != null && returnJourneys.size() > 0) {
			try {
				returnJourneyCount = returnJourneys.size();
				returnJourneyIndex = 0;
				refreshHandler = new Handler();
				refreshTask = new Runnable() {
					public void run() {
						try {
							bannerImage.setVisibility(View.VISIBLE);
							Drawable bannerDrawable = journeyStore.getImage(returnJourneys.get(returnJourneyIndex).imageId);
							bannerImage.setImageDrawable(bannerDrawable);
							returnJourneyIndex++;
							if (returnJourneyIndex >= returnJourneyCount) {
								returnJourneyIndex = 0;
							}
						} catch (Exception e) {
							// do nothing
						}
						// Reposts itself every 6 seconds until onPause or onStop removes it;
						// onResume posts it again.
						refreshHandler.postDelayed(this, 6 * 1000);
					}
				};
				// Running it directly shows the first image at once; onResume then removes this
				// post and schedules the next one 6 seconds later.
				refreshTask.run();
			} catch (Exception e) {
				// do nothing
			}
		}

		// Touching either field opens the whole suggestion list without typing; returning false
		// lets the field still handle the touch as usual.
		sourceCityInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					sourceCityInput.showDropDown();
				} catch (Exception e) {
					// do nothing
				}
				return false;
			}
		});

		destinationCityInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					destinationCityInput.showDropDown();
				} catch (Exception e) {
					// do nothing
				}
				return false;
			}
		});

		// Sends the stored messaging token to the server; onPostExecute has no branch for this
		// request name, so only an empty reply has an effect, which is opening
		// InternetErrorActivity.
		if (!settingsStore.getFcmToken().equals("") && settingsStore.getFcmToken() != null) {
			new LoadDataTask("FCMNotification").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "FCMNotification", urlBuilder.fcmRequest(userId, settingsStore.getFcmToken()));
		}
	}

	/**
	 * Fills the source and destination suggestions from the cached cities, or fetches the sources
	 * when the cache holds one name or fewer.
	 */
	void prepareCityLists() {
		this.cityNames = journeyCache.getCityNames();
		if (cityNames != null && cityNames.length <= 1) {
			try {
				// The progress dialog stays up until onPostExecute dismisses it, either on the
				// sources reply or on an empty reply.
				loadingDialog = new ProgressDialog(SelectJourneyActivity.this);
				loadingDialog.setIndeterminate(true);
				loadingDialog.setMessage(getString(R.string.pdLoadingCity));
				loadingDialog.setCancelable(false);
				loadingDialog.show();
			} catch (Exception e) {
				// do nothing
			}
			if (Build.VERSION.SDK_INT >= 11) {
				new LoadDataTask("GetSources_B2CV2").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetSources_B2CV2", urlBuilder.buildSourcesRequest(userId));
			} else {
				new LoadDataTask("GetSources_B2CV2").execute("GetSources_B2CV2", urlBuilder.buildSourcesRequest(userId));
			}

		} // end if

		else {
			// setup the autocomplete textbox
			this.sourceAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.autocomplete_items, cityNames);
			sourceCityInput.setAdapter(sourceAdapter);

			// setup the autocomplete textbox
			this.destinationAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.autocomplete_items, cityNames);

			destinationCityInput.setAdapter(destinationAdapter);
		}
	}

	/**
	 * Shows a non-cancelable dialog with the image of the first onward entry. Closing it records
	 * the dismissal, so later launches skip it, and then fills the city lists. discountTask is run
	 * once directly and never posted to discountHandler.
	 */
	private void showDiscountDialog() {

		final Dialog dialog = new Dialog(SelectJourneyActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activit_discount);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final ImageView imageView = (ImageView) dialog.findViewById(R.id.btnimgdis);
		ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);

		onwardJourneys = new ArrayList<Banner>();
		cachedJourneys = new ArrayList<Banner>();
		onwardJourneys = journeyStore.getOnwardJourneys();
		cachedJourneys = journeyStore.getCachedJourneys();

		if (onwardJourneys != null && onwardJourneys.size() > 0) {
			try {
				onwardJourneyCount = onwardJourneys.size();
				onwardJourneyIndex = 0;
				discountHandler = new Handler();
				discountTask = new Runnable() {
					public void run() {
						try {
							// The guard keeps the image from loading again if discountTask runs a
							// second time.
							if (discountShown != 1) {
								Drawable imgLoaded = journeyStore.getImage(onwardJourneys.get(onwardJourneyIndex).imageId);
								imageView.setImageDrawable(imgLoaded);
								discountShown = 1;
							}
						} catch (Exception e) {
							// do nothing
						}
					}
				};
				discountTask.run();
			} catch (Exception e) {
				// do nothing
			}
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dismissal is stored before the city lists load, so a failure while loading
				// them does not bring the dialog back on the next launch.
				settingsStore.setDiscountDismissed(true);
				prepareCityLists();
			}
		});
		dialog.show();
	}

	/**
	 * Sets the onward date to the day onCreate ran. If the screen stays open past midnight,
	 * "today" is still the earlier day. The return date is left as it was, and the method ends by
	 * clicking Find Buses, which runs the normal validation.
	 */
	public void applyOnwardDate() {
		calendar.setTime(selectedDate);
		dayNameText = dayNameFormat.format(calendar.getTime());
		dayOfMonthText = dayOfMonthFormat.format(calendar.getTime());
		monthNameText = monthNameFormat.format(calendar.getTime());
		yearText = yearFormat.format(calendar.getTime());
		fullDateText = fullDateFormat.format(calendar.getTime());
		onwardDayView.setText(dayNameText);
		onwardDateView.setText(dayOfMonthText);
		onwardMonthView.setText(monthNameText);
		onwardYearView.setText(yearText);
		onwardDate = selectedDate;
		onwardDateLabel.setText(fullDateText);

		findViewById(R.id.btn_FindBuses).performClick();
	}

	/**
	 * Adds one day through Calendar, so the last day of a month rolls to the 1st of the next month
	 * and the year advances after December. The shared calendar field is left holding that next
	 * day.
	 */
	public void applyNextDayDate() {
		calendar.setTime(selectedDate);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		dayNameText = dayNameFormat.format(calendar.getTime());
		dayOfMonthText = dayOfMonthFormat.format(calendar.getTime());
		monthNameText = monthNameFormat.format(calendar.getTime());
		yearText = yearFormat.format(calendar.getTime());
		fullDateText = fullDateFormat.format(calendar.getTime());
		onwardDayView.setText(dayNameText);
		onwardDateView.setText(dayOfMonthText);
		onwardMonthView.setText(monthNameText);
		onwardYearView.setText(yearText);
		onwardDate = calendar.getTime();
		onwardDateLabel.setText(fullDateText);

		findViewById(R.id.btn_FindBuses).performClick();
	}

	/**
	 * Static, so it reaches the activity's views through getActivity().findViewById. It changes
	 * only those views and the labels, not the activity's onwardDate field, and the search reads
	 * the labels.
	 */
	public static class OnwardDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dpd = null;
			try {
				dpd = new DatePickerDialog(getActivity(), R.style.DateDialogTheme, this, year, month, day);
				// The minimum is the current instant, which still allows today but greys out
				// earlier days.
				dpd.getDatePicker().setMinDate(System.currentTimeMillis());
			} catch (Exception e) {
				// do nothing
			}

			return dpd;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			int onwardDay = day;
			// The picker's month runs from 0, so adding 1 gives the calendar month; it is compared
			// with currentMonth + 1 for the same reason.
			int onwardMonth = (month + 1);
			int onwardYear = year;

			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			int currentMonth = cal.get(Calendar.MONTH);
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);

			// This also rejects an earlier day of the current month and year, in case the picker's
			// minimum date is not enforced.
			if (onwardYear == currentYear && onwardMonth == currentMonth + 1 && onwardDay < currentDay) {
				AlertHelper.showMessage(getActivity(), getString(R.string.invalid_date));
				return;
			}

			TextView ondaytextview = (TextView) getActivity().findViewById(R.id.tv_day);
			TextView ondatetextview = (TextView) getActivity().findViewById(R.id.tv_date);
			TextView onmonthtextview = (TextView) getActivity().findViewById(R.id.tv_month);
			TextView onyeartextview = (TextView) getActivity().findViewById(R.id.tv_year);
			TextView onLabel = (TextView) getActivity().findViewById(R.id.txtSelJourneyDate);
			TextView retnDayTextview = (TextView) getActivity().findViewById(R.id.tv_day_r);
			TextView retnDateTextview = (TextView) getActivity().findViewById(R.id.tv_date_r);
			TextView retnMonthTextview = (TextView) getActivity().findViewById(R.id.tv_month_r);
			TextView retnYearTextview = (TextView) getActivity().findViewById(R.id.tv_year_r);
			TextView retnLabel = (TextView) getActivity().findViewById(R.id.txtSelJourneyDate_r);

			// The text is not zero-padded: day 5 with month index 2 gives "5-3-" and the year. The
			// dd-MM-yyyy parse still accepts it, and formatting shows it as "05-03-" and the year.
			final String selectedDate = day + "-" + (month + 1) + "-" + year;

			SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			Date date = null;
			try {
				date = fullDateFormat.parse(selectedDate);
			} catch (Exception e) {
				// do nothing
			}
			ondaytextview.setText(weekDayFormat.format(date));
			ondatetextview.setText(dateFormat.format(date));
			onmonthtextview.setText(monthFormat.format(date));
			onyeartextview.setText(yearFormat.format(date));
			onLabel.setText(fullDateFormat.format(date));
			Date onwardJourneyDate = null;
			Date returnJourneyDate = null;
			// Both dates are parsed back from the labels; an empty return label leaves
			// returnJourneyDate null, so the check below is skipped.
			try {
				if (onLabel.getText().toString().length() > 0)
					onwardJourneyDate = fullDateFormat.parse(onLabel.getText().toString());
				if (retnLabel.getText().toString().length() > 0)
					returnJourneyDate = fullDateFormat.parse(retnLabel.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If a return date is shown and now falls before the new onward date, the return
			// fields are cleared and get today's hints again, which puts them back in the "no
			// return date" state.
			if (returnJourneyDate != null && returnJourneyDate.before(onwardJourneyDate) && retnDateTextview.getText().length() > 0) {
				AlertHelper.showMessage(getActivity(), getString(R.string.OnwardJourneyDateshouldbelessthanReturnJourneyDate));
				retnDayTextview.setText("");
				retnDateTextview.setText("");
				retnMonthTextview.setText("");
				retnYearTextview.setText("");
				retnLabel.setText("");
				Date today = new Date();
				retnDayTextview.setHint(weekDayFormat.format(today));
				retnDateTextview.setHint(dateFormat.format(today));
				retnMonthTextview.setHint(monthFormat.format(today));
				retnYearTextview.setHint(yearFormat.format(today));
			}
		}
	}

	/**
	 * Also static and view-based like the onward picker; the return date exists only in the return
	 * TextViews and returnDateLabel.
	 */
	public static class ReturnDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dpd = null;
			try {
				dpd = new DatePickerDialog(getActivity(), R.style.DateDialogTheme, this, year, month, day);

				SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
				Date onwardJourneyDate = null;
				// The onward label sets the earliest selectable return day; if the label does not
				// parse, the earliest day is now.
				TextView onLabel = (TextView) getActivity().findViewById(R.id.txtSelJourneyDate);

				try {
					onwardJourneyDate = fullDateFormat.parse(onLabel.getText().toString());
				} catch (Exception e) {
					// do nothing
				}

				// the return date may not be earlier than the onward date
				if (onwardJourneyDate != null) {
					dpd.getDatePicker().setMinDate(onwardJourneyDate.getTime());
				} else {
					dpd.getDatePicker().setMinDate(System.currentTimeMillis());
				}
			} catch (Exception e) {
				// do nothing
			}

			return dpd;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			int returnDay = day;
			int returnMonth = (month + 1);
			int returnYear = year;

			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			int currentMonth = cal.get(Calendar.MONTH);
			int currentDay = cal.get(Calendar.DAY_OF_MONTH);

			// The same current-month check as the onward picker, with the month moved off its
			// 0-based value.
			if (returnYear == currentYear && returnMonth == currentMonth + 1 && returnDay < currentDay) {
				AlertHelper.showMessage(getActivity(), getString(R.string.invalid_date));
				return;
			}

			view.setMinDate(System.currentTimeMillis());

			TextView retnDayTextview = (TextView) getActivity().findViewById(R.id.tv_day_r);
			TextView retnDateTextview = (TextView) getActivity().findViewById(R.id.tv_date_r);
			TextView retnMonthTextview = (TextView) getActivity().findViewById(R.id.tv_month_r);
			TextView retnYearTextview = (TextView) getActivity().findViewById(R.id.tv_year_r);
			TextView retnLabel = (TextView) getActivity().findViewById(R.id.txtSelJourneyDate_r);
			TextView onLabel = (TextView) getActivity().findViewById(R.id.txtSelJourneyDate);

			// Built and parsed the same way as in the onward picker, so single-digit parts come
			// out padded.
			final String selectedDate = day + "-" + (month + 1) + "-" + year;

			SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.getDefault());
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
			SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			Date date = null;
			try {
				date = fullDateFormat.parse(selectedDate);
			} catch (Exception e) {
				// do nothing
			}
			retnDayTextview.setText(weekDayFormat.format(date));
			retnDateTextview.setText(dateFormat.format(date));
			retnMonthTextview.setText(monthFormat.format(date));
			retnYearTextview.setText(yearFormat.format(date));
			retnLabel.setText(fullDateFormat.format(date));
			Date onwardJourneyDate = null;
			Date returnJourneyDate = null;

			try {
				if (onLabel.getText().toString().length() > 0) {
					onwardJourneyDate = fullDateFormat.parse(onLabel.getText().toString());
				} else {
					onwardJourneyDate = null;
				}

				if (retnLabel.getText().toString().length() > 0) {
					returnJourneyDate = fullDateFormat.parse(retnLabel.getText().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The picker's minimum date already blocks days before the onward date, but if an
			// earlier one gets through, the return fields are cleared and get today's hints again.
			if (returnJourneyDate != null && returnJourneyDate.before(onwardJourneyDate) && retnDateTextview.getText().length() > 0) {
				AlertHelper.showMessage(getActivity(), getString(R.string.OnwardJourneyDateshouldbelessthanReturnJourneyDate));
				retnDayTextview.setText("");
				retnDateTextview.setText("");
				retnMonthTextview.setText("");
				retnYearTextview.setText("");
				retnLabel.setText("");
				Date today = new Date();
				retnDayTextview.setHint(weekDayFormat.format(today));
				retnDateTextview.setHint(dateFormat.format(today));
				retnMonthTextview.setHint(monthFormat.format(today));
				retnYearTextview.setHint(yearFormat.format(today));
			}
		}
	}

	/**
	 * Turns each element named by tag into a City. Each field is read in its own try, so a missing
	 * or non-numeric field keeps its default. A city is kept only with a positive id and a
	 * non-empty name. Results are appended to cities.
	 */
	public void loadCities(String xml, String tag) {
		Document xmlDoc = this.xmlClient.parseXml(xml);

		NodeList nodes = xmlDoc.getElementsByTagName(tag);
		if (nodes.getLength() > 0) {
			Element xmlElement = null;
			City city = null;
			// For the index equal to the length, NodeList.item returns null, and the null check
			// below skips it.
			for (int i = 0; i <= nodes.getLength(); i++) {
				xmlElement = (Element) nodes.item(i);
				city = new City();
				if (xmlElement != null) {
					try {
						city.cityId = Integer.parseInt(xmlElement.getElementsByTagName("CM_CityID").item(0).getTextContent());
					} catch (Exception e) {
						// do nothing
					}

					try {
						city.cityName = xmlElement.getElementsByTagName("CM_CityName").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}

					try {
						city.orderBy = Integer.parseInt(xmlElement.getElementsByTagName("CM_OrderBy").item(0).getTextContent());
					} catch (Exception e) {
						// do nothing
					}

					try {
						if (city.cityId > 0 && city.cityName != null && city.cityName.length() > 0) {
							this.cities.add(city);
						}
					} catch (Exception e) {
						// do nothing
					}
				} // end if

			} // end for

		} // end if

	}

	/**
	 * Rebuilds the parallel destination arrays with one extra leading slot. With 3 nodes, both
	 * arrays have length 4: slot 0 is the placeholder and slots 1 to 3 hold the cities in response
	 * order. A slot whose id or name fails to parse keeps 0 or null.
	 */
	public void loadDestinations(String xml, String tagName) {
		Document xmlDoc = this.xmlClient.parseXml(xml);

		NodeList nodes = xmlDoc.getElementsByTagName(tagName);
		this.destinationIds = new int[nodes.getLength() + 1];
		this.destinationNames = new String[nodes.getLength() + 1];
		this.destinationIds[0] = 0;
		this.destinationNames[0] = getString(R.string.SelectDestinationCity);
		if (nodes.getLength() > 0) {
			Element xmlElement = null;
			City city = null;
			for (int i = 0; i <= nodes.getLength(); i++) {
				xmlElement = (Element) nodes.item(i);
				city = new City();
				if (xmlElement != null) {
					try {
						this.destinationIds[i + 1] = Integer.parseInt(xmlElement.getElementsByTagName("CM_CityID").item(0).getTextContent());
					} catch (Exception e) {
						// do nothing
					}

					try {
						this.destinationNames[i + 1] = xmlElement.getElementsByTagName("CM_CityName").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}

					try {
						if (city.cityId > 0 && city.cityName != null && city.cityName.length() > 0) {
							this.cities.add(city);
						}
					} catch (Exception e) {
						// do nothing
					}
				} // end if

			} // end for

		} // end if

	}

	/**
	 * Turns each element named by tag into a ColorScheme with an id and the strings for available,
	 * booked, ladies and selected seats. Each field fails on its own, and every element is
	 * appended to seatStatuses, which was empty when the request was sent.
	 */
	public void loadSeatStatuses(String xml, String tag) {
		Document xmlDoc = this.xmlClient.parseXml(xml);
		NodeList nodes = xmlDoc.getElementsByTagName(tag);
		if (nodes.getLength() > 0) {
			Element xmlElement = null;
			ColorScheme selectedSeat = null;
			for (int i = 0; i <= nodes.getLength(); i++) {
				xmlElement = (Element) nodes.item(i);
				if (xmlElement != null) {
					selectedSeat = new ColorScheme();

					try {
						selectedSeat.id = Integer.parseInt(xmlElement.getElementsByTagName("id").item(0).getTextContent());
					} catch (Exception e) {
						// do nothing
					}

					try {
						selectedSeat.available = xmlElement.getElementsByTagName("Available").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}

					try {
						selectedSeat.booked = xmlElement.getElementsByTagName("Booked").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}
					try {
						selectedSeat.ladies = xmlElement.getElementsByTagName("Ladies").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}

					try {
						selectedSeat.selected = xmlElement.getElementsByTagName("Selected").item(0).getTextContent();
					} catch (Exception e) {
						// do nothing
					}
					seatStatuses.add(selectedSeat);
				} // end if

			} // end for

		} // end if

	}

	/**
	 * One web request per instance. The first parameter is the request name and the second is the
	 * request built by RequestBuilder; onPostExecute runs on the main thread and uses the name to
	 * choose how to handle the reply.
	 */
	public class LoadDataTask extends AsyncTask<String, Void, String> {
		String requestName = "";

		public LoadDataTask(String name) {
			this.requestName = name;
		}

		@Override
		protected String doInBackground(String... url) {
			// The name passed to the constructor is replaced by the first parameter; every caller
			// passes the same name in both places.
			requestName = url[0];

			return xmlClient.callService(url[0], url[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply counts as a failed request: the progress dialog closes and
			// InternetErrorActivity opens, told which screen called it.
			if (result.equals("")) {
				try {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					// do nothing
				}

				Intent screenActivity = new Intent(SelectJourneyActivity.this, InternetErrorActivity.class);
				screenActivity.putExtra("caller", "SelectJourneyActivity");
				startActivity(screenActivity);
			} else {
				if (requestName.equals("GetSources_B2CV2")) {
					try {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
						// do nothing
					}

					try {
						loadCities(result, "ITSSources");
						// The cities are saved first and the names are then read back from the
						// cache, so the suggestions match what prepareCityLists will load on later
						// launches. Only the source adapter is set here; the destination field
						// gets its list when a source is picked.
						journeyCache.saveCities(cities);
						cityNames = journeyCache.getCityNames();
						// setup the autocomplete textbox
						sourceAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, cityNames);
						sourceCityInput.setAdapter(sourceAdapter);
					} catch (Exception e) {
						// do nothing
					}

				} else if (requestName.equals("GetDestinationsBasedOnSource")) {
					try {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
						// do nothing
					}

					try {
						loadDestinations(result, "ITSDestinations");

						// setup the autocomplete textbox
						destinationAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, destinationNames);

						destinationCityInput.setAdapter(destinationAdapter);
						// Focus moves to the destination field so the user can pick from the list
						// that just arrived.
						destinationCityInput.requestFocus();

						// After a swap, the old source becomes the destination only if it appears
						// among the new source's destinations; its id comes from the cache.
						// Otherwise the destination is cleared.
						if (pendingDestinationFlag == 1 && Arrays.asList(destinationNames).contains(pendingDestinationName)) {
							destinationCityInput.setText(pendingDestinationName);
							destinationCityName = destinationCityInput.getText().toString();
							destinationCityId = journeyCache.getCityIdByName(destinationCityName);
						} else if (pendingDestinationFlag == 1) {
							destinationCityInput.setText("");
							destinationCityName = "";
							destinationCityId = 0;
						}

					} catch (Exception e) {
						// do nothing
					}

				} else if (requestName.equals("GetApplicationExtraSettings")) {
					// The parsed colours go to the database, so the request in onCreate is skipped
					// on later launches.
					loadSeatStatuses(result, "IB2C_SeatLayoutColor");
					journeyStore.saveSeatColors(seatStatuses);
				}
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The two helpers are separate instances opened in onCreate, and both are closed here.
			journeyStore.close();
			journeyCache.close();
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When there were no return entries, refreshHandler was never created and the call throws;
		// the catch below swallows it.
		try {
			// The banner rotation that onPause or onStop removed goes on from the next banner.
			refreshHandler.removeCallbacks(refreshTask);
			refreshHandler.postDelayed(refreshTask, 6 * 1000);
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Stops the rotation while the screen is hidden so no image changes happen in the
			// background; removing a callback that was not posted does nothing.
			refreshHandler.removeCallbacks(refreshTask);
		} catch (Exception e) {
			// do nothing
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			// The same removal as in onPause, so the rotation also stays stopped if the activity
			// is stopped.
			refreshHandler.removeCallbacks(refreshTask);
		} catch (Exception e) {
			// do nothing
		}

	}

}
