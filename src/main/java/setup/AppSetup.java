/*
 * Builds a single PushManager from the app's push platform application ARN and topic ARN resources
 * and hands it out through a static getter.
 */
package setup;

import android.content.Context;
import android.content.res.Resources;

import com.amazonaws.mobile.push.PushManager;
import com.zenvira.compulsive.R;

/**
 * App-wide set-up, run once from CompulsiveApp.attachBaseContext.
 */
public class AppSetup {

    private static PushManager pushManager;

    public static void init(Context context) {
        // Later init calls keep the first manager; before any call, getPushManager returns null.
        if (pushManager == null) {
            Resources res = context.getResources();
            pushManager = new PushManager(context,
                    res.getString(R.string.push_platform_application_arn),
                    res.getStringArray(R.array.push_topic_arns));
        }
    }

    public static PushManager getPushManager() {
        return pushManager;
    }
}
