// Replacement for the Dropbox SDK's transfer progress callback (com.dropbox.client2.ProgressListener);
// the app passes null, so the local-folder replacement reports nothing.
package com.dropbox.client2;

public abstract class ProgressListener {
}
