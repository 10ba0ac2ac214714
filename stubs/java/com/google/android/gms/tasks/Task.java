// Stand-in for Google Play services' Task (com.google.android.gms.tasks). The served
// play-services-tasks would not do here: the stand-in Firebase classes beside it hand out tasks
// that are already complete, so a listener added to one runs at once.
package com.google.android.gms.tasks;

public class Task<T> {
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
