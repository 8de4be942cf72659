/*
 * Exercises the Google Play game-services jobs behind CoreActivity's static game calls: registry
 * queries, sign-in, scores, achievements, turn-based matches, invitations and sharing. Each test
 * starts the program afresh, mostly signed in as alice through GPlusTestBase helpers. A second
 * player, bob, is driven through Games calls to produce results, and idle() runs pending work
 * before each check. Every query takes a service name, and unknown names get false or empty
 * answers.
 */
package com.zenvira.library;

import static com.zenvira.library.CoreActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.plus.PlusShare;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The jobs of Google Play game services, each from the program's start. */
public class GPlusJobsTest extends GPlusTestBase {

    @Test
    public void registryAnswersPerServiceAndNeutrallyWithoutOne() {
        start("gplus", "gameservices");
        // Both services report as available, but their abilities differ: gplus matches, messages
        // and awards but cannot invite, while facebook can invite but neither matches nor awards.
        assertTrue(isGameAvailable("gplus") && isGameAvailable("facebook"));
        assertTrue(canGameMatch("gplus") && canGameMessage("gplus") && canGameAward("gplus"));
        assertFalse(canInvite("gplus") || canGameMatch("facebook") || canGameAward("facebook"));
        assertTrue(canInvite("facebook"));
        account("alice@example.com", null);
        assertFalse(isGameAuthenticated("gplus"));
        loginGame("gplus", true);
        // An interactive login is asynchronous: the service stays busy until idle lets it finish.
        assertTrue(isGameBusy("gplus"));
        idle();
        assertFalse(isGameBusy("gplus"));
        assertTrue(isGameAuthenticated("gplus"));
        assertTrue(isGameUpdated("gplus"));
        // isGameUpdated is true only on the first read after the login and false on the next read.
        assertFalse(isGameUpdated("gplus"));
        assertFalse(isGameAvailable("other") || canInvite("other") || isGameAuthenticated("other"));
        assertEquals("", getGameUser("other"));
        // With gameServices cleared, every query falls back to false, even for gplus.
        gameServices = null;
        assertFalse(isGameAvailable("gplus") || isGameAuthenticated("gplus"));
    }

    @Test
    public void signsInReconnectsSilentlyAndSignsOut() {
        start("gplus", "gameservices");
        account("alice@example.com", null);
        loginGame("gplus", false);
        idle();
        // A non-interactive login before any interactive one does not sign in.
        assertFalse("no silent sign-in before a login", isGameAuthenticated("gplus"));
        loginGame("gplus", true);
        idle();
        assertTrue(nativeCalls().contains("dispatchCustomEvent GameServices::notificationLogin"));
        assertEquals("alice", getGameUser("gplus"));
        assertFalse(getGameUserId("gplus").isEmpty());
        submitGameScore("gplus", "leaderboard_main", 10);
        idle();

        controller.pause().stop();
        // Stopping the activity drops the session.
        assertFalse(isGameAuthenticated("gplus"));
        controller.start().resume();
        loginGame("gplus", false);
        idle();
        // After the restart, the non-interactive login now reconnects because an interactive login
        // happened earlier.
        assertTrue(isGameAuthenticated("gplus"));

        logoffGame("gplus", true);
        assertFalse(isGameAuthenticated("gplus"));
        assertEquals("", getGameUser("gplus"));
        // Logging off clears the user name and the cached scores, and the silent login below no
        // longer reconnects.
        assertEquals("", GPlusHelper.sharedHelper().getScores("leaderboard_main"));
        loginGame("gplus", false);
        idle();
        assertFalse(isGameAuthenticated("gplus"));
    }

