package app.network;

import java.util.Objects;

/**
 * The node config the service gives: the answer's status, the peer id, the error when it failed,
 * and the relay master that the tunnel connects to.
 */
public class PeerConfig {
    public String status = "";
    public String peerId = "";
    public String error = "";
    public String masterHost = "";
    public int masterPort = 0;

    /**
     * @return true when the tunnel can start with this config
     */
    public boolean isComplete() {
        return status.equals("SUCCESS") && !masterHost.isEmpty() && masterPort > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PeerConfig)) {
            return false;
        }
        PeerConfig other = (PeerConfig) o;
        return status.equals(other.status) && peerId.equals(other.peerId) && error.equals(other.error)
                && masterHost.equals(other.masterHost) && masterPort == other.masterPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, peerId, error, masterHost, masterPort);
    }
}
