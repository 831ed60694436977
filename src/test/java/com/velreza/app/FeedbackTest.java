package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.activities.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The feedback dialog of the login screen (nobody signed in) and of the dashboard (signed in). */
public class FeedbackTest extends AppTestBase {
    private static final File reports = new File("target/stubs/reports.log");

    @Before
    public void serviceUp() throws Exception {
        startService();
    }

    private static Activity screen(boolean dashboard) {
        if (!dashboard) {
            return start(LoginActivity.class);
        }
        signIn("alice@example.com", "peer-1");
        return start(DashboardActivity.class);
    }

    private static AlertDialog send(Activity screen, String message) {
        click(screen, screen instanceof LoginActivity ? R.id.buttonSendFeedback : R.id.reportErrorTextViewButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.send_feedback_edit)).setText(message);
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> ShadowToast.shownToastCount() > toasts);
        return dialog;
    }

    @Test
    public void emptyMessageKeepsTheDialogOpen() {
        for (boolean dashboard : new boolean[]{false, true}) {
            Activity screen = screen(dashboard);
            AlertDialog dialog = send(screen, "");
            assertEquals(screen.getString(R.string.toast_empty_message), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void messagesReachTheServiceWithTheSameDeviceId() throws Exception {
        reports.delete();
        for (boolean dashboard : new boolean[]{false, true}) {
            Activity screen = screen(dashboard);
            for (String message : new String[]{"first", "second"}) {
                AlertDialog dialog = send(screen, message + " " + dashboard);
                assertTrue(!dialog.isShowing());
                assertEquals(screen.getString(R.string.toast_sending_success), ShadowToast.getTextOfLatestToast());
                int progress = dashboard ? R.id.progressStart : R.id.progressLogin;
                assertEquals(View.GONE, screen.findViewById(progress).getVisibility());
            }
        }
        String uuid = prefs().getString("uuid", "");
        assertTrue(uuid.length() > 0);
        List<String> lines = Files.readAllLines(reports.toPath());
        assertEquals(4, lines.size());
        for (int i = 0; i < 4; i++) {
            JSONObject report = new JSONObject(lines.get(i));
            String email = i < 2 ? "" : "alice@example.com";
            assertEquals("P2P_ANDROID_" + uuid + "_" + email, report.getString("utoken"));
            assertEquals(email, report.getString("email"));
            assertEquals("3.4.6bA", report.getString("version"));
            assertEquals((i % 2 == 0 ? "first " : "second ") + (i >= 2), report.getString("message"));
        }
    }

    @Test
    public void serviceDownToastsSendingFailed() throws Exception {
        stopService();
        for (boolean dashboard : new boolean[]{false, true}) {
            Activity screen = screen(dashboard);
            send(screen, "lost");
            assertEquals(screen.getString(R.string.toast_sending_failed), ShadowToast.getTextOfLatestToast());
        }
    }
}
