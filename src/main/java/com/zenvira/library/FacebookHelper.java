/*
 * Wraps the Facebook Android SDK session for a game: it handles login, loading the user's id and
 * names, friends' scores, posting a high score, invite dialogs and feed posts. The single instance
 * comes from sharedHelper, and setup must supply the app id and activity before onCreate, because
 * onCreate builds the UiLifecycleHelper that every later call checks. The host activity forwards
 * its lifecycle and activity results to the matching methods. Results arrive asynchronously:
 * callbacks fill the cached fields, set updated and dispatch custom events, so callers poll
 * isUpdated, getScores and getInvitedFriends. The flags busy, requestBasicInfo, refreshScores and
 * submitScore link the steps, so submitScore can first fetch basic info or ask for publish
 * permission and then continue, ending in refreshScores.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.facebook.widget.WebDialog.FeedDialogBuilder;
import com.facebook.widget.WebDialog.RequestsDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app id, the activity and the singleton are static and shared, while session flags and cached
 * user data live on the one instance that sharedHelper returns.
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
public class FacebookHelper {

    public static final String TAG = "FacebookHelper";

    // Width and height in pixels requested for each profile photo; it only affects later fetches,
    // because a photo already in the cache is never fetched again.
    public static int photoSize = 512;
    // Size passed to the downloader for the thumbnail it writes next to each large photo.
    public static int thumbnailSize = 64;
    // Cap on how many positive-score rows refreshScores lists; the user's own row is added even
    // past the cap. For example, with maxScores 2 and rows for friends scoring 10, 20 and 30
    // followed by the user, the list holds 10, 20 and the user's row.
    public static int maxScores = 200;

    // Created on the first photo that is missing from the cache and then reused, so isUpdated can
    // poll one object for finished downloads.
    private Downloader downloader;
    // The user's Facebook id set by getBasicInfo; it is the path prefix for posting scores and is
    // compared case-insensitively with each score row to mark the user's own entry.
    String fid;
    String firstname;
    String username;
    // Newline-separated score rows built by refreshScores; null until the first successful load
    // and again after closeSession or logout.
    String scores;
    // Static, so it outlives the instance's state; onDestroy and a failed onCreate set it back to
    // null, after which setup must run again.
    static Activity appContext;
    // Feed dialog parameters stored by setupMessage; postMessage refuses to run while this is
    // null.
    Bundle messageItems;
    private static String appID;
    private static FacebookHelper mSharedHelper;

    // Must be called, directly or through setup, before onCreate, which otherwise only logs and
    // leaves the helper inactive.
    public static void setAppContext(Activity app_context) {
        appContext = app_context;
    }

    public static void setAppID(String app_id) {
        appID = app_id;
    }

    // Stores both values that onCreate checks; call it before onCreate.
    public static void setup(String app_id, Activity app_context) {
        setAppID(app_id);
        setAppContext(app_context);
    }

    // Synchronized lazy creation, so two threads calling this first still share one instance.
    public static synchronized FacebookHelper sharedHelper() {
        if (mSharedHelper == null) {
            mSharedHelper = new FacebookHelper();
        }
        return mSharedHelper;
    }

    //CALLBACK DEFINES
    private UiLifecycleHelper uiHelper;
    // Routes the session changes reported by openActiveSession and UiLifecycleHelper into
    // onSessionStateChange.
    private StatusCallback callback = new StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    // Flag to keep track of whether the activity is resumed
    private boolean isResumed = false;
    // Flag to prevent unexpected actions unless a login is intended
    private boolean allowLogin = false;
    // Flag to let us know that a cached list of friends scores is ready
    boolean updated = false;
    // Flag to let us know that the plugin is busy doing something and can't be interrupted
    boolean busy = false;
    // Flag to let us know that we still need to retrieve basic user info from Facebook
    private boolean requestBasicInfo = false;
    // Flag so basic info handler can load scores when complete
    boolean refreshScores = false;
    // Saved score value, in case we need to get basic info from facebook before posting
    int submitScore = 0;
    // Cached number of friends you invited
    int gInvitedFriends = 0;

    // Protected so other code gets the instance through sharedHelper.
    protected FacebookHelper() {
        // This should only be instantiated once per application
    }

    // Builds the cache path of a user's large photo, e.g. fid "123" gives facebook-123-large.png
    // in the activity's cache directory; appContext must be set, which fetchProfilePicIfNeeded
    // checks before calling.
    private String getScorePhotoPath(String fid) {
        String dir = appContext.getCacheDir().getAbsolutePath() + File.separator;
        String photoname = "facebook-" + fid + "-large.png";
        return dir + photoname;
    }

    // Same naming as the large photo path but with a -small suffix; the downloader writes the
    // thumbnail here.
    private String getScoreThumbnailPath(String fid) {
        String dir = appContext.getCacheDir().getAbsolutePath() + File.separator;
        String photoname = "facebook-" + fid + "-small.png";
        return dir + photoname;
    }

    // Logs every request error but shows a dialog only when the SDK marks the error as one to show
    // the user; the message shown is the SDK's string resource id for the suggested user action.
    final void handleError(FacebookRequestError error) {
        Log.w(TAG, "Facebook - handleError: " + error.getErrorMessage());
        if (error.shouldNotifyUser()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle("Facebook Error");
            builder.setMessage(error.getUserActionMessageId());
            builder.setNeutralButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Central session handler: each branch clears busy, so a session callback always frees
    // openSession for another try. On an opened session it starts getBasicInfo only if an
    // interactive login set requestBasicInfo and the cached id or names are still missing.
    final void onSessionStateChange(Session session, SessionState state, Exception exception) {

        Log.d(TAG, "Facebook: openSession with state: " + state);

        // Handle the session state changes automatically
        if (exception != null) {
            CoreActivity.sendGAEvent("social", "facebook", "login: auth failed - " + exception.getMessage());
            Log.d(TAG, "Facebook: openSession failed: " + exception.getMessage());
            // busy is cleared on failure and on every other state so that openSession can be tried
            // again; getBasicInfo sets it again while it loads.
            busy = false;
        } else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
            CoreActivity.sendGAEvent("social", "facebook", "login: auth succeeded");
            busy = false;

            // If its the first time we login, request basic info if we need it
            if (requestBasicInfo) {
                if (needBasicInfo()) {
                    // Reset the requestBasicInfo flag
                    requestBasicInfo = false;

                    // Now query Facebook and load callbacks with basic info
                    Log.d(TAG, "Facebook: requesting basic info from session handler");
                    getBasicInfo();
                }
            }
        } else {
            busy = false;
        }
    }

    // Runs the request's executeAsync on the activity's UI thread; a null request or a missing
    // activity is only logged, and an exception from executeAsync is caught and logged, so in
    // those cases the request's callback never runs.
    private void runOnUiThread(final Request request) {
        if (request == null) {
            Log.e(TAG, "Facebook: unable to execute because request is null.");

        } else if (appContext == null) {
            Log.e(TAG, "Facebook: unable to execute request, appContext is null. Are you calling setAppContext?");
        } else {
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        request.executeAsync();
                    } catch (Exception ex) {
                        Log.e(TAG, "Facebook: Error executing request: " + ex.getMessage());
                    }
                }
            });
        }
    }

    // True only when an active session exists and its granted permissions include publish_actions.
    public boolean canPublish() {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            List permissions = activeSession.getPermissions();
            return permissions.contains("publish_actions");
        } else {
            return false;
        }
    }

    // Closes the session but, unlike logout, keeps its token and the cached id and names; it
    // clears the pending refresh, the saved score and the basic-info request, so no queued step
    // resumes later.
    public void closeSession() {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            activeSession.close();
        }

        // Reset our session properties
        busy = false;
        updated = false;
        submitScore = 0;
        refreshScores = false;
        requestBasicInfo = false;
        scores = null;
    }

    // Downloads a profile photo only when its large cached file does not exist; the thumbnail file
    // is not checked, so a thumbnail alone does not count as cached.
    public void fetchProfilePicIfNeeded(String fid) {
        if (appContext == null) {
            Log.e(TAG, "Facebook: unable to fetch user's photo, appContext is null. Are you calling setAppContext?");
        } else {
            String photopath = getScorePhotoPath(fid);
            File photofile = new File(photopath);
            if (!photofile.exists()) {
                Log.d(TAG, "Facebook: Fetching photo for user: " + fid);

                // Create a new downloader object, we will customize it, and don't want other things affecting us.
                if (downloader == null) {
                    downloader = new Downloader(appContext);
                    downloader.autoCleanup = true;
                }

                // Asks the Graph picture endpoint for the user's image at photoSize on each side;
                // the last argument is the event name handed to the downloader with the request.
                String facebookPhotoResource = "https://graph.facebook.com/" + fid + "/picture?width=" + FacebookHelper.photoSize + "&height=" + FacebookHelper.photoSize;
                String photoThumbPath = getScoreThumbnailPath(fid);
                downloader.requestImage(facebookPhotoResource, photopath, photoThumbPath, FacebookHelper.thumbnailSize, "GameServices::notificationPhoto");
            }
        }
    }

    // Sends a Graph "me" request on the UI thread and stores the id and names in the callback.
    // Names that come back null are stored as "", which needBasicInfo accepts, so a user without a
    // username does not cause repeated requests. After success it continues a pending
    // refreshScores or submitScore.
    public void getBasicInfo() {

        // Reset the requestBasicInfo flag
        requestBasicInfo = false;

        if (!isAuthorized()) {
            Log.d(TAG, "Facebook: getBasicInfo is not authorized");
        } else {
            busy = true;
            Log.d(TAG, "Facebook: getBasicInfo sending request");
            Request request = Request.newMeRequest(Session.getActiveSession(), new GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // Stays true unless busy is handed to a follow-up call, so busy is cleared at
                    // the end on failure or when nothing is pending.
                    boolean finished = true;

                    if (user != null) {
                        fid = user.getId();
                        username = user.getUsername();
                        firstname = user.getFirstName();
                        if (username == null) {
                            username = "";
                        }
                        if (firstname == null) {
                            firstname = "";
                        }

                        Log.d(TAG, "Facebook: getBasicInfo fid: " + fid + " username: " + username + " firstname: " + firstname);
                        updated = true;

                        // Notify listeners that login info is available
                        CoreActivity.dispatchCustomEvent("GameServices::notificationLogin");

                        // A pending refresh wins over a saved score; if both are pending, only the
                        // refresh runs here and submitScore keeps its saved value.
                        if (!needBasicInfo()) {
                            if (refreshScores) {
                                // Reset the refresh scores flag
                                Log.d(TAG, "Facebook: basic info handler requesting scores");
                                refreshScores = false;
                                // busy must be cleared before this call, because refreshScores
                                // returns without doing anything while busy is set.
                                busy = false;
                                finished = false;
                                refreshScores();
                            } else if (submitScore > 0) {
                                // Reset the saved score and send it
                                Log.d(TAG, "Facebook: basic info handler sending score");
                                // The saved score is cleared before the call so that submitScore
                                // starts clean; it saves the score again itself if it still needs
                                // permission. busy is left set, since submitScore does not check
                                // it.
                                int temp = submitScore;
                                submitScore = 0;
                                finished = false;
                                submitScore(temp);
                            }
                        }
                    } else {
                        Log.e(TAG, "Facebook: Failed to getBasicInfo: " + response);
                    }

                    // If we were requesting score in this process, then do not clear busy flag
                    if (finished) {
                        busy = false;
                    }
                }
            });
            runOnUiThread(request);
        }
    }

    // Read-and-reset: returns the number of invited friends and sets the count to zero, so a
    // second call returns 0 until another invite dialog completes.
    public int getInvitedFriends() {
        int temp = gInvitedFriends;
        gInvitedFriends = 0;
        return temp;
    }

    public String getScores() {
        return scores;
    }

    // Returns the cached first name, or "" before basic info has loaded or after logout.
    public String getUser() {
        if (firstname == null) {
            return "";
        } else {
            return firstname;
        }
    }

    // Returns the cached id, or "" when none is loaded.
    public String getUserId() {
        if (fid == null) {
            return "";
        } else {
            return fid;
        }
    }

    // Needs both a successful onCreate (uiHelper set) and an opened active session, so before
    // onCreate every request method refuses to run.
    public boolean isAuthorized() {
        boolean result = false;
        if (uiHelper != null) {
            Session activeSession = Session.getActiveSession();
            if (activeSession != null && activeSession.isOpened()) {
                result = true;
            }
        }
        return result;
    }

    public boolean isBusy() {
        return busy;
    }

    // Read-and-clear: true once after basic info or scores load, after logout, or after the
    // downloader reports a finished download, then false until the next change. Only one poller
    // sees each change.
    public boolean isUpdated() {
        // Finished photo downloads also count as an update
        if (downloader != null && downloader.isDownloadUpdated()) {
            // Clear the updated flag on downloader
            updated = true;
            downloader.clearDownloadUpdated();
        }

        boolean result = updated;
        updated = false;
        return result;
    }

    // Unlike closeSession, this clears the stored token and the active session, drops the cached
    // id, names and scores, and sets updated so a poller notices the logout.
    public void logout() {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            activeSession.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }

        // Clear out our cached props
        fid = null;
        username = null;
        firstname = null;
        scores = null;

        busy = false;
        updated = true;

        CoreActivity.sendGAEvent("social", "facebook", "logout");
    }

    public boolean needBasicInfo() {
        // "" for the names passes the check, but null does not, and the id must be non-empty.
        return (fid == null || fid.length() == 0 || username == null || firstname == null);
    }

    // Forwards results of the login and permission screens to the SDK; returns false when onCreate
    // has not set up the helper, so the caller knows nothing handled the result.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (uiHelper == null) {
            return false;
        }
        uiHelper.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    // Must follow setup. It builds the UiLifecycleHelper with the shared callback, tries a silent
    // session open and activates app event logging. Any exception clears the app id, activity and
    // helper, so later calls act as though setup never happened.
    public void onCreate(Bundle bundle) {
        try {
            if (appID == null || appContext == null) {
                Log.e(TAG, "Facebook: setup required before calling onCreate");
            } else {
                Log.e(TAG, "Facebook: initializing sdk: " + Settings.getSdkVersion() + " app: " + appID);
                uiHelper = new UiLifecycleHelper(appContext, callback);
                uiHelper.onCreate(bundle);
                // false means only a cached token is reused; no login screen is shown from
                // onCreate.
                openSession(false);
                AppEventsLogger.activateApp(appContext, appID);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Facebook: exception thrown on setup: " + ex.getMessage());
            appID = null;
            appContext = null;
            uiHelper = null;
        }
    }

    // Does nothing unless onCreate succeeded; afterwards setup must be called again before the
    // next onCreate, because the static app id and activity are cleared.
    public void onDestroy() {
        if (uiHelper != null) {
            closeSession();
            uiHelper.onDestroy();
            uiHelper = null;
            appID = null;
            appContext = null;
        }
    }

    // Forwards the pause to the SDK helper and clears isResumed.
    public void onPause() {
        if (uiHelper != null) {
            uiHelper.onPause();
            isResumed = false;
        }
    }

    // Replays the current state of an opened or closed session through onSessionStateChange before
    // forwarding the resume. This clears a busy flag left from an open, and it can start
    // getBasicInfo if an interactive login is still waiting for it.
    public void onResume() {
        if (uiHelper != null) {
            Session activeSession = Session.getActiveSession();
            if (activeSession != null && (activeSession.isOpened() || activeSession.isClosed())) {
                // Run the current session state through the state handler again
                onSessionStateChange(activeSession, activeSession.getState(), null);
            }
            uiHelper.onResume();
            isResumed = true;
        }
    }

    // Lets the SDK helper save its session state into the activity's bundle.
    public void onSaveInstanceState(Bundle outState) {
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    // Opens the active session, with a login screen only when loginIfNeeded is true. The call does
    // nothing while busy or when a session is already open, but allowLogin is stored first even
    // then. busy stays set until the session callback clears it.
    public void openSession(boolean loginIfNeeded) {
        if (uiHelper != null) {
            // Store login flag first
            allowLogin = loginIfNeeded;
            Log.d(TAG, "Facebook: openSession app: " + appID + " allowLogin: " + allowLogin + " busy: " + busy);
            if (!busy) {
                Session activeSession = Session.getActiveSession();
                if (activeSession != null && activeSession.isOpened()) {
                    Log.d(TAG, "Facebook: openSession already has an open active session.");
                } else {
                    busy = true;
                    updated = false;
                    if (allowLogin) {
                        // Report the login attempt
                        CoreActivity.sendGAEvent("social", "facebook", "login: auth started");

                        // Request user info on first login
                        requestBasicInfo = true;
                    }

                    // Asks only for the public_profile and user_friends read permissions;
                    // publish_actions is requested separately by requestPublishPermission.
                    Session session = Session.openActiveSession(appContext, allowLogin, Arrays.asList(new String[]{"public_profile", "user_friends"}), callback);
                    // A null result means no session was opened, for example a silent open with no
                    // cached token, so busy is cleared here.
                    if (session == null) {
                        busy = false;
                    }
                }
            }
        }
    }

    // Shows the feed dialog on the UI thread with the parameters from setupMessage. The outcome is
    // only logged: a post_id means posted, no post_id means the cancel button, and
    // FacebookOperationCanceledException means the dialog was closed.
    public void postMessage() {
        if (messageItems == null) {
            Log.e(TAG, "Error sending facebook message - setupMessage needs to be first");
        } else {
            Log.d(TAG, "Displaying Facebook Feed Dialog");
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebDialog feedDialog = (new FeedDialogBuilder(appContext, Session.getActiveSession(), messageItems))
                                .setOnCompleteListener(new OnCompleteListener() {

                                    @Override
                                    public void onComplete(Bundle values,
                                                           FacebookException error) {
                                        if (error == null) {
                                            final String postId = values.getString("post_id");
                                            if (postId != null) {
                                                Log.d(TAG, "Facebook message successfully sent");
                                            } else {
                                                Log.d(TAG, "Facebook message cancelled by user pressing cancel button");
                                            }
                                        } else if (error instanceof FacebookOperationCanceledException) {
                                            Log.d(TAG, "Facebook message cancelled by user pressing close button");
                                        } else {
                                            Log.e(TAG, "Facebook message network error");
                                        }

                                    }

                                }).build();
                        feedDialog.show();
                    } catch (Exception ex) {
                        Log.e(TAG, "Facebook: Error showing feed dialog: " + ex.getMessage());
                    }
                }
            });
        }
    }

    // Checks run in order: not authorized or busy drops the call without queuing it; missing basic
    // info sets refreshScores so getBasicInfo calls back here; otherwise a non-empty app id is
    // needed. The request reads the app's scores with their users.
    public void refreshScores() {
        if (!isAuthorized()) {
            Log.d(TAG, "Facebook: refreshScores - not authorized");
        } else if (busy) {
            Log.d(TAG, "Facebook: refreshScores - busy");
        } else if (needBasicInfo()) {
            // Get basic info first then call refresh scores after successful callback
            Log.d(TAG, "Facebook: refreshScores - need basic info first");
            refreshScores = true;
            getBasicInfo();
        } else if (appID != null && appID.length() > 0) {
            // Try to download the scores
            Log.d(TAG, "Facebook: refreshScores - requesting scores");
            refreshScores = false;

            busy = true;
            updated = false;
            // The Graph path is the app id followed by /scores, with only the score and user
            // fields requested.
            String requestTitle = appID + "/scores";
            Bundle params = new Bundle();
            params.putString("fields", "score,user");
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), requestTitle, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    GraphObject graphObject = response.getGraphObject();
                    if (error != null) {
                        handleError(error);
                        Log.d(TAG, "Facebook: refreshScores: Failed to retrieve scores - " + error.getErrorMessage());
                    } else if (graphObject != null) {
                        try {
                            // Each row is score,firstname,0,facebook,fid,0,me. For example, the
                            // user with id 7, name "Ann Lee" and score 300 gives
                            // "300,Ann,0,facebook,7,0,1".
                            StringBuilder sb = new StringBuilder("");
                            JSONArray dataArray = (JSONArray) graphObject.getProperty("data");
                            // We must enumerate over the dataArray
                            int unavail_index = 1;
                            int count = 0;
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                JSONObject usr = obj.getJSONObject("user");
                                String name_fid = usr.getString("id");
                                String name_firstname = usr.getString("name");
                                // Keeps the first space-separated word, e.g. "Ann Lee" becomes
                                // "Ann"; a name that starts with a space gives "", which the check
                                // below can then replace.
                                name_firstname = name_firstname.split(" ", -1)[0];
                                int name_score = obj.getInt("score");
                                // fid is loaded here, because the needBasicInfo branch runs before
                                // this request is sent.
                                boolean me = name_fid.equalsIgnoreCase(fid);

                                // Fill out blank data
                                if (!StringUtils.isValid(name_firstname)) {
                                    name_firstname = "Friend " + unavail_index++;
                                }

                                // List friends with positive scores up to maxScores, and always list the user's own score.
                                if ((name_score > 0 && count < maxScores) || me) {
                                    sb.append(name_score);
                                    sb.append(",");
                                    sb.append(name_firstname);
                                    sb.append(",");
                                    sb.append(0);
                                    sb.append(",");
                                    sb.append("facebook");
                                    sb.append(",");
                                    sb.append(name_fid);
                                    sb.append(",");
                                    sb.append(0);
                                    sb.append(",");
                                    sb.append(me ? 1 : 0);
                                    // A newline is written only when more rows follow in the data
                                    // array.
                                    if (i + 1 < dataArray.length()) {
                                        sb.append("\n");
                                    }
                                    // Each listed row's photo is fetched unless it is already
                                    // cached, so the photos are ready when the score list is
                                    // shown.
                                    fetchProfilePicIfNeeded(name_fid);
                                    count++;
                                }
                            }
                            // scores and updated change only after the whole array parses; a
                            // JSONException or NullPointerException leaves the previous scores and
                            // updated unchanged, and busy is still cleared below.
                            scores = sb.toString();
                            Log.d(TAG, "Retrieved scores: " + scores);
                            updated = true;

                            // Report back scores callback
                            CoreActivity.dispatchCustomEvent("GameServices::notificationScores");
                        } catch (JSONException ex) {
                            Log.e(TAG, "Facebook: Failed to parse JSON response: " + ex.getMessage());
                        } catch (NullPointerException ex) {
                            Log.e(TAG, "Facebook: Failed to parse JSON response: " + ex.getMessage());
                        }
                    } else {
                        Log.d(TAG, "Facebook: refreshScores: No Scores found.");
                    }

                    // Clear the busy flag
                    busy = false;
                }
            });
            // GET reads the scores; the fields parameter limits what each entry returns.
            request.setHttpMethod(HttpMethod.GET);
            request.setParameters(params);
            runOnUiThread(request);
        } else {
            Log.d(TAG, "Facebook: refreshScores - need a valid app id to refresh scores");
        }
    }

    // Asks for publish_actions with a friends audience, trying the Facebook app first and falling
    // back to the web. The callback resends the score that submitScore saved once publishing is
    // granted, and drops it on an error.
    public void requestPublishPermission() {
        if (appContext == null) {
            Log.d(TAG, "Facebook: unable to request permission, appContext is null. Are you calling setAppContext?");
        } else {
            // Display the Facebook publish permission dialog
            final Session activeSession = Session.getActiveSession();
            if (activeSession != null) {
                try {
                    List<String> perms = new ArrayList<String>();
                    perms.add("publish_actions");
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(appContext, perms);
                    newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    newPermissionsRequest.setCallback(new StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (exception != null) {
                                Log.e(TAG, "Facebook: requestPublishPermission failed: " + exception.getMessage());
                                // Cancel the submitScore process
                                submitScore = 0;
                            } else {
                                // Retry the saved score once publishing is allowed
                                if (canPublish() && submitScore > 0) {
                                    int temp = submitScore;
                                    submitScore = 0;
                                    submitScore(temp);
                                }
                            }

                        }
                    });
                    activeSession.requestNewPublishPermissions(newPermissionsRequest);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception thrown on requesting publish permissions: " + ex.getMessage());
                }
            }
        }
    }

    // Shows the requests dialog on the UI thread, limited to friends who do not use the app, with
    // a fixed message and the given title. On a send it counts the recipients into gInvitedFriends
    // for getInvitedFriends, and each outcome shows a short toast.
    public void sendInvites(final String title) {
        Log.d(TAG, "Facebook showing sendInvites dialog");

        Bundle params = new Bundle();
        params.putString("message", "You need to give this game a try!");
        params.putString("filters", "app_non_users");
        params.putString("title", title);

        final Bundle sendbundle = params;
        appContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebDialog requestsDialog = (new RequestsDialogBuilder(appContext, Session.getActiveSession(), sendbundle))
                            .setOnCompleteListener(new OnCompleteListener() {

                                @Override
                                public void onComplete(Bundle values,
                                                       FacebookException error) {
                                    if (error == null) {
                                        // request passed the error check, but let's check that
                                        // the user clicked on Send to make sure some request
                                        // was actually sent; the way to do that is check if
                                        // the bundle returned has request ids listed in it.
                                        final String requestId = values.getString("request");
                                        if (requestId != null) {

                                            // Count the invited friends
                                            gInvitedFriends = 0;
                                            // The recipients are "to[0]", "to[1]" and so on:
                                            // counted by index up to the first one missing.
                                            while (values.containsKey("to[" + gInvitedFriends + "]")) {
                                                gInvitedFriends++;
                                            }

                                            Log.d(TAG, "Facebook successfully sent " + gInvitedFriends + " friends with requestId " + requestId);
                                            Toast.makeText(appContext, "Facebook message has been sent", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Log.d(TAG, "Facebook request cancelled by user pressing cancel button");
                                            Toast.makeText(appContext, "Facebook request cancelled", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (error instanceof FacebookOperationCanceledException) {
                                        Log.d(TAG, "Facebook request cancelled by user pressing close button");
                                        Toast.makeText(appContext, "Facebook request cancelled", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.e(TAG, "Facebook request network error");
                                        Toast.makeText(appContext, "Facebook error sending request", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).build();
                    requestsDialog.show();
                } catch (Exception ex) {
                    Log.e(TAG, "Facebook: Error showing request dialog: " + ex.getMessage());
                }
            }
        });
    }

    // Same read-and-reset as getInvitedFriends, so calling either one clears the count.
    public int sentInvites() {
        return getInvitedFriends();
    }

    // Replaces any earlier message; the bundle stays set, so postMessage can show it again until
    // this is called with new values.
    public void setupMessage(String to, String name, String caption, String desc, String link) {

        messageItems = new Bundle();
        messageItems.putString("to", to);
        messageItems.putString("name", name);
        messageItems.putString("caption", caption);
        messageItems.putString("description", desc);
        messageItems.putString("link", link);

    }

    // Posts a score only if it beats the stored one. Missing basic info or publish permission
    // saves the score in the field and starts the step that calls this again when done. Otherwise
    // it reads the user's current score, posts the new one only when it is higher, then refreshes
    // the friends' list.
    public void submitScore(int score) {
        if (!isAuthorized()) {
            Log.d(TAG, "Facebook: submitScore is not authorized");
        } else if (needBasicInfo()) {
            // Get basic info first, and then retry our submitScore call
            Log.d(TAG, "Facebook: submitScore needs basic info first, so requesting");
            submitScore = score;
            getBasicInfo();
        } else if (!canPublish()) {
            // Request user permissions to post, and then retry our submitScore call
            Log.d(TAG, "Facebook: submitScore needs publish permission, so requesting");
            submitScore = score;
            requestPublishPermission();
        } else {
            busy = true;
            updated = false;
            // This local copy hides the field, so the callbacks compare and log the value passed
            // in, even if the field is changed by another call in the meantime.
            final int submitScore = score;
            final Bundle newscore = new Bundle();
            // The same bundle is the parameter set for both the GET and the POST, and the score is
            // sent as a decimal string.
            newscore.putString("score", "" + score);

            // Send graph api request, so lets get our own score from Facebook
            final String requestTitle = fid + "/scores";
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), requestTitle, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {

                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        GraphObject graphObject = response.getGraphObject();

                        // Stays 0 when there is no data or it fails to parse, so any positive
                        // score is then posted. For example, a stored 150 and a new 120 only
                        // refreshes the list, while a new 200 is posted first.
                        int fbscore = 0;
                        if (graphObject != null) {
                            try {
                                JSONArray dataArray = (JSONArray) graphObject.getProperty("data");
                                if (dataArray != null && dataArray.length() > 0) {
                                    // The first entry of the user's own scores path is taken as
                                    // the current score.
                                    fbscore = dataArray.getJSONObject(0).getInt("score");
                                }
                            } catch (JSONException ex) {
                                Log.d(TAG, "Facebook: Failed to parse JSON response: " + ex.getMessage());
                            }
                        }

                        Log.d(TAG, "Facebook: Fb score is " + fbscore);
                        if (submitScore > fbscore) {
                            Log.d(TAG, "Facebook: Posting new score of " + submitScore);

                            // Save user high score
                            Request request2 = Request.newGraphPathRequest(Session.getActiveSession(), requestTitle, new Request.Callback() {
                                @Override
                                public void onCompleted(Response response2) {
                                    FacebookRequestError error = response2.getError();
                                    if (error != null) {
                                        handleError(error);
                                        Log.e(TAG, "Facebook: Failed to post score: " + error.getErrorMessage());
                                    } else {
                                        Log.i(TAG, "Facebook: Submitted high score of " + submitScore + " successful.");
                                    }

                                    // Clear the busy flag
                                    busy = false;

                                    // Refresh the list of friends scores
                                    refreshScores();
                                }
                            });
                            // The POST is executed straight from this callback instead of through
                            // runOnUiThread; its callback clears busy before refreshScores,
                            // because refreshScores returns early while busy is set.
                            request2.setHttpMethod(HttpMethod.POST);
                            request2.setParameters(newscore);
                            request2.executeAsync();
                        } else {
                            Log.d(TAG, "Facebook: Existing score is higher - not posting new score");
                            busy = false;
                            refreshScores();
                        }

                    } else {
                        Log.e(TAG, "Facebook: Error retrieving current score: " + error.getErrorMessage());
                        // If the current score cannot be read, nothing is posted and the list is
                        // not refreshed; only busy is cleared.
                        busy = false;
                    }
                }
            });
            request.setHttpMethod(HttpMethod.GET);
            request.setParameters(newscore);
            // The analytics event below is sent when the read request is queued, before it is
            // known whether the score will be posted.
            runOnUiThread(request);

            // Store reported score as an event
            CoreActivity.sendGAEvent("social", "facebook", "score", score);
        }
    }
}
