// Replacement for the Dropbox SDK's transfer progress callback (com.dropbox.client2.ProgressListener);
// the local-folder replacement reports once, when a transfer is done. The app passes null.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
