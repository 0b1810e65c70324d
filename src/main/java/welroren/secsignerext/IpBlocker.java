/*
 * Decides for each connection, through the static check, whether a client address is refused with
 * BlockedIpException. The blocker in force is one immutable instance in a volatile static field:
 * configure puts a new one in place, disable clears it, and check reads it once. Each instance
 * counts connections per address in a concurrent map of Usage records. cleanup drops records that
 * are idle and not blocked, and getCleanupPeriodMs supplies the period set for it.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Refuses connections of blocked addresses before the web server handles them: addresses of the
 * block list, addresses outside the allow list (when so configured), and addresses that open more
 * connections within the time window than allowed, for the block time. Disabled until configured.
 */
public class IpBlocker {

    /**
     * Replaced as a whole rather than modified, so a reader sees either the old settings or the
     * new ones. A reconfiguration starts with empty usage counts.
     */
    private static volatile IpBlocker blocker;

    private final BlockerSettings settings;
    private final IpRangeLists ranges;
    private final boolean alwaysAllowLocal;
    private final boolean blockNotAllowed;
    /**
     * Keyed by address. An entry is created at the first counted connection and removed only by
     * cleanup.
     */
    private final Map<InetAddress, Usage> usage = new ConcurrentHashMap<>();

    /** Connection counts of one address. */
    private static final class Usage {
        long windowStart;
        long count;
        long blockedUntil;
        long lastSeen;
    }

    private IpBlocker(BlockerSettings settings, IpRangeLists ranges, boolean alwaysAllowLocal, boolean blockNotAllowed) {
        this.settings = settings;
        this.ranges = ranges;
        this.alwaysAllowLocal = alwaysAllowLocal;
        this.blockNotAllowed = blockNotAllowed;
    }

    public static void configure(BlockerSettings settings, IpRangeLists ranges, Boolean alwaysAllowLocal, Boolean blockNotAllowed) {
        blocker = new IpBlocker(settings, ranges, ObjectUtils.isTrue(alwaysAllowLocal), ObjectUtils.isTrue(blockNotAllowed));
    }

    public static void disable() {
        blocker = null;
    }

    /** The configured blocker; null while blocking is disabled. */
    public static IpBlocker getBlocker() {
        return blocker;
    }

    public static void check(InetAddress address) throws BlockedIpException {
        // Read once into a local, so a disable() between the null test and the call cannot cause a
        // NullPointerException.
        IpBlocker current = blocker;
        if (current != null && address != null) {
            current.checkAddress(address);
        }
    }

    private void checkAddress(InetAddress address) throws BlockedIpException {
        // Order matters here: local addresses and then the allow list win over the block list, so
        // an address on both lists passes.
        if (alwaysAllowLocal && (address.isLoopbackAddress() || address.isSiteLocalAddress())) {
            return;
        }
        if (ranges.isAllowed(address)) {
            return;
        }
        if (ranges.isBlocked(address)) {
            throw new BlockedIpException("The address " + address.getHostAddress() + " is on the block list.");
        }
        // With no allow ranges at all, blockNotAllowed has no effect, so an empty allow list does
        // not refuse every address.
        if (blockNotAllowed && ranges.hasAllowRanges()) {
            throw new BlockedIpException("The address " + address.getHostAddress() + " is not on the allow list.");
        }
        long now = System.currentTimeMillis();
        Usage u = usage.computeIfAbsent(address, a -> new Usage());
        // Locking the record of one address keeps the window reset, the increment and the block
        // decision atomic for its concurrent connections. Other addresses do not wait.
        synchronized (u) {
            u.lastSeen = now;
            // Connections refused while the address is blocked are not counted, so the block ends
            // blockTimeMs after it began.
            if (now < u.blockedUntil) {
                throw new BlockedIpException("The address " + address.getHostAddress() + " is blocked for too many requests.");
            }
            // A fixed window starts at the first connection after the previous window expired.
            // Example: with timeWindowMs 1000 and maxRequests 5, the sixth connection within a
            // second of the first starts a block.
            if (now - u.windowStart > settings.timeWindowMs) {
                u.windowStart = now;
                u.count = 0;
            }
            if (++u.count > settings.maxRequests) {
                u.blockedUntil = now + settings.blockTimeMs;
                Logger.logWarning("Blocking the address " + address.getHostAddress() + " for " + settings.blockTimeMs
                        + " ms after " + u.count + " requests within " + settings.timeWindowMs + " ms.");
                throw new BlockedIpException("The address " + address.getHostAddress() + " is blocked for too many requests.");
            }
        }
    }

    /** Forgets the addresses inactive for longer than the expiry time and not blocked. */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Blocked records are kept until their block ends, even when idle, so forgetting an
        // address cannot lift its block early.
        usage.entrySet().removeIf(e -> now - e.getValue().lastSeen > settings.inactiveExpiryMs && now >= e.getValue().blockedUntil);
    }

    public long getCleanupPeriodMs() {
        return settings.cleanupPeriodMs;
    }
}
