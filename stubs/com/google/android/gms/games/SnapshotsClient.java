/*
 * Stand-in for play-services-games' SnapshotsClient (see Games): it really keeps saves, per player,
 * for the process. open answers a save by name (made when asked); commitAndClose stores what was
 * written and stamps the time; discardAndClose leaves the stored save as it was. A commit of a save
 * that was opened before another commit of the same name landed is kept as a conflict, which the
 * next open answers until resolveConflict stores the chosen copy.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class SnapshotsClient {

    /** Play Games' status code for a save that isn't there. */
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    /** Each player's saves, by unique name. */
    private static final Map<String, Map<String, Save>> SAVES_BY_PLAYER = new HashMap<>();
    private static int conflictCount;

    private final Map<String, Save> saves;

    SnapshotsClient(String playerId) {
        synchronized (SAVES_BY_PLAYER) {
            saves = SAVES_BY_PLAYER.computeIfAbsent(playerId, id -> new HashMap<>());
        }
    }

    /** One stored save, the handles open on it and the commit that conflicts with it, if any. */
    private static class Save {
        byte[] contents = new byte[0];
        long lastModified;
        int version;
        final Map<Snapshot, Integer> openAtVersion = new IdentityHashMap<>();
        Snapshot conflicting;
        String conflictId;
    }

    public synchronized Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        Save save = saves.get(fileName);
        if (save == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "No save named " + fileName)));
        }
        if (save == null) {
            save = new Save();
            saves.put(fileName, save);
        }
        Snapshot snapshot = openHandle(fileName, save);
        if (save.conflicting == null) {
            return Tasks.forResult(new DataOrConflict<>(snapshot, null));
        }
        return Tasks.forResult(new DataOrConflict<Snapshot>(null, new SnapshotConflict(snapshot, save.conflicting, save.conflictId)));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), true);
    }

    /**
     * The change is ignored in this stub, whereas Play Games applies its description, played time
     * and cover image to the committed save's metadata.
     */
    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        Save save = saves.get(name);
        Integer openedAt = save.openAtVersion.remove(snapshot);
        byte[] written;
        try {
            written = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        SnapshotMetadata committed = new SnapshotMetadata(name, System.currentTimeMillis());
        if (openedAt == null || openedAt != save.version) {
            save.conflicting = new Snapshot(committed, written);
            save.conflictId = name + "#" + (++conflictCount);
        } else {
            store(save, written, committed.getLastModifiedTimestamp());
        }
        return Tasks.forResult(committed);
    }

    public synchronized Task<Void> discardAndClose(Snapshot snapshot) {
        Save save = saves.get(snapshot.getMetadata().getUniqueName());
        save.openAtVersion.remove(snapshot);
        return Tasks.forResult(null);
    }

    /**
     * Resolving here always answers data, whereas Play Games can answer a further conflict if
     * another arrived meanwhile.
     */
    public synchronized Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        for (Map.Entry<String, Save> entry : saves.entrySet()) {
            Save save = entry.getValue();
            if (conflictId.equals(save.conflictId)) {
                try {
                    store(save, snapshot.getSnapshotContents().readFully(), snapshot.getMetadata().getLastModifiedTimestamp());
                } catch (IOException e) {
                    return Tasks.forException(e);
                }
                save.conflicting = null;
                save.conflictId = null;
                // Resolving closes the handles opened on the conflict; any other is stale now anyway.
                save.openAtVersion.clear();
                return Tasks.forResult(new DataOrConflict<>(openHandle(entry.getKey(), save), null));
            }
        }
        return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "No conflict " + conflictId)));
    }

    /** The saves picker; its arguments ride along as extras. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    private static Snapshot openHandle(String name, Save save) {
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name, save.lastModified), save.contents.clone());
        save.openAtVersion.put(snapshot, save.version);
        return snapshot;
    }

    private static void store(Save save, byte[] contents, long lastModified) {
        save.contents = contents;
        save.lastModified = lastModified;
        save.version++;
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.conflictId = conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
