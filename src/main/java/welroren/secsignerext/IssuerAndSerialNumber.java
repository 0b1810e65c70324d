package welroren.secsignerext;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Names a certificate by its issuer and serial number (CMS signer identifier).
 */
public class IssuerAndSerialNumber extends AsnObject {

	private final DistinguishedName issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumber(DistinguishedName issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	/** Whether the certificate is the one named. */
	public boolean matches(AbstractCertificate cert) {
		return serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuer());
	}

	@Override
	public ASN1Encodable toAsn1() {
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(issuer.toX500Name(), serialNumber);
	}
}
