// Stand-in for Firebase (Google's servers): only what the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
