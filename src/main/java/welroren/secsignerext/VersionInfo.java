package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The version of this server and the date it was released.
 */
public final class VersionInfo {

	/** The version when the classes run from a build without a jar manifest: the project version. */
	private static final String BUILD_VERSION = "1.0-SNAPSHOT";

	/** The release date of this version, midnight UTC. */
	public static final Date releaseDate;

	static {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2026, 11, 17);
		releaseDate = c.getTime();
	}

	private VersionInfo() {
	}

	/** The version from the jar manifest, else the project version. */
	public static String getVersion() {
		String v = VersionInfo.class.getPackage().getImplementationVersion();
		return null == v ? BUILD_VERSION : v;
	}
}
