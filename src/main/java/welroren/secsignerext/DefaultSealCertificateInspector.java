/*
 * Implements seal certificate lookups for a signing-unit configuration. The name comes from the
 * stored name field or, when that is empty, from the parsed certificate's subject. Validity is
 * checked against the current time using only the stored validity bounds.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

import welroren.secpki.bo.SoftSignUnit;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.STATELESS, async = false)
public class DefaultSealCertificateInspector implements SealCertificateInspector {

    @Override
    public String getCertificateName(SoftSignUnit sealConfig) {
        if (sealConfig == null) return null;
        
        if (sealConfig.getCertName() != null && !sealConfig.getCertName().isEmpty()) {
            return sealConfig.getCertName();
        }
        
        try {
            // Parsing happens only when there is no non-empty stored name; a parse failure is
            // logged and yields null instead of propagating.
            X509Cert cert = new X509Cert(sealConfig.getCertificate());
            return cert.getSubject().getName();
        } catch (ParseException e) {
            Logger.logError("Could not parse certificate for seal with ID " + sealConfig.getId());
            return null;
        }
    }

    @Override
    public boolean isCertificateValid(SoftSignUnit sealConfig) {
        if (sealConfig == null) return false;
        
        boolean isValid = true;
        
        // A missing bound counts as open, so a config with neither bound is valid. Both
        // comparisons are strict, so the exact boundary instant is invalid.
        if (sealConfig.getValidFrom() != null) {
            isValid = sealConfig.getValidFrom().before(new Date());
            
            if (sealConfig.getValidTo() != null) {
                isValid = isValid && sealConfig.getValidTo().after(new Date());
            }
        } else if (sealConfig.getValidTo() != null) {
            isValid = sealConfig.getValidTo().after(new Date());
        }
        
        return isValid;
    }

}
