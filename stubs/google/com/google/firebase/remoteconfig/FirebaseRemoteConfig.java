// Stand-in for Firebase Remote Config (Firebase's servers can't be had here). The remote side is
// the system properties named "remoteconfig.<key>" that a run or a test sets; fetch takes a copy
// of them, activateFetched makes that copy current, and a key missing from it reads its default.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String REMOTE_PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reads an xml resource of the form defaultsMap / entry / key, value. */
    public void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults " + resourceId, e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Map<String, String> values = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(REMOTE_PREFIX)) {
                values.put(name.substring(REMOTE_PREFIX.length()), System.getProperty(name));
            }
        }
        fetched = values;
        return new Task<>(null);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        activated = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    private static Context application() throws ReflectiveOperationException {
        // Firebase finds the app's context on its own at start; so does this stand-in.
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
