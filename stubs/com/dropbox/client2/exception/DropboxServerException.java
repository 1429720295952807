// Replacement for the Dropbox SDK's server-error exception (com.dropbox.client2.exception.DropboxServerException):
// carries the HTTP-style error code the local-folder replacement reports (404 for a missing path).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    private static final long serialVersionUID = 1L;

    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;

    public int error;

    public DropboxServerException(int error, String message) {
        super(message);
        this.error = error;
    }
}
