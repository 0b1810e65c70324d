package welroren.secsignerext;

import java.util.Date;

/**
 * What a revocation source (an OCSP response or a CRL) says about one certificate: the status (0 good, 1 revoked,
 * other values unknown), the revocation date of a revoked certificate, the certificate the evidence came with (the OCSP
 * responder's or the CRL issuer's) and the encoded evidence itself, as it goes into a PDF's DSS or CMS revocation data.
 */
public class RevocationInfo {
	private final int status;
	private final Date revocationDate;
	private final byte[] certBytes;
	private final byte[] encoded;

	/**
	 * @param status         0 good, 1 revoked, other values unknown
	 * @param revocationDate when the certificate was revoked, null unless revoked
	 * @param certBytes      the DER encoding of the certificate of the revocation source, may be null
	 * @param encoded        the encoded OCSP response or CRL
	 */
	public RevocationInfo(int status, Date revocationDate, byte[] certBytes, byte[] encoded) {
		this.status = status;
		this.revocationDate = null == revocationDate ? null : new Date(revocationDate.getTime());
		this.certBytes = null == certBytes ? null : certBytes.clone();
		this.encoded = encoded.clone();
	}

	public int getStatus() {
		return status;
	}

	public Date getRevocationDate() {
		return null == revocationDate ? null : new Date(revocationDate.getTime());
	}

	public byte[] getCertBytes() {
		return null == certBytes ? null : certBytes.clone();
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
