/*
 * Plays one scripted game session against both plug-in managers, with a host activity that
 * forwards the sign-in result as a game's activity must. The billing steps come first, then a
 * silent and a screen sign-in, a cloud save and load, both pickers, the player icon, sign-out and
 * a local save. step() prints each call, makes it and idles the main looper so that its messages
 * reach Unity before the next call. started() takes and prints each screen the plug-in launched.
 * Nothing is asserted; the printed output is the result.
 */
package org.garlebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import org.garlebex.google.billing.pay.GoogleBillingManager;
import org.garlebex.google.billing.savegames.GoogleSaveGamesManager;
import org.garlebex.google.billing.savegames.SaveGameManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import playservices.ShadowGoogleSignInClient;

/**
 * An example, not a test: plays the Unity game's part for one session on Robolectric, the Android
 * host here. Each message that reaches Unity is printed by the Unity stand-in; each step is printed
 * here. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The game's activity, as the Unity player starts its own. */
    public static class HostActivity extends Activity {

        /** Passes the sign-in screen's result on, as the plug-in's request codes ask. */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RC_SIGN_IN is handled; any other request code ends after the superclass call.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == GoogleSaveGamesManager.RC_SIGN_IN) {
                Task<GoogleSignInAccount> signIn = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Both outcomes reach the manager: the account on success, the exception's message
                // on failure.
                if (signIn.isSuccessful()) {
                    GoogleSaveGamesManager.signInSuccess(signIn.getResult());
                } else {
                    GoogleSaveGamesManager.signInFailed(signIn.getException().getMessage());
                }
            }
        }
    }

    private static void step(String what, Runnable call) {
        System.out.println("game: " + what);
        call.run();
        // Idling afterwards lets posted task listeners send their Unity messages, so the output
        // stays in step order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult started(Activity host) {
        // Taking the next intent removes it from the shadow's queue, so each call sees the next
        // screen that was launched.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("host: started " + started.intent.getAction() + " for " + started.requestCode);
        return started;
    }

    @Test
    public void playOneSession() {
        // setup() takes the activity to resumed, as a running game's activity would be.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The host app's merged manifest carries Play services' version.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;

        step("GoogleBillingManager.initActivity", () -> GoogleBillingManager.initActivity(host));
        // The store hasn't been told to pay, so this purchase ends in a failure report.
        step("pay(cyyj.game.ninjabrawl_0.99), not paid", () -> GoogleBillingManager.pay("cyyj.game.ninjabrawl_0.99"));
        // An unknown product id sends Unity nothing.
        step("pay(no.such.product)", () -> GoogleBillingManager.pay("no.such.product"));
        step("addPurchase", GoogleBillingManager::addPurchase);

        step("GoogleSaveGamesManager.initActivity", () -> GoogleSaveGamesManager.initActivity(host));
        // A new device has no account yet, so this reports SignInFailed.
        step("signInSilently, on a new device", GoogleSaveGamesManager::signInSilently);
        step("signInIntent", GoogleSaveGamesManager::signInIntent);
        ShadowActivity.IntentForResult screen = started(host);
        // receiveResult routes the answer through HostActivity.onActivityResult, the path a real
        // host takes, instead of calling signInSuccess directly.
        step("the sign-in screen answers for Ada", () -> shadowOf(host).receiveResult(screen.intent, Activity.RESULT_OK,
                ShadowGoogleSignInClient.answer(host, screen.intent, "Ada")));

        // saveInfo must be rebuilt from coinNum before toBytes turns it into bytes.
        SaveGameManager.coinNum = 250;
        SaveGameManager.saveInfo = SaveGameManager.writeJson();
        // The label is built before the step runs, so it prints the JSON being saved.
        step("saveSnapshot(null, " + SaveGameManager.saveInfo + ")", () -> GoogleSaveGamesManager.saveSnapshot(null, SaveGameManager.toBytes()));
        // Null metadata loads the default save that was just written.
        step("loadSnapshot(null)", () -> GoogleSaveGamesManager.loadSnapshot(null));
        step("showSnapshots", () -> GoogleSaveGamesManager.showSnapshots("Saved games", true, true));
        // This consumes the picker intent that showSnapshots started, so the next started() sees
        // the saved-games screen.
        started(host);
        step("showSavedGamesUI", GoogleSaveGamesManager::showSavedGamesUI);
        started(host);
        // iconImg must hold a view before setPlayerIcon can fill it.
        GoogleSaveGamesManager.iconImg = new ImageView(host);
        step("setPlayerIcon", GoogleSaveGamesManager::setPlayerIcon);
        System.out.println("host: iconImg shows a " + GoogleSaveGamesManager.iconImg.getDrawable().getIntrinsicWidth() + " px wide image");
        step("signOut", GoogleSaveGamesManager::signOut);

        // Local saves need no account, so they still work after signOut.
        SharedPreferences preferences = host.getSharedPreferences("game", Context.MODE_PRIVATE);
        step("saveLocalData and loadLocalData", () -> {
            SaveGameManager.saveLocalData(preferences, "NinjaBrawl", SaveGameManager.saveInfo);
            SaveGameManager.loadLocalData(preferences, "NinjaBrawl");
        });
        System.out.println("host: local save NinjaBrawl = " + preferences.getString("NinjaBrawl", null)
                + ", loaded into saveInfo = " + SaveGameManager.saveInfo);
    }
}
