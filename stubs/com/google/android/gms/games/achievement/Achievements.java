package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ValueResult;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play games' Achievements: a(client, id) unlocks an achievement for the
 * signed-in player; a(client) is the Intent of the achievements screen, listing the player's
 * unlocked ids in its extra "achievements".
 */
public class Achievements {

    public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public static class UpdateAchievementResult extends ValueResult<String> {
        UpdateAchievementResult(int code, String id) {
            super(code, id);
        }

        public String a() {
            return c();
        }
    }

    public Intent a(GoogleApiClient client) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        Set<String> unlocked = player == null ? null : server.achievements.get(player.b());
        return new Intent(ACTION_VIEW).putStringArrayListExtra("achievements",
                new ArrayList<String>(unlocked == null ? new HashSet<String>() : unlocked));
    }

    /**
     * Unlocks only in this process's memory, and the result is set at once; Play Games records the
     * unlock on its servers, so here it is gone once the process ends.
     */
    public PendingResult<UpdateAchievementResult> a(GoogleApiClient client, String id) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        if (player == null) {
            return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(GameServer.NOT_CONNECTED, id));
        }
        Set<String> unlocked = server.achievements.get(player.b());
        if (unlocked == null) {
            server.achievements.put(player.b(), unlocked = new HashSet<String>());
        }
        unlocked.add(id);
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(0, id));
    }
}
