/*
 * Carries one branch office's fields as text, matching the contacts table columns; each starts as
 * empty text, so an unset field reads as "" rather than null.
 */
package com.galnofen.khuranatravels.model;

/** A branch office from ContactDetailsList. */
public class ContactItem {
    public String id = "";
    public String orderBy = "";
    public String status = "";
    public String cityName = "";
    public String cityAreaName = "";
    public String address = "";
    public String stateName = "";
    public String contactNumber = "";
    public String emailId = "";
    public String isActive = "";
    public String createDate = "";
    public String modifyDate = "";
}
