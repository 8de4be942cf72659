package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

/**
 * Signs the player in to Google Play game services over one GoogleApiClient and follows the
 * activity's start and stop (connect on start when asked, disconnect on stop). A user-initiated
 * sign-in that fails with a resolution starts it once for a result and connects again when it
 * succeeds; other failures show an error dialog (when enabled) and are reported. A silent connect
 * reports its outcome without any UI. The match or invitation that the connection hint carries
 * (the app opened from a games notification) is kept until it is cleared.
 */
public class GoogleGameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * The callbacks use mListener without a null check, so setup() must get a listener before any
	 * connect.
	 */
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;
	/**
	 * Request code of the resolution started in onConnectionFailed; onActivityResult ignores every
	 * other code.
	 */
	public static final int RC_RESOLVE = 9001;
	/** The result code of a games screen after the player signed out from it. */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	private static final String TAG = "GoogleGameHelper";

	private Activity mActivity;
	private final int mClients;
	private GoogleApiClient mClient;
	private GameHelperListener mListener;
	private boolean mConnectOnStart = true;
	private boolean mDebugLog = false;
	private boolean mShowErrorDialogs = true;
	private boolean mUserInitiated = false;
	// 0 none tried, 1 running, 2 tried: one resolution per user-initiated sign-in
	private int mResolution = 0;
	private TurnBasedMatch mTurnBasedMatch;
	private Invitation mInvitation;

	public GoogleGameHelper(Activity activity, int clients) {
		mActivity = activity;
		mClients = clients;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		// Must run before onStart and the other calls, which all use mClient.
		mClient = new GoogleApiClient(mActivity, this, this);
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setShowErrorDialogs(boolean show) {
		mShowErrorDialogs = show;
	}

	public void onStart(Activity activity) {
		// Keeps the newest activity, because the resolution and the error dialog are started on
		// it.
		mActivity = activity;
		if (mConnectOnStart && !getApiClient().e()) {
			debugLog("Connecting on start");
			mClient.b();
		}
	}

	public void onStop() {
		if (getApiClient().e()) {
			debugLog("Disconnecting on stop");
			mClient.c();
		}
	}

	/** Takes the result of the sign-in resolution; false for any other request. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return false;
		}
		// Marks the resolution as tried, so a second failure in this sign-in shows the error
		// instead of starting another resolution.
		mResolution = 2;
		if (resultCode == Activity.RESULT_OK || resultCode == RESULT_RECONNECT_REQUIRED) {
			debugLog("Resolution done, connecting again");
			getApiClient().b();
		} else {
			debugLog("Resolution cancelled: " + resultCode);
			// A cancelled resolution also stops the connect on later starts, until
			// beginUserInitiatedSignIn turns it back on.
			mConnectOnStart = false;
			signInFailed();
		}
		return true;
	}

	public void beginUserInitiatedSignIn() {
		if (getApiClient().e()) {
			Log.w(TAG, "beginUserInitiatedSignIn while already signed in");
			mListener.onSignInSucceeded();
			return;
		}
		// The resolution state is reset, so this attempt may start one resolution of its own.
		mConnectOnStart = true;
		mUserInitiated = true;
		mResolution = 0;
		mClient.b();
	}

	public void signOut() {
		if (!getApiClient().e()) {
			debugLog("signOut: already signed out");
			return;
		}
		mClient.c();
		// Keeps the next onStart from signing back in.
		mConnectOnStart = false;
		mUserInitiated = false;
	}

	public boolean hasTurnBasedMatch() {
		return mTurnBasedMatch != null;
	}

	public TurnBasedMatch getTurnBasedMatch() {
		return mTurnBasedMatch;
	}

	public void clearTurnBasedMatch() {
		mTurnBasedMatch = null;
	}

	public void clearInvitation() {
		mInvitation = null;
	}

	@Override
	public void onConnected(Bundle hint) {
		debugLog("Connected");
		// The match and invitation are read only when CLIENT_GAMES is in mClients. A null hint
		// keeps the ones already held.
		if (hint != null && (mClients & CLIENT_GAMES) != 0) {
			mInvitation = (Invitation) hint.getSerializable("invitation");
			mTurnBasedMatch = hint.getParcelable("turn_based_match");
		}
		mUserInitiated = false;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		debugLog("Connection suspended (" + cause + "), connecting again");
		getApiClient().b();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("Connection failed: " + result.getErrorCode());
		// Only a user-initiated sign-in gets a resolution, and only on its first failure. Silent
		// connects fall through to signInFailed without any UI.
		if (mUserInitiated && mResolution == 0 && result.hasResolution()) {
			mResolution = 1;
			result.startResolutionForResult(mActivity, RC_RESOLVE);
			return;
		}
		// The dialog appears only for user-initiated sign-ins, and before the listener hears of
		// the failure.
		if (mUserInitiated && mShowErrorDialogs) {
			new AlertDialog.Builder(mActivity).setMessage("Unable to sign in to Google Play games (error " + result.getErrorCode() + ").")
					.setNeutralButton(android.R.string.ok, null).show();
		}
		signInFailed();
	}

	private void signInFailed() {
		mUserInitiated = false;
		mListener.onSignInFailed();
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
