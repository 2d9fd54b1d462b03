/*
 * Wraps one private preferences file and stores each list of strings under its key as the text of
 * a JSON array, so ["a","b"] reads back as a two-item list.
 */
package com.seltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared preferences, with lists kept as JSON arrays.
 */
public class Prefs {
    private static final String NAME = "ruulaitv";
    private final SharedPreferences preference;

    private Prefs(Context context) {
        // The application context is used so the wrapper holds no Activity.
        preference = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Prefs getInstance(Context context) {
        // Each call builds a new wrapper over the same file.
        return new Prefs(context);
    }

    public SharedPreferences getPreference() {
        return preference;
    }

    public List<String> readList(String key) throws JSONException {
        String stored = preference.getString(key, null);
        // A missing key gives null, not an empty list; stored text that is not a JSON array throws
        // JSONException.
        if (stored == null) {
            return null;
        }
        JSONArray array = new JSONArray(stored);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public void writeList(String key, List<String> list) {
        // A null list removes the key, as putString with null does; apply saves to disk in the
        // background.
        preference.edit().putString(key, list == null ? null : new JSONArray(list).toString()).apply();
    }
}
