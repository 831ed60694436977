/*
 * Stand-in for the Google sign-in service of Google Play services (not to be had on this device):
 * the result intent it answers the sign-in intent with, which the real play-services-auth client
 * reads in GoogleSignIn.getSignedInAccountFromIntent.
 */
package stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class SignInService {
    private SignInService() {
    }

    /** The result of a sign-in of that account, its id token valid for an hour. */
    public static Intent signedIn(String email, String idToken) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, idToken, email, null, null, null, null,
                System.currentTimeMillis() / 1000 + 3600, email, Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The result of a sign-in the user cancelled. */
    public static Intent cancelled() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
