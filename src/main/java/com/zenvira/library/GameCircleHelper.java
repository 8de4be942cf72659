/*
 * Wraps the Amazon GameCircle client in one shared helper that a game drives through login,
 * logout, score and achievement calls. initialize stores the activity and, unless a saved
 * preference turned it off, starts the asynchronous client setup. The AmazonGamesCallback methods
 * then either clear the client or keep it and open sign-in or start a timer that fetches the local
 * player profile every two seconds. Leaderboard data moves through submitScore, refreshScores,
 * refreshPlayerScore and then refreshAllScores, each step started from the previous callback, and
 * the results are cached as comma-separated rows per leaderboard that getScores joins. The shared
 * flags mBusy and mUpdated act as a one-request-at-a-time guard and a read-once change signal,
 * which the caller checks through isBusy and isUpdated.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.SharedPreferences;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.html5.overlay.PopUpPrefs;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements AmazonGamesCallback so that it can pass itself to AmazonGamesClient.initialize and
 * receive the ready or not-ready result.
 */
public class GameCircleHelper implements AmazonGamesCallback {
    public static final String TAG = "GameCircleHelper";
    /**
     * Created lazily by sharedHelper; the constructor is public, so this is the shared instance
     * but not necessarily the only one.
     */
    private static GameCircleHelper mHelper = null;
    
    /**
     * Chosen through setLeaderboard and setAchievements before initialization, because
     * initGameCircle reads them only when it builds the feature set.
     */
    private boolean mLeaderboards;
    private boolean mAchievements;
    /**
     * True while a GameCircle request is in flight and cleared in that request's callback; login
     * and the score refresh methods do nothing while it is set.
     */
    private boolean mBusy;
    /**
     * Set whenever the profile, the caches or the service state change; isUpdated returns it and
     * clears it.
     */
    private boolean mUpdated;
    /**
     * Marks that the player-score callback should go on to fetch the whole board.
     */
    private boolean mRefreshScores;
    /**
     * Carries login's allowUI across the asynchronous initialization so that onServiceReady knows
     * whether to open the sign-in page.
     */
    private boolean mAllowLogin;
    private AmazonGamesClient mAmazonClient;
    private Activity mActivityContext;
    private Player mPlayerProfile;
    /**
     * Both maps are keyed by leaderboard id and hold newline-terminated text rows; mScores holds
     * the board and mPlayerScores holds the local player's own row.
     */
    private Map<String, String> mScores;
    private Map<String, String> mPlayerScores;
    private Timer mProfilePollTimer;
    /**
     * Counts timer ticks that issued a profile fetch; stopProfilePollTimer resets it to zero.
     */
    private int mProfileRetryCount;
    private int mProfileMaxRetries;

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized GameCircleHelper sharedHelper() {
        if(mHelper == null) mHelper = new GameCircleHelper();
        return mHelper;
    }
    
    public GameCircleHelper() {
        mLeaderboards = false;
        mAchievements = false;
        mBusy = false;
        mUpdated = false;
        mRefreshScores = false;
        mAllowLogin = false;
        mScores = new HashMap<String, String>();
        mPlayerScores = new HashMap<String, String>();
        mProfileRetryCount = 0;
        mProfileMaxRetries = 0;
    }
    
    public void setLeaderboard() {
        mLeaderboards = true;
    }

    public void setAchievements() {
        mAchievements = true;
    }

    /**
     * Requires mActivityContext to be set. commit writes synchronously, so the choice survives a
     * restart: login stores true and fakeLogout stores false.
     */
    private void setAutoInit(boolean autoinit) {
        SharedPreferences prefs = mActivityContext.getSharedPreferences("gamecircle", Activity.MODE_PRIVATE);
        prefs.edit().putBoolean("autoinit", autoinit).commit();
    }

    /**
     * Defaults to true when the key has never been written, so the first launch initializes
     * automatically; returns false when no activity is set.
     */
    private boolean shouldAutoInit() {
        boolean result = false;
        if(mActivityContext != null) {
            SharedPreferences prefs = mActivityContext.getSharedPreferences("gamecircle", Activity.MODE_PRIVATE);
            result = prefs.getBoolean("autoinit", true);
        }
        
        return result;
    }
    
