/*
 * Drives GoogleSaveGamesManager through sign-in, cloud saves and loads, the pickers, the player
 * icon and save conflicts on Robolectric with the in-process Play Games service, and checks what
 * reaches Unity. Every test starts signed out with no pending messages. The manager reports
 * through task listeners, so sent() runs the main thread's queued work before reading. Saves stay
 * stored per player for the whole process, so each test uses its own save names or the default
 * save and never relies on an empty store.
 */
package org.garlebex.google.billing.savegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import playservices.ShadowGoogleSignInClient;

@RunWith(RobolectricTestRunner.class)
public class GoogleSaveGamesManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The host app's merged manifest carries Play services' version.
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        // The meta-data goes straight into the package info that Robolectric returns for this app,
        // where it is looked up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSaveGamesManager.initActivity(activity);
        // Signing out undoes any sign-in that an earlier test left in the manager's static state.
        // sent() then drops the setup messages.
        GoogleSaveGamesManager.signOut();
        sent();
    }

    /** What reached Unity since the last call, as "method message", once the main thread is idle. */
    private static List<String> sent() {
        // Idling runs the listeners posted to the main looper; without it, task results would not
        // have reached UnityPlayer yet.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            assertEquals("AndroidIap", message[0]);
            sent.add(message[1] + " " + message[2]);
        }
        // Clearing makes each call return only what arrived since the previous call.
        UnityPlayer.messages.clear();
        return sent;
    }

    /** The sign-in screen answered for {@code name}, passed on as the host activity does. */
    private void signIn(String name) {
        GoogleSaveGamesManager.signInIntent();
        // The screen must be started for result with RC_SIGN_IN so that a host activity can route
        // its answer back.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSaveGamesManager.RC_SIGN_IN, screen.requestCode);
        Intent answer = ShadowGoogleSignInClient.answer(activity, screen.intent, name);
        // The answer is turned back into an account as a host's onActivityResult would do, then
        // handed straight to signInSuccess.
        GoogleSaveGamesManager.signInSuccess(GoogleSignIn.getSignedInAccountFromIntent(answer).getResult());
    }

    private static void save(String name, String text) {
        // A null name passes null metadata, which selects the manager's default save. The modified
        // time given is 0.
        GoogleSaveGamesManager.saveSnapshot(name == null ? null : new SnapshotMetadata(name, 0), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void load(String name) {
        GoogleSaveGamesManager.loadSnapshot(name == null ? null : new SnapshotMetadata(name, 0));
    }

    @Test
    public void silentSignInFailsOnADeviceThatNeverSignedIn() {
        // On a device that never signed in, the silent attempt reports exactly one SignInFailed.
        GoogleSaveGamesManager.signInSilently();
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("SignInFailed "));
    }

    @Test
    public void signInScreenGivesThePlayerAndIsRemembered() throws Exception {
        signIn("Ann");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("SignInSuccess "));
        // The success payload is JSON. Its player id equals the account's id, and the icon is the
        // image bundled beside PlayersClient.
        JSONObject player = new JSONObject(sent.get(0).substring("SignInSuccess ".length()));
        assertEquals("Ann", player.getString("playerName"));
        assertEquals(GoogleSignIn.getLastSignedInAccount(activity).getId(), player.getString("playerId"));
        assertTrue(player.getString("iconUri").endsWith("player_icon.png"));

        // A later silent sign-in finds the remembered account and sends the identical
        // SignInSuccess message.
        GoogleSaveGamesManager.signInSilently();
        assertEquals(sent, sent());
    }

    @Test
    public void signInWithoutNetworkStillSucceeds() {
        // With no active network the player lookup fails, yet sign-in is still reported once as a
        // success.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn("Ann");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("SignInSuccess "));
    }

    @Test
    public void signOutEndsTheSessionSoASaveOnlySignsInSilently() {
        signIn("Ann");
        GoogleSaveGamesManager.signOut();
        // Index 0 is the SignInSuccess from signIn and index 1 is the sign-out's result.
        assertEquals("SignOutResult 1", sent().get(1));
        // Saving while signed out tries a silent sign-in, which fails, and no save result is sent
        // at all.
        save(null, "{\"coinNum\":1}");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("SignInFailed "));
    }

    @Test
    public void saveThenLoadGivesTheSavedTextAndNamesStayApart() {
        signIn("Ann");
        SaveGameManager.coinNum = 7;
        // saveInfo must be rebuilt from coinNum before toBytes turns it into bytes. The next
        // sent() drops the sign-in message.
        SaveGameManager.saveInfo = SaveGameManager.writeJson();
        sent();
        GoogleSaveGamesManager.saveSnapshot(null, SaveGameManager.toBytes());
        // Null metadata writes the default save; the save named "second" must leave that save
        // untouched.
        save("second", "{\"coinNum\":2}");
        assertEquals(List.of("SaveSnapShotResult 1", "SaveSnapShotResult 1"), sent());
        load(null);
        load("second");
        // The loads report in call order, each with its own save's text.
        assertEquals(List.of("LoadSnapShotSuccess {\"coinNum\":7}", "LoadSnapShotSuccess {\"coinNum\":2}"), sent());
    }

    @Test
    public void emptySaveLoadsAsFailed() {
        signIn("Ann");
        // An empty save commits like any other but then loads as a failure with an empty message.
        save("empty", "");
        sent();
        load("empty");
        assertEquals(List.of("LoadSnapShotFailed "), sent());
    }

    @Test
    public void savesPickersStartForTheirRequestCodes() {
        signIn("Ann");
        // The caller gives no snapshot limit; the manager fixes maxSnapshots at 5 for this picker.
        GoogleSaveGamesManager.showSnapshots("Saves", true, false);
        sent();
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSaveGamesManager.RC_LIST_SAVED_GAMES, list.requestCode);
        assertEquals("Saves", list.intent.getStringExtra("title"));
        assertEquals(5, list.intent.getIntExtra("maxSnapshots", 0));
        // showSavedGamesUI takes no arguments. Its picker uses its own request code and the title
        // "See My Saves".
        GoogleSaveGamesManager.showSavedGamesUI();
        sent();
        ShadowActivity.IntentForResult saves = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSaveGamesManager.RC_SAVED_GAMES, saves.requestCode);
        assertEquals("See My Saves", saves.intent.getStringExtra("title"));
    }

    @Test
    public void setPlayerIconFillsTheView() {
        signIn("Ann");
        sent();
        GoogleSaveGamesManager.iconImg = new ImageView(activity);
        // setPlayerIcon fills whatever view iconImg holds, so the field must be set first, and
        // only after sign-in is there an icon to load.
        GoogleSaveGamesManager.setPlayerIcon();
        assertNotNull(GoogleSaveGamesManager.iconImg.getDrawable());
    }

    @Test
    public void aFailedOpenIsReportedOnceAndClosesTheDialog() {
        signIn("Ann");
        sent();
        // Twice in one frame: the second open finds the save still open.
        save("slot", "{\"v\":1}");
        save("slot", "{\"v\":2}");
        // The refused second save reports 0 first; the first save's commit then reports 1.
        assertEquals(List.of("SaveSnapShotResult 0", "SaveSnapShotResult 1"), sent());
        // A sign-in screen that fails after a sign-in leaves no saves client.
        GoogleSaveGamesManager.signInFailed("cancelled");
        sent();
        // With no saves client the load fails exactly once, and the dialog shown for the load must
        // not stay open.
        load("slot");
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("LoadSnapShotFailed "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Two handles on one save: the first commit lands, the later one is kept as a conflict. */
    private void conflict(String name, String landed, String conflicting, long laterBy) throws Exception {
        // Works on the client directly, past the coordinator. Both handles open at the same
        // version, and the second commits first and lands. The first then commits against a stale
        // version, so the store keeps it as a conflict stamped laterBy milliseconds after the
        // landed copy.
        SnapshotsClient device = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        Snapshot first = device.open(name, true).getResult().getData();
        Snapshot second = device.open(name, true).getResult().getData();
        second.getSnapshotContents().writeBytes(landed.getBytes(StandardCharsets.UTF_8));
        device.commitAndClose(second, null);
        // Robolectric's clock drives System.currentTimeMillis, so this sets the gap between the
        // two commit times; 0 makes them equal.
        ShadowSystemClock.advanceBy(Duration.ofMillis(laterBy));
        first.getSnapshotContents().writeBytes(conflicting.getBytes(StandardCharsets.UTF_8));
        device.commitAndClose(first, null);
    }

    @Test
    public void conflictKeepsTheCopyModifiedLastAndATieKeepsThePrimary() throws Exception {
        signIn("Ann");
        // For "later", the conflicting copy is 1000 ms newer and must win. For "tie", the
        // timestamps are equal and the landed primary must win.
        conflict("later", "{\"v\":\"older\"}", "{\"v\":\"newer\"}", 1000);
        conflict("tie", "{\"v\":\"primary\"}", "{\"v\":\"other\"}", 0);
        sent();
        load("later");
        assertEquals(List.of("LoadSnapShotSuccess {\"v\":\"newer\"}"), sent());
        load("tie");
        assertEquals(List.of("LoadSnapShotSuccess {\"v\":\"primary\"}"), sent());
        // Loading "later" again gives the same text, which shows the resolution was stored and not
        // only returned.
        load("later");
        assertEquals(List.of("LoadSnapShotSuccess {\"v\":\"newer\"}"), sent());
    }

    @Test
    public void saveThatMeetsAConflictCommitsAndLeavesTheSaveClosed() throws Exception {
        signIn("Ann");
        conflict("slot", "{\"v\":1}", "{\"v\":2}", 1000);
        sent();
        // This open meets the pending conflict, yet the save must still commit {"v":3} and close,
        // so the next load opens cleanly and reads it.
        save("slot", "{\"v\":3}");
        assertEquals(List.of("SaveSnapShotResult 1"), sent());
        load("slot");
        assertEquals(List.of("LoadSnapShotSuccess {\"v\":3}"), sent());
    }
}
