// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which Maven Central does
// not serve. A task here is already complete when it is handed out.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
