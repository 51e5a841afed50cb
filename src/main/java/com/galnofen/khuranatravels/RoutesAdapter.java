/*
 * Shows available routes in a ListView from parallel arrays, where index i of every array
 * describes the same route. getView builds each row from position i: the route name, its stops,
 * and the departure and arrival timing with a mark for same-day routes. It also shows the AC or
 * non-AC layout, the fares through addFare, the free seats and the amenities.
 */
package com.galnofen.khuranatravels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * One row per route of AvailableRoutesActivity's parallel arrays: name, stops, times, layout,
 * the base fares of the bus's class (AC for bus type 1, non-AC otherwise) and the free seats.
 */
public class RoutesAdapter extends BaseAdapter {

	Context context;
	String[] routeNames, cityLists, toCityNames, cityTimes, arrivalTimes, arrangementNames,
			routeAmenities;
	double[] acSeatRates, acSlumberRates, acSleeperRates, nonAcSeatRates, nonAcSlumberRates,
			nonAcSleeperRates;
	/**
	 * isSameDay uses 1 for yes; any other value gets no mark.
	 */
	int[] emptySeats, busTypes, isSameDay;

	public RoutesAdapter(Context context, String[] routeNames, String[] cityLists,
			String[] toCityNames, String[] cityTimes, double[] acSeatRates,
			double[] acSlumberRates, double[] acSleeperRates, double[] nonAcSeatRates,
			double[] nonAcSlumberRates, double[] nonAcSleeperRates, int[] emptySeats,
			int[] busTypes, String[] arrivalTimes, String[] arrangementNames, int[] isSameDay,
			String[] routeAmenities) {
		this.context = context;
		this.routeNames = routeNames;
		this.cityLists = cityLists;
		this.toCityNames = toCityNames;
		this.cityTimes = cityTimes;
		this.acSeatRates = acSeatRates;
		this.acSlumberRates = acSlumberRates;
		this.acSleeperRates = acSleeperRates;
		this.nonAcSeatRates = nonAcSeatRates;
		this.nonAcSlumberRates = nonAcSlumberRates;
		this.nonAcSleeperRates = nonAcSleeperRates;
		this.emptySeats = emptySeats;
		this.busTypes = busTypes;
		this.arrivalTimes = arrivalTimes;
		this.arrangementNames = arrangementNames;
		this.isSameDay = isSameDay;
		this.routeAmenities = routeAmenities;
	}

	@Override
	public int getCount() {
		// The row count comes from routeNames alone, so every other array must be at least as long
		// for getView to index it.
		return routeNames == null ? 0 : routeNames.length;
	}

	@Override
	public Object getItem(int position) {
		return routeNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.availableroutes_item, parent, false);
		}
		// Only busType 1 counts as AC; any other value, including 0 or 2, takes the non-AC fares
		// and label.
		boolean ac = busTypes[position] == 1;

		((TextView) row.findViewById(R.id.tv_routeName)).setText(routeNames[position]);
		((TextView) row.findViewById(R.id.tv_cityList)).setText(cityLists[position]);
		String timing = context.getString(R.string.route_timing, cityTimes[position],
				arrivalTimes[position], toCityNames[position]);
		// Marks the routes that the same-day note above the list speaks of.
		if (isSameDay[position] == 1) {
			timing = timing + " *";
		}
		((TextView) row.findViewById(R.id.tv_timing)).setText(timing);
		((TextView) row.findViewById(R.id.tv_arrangement)).setText(
				context.getString(ac ? R.string.route_ac : R.string.route_non_ac) + " "
						+ arrangementNames[position]);

		// Fares appear in seat, sleeper, slumber order. For example, an AC bus with seat 450,
		// sleeper 0 and slumber 600 shows the seat and slumber labels with 450.00 and 600.00,
		// three spaces apart, and no sleeper fare.
		StringBuilder fares = new StringBuilder();
		addFare(fares, R.string.route_fare_seat, ac ? acSeatRates[position] : nonAcSeatRates[position]);
		addFare(fares, R.string.route_fare_sleeper, ac ? acSleeperRates[position] : nonAcSleeperRates[position]);
		addFare(fares, R.string.route_fare_slumber, ac ? acSlumberRates[position] : nonAcSlumberRates[position]);
		((TextView) row.findViewById(R.id.tv_fare)).setText(fares.toString());

		((TextView) row.findViewById(R.id.tv_emptySeats)).setText(
				context.getString(R.string.route_seats_left, emptySeats[position]));
		TextView amenities = (TextView) row.findViewById(R.id.tv_amenities);
		amenities.setText(routeAmenities[position]);
		// Null or empty amenity text hides the view, so it takes no space in the row.
		amenities.setVisibility(routeAmenities[position] == null || routeAmenities[position].length() == 0
				? View.GONE : View.VISIBLE);
		return row;
	}

	/** A class the bus does not sell has a fare of 0 and is left out. */
	private void addFare(StringBuilder fares, int label, double rate) {
		// Negative rates are left out too, since only values above 0 are shown.
		if (rate > 0) {
			// The separator goes only between fares, never before the first one.
			if (fares.length() > 0) {
				fares.append("   ");
			}
			// The rate is formatted with two decimals in the device locale, so the decimal mark
			// may be a comma; the label string receives it as its argument.
			fares.append(context.getString(label, String.format(Locale.getDefault(), "%.2f", rate)));
		}
	}
}
