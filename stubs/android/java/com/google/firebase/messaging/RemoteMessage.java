// Stand-in for Firebase's RemoteMessage: a push message built from its data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    /** A data-only message carries no notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
