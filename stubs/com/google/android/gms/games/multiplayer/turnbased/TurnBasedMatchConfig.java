package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play games' TurnBasedMatchConfig: the invited player ids and the auto-match
 * criteria of a match to create. e() gives a Builder: a(ids) adds invitees, a(bundle) sets the
 * criteria, a() builds.
 */
public class TurnBasedMatchConfig {

    final ArrayList<String> invitees = new ArrayList<String>();
    Bundle criteria;

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {
        private final TurnBasedMatchConfig config = new TurnBasedMatchConfig();

        public Builder a(ArrayList<String> playerIds) {
            if (playerIds != null) {
                config.invitees.addAll(playerIds);
            }
            return this;
        }

        public Builder a(Bundle autoMatchCriteria) {
            config.criteria = autoMatchCriteria;
            return this;
        }

        public TurnBasedMatchConfig a() {
            return config;
        }
    }
}
