/*
 * Shows branch contact details: a spinner of branch cities, a customer-care block for head
 * offices, and HTML details for the selected city. With a network, onCreate sends a
 * "ContactDetailsList" request carrying the company id and the stored last-update date. The
 * response is parsed into parallel per-branch arrays and into contactList. Active head offices are
 * then shown, contactList is written to the database, and the spinner is filled from the
 * database's branch cities. Without a network, or when the response is empty, the spinner is
 * filled from the database alone. BranchSelectListener builds the selected city's details from the
 * parsed arrays first, then from database rows.
 */
package com.galnofen.khuranatravels;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.khuranatravels.activitybase.BaseActivity;
import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.data.SessionStore;
import com.galnofen.khuranatravels.model.ContactItem;
import com.galnofen.khuranatravels.more.ActivityHelper;
import com.galnofen.khuranatravels.more.CrashReporter;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Activity_ContactUs extends BaseActivity {
	
	/**
	 * statusText shows "please wait" while loading and later holds the selected branch's details;
	 * customerCareText holds the head-office block.
	 */
	TextView statusText, contactTitle,customerCareText; 
	ArrayAdapter<String> cityAdapter; 	
	String[] branchOfficeNames, contactNumbers, emailIds, addresses, stateNames, cityAreaNames;
	Spinner branchSpinner; 
	List<ContactItem> contactList;
	private ActivityHelper networkChecker;
	DatabaseHelper database;
	private int companyId;
	WebService soapClient = new WebService();
	RequestBuilder requestBuilder = new RequestBuilder();
	String[] settingValues;	
	List<Object> pendingItems;
	ContactItem selectedContact;
	SessionStore settings;
	/**
	 * These arrays are parallel: index i in each one describes the i-th node of the response, so
	 * they must always be sized and filled together.
	 */
	private String[] cityNames, cityAreaNamesList, addressList,stateNameList,contactNumberList,
	emailIdList;
	private int[] headOfficeFlags,contactIds, activeFlags;
	String[] cityList; 
	/**
	 * addressHtml collects one HTML block per active head office, with blocks separated by a line
	 * break.
	 */
	String addressHtml="";

 
	@Override
	public void onBackPressed() {
		finish();
		try{
			overridePendingTransition(R.anim.slide_right, R.anim.slide_left);	
		}catch(Exception e){
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus); 
		
		contactTitle = (TextView)findViewById(R.id.tv_contact_Us);
		customerCareText = (TextView)findViewById(R.id.txtCustomerCare);
		statusText = (TextView)findViewById(R.id.tv_contactUs_detail);
		branchSpinner = (Spinner)findViewById(R.id.sp_contact_Us);
		
		
		networkChecker = new ActivityHelper(this);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,"ConrtactUs Activity"));

		ImageButton menuButton=(ImageButton) findViewById(R.id.ib_menuButton);
		menuButton.setImageResource(R.drawable.ic_action_back);	
		menuButton.setOnClickListener(new ContactBackListener(this));

		TextView txtTitle=(TextView)findViewById(R.id.txtTitle_Base);
		txtTitle.setText(R.string.contactUsTitle);
		txtTitle.setBackgroundColor(getResources().getColor(R.color.dateColor));	

		settings = new SessionStore(this);
		settingValues = settings.getActivityFlags().split(",");
		database = new DatabaseHelper(this);

		// The stored date is year-first with dashes; the request wants it day-first with dashes,
		// so it is parsed with one format and printed with the other.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() );
		SimpleDateFormat requestFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault() );	

		contactList = new ArrayList<ContactItem>();
		pendingItems = new ArrayList<Object>();

		companyId = settings.getCompanyId();   

		statusText.setText(R.string.PleaseWait);
		statusText.setVisibility(View.VISIBLE);

		if(networkChecker.isNetworkAvailable()){	
			String lastUpdated = settings.getLastUpdateDate();  
			// newDate stays null if the stored date cannot be parsed, and becomes a single space
			// when no date is stored.
			String newDate = null;
			if(lastUpdated != null && !lastUpdated.equals("")){
				Date convertedDate;
				try {
					convertedDate = formatter.parse(lastUpdated);
					newDate = requestFormatter.format(convertedDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}else{
				newDate = " ";
			}
			String requestType = "ContactDetailsList";

			String reqTypeWebService = requestType;
			String paramsValue  = requestBuilder.contactDetailsParams(companyId, newDate);

			if (Build.VERSION.SDK_INT >= 11) {
				FetchContactsTask getwebservice = new FetchContactsTask(requestType);
				getwebservice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,reqTypeWebService,paramsValue);
			}else {
				FetchContactsTask getwebservice = new FetchContactsTask(requestType);
				getwebservice.execute(reqTypeWebService,paramsValue);
			} 					
		}else{
			statusText.setText("");
		
			// Offline path: the cities come only from the local database.
			Cursor c =database.getBranchCities();

			// The array has one extra slot because index 0 holds the prompt text; cursor rows fill
			// indexes 1 to count.
			cityList = new String[c.getCount()+1];
			cityList[0] = getString(R.string.SelectBranchCity);		
			if(c.getCount()>0){	
				if (c.moveToFirst()) {
					int i=1;
					do {
						cityList[i] = c.getString(c.getColumnIndex("City_Name"));				
						i++;
					} while (c.moveToNext());
				}
			}
			c.close();
			database.close();
			cityAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, cityList);				
			cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);			
			branchSpinner.setAdapter(cityAdapter);
		}
		// The listener is set on both paths, so selecting a city works with or without the
		// network.
		branchSpinner.setOnItemSelectedListener(new BranchSelectListener(this));
	}

	public class FetchContactsTask extends AsyncTask<String, Void, String> {
		String reqType = "";
		public FetchContactsTask(String requestType) {
			reqType = requestType;
		}	

		@Override
		protected String doInBackground(String... uri) {
			return soapClient.callService(uri[0], uri[1]);
		}

		@Override
		protected void onPostExecute(final String result) {
			// A null or empty response falls back to the cached cities, the same way as the
			// offline path.
			if (result == null || result.length()<=0 || result.equals("")) {
				statusText.setText("");
				Cursor c =database.getBranchCities();

				cityList = new String[c.getCount()+1];
				cityList[0] = getString(R.string.SelectBranchCity);
				if(c.getCount()>0){	
					if (c.moveToFirst()) {
						int i=1;
						do {
							cityList[i] = c.getString(c.getColumnIndex("City_Name"));				
							i++;
						} while (c.moveToNext());
					}
				}
				c.close();
				database.close();
				cityAdapter = new ArrayAdapter<String>(Activity_ContactUs.this,R.layout.spinner_item, cityList);				
				cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);
				branchSpinner.setAdapter(cityAdapter);			
			} else {
				if (reqType.equals("ContactDetailsList")) {					
					statusText.setText("");
					// parseContactDetails must run first, since it allocates the arrays the
					// customer-care loop below reads. parseStatus then appends one status-only
					// item per StatusMessage node to contactList.
					parseContactDetails(result, "ContactDetailsList");
					parseStatus(result, "StatusMessage");
					
					///// Set Contact Details for Customer Care
					if(contactIds != null && contactIds.length > 0){
						for(int addex =0;addex < contactIds.length;addex++){
							// Only rows flagged both head office and active go into customer care;
							// a flag that failed to parse stays 0 and excludes the row.
							if(headOfficeFlags[addex] == 1 && activeFlags[addex] == 1){
								if(!addressHtml.equals("")){
									addressHtml = addressHtml + "<br/>";
								}
								// Encoded "&lt;" is turned back into "<", so tags inside the
								// fields are rendered by Html.fromHtml.
								addressHtml = addressHtml + cityAreaNamesList[addex].replaceAll("&lt;", "<") + "<br/>" + 
										cityNames[addex].replaceAll("&lt;", "<")+"<br/>"+
										addressList[addex].replaceAll("&lt;", "<")+"<br/>"+
										stateNameList[addex].replaceAll("&lt;", "<")+"<br/>"+
										contactNumberList[addex].replaceAll("&lt;", "<")+"<br>"+
										"" + emailIdList[addex].replaceAll("&lt;", "<");
							}
						}	
						// Html.fromHtml renders the br tags as line breaks in the TextView.
						customerCareText.setText(Html.fromHtml("<body>"+"<p>"+
								"\n" + addressHtml + "\n"+"</p>"+"</body>"));
						
					}
					
					
					if (contactList !=null && contactList.size()>0) {
						// insertContacts runs between beginContactsUpdate and endContactsUpdate,
						// and the cities are read back only after endContactsUpdate.
						database.beginContactsUpdate();
						database.insertContacts(contactList);					
						database.endContactsUpdate();	
						
						Cursor c =database.getBranchCities();

						cityList = new String[c.getCount()+1];
						// This path uses the sp_branchCity prompt, while the offline and failure
						// paths use SelectBranchCity; in every case position 0 is the prompt.
						cityList[0] = getString(R.string.sp_branchCity);

						// No count check here: on an empty cursor moveToFirst returns false and
						// the array holds only the prompt.
						if (c.moveToFirst()) {
							int i=1;
							do {
								cityList[i] = c.getString(c.getColumnIndex("City_Name"));				
								i++;
							} while (c.moveToNext());
						}
						c.close();
						cityAdapter = new ArrayAdapter<String>(Activity_ContactUs.this,R.layout.feedback_item, cityList);
						cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);					
						branchSpinner.setAdapter(cityAdapter);
						database.close();
					}else{
						// When nothing was added to contactList, the spinner still shows the
						// cities already cached in the database.
						Cursor c =database.getBranchCities();

						cityList = new String[c.getCount()+1];
						cityList[0] = getString(R.string.sp_branchCity);		
						if(c.getCount()>0){	
							if (c.moveToFirst()) {
								int i=1;
								do {
									cityList[i] = c.getString(c.getColumnIndex("City_Name"));				
									i++;
								} while (c.moveToNext());
							}
						}
						c.close();
						cityAdapter = new ArrayAdapter<String>(Activity_ContactUs.this,R.layout.feedback_item, cityList);				
						cityAdapter.setDropDownViewResource(R.layout.autocomplete_items);
								
						
						branchSpinner.setAdapter(cityAdapter);
						database.close();
					}								
				}
			}
		}	
	}

	// Fills the per-branch arrays and adds active, ordered entries to contactList
	public void parseContactDetails(String result ,String serviceType){
		Document document = soapClient.parseXml(result);
		NodeList nodes = document.getElementsByTagName(serviceType);

		// The arrays are reallocated on each call, so they hold only the latest response; with
		// zero nodes they are empty rather than null.
		cityNames = new String[nodes.getLength()];
		cityAreaNamesList = new String[nodes.getLength()];
		addressList = new String[nodes.getLength()];
		stateNameList = new String[nodes.getLength()];
		contactNumberList = new String[nodes.getLength()];
		emailIdList = new String[nodes.getLength()];
		headOfficeFlags = new int[nodes.getLength()];
		contactIds = new int[nodes.getLength()];
		activeFlags = new int[nodes.getLength()];

		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element contact = (Element) nodes.item(i);
				ContactItem contactItem = new ContactItem();			

				if(contact != null){   

					try{	
						// A missing or non-numeric id leaves 0 here. The string arrays fall back
						// to "" instead, so their entries are never null for a non-null node.
						contactIds[i] = Integer.parseInt(contact.getElementsByTagName("id").item(0).getTextContent());
					}catch (Exception e) {
					}

					try{	
						cityNames[i]  = contact.getElementsByTagName("CityName").item(0).getTextContent();
					}catch (Exception e) {
						cityNames[i] = "";
					}
					try{	
						cityAreaNamesList[i]  = contact.getElementsByTagName("CityAreaName").item(0).getTextContent();
					}catch (Exception e) {
						cityAreaNamesList[i] = "";
					}

					try{	
						addressList[i]  = contact.getElementsByTagName("Address").item(0).getTextContent();
					}catch (Exception e) {
						addressList[i] = "";
					}

					try{	
						stateNameList[i]  = contact.getElementsByTagName("StateName").item(0).getTextContent();
					}catch (Exception e) {
						stateNameList[i] = "";
					}
					try{	
						contactNumberList[i]  = contact.getElementsByTagName("ContactNumber").item(0).getTextContent();
					}catch (Exception e) {
						contactNumberList[i] = "";
					}

					try{	
						emailIdList[i]  = contact.getElementsByTagName("EmailID").item(0).getTextContent();
					}catch (Exception e) {
						emailIdList[i] = "";
					}
					
					try{	
						headOfficeFlags[i] = Integer.parseInt(contact.getElementsByTagName("IsHoOffice").item(0).getTextContent());
					}catch (Exception e) {
					}
					
					try{	
						activeFlags[i] = Integer.parseInt(contact.getElementsByTagName("IsActive").item(0).getTextContent());
					}catch (Exception e) {
					}
				

					try{	
						contactItem.id = contact.getElementsByTagName("id").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.orderBy = contact.getElementsByTagName("OrderBy").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.status = contact.getElementsByTagName("Status").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.cityName =contact.getElementsByTagName("CityName").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.cityAreaName = contact.getElementsByTagName("CityAreaName").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.address =contact.getElementsByTagName("Address").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.stateName = contact.getElementsByTagName("StateName").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.contactNumber = contact.getElementsByTagName("ContactNumber").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.emailId =contact.getElementsByTagName("EmailID").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.isActive = contact.getElementsByTagName("IsActive").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.createDate = contact.getElementsByTagName("CreateDate").item(0).getTextContent();
					}catch (Exception e) {
					}
					
					try{	
						contactItem.modifyDate = contact.getElementsByTagName("ModifyDate").item(0).getTextContent();
					}catch (Exception e) {
					}


					// Only items with a non-empty OrderBy and IsActive equal to "1" are kept for
					// the database.
					if(contactItem.orderBy != null && contactItem.orderBy.length() > 0 && contactItem.isActive.equals("1")){ 

						contactList.add(contactItem);
					}
				}
			}
		} 
	}

	@Override
	public void parseStatus(String result ,String serviceType){
		Document document = soapClient.parseXml(result);
		NodeList nodes = document.getElementsByTagName(serviceType);
		
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element contact = (Element) nodes.item(i);
				ContactItem contactItem = new ContactItem();			

				if(contact != null){   

					try{	
						contactItem.status = contact.getElementsByTagName("Status").item(0).getTextContent();
					}catch (Exception e) {
					}
				

					contactList.add(contactItem);
				}
			}
		} 
	}
	
	/**
	 * Reuses BackClickListener unchanged, bound to this activity.
	 */
	public class ContactBackListener extends BackClickListener {
		public ContactBackListener(Activity_ContactUs activity) {
			super(activity);
		}
	}

	public class BranchSelectListener implements AdapterView.OnItemSelectedListener {
		public BranchSelectListener(Activity_ContactUs activity) {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the prompt, so choosing it just clears the details.
			if (position == 0) {
				statusText.setText("");
				return;
			}
			String city = cityList[position];
			String branchHtml = "";
			// cityNames is null until a response has been parsed, as on the offline path, and then
			// only the database lookup below is used.
			if (cityNames != null) {
				for (int i = 0; i < cityNames.length; i++) {
					// The city must match exactly and the branch must be active; each match is
					// appended as its own block.
					if (city.equals(cityNames[i]) && activeFlags[i] == 1) {
						branchHtml = addBranch(branchHtml, cityAreaNamesList[i], cityNames[i],
								addressList[i], stateNameList[i], contactNumberList[i], emailIdList[i]);
					}
				}
			}
			// The database is consulted only when the parsed arrays gave no matching active
			// branch.
			if (branchHtml.equals("")) {
				for (ContactItem item : database.getContactsByCity(city)) {
					branchHtml = addBranch(branchHtml, item.cityAreaName, item.cityName,
							item.address, item.stateName, item.contactNumber, item.emailId);
				}
			}
			statusText.setText(Html.fromHtml("<body>"+"<p>"+"\n" + branchHtml + "\n"+"</p>"+"</body>"));
			statusText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			statusText.setText("");
		}

		/**
		 * Joins the non-empty lines with br tags and appends the block to html, with a blank line
		 * between blocks. For example, "" with lines "A", "", "B" gives "A<br/>B"; calling again
		 * with that result and "C" gives "A<br/>B<br/><br/>C".
		 */
		String addBranch(String html, String... lines) {
			String branch = "";
			for (String line : lines) {
				if (line != null && line.length() > 0) {
					// Null and empty fields are skipped so no blank rows appear, and "&lt;" is
					// decoded so tags inside the fields render.
					branch = branch + (branch.equals("") ? "" : "<br/>") + line.replaceAll("&lt;", "<");
				}
			}
			return html.equals("") ? branch : html + "<br/><br/>" + branch;
		}
	}
}
