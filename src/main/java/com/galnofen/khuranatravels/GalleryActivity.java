/*
 * Downloads the splash-screen list from the web service, keeps the entries marked as gallery
 * images, and shows them in a ViewPager that advances on its own. onCreate shows a progress dialog
 * and starts LoadSplashScreensTask with today's date and the screen size. Its onPostExecute parses
 * the items and the status, then takes one of three paths. With Status 0 it shows the server
 * message, with items it builds the BannerPagerAdapter and starts slideTimer, and otherwise it
 * shows a no-data alert. currentPage is shared by the page-change listener and the auto-slide
 * runnable, and slideTimer is cancelled in onDestroy.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.Banner;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GalleryActivity extends BaseActivity {
	BannerPagerAdapter galleryAdapter;
	List<Banner> galleryItems;
	private ProgressDialog progressDialog;
	ViewPager pager;
	RequestBuilder requestBuilder = new RequestBuilder();

	SessionStore sessionManager;

	Timer slideTimer;
	private int userId;
	private String status;
	private String statusMessage;
	WebService webService = new WebService();

	@Override
	public void parseStatus(String xmlResult, String tag) {
		Document document = this.webService.parseXml(xmlResult);
		NodeList listNode = document.getElementsByTagName(tag);

		if (listNode.getLength() > 0) {
			for (int i = 0; i <= listNode.getLength(); i++) {
				Element element = (Element) listNode.item(i);
				if (element != null) {
					try {
						this.status = element.getElementsByTagName("Status")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						this.statusMessage = element
								.getElementsByTagName("StatusMessage").item(0)
								.getTextContent();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Creates one Banner per matching element and fills each field in a separate try, so a missing
	 * child leaves only that field as the new Banner holds it. Matching banners are appended to
	 * galleryItems without clearing it first.
	 */
	public void parseGalleryItems(String xmlResult, String tag) {
		Document document = this.webService.parseXml(xmlResult);
		NodeList listNode = document.getElementsByTagName(tag);

		if (listNode.getLength() > 0) {
			for (int i = 0; i <= listNode.getLength(); i++) {
				Element element = (Element) listNode.item(i);

				Banner bannerItem = new Banner();
				if (element != null) {
					try {
						bannerItem.id = element.getElementsByTagName("id")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						bannerItem.type = element.getElementsByTagName("Type")
								.item(0).getTextContent();
					} catch (Exception e) {
					}
					try {
						bannerItem.details = element
								.getElementsByTagName("Details").item(0)
								.getTextContent();
					} catch (Exception e) {
					}
					// Dates arrive as yyyy-MM-ddTHH:mm:ss with an RFC 822 offset such as +0530 and
					// are replaced by their epoch milliseconds as decimal text. The raw text is
					// assigned before parsing, so a value that fails to parse keeps its original
					// form.
					try {
						bannerItem.startDate = element
								.getElementsByTagName("StartDate").item(0)
								.getTextContent();
						SimpleDateFormat simpledateformat = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
						java.util.Date date = simpledateformat
								.parse(bannerItem.startDate);
						bannerItem.startDate = String.valueOf(date.getTime());
					} catch (Exception e) {
					}
					try {
						bannerItem.endDate = element.getElementsByTagName(
								"EndDate").item(0).getTextContent();

						SimpleDateFormat simpledateformat = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
						java.util.Date date = simpledateformat
								.parse(bannerItem.endDate);
						bannerItem.endDate = String.valueOf(date.getTime());
					} catch (Exception e) {
					}
					try {
						// An empty or "0" duration becomes "5". When the Duration element itself
						// is absent, item(0) throws before the check and duration keeps its
						// previous value.
						bannerItem.duration = element.getElementsByTagName(
								"Duration").item(0).getTextContent();
						if (bannerItem.duration == null
								|| bannerItem.duration.equals("")
								|| bannerItem.duration.equals("0")) {
							bannerItem.duration = "5";
						}
					} catch (Exception e) {
					}

					// only entries of type "3" belong to the gallery
					if (bannerItem.id.trim() != null
							&& bannerItem.id.trim().length() > 0
							&& bannerItem.type.trim() != null
							&& bannerItem.type.trim().equals("3")) {
						this.galleryItems.add(bannerItem);
					}

				}
			}
		}
	}

	int screenHeight, screenWidth;
	/**
	 * Index of the page on screen. It is written by GalleryPageChangeListener on swipes and by
	 * AutoSlideRunnable, so auto-advance continues from the page the user last reached.
	 */
	int currentPage = 0;

	@SuppressLint("InlinedApi")
	@Override
	public void onBackPressed() {
		finish();
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The auto-slide timer runs on its own thread until it is cancelled.
		if (slideTimer != null) {
			slideTimer.cancel();
		}
	}

	String activityName = "Gallary Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		// Replaces the process-wide default handler with a CrashReporter tagged with this
		// activity's name.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				activityName));

		ImageButton backbutton = (ImageButton) findViewById(R.id.ib_menuButton);
		backbutton.setImageResource(R.drawable.ic_action_back);
		backbutton.setOnClickListener(new GalleryBackClickListener(this));
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_Base);
		txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));
		txtTitle.setText("Gallery");

		this.sessionManager = new SessionStore(this);
		pager = (ViewPager) findViewById(R.id.pager);
		galleryItems = new ArrayList<Banner>();
		Locale locale = Locale.getDefault();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);

		// Today's date in yyyy-MM-dd, formatted in the default locale, is sent with the user id
		// and the pixel size of the default display.
		String loadDate = sdf.format(new java.util.Date());
		userId = this.sessionManager.getUserId();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		try {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setMessage(getString(R.string.loading));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		} catch (Exception e) {
		}

		// executeOnExecutor exists from API 11; older releases call execute with the same
		// arguments.
		if (android.os.Build.VERSION.SDK_INT >= 11)
			new LoadSplashScreensTask("ApplicationSplashScreenList")
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {
									"ApplicationSplashScreenList",
									this.requestBuilder.buildSplashScreenList(userId, loadDate,
											screenHeight, screenWidth) });
		else
			new LoadSplashScreensTask("ApplicationSplashScreenList")
					.execute(new String[] {
							"ApplicationSplashScreenList",
							this.requestBuilder.buildSplashScreenList(userId, loadDate,
									screenHeight, screenWidth) });
		pager.addOnPageChangeListener(new GalleryPageChangeListener(this));
	}

	public class LoadSplashScreensTask extends AsyncTask<String, Void, String> {
		String taskName;

		public LoadSplashScreensTask(String taskName) {
			this.taskName = taskName;
		}

		@Override
		protected String doInBackground(String[] urls) {
			return GalleryActivity.this.webService.callService(urls[0], urls[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply closes the progress dialog and opens InternetErrorActivity without a
			// caller extra, leaving this screen underneath.
			if (result.equals("")) {
				if (GalleryActivity.this.progressDialog != null
						&& GalleryActivity.this.progressDialog.isShowing())
					try {
						GalleryActivity.this.progressDialog.dismiss();
					} catch (Exception e) {
					}
				Intent intent = new Intent(GalleryActivity.this,
						InternetErrorActivity.class);
				GalleryActivity.this.startActivity(intent);
			} else {
				if (taskName.equals("ApplicationSplashScreenList")) {
					if ((GalleryActivity.this.progressDialog != null)
							&& (GalleryActivity.this.progressDialog
									.isShowing())) {
						try {
							GalleryActivity.this.progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
					// Items are parsed before the status. Status is compared with "0" ignoring
					// case, and any other value, including none at all, moves on to the item
					// check.
					GalleryActivity.this.parseGalleryItems(result,
							"SplashScreenList");
					GalleryActivity.this.parseStatus(result, "StatusMessage");
					// A status of 0 takes precedence, so the alert is shown even when items were
					// parsed; its OK button closes this screen.
					if ("0".equalsIgnoreCase(GalleryActivity.this.status)) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								GalleryActivity.this);

						alertDialogBuilder
								.setMessage(
										GalleryActivity.this.statusMessage)
								.setTitle(
										GalleryActivity.this
												.getString(R.string.alert))
								.setCancelable(false)
								.setPositiveButton("OK",
										new GalleryAlertOkListener(this));

						alertDialogBuilder.create().show();
					} else if ((GalleryActivity.this.galleryItems != null)
							&& (GalleryActivity.this.galleryItems.size() > 0)) {
						GalleryActivity.this.galleryAdapter = new BannerPagerAdapter(
								GalleryActivity.this,
								GalleryActivity.this.galleryItems);
						GalleryActivity.this.pager
								.setAdapter(GalleryActivity.this.galleryAdapter);
						Banner banneritemPage = new Banner();
						for (int i = 0; i < GalleryActivity.this.galleryItems
								.size(); i++) {
							banneritemPage = GalleryActivity.this.galleryItems
									.get(i);
						}

						try {
							// The Handler is created in onPostExecute on the main thread, so
							// runnables posted to it from the Timer's own thread run on the main
							// thread, where the ViewPager may be changed.
							final Handler localHandler = new Handler();
							Runnable localRunnable = new AutoSlideRunnable(
									this);

							// first run after 500 ms, then every 5 seconds
							GalleryActivity.this.slideTimer = new Timer();
							GalleryActivity.this.slideTimer.schedule(
									new AutoSlideTimerTask(this, localHandler,
											localRunnable), 500L, 5000L);
						} catch (Exception e) {
						}

					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								GalleryActivity.this);

						alertDialogBuilder
								.setMessage("Data Not Found.")
								.setTitle("Alert!!..")
								.setCancelable(false)
								.setPositiveButton("OK",
										new NoDataAlertOkListener(this));

						alertDialogBuilder.create().show();
					}
				}
			}
		}
	}

	public class GalleryBackClickListener extends BackClickListener {
		public GalleryBackClickListener(GalleryActivity activity) {
			super(activity);
		}
	}

	public class GalleryPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		public GalleryPageChangeListener(GalleryActivity activity) {
		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	}

	/**
	 * Advances currentPage by one and wraps after the last item; with 3 items it goes 0, 1, 2, 0.
	 * The timer that triggers this starts only when galleryItems has entries, so the modulo never
	 * divides by zero.
	 */
	public class AutoSlideRunnable implements Runnable {
		public AutoSlideRunnable(LoadSplashScreensTask task) {
		}

		@Override
		public void run() {
			currentPage = (currentPage + 1) % galleryItems.size();
			pager.setCurrentItem(currentPage, true);
		}
	}

	/**
	 * Runs on the Timer's background thread and does no view work itself; it only posts the
	 * runnable to the main-thread Handler.
	 */
	public class AutoSlideTimerTask extends TimerTask {
		Handler handler;
		Runnable runnable;

		public AutoSlideTimerTask(LoadSplashScreensTask task, Handler handler, Runnable runnable) {
			this.handler = handler;
			this.runnable = runnable;
		}

		@Override
		public void run() {
			handler.post(runnable);
		}
	}

	/**
	 * Closes the dialog and then finishes the activity, leaving the gallery.
	 */
	public class GalleryAlertOkListener implements DialogInterface.OnClickListener {
		public GalleryAlertOkListener(LoadSplashScreensTask task) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	}

	/**
	 * Same behaviour as GalleryAlertOkListener, used for the no-data alert.
	 */
	public class NoDataAlertOkListener extends GalleryAlertOkListener {
		public NoDataAlertOkListener(LoadSplashScreensTask task) {
			super(task);
		}
	}
}
