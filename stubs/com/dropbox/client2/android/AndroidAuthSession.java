// Replacement for the Dropbox SDK's Android session (com.dropbox.client2.android.AndroidAuthSession).
// Sign-in is not rebuilt: startOAuth2Authentication stands for the user signing in successfully, so the next
// authenticationSuccessful() is true and finishAuthentication() issues a new random token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private String accessToken;
    private boolean signInPending;

    /** The app's key pair is not needed by the local replacement. */
    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void setOAuth2AccessToken(String token) {
        this.accessToken = token;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    /** True when an access token is set. */
    public boolean isLinked() {
        return accessToken != null;
    }

    /** Stands for the user signing in (no browser or activity is started). */
    public void startOAuth2Authentication(Context context) {
        signInPending = true;
    }

    public boolean authenticationSuccessful() {
        return signInPending;
    }

    /** @throws IllegalStateException when no sign-in is pending */
    public void finishAuthentication() throws IllegalStateException {
        if (!signInPending) {
            throw new IllegalStateException("no sign-in pending");
        }
        signInPending = false;
        accessToken = UUID.randomUUID().toString();
    }
}
