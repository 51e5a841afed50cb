/*
 * Exercises the web-service client and the local database helper under Robolectric. The first test
 * builds a sources request with RequestBuilder, sends it through WebService, parses the XML reply
 * into a DOM and checks its records. It then calls TestSupport.noServer() and checks that a failed
 * call gives an empty string, which still parses to a document with no records. Each of the other
 * tests builds its own DatabaseHelper on the Robolectric application and checks one part of the
 * cache: city lookup, the recent-search list or the notification store.
 */
package com.galnofen.khuranatravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnofen.khuranatravels.data.DatabaseHelper;
import com.galnofen.khuranatravels.model.City;
import com.galnofen.khuranatravels.model.HistoryEntry;
import com.galnofen.khuranatravels.network.RequestBuilder;
import com.galnofen.khuranatravels.network.WebService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/** The web-service client and the cache that every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest extends TestSupport.WithServer {

    @Test
    public void webServiceRoundTripAndFailures() {
        WebService webService = new WebService();
        // The body from buildSourcesRequest(0) goes to the GetSources_B2CV2 method, and the reply
        // comes back as the raw XML string that parseXml turns into a Document.
        String reply = webService.callService("GetSources_B2CV2", new RequestBuilder().buildSourcesRequest(0));
        Document doc = webService.parseXml(reply);
        // The reply served for this method is expected to hold eight ITSSources records, and the
        // first city name in it is Amritsar.
        assertEquals(8, doc.getElementsByTagName("ITSSources").getLength());
        assertEquals("Amritsar", doc.getElementsByTagName("CM_CityName").item(0).getTextContent());
        TestSupport.noServer();
        // Once the server is gone, callService returns an empty string rather than throwing.
        // parseXml of that string still returns a Document whose lookups come back empty.
        assertEquals("", webService.callService("GetSources_B2CV2", "<GetSources_B2CV2/>"));
        assertEquals(0, webService.parseXml("").getElementsByTagName("ITSSources").getLength());
    }

    @Test
    public void citiesAreFoundByNameAndSavedOnce() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Delhi is saved twice, first alongside Amritsar and then alone. The name list still holds
        // one Delhi, and Amritsar comes first, which fits both its lower orderBy (1 against 2) and
        // alphabetical order, not the save order.
        db.saveCities(Arrays.asList(city(6, "Delhi", 2), city(1, "Amritsar", 1)));
        db.saveCities(Arrays.asList(city(6, "Delhi", 2)));
        assertEquals(Arrays.asList("Amritsar", "Delhi"), Arrays.asList(db.getCityNames()));
        assertEquals(6, db.getCityIdByName("Delhi"));
        // A name that is not cached gives 0 rather than an error.
        assertEquals(0, db.getCityIdByName("Nowhere"));
    }

    @Test
    public void recentSearchesComeBackNewestFirst() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Chandigarh is inserted second and comes back at index 0, so getRecentSearches lists the
        // latest insert first.
        db.insertHistory(search("1", "Amritsar", "6", "Delhi"));
        db.insertHistory(search("7", "Chandigarh", "6", "Delhi"));
        List<HistoryEntry> recent = db.getRecentSearches();
        assertEquals(2, recent.size());
        assertEquals("Chandigarh", recent.get(0).sourceName);
        assertEquals("6", recent.get(0).destinationId);
        db.clearSearchHistory();
        assertTrue(db.getRecentSearches().isEmpty());
    }

    @Test
    public void notificationsAreStoredAndCleared() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Both dates of the old offer lie in the past and the newer offer's expiry lies far ahead,
        // so clearExpiredData is expected to drop only the old one.
        db.insertNotification("Old offer", "gone", "", "01-01-2020 10:00 AM", "2020-01-31");
        db.insertNotification("Diwali offer", "10% off", "", "01-11-2026 10:00 AM", "2099-12-31");
        db.clearExpiredData();
        assertEquals(1, db.getNotifications().size());
        assertEquals("Diwali offer", db.getNotifications().get(0).title);
        db.clearNotifications();
        assertTrue(db.getNotifications().isEmpty());
    }

    /**
     * Builds a City holding only the id, name and sort order that the cache test reads.
     */
    private static City city(int id, String name, int order) {
        City city = new City();
        city.cityId = id;
        city.cityName = name;
        city.orderBy = order;
        return city;
    }

    /**
     * Builds a history entry with a fixed journey date. The ids are strings because HistoryEntry
     * holds them that way.
     */
    private static HistoryEntry search(String fromId, String from, String toId, String to) {
        HistoryEntry entry = new HistoryEntry();
        entry.sourceId = fromId;
        entry.sourceName = from;
        entry.destinationId = toId;
        entry.destinationName = to;
        entry.journeyDate = "20-01-2027";
        return entry;
    }
}
