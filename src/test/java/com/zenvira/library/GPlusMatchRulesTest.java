/*
 * Checks how signing in to Google Play games and turn-based match data behave, with alice acting
 * through CoreActivity's static game calls and bob acting from his own client. Each test signs
 * alice in, builds bob's client and creates or joins a match. Data then passes back and forth as
 * key:value pairs separated by semicolons, read on either side as StringParams. The assertions
 * cover the update count, timestamp, seed, turn and checksum the program keeps, and which side's
 * copy wins when the two differ.
 */
package com.zenvira.library;

import static com.zenvira.library.CoreActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The rules Google Play sign-in and the turn-based match data rest on. */
public class GPlusMatchRulesTest extends GPlusTestBase {

    /**
     * Alice submits her data, then the match waiting on bob's side is read back, so the result is
     * exactly what the program sent.
     */
    private StringParams pass(StringParams mine) {
        setGameMatch("gplus", mine.encode());
        idle();
        return data(bobsTurn());
    }

    @Test
    public void failedSignInStaysSignedOutAndTheResolutionSignsIn() {
        start("gplus", "gameservices");
        loginGame("gplus", true);
        idle();
        // With no Google account on the device, sign-in asks for one to be added; cancelling must
        // leave alice neither busy nor signed in, yet still flag an update so the game sees the
        // outcome.
        Intent addAccount = started(GoogleGameHelper.RC_RESOLVE);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        answer(addAccount, Activity.RESULT_CANCELED, null);
        assertFalse(isGameBusy("gplus") || isGameAuthenticated("gplus"));
        assertTrue(isGameUpdated("gplus"));

        loginGame("gplus", true);
        idle();
        addAccount = started(GoogleGameHelper.RC_RESOLVE);
        // The account exists before the screen returns OK, so the resolution can connect with it.
        account("alice@example.com", null);
        answer(addAccount, Activity.RESULT_OK, null);
        assertTrue(isGameAuthenticated("gplus"));

        newGameMatch("gplus");
        // RESULT_RECONNECT_REQUIRED from the player picker is how a games screen reports that the
        // user signed out there.
        answer(started(GPlusHelper.RC_SELECT_PLAYERS), GoogleGameHelper.RESULT_RECONNECT_REQUIRED, null);
        assertFalse("a games screen's sign-out signs out", isGameAuthenticated("gplus"));
    }

    @Test
    public void newDataIsSeededStampedAndChecked() {
        startSignedIn("", null);
        device(null);
        long before = System.currentTimeMillis();
        // Picking bob by his player id creates the match; its first data must be update 0, state
        // none, two players, a non-negative seed and a stamp no earlier than the call.
        StringParams first = newMatch(new Intent().putStringArrayListExtra("players",
                new java.util.ArrayList<String>(Arrays.asList(Games.o.a(bob)))));
        assertEquals("0", first.get("update"));
        assertEquals("none", first.get("gameState"));
        assertEquals("2", first.get("p"));
        assertTrue(Long.parseLong(first.get("timestamp")) >= before);
        assertTrue(Integer.parseInt(first.get("seed")) >= 0);
        assertTrue(first.validChecksum());
        assertEquals("the seed is kept", first.get("seed"), new StringParams(getGameMatch("gplus")).get("seed"));

        // Alice's first turn raises the count to 1, restamps strictly later, hands the turn to p_2
        // and recomputes the checksum.
        setGameMatch("gplus", first.encode());
        idle();
        StringParams sent = data(await(Games.l.a(bob, first.get("matchid"))).c());
        assertEquals("p_2", sent.get("turn"));
        assertEquals("1", sent.get("update"));
        assertTrue(Long.parseLong(sent.get("timestamp")) > Long.parseLong(first.get("timestamp")));
        assertTrue(sent.validChecksum());
    }

    @Test
    public void serverDataReplacesTheCacheUnlessItsCountIsOlder() {
        startSignedIn("", null);
        device(null);
        String id = matchWithBob();
        // Count 5 from the server replaces the cache, and alice's pass then raises it to 6.
        StringParams read = bobPlays(id, "turn:p_1;update:5;note:a");
        assertEquals("a", read.get("note"));
        assertEquals("6", pass(read).get("update"));
        read = bobPlays(id, "turn:p_1;update:6;note:b");
        assertEquals("an equal count goes to the server", "b", read.get("note"));
        assertEquals("7", pass(read).get("update"));
        // Count 4 is older than the 7 alice last sent, so the cached note b and count 7 stay.
        read = bobPlays(id, "turn:p_1;update:4;note:c");
        assertEquals("b", read.get("note"));
        assertEquals("7", read.get("update"));
    }

