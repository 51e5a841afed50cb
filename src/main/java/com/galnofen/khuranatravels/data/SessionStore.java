/*
 * Wraps one private SharedPreferences file that holds the session as separate keys. Each getter
 * reads one key and returns a fixed default when it was never written, 0, false or "", or 1 for
 * the company id, so a fresh install reads as signed out with no search. Each setter takes a new
 * editor and applies it, which updates the in-memory value at once and writes the file in the
 * background. Some keys are written by more than one method, such as logged_in and the server
 * version fields, so whichever call runs last decides the stored value.
 */
package com.galnofen.khuranatravels.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's saved session: the signed-in user, the server's version record and Activity flags,
 * the search being booked and the settings that screens share. Some screens create it before
 * they have a base context, so the preferences are opened on first use.
 */
public class SessionStore {

    /**
     * Changing this name starts every install on an empty file, since existing values stay under
     * the old name.
     */
    private static final String PREFS = "KhuranaTravelsSession";
    /** Seventeen enabled entries, until the first version check saves the server's list. */
    private static final String ALL_ENABLED = "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1";

    private final Context context;
    /**
     * Null until prefs() first runs, then reused for every read and edit.
     */
    private SharedPreferences preferences;

    public SessionStore(Context context) {
        this.context = context;
    }