    @Test
    public void leaderboardScoresLoadWithPlayersAndPhotos() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        // A local HTTP server on a free port records every requested path and answers 404, so the
        // test can see which photo URL was fetched without serving an image.
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        photos.start();
        String base = "http://127.0.0.1:" + photos.getAddress().getPort();
        try {
            startSignedIn("", null);
            // bob's device is registered with a photo on the local server, and the returned id is
            // what his score row must carry.
            String bobId = Games.o.a(device(base + "/bob.png?sz=50"));
            await(Games.j.a(bob, "lb-main", 300));
            submitGameScore("gplus", "leaderboard_main", 120);
            assertTrue(isGameBusy("gplus"));
            idle();
            String me = getGameUserId("gplus");
            // Rows come highest score first. Each row gives score, name, a 0, service, player id,
            // another 0 and a final flag that is 1 only on alice's own row.
            assertEquals("300,bob,0,gplus," + bobId + ",0,0\n120,alice,0,gplus," + me + ",0,1\n",
                    getGameScores("gplus", "leaderboard_main"));
            assertTrue(nativeCalls().contains("dispatchCustomEvent GameServices::notificationScores"));
            // The photo must be requested with sz set to GPlusHelper.photoSize instead of the 50
            // in the registered URL.
            String photo = "/bob.png?sz=" + GPlusHelper.photoSize;
            // The request arrives asynchronously, so the test polls up to 100 times at 50 ms,
            // about 5 seconds, and runs the looper each time.
            for (int i = 0; i < 100 && !asked.contains(photo); i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(asked.toString(), asked.contains(photo));

            await(Games.j.a(bob, "lb-main", 400));
            reloadGameScores("gplus", "leaderboard_main");
            idle();
            // The reload picks up bob's new 400, which now heads the list.
            assertTrue(getGameScores("gplus", "leaderboard_main").startsWith("400,bob,"));

            showGameScores("gplus", "leaderboard_main");
            Intent one = started(GPlusHelper.RC_SELECT_LEADERBOARD);
            assertEquals("lb-main", one.getStringExtra("leaderboard_id"));
            // An empty leaderboard name opens the view of all leaderboards.
            showGameScores("gplus", "");
            assertEquals(Leaderboards.ACTION_VIEW_ALL, started(GPlusHelper.RC_SELECT_LEADERBOARD).getAction());
            showGameScores("gplus", "unknown");
            submitGameScore("gplus", "unknown", 5);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            // Unknown leaderboard names neither open a screen nor start a submission, so the
            // service is not left busy.
            assertFalse(isGameBusy("gplus"));
        } finally {
            photos.stop(0);
        }
    }

    @Test
    public void achievementsUnlockAndShow() {
        startSignedIn("", null);
        submitGameAward("gplus", "first_win");
        submitGameAward("gplus", "unknown");
        idle();
        showGameAwards("gplus");
        Intent shown = started(GPlusHelper.RC_SELECT_AWARDS);
        assertEquals(Achievements.ACTION_VIEW, shown.getAction());
        // The unknown award is dropped, so the list holds only first_win's mapped id.
        assertEquals(Arrays.asList("ach-first-win"), shown.getStringArrayListExtra("achievements"));
    }

