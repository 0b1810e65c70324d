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

	/** Whether the signer may download a newer certificate stack from WelroRen's web site. */
	public boolean isCertStackUpdateEnabled() {
		return this.properties.getBoolean("certStackUpdateEnabled", true);
	}

	/** Whether the user is asked before a certificate stack is downloaded. */
	public boolean isAskBeforeCertStackDownload() {
		return this.properties.getBoolean("askBeforeCertStackDownload", true);
	}

	/** Whether a message tells the user where a downloaded certificate stack was saved. */
	public boolean isShowCertStackSavedMessage() {
		return this.properties.getBoolean("showCertStackSavedMessage", true);
	}

	/** Whether a certificate stack can be offered for download at all: only when its addresses are set. */
	public boolean isCertStackAvailable() {
		return this.properties.getBoolean("certStackAvailable", true) && null != getCertStackNameUrl() && null != getCertStackUrl();
	}

	/** The URL of the text naming the newest signed certificate stack; null if none is configured. */
	public String getCertStackNameUrl() {
		return this.properties.getString("certStackNameUrl", null);
	}

	/** The URL of the newest signed certificate stack; null if none is configured. */
	public String getCertStackUrl() {
		return this.properties.getString("certStackUrl", null);
	}

	/** Whether certificates with a pseudonym are accepted for signing. */
	public boolean isCertAllowPseudonym() {
		return this.properties.getBoolean("certAllowPseudonym", false);
	}

	/** Whether certificates with elliptic curve keys are accepted for signing. */
	public boolean isCertAllowECC() {
		return this.properties.getBoolean("certAllowECC", false);
	}

	/** Whether ECDSA signatures may be created. */
	public boolean isEcdsaAllowed() {
		return this.properties.getBoolean("ecdsaAllowed", false);
	}

	/** The name under which the signer's JAR is kept in its resource storage. */
	public String getStorageKey() {
		return this.properties.getString("storageKey", "SecSigner.jar");
	}
}
