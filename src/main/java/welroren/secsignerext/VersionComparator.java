package welroren.secsignerext;

import java.util.Comparator;

/**
 * Orders version numbers like "3.10.2" by their dot-separated parts, numerically where both parts
 * are numbers and as text otherwise; a missing part counts as 0.
 */
public class VersionComparator implements Comparator<String> {

	@Override
	public int compare(String v1, String v2) {
		final String[] p1 = v1.trim().split("\\.");
		final String[] p2 = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			final String a = i < p1.length ? p1[i] : "0";
			final String b = i < p2.length ? p2[i] : "0";
			int c;
			if (a.matches("\\d+") && b.matches("\\d+")) {
				c = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
			} else {
				c = a.compareTo(b);
			}
			if (0 != c) {
				return c;
			}
		}
		return 0;
	}
}
