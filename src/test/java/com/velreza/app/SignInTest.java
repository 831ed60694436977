/*
 * Tests sign-in on LoginActivity against a local sign-in service that starts before each test. It
 * covers field checks, a wrong password, an unreachable service, two accounts in turn, a
 * ConfigRequest that gets a 404, and Google sign-in results built by SignInService. login fills
 * both fields and clicks the button without waiting. dialogMessage waits for the error dialog.
 * assertSignedIn checks the toast, the stored credentials and peer id, then checks that the
 * dashboard shows them.
 */
package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.network.ConfigRequest;
import app.network.PeerConfig;
import stubs.SignInService;

public class SignInTest extends AppTestBase {

    @Before
    public void serviceUp() throws Exception {
        startService();
    }

    private static LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        click(login, R.id.loginButton);
        return login;
    }

    private static String dialogMessage() {
        // Waits because the answer comes back on another thread.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertSignedIn(LoginActivity login, String email, String password, String gtoken) {
        // A finishing login screen marks success; idle then runs the main-looper work that shows
        // the toast.
        waitFor("the login screen to close", login::isFinishing);
        idle();
        assertEquals(login.getString(R.string.you_are_authorized), ShadowToast.getTextOfLatestToast());
        assertEquals(email, prefs().getString("email", ""));
        // Password and gtoken are read with a null default, so both must be stored even when
        // empty: a Google account stores an empty password and a password login an empty gtoken.
        assertEquals(password, prefs().getString("password", null));
        assertEquals(gtoken, prefs().getString("gtoken", null));
        String peerId = prefs().getString("peerid", "");
        assertTrue(peerId.startsWith("peer-"));

        // Setting the welcome flag keeps the dashboard from sending to the welcome screen.
        prefs().edit().putBoolean("skip_welcoming_flag", true).commit();
        DashboardActivity dashboard = start(DashboardActivity.class);
        assertEquals(email, text(dashboard, R.id.userEmailTextView));
        assertEquals(dashboard.getString(R.string.peerid, peerId), text(dashboard, R.id.PeerIdTextView));
    }

    @Test
    public void inputErrorsShowOnTheirFieldAndSendNothing() {
        LoginActivity login = login("not-an-email", "alice-secret");
        // A malformed e-mail is flagged on the e-mail field itself.
        assertEquals(login.getString(R.string.invalid_email), ((EditText) login.findViewById(R.id.loginEmail)).getError().toString());

        login = login("alice@example.com", "");
        assertEquals(login.getString(R.string.invalid_password_empty), ((EditText) login.findViewById(R.id.loginPassword)).getError().toString());
        // Nothing was sent: the progress bar stays hidden, and even after half a second and idling
        // no dialog appears.
        assertEquals(View.GONE, login.findViewById(R.id.progressLogin).getVisibility());
        pause(500);
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongPasswordShowsUnauthorized() {
        LoginActivity login = login("alice@example.com", "wrong");
        assertEquals(login.getString(R.string.login_auth_failed_unauthorized), dialogMessage());
        // A rejected login stores no e-mail.
        assertEquals("", prefs().getString("email", ""));
    }

    @Test
    public void serviceDownShowsTheError() throws Exception {
        stopService();
        login("alice@example.com", "alice-secret");
        // With the service stopped the connection is refused, and the exception's name appears in
        // the dialog.
        assertTrue(dialogMessage().contains("ConnectException"));
    }

    @Test
    public void twoAccountsSignInOneAfterTheOther() {
        assertSignedIn(login("alice@example.com", "alice-secret"), "alice@example.com", "alice-secret", "");
        // Signing in again overwrites the first account's e-mail, password and peer id.
        assertSignedIn(login("bob@example.com", "bob-secret"), "bob@example.com", "bob-secret", "");
    }

    @Test
    public void serviceErrorStatusIsAFailedConfig() {
        AtomicReference<PeerConfig> answer = new AtomicReference<>();
        // Called directly rather than through the screen; a path the service does not serve gives
        // HTTP 404.
        new ConfigRequest(answer::set).fetchConfig("https://api.service.example/api/none", "P2P_ANDROID_1_a@b.c", "a@b.c", "x", "", "bagent", "3.4.6");
        waitFor("the answer", () -> answer.get() != null);
        // An HTTP error still delivers a config: status FAILED, the exception text as its error
        // and an empty peer id rather than null.
        assertEquals("FAILED", answer.get().status);
        assertEquals("java.io.IOException: HTTP 404", answer.get().error);
        assertEquals("", answer.get().peerId);
    }

    private static IntentForResult googleSignIn(LoginActivity login) {
        click(login, R.id.googleSignInButton);
        // The click starts an activity for a result; this returns that pending request.
        return shadowOf(login).getNextStartedActivityForResult();
    }

    @Test
    public void googleButtonStartsSignInForRequest9002() {
        IntentForResult request = googleSignIn(start(LoginActivity.class));
        assertEquals(9002, request.requestCode);
        assertEquals("com.google.android.gms.auth.NO_IMPL", request.intent.getAction());
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void knownGoogleAccountSignsInWithItsToken() {
        LoginActivity login = start(LoginActivity.class);
        // Feeds back a successful result as if the user had picked an account. Its token is stored
        // as gtoken, and the password stays empty.
        shadowOf(login).receiveResult(googleSignIn(login).intent, Activity.RESULT_OK, SignInService.signedIn("bob@example.com", "bob-token"));
        assertSignedIn(login, "bob@example.com", "", "bob-token");
    }

    @Test
    public void unknownGoogleAccountShowsTheError() {
        LoginActivity login = start(LoginActivity.class);
        shadowOf(login).receiveResult(googleSignIn(login).intent, Activity.RESULT_OK, SignInService.signedIn("eve@example.com", "eve-token"));
        // For an account the service does not know, the dialog shows the service's error text.
        assertEquals("UnknownGoogleAccount", dialogMessage());
    }

    @Test
    public void cancelledGoogleSignInIsLoggedAndSendsNothing() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        shadowOf(login).receiveResult(googleSignIn(login).intent, Activity.RESULT_CANCELED, SignInService.cancelled());
        // The cancel status reaches the log, and neither a progress bar nor a dialog follows.
        assertTrue(appLog().contains("E/LoginActivity: signInResult:failed code=12501"));
        assertEquals(View.GONE, login.findViewById(R.id.progressLogin).getVisibility());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
