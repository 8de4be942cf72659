package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for Google Play games' TurnBasedMatchBuffer: the matches a load gave. */
public class TurnBasedMatchBuffer extends DataBuffer<TurnBasedMatch> {

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        super(matches);
    }
}
