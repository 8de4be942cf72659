package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' PendingResult: a result that a call sets once it is done,
 * handed to the callback on the main thread. a(callback) waits as long as it takes; a(callback,
 * time, unit) hands over the result of {@link #failed} with a TIMEOUT status when none came in
 * time.
 */
public class PendingResult<R extends Result> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;
    private boolean delivered;

    public PendingResult() {
    }

    public PendingResult(R result) {
        setResult(result);
    }

    /** Sets the result once; later results are dropped. */
    public synchronized void setResult(R result) {
        if (this.result == null) {
            this.result = result;
            deliver();
        }
    }

    public synchronized void a(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    public synchronized void a(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        a(callback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(failed(new Status(Status.TIMEOUT)));
            }
        }, unit.toMillis(time));
    }

    /** The result handed over when none came in time; null hands over nothing. */
    protected R failed(Status status) {
        // Null means a timeout delivers nothing; the real PendingResult always hands the callback
        // a result carrying the timeout status.
        return null;
    }

    private void deliver() {
        if (result == null || callback == null || delivered) {
            return;
        }
        delivered = true;
        final R r = result;
        final ResultCallback<? super R> cb = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }
}
