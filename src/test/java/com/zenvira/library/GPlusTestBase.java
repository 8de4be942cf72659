package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

/**
 * Google Play games from the program's start (defines "gplus", params "gameservices"), signed in
 * as the device's Google account alice; another player, bob, plays from a client of his own (his
 * device) on the same game service.
 */
public abstract class GPlusTestBase extends CompulsiveTestBase {

    protected GoogleApiClient bob;

    @Before
    public void forgetHelpers() throws Exception {
        Field helper = GPlusHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        CoreActivity.gameServices = null;
        // Every test starts on the same protocol version, whatever a previous test set.
        GPlusHelper.setProtocolVersion(2);
    }

    protected Account account(String name, String picture) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        // A null picture is allowed; the tests pass null when no picture is needed.
        AccountManager.get(activity).setUserData(account, "picture", picture);
        return account;
    }

    protected void startSignedIn(String defines, String picture) {
        start("gplus" + defines, "gameservices");
        account("alice@example.com", picture);
        CoreActivity.loginGame("gplus", true);
        idle();
    }

    /** bob's device: a client that connects while bob's is the only Google account. */
    protected GoogleApiClient device(String picture) {
        AccountManager accounts = AccountManager.get(activity);
        // Every other Google account is removed first, so bob's client can only connect as bob.
        Account[] others = accounts.getAccountsByType("com.google");
        for (Account other : others) {
            accounts.removeAccountExplicitly(other);
        }
        Account account = account("bob@example.com", picture);
        bob = new GoogleApiClient(activity, new GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(Bundle hint) {
            }

            public void onConnectionSuspended(int cause) {
            }
        }, null);
        bob.b();
        idle();
        Games.o.a(bob);
        // bob's account goes before alice's accounts come back, so her side never sees his.
        accounts.removeAccountExplicitly(account);
        for (Account other : others) {
            shadowOf(accounts).addAccount(other);
        }
        return bob;
    }

    @SuppressWarnings("unchecked")
    protected static <R extends Result> R await(PendingResult<R> pending) {
        final Object[] result = new Object[1];
        pending.a(r -> result[0] = r);
        idle();
        return (R) result[0];
    }

    /** The screen the program started for a result, checked against the request code. */
    protected Intent started(int requestCode) {
        // Takes the next result request off the activity and fails if its request code differs.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    protected void answer(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** alice picks players in the opponent picker; the match she then plays. */
    protected StringParams newMatch(Intent picked) {
        CoreActivity.newGameMatch("gplus");
        answer(started(GPlusHelper.RC_SELECT_PLAYERS), android.app.Activity.RESULT_OK, picked);
        return new StringParams(CoreActivity.getGameMatch("gplus"));
    }

    /** A match alice made with bob, who accepted it; alice played the first turn. */
    protected String matchWithBob() {
        StringParams first = newMatch(new Intent().putStringArrayListExtra("players",
                new java.util.ArrayList<String>(java.util.Arrays.asList(Games.o.a(bob)))));
        CoreActivity.setGameMatch("gplus", first.encode());
        idle();
        await(Games.l.a(bob, first.get("matchid")));
        return first.get("matchid");
    }

    /** bob's match: the first where it is his turn, as he sees it. */
    protected TurnBasedMatch bobsTurn() {
        // Throws if bob has no match waiting on his turn.
        return await(Games.l.a(bob, new int[] {1})).c().b().b(0);
    }

    protected static StringParams data(TurnBasedMatch match) {
        return new StringParams(new String(match.n(), StandardCharsets.UTF_8));
    }

    /** bob plays his turn with this data and passes it to alice, who opens the match from it. */
    protected StringParams bobPlays(String matchId, String data) {
        // bob always passes the turn to p_1; alice then opens the match from the notification.
        await(Games.l.a(bob, matchId, data.getBytes(StandardCharsets.UTF_8), "p_1"));
        CoreActivity.setupGameNotificationMatch("gplus");
        return new StringParams(CoreActivity.getGameMatch("gplus"));
    }
}
