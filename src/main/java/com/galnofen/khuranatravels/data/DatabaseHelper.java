/*
 * Keeps the app's local SQLite cache in six tables, all created together in onCreate at schema
 * version 1. The data methods reach the database through db(), run one insert, delete or query per
 * row or call, and map rows to or from the model objects. Most writes are plain inserts, but
 * cities, seat colours and contacts replace a row whose key already exists. Contacts are the one
 * group written inside an explicit transaction, bracketed by beginContactsUpdate and
 * endContactsUpdate, with insertContacts called in between.
 */
package com.galnofen.khuranatravels.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.galnofen.khuranatravels.model.Banner;
import com.galnofen.khuranatravels.model.City;
import com.galnofen.khuranatravels.model.ContactItem;
import com.galnofen.khuranatravels.model.HistoryEntry;
import com.galnofen.khuranatravels.more.ColorScheme;
import com.galnofen.khuranatravels.more.NotificationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's cache: banners, cities, recent searches, seat colours, branch contacts and push
 * notifications. Each method opens the database itself when it is not open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE = "khuranatravels.db";
    /**
     * Used by getImage to wrap decoded bitmaps with the app's resources.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        // Version 1 with no cursor factory; the file is created, and onCreate runs, on the first
        // getWritableDatabase call, not in this constructor.
        super(context, DATABASE, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Banners have no key, so the same id can be stored more than once; type is matched as
        // text by the banner queries.
        db.execSQL("CREATE TABLE banners (id TEXT, type TEXT, details TEXT, start_date TEXT,"
                + " end_date TEXT, duration TEXT)");
        // city_id is the key that saveCities replaces on.
        db.execSQL("CREATE TABLE cities (city_id INTEGER PRIMARY KEY, city_name TEXT,"
                + " order_by INTEGER)");
        // AUTOINCREMENT keeps _id rising, which the history and notification readers rely on for
        // newest-first order.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id TEXT,"
                + " source_name TEXT, destination_id TEXT, destination_name TEXT,"
                + " journey_date TEXT)");
        db.execSQL("CREATE TABLE seat_colors (id INTEGER PRIMARY KEY, available TEXT, booked TEXT,"
                + " ladies TEXT, selected TEXT)");
        // Every contact column is text, including is_active and order_by, so filters compare
        // against the text "1" and sorting casts order_by to a number.
        db.execSQL("CREATE TABLE contacts (id TEXT PRIMARY KEY, City_Name TEXT, city_area_name TEXT,"
                + " address TEXT, state_name TEXT, contact_number TEXT, email_id TEXT,"
                + " is_active TEXT, order_by TEXT, status TEXT, create_date TEXT,"
                + " modify_date TEXT)");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " message TEXT, image TEXT, timestamp TEXT, expiry TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates or opens the database ahead of the first query; every data method would also open it
     * through db() when needed.
     */
    public void open() {
        getWritableDatabase();
    }

    /**
     * getWritableDatabase hands back the helper's cached connection once it is open, so calling it
     * per statement does not reopen the file.
     */
    private SQLiteDatabase db() {
        return getWritableDatabase();
    }

    // ---- banners ----

    public void insertSplashScreens(List<Banner> banners) {
        // Each banner is a separate insert with no duplicate check; saving the same list twice
        // stores every banner twice unless clearSplashScreens runs in between.
        for (Banner banner : banners) {
            ContentValues values = new ContentValues();
            values.put("id", banner.id);
            // Trimmed because the banner queries match the type exactly, so " 1" would never equal
            // "1"; a null type throws here.
            values.put("type", banner.type.trim());
            values.put("details", banner.details);
            values.put("start_date", banner.startDate);
            values.put("end_date", banner.endDate);
            values.put("duration", banner.duration);
            db().insert("banners", null, values);
        }
    }

    public void clearSplashScreens() {
        db().delete("banners", null, null);
    }

    /**
     * Shared by the banner readers: selection filters rows, args fill its placeholders, and rowid
     * order returns banners in the order they were inserted.
     */
    private List<Banner> banners(String selection, String... args) {
        List<Banner> banners = new ArrayList<Banner>();
        Cursor c = db().query("banners", null, selection, args, null, null, "rowid");
        while (c.moveToNext()) {
            Banner banner = new Banner();
            banner.id = c.getString(c.getColumnIndexOrThrow("id"));
            banner.type = c.getString(c.getColumnIndexOrThrow("type"));
            banner.details = c.getString(c.getColumnIndexOrThrow("details"));
            banner.startDate = c.getString(c.getColumnIndexOrThrow("start_date"));
            banner.endDate = c.getString(c.getColumnIndexOrThrow("end_date"));
            banner.duration = c.getString(c.getColumnIndexOrThrow("duration"));
            // label and imageId both copy the id, so every stored banner has a non-empty label and
            // an imageId that getImage can look up.
            banner.label = banner.id;
            banner.imageId = banner.id;
            banners.add(banner);
        }
        c.close();
        return banners;
    }

    /** Type 1: the splash banners. */
    public List<Banner> getBanners() {
        return banners("type = ?", "1");
    }

    /** Type 2: the offers. */
    public List<Banner> getOffers() {
        return banners("type = ?", "2");
    }

    /** The offer popup of the home screen. */
    public List<Banner> getOnwardJourneys() {
        // Returns the same type 2 rows as getOffers.
        return getOffers();
    }

    /** Type 4: the home screen's rotating banner. */
    public List<Banner> getReturnJourneys() {
        return banners("type = ?", "4");
    }

    public List<Banner> getCachedJourneys() {
        // A null selection with no args returns every stored banner of every type.
        return banners(null);
    }

    public Drawable getImage(String imageId) {
        // Looks up by id and uses only the first matching row's details text.
        Cursor c = db().query("banners", new String[]{"details"}, "id = ?", new String[]{imageId},
                null, null, null);
        try {
            // No banner with that id gives null rather than an empty drawable.
            if (!c.moveToFirst()) {
                return null;
            }
            // details holds base64 text; the decoded bytes go to BitmapFactory as one image.
            byte[] png = Base64.decode(c.getString(0), Base64.DEFAULT);
            return new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeByteArray(png, 0, png.length));
        } finally {
            c.close();
        }
    }

    // ---- cities ----

    public void saveCities(List<City> cities) {
        for (City city : cities) {
            ContentValues values = new ContentValues();
            values.put("city_id", city.cityId);
            values.put("city_name", city.cityName);
            values.put("order_by", city.orderBy);
            // Replacing on city_id means a city sent again overwrites its name and order instead
            // of failing; cities absent from the list stay until clearStaleRecords.
            db().insertWithOnConflict("cities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String[] getCityNames() {
        // Sorted by order_by first, with the name breaking ties between cities that share a
        // position.
        Cursor c = db().query("cities", new String[]{"city_name"}, null, null, null, null,
                "order_by, city_name");
        // The array is sized from the row count before reading, so it is filled exactly; with no
        // cached cities it is empty, not null.
        String[] names = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            names[i] = c.getString(0);
        }
        c.close();
        return names;
    }

    /** The cached city list, so the home screen asks the server for the current one. */
    public void clearStaleRecords() {
        db().delete("cities", null, null);
    }

    /** 0 when the name is not a known city. */
    public int getCityIdByName(String name) {
        // The match is exact and case-sensitive under SQLite's default text comparison; if two
        // rows share a name, the first returned wins.
        Cursor c = db().query("cities", new String[]{"city_id"}, "city_name = ?",
                new String[]{name}, null, null, null);
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    // ---- recent searches ----

    public void insertHistory(HistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put("source_id", entry.sourceId);
        values.put("source_name", entry.sourceName);
        values.put("destination_id", entry.destinationId);
        values.put("destination_name", entry.destinationName);
        values.put("journey_date", entry.journeyDate);
        // Every search adds a row, so repeating a search keeps both copies.
        db().insert("history", null, values);
    }

    /** Newest first. */
    public List<HistoryEntry> getRecentSearches() {
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        // Descending _id puts the latest insert first, since AUTOINCREMENT ids only grow.
        Cursor c = db().query("history", null, null, null, null, null, "_id DESC");
        while (c.moveToNext()) {
            HistoryEntry entry = new HistoryEntry();
            entry.sourceId = c.getString(c.getColumnIndexOrThrow("source_id"));
            entry.sourceName = c.getString(c.getColumnIndexOrThrow("source_name"));
            entry.destinationId = c.getString(c.getColumnIndexOrThrow("destination_id"));
            entry.destinationName = c.getString(c.getColumnIndexOrThrow("destination_name"));
            entry.journeyDate = c.getString(c.getColumnIndexOrThrow("journey_date"));
            entries.add(entry);
        }
        c.close();
        return entries;
    }

    public void clearSearchHistory() {
        db().delete("history", null, null);
    }

    // ---- seat colours ----

    public void saveSeatColors(List<ColorScheme> schemes) {
        for (ColorScheme scheme : schemes) {
            ContentValues values = new ContentValues();
            values.put("id", scheme.id);
            values.put("available", scheme.available);
            values.put("booked", scheme.booked);
            values.put("ladies", scheme.ladies);
            values.put("selected", scheme.selected);
            // Keyed on id, so saving a scheme whose id is already stored replaces its old colours.
            db().insertWithOnConflict("seat_colors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public List<ColorScheme> getSeatColors() {
        List<ColorScheme> schemes = new ArrayList<ColorScheme>();
        // Returned in ascending id order.
        Cursor c = db().query("seat_colors", null, null, null, null, null, "id");
        while (c.moveToNext()) {
            ColorScheme scheme = new ColorScheme();
            scheme.id = c.getInt(c.getColumnIndexOrThrow("id"));
            scheme.available = c.getString(c.getColumnIndexOrThrow("available"));
            scheme.booked = c.getString(c.getColumnIndexOrThrow("booked"));
            scheme.ladies = c.getString(c.getColumnIndexOrThrow("ladies"));
            scheme.selected = c.getString(c.getColumnIndexOrThrow("selected"));
            schemes.add(scheme);
        }
        c.close();
        return schemes;
    }

    // ---- branch contacts ----

    public void beginContactsUpdate() {
        // Opens a transaction on the shared connection; contacts inserted after this are committed
        // together only when endContactsUpdate runs.
        db().beginTransaction();
    }

    /** Items without an id (the status entries of the reply) are skipped. */
    public void insertContacts(List<ContactItem> contacts) {
        for (ContactItem item : contacts) {
            // Checks null before length, so a null id is skipped rather than throwing.
            if (item.id == null || item.id.length() == 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("id", item.id);
            values.put("City_Name", item.cityName);
            values.put("city_area_name", item.cityAreaName);
            values.put("address", item.address);
            values.put("state_name", item.stateName);
            values.put("contact_number", item.contactNumber);
            values.put("email_id", item.emailId);
            values.put("is_active", item.isActive);
            values.put("order_by", item.orderBy);
            values.put("status", item.status);
            values.put("create_date", item.createDate);
            values.put("modify_date", item.modifyDate);
            // Replacing on id updates a branch already cached; branches missing from the reply are
            // not removed.
            db().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void endContactsUpdate() {
        // Marks the transaction from beginContactsUpdate successful and ends it, committing every
        // contact inserted since; it must follow beginContactsUpdate on the same thread, or there
        // is no transaction to end.
        db().setTransactionSuccessful();
        db().endTransaction();
    }

    /** The active branches' cities, in the operator's order, in the column "City_Name". */
    public Cursor getBranchCities() {
        // The caller owns the returned cursor and must close it. There is one row per active
        // branch, so a city with several branches appears several times; the cast sorts "10" after
        // "2" instead of before it as text would.
        return db().rawQuery("SELECT City_Name FROM contacts WHERE is_active = ?"
                + " ORDER BY CAST(order_by AS INTEGER)", new String[]{"1"});
    }

    /** The active branches cached for one city. */
    public List<ContactItem> getContactsByCity(String cityName) {
        List<ContactItem> items = new ArrayList<ContactItem>();
        // Both filters are bound as arguments; is_active is compared with the text "1" because the
        // column stores text.
        Cursor c = db().rawQuery("SELECT * FROM contacts WHERE City_Name = ? AND is_active = ?"
                + " ORDER BY CAST(order_by AS INTEGER)", new String[]{cityName, "1"});
        while (c.moveToNext()) {
            ContactItem item = new ContactItem();
            item.id = c.getString(c.getColumnIndexOrThrow("id"));
            item.cityName = c.getString(c.getColumnIndexOrThrow("City_Name"));
            item.cityAreaName = c.getString(c.getColumnIndexOrThrow("city_area_name"));
            item.address = c.getString(c.getColumnIndexOrThrow("address"));
            item.stateName = c.getString(c.getColumnIndexOrThrow("state_name"));
            item.contactNumber = c.getString(c.getColumnIndexOrThrow("contact_number"));
            item.emailId = c.getString(c.getColumnIndexOrThrow("email_id"));
            // Only the display fields are read back; orderBy, isActive, status and the dates keep
            // ContactItem's empty defaults.
            items.add(item);
        }
        c.close();
        return items;
    }

    // ---- notifications ----

    public void insertNotification(String title, String message, String image, String timestamp,
            String expiry) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("image", image);
        values.put("timestamp", timestamp);
        values.put("expiry", expiry);
        // No expiry or duplicate check here; clearExpiredData removes lapsed rows later.
        db().insert("notifications", null, values);
    }

    /** Newest first. */
    public List<NotificationItem> getNotifications() {
        List<NotificationItem> items = new ArrayList<NotificationItem>();
        Cursor c = db().query("notifications", null, null, null, null, null, "_id DESC");
        while (c.moveToNext()) {
            NotificationItem item = new NotificationItem();
            item.title = c.getString(c.getColumnIndexOrThrow("title"));
            item.message = c.getString(c.getColumnIndexOrThrow("message"));
            item.image = c.getString(c.getColumnIndexOrThrow("image"));
            item.timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            item.expiry = c.getString(c.getColumnIndexOrThrow("expiry"));
            items.add(item);
        }
        c.close();
        return items;
    }

    public void clearNotifications() {
        db().delete("notifications", null, null);
    }

    /** Notifications whose expiry (yyyy-MM-dd) is before today. */
    public void clearExpiredData() {
        // Locale.US keeps the digits ASCII so today's text compares directly with the stored
        // values.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date());
        // Both sides are year-month-day text, which sorts character by character in date order, so
        // comparing the first ten characters works as a date comparison; an empty expiry is kept,
        // and so is a NULL one, because the comparison then yields NULL.
        db().delete("notifications", "expiry <> '' AND substr(expiry, 1, 10) < ?",
                new String[]{today});
    }
}
