package com.galnofen.khuranatravels.model;

/** A banner from ApplicationSplashScreenList. details holds its picture as base64 PNG text. */
public class Banner {
    public String id = "";
    public String type = "";
    public String details = "";
    public String startDate = "";
    public String endDate = "";
    public String duration = "5";
    /** Set for a stored banner; the home screen shows its offer popup when it is not empty. */
    public String label = "";
    /** The id that DatabaseHelper.getImage looks up. */
    public String imageId = "";
}
