package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Firebase push message: its data payload. */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
