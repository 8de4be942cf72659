/*
 * Runs Facebook sign-in, scores, invites, feed posts and the like button through CoreActivity's
 * static calls. GraphServer.answers maps "METHOD path" to a JSON body, and GraphServer.requests
 * lists what was asked in order. Before each test, GraphServer is started, the test signs out and
 * clears the token cache, and FacebookHelper's shared fields are reset, because the session and
 * the helper are static and outlive a test. signIn plays the login by hand. It runs the
 * LoginActivity the game started for a result and answers its web dialog with a token URL. It then
 * hands the result back while the game is paused and resumed. await polls the main looper until a
 * native call or a request count appears.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook from the program's start, on the real SDK 3.23.1, with GraphServer in
 * Facebook's place and the tests doing the user's part in Facebook's login and dialog screens.
 */
public class FacebookTest extends CompulsiveTestBase {

    /**
     * The app id 123 is what the Graph paths /123/scores and /123/activities name.
     */
    static final String DEFINES = "facebook,facebookId=123";
    /**
     * The native call the game gets once basic user info is loaded.
     */
    static final String LOGIN = "dispatchCustomEvent GameServices::notificationLogin";
    /**
     * The native call the game gets whenever scores have been reloaded.
     */
    static final String SCORES = "dispatchCustomEvent GameServices::notificationScores";

    /** Signs out of the SDK and empties its token cache, which outlive a test. */
    @After
    public void signOut() {
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        // Clearing the active session makes the next start find no session and read only the token
        // cache.
        Session.setActiveSession(null);
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
    }

