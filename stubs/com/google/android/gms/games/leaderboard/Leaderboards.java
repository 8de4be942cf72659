package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ValueResult;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play games' Leaderboards: a(client, id, score) submits a score (each
 * player's best is kept per leaderboard id); a(client, id, span, collection, max, reload) loads the
 * best scores of every player, highest first, up to max (all-time, all players: span and
 * collection are not told apart); a(client) and a(client, id) are the Intents of the leaderboards
 * screen and of one leaderboard (extra "leaderboard_id").
 */
public class Leaderboards {

    public static final String ACTION_VIEW_ALL = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";

    public static class LoadScoresResult extends ValueResult<LeaderboardScoreBuffer> {
        LoadScoresResult(int code, LeaderboardScoreBuffer scores) {
            super(code, scores);
        }
    }

    public static class SubmitScoreResult extends ValueResult<String> {
        SubmitScoreResult(int code, String leaderboardId) {
            super(code, leaderboardId);
        }
    }

    public Intent a(GoogleApiClient client) {
        return new Intent(ACTION_VIEW_ALL);
    }

    public Intent a(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_VIEW).putExtra("leaderboard_id", leaderboardId);
    }

    /**
     * Always keeps the higher score. Play Games leaderboards can be set so that a lower score is
     * better, which this stub does not honour.
     */
    public PendingResult<SubmitScoreResult> a(GoogleApiClient client, String leaderboardId, long score) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        if (player == null) {
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(GameServer.NOT_CONNECTED, leaderboardId));
        }
        Map<String, Long> board = server.scores.get(leaderboardId);
        if (board == null) {
            server.scores.put(leaderboardId, board = new HashMap<String, Long>());
        }
        Long best = board.get(player.b());
        if (best == null || best < score) {
            board.put(player.b(), score);
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(0, leaderboardId));
    }

    /**
     * reload is ignored: every load reads the in-memory board. The order is always highest first,
     * whatever order the leaderboard is set to in Play Games.
     */
    public PendingResult<LoadScoresResult> a(GoogleApiClient client, String leaderboardId, int span, int collection,
            int max, boolean reload) {
        GameServer server = GameServer.of(client);
        if (server.player(client) == null) {
            return new PendingResult<LoadScoresResult>(new LoadScoresResult(GameServer.NOT_CONNECTED, null));
        }
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        Map<String, Long> board = server.scores.get(leaderboardId);
        if (board != null) {
            for (Map.Entry<String, Long> entry : board.entrySet()) {
                scores.add(new LeaderboardScore(server.playerById(entry.getKey()), entry.getValue()));
            }
        }
        Collections.sort(scores, new Comparator<LeaderboardScore>() {
            @Override
            public int compare(LeaderboardScore a, LeaderboardScore b) {
                return Long.compare(b.e(), a.e());
            }
        });
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(scores.subList(0, Math.min(max, scores.size())));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(0, buffer));
    }
}
