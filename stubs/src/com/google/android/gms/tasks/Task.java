// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), written for
// this project: only the members the app calls. A Task here is made already complete and successful; a listener
// runs on the main thread after the current callback, as with the real Task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        // Always true in this stub, since every Task is made complete by forResult; a real Task
        // can also fail or be cancelled.
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
