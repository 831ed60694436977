/*
 * Drives the login screen, where an email and password form and a Google sign-in button both lead
 * to authenticate(). authenticate() builds a user token from the device id and username and asks
 * ConfigRequest to fetch the peer config. Its callback, onAuthResult, either saves the credentials
 * and peer id to shared preferences and finishes the activity, or shows an error dialog. The
 * feedback dialog follows the same request-then-callback pattern through FeedbackRequest and
 * onFeedbackFinished, and both callbacks post their UI work with runOnUiThread. onCreate must run
 * first, because it assigns prefs, the inputs, progressView and signInClient, which every other
 * method uses.
 */
package com.velreza.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velreza.app.R;
import com.velreza.app.common.AppLogger;
import com.velreza.app.core.P2PApplication;
import com.shobhitpuri.custombuttons.GoogleSignInButton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.network.ConfigRequest;
import app.network.FeedbackRequest;
import app.network.PeerConfig;
import app.util.AppUtils;
import app.util.UuidStore;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Stays null until onCreate assigns it; showProgress returns early on a null view, so progress
     * calls made before then do nothing.
     */
    private View progressView = null;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * The private preferences file named velreza, holding email, password, gtoken, peerid and
     * uuid; it is null until onCreate loads it.
     */
    private SharedPreferences prefs;
    /**
     * Built in onCreate from the Google sign-in options; googleSignIn needs it to create the
     * sign-in intent.
     */
    private GoogleSignInClient signInClient;

    /**
     * Shows progress and starts the config fetch; the lambda captures username, password and token
     * so onAuthResult can save them. The password login passes an empty token, and the Google
     * login passes an empty password.
     */
    private void authenticate(String deviceid, String username, String password, String token)
    {
        ConfigRequest configRequest = new ConfigRequest(config -> onAuthResult(username, password, token, config));
        showProgress(progressView,true);

        String client_version = "3.4.6";
        String client_type = "bagent";
        String client_url = "https://api.service.example/api/proxy/nodes/get";

        // Joins a fixed prefix, the device id and the username with underscores; for example,
        // device id d1 and user u1 give P2P_ANDROID_d1_u1. sendFeedback builds its token the same
        // way.
        String utoken = "P2P_ANDROID_" + deviceid + "_" + username;

        configRequest.fetchConfig(client_url, utoken, username, password, token, client_type, client_version);
    }

    /**
     * Only the exact status SUCCESS counts as success; any other status shows config.error, and
     * equals is called directly on both fields.
     */
    private void onAuthResult(String email, String password, String googleToken, final PeerConfig config) {
        AppLogger.info("LoginActivity", "Auth status: " + config.status);

        if (config.status.equals("SUCCESS"))
        {
            // These values are read back later; for example, onFeedbackSubmit uses the stored
            // email as the feedback username.
            AppUtils.savePreference("email", email, prefs);
            AppUtils.savePreference("password", password, prefs);
            AppUtils.savePreference("gtoken", googleToken, prefs);
            AppUtils.savePreference("peerid", config.peerId, prefs);
            // The toast uses the application instance as its context rather than this activity,
            // which finish() closes right after.
            runOnUiThread(this::showAuthorizedToast);
            // Close Activity & Go back to parent Activity
            finish();
        } else {
            AppLogger.info("LoginActivity", "Auth status error: " + config.error);
            // The server code MismatchedEmailOrPassword is replaced with a localized message; any
            // other error text is shown as received.
            String errorMsg = config.error.equals("MismatchedEmailOrPassword") ? getString(R.string.login_auth_failed_unauthorized) : config.error;
            runOnUiThread(() -> showAuthError(errorMsg));
        }
        // Runs on both the success and the error path, so the progress view is always hidden after
        // a result.
        runOnUiThread(this::hideAuthProgress);
    }
    private void showAuthError(String errorMsg)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_auth_failed_dialog_title)
                .setMessage(errorMsg)
                .setPositiveButton("OK", null)
                .show();
    }
    private void hideAuthProgress()
    {
        showProgress(progressView,false);
    }
    private void showAuthorizedToast()
    {
        Toast.makeText(P2PApplication.getInstance(), getString(R.string.you_are_authorized), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the map's telegram entry with ACTION_VIEW and lets the system choose the app; the key
     * must match one put in setupSupportLinks.
     */
    private void openTelegram(Map<String, String> listOfLinks, View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listOfLinks.get("telegram"))));
    }

    private void openWhatsapp(Map<String, String> listOfLinks, View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listOfLinks.get("whatsapp"))));
    }

    private void openFacebook(Map<String, String> listOfLinks, View v)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listOfLinks.get("facebook"))));
    }

    /**
     * On the Google path, the id token is sent with an empty password. A null account, which
     * handleSignInResult passes on failure, only logs an error and starts no request.
     */
    private void authByGoogleAccount(GoogleSignInAccount account) {
        if (account != null) {
            String email = account.getEmail();
            String token = account.getIdToken();
            AppLogger.info("LoginActivity", "authByGoogleAccount(): email %s", email);
            AppLogger.debug("LoginActivity", "authByGoogleAccount(): token %s", token);
            // Reads the same uuid.p2p file that onLoginClick uses, whereas sendFeedback takes its
            // device id from preferences.
            String deviceid = UuidStore.readUuid(getExternalFilesDir(null) + "/uuid.p2p");
            authenticate(deviceid, email,"", token);
        } else {
            AppLogger.error("LoginActivity", "authByGoogleAccount(): account is null, google sign in failed");
        }
    }

    private void googleSignIn() {
        AppLogger.info("LoginActivity", "googleSignIn()");

        Intent signInIntent = signInClient.getSignInIntent();
        // The request code 9002 must match the check in onActivityResult, which routes the
        // returned data to handleSignInResult.
        startActivityForResult(signInIntent, 9002);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        AppLogger.info("LoginActivity", "handleSignInResult()");

        try
        {
            // getResult throws ApiException when sign-in failed; the catch block logs the status
            // code and turns the failure into a null account.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            authByGoogleAccount(account);
        }
        catch (ApiException e)
        {
            AppLogger.error("LoginActivity", "signInResult:failed code=" + e.getStatusCode() + " " + e.getMessage());
            authByGoogleAccount(null);
        }
    }


    /**
     * Builds the key-to-URL map once and shares it with the three button listeners; each open
     * method looks up its own fixed key.
     */
    private void setupSupportLinks()
    {
        Map<String, String> supportLinks = new HashMap<>();

        supportLinks.put("telegram", "https://t.me/example_support_bot");
        supportLinks.put("whatsapp", "https://wa.me/15555550100");
        supportLinks.put("facebook", "https://m.me/example.support");

        ImageButton telegramLink = findViewById(R.id.buttonSupportTelegramLink);
        ImageButton whatsappLink = findViewById(R.id.buttonSupportWhatsappLink);
        ImageButton facebookLink = findViewById(R.id.buttonSupportFacebookLink);

        telegramLink.setOnClickListener(v -> openTelegram(supportLinks, v));
        whatsappLink.setOnClickListener(v -> openWhatsapp(supportLinks, v));
        facebookLink.setOnClickListener(v -> openFacebook(supportLinks, v));

    }

    /**
     * Shows progress and submits the message; onFeedbackFinished receives the outcome and hides
     * the progress view again.
     */
    private void sendFeedback(String username, String msg)
    {
        FeedbackRequest feedbackRequest = new FeedbackRequest(this::onFeedbackFinished);

        showProgress(progressView,true);

        // A missing or empty stored uuid is replaced with a random UUID and saved, so later
        // feedback reuses the same id.
        String deviceid = prefs.getString("uuid", "");
        if (deviceid.isEmpty())
        {
            deviceid = String.valueOf(UUID.randomUUID());
            AppUtils.savePreference("uuid", deviceid, prefs);
        }
        String utoken = "P2P_ANDROID_" + deviceid + "_" + username;
        String version = "3.4.6bA";
        String client_url = "https://api.service.example/api/report";

        feedbackRequest.submitFeedback(client_url, utoken, username, msg, version);
    }

    /**
     * Only the exact result SUCCESS shows the success toast, and any other value shows the failure
     * toast; both the toast and hiding progress are posted to the UI thread.
     */
    private void onFeedbackFinished(String result) {
        AppLogger.info("LoginActivity", "sendFeedback() -> onFinished()");
        runOnUiThread(result.equals("SUCCESS") ? this::showSendingSuccess : this::showSendingFailed);
        runOnUiThread(() -> this.hideFeedbackProgress());
    }
    private void showSendingSuccess()
    {
        showToast(getString(R.string.toast_sending_success), Toast.LENGTH_SHORT);
    }
    private void showSendingFailed()
    {
        showToast(getString(R.string.toast_sending_failed), Toast.LENGTH_SHORT);
    }
    private void hideFeedbackProgress()
    {
        showProgress(progressView,false);
    }

    /**
     * Both buttons are created with null listeners so that onFeedbackDialogShow can replace the
     * positive one. Because the dialog is not cancelable and ignores touches outside it, it closes
     * only through Cancel or a non-empty send.
     */
    private void showFeedbackDialog()
    {
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        @SuppressLint("InflateParams") View feedbackForm = factory.inflate(R.layout.fragment_feedback, null);

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppDialog)
                .setTitle(getString(R.string.send_feedback_link))
                .setView(feedbackForm)
                .setNegativeButton(getString(R.string.cancel_btn), null)
                .setPositiveButton(getString(R.string.send_btn), null)
                .setCancelable(false)
                .create();

        // Listener to handle dialog events
        alertDialog.setOnShowListener(dialogInterface -> onFeedbackDialogShow(alertDialog, dialogInterface));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    /**
     * Runs after show(), when the dialog's views and buttons exist; findViewById and getButton are
     * called here for that reason.
     */
    private void onFeedbackDialogShow(final AlertDialog dialog, DialogInterface dialogInterface) {
        View progressBar = dialog.findViewById(R.id.send_feedback_progress);
        EditText editText = dialog.findViewById(R.id.send_feedback_edit);

        // The form's own progress bar starts hidden; progress is shown instead through the
        // activity's progressView.
        progressBar.setVisibility(View.GONE);

        editText.requestFocus();

        // Modify onclick event for "send" button
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the positive button's click listener after show stops the automatic dismiss,
        // so an empty message leaves the dialog open; onFeedbackSubmit dismisses it itself.
        button.setOnClickListener(view -> onFeedbackSubmit(editText, dialog, view));
    }
    private void onFeedbackSubmit(EditText editText, AlertDialog dialog, View view)
    {
        String msg = editText.getText().toString();

        if (!msg.isEmpty())
        {
            // Uses the email saved by a successful login, or an empty string if none was saved.
            String username = prefs.getString("email", "");
            sendFeedback(username, msg);
            dialog.dismiss(); // Dismiss / destroy the dialog
        } else
        {
            showToast(getString(R.string.toast_empty_message), Toast.LENGTH_SHORT);
            AppLogger.warn("LoginActivity", "showFeedbackDialog() -> Message is empty");
        }
    }

    //////////////////////////////////
    ///     onClick Listeners    ///
    ////////////////////////////////

    private void onLoginClick(View view)
    {
        // The email format is checked first, then whether the password is empty; the first field
        // that fails gets an error and focus, and the method stops. Only when both pass is the
        // device id read and authenticate called with an empty Google token.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Check for a valid email address.
        if (!AppUtils.isValidEmail(email))
        {
            emailInput.setError(getString(R.string.invalid_email));
            emailInput.requestFocus();
            return;
        }
        if (password.isEmpty())
        {
            passwordInput.setError(getString(R.string.invalid_password_empty));
            passwordInput.requestFocus();
            return;
        }

        String uuidPath = getExternalFilesDir(null) + "/uuid.p2p";
        String deviceid = UuidStore.readUuid(uuidPath);
        authenticate(deviceid, email, password, "");
    }
    private void onSignInClick(View view)
    {
        AppLogger.info("LoginActivity", "signInButton.setOnClickListener");

        // Only the Google button's id triggers sign-in; any other id does nothing.
        switch (view.getId())
        {
            case R.id.googleSignInButton:
                googleSignIn();
                break;
        }
    }
    private void onForgotPasswordClick(View view)
    {
        Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.service.example/forgot-password"));
        startActivity(openLink);
    }
    private void onFeedbackClick(View view)
    {
        showFeedbackDialog();
    }
    private void onRegisterArrowClick(View view)
    {
        Intent registerLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.service.example/register"));
        startActivity(registerLinkIntent);
    }
    private void onRegisterLinkClick(View view)
    {
        Intent registerLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.service.example/register"));
        startActivity(registerLinkIntent);
    }
    // -------------------------- //
    //      onClick Events       //
    // ------------------------ //

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onBackPressed()
    {
        // Back sends the user to the home screen without calling super, so this activity is not
        // finished by the back key.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppLogger.info("LoginActivity", "onCreate() called");
        super.onCreate(savedInstanceState);

        // getSupportActionBar can return null, and the resulting NullPointerException is logged
        // instead of stopping onCreate.
        try {
            // Suppress action bar
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            AppLogger.error("LoginActivity", e.toString());
        }

        setContentView(R.layout.activity_login);

        // Must be assigned before any click handler runs, since login, feedback and the result
        // callbacks read and write this instance.
        prefs = getSharedPreferences("velreza", MODE_PRIVATE);
        emailInput = findViewById(R.id.loginEmail);
        passwordInput = findViewById(R.id.loginPassword);
        progressView = findViewById(R.id.progressLogin);

        // Set up the login form.
        final Button authLoginButton = findViewById(R.id.loginButton);
        authLoginButton.setOnClickListener(this::onLoginClick);

        // Requests an id token for the server client id, plus the email; these are the two values
        // authByGoogleAccount reads from the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        signInClient = GoogleSignIn.getClient(this, gso);

        final GoogleSignInButton authSignInButton = findViewById(R.id.googleSignInButton);
        authSignInButton.setPadding(5, 0, 0, 0);
        authSignInButton.setOnClickListener(this::onSignInClick);

        final TextView forgotLink = findViewById(R.id.forgotPasswordLink);
        forgotLink.setOnClickListener(this::onForgotPasswordClick);

        final TextView feedbackLink = findViewById(R.id.buttonSendFeedback);
        feedbackLink.setOnClickListener(this::onFeedbackClick);

        final ImageView registerExternalLinkArrow = findViewById(R.id.loginRegisterExternalLinkArrow);
        registerExternalLinkArrow.setOnClickListener(this::onRegisterArrowClick);

        final TextView registerExternalLinkText = findViewById(R.id.loginRegisterExternalLink);
        registerExternalLinkText.setOnClickListener(this::onRegisterLinkClick);

        setupSupportLinks();
    }

    /**
     * Fades the view in or out over the system's short animation time. Visibility is set both
     * before the fade and again when it ends, and a null view is ignored.
     */
    public void showProgress(View progressView, boolean show)
    {
        AppLogger.info("LoginActivity", "showProgress( " + show + " }");

        if (progressView == null)
            return;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }
    /**
     * An empty message is logged as a warning and no toast is shown.
     */
    public void showToast(String msg, int time)
    {
        if (!msg.isEmpty())
            Toast.makeText(this, msg, time).show();
        else
            AppLogger.warn("LoginActivity",  "showToast() -> empty message");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        AppLogger.info("LoginActivity", "onActivityResult()");

        // Result returned from launching the Google sign-in Intent
        if (requestCode == 9002)
        {
            // Wraps the result carried by the intent, including a failure, in a Task that
            // handleSignInResult unwraps.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
}
