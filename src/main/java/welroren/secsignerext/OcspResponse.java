package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * A signed OCSP response (RFC 6960), read from its encoding: either a whole OCSPResponse, as a PDF's DSS keeps it, or
 * the BasicOCSPResponse inside one, as CMS revocation data holds it. The encoding is kept as given.
 */
public class OcspResponse {

	/** The status of one certificate in the response, with the id of that certificate. */
	public static final class SingleResponse {
		private final CertId certId;

		SingleResponse(CertId certId) {
			this.certId = certId;
		}

		public CertId getCertId() {
			return certId;
		}
	}

	private final byte[] encoded;
	private final BasicOCSPResp basic;

	/**
	 * @throws ParseException when the bytes are no OCSP response, or a response without a signed answer (status other
	 *           than successful).
	 */
	public OcspResponse(byte[] encoded) throws ParseException {
		this.encoded = encoded.clone();
		this.basic = parse(encoded);
	}

	private static BasicOCSPResp parse(byte[] encoded) throws ParseException {
		OCSPResp response;
		try {
			response = new OCSPResp(encoded);
		} catch (IOException | RuntimeException e) {
			response = null;
		}
		if (null == response) {
			try {
				return new BasicOCSPResp(BasicOCSPResponse.getInstance(encoded));
			} catch (RuntimeException e) {
				throw new ParseException("No OCSP response: " + e.getMessage(), 0);
			}
		}
		if (OCSPResp.SUCCESSFUL != response.getStatus()) {
			throw new ParseException("The OCSP response has the status " + response.getStatus() + " and no answer", 0);
		}
		try {
			Object answer = response.getResponseObject();
			if (!(answer instanceof BasicOCSPResp)) {
				throw new ParseException("The OCSP response holds no basic response", 0);
			}
			return (BasicOCSPResp) answer;
		} catch (OCSPException e) {
			throw new ParseException("Cannot read the OCSP response: " + e.getMessage(), 0);
		}
	}

	/** When the responder signed the response. */
	public Date getProducedAt() {
		return basic.getProducedAt();
	}

	/** One entry per certificate the response answers for, in the response's order. */
	public SingleResponse[] getSingleResponses() {
		SingleResp[] responses = basic.getResponses();
		SingleResponse[] result = new SingleResponse[responses.length];
		for (int i = 0; i < responses.length; i++) {
			CertificateID id = responses[i].getCertID();
			result[i] = new SingleResponse(new CertId(id.getHashAlgOID().getId(), id.getIssuerNameHash(), id.getIssuerKeyHash(),
					id.getSerialNumber()));
		}
		return result;
	}

	/** The encoding the response was read from. */
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
