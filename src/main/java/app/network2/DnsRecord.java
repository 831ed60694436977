/*
 * Holds one host name and the IP address strings found for it, each mapped to the millisecond time
 * at which it expires; DnsResolver fills it and DnsCache reads the expiry times.
 */
package app.network2;

import java.util.HashMap;

/**
 * Represents DNS-record of host
 */
public class DnsRecord {

    private final String host;

    private final HashMap<String, Long> addresses;

    public DnsRecord(String _host) {
        host = _host;
        addresses = new HashMap<>();
    }

    /**
     * Add IP-address with its expiry time
     * @param ip IP address
     * @param expiryTime The time in milliseconds at which the IP expires
     */
    public void addAddress(String ip, long expiryTime) {
        // Adding an address that is already present replaces its expiry time.
        addresses.put(ip, expiryTime);
    }

    public String getHost() {
        return host;
    }

    public HashMap<String, Long> getAddresses() {
        return addresses;
    }

    public boolean isEmpty() {
        return addresses.isEmpty();
    }
}
