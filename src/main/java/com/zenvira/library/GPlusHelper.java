/*
 * A process-wide singleton that connects the game to Google Play Games services for sign-in,
 * leaderboards, achievements, Plus sharing and two-player turn-based matches. Match state travels
 * as a StringParams-encoded string. setMatch decodes the caller's data and hands it to submitTurn
 * or finishMatch, which bump "update" and "timestamp", apply the checksum, cache the encoding in
 * mDataCache under match.c() and send it. getMatch reconciles that cache with the server copy and
 * runs the result through setupMatch before returning it. setup must run first to create
 * mGoogleHelper, and the activity comes and goes through handleOnStart and handleOnStop.
 * Asynchronous callbacks write shared fields such as mCurrentMatch, mActiveMatches, mBusy and
 * mUpdated, which the game polls through haveMatch, getMatchCount, isBusy and isUpdated.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Implements the invitation and turn-based update listener interfaces so that the sign-in success
 * callback in setup can register this same instance for both kinds of notification.
 */
public class GPlusHelper implements OnInvitationReceivedListener, OnTurnBasedMatchUpdateReceivedListener
{
	public static final String TAG = "GPlusHelper";
	/**
	 * Request codes passed to startActivityForResult. handleOnActivityResult matches on these five
	 * values, and every other code is forwarded to mGoogleHelper.
	 */
	public static final int RC_SELECT_PLAYERS = 1000;
	public static final int RC_SELECT_MATCH = 1001;
	public static final int RC_SELECT_AWARDS = 1002;
	public static final int RC_SELECT_LEADERBOARD = 1003;
	public static final int RC_SELECT_OTHER = 1004;
	/**
	 * Both bounds are passed as the two numeric arguments of the player-selection intent built in
	 * newMatch.
	 */
	private static final int MIN_PLAYERS = 1;
	private static final int MAX_PLAYERS = 1;
	/**
	 * Not final, so setProtocolVersion can change it. It is written into the "p" key only when
	 * createNewMatchData builds data for a new match. Existing match data keeps whatever "p" it
	 * already has.
	 */
	private static int PROTOCOL_VERSION = 2;
	
	/**
	 * Created lazily by sharedHelper and never replaced afterwards, so all callers share one set
	 * of caches and flags.
	 */
	private static GPlusHelper mHelper = null;
	/**
	 * Profile photos are requested with "?sz=" plus photoSize appended to the image URL.
	 * thumbnailSize goes to Downloader.requestImage for the small copy.
	 */
	public static int photoSize = 512;
	public static int thumbnailSize = 64;
	/**
	 * When non-null, sendMessage uses this as the shared content URL in place of the photo URL.
	 */
	public static String storeUrl = null;
	
	/**
	 * mBusy is true while a forced login, a score refresh, a score submit or an award unlock is in
	 * flight, and their callbacks clear it. mUpdated is a one-shot flag consumed by isUpdated.
	 */
	boolean 		mBusy = false;
	boolean			mUpdated = false;
	private boolean	mRefreshScores = false;
	/**
	 * Maps a leaderboard name to the newline-separated rows built by refreshScores. getScores
	 * returns this text as-is.
	 */
	Map             mScores = new HashMap();
	/**
	 * Maps a player id to the display name recorded by refreshScores. getDisplayName reads it so
	 * sendMessage can address a recipient.
	 */
	Map				mUsers = new HashMap();
	/**
	 * Created on the first photo fetch in fetchProfilePicIfNeeded and then reused for every later
	 * download.
	 */
	Downloader		downloader = null;
	Activity 		mActivityContext = null;
	GoogleGameHelper mGoogleHelper = null;
	
    /**
     * Overwritten whenever the refreshActiveMatchCount callback succeeds or fails. It is also
     * decremented ahead of time when the local player submits or finishes, so the count drops
     * before the server answers.
     */
    int mActiveMatches = 0;
    private int mActiveInvites = 0;
    /**
     * The match that getMatch, setMatch and haveMatch work on. Several asynchronous callbacks
     * replace it with the match object in their result.
     */
    TurnBasedMatch mCurrentMatch;
    /**
     * The pending notification match and invitation, set by the listener callbacks or at sign-in.
     * setupNotificationMatch consumes them and deleteTurnNotification discards them.
     */
    TurnBasedMatch mNotificationMatch;
    private Invitation mNotificationInvite;
    /**
     * Encoded match strings keyed by match.c(). Every read and write of this map synchronizes on
     * the map itself.
     */
    private Map mDataCache = new HashMap();
    /**
     * True from the moment submitTurn or finishMatch sends data until its callback runs.
     * setupMatch checks it so it does not reassign "turn" to the local player while a submission
     * is pending.
     */
    boolean mSubmittingMatch = false;
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized GPlusHelper sharedHelper()
	{
		if (mHelper == null)
		{
			mHelper = new GPlusHelper();
		}
		return mHelper;
	}
	
	/**
	 * Builds and starts a match from the player-selection activity result delivered to
	 * handleOnActivityResult under RC_SELECT_PLAYERS. Auto-match criteria are built only when
	 * "min_automatch_players" is positive. When the user picks invitees and no auto-match, null
	 * criteria go to the builder.
	 */
	private void createMatchFromResponse(Intent data)
	{
	    final ArrayList<String> invitees = data.getStringArrayListExtra("players");
	    final int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
	    final int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

	    Bundle autoMatchCriteria = null;
	    if (minAutoMatchPlayers > 0)
	    {
	      autoMatchCriteria = RoomConfig.a(minAutoMatchPlayers, maxAutoMatchPlayers, 0L);
	    }

	    TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.e();
	    builder.a(invitees);
	    builder.a(autoMatchCriteria);
	    TurnBasedMatchConfig tbmc = builder.a();

	    // The result arrives asynchronously, so mCurrentMatch stays null (findMatch and newMatch
	    // clear it) until this callback stores the created or found match.
	    Games.l.a(mGoogleHelper.getApiClient(), tbmc)
	        .a(new ResultCallback() {
	          @Override
	          public void onResult(Result response) {
	            TurnBasedMultiplayer.InitiateMatchResult result = (TurnBasedMultiplayer.InitiateMatchResult)response;
	            // Check if the status code is not success.
	            int status = result.b().f();
	            // A nonzero status counts as failure. mCurrentMatch is cleared so haveMatch
	            // reports false and getMatch returns "".
	            if (status != 0) {
	              mCurrentMatch = null;
	              Log.d(TAG, "Match failed to start with code: " + status);
	              return;
	            }

	            Log.d(TAG, "Match found or created");
	            mCurrentMatch = result.c();
	          }
	        });
	}
	
    /**
     * Builds the first data for a match: mode 0, a random seed in [0, Integer.MAX_VALUE), the
     * protocol version, gameState "none", and both "uid" and "turn" set to the local participant
     * id. The encoded string is also cached, so a later getMatch finds it even before the server
     * has any data.
     */
    private String createNewMatchData(TurnBasedMatch match)
    {
        Random rand = new Random();
        StringParams params = new StringParams();
        params.add("handle", "gplus");
        params.add("mode",0);
        params.add("seed",rand.nextInt(Integer.MAX_VALUE));
        params.add("matchid",match.c());
        params.add("p",PROTOCOL_VERSION);
        params.add("uid",getMyParticipantId(match));
        params.add("gameState","none");
        params.add("turn",getMyParticipantId(match));
        // No "update" or "timestamp" exists yet, so the update count starts at 0 and the timestamp
        // is simply the current time in milliseconds.
        params.setOrAdd("update", incrementUpdateCount(params));
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();
        
        // Update local cache with initial match data
        String data = params.encode();
        synchronized (mDataCache)
        {
            mDataCache.put(match.c(), data);
        }
        return data;
    }

