/*
 * Wraps one TCP client connection: connect opens it with a blocking, time-limited handshake and
 * then switches the channel to non-blocking mode, after which receive, readHeader and send use it.
 * Each read opens a short-lived selector, waits up to ten seconds for data and closes the selector
 * again, so no selector state survives between calls. Failures are logged and reported through
 * return values rather than exceptions. Calls made before a successful connect fail the same way,
 * because the channel is still null.
 */
package app.network2;

import com.velreza.app.common.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TcpConnection {

    private final String tag = "P2PSocket";
    private String localAddress = "Unknown";
    private String remoteAddress = "Unknown";
    private SocketChannel channel = null;

    public TcpConnection() {
    }

    /**
     * Closes a selector that may be null and swallows the IOException, so it can end methods whose
     * selector may never have been opened.
     */
    public static void closeSelector(Selector selector) {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void close() {

        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
    }

    public boolean connect(String remoteHost, int remotePort) {
        // Set before resolving so that failure logs name the target.
        remoteAddress = remoteHost + ":" + remotePort;

        try {
            InetAddress inetAddress = InetAddress.getByName(remoteHost);

            channel = SocketChannel.open();
            channel.socket().setReceiveBufferSize(8192);
            channel.socket().setSendBufferSize(8192);
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            // Binds to an ephemeral local port, then connects with a 3000 ms timeout while the
            // channel is still blocking.
            channel.socket().bind(null);
            channel.socket().connect(new InetSocketAddress(inetAddress, remotePort), 3000);
            channel.configureBlocking(false);
            // Read after connecting, once the local address and port are known; on failure the
            // field keeps its previous value.
            localAddress = channel.socket().getLocalAddress().getHostAddress() + ":" + channel.socket().getLocalPort();
            return true;
        } catch (Exception e) {
            AppLogger.error(tag, "connect(%s) failed -> %s", remoteAddress, e.toString());
            // Closes the half-opened channel; the field still refers to it, so later calls fail on
            // a closed channel and return their error values.
            close();
        }
        return false;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int receive(byte[] buffer, int length) {
        int totalRead = 0;
        ByteBuffer b = ByteBuffer.wrap(buffer, 0, length);
        int result = -1;
        Selector selector = null;
        try {
            selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
            int channels = selector.select(10000);
            // A key that is already in the selected set also counts as ready.
            if (channels > 0 || !selector.selectedKeys().isEmpty()) {
                totalRead = 0;
                // Reads until length bytes arrive or a read returns 0 or -1, so the result can be
                // fewer than length; end of stream with nothing read gives -1.
                while (totalRead < length) {
                    int read = channel.read(b);
                    if (read < 0) {
                        // End of stream: what this call read still counts, the next call returns -1
                        if (totalRead == 0) {
                            totalRead = -1;
                        }
                    } else {
                        totalRead += read;
                    }
                    if (read <= 0) {
                        break;
                    }
                }
            } else if (channels == 0 && selector.selectedKeys().isEmpty()) {
                // On timeout the method returns 0, because totalRead is still 0.
                AppLogger.error(tag, "receive(%s) failed -> timeout reached", remoteAddress);
            } else if (channels == -1) {
                totalRead = -1;
            }
            result = totalRead;
        } catch (Exception e) {
            AppLogger.error(tag, "receive(%s) failed -> %s", remoteAddress, e.toString());
        }
        closeSelector(selector);
        return result;
    }

    public String readHeader() {
        String result = "";
        Selector selector = null;
        try {
            // Reads one byte at a time so that nothing past the blank line ending the header is
            // consumed; bytes after it stay in the channel for receive.
            ByteBuffer b = ByteBuffer.allocate(1);
            StringBuilder sb = new StringBuilder();
            selector = Selector.open();
            channel.register(selector, SelectionKey.OP_READ);
            while (true) {
                int channels = selector.select(10000);
                if (channels == -1) {
                    break;
                }
                if (channels == 0 && selector.selectedKeys().isEmpty()) {
                    AppLogger.error(tag, "rxHeader(%s) failed -> timeout reached", remoteAddress);
                    result = "";
                    break;
                }
                int read = channel.read(b);
                // A closed stream or a read that returns no bytes ends the header with an empty
                // result, as do a timeout and any exception.
                if (read <= 0) {
                    AppLogger.error(tag, "rxHeader(%s) failed -> no bytes to read", remoteAddress);
                    result = "";
                    break;
                }
                // Each byte is cast straight to a char, giving one character per byte.
                sb.append((char) b.get(0));
                b.clear();
                result = sb.toString();
                // Header ends with an empty line
                if (result.length() > 4 && result.endsWith("\r\n" + "\r\n")) {
                    break;
                }
            }
        } catch (Exception e) {
            AppLogger.error(tag, "rxHeader(%s) failed -> %s", remoteAddress, e.toString());
            result = "";
        }

        closeSelector(selector);

        return result;
    }

    public int send(byte[] outBuffer, int length) {
        ByteBuffer b = ByteBuffer.wrap(outBuffer, 0, length);
        int written = 0;
        try {
            // A non-blocking write may take only part of the buffer, so the loop repeats until
            // everything is written; the method returns length, or -1 on error.
            while (b.hasRemaining()) {
                written += channel.write(b);
            }
        } catch (Exception e) {
            AppLogger.error(tag, "send(%s->%s) %d octets failed -> %s", localAddress, remoteAddress, length, e.toString());
            written = -1;
        }
        return written;
    }
}
