package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Reads the certificates of soft sign units (seals).
 */
@ServiceComponent (type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class CertificateService
{
    /**
     * The subject distinguished name of the seal's X.509 certificate.
     *
     * @throws RestException 500 if the seal has no certificate or it cannot be parsed
     */
    public String getSubject(SoftSignUnit seal) throws RestException
    {
        if (seal.getCertificate() == null) {
            throw new RestException("Soft sign unit " + seal.getId() + " has no certificate", 500);
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(seal.getCertificate()));
            return cert.getSubjectX500Principal().getName();
        } catch (CertificateException e) {
            throw new RestException("Cannot parse the certificate of soft sign unit " + seal.getId(), 500, e);
        }
    }
}
