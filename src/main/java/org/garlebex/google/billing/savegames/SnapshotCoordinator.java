/*
 * Tracks, for the whole process, which saves are open by unique name, so that a second open of a
 * save that is still open fails at once without reaching the client. open marks the name before
 * calling the client. commitAndClose and discardAndClose call the client, then clear the mark and
 * complete every task that waitForClosed handed out for that name. An open that fails or throws
 * clears its own mark. Each successful open must end in a commit or discard of that save, or its
 * name stays marked for the life of the process.
 */
package org.garlebex.google.billing.savegames;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Opens, commits and discards saves for the whole process, so that a save is opened only after
 * every open handle on it is closed. A save is marked open from its open until its commit or
 * discard; waitForClosed answers once it is closed.
 */
public class SnapshotCoordinator {

    /**
     * Every caller shares this one instance, so the marks cover all opens made through
     * getInstance.
     */
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    private static final Result CLOSED = () -> Status.RESULT_SUCCESS;

    /** The saves that are open, by unique name, each with the waits for it to close. */
    private final Map<String, List<TaskCompletionSource<Result>>> openSaves = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /** Done at once when the save isn't open, else when it is closed. */
    public synchronized Task<Result> waitForClosed(String filename) {
        // No entry means the save isn't open; an empty list means it is open and nobody is waiting
        // yet.
        List<TaskCompletionSource<Result>> waits = openSaves.get(filename);
        if (waits == null) {
            return Tasks.forResult(CLOSED);
        }
        TaskCompletionSource<Result> wait = new TaskCompletionSource<>();
        // The wait is added under the same lock that markClosed takes to remove the list. So
        // either that close completes this wait, or the close came first and the lookup above
        // found nothing.
        waits.add(wait);
        return wait.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename,
                                                               boolean createIfNotFound) {
        // The name is marked before the client is called: two opens of one name in a row give one
        // client open and one task failed with IllegalStateException.
        if (!markOpen(filename)) {
            return alreadyOpen(filename);
        }
        return closeOnFailure(filename, () -> client.open(filename, createIfNotFound));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        // Both overloads mark the unique name, so an open by name and an open by metadata guard
        // the same entry.
        String filename = metadata.getUniqueName();
        if (!markOpen(filename)) {
            return alreadyOpen(filename);
        }
        return closeOnFailure(filename, () -> client.open(metadata));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        // The mark clears as soon as the client has returned its task, without waiting for the
        // commit to finish.
        Task<SnapshotMetadata> commit = client.commitAndClose(snapshot, change);
        markClosed(snapshot.getMetadata().getUniqueName());
        return commit;
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        Task<Void> discard = client.discardAndClose(snapshot);
        markClosed(snapshot.getMetadata().getUniqueName());
        return discard;
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    private synchronized boolean markOpen(String filename) {
        if (openSaves.containsKey(filename)) {
            return false;
        }
        openSaves.put(filename, new ArrayList<>());
        return true;
    }

    private void markClosed(String filename) {
        List<TaskCompletionSource<Result>> waits;
        synchronized (this) {
            // The waits are completed only after the lock is released, so completing them never
            // happens while this monitor is held.
            waits = openSaves.remove(filename);
        }
        // A name that wasn't open gives null, for example on a second close of the same save, and
        // nothing happens.
        if (waits != null) {
            for (TaskCompletionSource<Result> wait : waits) {
                wait.setResult(CLOSED);
            }
        }
    }

    private static <T> Task<T> alreadyOpen(String filename) {
        return Tasks.forException(new IllegalStateException(filename + " is already open"));
    }

    /** An open that fails, or throws, leaves the save closed; a throw comes back as a failed open. */
    private <T> Task<T> closeOnFailure(final String filename, Callable<Task<T>> open) {
        Task<T> task;
        try {
            // A synchronous throw becomes a failed task, so the listener below still clears the
            // mark.
            task = open.call();
        } catch (Exception e) {
            task = Tasks.forException(e);
        }
        // The listener is added without an executor, so it runs on the main thread, and the mark
        // clears only when that thread runs it. A successful open, a conflict result included,
        // stays marked.
        return task.addOnFailureListener(e -> markClosed(filename));
    }
}
