// Stand-in for Google sign-in's client (not Google's code): silent sign-in fails with status 4 (sign-in required)
// until an account has signed in through the sign-in screen; sign-out and revoke forget it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    static final int SIGN_IN_REQUIRED = 4;

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.account;
        return account != null ? Task.success(account) : Task.<GoogleSignInAccount>failure(new ApiException(SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Task.success(null);
    }

    public Task<Void> revokeAccess() {
        return signOut();
    }
}
