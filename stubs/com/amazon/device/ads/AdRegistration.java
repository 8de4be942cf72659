// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdRegistration: the app key that every
// request needs (a request without one fails as REQUEST_ERROR), the testing flag (ads say
// "Test Ad") and the logging flag (requests are logged). Also the stand-in's placeholder ad.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class AdRegistration {

    private static String appKey;
    private static boolean testing;
    private static boolean logging;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableTesting(boolean on) {
        testing = on;
    }

    public static void enableLogging(boolean on) {
        logging = on;
    }

    /** Answers a request later on the main thread: its failure, or null when it is served. */
    static void request(Ad ad, java.util.function.Consumer<AdError> answer) {
        if (logging) android.util.Log.d("AmazonMobileAds", "request " + ad + " for app key " + appKey);
        AdError error = appKey == null || appKey.isEmpty() ? new AdError("REQUEST_ERROR", "No app key registered") : null;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(error));
    }

    /** The placeholder ad: a solid view with the word "Ad"; a tap on it runs click. */
    static TextView placeholder(Activity activity, View.OnClickListener click) {
        TextView ad = new TextView(activity);
        ad.setText(testing ? "Test Ad" : "Ad");
        ad.setTextColor(Color.BLACK);
        ad.setTextSize(20);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0xFF, 0x99, 0x00));
        ad.setOnClickListener(click);
        return ad;
    }

    /** Shows an ad over the whole screen until it is closed (back); closing runs onClose. */
    static Dialog overlay(Activity activity, View.OnClickListener click, DialogInterface.OnDismissListener onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder(activity, click));
        dialog.setOnDismissListener(onClose);
        dialog.show();
        return dialog;
    }
}
