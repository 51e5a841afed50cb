package com.galnofen.khuranatravels.common.app.shared.base.global.state;

/** Process-wide state: the device details for crash reports and the new-notification flag. */
public class ActivityState {
    public static String deviceId = "";
    public static int versionCode;
    public static String versionName = "";
    public static String deviceModel = "";
    public static boolean hasNewNotification;
}
