// Stand-in for com.google.android.gms.tasks.Task (Play services): a result or an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }


    // Every stand-in task is complete when handed out, so the listener is called at once.
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    /**
     * Activity ignored; Play services drops the listener when it stops.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) { return addOnSuccessListener(listener); }
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) { return addOnFailureListener(listener); }
}
