/*
 * Covers app start and the screens around the dashboard: the stored version and device id, the log
 * header, the welcome, login and dashboard sequence, the battery-optimisation switch, outside
 * links, the global settings screen and logout. Most tests sign in, open DashboardActivity, and
 * check the views it shows or the next activity it starts, read through nextActivity. The
 * dashboard checks preferences again on each resume, and the lifecycle round trips here rely on
 * that.
 */
package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Switch;

import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.activities.GlobalSettingsTeaser;
import com.velreza.app.activities.LoginActivity;
import com.velreza.app.activities.WelcomeActivity;
import com.velreza.app.core.P2PService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.util.UuidStore;

public class StartTest extends AppTestBase {

    @Test
    public void startStoresVersionKeepsDeviceIdAndWritesLogHeader() throws Exception {
        // The stored version carries a suffix that the dashboard's version text leaves off.
        assertEquals("3.4.6bA", prefs().getString("version", ""));
        String uuidPath = app().getExternalFilesDir(null) + "/uuid.p2p";
        String uuid = UuidStore.readUuid(uuidPath);
        assertTrue(UuidStore.isValidUuid(uuid));

        // A second onCreate must reuse the existing uuid file rather than write a new id.
        app().onCreate();
        assertEquals(uuid, UuidStore.readUuid(uuidPath));
        // The log begins with the device header, before any tagged line.
        assertTrue(appLog().startsWith("OS Version: "));
        assertTrue(appLog().contains("Application version: 3.4.6bA"));
        assertTrue(appLog().contains("I/P2PApplication: Starting P2P application"));
    }

    @Test
    public void welcomeThenLoginThenDashboardOnceSignedIn() {
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // With the welcome flag unset, the dashboard sends to WelcomeActivity first.
        assertEquals(WelcomeActivity.class.getName(), nextActivity().getComponent().getClassName());
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, R.id.welcomeContinueButton);
        assertTrue(welcome.isFinishing());
        assertTrue(prefs().getBoolean("skip_welcoming_flag", false));

        dashboard.pause().stop().restart().resume();
        // The resume round trip makes the dashboard check again; with no account it sends to
        // login.
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        signIn("alice@example.com", "");
        // Battery optimisation is reported as ignored, so the switch below should show checked.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        dashboard.pause().stop().restart().resume();
        DashboardActivity activity = dashboard.get();
        assertEquals("alice@example.com", text(activity, R.id.userEmailTextView));
        // With no peer id stored yet, the dashboard shows the placeholder text.
        assertEquals(activity.getString(R.string.no_peerid), text(activity, R.id.PeerIdTextView));
        assertEquals("3.4.6", text(activity, R.id.versionTextview));
        assertTrue(((Switch) activity.findViewById(R.id.disableBatterySavingSwitch)).isChecked());

        prefs().edit().putString("peerid", "peer-1").commit();
        // A stored peer id appears after the next resume.
        dashboard.pause().stop().restart().resume();
        assertEquals(activity.getString(R.string.peerid, "peer-1"), text(activity, R.id.PeerIdTextView));
    }

    @Test
    public void batterySwitchOpensSettingsAndResyncsOnReturn() {
        signIn("alice@example.com", "peer-1");
        DashboardActivity dashboard = start(DashboardActivity.class);
        Switch batterySwitch = dashboard.findViewById(R.id.disableBatterySavingSwitch);
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);

        click(dashboard, R.id.disableBatterySavingSwitch);
        Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names the app's own package as a package URI.
        assertEquals("package:com.velreza.app", request.getDataString());
        shadowOf(dashboard).receiveResult(request, Activity.RESULT_CANCELED, null);
        // Cancel leaves the switch off, because the power manager still reports optimisation on.
        assertFalse(batterySwitch.isChecked());

        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        click(dashboard, R.id.disableBatterySavingSwitch);
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(batterySwitch.isChecked());

        // Once the app is exempt, a click opens the battery optimisation settings list instead of
        // the request.
        click(dashboard, R.id.disableBatterySavingSwitch);
        Intent settings = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), false);
        // This result is RESULT_OK, yet the switch turns off: it follows the power manager's
        // state, not the result code.
        shadowOf(dashboard).receiveResult(settings, Activity.RESULT_OK, null);
        assertFalse(batterySwitch.isChecked());
    }

    @Test
    public void linksOpenTheBrowserOnBothScreens() {
        signIn("alice@example.com", "peer-1");
        // The two screens share some support ids but open different targets for them.
        assertLinks(start(DashboardActivity.class), Map.of(
                R.id.requestPayoutTextViewButton, "https://links.example/payment",
                R.id.buttonDasboardWebsiteGettingStartedGuide, "https://links.example/news/how-it-works",
                R.id.buttonSupportTelegramLink, "https://t.me/example_support_bot",
                R.id.buttonSupportWhatsappLink, "https://wa.me/10000000000",
                R.id.buttonSupportFacebookLink, "https://m.me/000000000000000"));
        assertLinks(start(LoginActivity.class), Map.of(
                R.id.forgotPasswordLink, "https://links.service.example/forgot-password",
                R.id.loginRegisterExternalLink, "https://links.service.example/register",
                R.id.loginRegisterExternalLinkArrow, "https://links.service.example/register",
                R.id.buttonSupportTelegramLink, "https://t.me/example_support_bot",
                R.id.buttonSupportWhatsappLink, "https://wa.me/15555550100",
                R.id.buttonSupportFacebookLink, "https://m.me/example.support"));
    }

    /**
     * Map.of has no fixed order, so each click must start exactly one activity, or the next click
     * would read the wrong intent.
     */
    private static void assertLinks(Activity activity, Map<Integer, String> links) {
        links.forEach((id, url) -> {
            click(activity, id);
            Intent intent = nextActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        });
    }

    @Test
    public void globalSettingsOpenFromDashboard() {
        signIn("alice@example.com", "peer-1");
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.openBatterySettingsTextViewButton);
        Intent intent = nextActivity();
        assertEquals(GlobalSettingsTeaser.class.getName(), intent.getComponent().getClassName());
        // Built with the intent it was started with, to check that it renders.
        Activity teaser = Robolectric.buildActivity(GlobalSettingsTeaser.class, intent).setup().get();
        assertTrue(teaser.findViewById(android.R.id.content).isShown());
    }

    @Test
    public void logoutClearsEmailStopsServiceAndOpensLoginAndBackGoesHome() {
        signIn("alice@example.com", "peer-1");
        DashboardActivity dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.logoutTextViewButton);
        // Logout stores an empty e-mail rather than removing the key, so the null default is not
        // returned.
        assertEquals("", prefs().getString("email", null));
        assertEquals(P2PService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Back on either screen goes to the launcher's home screen rather than to the previous
        // screen.
        for (Activity screen : new Activity[]{dashboard, start(LoginActivity.class)}) {
            screen.onBackPressed();
            Intent home = nextActivity();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        }
    }
}
