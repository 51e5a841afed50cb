package com.galnofen.khuranatravels.data;

import android.content.Context;

/** The return leg of a round trip, kept like the onward leg in BusBookingStore. */
public class PendingBookingStore extends BusBookingStore {
    public PendingBookingStore(Context context) {
        super(context, "ReturnTrip");
    }
}
