package com.google.android.gms.c;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Google Tag Manager's TagManager (obfuscated p): the one instance of the app.
 * a(containerId, rawResourceId) loads the default container from that raw resource (a flat JSON
 * object of string values) and hands its ContainerHolder to the pending result: a success status
 * with the values, or INTERNAL_ERROR and no values when the resource can't be read; a holder
 * that does not come in time carries the timeout status. a(true) logs the values loaded.
 */
public class p {

    private static final String TAG = "TagManager";
    private static p instance;
    private final Context context;
    private boolean verbose;

    private p(Context context) {
        this.context = context;
    }

    public static synchronized p a(Context context) {
        if (instance == null) {
            instance = new p(context.getApplicationContext());
        }
        return instance;
    }

    public void a(boolean verbose) {
        this.verbose = verbose;
    }

    public PendingResult<g> a(String containerId, int rawResourceId) {
        PendingResult<g> result = new PendingResult<g>() {
            @Override
            protected g failed(Status status) {
                return new g(status, new Container(new HashMap<String, String>()));
            }
        };
        Map<String, String> values = new HashMap<String, String>();
        Status status = new Status(Status.SUCCESS);
        try {
            InputStream in = context.getResources().openRawResource(rawResourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "container " + containerId + " not loaded", e);
            values.clear();
            status = new Status(Status.INTERNAL_ERROR);
        }
        if (verbose) {
            Log.v(TAG, "container " + containerId + ": " + values);
        }
        // The result is set before returning, and only from the raw resource; the real TagManager
        // may also load a saved or network container.
        result.setResult(new g(status, new Container(values)));
        return result;
    }
}