	/**
	 * Used when a games UI returns RESULT_RECONNECT_REQUIRED. Unlike logout it calls
	 * getApiClient().c() instead of mGoogleHelper.signOut(), then clears the saved login flag and
	 * cached scores and names. It sets mUpdated so a poller sees the change.
	 */
	private void fakeLogout()
	{
    	if (mGoogleHelper == null)
    	{
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
	        return;
    	}
		
		CoreActivity.sendGAEvent("social", "gplus", "logout");
		
        mGoogleHelper.getApiClient().c();
		setLoggedIn(false);
		mScores.clear();
		mUsers.clear();
		mBusy = false;
		mUpdated = true;
	}
	
    /**
     * Method responsible for finishing a match. Sets the outcome of every participant
     * from the local player's exit result, stores the match data and then either
     * cancels the match (when it has no data yet) or finishes it.
     * 
     * @param match The match we are finishing
     */
    private void finishMatch(TurnBasedMatch match, StringParams params, int exitResult)
    {
        // Each guard returns silently or with a log, so a failed precondition leaves the match and
        // the cache untouched.
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        if (match == null || params == null)
        {
            Log.e(TAG, "Failed to finish match, no current match");
            return;
        }
        
        // Outcomes use 0 = win, 1 = loss, 2 = tie, 3 = none and 4 = quit. The local player gets
        // exitResult, and every other participant gets the mirror result. For exitResult 4 (quit)
        // the local player is "quit" and the opponent is 0, "win". Any exitResult outside 0, 1, 2
        // and 4 leaves the others at 3.
        String meId = params.get("uid");
        ArrayList<ParticipantResult> results = new ArrayList<ParticipantResult>();
        ArrayList<String> participants = match.v();
        for (int i=0; i < participants.size(); i++)
        {
            String participantId = participants.get(i);
            
            // Set the participant outcome (0 = win, 1 = loss, 2 = tie, 3 = none, 4 = quit)
            int outcome = 3;
            // meId comes from the "uid" key, which setupMatch overwrites with the local
            // participant id, so this comparison relies on getMatch having prepared the data.
            if (meId.equals(participantId))
            {
                outcome = exitResult;
            }
            else
            {
                if (exitResult == 0)
                {
                    outcome = 1;
                }
                else if (exitResult == 2)
                {
                    outcome = 2;
                }
                else if (exitResult == 1)
                {
                    outcome = 0;
                }
                else if (exitResult == 4)
                {
                    outcome = 0;
                }
            }
            
            // Every participant gets placement -1. The state key uses the 1-based position in
            // match.v(), the same numbering setupMatch uses for its player.*.N keys.
            int placement = -1;
            String playerStateKey = "player.state." + (i+1);
            String playerState = stringForState(outcome);
            params.setOrAdd(playerStateKey, playerState);
            Log.d(TAG,"Setting state " + playerStateKey + "to " + playerState);
            results.add(new ParticipantResult(participantId,outcome,placement));
        }
        
        // Update local cache, but don't increment turn
        params.setOrAdd("update", incrementUpdateCount(params));
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();
        
        // Update local cache with match data
        String outData = params.encode();
        synchronized (mDataCache)
        {
            mDataCache.put(match.c(), outData);
        }
        byte[] gameData = outData.getBytes(Charset.forName("UTF-8"));
        String matchId = match.c();
        mSubmittingMatch = true;
        
        // When match.n() is null, the match is cancelled, and neither the participant results nor
        // gameData are sent. Otherwise it is finished with both.
        boolean canceled = false;
        if (match.n() == null)
        {
            canceled = true;
        }
        if (canceled)
        {
            // Decremented before the request so the visible count drops at once. The
            // refreshActiveMatchCount call in the callback then replaces it with the server's
            // count.
            mActiveMatches--;
            Log.d(TAG,"Cancelling match... (active matches = "+mActiveMatches+")");
            Games.l.c(mGoogleHelper.getApiClient(),match.c()).a(new ResultCallback() {
                @Override
                public void onResult(Result response)
                {
                    TurnBasedMultiplayer.CancelMatchResult result = (TurnBasedMultiplayer.CancelMatchResult) response;
                    int status = result.b().f();
                    if (status != 0) {
                      Log.d(TAG, "Failed to cancel the match with code: " + status);
                    }
                    else
                    {
                        Log.d(TAG, "Successfully cancelled the match.");
                    }
                    // Cleared on success and on failure alike, so a failed cancel does not keep
                    // setupMatch from assigning the turn.
                    mSubmittingMatch = false;
                    refreshActiveMatchCount();
                }
            });
        }
        else
        {
            mActiveMatches--;
            Log.d(TAG,"Finishing game with data (active matches = "+mActiveMatches+")="+outData);
            GoogleApiClient gc = mGoogleHelper.getApiClient();
            Games.l.a(gc,matchId,gameData,results).a(new ResultCallback() {
                @Override
                public void onResult(Result response)
                {
                  TurnBasedMultiplayer.UpdateMatchResult result = (TurnBasedMultiplayer.UpdateMatchResult) response;
                  int status = result.b().f();
                  if (status != 0)
                  {
                    Log.e(TAG, "Failed to finish game with code: " + status);
                  }
                  else
                  {
                      Log.d(TAG, "Successfully finished game...");
                  }
                  // mCurrentMatch takes result.c() even when the status reports failure.
                  mCurrentMatch = result.c();
                  mSubmittingMatch = false;
                  refreshActiveMatchCount();
                }
            });
        }
    }
    
