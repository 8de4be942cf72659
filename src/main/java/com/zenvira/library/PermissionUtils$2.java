package com.zenvira.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * OK handler for the rationale dialog shown from an Activity. It starts the system request that
 * was put off while the explanation was shown.
 */
final class PermissionUtils$2
   implements android.content.DialogInterface.OnClickListener {

   final String permission;
   final Activity fromActivity;
   final int requestCode;


   PermissionUtils$2(String permission, Activity fromActivity,int requestCode) {
      this.permission = permission;
      this.fromActivity = fromActivity;
      this.requestCode = requestCode;
   }

   public void onClick(DialogInterface dialog, int which) {
      String[] permissions = new String[]{this.permission};
      // Carries over the original request code so the activity's result callback can match the
      // response to its request.
      ActivityCompat.requestPermissions(this.fromActivity, permissions, this.requestCode);
   }
}
