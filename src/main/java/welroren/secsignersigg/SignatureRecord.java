package welroren.secsignersigg;

import java.security.cert.X509Certificate;

/**
 * A key the signer offers for signing: its alias and certificate.
 */
public record SignatureRecord(String alias, X509Certificate certificate) {
}
