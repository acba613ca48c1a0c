/*
 * Stand-in for play-services-games' Player (see Games): the signed-in player's id, name and icon.
 */
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {

    private final String playerId;
    private final String displayName;
    private final Uri hiResImageUri;

    Player(String playerId, String displayName, Uri hiResImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.hiResImageUri = hiResImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }
}