    /**
     * Both must hold: the client reference that onServiceReady stored and the SDK's own static
     * initialized flag.
     */
    public boolean isInitialized() {
        return mAmazonClient != null && AmazonGamesClient.isInitialized();
    }
    
    /**
     * mBusy stays true until onServiceReady or onServiceNotReady clears it. Example: only
     * setLeaderboard called, so features is EnumSet.of(Leaderboards); with neither flag set,
     * features stays null and is passed on unchanged.
     */
    private void initGameCircle() {
        if(mActivityContext == null) {
            Log.e(TAG, "Failed to initialize GameCircle, activity is null.");
        }
        else {
            try {
                mBusy = true;
                EnumSet<AmazonGamesFeature> features = null;
                if(mLeaderboards && mAchievements) {
                    Log.d(TAG, "GameCircle will enable achievments and leaderboards.");
                    features = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
                }
                else if(mLeaderboards) { 
                    Log.d(TAG, "GameCircle will enable leaderboards.");
                    features = EnumSet.of(AmazonGamesFeature.Leaderboards);
                }
                else if(mAchievements) {
                    Log.d(TAG, "GameCircle will enable achievments.");
                    features = EnumSet.of(AmazonGamesFeature.Achievements);
                }
                
                AmazonGamesClient.initialize(mActivityContext, this, features);
            }
            catch(Exception e) {
                mBusy = false;
                Log.e(TAG, "Error initializing GameCircle: " + e.getMessage());
                Log.toast("GameCircle Error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Stops any earlier timer first, so only one poll runs at a time and the count starts again at
     * zero.
     */
    private synchronized void startProfilePollTimer(int maxTries) {
        stopProfilePollTimer();
        mProfileMaxRetries = maxTries;
        Log.d(TAG, "Starting poll timer with max retries: " + maxTries);
        mProfilePollTimer = new Timer();
        mProfilePollTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread. The limit is checked before counting, so with maxTries
                // 10 the ticks at 0 through 18 seconds each fetch (count 1 to 10) and the tick at
                // 20 seconds sees 10 >= 10 and stops.
                stopPollingIfNeeded();
                // Returns early when the limit was reached just now or when a successful profile
                // callback has already stopped the timer.
                if (!isProfilePolling()) {
                    return;
                }
                mProfileRetryCount++;
                refreshPlayerProfile();
            }
            
        }, 0, 2000);
    }
    
    /**
     * Timer.cancel stops later runs but does not interrupt a run already in progress.
     */
    private synchronized void stopProfilePollTimer() {
        if(mProfilePollTimer != null) {
            Log.d(TAG, "Stopping poll timer");
            mProfilePollTimer.cancel();
            mProfilePollTimer = null;
        }
        
        mProfileRetryCount = 0;
    }
    
    private synchronized void stopPollingIfNeeded() {
        if(isProfilePolling() && mProfileRetryCount >= mProfileMaxRetries) {
            Log.w(TAG, "Retries exceeded, giving up.");
            stopProfilePollTimer();
            // Lets the caller notice through isUpdated that polling ended without a profile.
            mUpdated = true;
        }
    }
    
    private boolean isProfilePolling() {
        return mProfilePollTimer != null;
    }
    
    /**
     * With mAmazonClient null, every method that needs the client logs an error and returns, and
     * isInitialized reports false.
     */
    @Override
    public void onServiceNotReady(AmazonGamesStatus status) {
        Log.w(TAG, "GameCircle service is not ready (" + status + ")");
        Log.toast("GameCircle service is not ready (" + status + ")");
        // Cleared so that a later ready callback does not open the sign-in page the user asked for
        // earlier.
        mAllowLogin = false;
        mBusy = false;
        mAmazonClient = null;
        mUpdated = true;
    }

    @Override
    public void onServiceReady(AmazonGamesClient amazonGamesClient) {
        Log.d(TAG, "GameCircle service is ready.");
        mBusy = false;
        mUpdated = true;
        mAmazonClient = amazonGamesClient;
        
        //
        // Position popup at the top center
        //
        mAmazonClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
        
        // Sign-in is shown at most once per login request, because the flag is cleared before
        // showLogin; otherwise up to 10 profile fetches are made.
        if(mAllowLogin) {
            mAllowLogin = false;
            showLogin();
        }
        else {
            startProfilePollTimer(10);
        }
    }
    
    /**
     * Must be called before login or logout, since setAutoInit uses the stored activity without a
     * null check.
     */
    public void initialize(Activity context) {
        mActivityContext = context;
        if(shouldAutoInit()) {
            Log.d(TAG, "Initialze GameCircle (auto init).");
            initGameCircle();
        }
    }
    
    /**
     * Unlike destroy, keeps mAmazonClient and the activity set.
     */
    public void release() {
        Log.d(TAG, "Release GameCircle.");
        if(mAmazonClient != null) mAmazonClient.release();
    }
    
    /**
     * After this, initialize must run again before login, because the activity reference is
     * cleared.
     */
    public void destroy() {
        Log.d(TAG, "Destroy GameCircle.");
        if(mAmazonClient != null) mAmazonClient.shutdown();
        mAmazonClient = null;
        mActivityContext = null;
    }
    
    public void disablePopup() {
        // Does not touch mAmazonClient, so it can be called before or after initialization.
        PopUpPrefs.INSTANCE.disable();
    }
    
    /**
     * Resets local state only: it stops polling, shuts the client down, stores autoinit false so
     * the next initialize skips setup, and clears the profile and both caches. Called from logout
     * and when a profile fetch reports an authentication error.
     */
    private void fakeLogout() {
        stopProfilePollTimer();
        if(mAmazonClient != null) {
            mAmazonClient.release();
            mAmazonClient.shutdown();
            mAmazonClient = null;
        }
        setAutoInit(false);
        mPlayerProfile = null;
        mScores.clear();
        mPlayerScores.clear();
        mUpdated = true;
    }
    
    public void showOverlay() {
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to show overlay. GameCircle is currently unavalable or not yet initialized.");
        }
        else {
            Log.i(TAG, "Showing GameCircle overlay screen");
            // Held until the overlay request's callback, so login and score refreshes are refused
            // meanwhile.
            mBusy = true;
            AGResponseHandle<RequestResponse> handle = mAmazonClient.showGameCircle((Object[]) null);
            handle.setCallback(new AGResponseCallback<RequestResponse>() {

                @Override
                public void onComplete(RequestResponse result) {
                    if(result.isError()) {
                        ErrorCode error = result.getError();
                        Log.e(TAG, "Error showing GameCircle overlay - " + error);
                    }
                    else {
                        Log.d(TAG, "Showing GameCircle overlay.");
                    }
                    mBusy = false;
                }
            });
        }
    }
    
