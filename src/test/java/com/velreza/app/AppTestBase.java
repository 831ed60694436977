package com.velreza.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.velreza.app.common.AppLogger;
import com.velreza.app.core.P2PApplication;
import com.velreza.app.core.P2PService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The app as Android starts it, each test a new start, and the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.FreshApplication.class)
public abstract class AppTestBase {
    private static Process service;
    private static Process dns;

    /** The app's application, its static state new as in a new process. */
    public static class FreshApplication extends P2PApplication {
        @Override
        public void onCreate() {
            setStatic(AppLogger.class, "instance", null);
            setStatic(P2PService.class, "running", false);
            super.onCreate();
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static P2PApplication app() {
        return (P2PApplication) RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("velreza", Context.MODE_PRIVATE);
    }

    protected static void signIn(String email, String peerId) {
        prefs().edit().putBoolean("skip_welcoming_flag", true).putString("email", email)
                .putString("password", "alice-secret").putString("peerid", peerId).putBoolean("show_optimize_dialog", false).commit();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    protected static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String appLog() throws IOException {
        return new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), "app.log").toPath()));
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(50);
            idle();
        }
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The service stand-in, in a JVM of its own, naming the relay master on 127.0.0.1:7001. */
    protected static void startService() throws IOException {
        if (service != null && service.isAlive()) {
            return;
        }
        service = spawn("service", System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs.ServiceStub",
                "443", "target/stubs/service.p12", "stubs/accounts", "127.0.0.1:7001", "target/stubs/reports.log");
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                assertTrue("service stand-in did not start", System.currentTimeMillis() < end && service.isAlive());
                pause(100);
            }
        }
    }

    protected static void stopService() throws InterruptedException {
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
    }

    /** dnsmasq on 127.0.0.1:53, serving stubs/dns-hosts. */
    protected static void startDns() throws IOException {
        if (dns == null) {
            dns = spawn("dns", "dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts", "--listen-address=127.0.0.1",
                    "--bind-interfaces", "--port=53", "--local-ttl=60", "--pid-file=", "--user=root",
                    "--addn-hosts=" + new File("stubs/dns-hosts").getAbsolutePath());
            pause(500);
        }
    }

    private static Process spawn(String name, String... command) throws IOException {
        new File("target/stubs").mkdirs();
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stubs/" + name + ".out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process;
    }
}
