package com.galnofen.khuranatravels.more;

/** The seat-map colours from GetApplicationExtraSettings, each "#RRGGBB". */
public class ColorScheme {
    public int id;
    public String available;
    public String booked;
    public String ladies;
    public String selected;
}
