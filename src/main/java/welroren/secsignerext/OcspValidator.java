package welroren.secsignerext;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks the OCSP responder named in a certificate (authority information access) for its
 * revocation status. The answer must be signed by the issuer or by an OCSP responder certificate
 * that it carries and the issuer issued.
 */
public class OcspValidator {

	/**
	 * Asks for the revocation status of a certificate.
	 *
	 * @param cert the certificate.
	 * @param issuer the certificate of its issuer.
	 * @return the status (0 good, 1 revoked, 2 unknown) with the responder's certificate and the
	 *         encoded OCSP response.
	 * @throws ServiceException with code 319 if there is no OCSP responder or it gives no usable answer.
	 */
	public RevocationInfo check(X509Cert cert, X509Cert issuer) throws ServiceException {
		final String certName = "SN=" + cert.getSerialNumber() + ", subject=" + cert.getSubject();
		final String url = DsmsService.findOcspUrl(cert.toX509Certificate());
		if (null == url) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: no OCSP responder.");
		}
		try {
			final X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer.toX509Certificate());
			final CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					issuerHolder, cert.getSerialNumber());
			final OCSPReq ocspReq = new OCSPReqBuilder().addRequest(id).build();
			final byte[] encoded = DsmsService.post(url, ocspReq.getEncoded());
			final OCSPResp resp = new OCSPResp(encoded);
			if (OCSPResp.SUCCESSFUL != resp.getStatus()) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP responder "
						+ url + " answered with status " + resp.getStatus() + ".");
			}
			final BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			final X509CertificateHolder[] certs = basic.getCerts();
			final X509CertificateHolder responder = (null != certs && 0 < certs.length) ? certs[0] : issuerHolder;
			if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder))
					|| !DsmsService.isSignedByIssuer(basic, issuer.toX509Certificate())) {
				throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: the signature of the OCSP response of "
						+ url + " is not valid.");
			}
			for (SingleResp single : basic.getResponses()) {
				if (single.getCertID().equals(id)) {
					final Object status = single.getCertStatus();
					if (null == status) {
						return new RevocationInfo(0, null, responder.getEncoded(), encoded);
					}
					if (status instanceof RevokedStatus) {
						return new RevocationInfo(1, ((RevokedStatus) status).getRevocationTime(), responder.getEncoded(), encoded);
					}
					return new RevocationInfo(2, null, responder.getEncoded(), encoded);
				}
			}
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP response has no answer for it.");
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(319, "Revocation status of certificate " + certName + " is unknown: OCSP request to "
					+ url + " failed: " + e, e);
		}
	}
}
