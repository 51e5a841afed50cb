/*
 * Shows the stored notifications in a vertical list and lets the user delete them all. onCreate
 * clears the global new-notification flag, loads the rows from DatabaseHelper into the
 * notifications list and hands that list to NotificationAdapter. If the adapter reports no items,
 * a toast is shown and the screen closes itself. The clear-all listener deletes the stored rows,
 * empties the same list object and asks the adapter to redraw. Going back restarts
 * SelectJourneyActivity as the root of a fresh task.
 */
package com.galnofen.khuranatravels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.more.NotificationItem;
import com.galnofen.khuranatravels.common.app.shared.base.global.state.ActivityState;

import java.util.ArrayList;
import java.util.List;

public class Activity_Display_Notification extends BaseActivity {

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private List<NotificationItem> notifications;
	private NotificationAdapter adapter;
	DatabaseHelper dbHelper;
	private Button clearAllButton;
	
	
	
	@Override
    public void onBackPressed() {
      	// The journey screen is started in a new task with the old task cleared, so pressing back
      	// from there cannot return to screens that were stacked before this one.
      	Intent intent = new Intent(this, SelectJourneyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        try {
			// Any exception from the transition call is swallowed, so the navigation above has
			// already happened either way.
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception ex) {
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity__display__notification);
		
		clearAllButton = (Button) findViewById(R.id.btnClearAll);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "Activity_Display_Notification"));
		// Opening this screen counts as seeing the notifications, so the shared flag is reset
		// before the list is even loaded.
		ActivityState.hasNewNotification = false;
		notifications = new ArrayList<NotificationItem>();
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview_display_notification);

		dbHelper = new DatabaseHelper(this);
		notifications = dbHelper.getNotifications();
		
		TextView tv = (TextView) findViewById(R.id.txtTitle_Base);
		tv.setText(getString(R.string.notification));
		tv.setBackgroundColor(getResources().getColor(R.color.dateColor));
		
		ImageButton btnMenu = (ImageButton) findViewById(R.id.ib_menuButton);
		btnMenu.setImageResource(R.drawable.ic_action_back);
		
		btnMenu.setOnClickListener(new NotificationBackListener(this));

		clearAllButton.setOnClickListener(new ClearAllClickListener(this));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new NotificationAdapter(this, notifications);

		// With zero rows the adapter is never attached; a toast explains why and the activity
		// finishes right after being created.
		if (adapter.getItemCount() > 0) {
			recyclerView.setAdapter(adapter);
		} else {
			Toast.makeText(this,getString(R.string.no_data_available),Toast.LENGTH_SHORT).show();
			finish();// close this activity and return to the previous activity
		}
	}

	@Override
	protected void onDestroy() {

		// Errors from closing the helper are ignored so that super.onDestroy still runs.
		try {
			dbHelper.close();
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	public class NotificationBackListener extends BackClickListener {
		public NotificationBackListener(Activity_Display_Notification activity) {
			super(activity);
		}
	}

	public class ClearAllClickListener implements View.OnClickListener {
		public ClearAllClickListener(Activity_Display_Notification activity) {
		}

		@Override
		public void onClick(View v) {
			dbHelper.clearNotifications();
			// The table is cleared first, then the in-memory list that was handed to the adapter,
			// then the adapter is told to redraw; nothing is reloaded from the database.
			notifications.clear();
			adapter.notifyDataSetChanged();
			Toast.makeText(Activity_Display_Notification.this, getString(R.string.notifications_cleared), Toast.LENGTH_SHORT).show();
		}
	}
}
