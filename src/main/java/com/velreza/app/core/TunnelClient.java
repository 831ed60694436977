package com.velreza.app.core;

import android.content.Context;

import com.velreza.app.R;
import com.velreza.app.common.AppLogger;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.network.PeerConfig;
import app.network2.DnsCache;
import app.network2.TcpConnection;
import app.util.UuidStore;

/**
 * The relay agent. It holds a control connection to the relay master and opens the connections
 * the master asks for, each relayed over a data connection of its own:
 * agent: "HELLO uuid peerId", master: "OK"; then master: "CONNECT host:port session" (or "PING"),
 * agent, on a new connection: "DATA session", followed by the relayed bytes. Each header ends with
 * an empty line.
 */
public class TunnelClient {

    public interface Notifier {
        void showNotification(String msg, String uuid);
    }

    private final String tag = "TunnelClient";
    private final Context context;
    private final Notifier notifier;
    private final Set<TcpConnection> connections = ConcurrentHashMap.newKeySet();
    private TcpConnection control;
    private Thread controlThread;
    private DnsCache dnsCache;
    private PeerConfig config;

    public TunnelClient(Context context, Notifier notifier) {
        this.context = context;
        this.notifier = notifier;
    }

    /**
     * Connects to the relay master of the config and says who this device is.
     *
     * @return true when the master accepted the agent
     */
    public synchronized boolean start(PeerConfig config, List<InetAddress> dnsServers) {
        String uuid = UuidStore.readUuid(context.getExternalFilesDir(null) + "/uuid.p2p");
        TcpConnection connection = new TcpConnection();
        if (!connection.connect(config.masterHost, config.masterPort)) {
            return false;
        }
        if (!sendHeader(connection, "HELLO " + uuid + " " + config.peerId) || !connection.readHeader().trim().equals("OK")) {
            AppLogger.warn(tag, "Relay master %s refused the agent", connection.getRemoteAddress());
            connection.close();
            return false;
        }

        this.config = config;
        dnsCache = new DnsCache(dnsServers);
        control = connection;
        controlThread = new Thread(() -> readCommands(connection), "TunnelControl");
        controlThread.start();
        AppLogger.info(tag, "Connected to relay master %s, DNS: %s", connection.getRemoteAddress(), dnsCache);
        notifier.showNotification(context.getString(R.string.notifcation_title_connected), uuid);
        return true;
    }

    public synchronized void stop() {
        if (control != null) {
            control.close();
            control = null;
        }
        for (TcpConnection connection : connections) {
            connection.close();
        }
        connections.clear();
    }

    /**
     * @return true while the control connection is open
     */
    public synchronized boolean isMasterAlive() {
        return controlThread != null && controlThread.isAlive();
    }

    private static boolean sendHeader(TcpConnection connection, String header) {
        byte[] bytes = (header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        return connection.send(bytes, bytes.length) == bytes.length;
    }

    /**
     * Reads the master's commands until the control connection closes or stays silent past the
     * read timeout.
     */
    private void readCommands(TcpConnection connection) {
        for (String header = connection.readHeader(); !header.isEmpty(); header = connection.readHeader()) {
            String[] command = header.trim().split(" ");
            if (command[0].equals("CONNECT") && command.length == 3) {
                new Thread(() -> openSession(command[1], command[2]), "TunnelSession-" + command[2]).start();
            } else if (!command[0].equals("PING")) {
                AppLogger.warn(tag, "Unknown command from relay master: %s", header.trim());
            }
        }
        AppLogger.warn(tag, "Control connection to relay master %s closed", connection.getRemoteAddress());
        connection.close();
    }

    private void openSession(String target, String session) {
        int colon = target.lastIndexOf(':');
        String host = target.substring(0, colon);
        String address = host;
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            List<String> addresses = dnsCache.resolve(host);
            if (addresses.isEmpty()) {
                AppLogger.warn(tag, "Session %s: host %s not resolved", session, host);
                return;
            }
            address = addresses.get(0);
        }

        TcpConnection remote = new TcpConnection();
        if (!remote.connect(address, Integer.parseInt(target.substring(colon + 1)))) {
            return;
        }
        TcpConnection data = new TcpConnection();
        if (!data.connect(config.masterHost, config.masterPort) || !sendHeader(data, "DATA " + session)) {
            remote.close();
            data.close();
            return;
        }
        connections.add(remote);
        connections.add(data);
        AppLogger.debug(tag, "Session %s: relaying %s", session, target);
        new Thread(() -> relay(data, remote), "TunnelRelay-" + session).start();
        relay(remote, data);
    }

    /**
     * Copies bytes from one connection to the other until either closes, then closes both.
     */
    private void relay(TcpConnection from, TcpConnection to) {
        byte[] buffer = new byte[8192];
        for (int read = from.receive(buffer, buffer.length); read >= 0; read = from.receive(buffer, buffer.length)) {
            if (read > 0 && to.send(buffer, read) < 0) {
                break;
            }
        }
        from.close();
        to.close();
        connections.remove(from);
        connections.remove(to);
    }
}
