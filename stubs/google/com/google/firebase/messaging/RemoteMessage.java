// Stand-in for Firebase Cloud Messaging's RemoteMessage: the sender and the data pairs of a
// delivered message intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        from = extras == null ? null : extras.getString("from");
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
                        && !key.startsWith("gcm.")) {
                    data.put(key, (String) value);
                }
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
