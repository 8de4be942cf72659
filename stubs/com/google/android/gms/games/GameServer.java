package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Part of the Google Play services stand-in: the game service's state, in memory, one per app
 * process (its Application). Each Google account that connects becomes a player ("g1", "g2" ... in
 * order, named as the account before its "@", with the account's "picture" user data as photo);
 * it keeps the best score per leaderboard and player, the unlocked achievements per player, the
 * turn-based matches and, per client, the match and invitation listeners, which events reach on the
 * main thread while their client is connected.
 */
public class GameServer {

    public static final int NOT_CONNECTED = 4;
    public static final int PARTICIPANT_STATE = 6500;
    public static final int INACTIVE_MATCH = 6501;
    public static final int MATCH_STATE = 6502;
    public static final int MATCH_RESULTS = 6504;
    public static final int NOT_FOUND = 6506;

    /**
     * Game state lives only in this process's memory and ends with it; the real game service keeps
     * it on Google's servers.
     */
    private static final Map<Context, GameServer> servers = new WeakHashMap<Context, GameServer>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    public final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
    public final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
    public final Map<String, TurnBasedMatch> matches = new LinkedHashMap<String, TurnBasedMatch>();
    public final Map<GoogleApiClient, Object> matchListeners = new HashMap<GoogleApiClient, Object>();
    public final Map<GoogleApiClient, Object> inviteListeners = new HashMap<GoogleApiClient, Object>();

    public static synchronized GameServer of(GoogleApiClient client) {
        Context app = client.context().getApplicationContext();
        GameServer server = servers.get(app);
        if (server == null) {
            server = new GameServer();
            servers.put(app, server);
        }
        return server;
    }

    /** The client's player, null when it is not connected. */
    public Player player(GoogleApiClient client) {
        Account account = client.account();
        if (account == null) {
            return null;
        }
        Player player = players.get(account.name);
        if (player == null) {
            player = new Player("g" + (players.size() + 1), account.name.split("@")[0],
                    AccountManager.get(client.context()).getUserData(account, "picture"));
            players.put(account.name, player);
        }
        return player;
    }

    public Player playerById(String id) {
        for (Player player : players.values()) {
            if (player.b().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Hands an event to the listener of each connected client signed in as playerId. */
    public <L> void tell(Map<GoogleApiClient, Object> listeners, String playerId, final Event<L> event) {
        for (Map.Entry<GoogleApiClient, Object> entry : listeners.entrySet()) {
            Player player = player(entry.getKey());
            if (player != null && player.b().equals(playerId)) {
                @SuppressWarnings("unchecked")
                final L listener = (L) entry.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.to(listener);
                    }
                });
            }
        }
    }

    public interface Event<L> {
        void to(L listener);
    }
}
