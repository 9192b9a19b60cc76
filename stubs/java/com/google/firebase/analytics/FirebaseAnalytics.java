// Stand-in for Firebase Analytics (not Google's code): each call is logged with the values it was given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public Task<String> getAppInstanceId() {
        // A fixed id at once, unlike Firebase, whose task yields this installation's own generated
        // instance id.
        return Task.success("local-app-instance");
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder values = new StringBuilder();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            values.append(' ').append(key).append('=').append(value).append(" (").append(value.getClass().getSimpleName()).append(')');
        }
        Log.i(TAG, "logEvent " + name + values);
    }
}
