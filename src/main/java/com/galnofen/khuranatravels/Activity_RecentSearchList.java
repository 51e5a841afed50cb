/*
 * Lists the user's recent searches, read once from the local database. onCreate sets up the header
 * with a back arrow, opens DatabaseHelper, copies the entries into recentSearches, closes the
 * helper straight away, and then binds the entries to the ListView through RecentSearchAdapter. A
 * null or empty result shows an alert and finishes the activity instead of showing an empty list.
 */
package com.galnofen.khuranatravels;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.model.HistoryEntry;
import com.galnofen.khuranatravels.more.AlertHelper;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.util.List;

public class Activity_RecentSearchList extends BaseActivity {


	ListView listView;RecentSearchAdapter adapter;
	List<HistoryEntry> recentSearches;
	
	String screenName = "Activity_RecentSearchList";
	
	@Override
    public void onBackPressed() {
    	finish();// close this activity and return to the previous activity
    	 try {
 			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
 		} catch (Exception ex) {
 		}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recentsearch);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, screenName));
	
	

		// to make change in header

		
		ImageButton btnMenu = (ImageButton) findViewById(R.id.ib_menuButton);
		btnMenu.setImageResource(R.drawable.ic_action_back);
		btnMenu.setOnClickListener(new RecentSearchBackListener(this));
		TextView tv = (TextView) findViewById(R.id.txtTitle_Base);
		tv.setText(R.string.RecentSearch);
		
		// get a reference to ListView in your layout.
		this.listView = (ListView) findViewById(R.id.listView1);
	
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		dbHelper.open();

		recentSearches = dbHelper.getRecentSearches();
		// The helper can be closed right after the read, because the entries are held in
		// recentSearches and nothing here queries the database again.
		dbHelper.close();
		// Both a null result and a list of size zero fall through to the else branch.
		if(recentSearches!=null && recentSearches.size()>0)
		{
			// set a custom adapter to ListView
			adapter = new RecentSearchAdapter(recentSearches,this);
			this.listView.setAdapter(adapter);
	

		}

		else {
			AlertHelper.showAlert(this, getString(R.string.EmptySearch));
			finish();// return to previous activity
		}

	}

	public class RecentSearchBackListener extends BackClickListener {
		public RecentSearchBackListener(Activity_RecentSearchList activity) {
			super(activity);
		}
	}
	
	
}
