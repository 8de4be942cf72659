// Stand-in helper for MoPub 4.10 (no MoPub class): the placeholder ad that the stand-in serves.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class Placeholder {

    /** A solid view with the word "Ad" ("Test Ad" in testing mode); a tap on it is a click. */
    public static TextView view(Context context, boolean testing, View.OnClickListener click) {
        TextView ad = new TextView(context);
        ad.setText(testing ? "Test Ad" : "Ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(20);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        ad.setOnClickListener(click);
        return ad;
    }

    /** Shows the ad over the whole screen until it is closed (back); closing runs onClose. */
    public static Dialog show(Activity activity, View ad, DialogInterface.OnDismissListener onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(onClose);
        dialog.show();
        return dialog;
    }

    /** Runs a network answer later on the main thread, as the SDK's callbacks arrive. */
    public static void later(Runnable answer, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMs);
    }
}
