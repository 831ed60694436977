/*
 * Sends a single type A question for one host name to one DNS server over UDP and turns the reply
 * into a DnsRecord of IPv4 addresses with expiry times. query drives the work: buildQuery writes
 * the request frame, the channel waits up to five seconds for one datagram, and parseResponse
 * reads it back. The random transactionId is set once per instance, written into the request and
 * required in the reply, so an instance accepts only answers carrying its own ID. getDnsServers is
 * a separate static helper that reads the name servers of a connected Android network.
 */
package app.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.velreza.app.common.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DnsResolver {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Drawn from a shared SecureRandom and cut to 16 bits to fit the ID field of the DNS header.
     */
    private final short transactionId = (short) RANDOM.nextInt();
    private final String server;
    private final int port;
    private final SocketAddress serverAddress;

    /**
     * Make instance of DNS-resolver
     *
     * @param server    DNS address
     * @param port      DNS port
     */
    public DnsResolver(String server, int port) {
        this.server = server;
        this.port = port;
        // Built once here; query sends to it and checks the reply's source against it.
        this.serverAddress = new InetSocketAddress(server, port);
    }


    /**
     * IP- version-independent method to obtain DNS servers address
     * @param context Context used to get the connectivity service
     * @param protocolTag Type name of the connected network to take DNS servers from
     * @return DNS servers of the first matching connected network, empty list if none
     */
    public static List<InetAddress> getDnsServers(Context context, String protocolTag) {

        List<InetAddress> result = new LinkedList<>();

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first network that is connected and whose type name matches protocolTag,
        // ignoring case; with no match, the empty list created above is returned.
        for (Network network: manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            if (info.isConnected() && info.getTypeName().equalsIgnoreCase(protocolTag)) {
                LinkProperties properties = manager.getLinkProperties(network);
                result = properties.getDnsServers();
                break;
            }
        }

        return result;
    }



    /**
     * Parse DNS response and return the DnsRecord which store host ip and ttl and host name
     * @param host Host name
     * @param dnsFrame DNS-frame
     * @return dnsRecord
     */
    private DnsRecord parseResponse(String host, byte[] dnsFrame) {

        ByteBuffer b = ByteBuffer.wrap(dnsFrame);
        DnsRecord dnsRecord = new DnsRecord(host);

        // Transaction ID
        if (b.getShort() != transactionId) {
            // A mismatched ID means the datagram answers some other request, so an empty record is
            // returned before anything else is read.
            AppLogger.error("DNSRequest", "Invalid Transaction ID of received DNSFrame");
            return dnsRecord;
        }

        // Flags
        b.getShort();

        // Questions
        b.getShort();

        // Answer RRs
        int answerCount = b.getShort();

        // Authority RRs
        b.getShort();

        // Additional RRs
        b.getShort();

        // Queries
        for (byte part = b.get(); part > 0; part = b.get()) {
            // Labels of the echoed question are read only to move the buffer past them; the loop
            // stops at the zero length byte that ends the name.
            byte[] domainPartBuf = new byte[part];
            for (byte i = 0; i < domainPartBuf.length; i++) {
                domainPartBuf[i] = b.get();
            }
        }

        // Type A
        b.getShort();

        // Class IN
        b.getShort();

        // Answers
        for (int i = 0; i < answerCount; i++) {

            // Pointer
            b.getShort();

            // Type A (IP)
            b.getShort();

            // Class IN
            b.getShort();

            // Record time to live (seconds)
            int ttl = b.getInt();

            // Address length
            short addressLength = b.getShort();

            // Every answer's data is read even when its length is not 4, which leaves the position
            // on the next answer; only 4-byte data becomes an address.
            byte[] address = new byte[addressLength];
            b.get(address);

            if (addressLength == 4) {
                try {
                    InetAddress inetAddress = InetAddress.getByAddress(address);
                    // TTL seconds become an absolute time: with ttl 300 at time T the expiry is T
                    // + 300000 ms, and the long literal keeps the product from overflowing int.
                    long expiryTime = new Date().getTime() + ttl * 1000L;
                    dnsRecord.addAddress(inetAddress.getHostAddress(), expiryTime);
                } catch (UnknownHostException e) {
                    AppLogger.error("DNSRequest", "Convert InetAddress to IP failed -> %s", e.getMessage());
                }
            }
        }
        return dnsRecord;
    }


    /**
     * Make DNS-request with specified hostName, send request to DNS and return the DnsRecord
     * @param host Host name
     * @return DnsRecord
     * @throws IOException on network failure
     */
    public DnsRecord query(String host) throws IOException {
        AppLogger.info("DNSRequest", "Resolving host %s using DNS: %s:%d", host, server, port);

        // Send request to DNS server
        DatagramChannel channel = DatagramChannel.open();
        // Kept null until opened, so the error path can tell whether it needs closing.
        Selector selector = null;
        int channels;
        try {
            channel.socket().setReuseAddress(true);
            // The request is sent while the channel is still blocking; only the wait for the reply
            // uses the selector.
            channel.send(ByteBuffer.wrap(buildQuery(host)), serverAddress);
            channel.configureBlocking(false);
            selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
            // Waits at most 5000 ms for the channel to become readable; a count of zero means no
            // datagram arrived.
            channels = selector.select(5000);
        } catch (IOException e) {
            channel.close();
            if (selector != null) selector.close();
            throw e;
        }
        // A timeout is not thrown: an empty record is returned so that DnsCache moves on to its
        // next server.
        if (channels <= 0) {
            AppLogger.error("DNSRequest", "Waiting DNS answer timeout (%d msecs)", 5000);
            channel.close();
            selector.close();
            return new DnsRecord(host);
        }

        // Receive DNS answer
        ByteBuffer recvBuf = ByteBuffer.wrap(new byte[1024]);
        // One datagram of up to 1024 bytes is taken; a longer reply is cut to that size.
        SocketAddress sourceServerAddress = channel.receive(recvBuf);
        selector.close();
        channel.close();
        // Replies from any address other than the queried server are rejected by comparing the
        // string forms of both socket addresses.
        if (!sourceServerAddress.toString().equals(serverAddress.toString())) {
            AppLogger.error("DNSRequest", "Invalid address of DNS answer: %s != %s", sourceServerAddress.toString(), serverAddress.toString());
            return new DnsRecord(host);
        }

        DnsRecord dnsRecord = parseResponse(host, recvBuf.array());

        // Log host ip addresses with remaining lifetime
        HashMap<String, Long> ipAddresses = dnsRecord.getAddresses();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry: ipAddresses.entrySet()) {
            sb.append(entry.getKey());
            sb.append(" - ");
            // Remaining lifetime in milliseconds, logged beside each address.
            Long ttl = (entry.getValue() - new Date().getTime());
            sb.append(ttl);
            sb.append("\n");
        }
        AppLogger.debug("DNSRequest", "Host`s %s ip addresses is:\n%s", dnsRecord.getHost(), sb.toString());

        return dnsRecord;
    }


    /**
     * Build minimum DNS request frame
     * @param host Host name
     * @return DNS frame buffer
     */
    private byte[] buildQuery(String host) {

        // The 1024-byte buffer bounds the frame; the header and the fixed fields take 17 bytes,
        // and the rest is left for the encoded name.
        ByteBuffer b = ByteBuffer.allocate(1024);

        // Transaction ID
        b.putShort(transactionId);

        //------- Flags (standard query):

        // QR (0) : Query
        // OPCODE(0000) : Standard query
        //  AA (0) : Not Authoritative answer
        //  RD (1) : Recursion Desired
        // RA (0) : Recursion available
        // Z  (000) : Zero
        // RCODE (0000) : No error condition
        b.putShort((short) 0x0100);

        // Questions
        b.putShort((short) 1);

        // Answer RRs
        b.putShort((short) 0);

        // Authority RRs
        b.putShort((short) 0);

        // Additional RRs
        b.putShort((short) 0);

        //----------------- Queries section

        String[] fqdnParts = host.split("\\.");
        for (String part: fqdnParts) {
            byte[] domainPartBuf = part.getBytes(StandardCharsets.UTF_8);
            b.put((byte) domainPartBuf.length);
            b.put(domainPartBuf);
        }

        // Null byte
        b.put((byte) 0);

        // Type A
        b.putShort((short) 1);

        // Class IN
        b.putShort((short) 1);

        // Copies out exactly the bytes written: position holds the frame length, flip moves back
        // to the start, and the array ends up holding the request with no trailing zeros.
        int len = b.position();
        byte[] dst = new byte[len];
        b.flip();
        b.get(dst, 0, len);

        return dst;
    }
}
