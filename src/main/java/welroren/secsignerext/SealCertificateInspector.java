/*
 * Declares name and validity lookups for a seal's signing-unit configuration.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SoftSignUnit;

public interface SealCertificateInspector {
    String getCertificateName(SoftSignUnit sealConfig);
    boolean isCertificateValid(SoftSignUnit sealConfig);
}
