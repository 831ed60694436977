/*
 * Runs the network pieces the tunnel relies on against local servers: DnsCache answers, their
 * expiry and fallback to the next server, TcpConnection reading a header that arrives in pieces,
 * and TunnelClient refusing to start when the master rejects it. dnsServer answers on its own
 * thread and shares the static queries and ids with the tests. Each call resets both, so only one
 * such server may run at a time.
 */
package com.velreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velreza.app.core.TunnelClient;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.network.PeerConfig;
import app.network2.DnsCache;
import app.network2.TcpConnection;

/** What the tunnel rests on: DNS answers and their expiry, the relay's headers. */
public class NetworkRulesTest extends AppTestBase {
    /**
     * Count of answered queries. After its increment it is the last byte of the address in the
     * next answer, so the first answer ends in 1 and the second in 2.
     */
    private static int queries;
    /**
     * A set, so a repeated id is counted once, and its size shows how many distinct ids were used.
     */
    private static final Set<Short> ids = new HashSet<>();

    /** A DNS server on 127.0.0.2:53: the n-th query gets 10.0.0.n for a second, under a wrong id when asked; it keeps the ids asked under. */
    private static DatagramSocket dnsServer(boolean wrongId) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53));
        queries = 0;
        ids.clear();
        new Thread(() -> {
            byte[] query = new byte[512];
            // When the test closes the socket, receive throws, the exception is swallowed and this
            // check ends the thread.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(query, query.length);
                    socket.receive(packet);
                    // The DNS message id is the first two bytes of the query.
                    short id = ByteBuffer.wrap(query).getShort();
                    ids.add(id);
                    // Builds the reply: the id (plus 1 when wrongId is set), flags 0x8180 for a
                    // standard answer, one question, one answer and zero authority and additional
                    // records. Then comes the question copied from byte 12 of the query, and an A
                    // record of class IN that points back to the name at offset 12 (0xc00c), with
                    // a TTL of 1 second and a 4-byte address.
                    ByteBuffer answer = ByteBuffer.allocate(512).putShort((short) (id + (wrongId ? 1 : 0)))
                            .putShort((short) 0x8180).putShort((short) 1).putShort((short) 1).putInt(0)
                            .put(query, 12, packet.getLength() - 12)
                            .putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(1).putShort((short) 4)
                            .put(new byte[]{10, 0, 0, (byte) ++queries});
                    // position() is the number of bytes written, so only the filled part of the
                    // 512-byte buffer is sent.
                    socket.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }
        }).start();
        return socket;
    }

    @Test
    public void dnsAnswerIsCachedUntilItsTtlEnds() throws Exception {
        try (DatagramSocket ignored = dnsServer(false)) {
            DnsCache cache = new DnsCache(List.of(InetAddress.getByName("127.0.0.2")));
            assertEquals(List.of("10.0.0.1"), cache.resolve("pages.test"));
            // Served from the cache within the one-second TTL. Had it gone to the server, it would
            // have been query 2, and the resolve after the pause would end in 3 instead of 2.
            assertEquals(List.of("10.0.0.1"), cache.resolve("pages.test"));
            // Waits past the TTL, so the next resolve asks the server again and gets the second
            // answer.
            pause(1100);
            assertEquals(List.of("10.0.0.2"), cache.resolve("pages.test"));
            assertEquals("each query of a name has an id of its own", 2, ids.size());
        }
    }

    @Test
    public void wrongAnswerFallsToTheNextServerAndIpv6ServersAreLeftOut() throws Exception {
        startDns();
        try (DatagramSocket ignored = dnsServer(true)) {
            // The IPv6 server is dropped; only the IPv4 server given and one more appear in the
            // string form.
            DnsCache cache = new DnsCache(List.of(InetAddress.getByName("::1"), InetAddress.getByName("127.0.0.2")));
            assertEquals("/127.0.0.2, /127.0.0.1", cache.toString());
            // The first server answers under a wrong id, so that answer is discarded and the next
            // server in the list resolves the name.
            assertEquals(List.of("127.0.0.1"), cache.resolve("pages.velreza.test"));
            // A name that no server knows gives an empty list, not an exception.
            assertEquals(List.of(), cache.resolve("nobody.velreza.test"));
        }
    }

    @Test
    public void headerEndsAtTheEmptyLineAndDataBeforeTheEndOfStreamArrives() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpConnection connection = new TcpConnection();
            assertTrue(connection.connect("127.0.0.1", server.getLocalPort()));
            try (Socket master = server.accept()) {
                OutputStream out = master.getOutputStream();
                // The header arrives in two writes with a pause between, so readHeader has to keep
                // reading until the empty line.
                out.write("CONNECT pages:80 ".getBytes());
                out.flush();
                pause(100);
                out.write("7\r\n\r\nbody".getBytes());
                master.shutdownOutput();
                // readHeader returns everything up to and including the empty line and leaves the
                // body bytes for receive.
                assertEquals("CONNECT pages:80 7\r\n\r\n", connection.readHeader());
                pause(100);
                byte[] buffer = new byte[64];
                // The four body bytes come first, then -1 once the peer has shut its output; after
                // that readHeader gives an empty string.
                assertEquals(4, connection.receive(buffer, buffer.length));
                assertEquals(-1, connection.receive(buffer, buffer.length));
                assertEquals("", connection.readHeader());
            }
        }
    }

    @Test
    public void tunnelDoesNotStartWhenTheMasterRefuses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket agent = server.accept()) {
                    // Takes whatever the client sends first, then answers with a reply other than
                    // acceptance. The pause keeps the socket open, so the refusal comes from the
                    // reply and not from a closed connection.
                    agent.getInputStream().read(new byte[256]);
                    agent.getOutputStream().write("NO\r\n\r\n".getBytes());
                    pause(500);
                } catch (IOException ignored) {
                }
            }).start();
            PeerConfig config = new PeerConfig();
            // The config is marked SUCCESS and points at the local server, so only the master's
            // reply keeps the tunnel from starting.
            config.status = "SUCCESS";
            config.masterHost = "127.0.0.1";
            config.masterPort = server.getLocalPort();
            // Any message the tunnel reports through this callback fails the test.
            TunnelClient tunnel = new TunnelClient(app(), (msg, uuid) -> fail(msg));
            assertFalse(tunnel.start(config, List.of()));
            assertFalse(tunnel.isMasterAlive());
        }
    }
}
