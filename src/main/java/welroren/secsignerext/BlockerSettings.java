package welroren.secsignerext;

/**
 * Limits of the {@link IpBlocker}: an address sending more than maxRequests connections within
 * timeWindowMs is blocked for blockTimeMs; addresses quiet for inactiveExpiryMs are forgotten by
 * the cleanup, which runs every cleanupPeriodMs.
 */
public class BlockerSettings {

    final long timeWindowMs;
    final long maxRequests;
    final long blockTimeMs;
    final long inactiveExpiryMs;
    final long cleanupPeriodMs;

    public BlockerSettings(Long timeWindowMs, Long maxRequests, Long blockTimeMs, Long inactiveExpiryMs, Long cleanupPeriodMs) {
        this.timeWindowMs = valueOr(timeWindowMs, 60000L);
        this.maxRequests = valueOr(maxRequests, 600L);
        this.blockTimeMs = valueOr(blockTimeMs, 300000L);
        this.inactiveExpiryMs = valueOr(inactiveExpiryMs, 3600000L);
        this.cleanupPeriodMs = valueOr(cleanupPeriodMs, 600000L);
    }

    private static long valueOr(Long value, long fallback) {
        return value == null || value.longValue() <= 0 ? fallback : value.longValue();
    }
}
