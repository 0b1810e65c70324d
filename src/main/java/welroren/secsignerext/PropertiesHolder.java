package welroren.secsignerext;

import java.sql.Connection;

/**
 * Settings of the SMTP gateway that depend on what the organisation may use.
 */
final class PropertiesHolder {

	private PropertiesHolder() {
	}

	/**
	 * Whether the organisation may forward signed mails to its own relay ("sendto"); a licence
	 * feature.
	 */
	static boolean isSendtoEnabled(Long orgId, Connection connection) {
		return RequestContext.current().getFeatures().isSendtoEnabled();
	}
}
