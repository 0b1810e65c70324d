package welroren.secsignersigg;

import java.security.cert.X509Certificate;

/**
 * Told the signer certificate read from a smart card that was inserted.
 */
public interface SmartCardInsertionCertListener {

	public void certificateInserted(String tokenId, X509Certificate certificate);
}
