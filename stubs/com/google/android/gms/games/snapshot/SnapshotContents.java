/*
 * Stand-in for play-services-games' SnapshotContents (see com.google.android.gms.games.Games): the
 * bytes of an open save; a write replaces them.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        // Always true here; the library's writeBytes returns false when the write fails.
        return true;
    }
}
