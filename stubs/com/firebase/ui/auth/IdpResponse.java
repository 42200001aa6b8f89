// Stand-in for FirebaseUI auth's IdpResponse: the outcome of a sign-in, carried in the result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

/**
 * Carried as a Serializable extra here, where FirebaseUI's IdpResponse is Parcelable.
 */
public class IdpResponse implements Serializable {
    private static final String EXTRA = "com.firebase.ui.auth.IdpResponse";
    private final String providerType;
    private final boolean newUser;
    private final FirebaseUiException error;

    public IdpResponse(String providerType, boolean newUser, FirebaseUiException error) {
        this.providerType = providerType;
        this.newUser = newUser;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : (IdpResponse) resultIntent.getSerializableExtra(EXTRA);
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA, this);
    }

    public boolean isNewUser() {
        return newUser;
    }

    public String getProviderType() {
        return providerType;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
