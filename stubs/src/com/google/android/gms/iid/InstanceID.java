/*
 * Every getInstance call builds a new object, but all read one preferences file, so getId keeps
 * returning the same id.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, which no registry serves: only the members the app
 * calls. The id is a random UUID, made once and kept in the app's own preferences.
 */
public class InstanceID {

    private static final String PREFS = "instance_id";
    private static final String KEY = "id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
