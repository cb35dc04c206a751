// Stand-in for Realm sync, written for this project: the served Realm cannot load on a JVM
// (Android-only native library) and lacks the sync API this app calls. No network connection is opened.
package io.realm;

import android.os.Handler;
import android.os.Looper;

/** The sync session of a synced realm: active while its user is logged in; all data is local. */
public class SyncSession {
    private final SyncConfiguration configuration;

    SyncSession(SyncConfiguration configuration) {
        this.configuration = configuration;
    }

    public enum State {
        INACTIVE, ACTIVE
    }

    public State getState() {
        return configuration.getUser().isValid() ? State.ACTIVE : State.INACTIVE;
    }

    /** Nothing ever waits to be received, so the listener hears of a complete transfer. */
    public void addDownloadProgressListener(ProgressMode mode, ProgressListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onChange(new Progress(0, 0)));
    }

    /** Nothing ever waits to be sent, so the listener hears of a complete transfer. */
    public void addUploadProgressListener(ProgressMode mode, ProgressListener listener) {
        addDownloadProgressListener(mode, listener);
    }
}
