package com.velreza.app.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import com.velreza.app.common.AppLogger;

import java.util.Objects;

import app.util.CrashReporter;
import app.util.UuidStore;

public class P2PApplication extends Application {
    private static P2PApplication instance;

    public static P2PApplication getInstance() {
        return instance;
    }

    public static boolean isBatteryOptimizationIgnored() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        String pkgName = instance.getPackageName();
        PowerManager pm = (PowerManager) instance.getSystemService(POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(pkgName);
    }


    public static boolean isServiceRunning(String serviceClassName) {
        ActivityManager manager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isVpnActive(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                Network network = Objects.requireNonNull(conMgr).getActiveNetwork();
                return Objects.requireNonNull(conMgr.getNetworkCapabilities(network)).hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                for (Network network : Objects.requireNonNull(conMgr).getAllNetworks()) {
                    if (Objects.requireNonNull(conMgr.getNetworkCapabilities(network)).hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        AppLogger.info("P2PApplication", "Starting P2P application");

        SharedPreferences p2pPreferences = getSharedPreferences("velreza", Context.MODE_PRIVATE);
        SharedPreferences.Editor peerSettings = p2pPreferences.edit();
        peerSettings.putString("version", "3.4.6bA");
        peerSettings.apply();

        String uuidPath = getExternalFilesDir(null) + "/uuid.p2p";
        String uuid = UuidStore.readUuid(uuidPath);
        if (!UuidStore.isValidUuid(uuid)) {
            UuidStore.loadOrCreateUuid(instance, uuidPath);
        }
    }

    public static String alarmAction = "android.intent.action.ACTION_ALARM";
    public static String userDataAction = "android.intent.action.USER_DATA";
    public static String peerIdExtra = "peer_id";
}
