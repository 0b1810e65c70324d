/*
 * Immutable host-and-port pair whose equality ignores the case of the host, which lets it work as
 * a hash map key.
 */
package welroren.http;

import java.util.Objects;

/**
 * A TCP endpoint: host name (or address) and port. Usable as map key.
 */
public final class TCPHostPort {

    private final String hostName;
    private final int port;

    public TCPHostPort(String hostName, int port) {
        // A null host throws NullPointerException here, so equals and hashCode never meet a null
        // host.
        this.hostName = Objects.requireNonNull(hostName, "hostName");
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        // The host is compared without regard to case: "Host1" with port 443 equals "host1" with
        // port 443.
        return o instanceof TCPHostPort && port == ((TCPHostPort) o).port && hostName.equalsIgnoreCase(((TCPHostPort) o).hostName);
    }

    @Override
    public int hashCode() {
        // Lowercases with Locale.ROOT so that hosts equal apart from case give the same hash
        // whatever the default locale is.
        return hostName.toLowerCase(java.util.Locale.ROOT).hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        // Hosts that contain ':' are put in brackets: "::1" with port 8080 prints as "[::1]:8080".
        return (hostName.indexOf(':') >= 0 ? "[" + hostName + "]" : hostName) + ':' + port;
    }
}
