/*
 * Stand-in for play-services-games, which no registry serves: a small working replacement of the
 * Play Games player and saved-games service, with only the members that the plug-in calls. Saves
 * are kept for the process, per player (see SnapshotsClient).
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(activity, account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        // Ignores the activity, unlike Play Games, whose client is built on it.
        return new SnapshotsClient(account.getId());
    }
}