    @Test
    public void turnBasedMatchIsMadePlayedAndFinished() {
        startSignedIn("", null);
        String bobId = Games.o.a(device(null));
        CoreActivity.newGameMatch("gplus");
        Intent picker = started(GPlusHelper.RC_SELECT_PLAYERS);
        assertEquals(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, picker.getAction());
        // Answering the picker with bob's id makes the match, and alice now has one.
        answer(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(bobId))));
        assertTrue(haveGameMatch("gplus"));
        StringParams mine = new StringParams(getGameMatch("gplus"));
        // The match comes back as checksummed StringParams text. The creator is p_1 and holds the
        // first turn, and bob is player 2.
        assertEquals("p_1", mine.get("uid"));
        assertEquals("p_1", mine.get("turn"));
        assertEquals("bob", mine.get("player.name.2"));
        assertEquals(bobId, mine.get("player.pid.2"));
        assertTrue(mine.validChecksum());

        mine.setOrAdd("board", "x;o");
        // Sending the edited params passes the turn to p_2. With the turn away, alice's count of
        // matches drops to 0.
        setGameMatch("gplus", mine.encode());
        idle();
        TurnBasedMatch atBob = await(Games.l.a(bob, mine.get("matchid"))).c();
        StringParams sent = data(atBob);
        assertEquals("x;o", sent.get("board"));
        assertEquals("p_2", sent.get("turn"));
        assertEquals(0, getGameMatchCount("gplus"));

        sent.setOrAdd("turn", "p_1");
        sent.setOrAdd("update", "2");
        // bob plays with update 2 and hands the turn back, which brings the count to 1.
        StringParams back = bobPlays(atBob.c(), sent.encode());
        assertEquals("2", back.get("update"));
        assertEquals(1, getGameMatchCount("gplus"));
        // Setting gameState to win on alice's side finishes the match: alice is recorded as win,
        // bob as lost, and the match becomes COMPLETE.
        back.setOrAdd("gameState", "win");
        setGameMatch("gplus", back.encode());
        idle();
        TurnBasedMatch done = bobsTurn();
        assertEquals(TurnBasedMatch.COMPLETE, done.f());
        assertEquals("win", data(done).get("player.state.1"));
        assertEquals("lost", data(done).get("player.state.2"));

        findGameMatch("gplus");
        assertEquals(TurnBasedMultiplayer.ACTION_INBOX, started(GPlusHelper.RC_SELECT_MATCH).getAction());
        // Opening the inbox drops the current match.
        assertFalse(haveGameMatch("gplus"));
    }

    @Test
    public void invitationsAndTurnsNotifyAndOpen() {
        startSignedIn("", null);
        device(null);
        String me = getGameUserId("gplus");
        TurnBasedMatch match = await(Games.l.a(bob, TurnBasedMatchConfig.e().a(new ArrayList<String>(Arrays.asList(me))).a())).c();
        idle();
        // An invitation from bob reaches alice as a turn notification whose id is the match's id
        // and which counts as one match.
        assertTrue(haveGameTurnNotification("gplus"));
        assertEquals("bob has invited you to a match. Play now?", getGameTurnDescription("gplus"));
        assertEquals(match.c(), getGameNotificationId("gplus"));
        assertEquals(1, getGameMatchCount("gplus"));
        setupGameNotificationMatch("gplus");
        idle();
        // Setting up from the notification opens the match with alice as p_2 and clears the
        // notification.
        assertFalse(haveGameTurnNotification("gplus"));
        assertEquals("p_2", new StringParams(getGameMatch("gplus")).get("uid"));

        await(Games.l.a(bob, match.c(), "turn:p_2".getBytes(), "p_2"));
        // Once the turn passes to p_2, the description switches to the your-turn wording.
        assertEquals("It is your turn against bob. Play now?", getGameTurnDescription("gplus"));
        deleteGameTurnNotification("gplus");
        assertFalse(haveGameTurnNotification("gplus"));
        // Deleting the notification also empties its id.
        assertEquals("", getGameNotificationId("gplus"));
    }

    @Test
    public void sharesWithStoreUrlAndKnownRecipient() {
        // The extra param sets appStoreUrl, which becomes the share's call-to-action URL.
        startSignedIn(",appStoreUrl=market://details", null);
        String bobId = Games.o.a(device(null));
        await(Games.j.a(bob, "lb-main", 300));
        reloadGameScores("gplus", "leaderboard_main");
        // bob's score is loaded before sharing, so his id is accepted as a recipient below.
        idle();
        sendGameMessage("gplus", bobId, "Beat me", "/photo.png", "http://127.0.0.1/p.png");
        Intent share = started(GPlusHelper.RC_SELECT_OTHER);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Beat me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("market://details"), share.getParcelableExtra(PlusShare.EXTRA_CALL_TO_ACTION_URL));
        assertEquals(Uri.parse("http://127.0.0.1/p.png"), share.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));
        assertEquals(Arrays.asList(bobId), share.getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
        sendGameMessage("gplus", "g9", "Hi", "/photo.png", "http://127.0.0.1/p.png");
        // An id not among the loaded players still opens the share, but with no recipient extra at
        // all.
        assertFalse(started(GPlusHelper.RC_SELECT_OTHER).hasExtra(PlusShare.EXTRA_RECIPIENT_IDS));
    }
}
