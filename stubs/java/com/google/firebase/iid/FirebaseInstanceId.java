// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which needs Google's
// servers: one instance id and token per process, made at random.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString(),
            UUID.randomUUID().toString().replace("-", ""));

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(result);
    }
}
