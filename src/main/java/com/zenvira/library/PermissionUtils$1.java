package com.zenvira.library;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

/**
 * OK handler for the rationale dialog shown from a Fragment. It starts the system request that was
 * put off while the explanation was shown.
 */
final class PermissionUtils$1
   implements android.content.DialogInterface.OnClickListener {

   final String permission;
   final Fragment fromFragment;
   final int requestCode;


   PermissionUtils$1(String permission, Fragment fromFragment,int requestCode) {
      this.permission = permission;
      this.fromFragment = fromFragment;
      this.requestCode = requestCode;
   }

   public void onClick(DialogInterface dialog, int which) {
      String[] permissions = new String[]{this.permission};
      // The request goes through the fragment, so the result returns to the fragment with the
      // original request code.
      this.fromFragment.requestPermissions(permissions, this.requestCode);
   }
}
