/*
 * Stand-in for play-services-games' PlayersClient (see Games): the current player is made from the
 * signed-in account, with the plain icon that ships beside this file. Without a network the lookup
 * fails, as Play Games' does.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final Context context;
    private final GoogleSignInAccount account;

    PlayersClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "No network")));
        }
        Uri icon = Uri.parse(PlayersClient.class.getResource("player_icon.png").toString());
        // The player id is the account id in this stub; Play Games gives players their own ids.
        return Tasks.forResult(new Player(account.getId(), account.getDisplayName(), icon));
    }
}
