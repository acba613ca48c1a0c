/*
 * Checks SnapshotCoordinator's open marks against the in-process Play Games client. A busy save
 * refuses a second open and its wait completes on discard; a failed open clears its own mark.
 */
package org.garlebex.google.billing.savegames;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotCoordinatorTest {

    /**
     * The coordinator is shared by the whole process, so each test uses its own save name to keep
     * marks from mixing.
     */
    private final SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
    /**
     * The activity needn't be set up, because the client here only uses the account's id.
     */
    private final SnapshotsClient client = Games.getSnapshotsClient(
            Robolectric.buildActivity(Activity.class).get(), GoogleSignInAccount.createDefault());

    @Test
    public void aWaitWhileTheSaveIsOpenEndsWhenItClosesAndThereIsNoSecondOpen() {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = coordinator.open(client, "busy", true);
        Task<Result> wait = coordinator.waitForClosed("busy");
        // A successful open leaves "busy" marked, so the wait stays pending.
        assertFalse(wait.isComplete());
        assertFalse(coordinator.open(client, "busy", true).isSuccessful());

        coordinator.discardAndClose(client, open.getResult().getData());
        // The discard completes the wait within the call itself, with no looper idle needed.
        assertTrue(wait.isSuccessful());
        assertTrue(coordinator.waitForClosed("busy").isSuccessful());
    }

    @Test
    public void aFailedOpenLeavesTheSaveClosed() {
        // Without create, "missing" fails to open. Its mark is cleared by a listener on the main
        // looper, so the looper is idled before the wait is requested.
        assertFalse(coordinator.open(client, "missing", false).isSuccessful());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(coordinator.waitForClosed("missing").isSuccessful());
    }
}
