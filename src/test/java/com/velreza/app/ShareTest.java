/*
 * Drives internet sharing end to end under Robolectric. The dashboard's switch starts P2PService;
 * once the device reports its network, the service opens a tunnel to a RelayMaster, and requests
 * sent to the master's proxy port are carried through the app to a local web server. Before each
 * test the sign-in service, DNS and a master on ports 7001 and 3128 come up, exact alarms are
 * allowed and an account is signed in; the master is closed afterwards. startSharing must run
 * before connectNetwork, shareSwitch or notificationText, because they read the dashboard and
 * service it sets.
 */
package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;
import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.core.P2PService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import app.util.UuidStore;
import stubs.RelayMaster;

/** Sharing internet: the dashboard's switch, P2PService, the tunnel and the relay master stand-in. */
public class ShareTest extends AppTestBase {
    private RelayMaster master;
    private DashboardActivity dashboard;
    /**
     * Built by startSharing from the intent the switch sent, or directly in the
     * missing-credentials test.
     */
    private ServiceController<P2PService> service;

    @Before
    public void standInsUp() throws Exception {
        startService();
        startDns();
        master = new RelayMaster(7001, 3128);
        // Allowed by default; the permission test turns this off before it touches the switch.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        signIn("alice@example.com", "");
    }

    @After
    public void masterDown() {
        master.close();
    }

    private Switch shareSwitch() {
        return dashboard.findViewById(R.id.shareInternetSwitch);
    }

    private String notificationText() {
        // Uses the last foreground notification, so it shows the most recent status the service
        // posted.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The dashboard's switch turned on, and the service it starts. */
    private void startSharing() {
        dashboard = start(DashboardActivity.class);
        // Clears earlier starts so that getNextStartedService returns the one this click sends.
        shadowOf(app()).clearStartedServices();
        click(dashboard, R.id.shareInternetSwitch);
        // Robolectric does not run a started service by itself, so one is built from that intent
        // and taken through create and one startCommand with startId 1.
        service = Robolectric.buildService(P2PService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        idle();
    }

    /** The device reports its network, with 127.0.0.1 as its DNS server. */
    private void connectNetwork() throws Exception {
        AppStart.reportNetwork();
        // One agent connection on the master means the tunnel is up.
        waitFor("the tunnel", () -> master.agentCount() == 1);
    }

    @Test
    public void missingExactAlarmPermissionAsksAndCancelTurnsTheSwitchOff() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        dashboard = start(DashboardActivity.class);
        click(dashboard, R.id.shareInternetSwitch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.need_permission_to_alarms), shadowOf(dialog).getMessage().toString());
        // The switch stays on while the dialog is open.
        assertTrue(shareSwitch().isChecked());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!shareSwitch().isChecked());
        // Cancel turns the switch back off, and no service was started.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void switchStartsTheServiceNotConnected() {
        startSharing();
        assertEquals(dashboard.getString(R.string.notifcation_title_notconnected), notificationText());
        assertTrue(shareSwitch().isChecked());
        assertEquals(dashboard.getString(R.string.service_started), ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Starting the service schedules an alarm.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    @Test
    public void networkBringsTheConfigTheTunnelAndThePeerId() throws Exception {
        startSharing();
        connectNetwork();
        String uuid = UuidStore.readUuid(app().getExternalFilesDir(null) + "/uuid.p2p");
        // The connected notification names the device id stored in uuid.p2p.
        waitFor("the connected notification", () -> notificationText().equals("Connected, ID: " + uuid));
        waitFor("the peer id", () -> text(dashboard, R.id.PeerIdTextView).startsWith("Peer ID: peer-"));
    }

    private byte[] fetch(String target, String path) throws IOException {
        // The 20-second read timeout makes a stalled relay fail the fetch instead of hanging the
        // test.
        try (Socket client = new Socket("127.0.0.1", master.getProxyPort())) {
            client.setSoTimeout(20000);
            // A CONNECT for target and a GET for path go out in one write. readAllBytes returns
            // only when the far end closes, which "Connection: close" asks for, and it yields the
            // relay's reply followed by the page's response.
            client.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\n\r\nGET " + path
                    + " HTTP/1.1\r\nHost: pages\r\nConnection: close\r\n\r\n").getBytes());
            return client.getInputStream().readAllBytes();
        }
    }

    private static boolean endsWith(byte[] response, byte[] page) {
        // Compares the last page.length bytes. The response must be strictly longer, so a bare
        // page with no headers in front fails. Example: a 300000-byte page in a 300150-byte
        // response is checked against bytes 150 to 299999.
        return response.length > page.length && Arrays.equals(page, Arrays.copyOfRange(response, response.length - page.length, response.length));
    }

    @Test
    public void relayCarriesPagesByNameAndByIpAndSurvivesAnUnknownName() throws Exception {
        // Fixed seeds make every run send the same bytes and make the two pages differ.
        byte[][] pages = new byte[2][300000];
        new Random(7).nextBytes(pages[0]);
        new Random(8).nextBytes(pages[1]);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // The path /one serves the first page; any other path serves the second.
            byte[] page = pages[exchange.getRequestURI().getPath().equals("/one") ? 0 : 1];
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        try {
            startSharing();
            connectNetwork();
            int port = web.getAddress().getPort();
            assertTrue(endsWith(fetch("pages.velreza.test:" + port, "/one"), pages[0]));
            assertTrue(endsWith(fetch("127.0.0.1:" + port, "/two"), pages[1]));
            // A name that does not resolve comes back as an HTTP 504 reply.
            assertTrue(new String(fetch("nobody.velreza.test:" + port, "/one")).startsWith("HTTP/1.1 504"));
            // The failure does not drop the tunnel: there is still one agent, and the next fetch
            // by name works.
            assertEquals(1, master.agentCount());
            assertTrue(endsWith(fetch("pages.velreza.test:" + port, "/two"), pages[1]));
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void droppedControlConnectionReconnectsAtTheCheck() throws Exception {
        startSharing();
        connectNetwork();
        // Drops the master's side of the control connection.
        master.closeAgents();
        pause(500);
        // Advancing the main looper by 20 seconds runs the service's scheduled check, which has to
        // reconnect on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("the agent again", () -> master.agentCount() == 1);
    }

    @Test
    public void missingCredentialsToastAndStop() {
        // With every preference cleared there are no credentials, so the service toasts and stops
        // itself.
        prefs().edit().clear().commit();
        service = Robolectric.buildService(P2PService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(app().getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void switchOffStopsTheServiceAndTheTunnel() throws Exception {
        startSharing();
        connectNetwork();
        click(dashboard, R.id.shareInternetSwitch);
        assertEquals(P2PService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // onDestroy ends in System.exit(0): the test's JVM stays
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the exit into an exception the test catches, with the status in its
                // message.
                throw new SecurityException("exit " + status);
            }
        });
        String exit = "";
        try {
            service.destroy();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Removed in finally, so later code runs without this security manager even if destroy
            // throws something else.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        // Destroying the service closes the tunnel, and the master is left with no agents.
        waitFor("the tunnel to close", () -> master.agentCount() == 0);
        idle();
        // The dashboard turns its switch off once the service has stopped.
        assertTrue(!shareSwitch().isChecked());
        assertEquals(dashboard.getString(R.string.service_stopped), ShadowToast.getTextOfLatestToast());
    }
}
