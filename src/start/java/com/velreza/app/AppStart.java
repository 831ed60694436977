package com.velreza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.activities.LoginActivity;
import com.velreza.app.activities.WelcomeActivity;
import com.velreza.app.core.P2PService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the app in Robolectric as Android would, P2PApplication then the launcher
 * DashboardActivity, following each activity and service it starts, and prints what each screen,
 * dialog, toast and notification shows. With VELREZA_EMAIL and VELREZA_PASSWORD set it signs in on
 * the login screen; signed in, the dashboard starts sharing internet: the device reports a Wi-Fi
 * network whose DNS server is 127.0.0.1, and the app relays until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<P2PService> service;
    private String shown = "";
    private int toasts;
    private AlertDialog dialog;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        screens.push(Robolectric.buildActivity(DashboardActivity.class).setup());
        while (true) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            report();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                report();
                act(screens.peek().get());
            } else if (next != null) {
                System.out.println("-> opens " + next.getAction() + (next.getData() == null ? "" : " " + next.getData()));
            } else if (screens.peek().get().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            } else if (service == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service = Robolectric.buildService(P2PService.class, next).create().startCommand(0, 1);
                reportNetwork();
            } else if (screens.peek().get() instanceof LoginActivity && System.getenv("VELREZA_EMAIL") == null) {
                System.out.println("Nobody is signed in: set VELREZA_EMAIL and VELREZA_PASSWORD to sign in.");
                return;
            }
        }
    }

    /** Goes on from the welcome screen, and signs in on the login screen when the environment says who. */
    private void act(Activity screen) {
        if (screen instanceof WelcomeActivity) {
            screen.findViewById(R.id.welcomeContinueButton).performClick();
        } else if (screen instanceof LoginActivity && System.getenv("VELREZA_EMAIL") != null) {
            ((EditText) screen.findViewById(R.id.loginEmail)).setText(System.getenv("VELREZA_EMAIL"));
            ((EditText) screen.findViewById(R.id.loginPassword)).setText(System.getenv("VELREZA_PASSWORD"));
            screen.findViewById(R.id.loginButton).performClick();
        }
    }

    /** The device's network: Wi-Fi, its DNS server 127.0.0.1. */
    static void reportNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setLinkProperties(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), properties);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Prints what changed: the screen on top, a new dialog or toast, the notification. */
    private void report() {
        StringBuilder screen = new StringBuilder("== " + screens.peek().get().getClass().getSimpleName() + " ==\n");
        print(screens.peek().get().getWindow().getDecorView(), screen);
        if (service != null) {
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            screen.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        if (!screen.toString().equals(shown)) {
            shown = screen.toString();
            System.out.print(shown);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " | " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (view instanceof CompoundButton) {
                line += ((CompoundButton) view).isChecked() ? " (on)" : " (off)";
            }
            screen.append("  ").append(line).append(text.getError() == null ? "" : " ! " + text.getError()).append('\n');
        } else if (view.getContentDescription() != null) {
            screen.append("  [").append(view.getContentDescription()).append("]\n");
        }
    }
}