	/**
	 * Returns "" when the id was never recorded by refreshScores or its stored name is null. It
	 * never returns null.
	 */
	private String getDisplayName(String playerId)
	{
		String result = "";
		if (mUsers == null) return result;
		if (mUsers.containsKey(playerId))
		{
			result = (String)mUsers.get(playerId);
			if (result == null)
			{
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Resolves a string resource named exactly leaderboardName in the app's package. For an
	 * unknown name getIdentifier returns 0 and getString throws Resources.NotFoundException, which
	 * is caught, so the method returns null.
	 */
	private String getLeaderboardId(String leaderboardName)
	{
        if (mActivityContext == null)
        {
            Log.e(TAG, "Activity context is null, unable to fetch leaderboard id. Did you set the activity context?");
            return null;
        }
        
        String result = null;
        try
        {
            Resources resources = mActivityContext.getResources();
            int identifier = resources.getIdentifier(leaderboardName, "string", mActivityContext.getPackageName());
            result = resources.getString(identifier);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
	}
	
	/**
	 * Returns "" when the helper or match is missing or the lookup throws. Callers store this
	 * value directly into "uid" and "turn", so an empty id can reach the match data.
	 */
	private String getMyParticipantId(TurnBasedMatch match)
	{
		String result = "";
		
	    if (mGoogleHelper == null)
	    {
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
	        return result;
	    }
	    if (match == null)
	    {
	        Log.e(TAG, "No match found in getMyParticipantId");
	        return result;
	    }

	    try
	    {
	        result = match.a(Games.o.a(mGoogleHelper.getApiClient()));
	    }
	    catch (Exception ex)
	    {
	        Log.e(TAG, "Failed to retrieve participant id for local player: " + ex.getMessage());
	    }
		return result;
	}
    
	/**
	 * Builds "<cacheDir>/gplus-<userId>-large.png". Its caller checks mActivityContext before
	 * calling, because this method dereferences it directly.
	 */
	private String getScorePhotoPath(String userId)
	{
		String outputDirectory = mActivityContext.getCacheDir().getAbsolutePath() + File.separator;
        return outputDirectory + "gplus-" + userId + "-large.png";
	}
	
	/**
	 * Same naming as getScorePhotoPath with a "-small.png" suffix. It returns "" when there is no
	 * activity.
	 */
	private String getScoreThumbnailPath(String userId)
	{
        if (mActivityContext == null)
        {
        	return "";
        }
        
		String outputDirectory = mActivityContext.getCacheDir().getAbsolutePath() + File.separator;
        return outputDirectory + "gplus-" + userId + "-small.png";
	}
	
    /**
     * Returns the later of the current time and the stored timestamp plus one, so timestamps keep
     * rising even if the clock goes backwards. For example, a stored 1000 with a clock reading 990
     * gives 1001, and a clock reading 1500 gives 1500. A non-numeric stored value throws
     * NumberFormatException.
     */
    private long incrementTimestamp(StringParams params)
    {
    	long result = System.currentTimeMillis();
        String timestamp = params.get("timestamp");
        if (timestamp != null && timestamp.length() > 0)
        {
        	long oldVal = Long.parseLong(timestamp);
        	if (result <= oldVal)
        	{
        		result = oldVal+1;
        	}
        }
        return result;
    }

    /**
     * A missing or empty "update" gives 0, and "5" gives 6. A non-numeric value throws
     * NumberFormatException.
     */
    private int incrementUpdateCount(StringParams params)
    {
    	int result = 0;
        String update = params.get("update");
        if (update != null && update.length() > 0)
        {
        	result = Integer.parseInt(update)+1;
        }
        return result;
    }
    
    /**
     * Reads the persisted "logged_in" flag from the private "gplus" preferences. It reports false
     * whenever no activity is attached, even if the flag is set.
     */
    private boolean isLoggedIn()
	{
    	if (mActivityContext != null)
    	{
		    SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus",Context.MODE_PRIVATE);
	        return prefs.getBoolean("logged_in", false);
    	}
    	else
    	{
    		return false;
    	}
	}
	
    /**
     * Prefers update counts when both copies have them. Otherwise it compares timestamps, counting
     * a missing one as 0. Ties go to the server. For example, server update 4 against local 5
     * gives false, and 5 against 5 gives true. With no local timestamp and a server timestamp of
     * 1200, the local value counts as 0 and the server wins.
     */
    private boolean isServerDataNewer(String serverData, String currentData)
    {
        boolean result = true; // Default to using server by default
        StringParams sdParams = new StringParams(serverData);
        StringParams cdParams = new StringParams(currentData);
        String cdUpdate = cdParams.get("update");
        String sdUpdate = sdParams.get("update");
        if (cdUpdate != null && cdUpdate.length() > 0 && 
                sdUpdate != null && sdUpdate.length() > 0)
        {
            // Use update count to compare, otherwise assume server data is newer
            int lu = Integer.parseInt(cdUpdate);
            int ru = Integer.parseInt(sdUpdate);
            Log.d(TAG,"Server update = " + ru + " local update = " + lu);
            if (ru < lu)
            {
                result = false;
            }
        }
        else
        {
            // Use timestamp to compare, otherwise assume server data is newer
            long lu = 0;
            long ru = 0;
            String lts = cdParams.get("timestamp");
            String sts = sdParams.get("timestamp");
            if (lts != null && lts.length() > 0)
            {
                lu = Long.parseLong(lts);
            }
            if (sts != null && sts.length() > 0)
            {
                ru = Long.parseLong(sts);
            }
            Log.d(TAG,"Server timestmap = " + ru + " local timestamp = " + lu);
            if (ru < lu)
            {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * commit writes synchronously. With no activity attached the call does nothing, so the stored
     * flag keeps its previous value.
     */
    final void setLoggedIn(boolean state)
    {
    	if (mActivityContext != null)
    	{
		    SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus",Context.MODE_PRIVATE);
	        prefs.edit().putBoolean("logged_in", state).commit();
    	}
    }
    
    /**
     * Affects only matches whose data createNewMatchData builds after this call.
     */
    public static void setProtocolVersion(int version)
    {
        PROTOCOL_VERSION = version;
    }
    
    /**
     * Method used to initialize any unknown match data with initial values.
     */
    private String setupMatch(TurnBasedMatch match, String data)
    {
        // Empty or null data means no data is cached or on the server for this match, so a fresh
        // record is built. That record is also placed in mDataCache.
        if (data == null || data.length() == 0)
        {
            Log.d(TAG,"Creating new match data");
            data = createNewMatchData(match);  // First local match, create it
        }
        StringParams params = new StringParams(data);
        
        // Overwrite handle, local uid and match id so they are current for this match
        params.setOrAdd("handle","gplus");
        params.setOrAdd("uid",getMyParticipantId(match));
        params.setOrAdd("matchid", match.c());
        
        // Inject user info from this match into the match data
        ArrayList<String> participants = match.v();
        
        // Fills 1-based slots from match.v() order. "uid" comes from p.i(), and "pid" comes from
        // the player object or is "" when p.j() is null, in which case no photo is fetched. A
        // missing name becomes "Me" for the local participant and "Friend" otherwise. An existing
        // state is kept and defaults to "none".
        for (int i=0; i < participants.size(); i++)
        {
            String participantId = participants.get(i);
            Participant p = match.a_(participantId);
            Player player = p.j();
            String pid = "";
            String name = p.f();
            if (player != null)
            {
                pid = player.b();
                fetchProfilePicIfNeeded(player);
            }
            params.setOrAdd("player.uid."+(i+1), p.i());
            params.setOrAdd("player.pid."+(i+1), pid);
            if (!StringUtils.isValid(name))
            {
                if (getMyParticipantId(match).equalsIgnoreCase(participantId))
                {
                    name = "Me";
                }
                else
                {
                    name = "Friend";
                }
            }
            params.setOrAdd("player.name."+(i+1), name);
            String playerStateKey = "player.state."+(i+1);
            String state = params.get(playerStateKey);
            if (state == null || state.length() <= 0)
            {
                state = "none";
            }
            params.setOrAdd(playerStateKey, state);
            
        }
        match.f();
        // With fewer than two participants, for example while auto-matching, slot 2 gets a
        // "matching" placeholder so the data always describes two players.
        if (participants.size() < 2)
        {
            params.setOrAdd("player.uid.2","matching");
            params.setOrAdd("player.pid.2","");
            params.setOrAdd("player.name.2","");
            params.setOrAdd("player.state.2","none");
        }
        
        // Set turn to current user initially, unless we think we are submitting the match.
        if (!mSubmittingMatch)
        {
            // The turn moves to the local player only when it is empty or still "matching" and
            // match.g() is 1. The comment above marks that value as the local player's turn.
            String turn = params.get("turn");
            if (turn.length() <= 0 || turn.equals("matching"))
            {
                if (match.g() == 1) // my turn
                {
                    params.setOrAdd("turn", params.get("uid") );
                }
            }
        }
        params.applyChecksum();

        return params.encode();
    }

	/**
	 * Maps 0 to "win", 1 to "lost", 2 to "tie" and 4 to "quit". Everything else, including 3,
	 * becomes "none". setMatch accepts both "lost" and "lose" on the way in.
	 */
	private String stringForState(int state)
	{
		String result = "none";
		switch (state)
		{
		case 0:
			result = "win";
			break;
		case 1:
			result = "lost";
			break;
		case 2:
			result = "tie";
			break;
		case 4:
			result = "quit";
			break;
		}
		return result;
	}
    
    /**
     * Passes the turn to the first participant whose id differs from the current "turn". With
     * participants [p1, p2] and turn p1, the next turn is p2. If no participant differs, "turn"
     * becomes "matching" and a null next player id is sent.
     */
    private void submitTurn(TurnBasedMatch match, StringParams params)
    {
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        if (match == null || params == null)
        {
            Log.e(TAG, "Failed to submit turn, no current match");
            return;
        }
        
        // Determine who we think the current turn belongs to
        String currentTurn = params.get("turn");
        
        // Switch the turn to the other player
        ArrayList<String> participants = match.v();
        String newTurn = null;
        
        // The scan follows match.v() order, so with more than two participants the turn always
        // goes to the earliest one that differs from the current "turn".
        for (int i=0; i < participants.size(); i++)
        {
            String nextPlayer = participants.get(i);
            if (!nextPlayer.equals(currentTurn))
            {
                newTurn = nextPlayer;
                break;
            }
        }
        params.setOrAdd("turn", newTurn == null ? "matching" : newTurn);
        // Update local cache
        params.setOrAdd("update", incrementUpdateCount(params));
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();
        String outData = params.encode();
        synchronized (mDataCache)
        {
            mDataCache.put(match.c(), outData);
        }
        byte[] gameData = outData.getBytes(Charset.forName("UTF-8"));
        String matchId = match.c();
        // Decremented before the request for the same reason as in finishMatch. The callback's
        // refresh corrects the count afterwards.
        mActiveMatches--;
        Log.d(TAG,"Submitting turn data (active matches = "+mActiveMatches+")="+outData);
        final String nextPlayerId = newTurn;
        mSubmittingMatch = true;
        Games.l.a(mGoogleHelper.getApiClient(), matchId, gameData, nextPlayerId).a(
                new ResultCallback() 
                {
                    @Override
                    public void onResult(Result response) 
                    {
                        TurnBasedMultiplayer.UpdateMatchResult result = (TurnBasedMultiplayer.UpdateMatchResult) response;
                        int status = result.b().f();
                        if (status != 0)
                        {
                            Log.e(TAG, "Failed to submit turn with code: " + status);
                        }
                        else
                        {
                            Log.d(TAG,"Successully submitted turn, updating current match.");
                        }
                        
                        // Update current match instance since the server will have updated not only
                        // the game data, but also the match state and other properties from this turn
                        mCurrentMatch = result.c();
                        mSubmittingMatch = false;
                        refreshActiveMatchCount();
                    }
                });
        
    }
	
	/**
	 * Reports only whether Google Play services is available. It does not check sign-in.
	 */
	public boolean canMatch()
	{
		return isAvailable();
	}
	
	/**
	 * Uses the same client check as isAuthenticated but ignores the persisted login flag.
	 */
	public boolean canSendMessage()
	{
    	if (mActivityContext == null || mGoogleHelper == null) return false;
        
        return mGoogleHelper.getApiClient().e();
	}
	
    /**
     * Also asks mGoogleHelper to clear its own stored match and invitation, not only this class's
     * two fields.
     */
    public void deleteTurnNotification()
    {
        mNotificationInvite = null;
        mNotificationMatch = null;
        if (mGoogleHelper != null)
        {
            mGoogleHelper.clearTurnBasedMatch();
            mGoogleHelper.clearInvitation();
        }
    }
    
	/**
	 * Skips the request when both cached image files already exist. Otherwise it loads the person
	 * for userId and downloads the photo of each person that has an image URL, into both the large
	 * and small paths.
	 */
	public void fetchProfilePicIfNeeded(Player player)
	{
    	if (mActivityContext == null)
    	{
	        Log.e(TAG, "GPlus: unable to fetch user's photo, activitycontext is null. Are you calling setup?");
	        return;
    	}
        
	    if (player == null)
	    {
	        Log.e(TAG, "GPlus: unable to fetch user's photo. player is null.");
	        return;
	    }
	    
	    final String userId = player.b();
	    if (userId == null)
	    {
	        Log.e(TAG, "GPlus: unable to fetch user's photo, user id is null.");
	        return;
	    }
	    
		final String bitmapLargePath = getScorePhotoPath(userId);
		final String bitmapSmallPath = getScoreThumbnailPath(userId);
		
		File bitmapLargeFile = new File(bitmapLargePath);
		File bitmapSmallFile = new File(bitmapSmallPath);
		if (bitmapLargeFile.exists() && bitmapSmallFile.exists())
		{
			return;
		}
		
        Plus.f_3.a(mGoogleHelper.getApiClient(), userId).a(new ResultCallback() {

                    @Override
                    public void onResult(Result result)
                    {
                        People.LoadPeopleResult peopleResult = (People.LoadPeopleResult)result;
                        PersonBuffer feed = peopleResult.c();
                        if (feed == null)
                        {
                        	Log.d(TAG,"GPlus: Failed to find person for id = " + userId);
                        }
                        else
                        {
                            for (int personIndex=0; personIndex < feed.b(); personIndex++)
                            {
                                Person person = feed.b(personIndex);
                                
                                // Only fetch when the person has an image with a url
                                if (person.i())
                                {
                                	if (person.h().g())
                                	{
	                                    String photoUrl = person.h().f();
	                                    // Any existing size suffix is cut off before the
	                                    // configured one is appended. For example,
	                                    // ".../photo.jpg?sz=50" becomes ".../photo.jpg?sz=512"
	                                    // with the default photoSize.
	                                    int szPos = photoUrl.indexOf("?sz=");
	                                    if (szPos >= 0)
	                                    {
	                                        photoUrl = photoUrl.substring(0,szPos);
	                                    }
	                                    Log.d(TAG,"GPlus: Fetching photo for user: " + userId);
	                                    // The downloader is created on first use and set to
	                                    // auto-clean. isUpdated later folds its update flag into
	                                    // mUpdated.
	                                    if (downloader == null)
	                                    {
	                                    		downloader = new Downloader(mActivityContext);
	                                    		downloader.autoCleanup = true;
	                                    }
	                                    photoUrl += "?sz=" + photoSize;
	                                    downloader.requestImage(photoUrl, bitmapLargePath, bitmapSmallPath, thumbnailSize, "GameServices::notificationPhoto");
                                	}
                                }
                            }
                            feed.c();
                        }
                    }

                });
	}
    
	/**
	 * Clears mCurrentMatch before showing the match selection UI. The chosen match arrives in
	 * handleOnActivityResult under RC_SELECT_MATCH.
	 */
	public void findMatch()
	{
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
	    mCurrentMatch = null;
	    Intent intent = Games.l.a(mGoogleHelper.getApiClient());
	    mActivityContext.startActivityForResult(intent, RC_SELECT_MATCH);
	}
	
	/**
	 * Looks up a string resource named "achievement_" plus awardName. For example, "first_win"
	 * resolves the resource "achievement_first_win". A missing resource makes getString throw,
	 * which is caught, and the method returns null.
	 */
	public String getAwardId(String awardName)
	{
		String result = null;
        if (mActivityContext == null)
        {
            Log.e(TAG, "Activity context is null, unable to fetch award id for " + awardName + ". Did you set the activity context?");
            return null;
        }

        try
        {
            Resources resources = mActivityContext.getResources();
            String packageName = mActivityContext.getPackageName();
            int identifier = resources.getIdentifier("achievement_" + awardName, "string", packageName);
            result = resources.getString(identifier);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
	}
	
    /**
     * Retrieves the data for the current match.
     */
    public String getMatch()
    {
        // Returns "" whenever authentication, the helper or a current match is missing. The game
        // therefore cannot tell these cases from a match with no data.
        String result = "";
        if (!isAuthenticated())
        {
        	Log.e(TAG, "Not authenticated for getMatch");
            return result;
        }
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return result;
        }
        
        if (mCurrentMatch == null)
        {
            Log.e(TAG, "No match found for getMatch");
            return result;
        }
        
        String gameData = "";
        synchronized (mDataCache)
        {
            // Server bytes are decoded as UTF-8 and replace the cached copy only when
            // isServerDataNewer says so. A locally submitted turn with a higher update count is
            // kept over a stale server copy.
            byte[] data = mCurrentMatch.n();
            if (data != null)
            {
                // Retrieve and convert data
                String entityData = new String(data, Charset.forName("UTF-8"));
                
                // Update local cache in case it is outdated
                if (mDataCache.containsKey(mCurrentMatch.c()))
                {
                    String currData = (String)mDataCache.get(mCurrentMatch.c());
                    if (isServerDataNewer(entityData,currData))
                    {
                        Log.d(TAG,"Server has newer data, updating local cache.");
                        mDataCache.put(mCurrentMatch.c(), entityData);
                    }
                }
                else
                {
                    // Local cache for this match does not exist, add it
                    Log.d(TAG,"Added server data to local cache");
                    mDataCache.put(mCurrentMatch.c(), entityData);
                }
            }
            // If neither the server nor the cache has data, gameData stays "", and setupMatch then
            // builds and caches new match data.
            if (mDataCache.containsKey(mCurrentMatch.c()))
            {
                // Set data to match's cached data
                gameData = (String)mDataCache.get(mCurrentMatch.c());
            }
        }
        
        // setupMatch output is not written back to mDataCache here, so the injected player fields
        // are regenerated on every call.
        result = setupMatch(mCurrentMatch, gameData);
        if (result == null) result = "";
        
        Log.d(TAG,"getMatch with game data= " + result);
    	return result;
    }
	
    /**
     * Sums the count from the last refresh with mActiveInvites.
     */
    public int getMatchCount()
    {
        return mActiveMatches + mActiveInvites;
    }
    
	/**
	 * Returns the current notification id
	 */
    public String getNotificationId()
    {
        // A pending invitation takes precedence over a pending match when both are set.
        if (mNotificationInvite != null)
        {
            return mNotificationInvite.e();
        }
        if (mNotificationMatch != null)
        {
            return mNotificationMatch.c();
        }
        return "";
    }
	
	/**
	 * Returns all of the cached scores for the requested leaderboard name.
	 */
	public String getScores(String leaderboardName)
	{
		// Returns "" until refreshScores has succeeded at least once for this leaderboard name.
		Log.d(TAG,"Getting scores for leaderboard: " + leaderboardName);
		String result = (String)mScores.get(leaderboardName);
		if (result == null)
		{
			Log.w(TAG,"Scores not found for leaderboard " + leaderboardName);
			result = "";
		}
		else
		{
			Log.d(TAG,"Retrieved scores for loaderboard: " + leaderboardName + " data: " + result);
		}
		return result;
	}
	
    /**
     * Builds a prompt for the pending invitation first, then for the pending match. It returns ""
     * when not authenticated, without a helper, or when the inviter or opponent participant cannot
     * be resolved.
     */
    public String getTurnDescription()
    {
        String matchDescription = "";

        if (!isAuthenticated())
        {
            return matchDescription;
        }
        if (mGoogleHelper == null)
        {
            return matchDescription;
        }
        
        if (mNotificationInvite != null)
        {
            Participant inviter = mNotificationInvite.f();
            if (inviter == null)
            {
                return matchDescription;
            }
            else
            {
                matchDescription = inviter.f() + " has invited you to a match. Play now?";
            }
        }
        else if (mNotificationMatch != null)
        {
            String opponentId = mNotificationMatch.j();
            Participant opponent = mNotificationMatch.a_(opponentId);
            if (opponent == null)
            {
                return matchDescription;
            }
            String opponentName = opponent.f();
            int matchStatus = mNotificationMatch.f();
            int turnStatus = mNotificationMatch.g();
            Log.d(TAG,"Match status = " + matchStatus + " turn status = " + turnStatus);
            // turnStatus 0 is treated as an invitation. turnStatus 1 together with matchStatus 1
            // is the local player's turn in an active match. Any other combination gets the
            // generic "updated" text.
            if (turnStatus == 0) // invited
            {
                matchDescription = opponentName + " has invited you to a match. Play now?";
            }
            else if (turnStatus == 1 && matchStatus == 1) // my turn in an active match
            {
                matchDescription = "It is your turn against " + opponentName + ". Play now?";
            }
            else
            {
                matchDescription = "A match against " + opponentName + " has been updated. View now?";
            }
        }
        
        return matchDescription;
    }
	
	/**
	 * Returns the display name of the currently logged in user
	 * @return Current user's display name.
	 */
	public String getUser()
    {
        // Falls back to "Me" when the player has no usable display name. It returns "" when signed
        // out or no player object is returned.
        if (!isAuthenticated())
        {
            return "";
        }
	    if (mGoogleHelper == null)
	    {
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
	        return "";
	    }

	    Player player = Games.o.b(mGoogleHelper.getApiClient());

	    if (player == null) 
	    {
	      return "";
	    }
	    
	    String result = player.c();
	    if (result == null || !StringUtils.isValid(result))
	    {
	        result = "Me";
	    }
	    return result;
	}
    
	
	/**
	 * Returns the user id of the currently logged in user
	 * @return Current user's user id
	 */
	public String getUserId()
    {
	    // Returns "" instead of null, so callers can compare the result without a null check.
	    if (!isAuthenticated())
        {
            return "";
        }
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return "";
        }
        
        String result = Games.o.a(mGoogleHelper.getApiClient());
        if (result == null)
        {
            result = "";
        }
	    return result;
	}
    
	/** Handle onActivityResult callbacks coming from the various get/select apis.
	 *	Returns true if the API has handled this callback, false otherwise.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each branch returns true once it has consumed its own request code. Only the cases that
        // fall through reach mGoogleHelper.
        Log.d(TAG,"handleOnActivityResult reqCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return false;
        }
        
        // A non-OK result is consumed here. Only RESULT_RECONNECT_REQUIRED changes state, through
        // fakeLogout, and a plain cancel just logs.
        if (requestCode == RC_SELECT_PLAYERS)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                if (resultCode == GoogleGameHelper.RESULT_RECONNECT_REQUIRED)
                {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                else
                {
                    // Canceled from user, nothing to do
                    Log.d(TAG, "User canceled player select.");
                }
                return true;
            }
            createMatchFromResponse(data);
            return true;
        }
        else if (requestCode == RC_SELECT_MATCH)
        {
            // Same cancel handling as player selection. On RESULT_OK the selected match is read
            // from the "turn_based_match" extra and becomes mCurrentMatch at once.
            if (resultCode != Activity.RESULT_OK)
            {
                if (resultCode == GoogleGameHelper.RESULT_RECONNECT_REQUIRED)
                {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                else
                {
                    // Canceled from user, nothing to do
                    Log.d(TAG, "User canceled match select.");
                }
                return true;
            }
            
            // Extract the selected match
            mCurrentMatch = (TurnBasedMatch) data.getParcelableExtra("turn_based_match");
            if (mCurrentMatch == null)
            {
                Log.e(TAG,"Failed to retrieve the selected match!");
            }
            else
            {
                Log.d(TAG, "Selected match with id: " + mCurrentMatch.c());
                int matchStatus = mCurrentMatch.f();
                int turnStatus = mCurrentMatch.g();
                // Completed match where it is still my turn
                if (matchStatus == 2 && turnStatus == 1)
                {
                    // For a completed match that still shows the local player's turn, the count is
                    // lowered right away. The asynchronous call's result then replaces
                    // mCurrentMatch and refreshes the count.
                    mActiveMatches--;
                    Games.l.b(mGoogleHelper.getApiClient(), mCurrentMatch.c()).a(new ResultCallback() {
                        @Override
                        public void onResult(Result response)
                        {
                            TurnBasedMultiplayer.UpdateMatchResult result = (TurnBasedMultiplayer.UpdateMatchResult) response;
                            int status = result.b().f();
                            if (status != 0) {
                              Log.d(TAG, "Failed to finish match with code: " + status);
                            }
                            else
                            {
                                Log.d(TAG, "Successully finished match.");
                            }
                            mCurrentMatch = result.c();
                            refreshActiveMatchCount();
                        }
                    });
                }
            }
            return true;
        }
        else if (requestCode == RC_SELECT_AWARDS || 
                requestCode == RC_SELECT_LEADERBOARD || 
                requestCode == RC_SELECT_OTHER)
        {
            // Non-OK results from the awards, leaderboard and share screens are consumed here. An
            // OK result falls through to the refresh and forwarding below.
            if (resultCode != Activity.RESULT_OK)
            {
                if (resultCode == GoogleGameHelper.RESULT_RECONNECT_REQUIRED)
                {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                return true;
            }
            
        }
        
        // Fall through to figure out what this result is for
        refreshActiveMatchCount();
        // Unknown request codes and OK results from the awards, leaderboard and share screens end
        // here. The count is refreshed and mGoogleHelper's answer becomes this method's return
        // value.
        return mGoogleHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Stores the activity that later UI calls use for startActivityForResult. It turns off
	 * connect-on-start each time before forwarding onStart.
	 */
	public void handleOnStart(Activity context)
	{
		mActivityContext = context;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else
        {
        	mGoogleHelper.setConnectOnStart(false);
            mGoogleHelper.onStart(context);
        }
	}
	
	/**
	 * Clearing the activity makes isLoggedIn, isAvailable and the UI entry points refuse or return
	 * false until the next handleOnStart.
	 */
	public void handleOnStop()
	{
		mActivityContext = null;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else
        {
            mGoogleHelper.onStop();
        }
	}
	
    /**
     * Reflects only whether a match object is held, not whether it is the local player's turn.
     */
    public boolean haveMatch()
    {
        if (!isAuthenticated()) return false;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return false;
        }
        
        return (mCurrentMatch != null);
    }
    
    /**
     * True while either pending notification field is set, until setupNotificationMatch or
     * deleteTurnNotification clears them.
     */
    public boolean haveTurnNotification()
    {
        if (!isAuthenticated())
        {
            return false;
        }
        if (mGoogleHelper == null)
        {
            return false;
        }
        
        return (mNotificationMatch != null || mNotificationInvite != null);
    }
    
    /**
     * Requires both the client check and the persisted flag. After logout or a failed sign-in the
     * flag is false, so this reports false even if the client still passes its check.
     */
    public boolean isAuthenticated()
    {
    	if (mGoogleHelper == null)
    	{
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
	        return false;
    	}
    	
    	return (mGoogleHelper.getApiClient().e() && isLoggedIn());
    }
	
	/**
	 * isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when the services can be
	 * used. Any other code reports false.
	 */
	public boolean isAvailable()
	{
        if (mActivityContext == null)
        {
            Log.e(TAG, "Activity context is null, did you call setup?");
            return false;
        }
        
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivityContext);
        if(resultCode == 0) // success
        {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	public boolean isBusy()
	{
		return mBusy;
	}
	
	/**
	 * Read-and-clear. A pending downloader update is folded in first, then the flag is reset, so
	 * two calls in a row return true at most once per event.
	 */
	public boolean isUpdated()
	{
		if (downloader != null)
		{
			if (downloader.isDownloadUpdated())
			{
				mUpdated = true;
				downloader.clearDownloadUpdated();
			}
		}
		
		boolean result = mUpdated;
		mUpdated = false;
		return result;
	}
	
    /**
     * When forced, mBusy stays true until the sign-in callback in setup clears it. The sign-in UI
     * starts on the UI thread, and any exception it throws is only logged.
     */
    public void login(boolean forced)
    {
    	if (mGoogleHelper == null)
    	{
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
		    return;
    	}
    	
    	Log.d(TAG,"Login - allowUI = " + forced);
    	// mActivityContext is used here without a check, so a forced login needs an attached
    	// activity.
    	if (forced)
    	{
    		// This shows the sign in UI
    		
    		CoreActivity.sendGAEvent("social", "gplus", "login: auth started");
    		mBusy = true;
            mGoogleHelper.setShowErrorDialogs(true);
            mActivityContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                	try
                	{
		            	mGoogleHelper.beginUserInitiatedSignIn();
                	}
                	catch (Exception ex)
                	{
                		Log.e(TAG,"Java::Exception Google Login: " + ex.getMessage());
                	}
                }
            });
    	}
    	
		// Silent connect, only if they are already logged in
		if (isLoggedIn())
		{
            // The silent path runs whenever the persisted flag is set, even right after a forced
            // start. Error dialogs are turned off for it.
            mGoogleHelper.setShowErrorDialogs(false);
            mGoogleHelper.getApiClient().b();
		}
    }
    
	/**
	 * Signs out through the helper, clears the persisted flag and the cached scores and names, and
	 * sets mUpdated so pollers refresh.
	 */
	public void logout(boolean cancelBusy)
	{
    	if (mGoogleHelper == null)
    	{
	        Log.e(TAG, "Google Helper is not configured, did you call setup?");
	        return;
    	}

    	CoreActivity.sendGAEvent("social", "gplus", "logout");
        mGoogleHelper.signOut();
		setLoggedIn(false);
		mScores.clear();
		mUsers.clear();
		mBusy = false;
		mUpdated = true;
	}
	
    public void newMatch()
    {
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        mCurrentMatch = null;
        
        // Quick match for now
        Intent intent = Games.l.a(mGoogleHelper.getApiClient(), MIN_PLAYERS, MAX_PLAYERS, true);
        // The selection result comes back to handleOnActivityResult under RC_SELECT_PLAYERS, which
        // calls createMatchFromResponse.
        mActivityContext.startActivityForResult(intent, RC_SELECT_PLAYERS);
    }
  
    /**
     * Keeps only the latest invitation, so a second one replaces the first before it is shown.
     */
    @Override
	public void onInvitationReceived(Invitation invite)
	{
		Log.d(TAG, "onInvitationReceived: " + invite.e());
		mNotificationInvite = invite;
		refreshActiveMatchCount();
	}

	@Override
	public void onInvitationRemoved(String invitationId)
	{
		Log.d(TAG, "onInvitationRemoved: " + invitationId);
		refreshActiveMatchCount();
	}
	
	/**
	 * Only turnStatus 1 or 0 becomes the pending notification. Any other update just refreshes the
	 * count.
	 */
	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match)
	{
		Log.d(TAG, "onTurnBasedMatchReceived: " + match.c());
		int turnStatus = match.g();
		// My turn or invited
		if (turnStatus == 1 || turnStatus == 0)
		{
			mNotificationMatch = match;
		}
        refreshActiveMatchCount();
	}
	
    @Override
    public void onTurnBasedMatchRemoved(String matchId)
    {
    	Log.d(TAG, "onTurnBasedMatchRemoved: " + matchId);
        refreshActiveMatchCount();
    }
    
    /**
     * Requests matches for statuses 0 and 1 and sets the count to the size of the match buffer
     * plus the size of the invitation buffer. For example, 2 matches and 1 invitation give 3. A
     * failed request resets the count to 0.
     */
    public void refreshActiveMatchCount()
    {
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        Log.d(TAG, "Refreshing active matches...");
        // The two status values are sent unchanged to the load call, so changing them changes
        // which matches are counted.
        int[] matchStatuses = { 0, 1 };
        GoogleApiClient gc = mGoogleHelper.getApiClient();
        Games.l.a(gc,matchStatuses).a(
                new ResultCallback() 
                {
                    @Override
                    public void onResult(Result response) 
                    {
                        TurnBasedMultiplayer.LoadMatchesResult result = (TurnBasedMultiplayer.LoadMatchesResult) response;
                        int status = result.b().f();
                        if (status != 0)
                        {
                            Log.d(TAG, "Failed to refresh active match count with code: " + status);
                            mActiveMatches = 0;
                            return;
                        }
                    
                        // The count is reset before summing because each successful refresh
                        // replaces the value and never adds to it.
                        mActiveMatches = 0;
                        LoadMatchesResponse matches = result.c();
                        TurnBasedMatchBuffer myTurnMatches = matches.b();
                        if (myTurnMatches != null)
                        {
                            mActiveMatches+= myTurnMatches.b();
                        }
                        
                        InvitationBuffer invitationBuffer = matches.a();
                        if (invitationBuffer != null)
                        {
                            mActiveMatches+= invitationBuffer.b();
                        }
                        
                        Log.d(TAG, "Successfully refreshed active match count: " + mActiveMatches);
                        matches.c();
                    }
                });
    }
    
	/**
	 * Loads leaderboard entries and rewrites mScores[leaderboardName] with one line per entry in
	 * the form score, name, 0, "gplus", player id, 0, isMe. A failed load leaves the previous text
	 * in place but still clears mBusy.
	 */
	public void refreshScores(final String leaderboardName)
	{
        if (!isAuthenticated()) return;
        String leaderboardId = getLeaderboardId(leaderboardName);
        if (leaderboardId == null || leaderboardId.length() <= 0)
        {
        	Log.e(TAG, "Failed to retrieve leaderboard id");
            return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        mBusy = true;
        Log.d(TAG,"Refreshing scores for " + leaderboardName + " id: " + leaderboardId);
        Games.j.a(mGoogleHelper.getApiClient(),leaderboardId,2,
        			1,25,true).a( new ResultCallback()
            				{
                @Override
                public void onResult(Result response)
                {
                	  Leaderboards.LoadScoresResult result = (Leaderboards.LoadScoresResult) response;
  	                  if (result.b().f() == 0)
  	                  {
                          StringBuilder builder = new StringBuilder("");
  	                	  LeaderboardScoreBuffer scoreBuffer = result.c();
  	                	  Iterator it = scoreBuffer.iterator();

                          // Nameless players are numbered in result order as "Friend 1", "Friend
                          // 2" and so on. The numbering restarts on each refresh.
                          int anonNumber = 1;
                          String ownerId = Games.o.b(mGoogleHelper.getApiClient()).b();
  	                	  while (it.hasNext())
  	                	  {
  	                		  LeaderboardScore score = (LeaderboardScore) it.next();
                              
                              Player player = score.j();
                              String pid = player.b();
                              String name = player.c();
                              if (!StringUtils.isValid(name))
                              {
                                  name = "Friend " + anonNumber++;
                              }
  	                		  
                              // isMe is 1 only when the entry's player id equals the signed-in
                              // player's id, compared ignoring case.
                              int isMe = 0;
                              if (ownerId.equalsIgnoreCase(pid))
                              {
                                  isMe = 1;
                              }
                              
                              builder.append(score.e());
  		                      builder.append(",");
                              builder.append(name + ",");
  		                      builder.append(0);
  		                      builder.append(",");
                              builder.append("gplus,");
                              builder.append(pid + ",");
  		                      builder.append(0);
 		                      builder.append(",");
 		                      builder.append(isMe);
  		                      builder.append("\n");

                              // Each entry records its id and name for getDisplayName and starts a
                              // photo fetch if the cached files are missing.
                              mUsers.put(pid, name);
                              fetchProfilePicIfNeeded(player);
  	                	  }
                          String data = builder.toString();
                          Log.d(TAG,"Retrieved scores for " + leaderboardName + ": " + data);
                          mScores.put(leaderboardName, data);
  	                	  scoreBuffer.c();
  	                	  
                          mUpdated = true;
  	                	  // mUpdated and the event are set only after mScores holds the new text,
  	                	  // so a listener reading getScores sees the fresh rows.
  	                	  CoreActivity.dispatchCustomEvent("GameServices::notificationScores");
  	                  }
  	                  mBusy = false;
                }
            });
	}
	
	/**
	 * Opens the Plus share dialog with textBody and the photo URI, and uses storeUrl as the
	 * content URL when it is set. The dialog's result returns under RC_SELECT_OTHER.
	 */
	public void sendMessage(String playerId, String title, String subject, String textBody, String photoUrl)
	{
        if (mActivityContext == null)
        {
        	Log.e(TAG,"Unable to send message, activity context is null. Did you call setup?");
        	return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG,"Unable to send message, GoogleHelper is not configured. Did you call setup?");
            return;
        }
 
        if (!mGoogleHelper.getApiClient().e())
        {
        	Log.d(TAG,"Unable to send message, Plus client is not connected.");
        	return;
        }

        Log.d(TAG,"Sending message with uid: " + playerId + " name: " + title + " caption: " + subject + " description: " + textBody + " url: " + photoUrl);
        Uri uri = Uri.parse(photoUrl);  // Default url
        Uri contentUrl = uri;
        if (storeUrl != null)
        {
        		contentUrl = Uri.parse(storeUrl); // Replace url only if a store url is set
        }
        PlusShare.Builder builder = new PlusShare.Builder(mActivityContext);
        builder.a("PLAY",contentUrl,null);
        builder.a((CharSequence) textBody);
        builder.a(uri);
        builder.a("text/plain");
        
        Person me = Plus.f_3.a(mGoogleHelper.getApiClient());
        // A recipient is added only when playerId differs from the signed-in person's id and
        // refreshScores has recorded a non-empty name for it. Otherwise the share has no preset
        // recipient.
        if (!me.g().equalsIgnoreCase(playerId))
        {
        	String name = getDisplayName(playerId);
        	if (name != null && name.length() > 0)
        	{
	        	ArrayList<Person> people = new ArrayList<Person>();
	        	people.add(PlusShare.a(playerId,name));
	        	builder.a(me, people);
        	}
        }
        Intent intent = builder.a();
        mActivityContext.startActivityForResult(intent, RC_SELECT_OTHER);
        
        CoreActivity.sendGAEvent("social", "gplus", "sendMessage");
	}
	
	/**
	 * Sets the match data for the current match.
	 * The turn will be passed automatically to the other player.
	 */
	public void setMatch(String data)
	{
        // The decoded data is passed on without checking that it belongs to mCurrentMatch.
        if (!isAuthenticated()) return;
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        if (mCurrentMatch == null)
        {
        	Log.e(TAG, "No Current TurnBasedMatch found, setMatch failed.");
            return;
        }
        
        if (data == null || data.length() <= 0)
        {
        	Log.e(TAG, "No data to submit, setMatch failed.");
        	return;
        }
        
        StringParams params = new StringParams(data);
        String gameState = params.get("gameState");
        // "win" finishes with 0, "lose" or "lost" with 1, "tie" with 2 and "quit" with 4. Any
        // other gameState, such as "none", submits an ordinary turn.
        if (gameState.equals("win"))
        {
            finishMatch(mCurrentMatch, params, 0);
        }
        else if (gameState.equals("lose") || gameState.equals("lost"))
        {
            finishMatch(mCurrentMatch, params, 1);
        }
        else if (gameState.equals("tie"))
        {
            finishMatch(mCurrentMatch, params, 2);
        }
        else if (gameState.equals("quit"))
        {
            finishMatch(mCurrentMatch, params, 4);
        }
        else
        {
            submitTurn(mCurrentMatch, params);
        }
	}
    
	/**
	 * Sets up the Google game helper.
	 * @param context Pass the activity context.
	 */
	public void setup(Activity context)
	{
		// Creates the helper and the sign-in listener, so it must run before any other entry
		// point. Without it the other entry points only log and return.
		mActivityContext = context;
        // The value 3 is passed to the GoogleGameHelper constructor unchanged.
        mGoogleHelper = new GoogleGameHelper(context, 3);
        mGoogleHelper.setup(new GoogleGameHelper.GameHelperListener()
        {
        		@Override
        		public void onSignInFailed()
        		{
        	    		// A failed sign-in clears the persisted flag and mBusy, re-enables error
        	    		// dialogs and sets mUpdated so the game can react.
        	    		CoreActivity.sendGAEvent("social", "gplus", "login: auth failed");

        			Log.d(TAG,"Sign in failed.");
        		    setLoggedIn(false);
        			mBusy = false;
        			mUpdated = true;
                    mGoogleHelper.setShowErrorDialogs(true);
        		}
        		
        	    @Override
        		public void onSignInSucceeded()
        		{
        	    		CoreActivity.sendGAEvent("social", "gplus", "login: auth succeeded");

        			// On success the flag is persisted and this instance is registered for match
        			// and invitation notifications. The match count and the player's own photo are
        			// then refreshed.
        			Log.d(TAG,"Sign in succeeded.");
        		    setLoggedIn(true);
        			mBusy = false;
                    mGoogleHelper.setShowErrorDialogs(true);
        			
        			// Setup the callbacks for turn notifications
        			Games.l.a(mGoogleHelper.getApiClient(), GPlusHelper.this);
        			Games.k.a(mGoogleHelper.getApiClient(), GPlusHelper.this);
        	        
        			refreshActiveMatchCount();
        			
        			// Load current player's profile pic
        			Player player = Games.o.b(mGoogleHelper.getApiClient());
        			if (player != null)
        			{
        				fetchProfilePicIfNeeded(player);
        			}
        			
                    // A match the helper already holds at sign-in becomes the pending
                    // notification, so haveTurnNotification can report it.
                    if (mGoogleHelper.hasTurnBasedMatch())
                    {
	                    mNotificationMatch = mGoogleHelper.getTurnBasedMatch();
	                    Log.d(TAG,"Found match on sign in with id: " + mNotificationMatch.c());
                    }
        				
        	        // mUpdated and the login event are issued last, after the flag and listeners
        	        // are in place.
        	        mUpdated = true;
        	  	    CoreActivity.dispatchCustomEvent("GameServices::notificationLogin");
        		}
        });
    	mGoogleHelper.setConnectOnStart(false);
    	mGoogleHelper.enableDebugLog(true);
	}
    
    /**
     * Makes the pending notification invitation or match the current match.
     */
    public void setupNotificationMatch()
    {
        // An invitation is accepted asynchronously, so mCurrentMatch stays null and haveMatch is
        // false until the callback stores the match. A pending match is used directly.
        if (mNotificationInvite != null)
        {
            Log.d(TAG,"Accepting invitation with id: " + mNotificationInvite.e());
            
            // Accept the invitation
            mCurrentMatch = null;
            // The callback stores result.c() in mCurrentMatch whatever the status, then refreshes
            // the count.
            Games.l.a(mGoogleHelper.getApiClient(), mNotificationInvite.e()).a( new ResultCallback()
                    {
                        @Override
                        public void onResult(Result response)
                        {
                            TurnBasedMultiplayer.InitiateMatchResult result = (TurnBasedMultiplayer.InitiateMatchResult) response;
                            int status = result.b().f();
                            if (status != 0)
                            {
                                Log.e(TAG, "Failed to accept invite with code: " + status);
                            }
                            else
                            {
                                Log.d(TAG,"Successfully accepted invite, setting up match.");
                            }
    
                            mCurrentMatch = result.c();
                            refreshActiveMatchCount();
                        }
                    }
                );
            
        }
        else if (mNotificationMatch != null)
        {
            mCurrentMatch = mNotificationMatch;
        }

        // Both pending fields are cleared in every case, so a notification is consumed once even
        // if accepting the invitation fails.
        mNotificationInvite = null;
        mNotificationMatch = null;
    }
    
	/**
	 * Opens the achievements UI. Its result is consumed by handleOnActivityResult under
	 * RC_SELECT_AWARDS.
	 */
	public void showAwards()
	{
        if (!isAuthenticated()) return;
        if (mActivityContext == null)
        {
            Log.e(TAG, "Activity context is null, unable show awards UI. Did you set the activity context?");
            return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        Intent intent = Games.g.a(mGoogleHelper.getApiClient());
        mActivityContext.startActivityForResult(intent, RC_SELECT_AWARDS);
        return;
	}

	/**
	 * Uses the same preconditions as showAwards. Results return under RC_SELECT_LEADERBOARD.
	 */
	public void showScores(String leaderboardName)
	{
        if (!isAuthenticated()) return;
        if (mActivityContext == null)
        {
            Log.e(TAG, "Activity context is null, unable show awards UI. Did you set the activity context?");
            return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        // An empty name opens the list of all leaderboards. Any other name must resolve through
        // getLeaderboardId, or nothing is shown.
        if (leaderboardName.isEmpty())
        {
        	Log.d(TAG,"Showing all available leaderboards");
	        Intent intent = Games.j.a(mGoogleHelper.getApiClient());
	        mActivityContext.startActivityForResult(intent, RC_SELECT_LEADERBOARD);
        }
        else
        {
	        String leaderboardId = getLeaderboardId(leaderboardName);
	        if (leaderboardId == null || leaderboardId.length() <= 0)
	        {
	        	Log.e(TAG, "Failed to retrieve leaderboard id for " + leaderboardName);
	            return;
	        }
	        
	        Log.d(TAG,"Showing scores for leaderboard: " + leaderboardName);
	        Intent intent = Games.j.a(mGoogleHelper.getApiClient(),leaderboardId);
	        mActivityContext.startActivityForResult(intent, RC_SELECT_LEADERBOARD);
        }
	}
	
	/**
	 * Resolves the award through the "achievement_" resource prefix. mBusy stays true until the
	 * unlock callback runs, whatever its outcome.
	 */
	public void submitAward(String awardName)
	{
        if (!isAuthenticated()) return;
        String awardId = getAwardId(awardName);
        if (awardId == null || awardId.length() <= 0)
        {
        	Log.e(TAG, "Failed to retrieve id for award: " + awardName);
            return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        Log.d(TAG,"Unlocking achievement for award: " + awardName);
        mBusy= true;
        Games.g.a(mGoogleHelper.getApiClient(),awardId).a(new ResultCallback()
        {
                @Override
                public void onResult(Result response)
                {
                    Achievements.UpdateAchievementResult result = (Achievements.UpdateAchievementResult)response;
                    mBusy = false;
                    if (result.b().f() == 0)
                    {
                        Log.d(TAG,"Successfully unlocked achievement with id: " + result.a());
                    }
                    else
                    {
                        Log.d(TAG,"Failed to unlock achievement with id: " + result.a());
                    }
                }
        });
	}

	/**
	 * Sends the score, then refreshes that leaderboard from the callback whether or not the submit
	 * succeeded.
	 */
	public void submitScore(final String leaderboardName, int score)
	{
        if (!isAuthenticated()) return;
        String leaderboardId = getLeaderboardId(leaderboardName);
        if (leaderboardId == null || leaderboardId.length() <= 0)
        {
        	Log.e(TAG, "Failed to retrieve leaderboard id for " + leaderboardName);
            return;
        }
        
        if (mGoogleHelper == null)
        {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return;
        }
        
        Log.d(TAG, "Submitting score of " + score + " to " + leaderboardName + ": " + leaderboardId);
        mBusy = true;
        Games.j.a(mGoogleHelper.getApiClient(), leaderboardId, score).a( 
            new ResultCallback()
            {
            	@Override
            	public void onResult(Result response)
            	{
            		Leaderboards.SubmitScoreResult result = (Leaderboards.SubmitScoreResult) response;
            		int status = result.b().f();
            		if (status == 0)
            		{
            			Log.d(TAG,"Successfully submitted score: " + result);
            		}
            		else
            		{
            			Log.d(TAG,"Failed to submit score: " + status + " result: " + result);
            		}
            		// The refresh started next sets mBusy true again, so isBusy can stay true
            		// across both requests.
            		mBusy = false;
            		mUpdated = true;
            		
            		// Refresh scores for this leaderboard
            		refreshScores(leaderboardName);
            	}
            });
        
        // This event is sent as soon as the request is issued, before its outcome is known.
        CoreActivity.sendGAEvent("social", "gplus", "score", score);
	}
}
