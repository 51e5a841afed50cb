/*
 * Keeps the details of one trip leg in a private SharedPreferences file and serves them through
 * getters. saveRoute clears the file and writes the chosen bus; saveSeatSelection then adds seats,
 * fares and points on top. Both reload a snapshot of all entries, which most getters read. Point
 * names and times are not stored separately but are looked up by id in the boarding or dropping
 * text saved with the route. Saves made by another instance on the same file become visible here
 * only after loadTripDetails.
 */
package com.galnofen.khuranatravels.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The onward (or only) leg being booked: the bus picked from the route list, then the seats
 * and points picked on the seat map. PendingBookingStore keeps the return leg the same way.
 */
public class BusBookingStore {

    private final SharedPreferences preferences;
    /**
     * Snapshot from getAll, taken in the constructor and after each save, so it is set once
     * construction ends.
     */
    private Map<String, ?> values;

    public BusBookingStore(Context context) {
        this(context, "OnwardTrip");
    }

    /**
     * The name picks the preferences file, so instances built with the same name share data.
     */
    BusBookingStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        loadTripDetails();
    }

    /** The bus picked from the route list; it replaces the previous pick and its seats. */
    public void saveRoute(int routeId, int routeTimeId, int busType, int operatorId,
            String operatorName, int categoryId, String categoryName, String routeName,
            String fromCity, String toCity, String departureTime, String arrivalTime,
            String boardingPoints, String droppingPoints) {
        // clear() first means the seats, points and fares of an earlier pick are erased along with
        // the old route. busType is stored as text, so it is read with text, not number. commit
        // writes synchronously, so the reload below sees the new values.
        preferences.edit().clear().putInt("routeId", routeId).putInt("routeTimeId", routeTimeId)
                .putString("busType", String.valueOf(busType)).putInt("operatorId", operatorId)
                .putString("operatorName", operatorName).putInt("categoryId", categoryId)
                .putString("categoryName", categoryName).putString("routeName", routeName)
                .putString("fromCity", fromCity).putString("toCity", toCity)
                .putString("departureTime", departureTime).putString("arrivalTime", arrivalTime)
                .putString("boardingPoints", boardingPoints)
                .putString("droppingPoints", droppingPoints).commit();
        loadTripDetails();
    }

    public void saveSeatSelection(int seatCount, String seatNoList, String totalFare,
            String totalBaseFare, String totalServiceTax, String operatorCode, String tripCode,
            int boardingPointId, String boardingPointName, String boardingPointCode,
            int droppingPointId, String contactPhone, String contactEmail, String genderList,
            int seaterCount, int sleeperCount, int semiSleeperCount, String seaterFare,
            String sleeperFare, String semiSleeperFare, String fareList, String genderCodes,
            String baseFareList, String serviceTaxList, String bookingDetails,
            String passengerSummary) {
        // There is no clear here: these keys are merged onto the route saved before, and saving
        // seats again overwrites only these keys.
        preferences.edit().putInt("totalSeats", seatCount).putString("seatString", seatNoList)
                .putString("totalPayable", totalFare).putString("totalBaseFare", totalBaseFare)
                .putString("taxInfo", totalServiceTax).putInt("pickupId", boardingPointId)
                .putString("pickupName", boardingPointName).putInt("dropId", droppingPointId)
                .putString("seatDetails", genderList).putInt("extraSeats", seaterCount)
                .putInt("sleeperSeats", sleeperCount).putInt("semiSleeperSeats", semiSleeperCount)
                .putString("seaterFare", seaterFare).putString("sleeperFare", sleeperFare)
                .putString("semiSleeperFare", semiSleeperFare).putString("fareList", fareList)
                .putString("seatTypes", genderCodes).putString("baseFareList", baseFareList)
                .putString("serviceTaxList", serviceTaxList)
                .putString("fareDetails", bookingDetails).putString("seatCodes", passengerSummary)
                .commit();
        loadTripDetails();
    }

    /** Reads the picked bus, seats and points again. */
    public void loadTripDetails() {
        values = preferences.getAll();
    }

    /**
     * Reloads the same snapshot as loadTripDetails; which leg it reads depends only on the file
     * this instance was built with.
     */
    public void loadReturnDetails() {
        loadTripDetails();
    }

    /**
     * Any stored type is turned into its string form; an absent key yields the given default, such
     * as "0" for the money fields.
     */
    private String text(String key, String missing) {
        Object value = values.get(key);
        return value == null ? missing : String.valueOf(value);
    }

    /**
     * Only Integer entries count; a missing key, or one stored as another type such as the string
     * busType, reads as 0.
     */
    private int number(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** A boarding or dropping point's field, looked up by id in "id|place|time#..." text. */
    private String point(String points, int id, int field) {
        // For example, with points "12|Main Gate|21:30#15|Bus Stand|22:00", id 15 and field 2, the
        // first entry's id does not match, while the second's does and has three parts, so "22:00"
        // is returned. An unknown id or a too-short entry gives "".
        for (String entry : points.split("#")) {
            String[] parts = entry.split("\\|");
            if (parts.length > field && parts[0].equals(String.valueOf(id))) {
                return parts[field];
            }
        }
        return "";
    }

    public int getRouteId() {
        // Read from the preferences file directly rather than from the snapshot, so it reflects
        // the last commit even before a reload.
        return preferences.getInt("routeId", 0);
    }

    public int getRouteTimeId() {
        return number("routeTimeId");
    }

    public String getBusType() {
        return text("busType", "");
    }

    public int getOperatorId() {
        return number("operatorId");
    }

    public String getOperatorName() {
        return text("operatorName", "");
    }

    public int getCategoryId() {
        return number("categoryId");
    }

    public String getCategoryName() {
        return text("categoryName", "");
    }

    public String getRouteName() {
        return text("routeName", "");
    }

    public String getFromCity() {
        return text("fromCity", "");
    }

    public String getToCity() {
        return text("toCity", "");
    }

    public String getFromCityName() {
        return getFromCity();
    }

    public String getToCityName() {
        return getToCity();
    }

    public String getDepartureTime() {
        return text("departureTime", "");
    }

    public String getArrivalTime() {
        return text("arrivalTime", "");
    }

    /** "id|place|time#..." */
    public String getBoardingPoints() {
        return text("boardingPoints", "");
    }

    /** "id|name|fare#..." */
    public String getDroppingPoints() {
        return text("droppingPoints", "");
    }

    public String getBusNumber() {
        return text("busNumber", "");
    }

    public int getBusId() {
        return number("busId");
    }

    public double getCommission() {
        return 0;
    }

    public String getCommissionTax() {
        return "0";
    }

    public int getTotalSeats() {
        return number("totalSeats");
    }

    /** "A1,A2" */
    public String getSeatString() {
        return text("seatString", "");
    }

    /** "A1,M|A2,F" */
    public String getSeatDetails() {
        return text("seatDetails", "");
    }

    /** "seat,gender,tax,base,rate#..." */
    public String getSeatCodes() {
        return text("seatCodes", "");
    }

    public String getTotalPayable() {
        return text("totalPayable", "0");
    }

    public String getTotalBaseFare() {
        return text("totalBaseFare", "0");
    }

    public String getTaxInfo() {
        return text("taxInfo", "0");
    }

    /** ",base,base" */
    public String getBaseFareList() {
        return text("baseFareList", "");
    }

    /** ",tax,tax" */
    public String getServiceTaxList() {
        return text("serviceTaxList", "");
    }

    public String getFareDetails() {
        return text("fareDetails", "");
    }

    public String getSeatTypes() {
        return text("seatTypes", "");
    }

    public String getSeaterFare() {
        return text("seaterFare", "0");
    }

    public String getSleeperFare() {
        return text("sleeperFare", "0");
    }

    public String getSemiSleeperFare() {
        return text("semiSleeperFare", "0");
    }

    public int getExtraSeats() {
        return number("extraSeats");
    }

    public int getSleeperSeats() {
        return number("sleeperSeats");
    }

    public int getSemiSleeperSeats() {
        return number("semiSleeperSeats");
    }

    public int getPickupId() {
        return number("pickupId");
    }

    public String getPickupName() {
        return text("pickupName", "");
    }

    public String getPickupTime() {
        // Field 2 of the matching boarding entry is its time, and field 1, used below, is its
        // place.
        return point(getBoardingPoints(), getPickupId(), 2);
    }

    public String getBoardingAddress() {
        return point(getBoardingPoints(), getPickupId(), 1);
    }

    public int getDropId() {
        return number("dropId");
    }

    public String getDropName() {
        // Field 1 of the matching dropping entry is its name.
        return point(getDroppingPoints(), getDropId(), 1);
    }

    public String getDropTime() {
        // Returns the bus's arrival time, since the dropping text holds no time of its own.
        return getArrivalTime();
    }
}