    @Test
    public void withoutCountsTimestampsDecideAndOnlyMoveForward() {
        startSignedIn("", null);
        device(null);
        String id = matchWithBob();
        // An hour ahead, so alice's clock cannot catch up; her next stamp must be future + 1
        // rather than the current time.
        long future = System.currentTimeMillis() + 3600000L;
        StringParams read = bobPlays(id, "turn:p_1;timestamp:" + future + ";note:a");
        assertEquals("a", read.get("note"));
        StringParams sent = pass(read);
        assertEquals("a missing count starts at 0", "0", sent.get("update"));
        assertEquals(String.valueOf(future + 1), sent.get("timestamp"));
        // Data without a timestamp loses to the cached, stamped copy.
        read = bobPlays(id, "turn:p_1;note:b");
        assertEquals("unstamped server data loses", "a", read.get("note"));
    }

    @Test
    public void aLoneCreatorPassesTheTurnToTheAutoMatchedPlayer() {
        startSignedIn("", null);
        device(null);
        // One auto-match slot and no invited players: seat 2 holds the placeholder "matching" and
        // the turn stays with p_1 until someone joins.
        StringParams mine = newMatch(new Intent().putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 1));
        assertEquals("matching", mine.get("player.uid.2"));
        assertEquals("p_1", mine.get("turn"));
        setGameMatch("gplus", mine.encode());
        idle();
        // bob auto-matches into the open seat, and the data he receives still shows the turn as
        // "matching".
        TurnBasedMatch joined = await(Games.l.a(bob, TurnBasedMatchConfig.e().a(RoomConfig.a(1, 1, 0)).a())).c();
        assertEquals(1, joined.g());
        StringParams atBob = data(joined);
        assertEquals("matching", atBob.get("turn"));
        // bob hands the turn back to p_1; when alice opens it, the program fills seat 2 with bob's
        // participant id and name.
        atBob.setOrAdd("turn", "p_1");
        StringParams back = bobPlays(joined.c(), atBob.encode());
        assertEquals("p_2", back.get("player.uid.2"));
        assertEquals("bob", back.get("player.name.2"));
    }

    @Test
    public void finishingGivesEachParticipantItsOutcome() {
        startSignedIn("", null);
        device(null);
        // Each row is alice's gameState, then the states expected for player 1 and player 2: one
        // side's win is the other's loss, and quitting gives the opponent a win.
        String[][] outcomes = {{"win", "win", "lost"}, {"lose", "lost", "win"}, {"lost", "lost", "win"},
                {"tie", "tie", "tie"}, {"quit", "quit", "win"}};
        for (String[] outcome : outcomes) {
            String id = matchWithBob();
            StringParams mine = bobPlays(id, "turn:p_1");
            mine.setOrAdd("gameState", outcome[0]);
            setGameMatch("gplus", mine.encode());
            idle();
            TurnBasedMatch done = await(Games.l.b(bob, id)).c();
            // Finishing with any of these states must complete the match on bob's side too.
            assertEquals(TurnBasedMatch.COMPLETE, done.f());
            assertEquals(outcome[0], outcome[1], data(done).get("player.state.1"));
            assertEquals(outcome[0], outcome[2], data(done).get("player.state.2"));
        }
    }

    @Test
    public void aMatchWithoutDataIsCancelled() {
        startSignedIn("", null);
        device(null);
        StringParams mine = newMatch(new Intent().putStringArrayListExtra("players",
                new java.util.ArrayList<String>(Arrays.asList(Games.o.a(bob)))));
        // bob holds one invitation before alice plays; quitting before any turn is sent withdraws
        // it.
        assertEquals(1, await(Games.l.a(bob, new int[] {0})).c().a().b());
        mine.setOrAdd("gameState", "quit");
        setGameMatch("gplus", mine.encode());
        idle();
        assertEquals("the invitation is withdrawn", 0, await(Games.l.a(bob, new int[] {0})).c().a().b());
    }

    @Test
    public void pickingAMatchTheOpponentFinishedFinishesItForAlice() {
        startSignedIn("", null);
        device(null);
        String id = matchWithBob();
        // bob ends the match as the winner, p_2 placed first and p_1 second, and it reaches alice
        // as one pending match.
        await(Games.l.a(bob, id, "gameState:win".getBytes(StandardCharsets.UTF_8),
                Arrays.asList(new ParticipantResult("p_2", 0, 1), new ParticipantResult("p_1", 1, 2))));
        assertEquals(1, getGameMatchCount("gplus"));
        // The match the notification brought in is returned as if alice picked it from the match
        // list; opening it must finish it for her and clear the pending count.
        TurnBasedMatch finished = GPlusHelper.sharedHelper().mNotificationMatch;
        findGameMatch("gplus");
        answer(started(GPlusHelper.RC_SELECT_MATCH), Activity.RESULT_OK, new Intent().putExtra("turn_based_match", finished));
        assertTrue(haveGameMatch("gplus"));
        assertEquals(0, getGameMatchCount("gplus"));
    }
}
