// Stand-in for firebase-iid's FirebaseInstanceId (not served): the instance id and its token
// are generated on the device and kept in the app's preferences until deleteInstanceId.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    private SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains("id")) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID() + UUID.randomUUID()).commit();
        }
        final String id = prefs.getString("id", ""), token = prefs.getString("token", "");
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return id; }
            public String getToken() { return token; }
        });
    }

    /**
     * Clears the stored id and token at once and never throws, whereas the real call blocks on
     * network work and can throw IOException.
     */
    public void deleteInstanceId() {
        prefs().edit().clear().commit();
    }
}