    /**
     * Any read or write is the first use, so by then the context must be able to return
     * preferences.
     */
    private SharedPreferences prefs() {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Each call starts a fresh editor, so puts meant to land together must be chained on one
     * returned editor before apply.
     */
    private SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    // ---- the signed-in user ----

    public int getUserId() {
        return prefs().getInt("user_id", 0);
    }

    public void setUserId(int userId) {
        edit().putInt("user_id", userId).apply();
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        // Writes the same logged_in key as setLoginDetails.
        edit().putBoolean("logged_in", loggedIn).apply();
    }

    public void setLoginDetails(boolean loggedIn, String name, String mobile, String email) {
        // One editor, so the flag and the three profile fields are applied together.
        edit().putBoolean("logged_in", loggedIn).putString("user_name", name)
                .putString("user_mobile", mobile).putString("user_email", email).apply();
    }

    public String getUserName() {
        return prefs().getString("user_name", "");
    }

    public String getMobile() {
        return prefs().getString("user_mobile", "");
    }

    public String getEmail() {
        return prefs().getString("user_email", "");
    }

    public void savePassword(String password) {
        edit().putString("password", password).apply();
    }

    public int getLoginState() {
        // Reads the key that setAutoLogin writes: 1 when on, 0 when off or never set.
        return prefs().getInt("auto_login", 0);
    }

    public void setAutoLogin(boolean autoLogin) {
        edit().putInt("auto_login", autoLogin ? 1 : 0).apply();
    }

    public int getUserType() {
        return prefs().getInt("user_type", 0);
    }

    // ---- contact details of the last booking ----

    public void saveContactDetails(boolean hasPrevious, String name, String phone, String email) {
        edit().putBoolean("previous_contact", hasPrevious).putString("previous_name", name)
                .putString("previous_mobile", phone).putString("previous_email", email).apply();
    }

    public boolean hasPreviousContact() {
        return prefs().getBoolean("previous_contact", false);
    }

    public String getPreviousName() {
        return prefs().getString("previous_name", "");
    }

    public String getPreviousMobileNo() {
        return prefs().getString("previous_mobile", "");
    }

    public String getPreviousEmail() {
        return prefs().getString("previous_email", "");
    }

    // ---- the server's version record ----

    /** The version check's 17 Activity flags, joined by commas. */
    public void setActivityFlags(String... flags) {
        // Joined with commas without checking how many flags were passed; getActivityFlags returns
        // the string as stored.
        edit().putString("activity_flags", String.join(",", flags)).apply();
    }

    /**
     * The one Activity list: the menu permissions, and the settings that screens read by index
     * ("0" turns the entry off).
     */
    public String getActivityFlags() {
        return prefs().getString("activity_flags", ALL_ENABLED);
    }

    public void setAppVersionInfo(int serverVersionCode, int latestVersionCode, int downloadType) {
        // Shares server_version_code and download_type with saveVersionInfo; whichever of the two
        // runs later overwrites them.
        edit().putInt("server_version_code", serverVersionCode)
                .putInt("latest_version_code", latestVersionCode)
                .putInt("download_type", downloadType).apply();
    }

    public void saveVersionInfo(int serverVersionCode, int downloadType, int isSurcharge) {
        edit().putInt("server_version_code", serverVersionCode)
                .putInt("download_type", downloadType).putInt("surcharge", isSurcharge).apply();
    }

    public void saveUpdateInfo(int isDisplay, String whatsNew, int isUploading,
            String uploadingMessage) {
        edit().putInt("display_whats_new", isDisplay).putString("whats_new", whatsNew)
                .putInt("uploading", isUploading).putString("uploading_message", uploadingMessage)
                .apply();
    }

    /** The installed app's version. */
    public void saveAppVersion(int versionCode, String versionName) {
        // Stored under keys separate from server_version_code and latest_version_code.
        edit().putInt("app_version_code", versionCode).putString("app_version_name", versionName)
                .apply();
    }

    public void setStartupFlag(boolean startup) {
        edit().putBoolean("startup", startup).apply();
    }

    public void setState(int state) {
        edit().putInt("state", state).apply();
    }

    public int getCompanyId() {
        // Defaults to 1 rather than 0 when never written.
        return prefs().getInt("company_id", 1);
    }

    public String getSupportEmails() {
        return prefs().getString("support_emails", "");
    }

    public String getLastUpdateDate() {
        return prefs().getString("contacts_update_date", "");
    }

    public String getFcmToken() {
        return prefs().getString("fcm_token", "");
    }

    public void saveToken(String token) {
        edit().putString("fcm_token", token).apply();
    }

    // ---- the home screen ----

    public int getOnwardFlag() {
        return prefs().getInt("onward_flag", 0);
    }

    public int getReturnFlag() {
        return prefs().getInt("return_flag", 0);
    }

    public String getOnwardMessage() {
        return prefs().getString("onward_message", "");
    }

    public String getReturnMessage() {
        return prefs().getString("return_message", "");
    }

    public boolean isDiscountDismissed() {
        return prefs().getBoolean("discount_dismissed", false);
    }

    public void setDiscountDismissed(boolean dismissed) {
        edit().putBoolean("discount_dismissed", dismissed).apply();
    }

    // ---- the search being booked ----

    public void setSearch(int fromCityId, String fromCityName, int toCityId, String toCityName) {
        edit().putInt("from_city_id", fromCityId).putString("from_city_name", fromCityName)
                .putInt("to_city_id", toCityId).putString("to_city_name", toCityName).apply();
    }

    public int getFromCityId() {
        return prefs().getInt("from_city_id", 0);
    }

    public String getFromCityName() {
        return prefs().getString("from_city_name", "");
    }

    public int getToCityId() {
        return prefs().getInt("to_city_id", 0);
    }

    public String getToCityName() {
        return prefs().getString("to_city_name", "");
    }

    /** dd-MM-yyyy */
    public String getJourneyDate() {
        return prefs().getString("journey_date", "");
    }

    public void setJourneyDate(String date) {
        edit().putString("journey_date", date).apply();
    }

    /** dd-MM-yyyy, "" on a one-way trip. */
    public String getReturnDate() {
        return prefs().getString("return_date", "");
    }

    public void setReturnDate(String date) {
        edit().putString("return_date", date).apply();
    }

    public String getJourneyDay() {
        // Worked out from the stored journey date on each call; the weekday itself is never
        // stored.
        return dayOf(getJourneyDate());
    }

    public String getReturnJourneyDay() {
        return dayOf(getReturnDate());
    }

    private static String dayOf(String date) {
        try {
            // Parses with the dd-MM-yyyy pattern and formats the full weekday name in the device's
            // language; parsing is lenient, so an out-of-range day rolls into the next month,
            // while an empty or unparseable date ends in the catch and gives "".
            return new SimpleDateFormat("EEEE", Locale.getDefault())
                    .format(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(date));
        } catch (Exception e) {
            return "";
        }
    }

    /** 1: a round trip's onward leg, 2: its return leg, anything else: one way. */
    public int getTripType() {
        // The default 0 reads as one way until setTripType stores 1 or 2.
        return prefs().getInt("trip_type", 0);
    }

    public void setTripType(int tripType) {
        edit().putInt("trip_type", tripType).apply();
    }

    public int getJourneyTypeCode() {
        return prefs().getInt("journey_type_code", 0);
    }

    /** The onward route picked from the route list. */
    public int getRouteId() {
        return prefs().getInt("route_id", 0);
    }

    public void setRouteId(int routeId) {
        edit().putInt("route_id", routeId).apply();
    }

    public int getTripCount() {
        return prefs().getInt("trip_count", 0);
    }

    public String getBusType() {
        return prefs().getString("bus_type", "");
    }

    public String getTicketUrl() {
        return prefs().getString("ticket_url", "");
    }

    public void setTicketUrl(String url) {
        edit().putString("ticket_url", url).apply();
    }
}
