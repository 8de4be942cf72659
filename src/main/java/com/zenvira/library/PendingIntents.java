package com.zenvira.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntent factories that mark the intent immutable where the platform knows the flag
 * (API 23+), as later platforms require.
 */
public class PendingIntents {

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
		// Older platforms do not know the flag, so it is added only from API 23. The caller's
		// other flags pass through unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}
}
