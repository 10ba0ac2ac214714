// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which needs Google's
// servers: its task is complete when it is handed out.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>();
    }
}
