/*
 * Plain data holder: public string fields, null until set, with no checks.
 */
package com.galnofen.khuranatravels.more;

/** A stored push notification. */
public class NotificationItem {
    public String title;
    public String message;
    public String image;
    public String timestamp;
    public String expiry;
}
