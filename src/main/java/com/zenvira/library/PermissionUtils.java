package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * A set of utility methods for helping to automate common checks related to Android permissions
 * at runtime.
 *
 * Methods are available for requesting permissions from an Activity or from a Fragment.
 *
 * The hasXXXXPermission methods will return true if you have that set of permissions.
 * The requestXXXXPermissions methods will request the permissions.
 *
 * When a message is supplied and a rationale should be shown, a dialog with an explanation of why
 * the permission is needed is shown first, and the permission is requested when the user accepts it.
 */
public class PermissionUtils {

    public static final String TAG = "PermissionUtils";

    /**
     * Recommended use of these request codes so they can be uniquely identified in onRequestPermissionsResult implementations.
     */
    public static final int GENERIC_REQUEST = 1;
    public static final int STORAGE_REQUEST = 5;

    /**
     * Generic method to check if the specified permission is fulfilled.
     *
     * @param context Your Application or Activity context
     * @param permission The permission you want to request.
     * @return True if you already have this permission granted
     */
    public static boolean hasPermission(Context context, String permission) {

        // A null context or permission is reported as not granted rather than throwing.
        if ( context == null || permission == null ) {
            return false;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        if ( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        return false;
    }

    /**
     * A convenience method to call hasPermission with permission string value for writing to external storage.
     *
     * @param context
     * @return True if you already have this permission granted
     */
    public static boolean hasWritePermissions(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * A generic method to request the specified permission.
     *
     * @param fromActivity
     * @param permission String value as specified in android.Manifest.permissions
     * @param requestCode
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestPermission(Activity fromActivity, String permission, int requestCode, int titleText, int messageText) {

        if ( fromActivity == null ) {
            return false;
        }

        String title = "";
        if ( titleText != 0 ) title = fromActivity.getString(titleText);
        String message = "";
        if ( messageText != 0 ) message = fromActivity.getString(messageText);

        return requestPermission(fromActivity, permission, requestCode, title, message);
    }

    /**
     * A generic method to request the specified permission.
     *
     * @param fromActivity
     * @param permission String value as specified in android.Manifest.permissions
     * @param requestCode
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestPermission(Activity fromActivity, String permission, int requestCode, String titleText, String messageText) {

        if ( fromActivity == null ) {
            return false;
        }

        if ( permission == null || permission.length() <= 0 ) {
            return false;
        }

        // Requests only when the permission is missing. Every call that issues a request returns
        // false, and the outcome arrives through the activity's permission result callback.
        boolean hasPermission = hasPermission(fromActivity, permission);
        if ( !hasPermission ) {


            Log.d(TAG,"Requesting permission: " + permission);

            boolean haveMessage = false;
            if ( messageText != null && messageText.length() > 0 ) {
                haveMessage = true;
            }

            // The explanation dialog appears only when a rationale should be shown and the message
            // is non-empty. Otherwise the system request is made right away.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(fromActivity, permission) && haveMessage) {

                // Show UI asking them for permission request now
                AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
                // An empty title is allowed; the int overloads pass "" when the resource id is 0.
                builder.setTitle(titleText);
                builder.setMessage(messageText);

                builder.setPositiveButton(android.R.string.ok, new RequestFromActivity(permission, fromActivity, requestCode));
                // The dialog cannot be cancelled, so the only way out is OK, and OK always goes on
                // to the system request.
                builder.setCancelable(false);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {

                ActivityCompat.requestPermissions(fromActivity, new String[]{permission}, requestCode);
            }
            return false;
        }

        return true;
    }

    /**
     * A generic method to request the specified permission.
     *
     * @param fromFragment
     * @param permission String value as specified in android.Manifest.permissions
     * @param requestCode
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestPermission(Fragment fromFragment, String permission, int requestCode, int titleText, int messageText) {

        if ( fromFragment == null ) {
            return false;
        }

        String title = "";
        if ( titleText != 0 ) title = fromFragment.getString(titleText);
        String message = "";
        if ( messageText != 0 ) message = fromFragment.getString(messageText);

        return requestPermission(fromFragment, permission, requestCode, title, message);
    }

    /**
     * A generic method to request the specified permission.
     *
     * @param fromFragment
     * @param permission String value as specified in android.Manifest.permissions
     * @param requestCode
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestPermission(Fragment fromFragment, String permission, int requestCode, String titleText, String messageText) {

        if ( fromFragment == null ) {
            return false;
        }

        if ( permission == null || permission.length() <= 0 ) {
            return false;
        }

        // Both the permission check and the dialog need the fragment's activity. If the fragment
        // is not attached, the method returns false and nothing is requested.
        FragmentActivity activity = fromFragment.getActivity();

        if ( activity == null ) {
            return false;
        }
        boolean hasPermission = hasPermission(activity, permission);
        if ( !hasPermission ) {


            Log.d(TAG,"Requesting permission: " + permission);

            boolean haveMessage = false;
            if ( messageText != null && messageText.length() > 0 ) {
                haveMessage = true;
            }

            if ( ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && haveMessage) {

                // Show UI asking them for permission request now
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(titleText);
                builder.setMessage(messageText);

                builder.setPositiveButton(android.R.string.ok, new RequestFromFragment(permission, fromFragment, requestCode));
                builder.setCancelable(false);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {

                // The request goes through the fragment so the result is delivered to that
                // fragment's callback.
                fromFragment.requestPermissions(new String[]{permission}, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Request write access to external storage from the specified activity.
     *
     * @param fromActivity
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestWritePermissions(Activity fromActivity, int titleText, int messageText) {

        if ( fromActivity == null ) {
            return false;
        }

        String title = "";
        if ( titleText != 0 ) title = fromActivity.getString(titleText);
        String message = "";
        if ( messageText != 0 ) message = fromActivity.getString(messageText);

        return requestWritePermissions(fromActivity, title, message);
    }


    /**
     * Request write access to external storage from the specified activity.
     *
     * @param fromActivity
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestWritePermissions(Activity fromActivity, String titleText, String messageText) {
        // Uses STORAGE_REQUEST (5) so that storage results can be told apart from GENERIC_REQUEST
        // (1).
        return requestPermission(fromActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, titleText, messageText);
    }

    /**
     * Request write access to external storage from the specified fragment.
     *
     * @param fromFragment
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestWritePermissions(Fragment fromFragment, int titleText, int messageText) {

        if ( fromFragment == null ) {
            return false;
        }

        String title = "";
        if ( titleText != 0 ) title = fromFragment.getString(titleText);
        String message = "";
        if ( messageText != 0 ) message = fromFragment.getString(messageText);

        return requestWritePermissions(fromFragment, title, message);
    }

    /**
     * Request write access to external storage from the specified fragment.
     *
     * @param fromFragment
     * @param titleText
     * @param messageText
     * @return True if you already have this permission granted
     */
    public static boolean requestWritePermissions(Fragment fromFragment, String titleText, String messageText) {
        return requestPermission(fromFragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST, titleText, messageText);
    }

    /**
     * OK handler for the rationale dialog shown from a Fragment. It starts the system request that
     * was put off while the explanation was shown.
     */
    static final class RequestFromFragment
        implements DialogInterface.OnClickListener {

        final String permission;
        final Fragment fromFragment;
        final int requestCode;


        RequestFromFragment(String permission, Fragment fromFragment,int requestCode) {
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

    /**
     * OK handler for the rationale dialog shown from an Activity. It starts the system request that
     * was put off while the explanation was shown.
     */
    static final class RequestFromActivity
        implements DialogInterface.OnClickListener {

        final String permission;
        final Activity fromActivity;
        final int requestCode;


        RequestFromActivity(String permission, Activity fromActivity,int requestCode) {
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
}
