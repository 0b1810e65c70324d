/*
 * Parses a textual range into inclusive bounds, read from the address bytes as unsigned integers.
 * It also keeps the byte length, 4 for IPv4 and 16 for IPv6, so that contains compares only
 * addresses of the same family. Names are resolved by InetAddress.getByName. A prefix length that
 * is not a number fails with NumberFormatException from Integer.parseInt.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A range of IP addresses, written as one address ("192.0.2.7"), a prefix ("192.0.2.0/24",
 * "2001:db8::/32") or two addresses ("192.0.2.10-192.0.2.20").
 */
public class IpRange {

    private final BigInteger first;
    private final BigInteger last;
    private final int length;

    public IpRange(String range) throws UnknownHostException {
        String s = range.trim();
        // The slash is tested first, so a text holding both a slash and a dash is read as a
        // prefix. A text starting with '/' or '-' gives index 0 and falls through to the
        // single-address branch.
        int slash = s.indexOf('/');
        int dash = s.indexOf('-');
        if (slash > 0) {
            byte[] addr = InetAddress.getByName(s.substring(0, slash).trim()).getAddress();
            int bits = addr.length * 8;
            int prefix = Integer.parseInt(s.substring(slash + 1).trim());
            if (prefix < 0 || prefix > bits) {
                throw new UnknownHostException("Invalid prefix length in the address range " + range);
            }
            BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
            BigInteger base = new BigInteger(1, addr).andNot(hostMask);
            first = base;
            last = base.or(hostMask);
            length = addr.length;
        } else if (dash > 0) {
            byte[] from = InetAddress.getByName(s.substring(0, dash).trim()).getAddress();
            byte[] to = InetAddress.getByName(s.substring(dash + 1).trim()).getAddress();
            // The bounds are taken as written and not reordered. When from is above to, no address
            // meets both comparisons and the range is empty.
            if (from.length != to.length) {
                throw new UnknownHostException("The address range " + range + " mixes IPv4 and IPv6.");
            }
            first = new BigInteger(1, from);
            last = new BigInteger(1, to);
            length = from.length;
        } else {
            byte[] addr = InetAddress.getByName(s).getAddress();
            first = last = new BigInteger(1, addr);
            length = addr.length;
        }
    }

    public boolean contains(InetAddress address) {
        byte[] addr = address.getAddress();
        // An IPv4 address never matches an IPv6 range, and the reverse, even when the numbers
        // would fall in range.
        if (addr.length != length) {
            return false;
        }
        BigInteger value = new BigInteger(1, addr);
        return value.compareTo(first) >= 0 && value.compareTo(last) <= 0;
    }
}
