package welroren.secsignerext;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Releases of the server that have a changelog entry. The running release reads its version and
 * date from VersionInfo.
 */
public enum Release {

	CURRENT;

	/** The release this server runs. */
	public static Release current() {
		return CURRENT;
	}

	public String getVersion() {
		return VersionInfo.getVersion();
	}

	public LocalDate getReleaseDate() {
		return VersionInfo.releaseDate.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
	}
}
