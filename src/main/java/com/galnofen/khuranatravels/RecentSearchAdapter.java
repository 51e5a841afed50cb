/*
 * Feeds a ListView from the list of HistoryEntry searches shown by Activity_RecentSearchList.
 * getView fills each row with the route and the journey date and attaches a
 * RecentSearchClickListener for that entry. The listener starts SelectJourneyActivity with the
 * entry and closes the list screen.
 */
package com.galnofen.khuranatravels;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnofen.khuranatravels.model.HistoryEntry;

import java.util.List;

/**
 * The recent searches, one row each. A tapped row reopens the search form filled with that
 * search, handed over as the "data" extra.
 */
public class RecentSearchAdapter extends BaseAdapter {

	List<HistoryEntry> recentSearches;
	Activity_RecentSearchList activity;

	public RecentSearchAdapter(List<HistoryEntry> recentSearches, Activity_RecentSearchList activity) {
		this.recentSearches = recentSearches;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return recentSearches == null ? 0 : recentSearches.size();
	}

	@Override
	public Object getItem(int position) {
		return recentSearches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled and gets a new listener, so a tap always acts on the entry
		// now bound to it.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.recentsearch_item, parent, false);
		}
		HistoryEntry entry = recentSearches.get(position);
		((TextView) row.findViewById(R.id.tv_recentRoute)).setText(entry.sourceName + " \u2192 " + entry.destinationName);
		((TextView) row.findViewById(R.id.tv_recentDate)).setText(activity.getString(R.string.recent_search_date, entry.journeyDate));
		row.setOnClickListener(new RecentSearchClickListener(entry));
		return row;
	}

	public class RecentSearchClickListener implements View.OnClickListener {
		HistoryEntry entry;

		public RecentSearchClickListener(HistoryEntry entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(View v) {
			// The search form below is replaced by one that reads this entry in onCreate.
			Intent intent = new Intent(activity, SelectJourneyActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("data", entry);
			activity.startActivity(intent);
			// Finishing the list screen keeps it out of the back stack even when no search form
			// was below it.
			activity.finish();
		}
	}
}
