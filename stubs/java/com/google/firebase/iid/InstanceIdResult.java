// Stand-in for firebase-iid's InstanceIdResult (not served).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
