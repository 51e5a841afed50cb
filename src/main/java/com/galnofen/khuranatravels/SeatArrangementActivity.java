/*
 * Shows one bus journey's seat map, lets the user pick up to ten seats with a gender for each, and
 * hands the choice to a booking store before moving on. onCreate reads the seat colours, the route
 * flags and the trip's boarding and dropping points, then starts SeatLoadTask, which fetches the
 * seat XML off the main thread. parseSeatXml splits that reply into parallel per-deck arrays, and
 * the draw methods turn each entry into a positioned Button whose id is its array slot. Seat taps,
 * the gender dialogs and the deselect dialogs read those arrays through isLowerDeck and keep
 * selectedSeats in step, so the tab listeners that flip isLowerDeck must match the deck on screen.
 * Continue checks the choice, folds selectedSeats into delimited strings and totals, and saves
 * them to one of two stores chosen by the session's trip type.
 */
package com.galnofen.khuranatravels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.BusBookingStore;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.PendingBookingStore;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.SelectedSeat;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.ColorScheme;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SeatArrangementActivity extends BaseActivity implements OnClickListener {
	/**
	 * Seat tints read in onCreate from the stored colour scheme; availableColor marks a free seat
	 * and selectedColor a seat currently held in selectedSeats.
	 */
	int availableColor, selectedColor;
	/**
	 * bookedColor goes on seats with a zero rate or that are unavailable without the ladies flag;
	 * ladiesColor goes on unavailable seats flagged Y.
	 */
	private int bookedColor, ladiesColor;
	RelativeLayout seatLayout, upperLowerLayout;
	Button lowerTabButton, upperTabButton;
	private Button viewSelectionButton;
	/**
	 * Decides which deck's arrays a seat button id indexes into; the tab listeners and
	 * SeatLoadTask set it, and it starts on the lower deck.
	 */
	boolean isLowerDeck = true;
	/**
	 * The lower arrays are parallel: slot i holds one LB element of the seat XML, in document
	 * order, and the Button drawn for that seat gets id i.
	 */
	private int[] lowerSeatIds;
	String[] lowerSeatNumbers;
	private String[] lowerLadiesFlags;
	private int[] lowerSeatTypes;
	private int[] lowerSeatCategories;
	private int[] lowerSeatRates;
	private int[] lowerRows;
	private int[] lowerColumns;
	private int[] lowerRowSpans;
	private int[] lowerColumnSpans;
	private int[] lowerBlockTypes;
	/**
	 * Flat fills built from the scheme colours, used only as backgrounds of the four legend views.
	 */
	private GradientDrawable availableDrawable;
	private GradientDrawable bookedDrawable;
	private GradientDrawable ladiesDrawable;
	private GradientDrawable selectedDrawable;
	private String[] lowerBerthTypes;
	private String[] lowerAvailable;
	private int[] lowerLowPrice;
	private double[] lowerServiceTax;
	private double[] lowerTotalFare;
	private double[] lowerBaseFare;
	private String[] lowerMessages;

	/**
	 * Same layout as the lower arrays, for UB elements; upper button ids also start at 0, so an id
	 * alone does not say which deck a button belongs to.
	 */
	private int[] upperSeatIds;
	String[] upperSeatNumbers;
	private String[] upperLadiesFlags;
	private int[] upperSeatTypes;
	private int[] upperSeatCategories;
	private int[] upperSeatRates;
	private int[] upperRows;
	private int[] upperColumns;
	private int[] upperRowSpans;
	private int[] upperColumnSpans;
	private int[] upperBlockTypes;
	private String[] upperBerthTypes;
	private String[] upperAvailable;
	private int[] upperLowPrice;
	private double[] upperServiceTax;
	private double[] upperTotalFare;
	private double[] upperBaseFare;
	private String[] upperMessages;

	/**
	 * Berth code of every seat element, indexed by the element's position in the reply rather than
	 * by deck slot.
	 */
	private String[] berthTypes;

	Spinner dropSpinner, boardingSpinner;
	private List<ColorScheme> colorSchemes;
	private int busType;
	Bundle extras;
	LinearLayout dropPointRow;
	String dropPointsRaw, boardingPointsRaw;
	String[] boardingPointEntries;
	List<String> boardingPointLabels;
	ArrayAdapter<String> boardingAdapter;
	/**
	 * Number of drawn seats whose Available text is Y, reset to zero at the start of each draw.
	 */
	private int availableLowerCount, availableUpperCount;
	private TextView dateText, fromToText, routeNameText;
	/**
	 * Read from the session and sent with routeId to build the seat request.
	 */
	private int journeyTypeCode;
	private String routeId, journeyDate, journeyDay;
	/**
	 * Filled by Continue: the seat count and how many chosen seats fall in categories 0, 1 and 2;
	 * seats of any other category count only toward the totals.
	 */
	private int selectedSeatCount, categoryZeroCount, categoryOneCount, categoryTwoCount;
	private String seatNoList, passengerSeatCategories, bookingDetails, passengerSummary;
	private double categoryZeroFare, categoryOneFare, categoryTwoFare;
	/**
	 * 0 asks for a gender on each seat pick; 1, set from slot 13 of routeParams, adds seats at
	 * once with an empty gender and leaves gender out of the summary dialog.
	 */
	private int genderMode = 0;

	private String genderList, fareList, ageList, seatNameList, genderCodes, couponCode;
	private double totalFare, totalBaseFare, totalServiceTax;
	String[] boardingPointIds, boardingPlaces, boardingTimes;
	private String[] boardingPointLabelArray;

	String currentEntry;
	StringTokenizer tokenizer;
	ArrayAdapter<String> dropAdapter;
	private Button continueButton, discardButton;
	private ProgressDialog loadingDialog;

	String screenName = "SeatArrangement Activity";

	String[] dropPointEntries, dropPointIds, dropPointNames, dropPointFares;
	private String[] dropPointLabelArray;
	List<String> dropPointLabels;
	/**
	 * Slot of dropPointLabelArray last picked in the drop spinner; 0 is the placeholder, which the
	 * drop info icon refuses.
	 */
	int dropPointIndex;
	/**
	 * boardingPointName and boardingPointCode receive the place and the time token of the picked
	 * boarding entry.
	 */
	String operatorCode, tripCode, boardingPointName, boardingPointCode;
	String contactPhone = "", contactEmail = "";
	RequestBuilder seatRequestBuilder = new RequestBuilder();
	WebService webServiceClient = new WebService();
	BaseActivity baseActivity = new BaseActivity();
	ImageView boardingInfoIcon, dropInfoIcon;
	SessionStore sessionStore;
	/**
	 * droppingPointId starts at "0", so Continue passes its check and parses it as 0 when no drop
	 * spinner listener has run; boardingPointId starts empty, so a boarding point must be picked
	 * first.
	 */
	String droppingPointId = "0", boardingPointId = "";
	private BusBookingStore busBookingStore;
	private PendingBookingStore pendingBookingStore;
	private DatabaseHelper seatDbHelper;
	/**
	 * Comma split of the session's activity flags; slot 11 equal to "0" hides the drop controls
	 * and slot 13 sets genderMode.
	 */
	private String[] routeParams;
	ScrollView scrollView;
	private View availableLegend, bookedLegend, ladiesLegend, selectedLegend;
	Dialog infoDialog;

	/**
	 * Seats the user has picked, in pick order; the summary dialog and Continue walk it in that
	 * order.
	 */
	List<SelectedSeat> selectedSeats;

	/**
	 * Copies every field of slot i from the deck chosen by isLowerDeck into a new SelectedSeat and
	 * appends it. Since i is the tapped button's id, isLowerDeck must still name the deck the
	 * button was drawn on; the int seat rate is widened to double.
	 */
	void addSelectedSeat(int i, String gender) {
		SelectedSeat seat = new SelectedSeat();
		if (isLowerDeck) {
			seat.setSeatNo(this.lowerSeatNumbers[i]);
			seat.setSeatId(this.lowerSeatIds[i]);
			seat.setLadiesSeat(this.lowerLadiesFlags[i]);
			seat.setSeatType(this.lowerSeatTypes[i]);
			seat.setSeatCategory(this.lowerSeatCategories[i]);
			seat.setSeatRate((double) this.lowerSeatRates[i]);
			seat.setTotalFare(this.lowerTotalFare[i]);
			seat.setRow(this.lowerRows[i]);
			seat.setColumn(this.lowerColumns[i]);
			seat.setRowSpan(this.lowerRowSpans[i]);
			seat.setColumnSpan(this.lowerColumnSpans[i]);
			seat.setBlockType(this.lowerBlockTypes[i]);
			seat.setBerthType(this.lowerBerthTypes[i]);
			seat.setAvailable(this.lowerAvailable[i]);
			seat.setLowPrice(this.lowerLowPrice[i]);
			seat.setBaseFare(this.lowerBaseFare[i]);
			seat.setServiceTax(this.lowerServiceTax[i]);
		} else {
			seat.setSeatNo(this.upperSeatNumbers[i]);
			seat.setSeatId(this.upperSeatIds[i]);
			seat.setLadiesSeat(this.upperLadiesFlags[i]);
			seat.setSeatType(this.upperSeatTypes[i]);
			seat.setSeatCategory(this.upperSeatCategories[i]);
			seat.setSeatRate((double) this.upperSeatRates[i]);
			seat.setTotalFare(this.upperTotalFare[i]);
			seat.setRow(this.upperRows[i]);
			seat.setColumn(this.upperColumns[i]);
			seat.setRowSpan(this.upperRowSpans[i]);
			seat.setColumnSpan(this.upperColumnSpans[i]);
			seat.setBlockType(this.upperBlockTypes[i]);
			seat.setBerthType(this.upperBerthTypes[i]);
			seat.setAvailable(this.upperAvailable[i]);
			seat.setBaseFare(this.upperBaseFare[i]);
			seat.setLowPrice(this.upperLowPrice[i]);
			seat.setServiceTax(this.upperServiceTax[i]);
		}
		// gender is "Male" or "Female" from the dialog listeners, or an empty string in genderMode
		// 1.
		seat.setGender(gender);
		this.selectedSeats.add(seat);
	}

	/**
	 * Builds one Button per lower slot whose block type is not 3, adds it to seatLayout, then
	 * reveals the boarding, dropping, Continue and view-selection controls that onCreate hid. It
	 * reads the lower arrays, so it must run after parseSeatXml.
	 */
	public void drawLowerDeckSeats() {
		this.availableLowerCount = 0;
		for (int i = 0; i < this.lowerSeatNumbers.length; i++) {
			Button seat = new Button(getApplicationContext());
			// Every size follows the screen width: at 1080 px, seatLength is 270, seatwidth 154
			// and textSize 1080/6/4-5 = 40, which the cap below lowers to 39.
			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			int width = display.getWidth();
			int margin = 10;
			int seatLength = width / 4;
			int seatwidth = width / 7;
			int textSize = width / 6 / 4 - 5;
			if (textSize > 39) {
				textSize = 39;
			}
			// block type 3 marks an empty cell in the layout
			if (this.lowerBlockTypes[i] != 3) {
				android.widget.RelativeLayout.LayoutParams params;
				// Spanning seats put two line breaks between number and price to fill the longer
				// button; single cells use one.
				String space = "\n";
				// A positive column span makes the seat seatLength wide and one cell tall, a
				// positive row span one cell wide and seatLength tall, and column span wins if
				// both are set. The offset is (column-1)*seatwidth+10 across and
				// (row-1)*seatwidth+10 down, so at 1080 px a seat at row 2, column 3 sits 318 px
				// from the left and 164 px from the top.
				if (this.lowerColumnSpans[i] > 0) {
					params = new android.widget.RelativeLayout.LayoutParams(seatLength, seatwidth);
					params.setMargins(((this.lowerColumns[i] - 1) * seatwidth) + margin, ((this.lowerRows[i] - 1) * seatwidth) + margin, 0, 0);
					space = "\n\n";
				} else if (this.lowerRowSpans[i] > 0) {
					params = new android.widget.RelativeLayout.LayoutParams(seatwidth, seatLength);
					params.setMargins(((this.lowerColumns[i] - 1) * seatwidth) + margin, ((this.lowerRows[i] - 1) * seatwidth) + margin, 0, 0);
					space = "\n\n";
				} else {
					params = new android.widget.RelativeLayout.LayoutParams(seatwidth, seatwidth);
					params.setMargins(((this.lowerColumns[i] - 1) * seatwidth) + margin, ((this.lowerRows[i] - 1) * seatwidth) + margin, 0, 0);
				}
				String seatLabel = (this.lowerSeatNumbers[i] + space);
				String priceLabel = new StringBuilder().append("₹").append(this.lowerSeatRates[i]).toString();
				String dispTxt = seatLabel + priceLabel;
				// The id is the slot index; onClick, findSelectedSeat and addSelectedSeat use it
				// to index back into the lower arrays.
				seat.setId(i);
				seat.setLayoutParams(params);
				seat.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
				seat.setPadding(0, 0, 0, 0);
				seat.setTypeface(null, Typeface.BOLD);
				seat.setAllCaps(false);
				// SPANNABLE lets getText be cast to Spannable on the next line so a colour span
				// can be laid over part of the text.
				seat.setText(dispTxt, TextView.BufferType.SPANNABLE);
				Spannable text = (Spannable) seat.getText();
				int len = seatLabel.length();
				// Only the seat number and its trailing newlines take the seat-name colour; the
				// price keeps the button's text colour.
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.seat_name_color)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// From API 21 the existing background is tinted with a colour filter; older
				// versions tint through a DrawableCompat wrapper and set the unwrapped drawable
				// back. Each seat starts in the available colour and the checks below may override
				// it.
				if (Build.VERSION.SDK_INT >= 21) {
					seat.getBackground().setColorFilter(this.availableColor, PorterDuff.Mode.SRC_IN);
				} else {
					Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
					DrawableCompat.setTint(wrappedDrawable, this.availableColor);
					seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
				}
				// A zero rate disables the seat in the booked colour whatever its Available flag
				// says.
				if (this.lowerSeatRates[i] == 0) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.bookedColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.bookedColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				}
				// These run after the rate check, so their colour wins: an unavailable seat
				// flagged Y for ladies with a zero rate ends up ladies-coloured, still disabled,
				// while one flagged N stays booked-coloured.
				if (this.lowerLadiesFlags[i].equals("N") && this.lowerAvailable[i].equals("N")) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.bookedColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.bookedColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				} else if (this.lowerLadiesFlags[i].equals("Y") && this.lowerAvailable[i].equals("N")) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.ladiesColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.ladiesColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				}
				// Only drawn seats reach this count, since block type 3 cells skip the whole body.
				if (this.lowerAvailable[i].equals("Y")) {
					this.availableLowerCount++;
				}
				// Every drawn seat, disabled or not, uses the activity as click listener; disabled
				// buttons deliver no clicks, so only free seats reach onClick.
				seat.setOnClickListener(this);
				this.seatLayout.addView(seat);
			}
		}
		// These controls were hidden in onCreate until seats exist; the drop controls appear only
		// when a drop point list was supplied.
		this.boardingSpinner.setVisibility(View.VISIBLE);
		this.boardingInfoIcon.setVisibility(View.VISIBLE);
		if (this.dropPointsRaw == null || this.dropPointsRaw.length() <= 0) {
			this.dropSpinner.setVisibility(View.GONE);
			this.dropPointRow.setVisibility(View.GONE);
			this.dropInfoIcon.setVisibility(View.GONE);
		} else {
			this.dropSpinner.setVisibility(View.VISIBLE);
			this.dropPointRow.setVisibility(View.VISIBLE);
			this.dropInfoIcon.setVisibility(View.VISIBLE);
		}
		this.continueButton.setVisibility(View.VISIBLE);
		this.viewSelectionButton.setVisibility(View.VISIBLE);
		// Slot 11 equal to "0" hides the drop controls whatever the drop list holds.
		if (this.routeParams[11].equals("0")) {
			this.dropSpinner.setVisibility(View.GONE);
			this.dropPointRow.setVisibility(View.GONE);
			this.dropInfoIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Parses the reply with the web service helper and fills both decks' arrays in two passes over
	 * the elements named tagName: the first counts LB and UB entries to size the arrays exactly,
	 * the second copies each child value into the next free slot of its deck. A new call replaces
	 * every deck array.
	 */
	public void parseSeatXml(String seatXml, String tagName) {
		Document doc = this.webServiceClient.parseXml(seatXml);
		NodeList nl = doc.getElementsByTagName(tagName);
		int i;
		this.berthTypes = new String[nl.getLength()];
		int lowerCount = 0;
		int upperCount = 0;
		// first pass: count lower and upper berths
		for (i = 0; i <= nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (e != null) {
				// A missing UpLowBerth child throws inside the try and leaves the slot null, so
				// that element joins neither deck.
				try {
					this.berthTypes[i] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();
				} catch (Exception ex) {
				}
				// Berth codes match without regard to case; any code other than LB or UB is left
				// out of both counts and both decks.
				if (this.berthTypes[i] != null && this.berthTypes[i].length() > 0 && this.berthTypes[i].equalsIgnoreCase("UB")) {
					upperCount++;
				} else if (this.berthTypes[i] != null && this.berthTypes[i].length() > 0 && this.berthTypes[i].equalsIgnoreCase("LB")) {
					lowerCount++;
				}
			}
		}
		lowerSeatIds = new int[lowerCount];
		lowerSeatNumbers = new String[lowerCount];
		lowerLadiesFlags = new String[lowerCount];
		lowerSeatTypes = new int[lowerCount];
		lowerSeatCategories = new int[lowerCount];
		lowerSeatRates = new int[lowerCount];
		lowerRows = new int[lowerCount];
		lowerColumns = new int[lowerCount];
		lowerRowSpans = new int[lowerCount];
		lowerColumnSpans = new int[lowerCount];
		lowerBlockTypes = new int[lowerCount];
		lowerBerthTypes = new String[lowerCount];
		lowerAvailable = new String[lowerCount];
		lowerLowPrice = new int[lowerCount];
		lowerServiceTax = new double[lowerCount];
		lowerTotalFare = new double[lowerCount];
		lowerBaseFare = new double[lowerCount];
		lowerMessages = new String[lowerCount];

		upperSeatIds = new int[upperCount];
		upperSeatNumbers = new String[upperCount];
		upperLadiesFlags = new String[upperCount];
		upperSeatTypes = new int[upperCount];
		upperSeatCategories = new int[upperCount];
		upperSeatRates = new int[upperCount];
		upperRows = new int[upperCount];
		upperColumns = new int[upperCount];
		upperRowSpans = new int[upperCount];
		upperColumnSpans = new int[upperCount];
		upperBlockTypes = new int[upperCount];
		upperBerthTypes = new String[upperCount];
		upperAvailable = new String[upperCount];
		upperLowPrice = new int[upperCount];
		upperServiceTax = new double[upperCount];
		upperTotalFare = new double[upperCount];
		upperBaseFare = new double[upperCount];
		upperMessages = new String[upperCount];

		// Slot indexes move only on matching elements, so each deck keeps document order; for
		// berths LB, UB, LB the lower slots take elements 0 and 2 and the upper slot element 1.
		int lowerIndex = 0;
		int upperIndex = 0;
		// second pass: fill the arrays of each deck
		for (i = 0; i <= nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (e != null) {
				try {
					this.berthTypes[i] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();
				} catch (Exception ex) {
				}
				if (this.berthTypes[i] != null && this.berthTypes[i].length() > 0 && this.berthTypes[i].equalsIgnoreCase("LB")) {
					// Each field is read in its own try, so a missing tag or unparsable number
					// leaves just that slot at its default, 0 for numbers and null for strings,
					// and the rest of the seat still loads.
					try {
						lowerSeatIds[lowerIndex] = Integer.parseInt(e.getElementsByTagName("SeatID").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerSeatNumbers[lowerIndex] = e.getElementsByTagName("SeatNo").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						lowerLadiesFlags[lowerIndex] = e.getElementsByTagName("IsLadiesSeat").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						lowerSeatTypes[lowerIndex] = Integer.parseInt(e.getElementsByTagName("SeatType").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerSeatCategories[lowerIndex] = Integer.parseInt(e.getElementsByTagName("SeatCategory").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerSeatRates[lowerIndex] = Integer.parseInt(e.getElementsByTagName("SeatRate").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerRows[lowerIndex] = Integer.parseInt(e.getElementsByTagName("Row").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerColumns[lowerIndex] = Integer.parseInt(e.getElementsByTagName("Column").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerRowSpans[lowerIndex] = Integer.parseInt(e.getElementsByTagName("RowSpan").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerColumnSpans[lowerIndex] = Integer.parseInt(e.getElementsByTagName("ColumnSpan").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerBlockTypes[lowerIndex] = Integer.parseInt(e.getElementsByTagName("BlockType").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerBerthTypes[lowerIndex] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						lowerAvailable[lowerIndex] = e.getElementsByTagName("Available").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						lowerLowPrice[lowerIndex] = Integer.parseInt(e.getElementsByTagName("IsLowPrice").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerServiceTax[lowerIndex] = Double.parseDouble(e.getElementsByTagName("ServiceTax").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerTotalFare[lowerIndex] = Double.parseDouble(e.getElementsByTagName("TotalFare").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerBaseFare[lowerIndex] = Double.parseDouble(e.getElementsByTagName("BaseFare").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						lowerMessages[lowerIndex] = e.getElementsByTagName("StrMsg").item(0).getTextContent();
					} catch (Exception ex) {
					}
					// Advances once per LB element, matching the first pass count, so the arrays
					// fill to their exact length.
					lowerIndex++;
				} else if (this.berthTypes[i] != null && this.berthTypes[i].length() > 0 && this.berthTypes[i].equalsIgnoreCase("UB")) {
					try {
						upperSeatIds[upperIndex] = Integer.parseInt(e.getElementsByTagName("SeatID").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperSeatNumbers[upperIndex] = e.getElementsByTagName("SeatNo").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						upperLadiesFlags[upperIndex] = e.getElementsByTagName("IsLadiesSeat").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						upperSeatTypes[upperIndex] = Integer.parseInt(e.getElementsByTagName("SeatType").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperSeatCategories[upperIndex] = Integer.parseInt(e.getElementsByTagName("SeatCategory").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperSeatRates[upperIndex] = Integer.parseInt(e.getElementsByTagName("SeatRate").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperRows[upperIndex] = Integer.parseInt(e.getElementsByTagName("Row").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperColumns[upperIndex] = Integer.parseInt(e.getElementsByTagName("Column").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperRowSpans[upperIndex] = Integer.parseInt(e.getElementsByTagName("RowSpan").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperColumnSpans[upperIndex] = Integer.parseInt(e.getElementsByTagName("ColumnSpan").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperBlockTypes[upperIndex] = Integer.parseInt(e.getElementsByTagName("BlockType").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperBerthTypes[upperIndex] = e.getElementsByTagName("UpLowBerth").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						upperAvailable[upperIndex] = e.getElementsByTagName("Available").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						upperLowPrice[upperIndex] = Integer.parseInt(e.getElementsByTagName("IsLowPrice").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperServiceTax[upperIndex] = Double.parseDouble(e.getElementsByTagName("ServiceTax").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperTotalFare[upperIndex] = Double.parseDouble(e.getElementsByTagName("TotalFare").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperBaseFare[upperIndex] = Double.parseDouble(e.getElementsByTagName("BaseFare").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						upperMessages[upperIndex] = e.getElementsByTagName("StrMsg").item(0).getTextContent();
					} catch (Exception ex) {
					}
					upperIndex++;
				}
			}
		}
	}

	/**
	 * Same work as drawLowerDeckSeats for the upper arrays, drawing into upperLowerLayout; here
	 * every label uses two line breaks, the text size has no 39 cap, and the view-selection button
	 * is not revealed.
	 */
	public void drawUpperDeckSeats() {
		this.availableUpperCount = 0;
		for (int i = 0; i < this.upperSeatNumbers.length; i++) {
			Button seat = new Button(getApplicationContext());
			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			int width = display.getWidth();
			int margin = 10;
			int seatLength = width / 4;
			int seatwidth = width / 7;
			int textSize = width / 6 / 4 - 5;
			if (this.upperBlockTypes[i] != 3) {
				android.widget.RelativeLayout.LayoutParams params;
				// spanning upper seats past column 4 are shifted back into the visible columns
				if (this.upperColumnSpans[i] > 0) {
					params = new android.widget.RelativeLayout.LayoutParams(seatLength, seatwidth);
					params.setMargins(((this.upperColumns[i] > 4 ? this.upperColumns[i] - 4 : this.upperColumns[i] - 1) * seatwidth) + margin, ((this.upperRows[i] - 1) * seatwidth) + margin, 0, 0);
				} else if (this.upperRowSpans[i] > 0) {
					params = new android.widget.RelativeLayout.LayoutParams(seatwidth, seatLength);
					params.setMargins(((this.upperColumns[i] > 4 ? this.upperColumns[i] - 4 : this.upperColumns[i] - 1) * seatwidth) + margin, ((this.upperRows[i] - 1) * seatwidth) + margin, 0, 0);
				} else {
					params = new android.widget.RelativeLayout.LayoutParams(seatwidth, seatwidth);
					params.setMargins(((this.upperColumns[i] - 1) * seatwidth) + margin, ((this.upperRows[i] - 1) * seatwidth) + margin, 0, 0);
				}
				String seatLabel = (this.upperSeatNumbers[i] + "\n\n");
				String dispTxt = new StringBuilder().append(seatLabel).append("₹").append(this.upperSeatRates[i]).toString();
				// Upper ids also start at 0, so isLowerDeck alone tells a click which arrays to
				// read.
				seat.setId(i);
				seat.setLayoutParams(params);
				seat.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
				seat.setAllCaps(false);
				seat.setText(dispTxt, TextView.BufferType.SPANNABLE);
				Spannable text = (Spannable) seat.getText();
				int len = seatLabel.length();
				text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.seat_name_color)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				seat.setPadding(0, 0, 0, 0);
				seat.setTypeface(null, Typeface.BOLD);
				if (Build.VERSION.SDK_INT >= 21) {
					seat.getBackground().setColorFilter(this.availableColor, PorterDuff.Mode.SRC_IN);
				} else {
					Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
					DrawableCompat.setTint(wrappedDrawable, this.availableColor);
					seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
				}
				// Same colour priority as the lower deck: available first, then zero rate, then
				// the unavailable checks.
				if (this.upperSeatRates[i] == 0) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.bookedColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.bookedColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				}
				if (this.upperLadiesFlags[i].equals("N") && this.upperAvailable[i].equals("N")) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.bookedColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.bookedColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				} else if (this.upperLadiesFlags[i].equals("Y") && this.upperAvailable[i].equals("N")) {
					if (Build.VERSION.SDK_INT >= 21) {
						seat.getBackground().setColorFilter(this.ladiesColor, PorterDuff.Mode.SRC_IN);
					} else {
						Drawable wrappedDrawable = DrawableCompat.wrap(seat.getBackground());
						DrawableCompat.setTint(wrappedDrawable, this.ladiesColor);
						seat.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
					}
					seat.setEnabled(false);
				}
				if (this.upperAvailable[i].equals("Y")) {
					this.availableUpperCount++;
				}
				seat.setOnClickListener(this);
				this.upperLowerLayout.addView(seat);
			}
		}
		// The view-selection button is left to the first seat tap, which reveals it in onClick.
		this.boardingSpinner.setVisibility(View.VISIBLE);
		this.boardingInfoIcon.setVisibility(View.VISIBLE);
		if (this.dropPointsRaw == null || this.dropPointsRaw.length() <= 0) {
			this.dropSpinner.setVisibility(View.GONE);
			this.dropPointRow.setVisibility(View.GONE);
			this.dropInfoIcon.setVisibility(View.GONE);
		} else {
			this.dropSpinner.setVisibility(View.VISIBLE);
			this.dropPointRow.setVisibility(View.VISIBLE);
			this.dropInfoIcon.setVisibility(View.VISIBLE);
		}
		this.continueButton.setVisibility(View.VISIBLE);
		if (this.routeParams[11].equals("0")) {
			this.dropSpinner.setVisibility(View.GONE);
			this.dropPointRow.setVisibility(View.GONE);
			this.dropInfoIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen and swaps the window animation; any exception from the transition is
	 * ignored.
	 */
	@Override
	public void onBackPressed() {
		finish();
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	/**
	 * Routes every click sent to the activity: the header back button, the view-selection and
	 * Continue buttons, and the seat buttons, which are any view whose id matches none of those
	 * resource ids.
	 */
	@Override
	public void onClick(View v) {
		// Local total for the summary dialog only; the field of the same name is filled by
		// Continue.
		double totalFare = 0.0d;
		if (v.getId() == R.id.ib_menuButton) {
			finish();
		} else if (v.getId() == R.id.btn_ViewSeatSelection) {
			String result = "";
			for (int i = 0; i < this.selectedSeats.size(); i++) {
				SelectedSeat seat = this.selectedSeats.get(i);
				totalFare += seat.getSeatRate();
				// In genderMode 1 each line is seat number, berth and rate; otherwise gender sits
				// between berth and rate. Lines are joined by newlines with none before the first.
				if (this.genderMode == 1) {
					result = new StringBuilder().append(result).append(i <= 0 ? "" : "\n").append(seat.getSeatNo()).append(" - ").append(seat.getBerthType()).toString();
					result = new StringBuilder().append(result).append(" - ").append(seat.getSeatRate()).toString();
				} else {
					result = new StringBuilder().append(result).append(i <= 0 ? "" : "\n").append(seat.getSeatNo()).append(" - ").append(seat.getBerthType()).toString();
					result = new StringBuilder().append(result).append(" - ").append(seat.getGender()).toString();
					result = new StringBuilder().append(result).append(" - ").append(seat.getSeatRate()).toString();
				}
			}
			// Two seats rated 500 and 650 give a Total Fare of their sum, 1150; the boarding point
			// shown is whatever the spinner last stored.
			String message = "Journey Date : " + this.journeyDate + "\n\nJourney Day : " + this.journeyDay
					+ "\n\nSeat Details :\n" + result + "\n\nTotal Fare : " + totalFare
					+ "\n\nBoarding Point : " + this.boardingPointName;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.YourSeatSelection);
			builder.setMessage(message);
			// Not cancelable, so only OK, which cancels the dialog, closes it.
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new ViewSelectionOkListener(this));
			AlertDialog alert = builder.create();
			alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			alert.show();
			// Returning here skips the window transition at the end of the method.
			return;
		} else {
			if (v.getId() == R.id.btn_Continue) {
				// Every accumulator is reset first, so a second press, after a failed check or on
				// coming back to this screen, starts from empty strings and zero totals.
				this.selectedSeatCount = this.selectedSeats.size();
				this.seatNoList = "";
				this.totalFare = 0.0d;
				this.totalBaseFare = 0.0d;
				this.totalServiceTax = 0.0d;
				this.genderList = "";
				this.categoryZeroCount = 0;
				this.categoryOneCount = 0;
				this.categoryTwoCount = 0;
				this.categoryZeroFare = 0.0d;
				this.categoryOneFare = 0.0d;
				this.categoryTwoFare = 0.0d;
				this.fareList = "";
				this.ageList = "";
				this.seatNameList = "";
				this.genderCodes = "";
				this.passengerSeatCategories = "";
				this.bookingDetails = "";
				this.passengerSummary = "";
				// Checks run in order: at least one seat, then a boarding point, then a dropping
				// point; each failure shows an alert and returns before anything is saved.
				if (this.selectedSeats.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.Pleaseselectatleastseat).setTitle(getString(R.string.alert)).setCancelable(false).setPositiveButton("OK", new EmptySelectionOkListener(this));
					AlertDialog alert = builder.create();
					alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					alert.show();
					return;
				} else if (this.boardingPointId.equals("")) {
					// The boarding spinner's placeholder row and onNothingSelected both leave an
					// empty id, which stops here.
					AlertHelper.showAlert(this, getString(R.string.SelectBoardingPoint));
					return;
				} else if (this.droppingPointId.equals("")) {
					AlertHelper.showAlert(this, getString(R.string.selectdroppingoint));
					return;
				} else {
					// Builds the delimited strings the stores receive. For seats A1 (Male) then A2
					// (Female), seatNoList becomes "A1,A2", genderList "A1,M|A2,F" and genderCodes
					// "M,F"; bookingDetails joins seat,gender,rate,busType,category records with
					// "*" and passengerSummary joins seat,gender,tax,base,rate records with "#".
					for (int i = 0; i < this.selectedSeatCount; i++) {
						SelectedSeat seat = this.selectedSeats.get(i);
						// Only the exact text "Male" maps to M; every other value maps to F.
						String genderCode = seat.getGender().equals("Male") ? "M" : "F";
						if (this.seatNoList.length() > 0) {
							this.seatNoList = this.seatNoList + "," + seat.getSeatNo();
							this.passengerSeatCategories = this.passengerSeatCategories + "," + seat.getSeatCategory();
							this.genderList = this.genderList + "|" + seat.getSeatNo() + "," + genderCode;
							this.fareList = this.fareList + "," + seat.getSeatRate();
							this.ageList = this.ageList + "," + seat.getBaseFare();
							this.seatNameList = this.seatNameList + "," + seat.getServiceTax();
							this.genderCodes = this.genderCodes + "," + genderCode;
							this.bookingDetails = this.bookingDetails + "*" + seat.getSeatNo() + "," + genderCode + "," + seat.getSeatRate() + "," + this.busType + "," + seat.getSeatCategory();
							this.passengerSummary = this.passengerSummary + "#" + seat.getSeatNo() + "," + genderCode + "," + seat.getServiceTax() + "," + seat.getBaseFare() + "," + seat.getSeatRate();
						} else {
							// The first seat starts genderList, bookingDetails and
							// passengerSummary outright; later seats are appended after their
							// separator, tested by seatNoList being non-empty.
							this.seatNoList = this.seatNoList + seat.getSeatNo();
							this.passengerSeatCategories = this.passengerSeatCategories + "," + seat.getSeatCategory();
							this.genderList = seat.getSeatNo() + "," + genderCode;
							this.fareList = this.fareList + seat.getSeatRate();
							this.ageList = this.ageList + "," + seat.getBaseFare();
							this.seatNameList = this.seatNameList + "," + seat.getServiceTax();
							this.genderCodes = this.genderCodes + genderCode;
							this.bookingDetails = seat.getSeatNo() + "," + genderCode + "," + seat.getSeatRate() + "," + this.busType + "," + seat.getSeatCategory();
							this.passengerSummary = seat.getSeatNo() + "," + genderCode + "," + seat.getServiceTax() + "," + seat.getBaseFare() + "," + seat.getSeatRate();
						}
						// Count and fare per category 0, 1 and 2: two category-1 seats at 500 each
						// give categoryOneCount 2 and categoryOneFare 1000.
						if (seat.getSeatCategory() == 0) {
							this.categoryZeroCount++;
							this.categoryZeroFare += seat.getSeatRate();
						} else if (seat.getSeatCategory() == 1) {
							this.categoryOneCount++;
							this.categoryOneFare += seat.getSeatRate();
						} else if (seat.getSeatCategory() == 2) {
							this.categoryTwoCount++;
							this.categoryTwoFare += seat.getSeatRate();
						}
						// Totals cover every selected seat whatever its category; base fare and
						// tax come from the parsed seat fields.
						this.totalFare += seat.getSeatRate();
						this.totalBaseFare += seat.getBaseFare();
						this.totalServiceTax += seat.getServiceTax();
					}
					Intent myIntent;
					// Trip type 1: the onward leg is saved in busBookingStore, the type moves to 2
					// and the route list opens next; when this screen opens again it finds type 2
					// and reads and saves through pendingBookingStore.
					if (this.sessionStore.getTripType() == 1) {
						this.sessionStore.setTripType(2);
						// The boarding and dropping ids are parsed to int here; droppingPointId
						// still holds its initial "0" when no drop spinner listener has run.
						this.busBookingStore.saveSeatSelection(this.selectedSeatCount, this.seatNoList, String.valueOf(this.totalFare), String.valueOf(this.totalBaseFare), String.valueOf(this.totalServiceTax), this.operatorCode, this.tripCode, Integer.parseInt(this.boardingPointId), this.boardingPointName, this.boardingPointCode, Integer.parseInt(this.droppingPointId), this.contactPhone, this.contactEmail, this.genderList, this.categoryZeroCount, this.categoryOneCount, this.categoryTwoCount, String.valueOf(this.categoryZeroFare), String.valueOf(this.categoryOneFare), String.valueOf(this.categoryTwoFare), String.valueOf(this.fareList), this.genderCodes, this.ageList, this.seatNameList, this.bookingDetails, this.passengerSummary);
						myIntent = new Intent(getApplicationContext(), AvailableRoutesActivity.class);
					} else if (this.sessionStore.getTripType() == 2) {
						// Trip type 2: the return leg goes to pendingBookingStore and payment
						// opens next with the coupon extra.
						this.pendingBookingStore.saveSeatSelection(this.selectedSeatCount, this.seatNoList, String.valueOf(this.totalFare), String.valueOf(this.totalBaseFare), String.valueOf(this.totalServiceTax), this.operatorCode, this.tripCode, Integer.parseInt(this.boardingPointId), this.boardingPointName, this.boardingPointCode, Integer.parseInt(this.droppingPointId), this.contactPhone, this.contactEmail, this.genderList, this.categoryZeroCount, this.categoryOneCount, this.categoryTwoCount, String.valueOf(this.categoryZeroFare), String.valueOf(this.categoryOneFare), String.valueOf(this.categoryTwoFare), String.valueOf(this.fareList), this.genderCodes, this.ageList, this.seatNameList, this.bookingDetails, this.passengerSummary);
						myIntent = new Intent(getApplicationContext(), PaymentSelectionActivity.class);
						myIntent.putExtra("COUPONCODE", this.couponCode);
					} else {
						// Any other trip type is a single journey: saved in busBookingStore, then
						// straight to payment.
						this.busBookingStore.saveSeatSelection(this.selectedSeatCount, this.seatNoList, String.valueOf(this.totalFare), String.valueOf(this.totalBaseFare), String.valueOf(this.totalServiceTax), this.operatorCode, this.tripCode, Integer.parseInt(this.boardingPointId), this.boardingPointName, this.boardingPointCode, Integer.parseInt(this.droppingPointId), this.contactPhone, this.contactEmail, this.genderList, this.categoryZeroCount, this.categoryOneCount, this.categoryTwoCount, String.valueOf(this.categoryZeroFare), String.valueOf(this.categoryOneFare), String.valueOf(this.categoryTwoFare), String.valueOf(this.fareList), this.genderCodes, this.ageList, this.seatNameList, this.bookingDetails, this.passengerSummary);
						myIntent = new Intent(getApplicationContext(), PaymentSelectionActivity.class);
						myIntent.putExtra("COUPONCODE", this.couponCode);
					}
					startActivity(myIntent);
				}
			} else {
				// Seat taps; any exception thrown in this branch is swallowed and the tap does
				// nothing more.
				try {
					AlertDialog.Builder builder;
					AlertDialog alert;
					// A seat already marked selected is toggled off in genderMode 1, or otherwise
					// offered a gender change or deselect through a dialog.
					if (v.isSelected()) {
						if (this.genderMode == 1) {
							if (Build.VERSION.SDK_INT >= 21) {
								v.getBackground().setColorFilter(this.availableColor, PorterDuff.Mode.SRC_IN);
							} else {
								Drawable wrappedDrawable = DrawableCompat.wrap(v.getBackground());
								DrawableCompat.setTint(wrappedDrawable, this.availableColor);
								v.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
							}
							v.setSelected(false);
							// Removes selectedSeats entries whose seat number matches the tapped
							// slot on the current deck.
							for (int i = 0; i < this.selectedSeats.size(); i++) {
								SelectedSeat seat = this.selectedSeats.get(i);
								if (this.isLowerDeck) {
									if (this.lowerSeatNumbers[v.getId()].equals(seat.getSeatNo())) {
										this.selectedSeats.remove(i);
									}
								} else if (this.upperSeatNumbers[v.getId()].equals(seat.getSeatNo())) {
									this.selectedSeats.remove(i);
								}
							}
						} else {
							// The dialog lists base fare, GST and the int seat rate as Total Fare;
							// Male and Female only change the stored gender, Deselect clears the
							// seat.
							builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.SeatSelection);
							if (this.isLowerDeck) {
								builder.setMessage(new StringBuilder().append(getString(R.string.DeselectorChangeGenderForSeatNo)).append(this.lowerSeatNumbers[v.getId()]).append("\t").append(this.lowerBerthTypes[v.getId()]).append("\nSeat Rate :\n\t").append(" Base Fare: ").append(this.lowerBaseFare[v.getId()]).append("\n\t").append(" GST: ").append(this.lowerServiceTax[v.getId()]).append("\n\t").append(" Total Fare: ").append(this.lowerSeatRates[v.getId()]).toString());
							} else {
								builder.setMessage(new StringBuilder().append(getString(R.string.DeselectorChangeGenderForSeatNo)).append(this.upperSeatNumbers[v.getId()]).append("\t").append(this.upperBerthTypes[v.getId()]).append("\nSeat Rate :\n\t").append(" Base Fare: ").append(this.upperBaseFare[v.getId()]).append("\n\t").append(" GST: ").append(this.upperServiceTax[v.getId()]).append("\n\t").append(" Total Fare: ").append(this.upperSeatRates[v.getId()]).toString());
							}
							builder.setPositiveButton("Male", new DeselectMaleListener(this, v));
							builder.setNeutralButton("Female", new DeselectFemaleListener(this, v));
							builder.setNegativeButton("Deselect", new DeselectCancelListener(this, v));
							builder.show();
						}
						return;
					} else if (this.selectedSeats.size() > 9) {
						// Checked before adding: with 10 seats already held, the next tap only
						// shows this alert, so at most 10 seats are selected.
						builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.YoucannotselectmorethanTenSeats).setTitle("Alert!!..").setCancelable(false).setPositiveButton("OK", new MaxSeatsOkListener(this));
						alert = builder.create();
						alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
						alert.show();
						return;
					} else if (this.genderMode == 1) {
						// No gender dialog in this mode: the seat is stored with an empty gender
						// and marked at once.
						addSelectedSeat(v.getId(), "");
						if (Build.VERSION.SDK_INT >= 21) {
							v.getBackground().setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
						} else {
							Drawable wrappedDrawable = DrawableCompat.wrap(v.getBackground());
							DrawableCompat.setTint(wrappedDrawable, this.selectedColor);
							v.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
						}
						v.setSelected(true);
					} else {
						// Here the seat is stored only when Male or Female is pressed; Cancel
						// leaves it unselected and in its old colour.
						builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.SeatSelection));
						if (this.isLowerDeck) {
							builder.setMessage(new StringBuilder().append("Set Gender For Seat No: ").append(this.lowerSeatNumbers[v.getId()]).append("\t").append(this.lowerBerthTypes[v.getId()]).append("\nSeat Rate :\n\t").append(" Base Fare: ").append(this.lowerBaseFare[v.getId()]).append("\n\t").append(" GST: ").append(this.lowerServiceTax[v.getId()]).append("\n\t").append(" Total Fare: ").append(this.lowerSeatRates[v.getId()]).toString());
						} else {
							builder.setMessage(new StringBuilder().append("Set Gender For Seat No: ").append(this.upperSeatNumbers[v.getId()]).append("\t").append(this.upperBerthTypes[v.getId()]).append("\nSeat Rate :\n\t").append(" Base Fare: ").append(this.upperBaseFare[v.getId()]).append("\n\t").append(" GST: ").append(this.upperServiceTax[v.getId()]).append("\n\t").append(" Total Fare: ").append(this.upperSeatRates[v.getId()]).toString());
						}
						builder.setPositiveButton("Male", new MaleSelectListener(this, v));
						builder.setNeutralButton("Female", new FemaleSelectListener(this, v));
						builder.setNegativeButton("Cancel", new GenderCancelListener(this));
						builder.show();
					}
					// Runs on both new-seat paths, so the view-selection button appears after the
					// first free-seat tap even if the gender dialog is then cancelled.
					this.viewSelectionButton.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				return;
			}
		}
		// Reached only after the header back button's finish or a successful Continue; every other
		// path has returned.
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	/**
	 * Wires views, reads colours and session data, builds the boarding and dropping lists for the
	 * current leg and starts the seat download; the seat map's controls stay hidden until
	 * SeatLoadTask draws seats.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seat_arrangement);
		// Sets a CrashReporter for this screen as the default handler for uncaught exceptions on
		// all threads.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, screenName));

		ImageButton headerBackButton = (ImageButton) findViewById(R.id.ib_menuButton);
		headerBackButton.setImageResource(R.drawable.ic_action_back);
		headerBackButton.setOnClickListener(this);

		sessionStore = new SessionStore(this);
		selectedSeats = new LinkedList<>();
		busBookingStore = new BusBookingStore(this);
		pendingBookingStore = new PendingBookingStore(this);
		dropPointRow = (LinearLayout) findViewById(R.id.sp_Linear);
		fromToText = (TextView) findViewById(R.id.tv_FromTo);
		routeNameText = (TextView) findViewById(R.id.tv_RouteNameSeat);
		dateText = (TextView) findViewById(R.id.tv_Seat_JDate);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		seatLayout = (RelativeLayout) findViewById(R.id.li_Arrangement);
		upperLowerLayout = (RelativeLayout) findViewById(R.id.li_UpLower);
		dropSpinner = (Spinner) findViewById(R.id.sp_DropingPoint);
		boardingSpinner = (Spinner) findViewById(R.id.sp_BoardingPoint);
		viewSelectionButton = (Button) findViewById(R.id.btn_ViewSeatSelection);
		discardButton = (Button) findViewById(R.id.btn_discardReturnTripSeat);
		continueButton = (Button) findViewById(R.id.btn_Continue);
		lowerTabButton = (Button) findViewById(R.id.btn_lower);

		boardingInfoIcon = (ImageView) findViewById(R.id.ivBoardingPoint);
		boardingInfoIcon.setOnClickListener(new BoardingInfoClickListener(this));

		dropInfoIcon = (ImageView) findViewById(R.id.ivDropPoint);
		dropInfoIcon.setOnClickListener(new DropInfoClickListener(this));

		lowerTabButton.setBackgroundResource(R.drawable.tab_selected);
		upperTabButton = (Button) findViewById(R.id.btn_upper);
		availableLegend = findViewById(R.id.viewAvailable);
		bookedLegend = findViewById(R.id.viewBooked);
		ladiesLegend = findViewById(R.id.viewLadies);
		selectedLegend = findViewById(R.id.viewSelected);
		this.seatDbHelper = new DatabaseHelper(this);
		// Reads the scheme list, then closes the helper before the list is used.
		this.colorSchemes = this.seatDbHelper.getSeatColors();
		this.seatDbHelper.close();
		// Each scheme overwrites all four colours and legend fills, so the last one in the list
		// wins; with an empty list the colour ints stay at 0 and the legends keep their layout
		// backgrounds.
		for (int i = 0; i < this.colorSchemes.size(); i++) {
			ColorScheme scheme = this.colorSchemes.get(i);
			this.availableColor = Color.parseColor(scheme.available);
			// Two equal gradient stops give a flat fill, and the 2 px stroke uses the same colour.
			int[] colors = new int[2];
			colors[1] = this.availableColor;
			colors[0] = this.availableColor;
			this.availableDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			this.availableDrawable.setStroke(2, this.availableColor);
			this.availableLegend.setBackgroundDrawable(this.availableDrawable);
			this.bookedColor = Color.parseColor(scheme.booked);
			colors = new int[2];
			colors[1] = this.bookedColor;
			colors[0] = this.bookedColor;
			this.bookedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			this.bookedDrawable.setStroke(2, this.bookedColor);
			this.bookedLegend.setBackgroundDrawable(this.bookedDrawable);
			this.ladiesColor = Color.parseColor(scheme.ladies);
			colors = new int[2];
			colors[1] = this.ladiesColor;
			colors[0] = this.ladiesColor;
			this.ladiesDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			this.ladiesDrawable.setStroke(2, this.ladiesColor);
			this.ladiesLegend.setBackgroundDrawable(this.ladiesDrawable);
			this.selectedColor = Color.parseColor(scheme.selected);
			colors = new int[2];
			colors[1] = this.selectedColor;
			colors[0] = this.selectedColor;
			this.selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			this.selectedDrawable.setStroke(2, this.selectedColor);
			this.selectedLegend.setBackgroundDrawable(this.selectedDrawable);
		}
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
		txtTitle.setText(R.string.selectSeatTitle);
		txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));
		this.sessionStore = new SessionStore(this);
		// The flags string must split into at least 14 parts, since slot 13 is read here and slot
		// 11 in the draw methods.
		this.routeParams = this.sessionStore.getActivityFlags().split(",");
		this.genderMode = this.routeParams[13].equals("0") ? 0 : 1;
		// Everything below the seat map stays hidden until a draw method reveals it.
		this.boardingSpinner.setVisibility(View.GONE);
		this.dropSpinner.setVisibility(View.GONE);
		this.boardingInfoIcon.setVisibility(View.GONE);
		this.dropInfoIcon.setVisibility(View.GONE);
		this.dropPointRow.setVisibility(View.GONE);
		this.continueButton.setVisibility(View.GONE);
		this.viewSelectionButton.setVisibility(View.GONE);
		this.continueButton.setOnClickListener(this);
		this.viewSelectionButton.setOnClickListener(this);
		this.journeyTypeCode = this.sessionStore.getJourneyTypeCode();
		this.extras = getIntent().getExtras();
		// Shared counter for the boarding loops in both branches below; only one branch runs, so
		// it starts at 0 in either.
		int i = 0;
		if (this.extras != null) {
			this.busType = this.extras.getInt("BUSTYPE");
		}
		// Trip type 2 reads route, dates and point lists from pendingBookingStore, loads its trip
		// and return details and shows the discard button; other types use busBookingStore with
		// the onward date and day.
		if (this.sessionStore.getTripType() == 2) {
			this.busType = this.extras.getInt("BUSTYPE");
			this.routeId = String.valueOf(this.pendingBookingStore.getRouteId());
			this.journeyDate = this.sessionStore.getReturnDate();
			this.journeyDay = this.sessionStore.getReturnJourneyDay();
			this.pendingBookingStore.loadTripDetails();
			this.pendingBookingStore.loadReturnDetails();
			this.discardButton.setVisibility(View.VISIBLE);
			this.dateText.setText(this.sessionStore.getReturnJourneyDay() + " " + this.sessionStore.getReturnDate() + "  " + this.pendingBookingStore.getDepartureTime());
			this.fromToText.setText(this.pendingBookingStore.getFromCity() + " To " + this.pendingBookingStore.getToCity());
			this.routeNameText.setText(new StringBuilder().append("").append(this.pendingBookingStore.getRouteName()).toString());
			this.dropPointsRaw = this.pendingBookingStore.getDroppingPoints();
			this.boardingPointsRaw = this.pendingBookingStore.getBoardingPoints();
			if (this.boardingPointsRaw != null && this.boardingPointsRaw.length() > 0) {
				this.boardingPointEntries = this.boardingPointsRaw.split("#");
				this.boardingPointLabels = new ArrayList<>();
				// Arrays get one extra slot: slot 0 is the placeholder row with an empty id, so
				// spinner position p maps straight to slot p.
				this.boardingPointIds = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPlaces = new String[(this.boardingPointEntries.length + 1)];
				this.boardingTimes = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPointLabelArray = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPointIds[0] = "";
				this.boardingPlaces[0] = "";
				this.boardingTimes[0] = "000000";
				this.boardingPointLabelArray[0] = getString(R.string.selectBoardingPoint);
				this.boardingPointLabels.add(this.boardingPointLabelArray[0]);
				// each entry is "id|place|time"
				while (i < this.boardingPointEntries.length) {
					// Each entry needs three tokens split on |; fewer makes nextToken throw
					// NoSuchElementException, which nothing here catches.
					this.currentEntry = this.boardingPointEntries[i];
					this.tokenizer = new StringTokenizer(this.currentEntry, "|");
					this.boardingPointIds[i + 1] = this.tokenizer.nextToken();
					this.boardingPlaces[i + 1] = this.tokenizer.nextToken();
					this.boardingTimes[i + 1] = this.tokenizer.nextToken();
					// The label reads time @ place, so an entry 7|Stand|21:30 shows "21:30 @
					// Stand".
					this.boardingPointLabelArray[i + 1] = this.boardingTimes[i + 1] + " @ " + this.boardingPlaces[i + 1];
					this.boardingPointLabels.add(this.boardingPointLabelArray[i + 1]);
					i++;
				}
				this.boardingAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, this.boardingPointLabels);
				this.boardingAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				this.boardingSpinner.setAdapter(this.boardingAdapter);
				this.boardingSpinner.setOnItemSelectedListener(new BoardingSpinnerListener(this));
				// With one real boarding point it is preselected, so position 1 sets
				// boardingPointId without user action.
				if (this.boardingPointEntries.length == 1) {
					this.boardingSpinner.setSelection(1);
				}
			}
			if (this.dropPointsRaw == null || this.dropPointsRaw.length() <= 0) {
				this.dropSpinner.setVisibility(View.GONE);
				this.dropPointRow.setVisibility(View.GONE);
				this.dropInfoIcon.setVisibility(View.GONE);
			} else {
				// String.split drops trailing empty parts, so only a leading # or a doubled ##
				// yields the empty entries handled below.
				this.dropPointEntries = this.dropPointsRaw.split("#");
				this.dropPointLabels = new ArrayList<>();
				this.dropPointIds = new String[(this.dropPointEntries.length + 1)];
				this.dropPointNames = new String[(this.dropPointEntries.length + 1)];
				this.dropPointFares = new String[(this.dropPointEntries.length + 1)];
				this.dropPointLabelArray = new String[(this.dropPointEntries.length + 1)];
				this.dropPointIds[0] = "";
				this.dropPointNames[0] = "";
				this.dropPointFares[0] = "000000";
				this.dropPointLabelArray[0] = getString(R.string.SelectDroppingPoin);
				this.dropPointLabels.add(this.dropPointLabelArray[0]);
				for (int j = 0; j < this.dropPointEntries.length; j++) {
					// An empty entry hides the drop controls and leaves its slots null with no
					// label added; later entries still fill their own slots.
					if (this.dropPointEntries[j].equals("")) {
						this.dropSpinner.setVisibility(View.GONE);
						this.dropPointRow.setVisibility(View.GONE);
						this.dropInfoIcon.setVisibility(View.GONE);
					} else {
						this.currentEntry = this.dropPointEntries[j];
						this.tokenizer = new StringTokenizer(this.currentEntry, "|");
						this.dropPointIds[j + 1] = this.tokenizer.nextToken();
						this.dropPointNames[j + 1] = this.tokenizer.nextToken();
						this.dropPointFares[j + 1] = this.tokenizer.nextToken();
						// Drop labels read fare @ name, the reverse order of the two values stored
						// before it.
						this.dropPointLabelArray[j + 1] = this.dropPointFares[j + 1] + " @ " + this.dropPointNames[j + 1];
						this.dropPointLabels.add(this.dropPointLabelArray[j + 1]);
					}
				}
				this.dropAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, this.dropPointLabels);
				this.dropAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				this.dropSpinner.setAdapter(this.dropAdapter);
				this.dropSpinner.setOnItemSelectedListener(new DropSpinnerListener(this));
				// A single drop point is preselected the same way as a single boarding point.
				if (this.dropPointEntries.length == 1) {
					this.dropSpinner.setSelection(1);
				}
			}
		} else {
			// Onward or one-way leg: the same setup from busBookingStore with the journey date and
			// day, without return details and without showing the discard button.
			this.busType = this.extras.getInt("BUSTYPE");
			this.routeId = String.valueOf(this.busBookingStore.getRouteId());
			this.journeyDate = this.sessionStore.getJourneyDate();
			this.journeyDay = this.sessionStore.getJourneyDay();
			this.busBookingStore.loadTripDetails();
			this.dateText.setText(this.sessionStore.getJourneyDay() + " " + this.sessionStore.getJourneyDate() + "  " + this.busBookingStore.getDepartureTime());
			this.fromToText.setText(this.busBookingStore.getFromCity() + " To " + this.busBookingStore.getToCity());
			this.routeNameText.setText(new StringBuilder().append("").append(this.busBookingStore.getRouteName()).toString());
			this.dropPointsRaw = this.busBookingStore.getDroppingPoints();
			this.boardingPointsRaw = this.busBookingStore.getBoardingPoints();
			if (this.boardingPointsRaw != null && this.boardingPointsRaw.length() > 0) {
				this.boardingPointEntries = this.boardingPointsRaw.split("#");
				this.boardingPointLabels = new ArrayList<>();
				this.boardingPointIds = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPlaces = new String[(this.boardingPointEntries.length + 1)];
				this.boardingTimes = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPointLabelArray = new String[(this.boardingPointEntries.length + 1)];
				this.boardingPointIds[0] = "";
				this.boardingPlaces[0] = "";
				this.boardingTimes[0] = "000000";
				this.boardingPointLabelArray[0] = getString(R.string.selectBoardingPoint);
				this.boardingPointLabels.add(this.boardingPointLabelArray[0]);
				while (i < this.boardingPointEntries.length) {
					this.currentEntry = this.boardingPointEntries[i];
					this.tokenizer = new StringTokenizer(this.currentEntry, "|");
					this.boardingPointIds[i + 1] = this.tokenizer.nextToken();
					this.boardingPlaces[i + 1] = this.tokenizer.nextToken();
					this.boardingTimes[i + 1] = this.tokenizer.nextToken();
					this.boardingPointLabelArray[i + 1] = this.boardingTimes[i + 1] + " @ " + this.boardingPlaces[i + 1];
					this.boardingPointLabels.add(this.boardingPointLabelArray[i + 1]);
					i++;
				}
				this.boardingAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, this.boardingPointLabels);
				this.boardingAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				this.boardingSpinner.setAdapter(this.boardingAdapter);
				this.boardingSpinner.setOnItemSelectedListener(new RouteBoardingSpinnerListener(this));
				if (this.boardingPointEntries.length == 1) {
					this.boardingSpinner.setSelection(1);
				}
			}
			if (this.dropPointsRaw == null || this.dropPointsRaw.length() <= 0) {
				this.dropSpinner.setVisibility(View.GONE);
				this.dropPointRow.setVisibility(View.GONE);
				this.dropInfoIcon.setVisibility(View.GONE);
			} else {
				this.dropPointEntries = this.dropPointsRaw.split("#");
				this.dropPointLabels = new ArrayList<>();
				this.dropPointIds = new String[(this.dropPointEntries.length + 1)];
				this.dropPointNames = new String[(this.dropPointEntries.length + 1)];
				this.dropPointFares = new String[(this.dropPointEntries.length + 1)];
				this.dropPointLabelArray = new String[(this.dropPointEntries.length + 1)];
				this.dropPointIds[0] = "";
				this.dropPointNames[0] = "";
				this.dropPointFares[0] = "000000";
				this.dropPointLabelArray[0] = getString(R.string.selectDroppingPoint);
				this.dropPointLabels.add(this.dropPointLabelArray[0]);
				for (int j = 0; j < this.dropPointEntries.length; j++) {
					if (this.dropPointEntries[j].equals("")) {
						this.dropSpinner.setVisibility(View.GONE);
						this.dropPointRow.setVisibility(View.GONE);
						this.dropInfoIcon.setVisibility(View.GONE);
					} else {
						this.currentEntry = this.dropPointEntries[j];
						this.tokenizer = new StringTokenizer(this.currentEntry, "|");
						this.dropPointIds[j + 1] = this.tokenizer.nextToken();
						this.dropPointNames[j + 1] = this.tokenizer.nextToken();
						this.dropPointFares[j + 1] = this.tokenizer.nextToken();
						this.dropPointLabelArray[j + 1] = this.dropPointFares[j + 1] + " @ " + this.dropPointNames[j + 1];
						this.dropPointLabels.add(this.dropPointLabelArray[j + 1]);
					}
				}
				this.dropAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.feedback_item, this.dropPointLabels);
				this.dropAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				this.dropSpinner.setAdapter(this.dropAdapter);
				this.dropSpinner.setOnItemSelectedListener(new RouteDropSpinnerListener(this));
				if (this.dropPointEntries.length == 1) {
					this.dropSpinner.setSelection(1);
				}
			}
		}
		// The loading dialog cannot be cancelled; SeatLoadTask dismisses it when the reply
		// arrives.
		try {
			this.loadingDialog = new ProgressDialog(this);
			this.loadingDialog.setIndeterminate(true);
			this.loadingDialog.setMessage(getString(R.string.Loadingseats));
			this.loadingDialog.setCancelable(false);
			this.loadingDialog.show();
		} catch (Exception e) {
		}
		// From API 11 the task runs on the shared thread pool rather than the default serial
		// executor; both forms pass the service method name and the request built from
		// journeyTypeCode and routeId.
		if (Build.VERSION.SDK_INT >= 11) {
			String[] strArr = new String[2];
			strArr[0] = "GetSeatArrangementDetails_STax";
			strArr[1] = this.seatRequestBuilder.buildSeatArrangementRequest(this.journeyTypeCode, this.routeId);
			new SeatLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArr);
		} else {
			String[] strArr = new String[2];
			strArr[0] = "GetSeatArrangementDetails_STax";
			strArr[1] = this.seatRequestBuilder.buildSeatArrangementRequest(this.journeyTypeCode, this.routeId);
			new SeatLoadTask().execute(strArr);
		}
		// Tab and discard listeners are attached last; the tabs only swap layouts and isLowerDeck
		// and never redraw seats.
		this.discardButton.setOnClickListener(new DiscardReturnListener(this));
		this.lowerTabButton.setOnClickListener(new LowerTabListener(this));
		this.upperTabButton.setOnClickListener(new UpperTabListener(this));
	}

	/**
	 * Calls the web service off the main thread, then on the main thread parses the seat reply,
	 * dismisses the loading dialog and draws whichever decks have seats.
	 */
	public class SeatLoadTask extends AsyncTask<String, Void, String> {
		String requestType;

		@Override
		protected String doInBackground(String... params) {
			// The method name is kept so onPostExecute can check which request this reply answers.
			this.requestType = params[0];
			return SeatArrangementActivity.this.webServiceClient.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply dismisses the dialog and opens the error screen with this activity
			// left beneath it; a reply that parses to no seats on either deck opens the error
			// screen and finishes this one.
			if (!result.equals("")) {
				if (this.requestType.equals("GetSeatArrangementDetails_STax")) {
					SeatArrangementActivity.this.parseSeatXml(result, "ITSSeatDetails");
					try {
						// The dialog is dismissed only once parsing is done, so the user cannot
						// tap while the arrays are being replaced.
						if (SeatArrangementActivity.this.loadingDialog != null && SeatArrangementActivity.this.loadingDialog.isShowing()) {
							SeatArrangementActivity.this.loadingDialog.dismiss();
						}
					} catch (Exception e) {
					}

					// Deck choice: lower only hides the upper tab; both draws both decks and
					// leaves isLowerDeck true; upper only draws that deck and switches to its tab.
					if (SeatArrangementActivity.this.lowerSeatNumbers.length > 0 || SeatArrangementActivity.this.upperSeatNumbers.length > 0) {
						if (SeatArrangementActivity.this.upperSeatNumbers.length <= 0 && SeatArrangementActivity.this.lowerSeatNumbers.length > 0) {
							SeatArrangementActivity.this.upperTabButton.setVisibility(View.GONE);
							SeatArrangementActivity.this.lowerTabButton.setVisibility(View.VISIBLE);
							SeatArrangementActivity.this.drawLowerDeckSeats();
						} else if (SeatArrangementActivity.this.upperSeatNumbers.length > 0 && SeatArrangementActivity.this.lowerSeatNumbers.length > 0) {
							SeatArrangementActivity.this.upperTabButton.setVisibility(View.VISIBLE);
							SeatArrangementActivity.this.lowerTabButton.setVisibility(View.VISIBLE);
							SeatArrangementActivity.this.drawLowerDeckSeats();
							SeatArrangementActivity.this.drawUpperDeckSeats();
						} else {
							// With only upper seats the lower tab is hidden and the upper deck shown.
							SeatArrangementActivity.this.lowerTabButton.setVisibility(View.GONE);
							SeatArrangementActivity.this.upperTabButton.setVisibility(View.VISIBLE);
							SeatArrangementActivity.this.drawUpperDeckSeats();
							// performClick runs UpperTabListener, which sets isLowerDeck false so
							// seat ids index the upper arrays.
							SeatArrangementActivity.this.upperTabButton.performClick();
						}
					} else {
						Intent myIntent = new Intent(SeatArrangementActivity.this, InternetErrorActivity.class);
						SeatArrangementActivity.this.startActivity(myIntent);
						SeatArrangementActivity.this.finish();
						return;
					}
				}
			} else {
				try {
					if (SeatArrangementActivity.this.loadingDialog != null && SeatArrangementActivity.this.loadingDialog.isShowing()) {
						SeatArrangementActivity.this.loadingDialog.dismiss();
					}
				} catch (Exception e) {
				}
				Intent myIntent = new Intent(SeatArrangementActivity.this, InternetErrorActivity.class);
				SeatArrangementActivity.this.startActivity(myIntent);
			}
		}
	}

	/**
	 * Tints a seat with the same API split the draw methods use; the dialog listeners call it to
	 * mark or clear a seat.
	 */
	void setSeatColor(View v, int color) {
		if (Build.VERSION.SDK_INT >= 21) {
			v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} else {
			Drawable wrappedDrawable = DrawableCompat.wrap(v.getBackground());
			DrawableCompat.setTint(wrappedDrawable, color);
			v.setBackgroundDrawable(DrawableCompat.unwrap(wrappedDrawable));
		}
	}

	/**
	 * Finds the stored seat for a button by the seat number and berth code of its slot on the
	 * current deck; matching the berth too keeps a lower and an upper seat with the same number
	 * apart. Returns null when no entry matches.
	 */
	SelectedSeat findSelectedSeat(View v) {
		String seatNo = this.isLowerDeck ? this.lowerSeatNumbers[v.getId()] : this.upperSeatNumbers[v.getId()];
		String berthType = this.isLowerDeck ? this.lowerBerthTypes[v.getId()] : this.upperBerthTypes[v.getId()];
		for (SelectedSeat seat : this.selectedSeats) {
			if (seat.getSeatNo().equals(seatNo) && seat.getBerthType().equals(berthType)) {
				return seat;
			}
		}
		return null;
	}

	/**
	 * Closes its dialog; the two subclasses reuse it for the empty-selection and seat-limit
	 * alerts.
	 */
	public class ViewSelectionOkListener implements DialogInterface.OnClickListener {
		public ViewSelectionOkListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}

	public class EmptySelectionOkListener extends ViewSelectionOkListener {
		public EmptySelectionOkListener(SeatArrangementActivity activity) {
			super(activity);
		}
	}

	public class MaxSeatsOkListener extends ViewSelectionOkListener {
		public MaxSeatsOkListener(SeatArrangementActivity activity) {
			super(activity);
		}
	}

	/**
	 * Closes the gender prompt without touching selectedSeats or the seat's colour.
	 */
	public class GenderCancelListener implements DialogInterface.OnClickListener {
		public GenderCancelListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Stores the seat with gender Male, tints it selected and marks the view selected, so the next
	 * tap on it takes the deselect path.
	 */
	public class MaleSelectListener implements DialogInterface.OnClickListener {
		private final View seatView;

		public MaleSelectListener(SeatArrangementActivity activity, View seatView) {
			this.seatView = seatView;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			addSelectedSeat(seatView.getId(), "Male");
			setSeatColor(seatView, selectedColor);
			seatView.setSelected(true);
		}
	}

	/**
	 * Same as MaleSelectListener with gender Female.
	 */
	public class FemaleSelectListener implements DialogInterface.OnClickListener {
		private final View seatView;

		public FemaleSelectListener(SeatArrangementActivity activity, View seatView) {
			this.seatView = seatView;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			addSelectedSeat(seatView.getId(), "Female");
			setSeatColor(seatView, selectedColor);
			seatView.setSelected(true);
		}
	}

	/**
	 * Changes only the gender on the stored seat; the seat stays selected and keeps its colour.
	 */
	public class DeselectMaleListener implements DialogInterface.OnClickListener {
		private final View seatView;

		public DeselectMaleListener(SeatArrangementActivity activity, View seatView) {
			this.seatView = seatView;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			findSelectedSeat(seatView).setGender("Male");
		}
	}

	/**
	 * Same as DeselectMaleListener, setting gender Female.
	 */
	public class DeselectFemaleListener implements DialogInterface.OnClickListener {
		private final View seatView;

		public DeselectFemaleListener(SeatArrangementActivity activity, View seatView) {
			this.seatView = seatView;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			findSelectedSeat(seatView).setGender("Female");
		}
	}

	/**
	 * Returns the tint to available, unmarks the view and removes the matching entry from
	 * selectedSeats.
	 */
	public class DeselectCancelListener implements DialogInterface.OnClickListener {
		private final View seatView;

		public DeselectCancelListener(SeatArrangementActivity activity, View seatView) {
			this.seatView = seatView;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			setSeatColor(seatView, availableColor);
			seatView.setSelected(false);
			selectedSeats.remove(findSelectedSeat(seatView));
		}
	}

	/**
	 * Shows the picked boarding place and time; with no pick yet, boardingPointId is empty and an
	 * alert asks for one instead.
	 */
	public class BoardingInfoClickListener implements View.OnClickListener {
		public BoardingInfoClickListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(View v) {
			if (boardingPointId == null || boardingPointId.equals("")) {
				AlertHelper.showAlert(SeatArrangementActivity.this, getString(R.string.SelectBoardingPoint));
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(SeatArrangementActivity.this);
			builder.setTitle(R.string.seat_boarding_point);
			// boardingPointCode holds the time token of the picked entry.
			builder.setMessage("Place : " + boardingPointName + "\n\nTime : " + boardingPointCode);
			builder.setPositiveButton("OK", null);
			infoDialog = builder.create();
			infoDialog.show();
		}
	}

	/**
	 * Shows the picked drop place and fare through dropPointIndex; index 0, the placeholder, shows
	 * an alert instead.
	 */
	public class DropInfoClickListener implements View.OnClickListener {
		public DropInfoClickListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(View v) {
			if (dropPointIndex == 0) {
				AlertHelper.showAlert(SeatArrangementActivity.this, getString(R.string.selectdroppingoint));
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(SeatArrangementActivity.this);
			builder.setTitle(R.string.seat_dropping_point);
			builder.setMessage("Place : " + dropPointNames[dropPointIndex] + "\n\nFare : ₹" + dropPointFares[dropPointIndex]);
			builder.setPositiveButton("OK", null);
			infoDialog = builder.create();
			infoDialog.show();
		}
	}

	/**
	 * Copies the id, place and time of the chosen row; position p maps to slot p because slot 0 is
	 * the placeholder, whose empty id blocks Continue.
	 */
	public class BoardingSpinnerListener implements AdapterView.OnItemSelectedListener {
		public BoardingSpinnerListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			boardingPointId = boardingPointIds[position];
			boardingPointName = boardingPlaces[position];
			boardingPointCode = boardingTimes[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// An empty id makes Continue and the boarding info icon ask for a boarding point.
			boardingPointId = "";
		}
	}

	/**
	 * Adds nothing; the onward leg uses it while the return leg uses the base class.
	 */
	public class RouteBoardingSpinnerListener extends BoardingSpinnerListener {
		public RouteBoardingSpinnerListener(SeatArrangementActivity activity) {
			super(activity);
		}
	}

	/**
	 * Records the chosen label slot and drop id; the placeholder gives index 0 and an empty id,
	 * which Continue rejects.
	 */
	public class DropSpinnerListener implements AdapterView.OnItemSelectedListener {
		public DropSpinnerListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Empty entries leave null slots in the arrays but no row in the list, so the slot is
			// found by its label.
			for (int i = 0; i < dropPointLabelArray.length; i++) {
				// Labels are compared with equals, so two entries with identical labels both
				// resolve to the first slot.
				if (parent.getItemAtPosition(position).equals(dropPointLabelArray[i])) {
					dropPointIndex = i;
					droppingPointId = dropPointIds[i];
					return;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Clears the choice so both Continue and the drop info icon ask for a dropping point.
			dropPointIndex = 0;
			droppingPointId = "";
		}
	}

	/**
	 * Adds nothing; used for the onward leg while the base class serves the return leg.
	 */
	public class RouteDropSpinnerListener extends DropSpinnerListener {
		public RouteDropSpinnerListener(SeatArrangementActivity activity) {
			super(activity);
		}
	}

	/**
	 * Shows the lower layout and makes seat ids index the lower arrays; seats chosen on the other
	 * deck stay in selectedSeats.
	 */
	public class LowerTabListener implements View.OnClickListener {
		public LowerTabListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(View v) {
			isLowerDeck = true;
			seatLayout.setVisibility(View.VISIBLE);
			upperLowerLayout.setVisibility(View.GONE);
			lowerTabButton.setBackgroundResource(R.drawable.tab_selected);
			upperTabButton.setBackgroundResource(R.drawable.tab_unselected);
		}
	}

	/**
	 * Shows the upper layout and makes seat ids index the upper arrays; SeatLoadTask also clicks
	 * it when only an upper deck exists.
	 */
	public class UpperTabListener implements View.OnClickListener {
		public UpperTabListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(View v) {
			isLowerDeck = false;
			upperLowerLayout.setVisibility(View.VISIBLE);
			seatLayout.setVisibility(View.GONE);
			upperTabButton.setBackgroundResource(R.drawable.tab_selected);
			lowerTabButton.setBackgroundResource(R.drawable.tab_unselected);
		}
	}

	/**
	 * Drops the return leg and goes to payment with the onward booking alone.
	 */
	public class DiscardReturnListener implements View.OnClickListener {
		public DiscardReturnListener(SeatArrangementActivity activity) {
		}

		@Override
		public void onClick(View v) {
			// The onward leg was saved in the main store before the return bus was picked, so it
			// is booked alone as a one way trip.
			sessionStore.setTripType(0);
			Intent myIntent = new Intent(getApplicationContext(), PaymentSelectionActivity.class);
			startActivity(myIntent);
			// finish removes this screen from the back stack, so leaving payment does not return
			// here.
			finish();
			try {
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
			} catch (Exception e) {
			}
		}
	}
}
