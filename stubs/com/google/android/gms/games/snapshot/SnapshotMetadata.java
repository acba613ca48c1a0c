/*
 * Stand-in for play-services-games' SnapshotMetadata (see com.google.android.gms.games.Games): a
 * save's unique name and when it was last modified.
 */
package com.google.android.gms.games.snapshot;

/**
 * A class here; play-services-games declares SnapshotMetadata as an interface.
 */
public class SnapshotMetadata {

    private final String uniqueName;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
