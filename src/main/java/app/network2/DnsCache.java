/*
 * Resolves host names to IPv4 address strings, answering from an in-memory list of DnsRecord
 * entries while unexpired addresses remain and otherwise asking each configured name server in
 * turn through DnsResolver. The constructor fixes the server list: IPv4 servers passed in come
 * first, then the fallback servers named by system properties. resolve is the entry point, and it
 * calls lookupCached before querying and addRecord after. Those two share the records list and
 * guard it with the same lock, while the network query runs outside the lock.
 */
package app.network2;

import android.text.TextUtils;

import com.velreza.app.common.AppLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DnsCache {

    private final String tag = "DNSCache";

    private final Object lock = new Object();
    /**
     * Filled only in the constructor and only read afterwards; resolve tries the servers in this
     * order.
     */
    private final List<InetAddress> servers = new LinkedList<>();
    /**
     * Appended by addRecord and pruned by lookupCached; if a host is listed more than once, only
     * the first match is consulted.
     */
    private final List<DnsRecord> records = new LinkedList<>();


    public DnsCache(List<InetAddress> dnsServers) {
        for (InetAddress inetAddress: dnsServers) {
            // Only IPv4 servers are used
            if (!inetAddress.getHostAddress().contains(":")) {
                servers.add(inetAddress);
            }
        }

        // Add default DNS IPv4 servers (system properties may point them elsewhere)
        try {
            servers.add(InetAddress.getByName(System.getProperty("velreza.dns.primary", "8.8.8.8")));
            // The secondary fallback is added only when the list holds just the primary, which
            // happens when no IPv4 server came from the argument.
            if (servers.size() == 1) {
                servers.add(InetAddress.getByName(System.getProperty("velreza.dns.secondary", "8.8.4.4")));
            }
        } catch (UnknownHostException ignored) {
        }
    }


    /**
     * Returns the unexpired cached addresses of a host.
     *
     * @param host Host name.
     * @return empty list if cache does not contain unexpired addresses of host, otherwise the addresses
     */
    private List<String> lookupCached(String host) {
        List<String> result = new LinkedList<>();
        long currentTime = new Date().getTime();
        synchronized (lock) {
            try {
                for (DnsRecord record: records) {
                    if (record.getHost().equals(host)) {
                        for (Map.Entry<String, Long> address: record.getAddresses().entrySet()) {
                            // Expiry is inclusive, so an address whose expiry equals the current
                            // millisecond still counts.
                            if (address.getValue() >= currentTime) {
                                result.add(address.getKey());
                            }
                        }
                        // A record whose addresses have all expired is dropped so the next resolve
                        // asks the network. The break right after remove keeps the iterator from
                        // advancing over the changed list.
                        if (result.isEmpty()) {
                            records.remove(record);
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }


    private void addRecord(DnsRecord record) {
        synchronized (lock) {
            records.add(record);
        }
    }


    public List<String> resolve(String host) {
        List<String> result = lookupCached(host);
        if (!result.isEmpty()) {
            AppLogger.debug(tag, "Cached ip for host %s -> %s", host, TextUtils.join(", ", result));
        } else {
            // Starts empty, so with no servers nothing is cached and the empty list from
            // lookupCached is returned.
            DnsRecord dnsRecord = new DnsRecord(host);
            // The first server that yields a non-empty record wins. An empty answer or an
            // exception moves on to the next server, and the record kept afterwards is the last
            // one obtained.
            for (InetAddress nameServer: servers) {
                try {
                    List<String> hosts = new LinkedList<>();
                    dnsRecord = new DnsResolver(nameServer.getHostAddress(), 53).query(host);
                    if (!dnsRecord.isEmpty()) {
                        for (Map.Entry<String, Long> entry: dnsRecord.getAddresses().entrySet()) {
                            hosts.add(entry.getKey());
                        }
                        result = hosts;
                        break;
                    }
                } catch (Exception e) {
                    AppLogger.error(tag, "resolveHost(%s) -> %s", host, e.toString());
                    result.clear();
                }
            }
            // Only a non-empty answer is cached, so failed lookups are retried on every call.
            if (!dnsRecord.isEmpty()) {
                addRecord(dnsRecord);
                AppLogger.debug(tag, "Put ip for host %s to cache", host);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Lists the configured name servers separated by comma and space, or gives an empty string
        // when there are none.
        String result = "";
        if (servers != null && !servers.isEmpty()) {
            result = TextUtils.join(", ", servers);
        }
        return result;
    }
}
