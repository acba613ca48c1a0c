/*
 * Stand-in for play-services-games' PlayersClient (see Games): the current player is made from the
 * signed-in account, with the plain icon that ships beside this file.
 */
package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        Uri icon = Uri.parse(PlayersClient.class.getResource("player_icon.png").toString());
        return Tasks.forResult(new Player(account.getId(), account.getDisplayName(), icon));
    }
}
