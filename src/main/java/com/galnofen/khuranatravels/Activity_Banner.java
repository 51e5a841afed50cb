/*
 * Rotates banners read from the local database through a ViewPager, keeping each one on screen for
 * its own duration, until the button sends the user to SelectJourneyActivity. onCreate loads
 * banners and offers, closes the database, sets the pager adapter and starts BannerRunnable.
 * BannerRunnable then reposts itself through the Handler. onPause, onStop and the button each
 * remove the pending run. onResume restarts the loop from the page the pager currently shows.
 * currentIndex is the state shared between the runnable and onResume.
 */
package com.galnofen.khuranatravels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.Banner;
import com.galnofen.khuranatravels.more.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class Activity_Banner extends Activity{

	Button actionButton; 
	ViewPager viewPager;
	
	Handler handler;
	Runnable slideRunnable;
	TextView titleView; 
	/**
	 * currentIndex is the page the next run will show; it wraps back to 0 after the last banner.
	 */
	int currentIndex = 0, bannerCount = 0;	
	private String tag = "Activity_Banner";
	
	List<Banner> banners, offers;
	BannerPagerAdapter bannerAdapter;
	private DatabaseHelper database;
	SessionStore settings;
	String[] settingValues;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);	
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,tag));
		
		titleView = (TextView)findViewById(R.id.textView1);
		actionButton = (Button)findViewById(R.id.button1);
		
		banners = new ArrayList<Banner>();
		offers = new ArrayList<Banner>();
		
		database = new DatabaseHelper(this);
		settings = new SessionStore(this);
		
		banners = database.getBanners();
		settingValues = settings.getActivityFlags().split(",");
		
		offers = database.getOffers();
		
		
		database.close(); 
		actionButton.setOnClickListener(new BannerButtonListener(this));
	
		
		viewPager = (ViewPager) super.findViewById(R.id.viewpager);
		bannerAdapter = new BannerPagerAdapter(this,banners);
		viewPager.setAdapter(bannerAdapter);
	
		handler = new Handler();
		slideRunnable = new BannerRunnable(this);
		// The first run is a direct call on the main thread; every later one comes through
		// handler.postDelayed.
		slideRunnable.run();
		
		
			}
	
	
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Removing the pending run stops the pager from moving while the screen is not in front.
		handler.removeCallbacks(slideRunnable);
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		handler.removeCallbacks(slideRunnable);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The sliding goes on from the banner shown whenever the screen is in front again.
		handler.removeCallbacks(slideRunnable);
		currentIndex = viewPager.getCurrentItem();
		// Right after onCreate this restarts the first banner's timer, because the run onCreate
		// posted was just removed.
		slideRunnable.run();
	}

	public class BannerButtonListener implements View.OnClickListener {
		public BannerButtonListener(Activity_Banner activity) {
		}

		@Override
		public void onClick(View v) {
			// The loop is stopped before leaving, and finish keeps Back from returning to this
			// screen.
			handler.removeCallbacks(slideRunnable);
			startActivity(new Intent(Activity_Banner.this, SelectJourneyActivity.class));
			finish();
		}
	}

	/** Shows the next banner, then comes back after that banner's duration in seconds. */
	public class BannerRunnable implements Runnable {
		public BannerRunnable(Activity_Banner activity) {
		}

		@Override
		public void run() {
			bannerCount = banners.size();
			// With no banners nothing is posted, so the loop never starts.
			if (bannerCount > 0) {
				viewPager.setCurrentItem(currentIndex);
				// Durations are seconds. For two banners with durations "3" and "5", page 0 shows
				// for 3 seconds, then page 1 for 5, then page 0 again.
				int duration = Integer.parseInt(banners.get(currentIndex).duration);
				currentIndex = (currentIndex + 1) % bannerCount;
				handler.postDelayed(this, duration * 1000);
			}
		}
	}
	
	
	
		
	
}
