package welroren.secsignerext;

import welroren.common.PropertyUtil;

/**
 * The settings of the desktop signer read from its configuration file: the heights of the items of
 * the step menu and the update check. The property names are the getter names without "get" or "is".
 */
public class MenuLayoutMetrics {

	private final PropertyUtil properties;

	public MenuLayoutMetrics(PropertyUtil properties) {
		this.properties = null == properties ? new PropertyUtil() : properties;
	}

	/** Height of the menu's head item (the verifier's name). */
	public int getVersion1Height() {
		return this.properties.getInt("version1Height", 58);
	}

	/** Height of menu step 1. */
	public int getVersion2Height() {
		return this.properties.getInt("version2Height", 42);
	}

	/** Height of menu step 2. */
	public int getVersion3Height() {
		return this.properties.getInt("version3Height", 42);
	}

	/** Height of menu step 3. */
	public int getVersion4Height() {
		return this.properties.getInt("version4Height", 42);
	}

	/** Whether the signer looks for a newer version at start. */
	public boolean isUpdateCheckEnabled() {
		return this.properties.getBoolean("updateCheckEnabled", true);
	}

	/** Whether HTTP requests use the JDK's URLConnection instead of the project's client. */
	public boolean isUseJdkUrlConnection() {
		return this.properties.getBoolean("useJdkUrlConnection", false);
	}

	/** The URL of the JSON list of downloadable versions; null if none is configured. */
	public String getDownloadsUrl() {
		return this.properties.getString("downloadsUrl", null);
	}
}