    /**
     * Reached from login when the client is ready but no profile is held, and from onServiceReady
     * when login asked for UI.
     */
    public void showLogin() {
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to show login. GameCircle is currently unavalable or not yet initialized.");
        }
        else {
            Log.i(TAG, "Showing GameCircle login screen");
            mBusy = true;
            AGResponseHandle<RequestResponse> handle = mAmazonClient.showSignInPage((Object[]) null);
            handle.setCallback(new AGResponseCallback<RequestResponse>() {

                @Override
                public void onComplete(RequestResponse result) {
                    if(result.isError()) {
                        ErrorCode error = result.getError();
                        Log.e(TAG, "Error showing GameCircle login screen - " + error);
                        Log.toast("GameCircle login failed - " + error);
                    }
                    else {
                        Log.d(TAG, "Showing GameCircle login screen.");
                    }
                    mBusy = false;
                }
            });
        }
    }
    
    /**
     * allowUI is only logged; logout always runs, even while mBusy is set.
     */
    public void logout(boolean allowUI) {
        Log.d(TAG, "Logout allowUI: " + allowUI + " busy: " + mBusy);
        fakeLogout();
    }
    
    /**
     * When busy, it only shows a toast if UI is allowed. Otherwise it stores autoinit true and
     * then initializes, signs in or polls. Example: login(false) before initialization leaves
     * mAllowLogin false, so onServiceReady starts the ten-try poll instead of showing sign-in.
     */
    public void login(boolean allowUI) {
        Log.d(TAG, "Login allowUI: " + allowUI + " busy: " + mBusy);
        if(mBusy) {
            if(allowUI) {
                Log.toast("GameCircle is currently busy");
            }
        }
        else {
            setAutoInit(true);
            if(!isInitialized()) {
                mAllowLogin = allowUI;
                initGameCircle();
            }
            else if(!isAuthenticated() && allowUI) {
                showLogin();
            }
            else {
                startProfilePollTimer(10);
            }
        }
    }
    
    public String getUser() {
        // Returns "Guest" when no profile is held; a held profile can still give a null alias.
        return mPlayerProfile != null ? mPlayerProfile.getAlias() : "Guest";
    }
    
    public boolean hasPlayerProfile() {
        return mPlayerProfile != null && mPlayerProfile.getAlias() != null;
    }
    
    public boolean isAuthenticated() {
        return isInitialized() && hasPlayerProfile();
    }
    
    /**
     * Each call makes one fetch. Only a result with an alias stops the poll timer, so failures
     * leave it running until the retry limit.
     */
    public void refreshPlayerProfile() {
        if(!isInitialized()) {
            Log.w(TAG, "Failed to retrieve player profile - GameCircle currently unavailable or not yet initialized.");
        }
        else {
            ProfilesClient pc = mAmazonClient.getProfilesClient();
            AGResponseHandle<RequestPlayerProfileResponse> handle = null;
            handle = pc.getLocalPlayerProfile((Object[]) null);

            handle.setCallback(new AGResponseCallback<RequestPlayerProfileResponse>() {

                @Override
                public void onComplete(RequestPlayerProfileResponse result) {
                    if(result.isError()) {
                        ErrorCode error = result.getError();
                        // An authentication error while a profile is already held tears the client
                        // down through fakeLogout; without a held profile it counts as one more
                        // failed attempt.
                        if(error == ErrorCode.AUTHENTICATION_ERROR && hasPlayerProfile()) {
                            fakeLogout();
                        }
                        mPlayerProfile = null;
                        Log.d(TAG, "Failed to retrieve profile (" + error + "). (attempt # " + mProfileRetryCount + ")");
                    }
                    else {
                        mPlayerProfile = result.getPlayer();
                        // A player without an alias fails hasPlayerProfile, so polling goes on.
                        if(hasPlayerProfile()) {
                            Log.d(TAG, "Retrieved profile: " + mPlayerProfile.getPlayerId() + " - " + mPlayerProfile.getAlias());
                            stopProfilePollTimer();
                        }
                        else {
                            Log.d(TAG, "Retrieved profile, but it is null. (attempt # " + mProfileRetryCount + ")");
                        }
                    }

                    mUpdated = true;
                }
            });
        }
    }
    
    public boolean isBusy() {
        return mBusy;
    }
    
    /**
     * Read-and-clear: two calls in a row with no change in between return true and then false, so
     * each change is reported once.
     */
    public boolean isUpdated() {
        boolean updated = mUpdated;
        mUpdated = false;
        return updated;
    }
    
    public boolean isAvailable() {
        return isInitialized();
    }
        
    /**
     * The callback clears mBusy before calling refreshScores, because that method does nothing
     * while busy; the refresh runs whether or not the submission succeeded.
     */
    public void submitScore(final String leaderboard, final long score) {
        Log.d(TAG, "Submit score: " + score + " leaderboard: " + leaderboard + " busy: " + mBusy);
        
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to send score of " + score + " - GameCircle currently unavailable.");
        }
        else if(leaderboard == null || leaderboard.length() == 0) {
            Log.e(TAG, "Failed to send score of " + score + " - No Leaderboard specified.");
        }
        else {
            mBusy = true;
            LeaderboardsClient lbClient = mAmazonClient.getLeaderboardsClient();
            AGResponseHandle<SubmitScoreResponse> handle = lbClient.submitScore(leaderboard, score);
            handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() {

                @Override
                public void onComplete(SubmitScoreResponse result) {
                    mBusy = false;
                    if(result.isError()) {
                        Log.e(TAG, "Error submitting score: " + score + " " + result.getError());
                    }
                    else {
                        Log.d(TAG, "Submitted score of " + score + " successfully.");
                    }
                    
                    refreshScores(leaderboard);
                }

            });
        }
    }
    
    /**
     * Joins the board rows and then the player row, with either one treated as empty when missing.
     * Example: "500,ann,0,gamecircle,ann,0,0\n" followed by "700,bob,0,gamecircle,bob,0,1\n".
     */
    public String getScores(String leaderboard) {
        Log.d(TAG, "Getting scores for leaderboard: " + leaderboard);
        
        String data = mScores.get(leaderboard);
        if(data == null) {
            Log.w(TAG, "Scores not found for leaderboard " + leaderboard);
            data = "";
        }
        
        String data2 = mPlayerScores.get(leaderboard);
        if(data2 == null) {
            Log.w(TAG, "Player Score not found for leaderboard " + leaderboard);
            data2 = "";
        }
        
        data += data2;
        
        Log.d(TAG, "Retrieved scores for loaderboard: " + leaderboard + " data: " + data);
        return data;
    }
    
    /**
     * Sets the flag before asking for the player score so that its callback goes on to
     * refreshAllScores. If refreshPlayerScore returns early, the flag stays set until a later
     * player-score callback acts on it.
     */
    public void refreshScores(final String leaderboard) {
        Log.d(TAG, "Refresh scores for leaderboard " + leaderboard + " busy: " + mBusy);
        if(!mBusy) {
            mRefreshScores = true;
            refreshPlayerScore(leaderboard);
        }
    }
    
    /**
     * Fetches the player's all-time global score, while refreshAllScores fetches the weekly global
     * board.
     */
    public void refreshPlayerScore(final String leaderboard) {
        Log.d(TAG, "Refresh player score busy: " + mBusy);
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to refresh player score - GameCircle currently unavailable or not yet initialized.");
        }
        else if(leaderboard == null || leaderboard.length() == 0) {
            Log.e(TAG, "Failed to refresh player score - No Leaderboard specified.");
        }
        else if(!mBusy) {
            mBusy = true;
            LeaderboardsClient lb = mAmazonClient.getLeaderboardsClient();
            AGResponseHandle<GetPlayerScoreResponse> handle = lb.getLocalPlayerScore(leaderboard, LeaderboardFilter.GLOBAL_ALL_TIME, (Object[]) null);
            handle.setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {

                @Override
                public void onComplete(GetPlayerScoreResponse result) {
                    if(result.isError()) {
                        Log.e(TAG, "Error refreshing player score - " + result.getError());
                    }
                    else {
                        int rank = result.getRank();
                        long score = result.getScoreValue();
                        
                        // A score of zero or less, or a missing alias, leaves any row already
                        // cached for this leaderboard unchanged.
                        if(score <= 0) {
                            Log.w(TAG, "Failed to refresh player score - Player score is 0 and will be ignored"); 
                        }
                        else if(mPlayerProfile == null || mPlayerProfile.getAlias() == null || mPlayerProfile.getAlias().length() == 0) {
                            Log.w(TAG, "Failed to refresh player score - No player profile alias.");                             
                        }
                        else {
                            Log.d(TAG, "Retrieved Player Score: " + score + " Rank: " + rank);
                            
                            // Uses the same seven fields as the board rows, and the last field 1
                            // marks the local player. Example: score 700 and alias bob give
                            // "700,bob,0,gamecircle,bob,0,1\n".
                            String str = score + "," + mPlayerProfile.getAlias() + ",0,gamecircle," + mPlayerProfile.getAlias() + ",0,1\n";
                            Log.d(TAG, "Updating Player Score Data: " + str);
                            mPlayerScores.put(leaderboard, str);
                            mUpdated = true;
                        }
                    }
                    
                    // Cleared before the chain continues, because refreshAllScores refuses to
                    // start while mBusy is set.
                    mBusy = false;
                    if(mRefreshScores) {
                        mRefreshScores = false;
                        refreshAllScores(leaderboard);
                    }
                    
                }
            });
        }
    }

    /**
     * Clears mRefreshScores when it starts, so calling it directly also ends a chain that is
     * waiting.
     */
    public void refreshAllScores(final String leaderboard) {
        Log.d(TAG, "Refresh all scores for leaderboard " + leaderboard + " busy: " + mBusy);
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to refresh all scores - GameCircle currently unavailable or not yet initialized.");
        }
        else if(leaderboard == null || leaderboard.length() == 0) {
            Log.e(TAG, "Failed to refresh all scores - No Leaderboard specified.");
        }
        else if(!mBusy) {
            mBusy = true;
            mRefreshScores = false;
            LeaderboardsClient lb = mAmazonClient.getLeaderboardsClient();
            AGResponseHandle<GetScoresResponse> handle = lb.getScores(leaderboard, LeaderboardFilter.GLOBAL_WEEK, (Object[]) null);
            handle.setCallback(new AGResponseCallback<GetScoresResponse>() {

                @Override
                public void onComplete(GetScoresResponse result) {
                    // Sets mUpdated even on error, so the caller reads the cache again either way.
                    mBusy = false;
                    mUpdated = true;
                    if(result.isError()) {
                        Log.e(TAG, "Error refreshing scores - " + result.getError());
                    }
                    else {
                        StringBuilder sb = new StringBuilder("");
                        List<Score> scores = result.getScores();
                        // A null list keeps the previous cache, while an empty list stores "" and
                        // replaces it.
                        if(scores == null) {
                            Log.d(TAG, "No scores returned.");
                        }
                        else {
                            for(Score score : scores) {
                                Player player = score.getPlayer();
                                String alias = player.getAlias();
                                String scoreStr = score.getScoreString();
                                if(alias == null) alias = "";
                                if(scoreStr == null) scoreStr = "";
                                
                                // Entries with an empty alias or an empty score string are left
                                // out of the rows.
                                if(alias.length() > 0 && scoreStr.length() > 0) {
                                    int local = 0;
                                    if(hasPlayerProfile()) {
                                        String localAlias = mPlayerProfile.getAlias();
                                        if(localAlias != null && localAlias.length() > 0) {
                                            // Compares without regard to case. Example: local
                                            // alias "Bob" and entry alias "bob" give 1.
                                            local = localAlias.equalsIgnoreCase(alias) ? 1 : 0;
                                        }
                                    }
                                    
                                    sb.append(scoreStr).append(",");
                                    sb.append(alias).append(",");
                                    sb.append(0).append(",");
                                    sb.append("gamecircle").append(",");
                                    sb.append(alias).append(",");
                                    sb.append(0).append(",");
                                    sb.append(local).append("\n");
                                }
                            }
                        
                            String data = sb.toString();
                            Log.d(TAG, "Retrieved Scores: " + data);
                            mScores.put(leaderboard, data);
                        }
                    }
                    
                }
            });
            
        }
    }
    
    
    /**
     * Progress 100.0f marks the achievement complete; no callback is attached, so the result is
     * not logged.
     */
    public void submitAward(String award) {
        Log.d(TAG, "submitAward: " + award);
        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to submit award - GameCircle currently unavailable or not yet initialized.");
        }
        else {
            AchievementsClient acClient = mAmazonClient.getAchievementsClient();
            acClient.updateProgress(award, 100.0f);
        }
    }
    
    public void showAwards() {
        Log.d(TAG, "showAwards");

        if(mAmazonClient == null) {
            Log.e(TAG, "Failed to show awards - GameCircle currently unavailable or not yet initialized.");
            Log.toast("GameCircle currently unavailable or not yet initialized.");
        }
        else {
            AchievementsClient acClient = mAmazonClient.getAchievementsClient();
            // Checks for a null achievements client separately, giving the same message as when
            // the service is unavailable.
            if(acClient != null) {
                acClient.showAchievementsOverlay();
            }
            else {
                Log.e(TAG, "Failed to show awards - GameCircle currently unavailable or not yet initialized.");
                Log.toast("GameCircle currently unavailable or not yet initialized.");
            }
        }

    }
    
    
}
