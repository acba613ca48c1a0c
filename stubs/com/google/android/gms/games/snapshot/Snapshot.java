/*
 * Stand-in for play-services-games' Snapshot (see com.google.android.gms.games.Games): an open save,
 * its metadata and its contents.
 */
package com.google.android.gms.games.snapshot;

/**
 * A class here; in play-services-games Snapshot is an interface.
 */
public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] contents) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(contents);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
