/*
 * Answers the IpBlocker's list questions by scanning the ranges one by one, so each check costs
 * time in proportion to the number of ranges.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.util.List;

/**
 * The address ranges the {@link IpBlocker} always lets through and those it always blocks.
 */
public class IpRangeLists {

    private final List<IpRange> allowRanges;
    private final List<IpRange> blockRanges;

    /**
     * The lists are kept as given, not copied. Both must be non-null, because each method calls
     * them directly.
     */
    public IpRangeLists(List<IpRange> allowRanges, List<IpRange> blockRanges) {
        this.allowRanges = allowRanges;
        this.blockRanges = blockRanges;
    }

    public boolean hasAllowRanges() {
        return !allowRanges.isEmpty();
    }

    public boolean isAllowed(InetAddress address) {
        return allowRanges.stream().anyMatch(r -> r.contains(address));
    }

    public boolean isBlocked(InetAddress address) {
        return blockRanges.stream().anyMatch(r -> r.contains(address));
    }
}
