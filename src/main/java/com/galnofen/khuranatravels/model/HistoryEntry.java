package com.galnofen.khuranatravels.model;

import java.io.Serializable;

/** One recent search; it is handed back to the search form as the "data" extra. */
public class HistoryEntry implements Serializable {
    public String sourceId;
    public String sourceName;
    public String destinationId;
    public String destinationName;
    /** dd-MM-yyyy */
    public String journeyDate;
}
