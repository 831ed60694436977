package com.velreza.app.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.velreza.app.R;
import com.velreza.app.activities.DashboardActivity;
import com.velreza.app.common.AppLogger;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.network2.DnsResolver;
import app.network.ConfigRequest;
import app.network.PeerConfig;
import app.util.AppUtils;
import app.util.UuidStore;

public class P2PService extends Service implements Handler.Callback {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private BroadcastReceiver eventReceiver;
    private TunnelClient jbagentClient;
    private ThreadPoolExecutor taskExecutor;
    private Handler handler;
    private Thread monitorThread;
    private String statusText = "";
    private static boolean running = false;
    private static final long alarmIntervalMillis = TimeUnit.MINUTES.toMillis(10);
    private final AtomicInteger networkType = new AtomicInteger(-1);
    private List<InetAddress> dnsServers;

    private String uuid = "";
    private String email = "";
    private String password = "";
    private String gtoken = "";
    private PeerConfig nodeConfig = new PeerConfig();

    /**
     * Show a notification while this service is running.
     */
    private synchronized void showNotification(String text) {
        AppLogger.info("P2PService", "Show notification: %s", text);
        statusText = text;

        Notification.Builder notifBuilder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "P2PSrv";
            String channelName = "Relay Service";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            notifBuilder.setChannelId(channelId);
        }

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this.getApplicationContext(), DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, pendingIntentFlags);

        // Set the info for the views that show in the notification panel.
        notifBuilder.setSmallIcon(R.mipmap.ic_launcher_p2p_notification);
        notifBuilder.setColor(getResources().getColor(R.color.colorNotification));
        notifBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_p2p));
        notifBuilder.setContentTitle(getString(R.string.notifcation_title, getString(R.string.service)));  // the label of the entry
        notifBuilder.setContentText(text);  // the status text
        notifBuilder.setContentIntent(contentIntent);  // the intent to launch when the user clicks the expanded notification

        // Send the notification.
        final int NOTIFICATION = 1;
        startForeground(NOTIFICATION, notifBuilder.build());
    }

    private void monitorVpnStatus() {
        AppLogger.debug("P2PService", "Monitoring VPN status thread was started");

        boolean currentVpnStatus = false;
        boolean previousVpnStatus = P2PApplication.isVpnActive(getApplicationContext());
        AppLogger.info("P2PService", "Current VPN status -> " + previousVpnStatus);

        while(!Thread.interrupted()) {
            currentVpnStatus = P2PApplication.isVpnActive(getApplicationContext());
            if(previousVpnStatus != currentVpnStatus) {
                previousVpnStatus = currentVpnStatus;
                AppLogger.info("P2PService", currentVpnStatus ? "VPN connection is active" : "VPN was disconnected");
                restartJbagent(nodeConfig, networkType.get());
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }

            // Returns true when the sleep was interrupted
            if(AppUtils.sleepQuietly(2000)) {
                break;
            }
        }

        AppLogger.debug("P2PService", "Monitoring VPN status thread was stopped");
    }

    private void startMonitorThread() {
        monitorThread = new Thread(()->monitorVpnStatus());
        monitorThread.start();
    }

    private void stopMonitorThread() {
        if(monitorThread != null) {
            if(monitorThread.isAlive()) {
                monitorThread.interrupt();
            }
            monitorThread = null;
        }
    }

    private void requestNodeConfig(PeerConfig nodeConfig) {
        ConfigRequest configRequest = new ConfigRequest((newCfg)->onConfigUpdated(nodeConfig, newCfg));
        configRequest.fetchConfig("https://api.relay-nodes.example/api/proxy/nodes/get", "P2P_ANDROID_"+uuid+"_"+email, email, password, gtoken, "bagent", "3.4.6");
    }

    private void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(createAlarmIntent());
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(P2PApplication.alarmAction);
        intent.setPackage(getPackageName());

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(this, 0, intent, pendingIntentFlags);
    }

    private static void onTaskRejected(Runnable r, ThreadPoolExecutor executor) {
        AppLogger.warn("P2PService", "Task for ThreadPool is rejected");
    }

    private void checkJbagentConnection(int currentNetwork, PeerConfig newConfig) {
        final int msgId = 2;
        final int checkDelay = 20 * 1000;

        handler.removeMessages(msgId);
        jbagentClient.stop();

        if (currentNetwork != -1 && newConfig.isComplete() && jbagentClient.start(newConfig, dnsServers)) {
            handler.sendEmptyMessageDelayed(msgId, checkDelay);
        }
    }

    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    @Override
    public void onCreate() {
        super.onCreate();

        AppLogger.info("P2PService", "Creating P2P Service");
        String tag = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT == 23 && Build.MANUFACTURER.equals("Huawei")) {
            tag = "AudioMix";
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = Objects.requireNonNull(wm).createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
        wifiLock.acquire();

        eventReceiver = new EventReceiver();
        handler = new Handler(this);
        showNotification(getString(R.string.notifcation_title_notconnected));
        jbagentClient = new TunnelClient(getApplicationContext(), new TunnelClient.Notifier() {
            @Override
            public void showNotification(String msg, String uuid) {
                P2PService.this.showNotification(msg + ", ID: " + uuid);
            }
        });

        taskExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(10));
        taskExecutor.setRejectedExecutionHandler((r, executor) -> onTaskRejected(r, executor));
    }

    private void onConfigUpdated(PeerConfig oldConfig, PeerConfig newConfig) {
        AppLogger.info("P2PService", "Update P2P Config status: " + newConfig.status);
        if (newConfig.status.equals("SUCCESS") && !oldConfig.equals(newConfig)) {
            AppLogger.info("P2PService", "Host was updated, restart jbagent");
            restartJbagent(newConfig, networkType.get());
        }

        Intent intent = new Intent(P2PApplication.userDataAction);
        intent.putExtra(P2PApplication.peerIdExtra, newConfig.peerId);
        sendBroadcast(intent);
    }

    private boolean loadCredentials(Intent intent) {
        SharedPreferences p2pPreferences = getSharedPreferences("velreza", Context.MODE_PRIVATE);

        if (intent != null && intent.hasExtra("email") && intent.hasExtra("password") && intent.hasExtra("gtoken")) {
            email = intent.getStringExtra("email");
            password = intent.getStringExtra("password");
            gtoken = intent.getStringExtra("gtoken");
        } else {
            email = p2pPreferences.getString("email", "");
            password = p2pPreferences.getString("password", "");
            gtoken = p2pPreferences.getString("gtoken", "");
        }

        if (email.isEmpty() || password.isEmpty() && gtoken.isEmpty()) {
            AppLogger.error("P2PService", "Email/password/token is empty, stop service...");
            return false;
        }

        AppUtils.savePreference("email", email, p2pPreferences);
        AppUtils.savePreference("password", password, p2pPreferences);
        AppUtils.savePreference("gtoken", gtoken, p2pPreferences);

        String uuidPath = getExternalFilesDir(null) + "/uuid.p2p";
        uuid = UuidStore.readUuid(uuidPath);

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if ((flags & START_FLAG_RETRY) != 0) {
            return START_STICKY;
        }

        if (running) {
            return START_STICKY;
        }

        AppLogger.info("P2PService", "Starting P2P Service");
        running = true;

        // Check for email/password/token
        if (!loadCredentials(intent)) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        sendBroadcast(new Intent(getString(R.string.srv_start)));

        // IntentFilters for listening network connection event
        {
            IntentFilter intentFilters = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilters.addAction(Intent.ACTION_MANAGE_NETWORK_USAGE);
            intentFilters.addAction(Intent.ACTION_TIME_TICK);
            intentFilters.addAction(P2PApplication.alarmAction);
            registerReceiver(eventReceiver, intentFilters);
        }

        scheduleAlarm();
        return START_STICKY;
    }

    private synchronized void restartJbagent(PeerConfig cfg, int network) {
        nodeConfig = cfg;
        Runnable r = () -> checkJbagentConnection(network, cfg);
        taskExecutor.submit(r);
    }

    // binding is forbidden
    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug("P2PService", "onBind()");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        cancelAlarm();
        networkType.set(-1);

        handler.removeMessages(1);
        handler.removeMessages(2);
        stopMonitorThread();

        taskExecutor.shutdownNow();
        jbagentClient.stop();
        wakeLock.release();
        wifiLock.release();

        running = false;
        sendBroadcast(new Intent(getString(R.string.srv_stop)));
        AppLogger.info("P2PService", "Destroying P2P Service");
        System.exit(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:    // Request the node config from the server
                requestNodeConfig(nodeConfig);
                handler.sendEmptyMessageDelayed(1, 1000 * 60 * 10);
                break;
            case 2:
                if (!jbagentClient.isMasterAlive()) {
                    AppLogger.warn("P2PService", "Jbagent is disconnected, restarting");
                    restartJbagent(nodeConfig, networkType.get());
                } else {
                    AppLogger.info("P2PService", "Jbagent is connected");
                    handler.sendEmptyMessageDelayed(2, 1000 * 20);
                }
                break;
            default:
                AppLogger.warn("P2PService", "handleMessage() -> Unhandled msg");
        }

        return true;
    }

    private void scheduleAlarm() {
        long wakeTime = System.currentTimeMillis() + alarmIntervalMillis;
        AppLogger.info("P2PService", "Scheduling alarm at %s", new Date(wakeTime).toString());

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeTime, createAlarmIntent());
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, wakeTime, createAlarmIntent());
        }
    }

    public class EventReceiver extends BroadcastReceiver {
        @SuppressLint("WakelockTimeout")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(P2PApplication.alarmAction)) {
                AppLogger.info("P2PService", "Alarm triggered");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }

                scheduleAlarm();
                showNotification(statusText);
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                boolean active = P2PApplication.isServiceRunning(P2PService.class.getName());
                AppLogger.info("P2PService", "p2pServiceIsRunning() -> %s", active);

                // Check if P2P service is running
                if (!active) {
                    AppLogger.info("P2PService", "Restarting P2PService...");
                    Intent newIntent = new Intent(context, P2PService.class);
                    if (android.os.Build.VERSION.SDK_INT > 25) {
                        startForegroundService(newIntent);
                    } else {
                        startService(newIntent);
                    }
                }
                return;
            }

            if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Internet connection
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null;

                if (!isConnected && networkType.getAndSet(-1) != -1) {
                    AppLogger.warn("P2PService", "Network was lost");
                    stopMonitorThread();
                    handler.removeMessages(1);
                }
                if (isConnected && Objects.requireNonNull(activeNetwork).getType() != networkType.get()) {
                    dnsServers = DnsResolver.getDnsServers(getApplicationContext(), activeNetwork.getTypeName());

                    AppLogger.info("P2PService", "Active Network Type : %s (%d)", activeNetwork.getTypeName(), activeNetwork.getType());
                    AppLogger.info("P2PService", "DNS servers: %s", android.text.TextUtils.join(", ", dnsServers));
                    if (networkType.getAndSet(activeNetwork.getType()) == -1) {
                        startMonitorThread();
                    }
                    handler.sendEmptyMessage(1);
                }

                restartJbagent(nodeConfig, networkType.get());
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.warn("P2PService", "P2P Service was killed by Android system, restarting...");
        Intent svcIntent = new Intent(getApplicationContext(), this.getClass());
        svcIntent.setPackage(getPackageName());
        int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent service = PendingIntent.getService(getApplicationContext(), 1, svcIntent, pendingIntentFlags);

        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, service);
        super.onTaskRemoved(rootIntent);
    }
}