    @Before
    public void reset() throws Exception {
        GraphServer.start();
        // Installing the app grants the INTERNET permission that Facebook's login screen checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The basic-info answer: user id 7 and first name "Ann", which getGameUser and
        // getGameUserId report.
        GraphServer.answers.put("GET /me", "{\"id\":\"7\",\"username\":\"ann.lee\",\"first_name\":\"Ann\"}");
        signOut();
        // The helper is a shared singleton, so every field the tests read is put back by hand.
        FacebookHelper h = FacebookHelper.sharedHelper();
        h.fid = h.username = h.firstname = h.scores = null;
        h.busy = h.updated = false;
        h.refreshScores = false;
        h.submitScore = h.gInvitedFriends = 0;
        // Restores the cap of 200 that one test lowers to 3.
        FacebookHelper.maxScores = 200;
        // Nulling the static button makes the like-button test create a new one.
        CoreActivity.fbLikeButton = null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit. The failure message lists the requests GraphServer saw, which shows
        // how far a flow got.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out " + GraphServer.requests, System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Idling each round lets SDK callbacks posted to the main thread run.
            idle();
        }
    }

    /** A token that an earlier sign-in left in the SDK's cache. */
    static void cacheToken(String scopes) {
        Session s = new Session(RuntimeEnvironment.getApplication());
        // Opening a session on a token named "cached" with the given scopes stores it in the SDK's
        // token cache.
        s.open(AccessToken.createFromExistingAccessToken("cached", null, null, AccessTokenSource.WEB_VIEW, Arrays.asList(scopes.split(","))), null);
        // Closing, unlike closeAndClearTokenInformation in signOut, keeps the cache. With no
        // active session left, the next start finds only the cached token.
        s.close();
        Session.setActiveSession(null);
    }

    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        // A depth-first search of the view tree that returns the first WebView found, or null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** The web view of the Facebook dialog on screen. */
    static WebView dialog() {
        idle();
        WebView web = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // If several WebDialogs are showing, the last one in the list is used.
            if (d instanceof WebDialog && d.isShowing()) web = find(d.getWindow().getDecorView());
        }
        return web;
    }

    /** Facebook's server ends the dialog on screen by sending the browser to url. */
    static void answer(String url) {
        WebView web = dialog();
        // Calls the dialog's WebViewClient directly with the URL, as if the page had navigated
        // there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    /**
     * The user signs in on Facebook's login screen, which the game started for a result while it
     * pauses: the screen's web dialog gets a token for the scopes, and its result goes back to the
     * game. Gives the address the login dialog asked.
     */
    String signIn(String scopes) throws InterruptedException {
        // The login must have been started for a result from the game activity, and it must be the
        // SDK's LoginActivity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The game is paused while the login screen runs, as it would be on a device.
        controller.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
        // The calling package is set to the game's so LoginActivity sees the game as its caller.
        shadowOf(login.get()).setCallingPackage(activity.getPackageName());
        login.setup();
        String asked = shadowOf(dialog()).getLastLoadedUrl();
        // The token is "t" plus the length of the scope list; "public_profile,user_friends" gives
        // "t27". granted_scopes repeats the requested scopes.
        answer("fbconnect://success?access_token=t" + scopes.length() + "&expires_in=3600&granted_scopes=" + scopes);
        await(() -> login.get().isFinishing());
        // LoginActivity's result code and intent go to the game for the original request, and the
        // game is then resumed.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        controller.resume();
        idle();
        return asked;
    }

    /** The program started and the user signed in, with basic info loaded. */
    void signedIn(String scopes) throws Exception {
        start(DEFINES, "gameservices");
        CoreActivity.loginGame("facebook", true);
        signIn(scopes);
        // After the login result the game fetches basic info; LOGIN marks that it is loaded.
        await(() -> nativeCalls().contains(LOGIN));
    }

    @Test
    public void setUpAtStartOpensOnlyACachedSessionAndFollowsTheLifecycle() throws Exception {
        // "facebook" without facebookId: loginGame must start no login screen.
        start("facebook", "gameservices");
        CoreActivity.loginGame("facebook", true);
        assertNull("without an app id Facebook stays off", shadowOf(activity).getNextStartedActivityForResult());
        // finish tears the activity down so the same test can start again.
        finish();

        // With an app id but no cached token, start does not authenticate and starts no login
        // screen. It does post to /123/activities.
        start(DEFINES, "gameservices");
        assertFalse(CoreActivity.isGameAuthenticated("facebook"));
        await(() -> GraphServer.count("POST /123/activities") > 0);
        assertNull("no login screen", shadowOf(activity).getNextStartedActivityForResult());
        finish();

        // A start opens the session from the token that an earlier sign-in left in the cache.
        cacheToken("public_profile,user_friends");
        // With a cached token, start opens the session silently.
        start(DEFINES, "gameservices");
        assertTrue(CoreActivity.isGameAuthenticated("facebook"));
        assertNull("no login screen", shadowOf(activity).getNextStartedActivityForResult());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Saving state stores the session under the SDK's key, and destroying the activity closes
        // the session.
        assertTrue(saved.containsKey("com.facebook.sdk.Session.saveSessionKey"));
        controller.pause().stop().destroy();
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void signInLoadsTheUserAndLogoffClearsIt() throws Exception {
        start(DEFINES, "gameservices");
        CoreActivity.loginGame("facebook", true);
        // The login dialog's URL carries the requested scopes, with the comma encoded as %2C.
        assertTrue(signIn("public_profile,user_friends").contains("scope=public_profile%2Cuser_friends"));
        await(() -> nativeCalls().contains(LOGIN));
        assertEquals("Ann", CoreActivity.getGameUser("facebook"));
        assertEquals("7", CoreActivity.getGameUserId("facebook"));
        assertFalse(CoreActivity.isGameBusy("facebook"));
        assertTrue(CoreActivity.isGameUpdated("facebook"));
        // The updated flag reads true once after a change, then false until the next change.
        assertFalse("read once", CoreActivity.isGameUpdated("facebook"));

        // Logging off clears authentication and sets updated. It also drops the scores and the
        // user id, which then reads as "".
        CoreActivity.logoffGame("facebook", true);
        assertFalse(CoreActivity.isGameAuthenticated("facebook"));
        assertTrue(CoreActivity.isGameUpdated("facebook"));
        assertNull(FacebookHelper.sharedHelper().getScores());
        assertEquals("", FacebookHelper.sharedHelper().getUserId());
    }

    @Test
    public void aHigherScoreIsPostedThenScoresReload() throws Exception {
        signedIn("public_profile,user_friends,publish_actions");
        // The user's stored score is 300, so 500 is higher and gets posted.
        GraphServer.answers.put("GET /7/scores", "{\"data\":[{\"score\":300}]}");
        GraphServer.answers.put("GET /123/scores", "{\"data\":[{\"score\":500,\"user\":{\"id\":\"7\",\"name\":\"Ann Lee\"}}]}");
        CoreActivity.submitGameScore("facebook", "main", 500);
        await(() -> nativeCalls().contains(SCORES));
        // Exactly one POST carries score=500.
        assertEquals(1, GraphServer.requests.stream().filter(r -> r.startsWith("POST /7/scores") && r.contains("score=500")).count());
        // The score line holds the score, the first name from /me, 0, the service, the user id, 0,
        // and a final 1 that marks the signed-in user.
        assertEquals("500,Ann,0,facebook,7,0,1", CoreActivity.getGameScores("facebook", "main"));

        nativeCalls().clear();
        // 200 is below the stored 300, so no POST is made, but scores are still reloaded and
        // SCORES is sent again.
        CoreActivity.submitGameScore("facebook", "main", 200);
        await(() -> nativeCalls().contains(SCORES));
        assertEquals("a lower score is not posted", 1, GraphServer.count("POST /7/scores"));
    }

    @Test
    public void scoreLinesListFriendsAboveZeroUpToTheCapAndAlwaysTheUser() throws Exception {
        signedIn("public_profile,user_friends");
        // Caps the list at three friends besides the user.
        FacebookHelper.maxScores = 3;
        // Worked example with a cap of 3. Id 42 at 900 is listed under its first word, "Bob". Id
        // 43 at 0 is dropped. Id 44 with an empty name becomes "Friend 1", and id 46 with a blank
        // name becomes "Friend 2". The user, id 7, is listed last even at 0. Id 47 at 30 is
        // dropped because the three friend lines are already taken.
        GraphServer.answers.put("GET /123/scores", "{\"data\":["
                + "{\"score\":900,\"user\":{\"id\":\"42\",\"name\":\"Bob Stone\"}},"
                + "{\"score\":0,\"user\":{\"id\":\"43\",\"name\":\"Cy\"}},"
                + "{\"score\":50,\"user\":{\"id\":\"44\",\"name\":\"\"}},"
                + "{\"score\":40,\"user\":{\"id\":\"46\",\"name\":\" \"}},"
                + "{\"score\":0,\"user\":{\"id\":\"7\",\"name\":\"Ann Lee\"}},"
                + "{\"score\":30,\"user\":{\"id\":\"47\",\"name\":\"Dan\"}}]}");
        CoreActivity.reloadGameScores("facebook", "main");
        assertTrue(CoreActivity.isGameBusy("facebook"));
        // A reload asked while the first is still busy is ignored, so only one GET reaches the
        // server.
        CoreActivity.reloadGameScores("facebook", "main");
        await(() -> nativeCalls().contains(SCORES));
        assertEquals("ignored while busy", 1, GraphServer.count("GET /123/scores"));
        assertFalse(CoreActivity.isGameBusy("facebook"));
        assertEquals("900,Bob,0,facebook,42,0,0\n50,Friend 1,0,facebook,44,0,0\n40,Friend 2,0,facebook,46,0,0\n0,Ann,0,facebook,7,0,1\n",
                CoreActivity.getGameScores("facebook", "main"));
        assertTrue(CoreActivity.isGameUpdated("facebook"));
        // A 512-pixel picture is requested only for friends that got a line, so 43 (score 0) and
        // 47 (past the cap) get none.
        for (String id : new String[] {"42", "44", "46", "43", "47"}) {
            boolean asked = ShadowLog.getLogsForTag("Downloader").stream().anyMatch(l -> l.msg.contains(
                    "requestImage https://graph.facebook.com/" + id + "/picture?width=512&height=512"));
            assertEquals(id, !id.equals("43") && !id.equals("47"), asked);
        }

        // A request error is shown when Facebook says the user must act, and keeps the last scores.
        GraphServer.answers.put("GET /123/scores", "{\"error\":{\"message\":\"denied\",\"type\":\"OAuthException\",\"code\":10,"
                + "\"error_user_msg\":\"Not allowed\"}}");
        nativeCalls().clear();
        CoreActivity.reloadGameScores("facebook", "main");
        await(() -> !CoreActivity.isGameBusy("facebook"));
        // The error is shown in an alert titled "Facebook Error". No SCORES call is made, and the
        // earlier scores remain.
        assertEquals("Facebook Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(nativeCalls().contains(SCORES));
        assertTrue(CoreActivity.getGameScores("facebook", "main").startsWith("900,Bob"));
    }

    @Test
    public void basicInfoIsFetchedFirstWhenUnknownThenTheScoreIsSent() throws Exception {
        // A cached token that already includes publish_actions, with an empty app score list.
        cacheToken("public_profile,user_friends,publish_actions");
        GraphServer.answers.put("GET /123/scores", "{\"data\":[]}");
        start(DEFINES, "gameservices");
        // The silent sign-in at start has finished before the score is submitted.
        assertFalse("a silent sign-in settles", CoreActivity.isGameBusy("facebook"));
        CoreActivity.submitGameScore("facebook", "main", 80);
        await(() -> nativeCalls().contains(SCORES));
        // With the user id unknown, /me is fetched first. Then come the user's stored score, the
        // POST, and the app's score list.
        assertEquals(Arrays.asList("GET /me", "GET /7/scores", "POST /7/scores", "GET /123/scores"),
                Arrays.asList(GraphServer.requests.stream().map(r -> r.split(" ")[0] + " " + r.split(" ")[1])
                        .filter(r -> r.endsWith("/me") || r.endsWith("/scores")).toArray()));

        // Nulling fid makes the next reload fetch /me again, the second GET /me.
        FacebookHelper.sharedHelper().fid = null;
        nativeCalls().clear();
        CoreActivity.reloadGameScores("facebook", "main");
        await(() -> nativeCalls().contains(SCORES));
        assertEquals(2, GraphServer.count("GET /me"));
    }

    @Test
    public void publishPermissionIsAskedFirstThenTheScoreIsSent() throws Exception {
        signedIn("public_profile,user_friends");
        // A permissions answer listing publish_actions as granted, so canPublish can hold true
        // after the second sign-in.
        GraphServer.answers.put("GET /me/permissions", "{\"data\":[{\"permission\":\"public_profile\",\"status\":\"granted\"},"
                + "{\"permission\":\"publish_actions\",\"status\":\"granted\"}]}");
        CoreActivity.submitGameScore("facebook", "main", 60);
        idle();
        // Without publish_actions the submit first asks for it, so no score request is sent yet.
        assertEquals(0, GraphServer.count("GET /7/scores"));
        // The second sign-in asks only for publish_actions; afterwards the pending score is posted
        // exactly once.
        assertTrue(signIn("publish_actions").contains("scope=publish_actions"));
        await(() -> GraphServer.count("POST /7/scores") == 1);
        assertTrue(FacebookHelper.sharedHelper().canPublish());
    }

    @Test
    public void invitesAreCountedOnceAndFeedPostsToldApart() throws Exception {
        signedIn("public_profile,user_friends");
        CoreActivity.sendInvites("facebook", "Play this");
        // The invite dialog loads apprequests with the title; the space may be encoded as "+" or
        // "%20".
        assertTrue(shadowOf(dialog()).getLastLoadedUrl().matches(".*dialog/apprequests\\?.*title=Play(\\+|%20)this.*"));
        // Two recipients, to[0] and to[1]: the toast reports the message as sent. sentInvites
        // returns 2 and resets, so the next read gives 0.
        answer("fbconnect://success?request=99&to%5B0%5D=11&to%5B1%5D=12");
        assertEquals("Facebook message has been sent", ShadowToast.getTextOfLatestToast());
        assertEquals(2, CoreActivity.sentInvites("facebook"));
        assertEquals(0, CoreActivity.sentInvites("facebook"));
        CoreActivity.sendInvites("facebook", "Everyone!");
        // Eleven recipients, to[0] through to[10], are counted as 11.
        answer("fbconnect://success?request=992" + IntStream.range(0, 11).mapToObj(i -> "&to%5B" + i + "%5D=" + (100 + i)).collect(Collectors.joining()));
        assertEquals(11, CoreActivity.sentInvites("facebook"));
        // Success without a request id and a cancel both report cancelled. An error code reports
        // an error, and none of the three counts any invite.
        String[][] invites = {{"fbconnect://success", "Facebook request cancelled"}, {"fbconnect://cancel", "Facebook request cancelled"},
            {"fbconnect://success?error_code=500&error_message=down", "Facebook error sending request"}};
        for (String[] c : invites) {
            CoreActivity.sendInvites("facebook", "Play this");
            answer(c[0]);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(0, CoreActivity.sentInvites("facebook"));
        }

        // Feed outcomes are logged under "FacebookHelper". A post_id means sent, success without
        // one means the cancel button, cancel means the close button, and an error code means a
        // network error.
        String[][] posts = {{"fbconnect://success?post_id=7_1", "successfully sent"}, {"fbconnect://success", "cancel button"},
            {"fbconnect://cancel", "close button"}, {"fbconnect://success?error_code=500&error_message=down", "network error"}};
        for (String[] c : posts) {
            CoreActivity.sendGameMessage("facebook", "11", "Beat 500", "pic.png", "https://example.com/game");
            assertTrue(shadowOf(dialog()).getLastLoadedUrl().matches(".*dialog/feed\\?.*description=Beat(\\+|%20)500.*"));
            answer(c[0]);
            // Only the latest log line for the tag is checked, so each case must log its own
            // outcome.
            assertTrue(c[0], ShadowLog.getLogsForTag("FacebookHelper").get(ShadowLog.getLogsForTag("FacebookHelper").size() - 1).msg.contains(c[1]));
        }
    }

    @Test
    public void likeButtonIsPlacedMovedAndHidden() throws Exception {
        start(DEFINES, "gameservices");
        CoreActivity.showFBLikeButton("https://example.com/game", 300, 40);
        idle();
        View like = CoreActivity.fbLikeButton;
        // The button is added to the accessory container, not straight to the content view.
        assertSame(CoreActivity.mAccessoryViewContainer, like.getParent());
        // The x position is the given x minus 34dp converted to pixels, truncated to int, and y is
        // used as given.
        float half = 34 * activity.getResources().getDisplayMetrics().density;
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) like.getLayoutParams();
        assertEquals((int) (300 - half), at.x);
        assertEquals(40, at.y);

        // Hiding sets the view to GONE without removing it.
        CoreActivity.hideFBLikeButton();
        idle();
        assertEquals(View.GONE, like.getVisibility());
        CoreActivity.showFBLikeButton("https://example.com/game", 500, 80);
        idle();
        // Showing again reuses the same view. It moves it to the new point and makes it visible
        // without adding a second child.
        assertSame(like, CoreActivity.fbLikeButton);
        assertEquals(1, CoreActivity.mAccessoryViewContainer.getChildCount());
        at = (AbsoluteLayout.LayoutParams) like.getLayoutParams();
        assertEquals((int) (500 - half), at.x);
        assertEquals(80, at.y);
        assertEquals(View.VISIBLE, like.getVisibility());
    }
}
