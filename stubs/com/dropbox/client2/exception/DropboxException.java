// Replacement for the Dropbox SDK's base exception (com.dropbox.client2.exception.DropboxException),
// used by the local-folder Dropbox replacement.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    private static final long serialVersionUID = 1L;

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
