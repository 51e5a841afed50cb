/*
 * Shows the company's About Us text in a WebView that is added in code to a layout container.
 * onCreate sets up the back button and title, shows a progress dialog and starts FetchAboutTask
 * with the "GetCompanyAboutus" request built from the stored company id. The task calls the web
 * service off the main thread. When the result is empty, onPostExecute opens
 * InternetErrorActivity. Otherwise it passes the XML to extractAboutUs, which stores the text in
 * the shared aboutUs field, and the WebView then loads that field as HTML.
 */
package com.galnofen.khuranatravels;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AboutUsActivity extends BaseActivity {

	private ProgressDialog dialog;
	private WebView webView;
	private int companyId;
	SessionStore settings;
	BaseActivity baseHelper = new BaseActivity();
	private String _tag = "AboutUsActivity";
	RequestBuilder requestBuilder = new RequestBuilder();
	WebService wsClient = new WebService();
	String[] settingValues;	

	@SuppressLint("InlinedApi")
	@Override
	public void onBackPressed() {
		// finish comes first, so the slide animation set next applies to this closing screen; any
		// error from the animation call is ignored.
		finish();
		try {
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);  
		// The crash reporter becomes the handler for uncaught exceptions on every thread of the
		// process, not only on this screen.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,_tag));
		
		ImageButton menuButton=(ImageButton) findViewById(R.id.ib_menuButton);
		menuButton.setImageResource(R.drawable.ic_action_back);	
		menuButton.setOnClickListener(new BackClickListener(this));
		
        TextView txtTitle=(TextView)findViewById(R.id.txtTitle_Base);
        txtTitle.setText(getString(R.string.about_us));
        txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));	
        
        // The WebView is built in code rather than in the layout; alpha 0.8 lets the background
        // show through a little.
        webView = new WebView(this);           
        webView.setBackgroundColor(Color.WHITE);             
	    webView.setAlpha(0.8f);      
        ((LinearLayout)findViewById(R.id.tv_AboutUs)).addView(webView);
		
		settings = new SessionStore(this);		
		companyId = settings.getCompanyId();
		settingValues = settings.getActivityFlags().split(",");
		try{ 																			
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading));
			// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}catch(Exception e){
		}
		
		
		String requestType = "GetCompanyAboutus";
		String reqTypeWebService  = requestType;
		String paramsValue = requestBuilder.aboutUsParams(companyId);
		
		// From API 11, plain execute runs tasks one at a time on a shared serial executor, so the
		// thread pool executor lets this request run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			FetchAboutTask getwebservice = new FetchAboutTask(requestType);
			getwebservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reqTypeWebService,paramsValue);
			
		}else {
			FetchAboutTask getwebservice = new FetchAboutTask(requestType);
			getwebservice.execute(reqTypeWebService,paramsValue);
		}
	}	
  
	
	/**
	 * aboutUs stays empty when no node carries an Aboutus child, and then nothing is loaded into
	 * the WebView.
	 */
	private String aboutUs="";
	public class FetchAboutTask extends AsyncTask<String, Void, String> {
		String reqType = "";

		public FetchAboutTask(String requestType) {
			reqType = requestType;
		}
	
		@Override
		protected String doInBackground(String... uri) {			
			// reqType is replaced by uri[0], which onCreate passes as the same request type
			// string.
			reqType = uri[0];
			return wsClient.callService(uri[0],uri[1]);
		}

		@Override
		protected void onPostExecute(String result) {		
			 // An empty string from callService is treated as a failed call, and the error screen
			 // is told this activity is the caller.
			 if(result.equals("")){
				 if (dialog != null && dialog.isShowing())
			      {
				      try{
						dialog.dismiss();
					}catch(Exception e){
					}
			     }			
				
				    Intent webserviceIntent = new Intent(AboutUsActivity.this, InternetErrorActivity.class);
					webserviceIntent.putExtra("caller","AboutUsActivity");
			     	startActivity(webserviceIntent);
			     }else{
			     // Only the "GetCompanyAboutus" type is handled; the dialog is dismissed before
			     // parsing so it is gone even if no text is found.
			     if(reqType.equals("GetCompanyAboutus")){		
			    	 if (dialog != null && dialog.isShowing())
					      {
						      try{
								dialog.dismiss();
							}catch(Exception e){
							}
					     }
			    	extractAboutUs(result,"CompanyAboutus");	
					if(aboutUs != null && aboutUs.length() > 0){
						webView.setVerticalScrollBarEnabled(true);
						webView.loadData(aboutUs, "text/html", "utf-8");
					}
			     }
			 }
		}
	}
	
		
		
		
	   // Reads the "Aboutus" text of the given service node into aboutUs
	   public void extractAboutUs(String result, String ServiceType) {
		   Document document = wsClient.parseXml(result);
			NodeList nodes = document.getElementsByTagName(ServiceType);
			if (nodes.getLength() > 0) {				
				// The loop runs one index past the end; item() returns null there and the null
				// check skips it. Each node with an Aboutus child overwrites aboutUs, so the last
				// one wins, and a node without that child throws and is skipped.
				for (int i = 0; i <= nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					if (e != null) {
						try {
							
							aboutUs = e.getElementsByTagName("Aboutus").item(0).getTextContent();
							
						} catch (Exception ex) {
							
						}						
					}
				}
				
			}
		}
		
}
