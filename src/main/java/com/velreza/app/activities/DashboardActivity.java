package com.velreza.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velreza.app.R;
import com.velreza.app.common.AppLogger;
import com.velreza.app.core.P2PApplication;
import com.velreza.app.core.P2PService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.network.FeedbackRequest;
import app.util.AppUtils;

public class DashboardActivity extends AppCompatActivity {

    private TextView userEmailView;
    private TextView peerIdView;
    private Switch shareInternetSwitch;
    private Switch batteryOptimizationSwitch;
    private boolean serviceRunning = false;
    private SharedPreferences prefs;
    private View progressView = null;
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.info("DashboardActivity", "P2P Receiver: " + intent.getAction());
            // The filter in onCreate registers only these three actions, so any other action falls
            // through to the shared tail below.
            if (intent.getAction().equals(getString(R.string.srv_start))) {
                shareInternetSwitch.setChecked(true);
                showToast(getString(R.string.service_started), Toast.LENGTH_SHORT);
                serviceRunning = true;
            }
            else if (intent.getAction().equals(getString(R.string.srv_stop))) {
                shareInternetSwitch.setChecked(false);
                showToast(getString(R.string.service_stopped), Toast.LENGTH_SHORT);
                serviceRunning = false;
            }
            else if (intent.getAction().equals(P2PApplication.userDataAction)){
                String peerid = intent.getStringExtra(P2PApplication.peerIdExtra);
                // An empty peer id shows the no-peerid text instead of a formatted id.
                if (peerid.isEmpty())
                    peerIdView.setText(getString(R.string.no_peerid));
                else
                    peerIdView.setText(getString(R.string.peerid, peerid));
            }
            // Every handled broadcast re-enables the switch and hides the spinner that
            // onShareInternetToggled showed before starting the service.
            shareInternetSwitch.setEnabled(true);
            setProgressVisible(progressView,false);
        }
    }

    private BroadcastReceiver receiver;
    private void openBatteryOptimizationSettings(){
        // These settings screens need API 23; below it nothing opens and the switch keeps whatever
        // state the click gave it.
        if (Build.VERSION.SDK_INT < 23)
            return;
        Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // Request code 123 is shared with requestIgnoreBatteryOptimizations; onActivityResult
            // uses it to resync the switch with the real setting.
            startActivityForResult(intent,123 );
    }

    private void sendReport(String email, String text){

        FeedbackRequest request = new FeedbackRequest(this::handleFeedbackResult);
        setProgressVisible(progressView,true);


        // The uuid is made once and stored, so every later report from this install carries the
        // same id.
        String my_uuid = prefs.getString("uuid", "");
        if (my_uuid.isEmpty()) {
            my_uuid = UUID.randomUUID().toString();
            AppUtils.savePreference("uuid", my_uuid, prefs);
        }
        String from = "P2P_ANDROID_" + my_uuid + "_" + email;
        request.submitFeedback("https://api.feedback-service.example/api/report",
                from,
                email,
                text,
                "3.4.6bA");
    }

    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimizations(){
        if (Build.VERSION.SDK_INT < 23)
            return;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent,123 );
    }

    private void showFeedbackDialog() {

        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.fragment_feedback,null);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppDialog)
                .setTitle(getString(R.string.send_feedback_link))
                .setView(v)
                .setNegativeButton(getString(R.string.cancel_btn), null)
                .setPositiveButton(getString(R.string.send_btn),null)
                .setCancelable(false)
                .create();

        // getButton and findViewById on the dialog only return views once it is shown, so wiring
        // happens in the show listener.
        dialog.setOnShowListener(d -> setupFeedbackDialog(dialog, d));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startP2PService(String email) {
        AppLogger.info("DashboardActivity", "Start P2P Service");
        Intent intent = new Intent(getApplicationContext(), P2PService.class);
        intent.putExtra("email",email);
        // From API 26 a service started this way must call startForeground shortly after, or the
        // system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection ResultOfMethodCallIgnored
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void stopP2PService() {
        AppLogger.info("DashboardActivity", "Stop P2P Service");
        stopService(new Intent(getApplicationContext(), P2PService.class));
    }

    private void setupSupportLinks() {
        Map<String, String> supportLinks = new HashMap<>();
        supportLinks.put("telegram", "https://t.me/example_support_bot");
        supportLinks.put("whatsapp", "https://wa.me/10000000000");
        supportLinks.put("facebook", "https://m.me/000000000000000");

        ImageButton telegramBut = findViewById(R.id.buttonSupportTelegramLink);
        ImageButton whatsappBut = findViewById(R.id.buttonSupportWhatsappLink);
        ImageButton facebookBut = findViewById(R.id.buttonSupportFacebookLink);

        telegramBut.setOnClickListener(v -> openTelegramSupport(supportLinks, v));
        whatsappBut.setOnClickListener(v -> openWhatsappSupport(supportLinks, v));
        facebookBut.setOnClickListener(v -> openFacebookSupport(supportLinks, v));
    }

    private void openTelegramSupport(Map<String, String> supportLinks, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportLinks.get("telegram"))));
    }

    private void openWhatsappSupport(Map<String, String> supportLinks, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportLinks.get("whatsapp"))));
    }

    private void openFacebookSupport(Map<String, String> supportLinks, View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportLinks.get("facebook"))));
    }

    /**
     * The switch has already flipped when this runs, so isChecked is the new state the user asked
     * for.
     */
    private void onShareInternetToggled(View v) {
        Switch sw = (Switch) v;
        if (!sw.isChecked()) {
            if (serviceRunning)
                stopP2PService();
        } else {
            // A second start while running is ignored; serviceRunning is set by onStart and by the
            // start and stop broadcasts.
            if (serviceRunning)
                return;
            String email = userEmailView.getText().toString();
            if (!AppUtils.isValidEmail(email)) {
                startActivity(new Intent(DashboardActivity.this, LoginActivity.class));
                return;
            }
            // Checked before the spinner is shown, so returning here leaves no progress view
            // visible.
            if (needsExactAlarmPermission()) {
                showExactAlarmPermissionDialog();
                return;
            }
            setProgressVisible(progressView, true);
            startP2PService(email);
        }
    }

    private void openPaymentPage(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/payment")));

    }

    private void onBatteryOptimizationToggled(View v) {
        Switch sw = (Switch) v;
        if (sw.isChecked())
            requestIgnoreBatteryOptimizations();
        else
            openBatteryOptimizationSettings();
    }

    private void openGlobalSettings(View v) {
        startActivity(new Intent(DashboardActivity.this, GlobalSettingsTeaser.class));
    }

    private void onReportErrorClicked(View v) {
        showFeedbackDialog();
    }

    private void onLogoutClicked(View v) {
        logout();
    }

    private void openGettingStartedGuide(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/news/how-it-works")));
    }

    private void showSendSuccess() {
        showToast(getString(R.string.toast_sending_success), Toast.LENGTH_SHORT);
    }
    private void showSendFailure() {
        showToast(getString(R.string.toast_sending_failed), Toast.LENGTH_SHORT);
    }
    private void hideProgress() {
        setProgressVisible(progressView, false);
    }

    private void handleFeedbackResult(String result) {
        AppLogger.info("DashboardActivity", "sendFeedback() -> onFinished()");
        // Any result other than exactly "SUCCESS" counts as a failure.
        Runnable handler = result.equals("SUCCESS") ?
                () -> showSendSuccess() : () -> showSendFailure();
        // Posted to the UI thread so toasts and view changes run there whichever thread calls
        // back.
        runOnUiThread(handler);
        runOnUiThread(() -> hideProgress());
    }
    private void onFeedbackSendClicked(EditText edit, AlertDialog dialog, View v) {
        String message = edit.getText().toString();
        // An empty message keeps the dialog open with a toast; only a non-empty one is sent and
        // dismissed.
        if (!message.isEmpty()) {
            String email = prefs.getString("email", "");
            sendReport(email, message);
            dialog.dismiss();
        } else {
            showToast(getString(R.string.toast_empty_message), Toast.LENGTH_SHORT);
            AppLogger.warn("DashboardActivity", "showFeedbackDialog() -> Message is empty");
        }
    }
    private void setupFeedbackDialog(AlertDialog dialog, DialogInterface d) {

        View progress = dialog.findViewById(R.id.send_feedback_progress);
        EditText edit = dialog.findViewById(R.id.send_feedback_edit);
        progress.setVisibility(View.GONE);
        edit.requestFocus();

        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(v -> onFeedbackSendClicked(edit, dialog, v));
    }

    private void logout() {
        // Clearing the stored email makes the next onStart send the user to login.
        AppUtils.savePreference("email", "", prefs);
        userEmailView.setText(getResources().getString(R.string.auth_to_get_started));
        stopP2PService(); // stop service if it's started
        startActivity(new Intent(DashboardActivity.this, LoginActivity.class));
    }

    public void setProgressVisible(final View view, final boolean show) {
        String msg = "showProgress( " + show + " }";
        AppLogger.info("DashboardActivity", msg);
        // A null view only logs; nothing else changes.
        if (view == null)
            return;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set before and again after the fade, so the final state always matches
        // show.
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void showToast(String msg, int duration) {
        // Empty messages are logged, never shown.
        if (!msg.isEmpty())
            Toast.makeText(this, msg, duration).show();
        else
            AppLogger.warn("DashboardActivity", "showToast() -> empty message");
    }

    void showExactAlarmPermissionDialog(){
        // Below Android 12 there is no exact-alarm permission; needsExactAlarmPermission returns
        // false there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.need_permission_to_alarms))
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling means the service was not started, so the switch is set back
                        // to off.
                        shareInternetSwitch.setChecked(false);
                    }
                })
                .show();
    }
    boolean needsExactAlarmPermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        return !alarmManager.canScheduleExactAlarms();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            batteryOptimizationSwitch.setChecked(P2PApplication.isBatteryOptimizationIgnored());
        }
    }
    // disable hardware back button
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @SuppressLint("BatteryLife")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Catches the case where the theme has no action bar and getSupportActionBar returns null.
        try {
            getSupportActionBar().hide(); // hide toolbar

        } catch (NullPointerException e){
            AppLogger.error("DashboardActivity", e.toString());

        }

        prefs = getSharedPreferences("velreza", Context.MODE_PRIVATE);
        userEmailView = findViewById(R.id.userEmailTextView);
        peerIdView = findViewById(R.id.PeerIdTextView);

        shareInternetSwitch = findViewById(R.id.shareInternetSwitch);
        shareInternetSwitch.setOnClickListener(this::onShareInternetToggled);
        TextView payoutButton = findViewById(R.id.requestPayoutTextViewButton);
        payoutButton.setOnClickListener(this::openPaymentPage);
        batteryOptimizationSwitch = findViewById(R.id.disableBatterySavingSwitch);
        batteryOptimizationSwitch.setOnClickListener(this::onBatteryOptimizationToggled);
        TextView batterySettingsButton = findViewById(R.id.openBatterySettingsTextViewButton);
        batterySettingsButton.setOnClickListener(this::openGlobalSettings);
        TextView reportErrorButton = findViewById(R.id.reportErrorTextViewButton);
        reportErrorButton.setOnClickListener(this::onReportErrorClicked);
        TextView logoutButton = findViewById(R.id.logoutTextViewButton);
        logoutButton.setOnClickListener(this::onLogoutClicked);
        Button gettingStartedGuideBut = findViewById(R.id.buttonDasboardWebsiteGettingStartedGuide);
        gettingStartedGuideBut.setOnClickListener(this::openGettingStartedGuide);

        setupSupportLinks();

        TextView version = findViewById(R.id.versionTextview);
        version.setText("3.4.6");

        progressView = findViewById(R.id.progressStart);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.srv_start));
        filter.addAction(getString(R.string.srv_stop));
        filter.addAction(P2PApplication.userDataAction);
        receiver = new StatusReceiver();
        // Registered here and unregistered in onDestroy; the pair must stay matched, and
        // broadcasts update views even while the activity is stopped.
        registerReceiver(receiver, filter);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.info("DashboardActivity", "Exiting P2P application");
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStart(){
        super.onStart();
        String email = prefs.getString("email", "");
        String password_creds =prefs.getString("password", "");
        String google_creds = prefs.getString("gtoken","");
        String peerid = prefs.getString("peerid","");
        AppLogger.info("DashboardActivity", "Load email = '" + email + "'");
        // The welcome screen comes first until the skip flag is set; nothing below runs, including
        // the auto-start.
        boolean show_welcoming = !prefs.getBoolean("skip_welcoming_flag", false);
        if (show_welcoming){
            startActivity(new Intent(this, WelcomeActivity.class));
            return;
        }
        // A valid email plus at least one of the stored password or Google token counts as logged
        // in.
        if (!AppUtils.isValidEmail(email) || (password_creds.isEmpty() && google_creds.isEmpty())){
            // Not authorized
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        AppLogger.info("DashboardActivity", "DasboardActivity onStart()");
        // True when the app is exempt from battery optimizations.
        boolean ignoring_battery_optimizations = P2PApplication.isBatteryOptimizationIgnored();
        AppLogger.debug("DashboardActivity", "ignoringBatteryOptimizations() -> %s", ignoring_battery_optimizations);
        // The exemption prompt is offered at most once; the flag is cleared even when the app is
        // already exempt.
        boolean show_dialog = prefs.getBoolean("show_optimize_dialog", true);
        if (show_dialog) {
            if (!ignoring_battery_optimizations)
                requestIgnoreBatteryOptimizations();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show_optimize_dialog", false);
            editor.apply();
        }
        if (AppUtils.isValidEmail(email))
            userEmailView.setText(email);
        else
            userEmailView.setText(getString(R.string.auth_to_get_started));
        if (peerid.isEmpty())
            peerIdView.setText(getString(R.string.no_peerid));
        else
            peerIdView.setText(getString(R.string.peerid, peerid));

        batteryOptimizationSwitch.setChecked(ignoring_battery_optimizations);
        serviceRunning = P2PApplication.isServiceRunning(P2PService.class.getName());
        AppLogger.info("DashboardActivity", "p2pServiceIsRunning() -> %s", serviceRunning);
        // When not running the service is started without a click, after the same exact-alarm
        // check as the switch.
        if (!serviceRunning) {
            shareInternetSwitch.setChecked(false);
            email = prefs.getString("email", "");
            if (AppUtils.isValidEmail(email) ) {
                if (needsExactAlarmPermission()) {
                    showExactAlarmPermissionDialog();
                    return;
                }
                startP2PService(email);
            }
        }
        else {
            shareInternetSwitch.setChecked(true);
        }
    }
}
