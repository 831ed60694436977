/*
 * Stand-in for the relay master (not to be had), for the app's TunnelClient:
 *   java -cp target/classes stubs.RelayMaster <agent port> <proxy port>
 * Agents connect to the agent port: "HELLO <uuid> <peer id>", answered "OK"; the master pings each
 * agent ("PING") every 5 seconds. Clients use the proxy port as an HTTP CONNECT proxy: each client
 * connection goes to the first connected agent as "CONNECT <host>:<port> <session>", and the
 * agent's "DATA <session>" connection is relayed to the client. No agent: 503; no data connection
 * within 5 seconds: 504. Every header ends with an empty line.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class RelayMaster {
    private final ServerSocket agentServer;
    private final ServerSocket proxyServer;
    private final List<Socket> agents = new CopyOnWriteArrayList<>();
    private final Map<String, CompletableFuture<Socket>> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger();

    public RelayMaster(int agentPort, int proxyPort) throws IOException {
        agentServer = new ServerSocket(agentPort, 50, InetAddress.getLoopbackAddress());
        proxyServer = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        accept(agentServer, this::onAgentConnection);
        accept(proxyServer, this::onClient);
        Thread pinger = new Thread(() -> {
            while (!agentServer.isClosed()) {
                agents.forEach(agent -> send(agent, "PING"));
                sleep(5000);
            }
        }, "RelayMasterPing");
        pinger.setDaemon(true);
        pinger.start();
    }

    public static void main(String[] args) throws IOException {
        RelayMaster master = new RelayMaster(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Relay master stand-in: agents on 127.0.0.1:" + master.getAgentPort()
                + ", HTTP CONNECT proxy on 127.0.0.1:" + master.getProxyPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    public int getAgentPort() {
        return agentServer.getLocalPort();
    }

    public int getProxyPort() {
        return proxyServer.getLocalPort();
    }

    public int agentCount() {
        return agents.size();
    }

    /** Drops the control connection of every agent, the master staying up. */
    public void closeAgents() {
        agents.forEach(RelayMaster::close);
        agents.clear();
    }

    public void close() {
        close(agentServer);
        close(proxyServer);
        closeAgents();
    }

    private static void accept(ServerSocket server, Consumer<Socket> handler) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> handler.accept(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ignored) {
                }
            }
        }, "RelayMasterAccept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void onAgentConnection(Socket socket) {
        try {
            String[] header = readHeader(socket.getInputStream()).trim().split(" ");
            if (header[0].equals("HELLO") && header.length == 3) {
                send(socket, "OK");
                agents.add(socket);
                // The agent sends nothing more: a read that ends means it is gone
                while (socket.getInputStream().read() >= 0) {
                }
                agents.remove(socket);
            } else if (header[0].equals("DATA") && header.length == 2 && sessions.containsKey(header[1])) {
                sessions.get(header[1]).complete(socket);
                return;
            }
        } catch (IOException ignored) {
        }
        agents.remove(socket);
        close(socket);
    }

    private void onClient(Socket client) {
        String session = String.valueOf(nextSession.incrementAndGet());
        try {
            String[] request = readHeader(client.getInputStream()).split("\r\n")[0].split(" ");
            if (request.length != 3 || !request[0].equals("CONNECT")) {
                send(client, "HTTP/1.1 400 Bad Request");
            } else if (agents.isEmpty()) {
                send(client, "HTTP/1.1 503 Service Unavailable");
            } else {
                CompletableFuture<Socket> data = new CompletableFuture<>();
                sessions.put(session, data);
                send(agents.get(0), "CONNECT " + request[1] + " " + session);
                Socket agentData = data.get(5, TimeUnit.SECONDS);
                send(client, "HTTP/1.1 200 Connection established");
                pipe(agentData, client);
                pipe(client, agentData);
                return;
            }
        } catch (java.util.concurrent.TimeoutException e) {
            send(client, "HTTP/1.1 504 Gateway Timeout");
        } catch (Exception ignored) {
        } finally {
            sessions.remove(session);
        }
        close(client);
    }

    /** Copies one socket's input to the other's output, on a thread of its own, then closes both. */
    private static void pipe(Socket from, Socket to) {
        Thread pump = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                in.transferTo(out);
            } catch (IOException ignored) {
            }
            close(from);
            close(to);
        }, "RelayMasterPipe");
        pump.setDaemon(true);
        pump.start();
    }

    static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            header.write(b);
            if (header.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return header.toString(StandardCharsets.UTF_8);
    }

    private static void send(Socket socket, String header) {
        synchronized (socket) {
            try {
                socket.getOutputStream().write((header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
