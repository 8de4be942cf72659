package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for Google Play games' ParticipantResult: a participant's outcome in a finished match
 * (0 win, 1 loss, 2 tie, 3 none, 4 disconnect) and placement.
 */
public class ParticipantResult {

    public final String participantId;
    public final int result;
    public final int placement;

    public ParticipantResult(String participantId, int result, int placement) {
        this.participantId = participantId;
        this.result = result;
        this.placement = placement;
    }
}
