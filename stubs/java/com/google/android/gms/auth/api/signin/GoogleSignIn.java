// Stand-in for Google sign-in (not Google's code). The sign-in screen's result intent carries the account
// as the extras "id", "name" and "idToken"; the account taken from it is kept for later silent sign-ins.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** Status of a sign-in that the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;
    static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            return Task.failure(new ApiException(SIGN_IN_CANCELLED));
        }
        account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name"), data.getStringExtra("idToken"));
        return Task.success(account);
    }
}
