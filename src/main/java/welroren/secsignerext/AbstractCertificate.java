package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * A certificate as the signing code sees it: its encoding, its issuer, serial number and expiry.
 */
public abstract class AbstractCertificate {

	/** The DER encoding. */
	public abstract byte[] getEncoded();

	public abstract DistinguishedName getIssuer();

	public abstract BigInteger getSerialNumber();

	public abstract Date getNotAfter();

	/** The DER encoding. */
	public byte[] encode() {
		return getEncoded();
	}

	/** The extensions with the identifier (of a public-key or an attribute certificate), or null. */
	public Extension[] getExtensions(OidRegistry oid) {
		ASN1Sequence tbs = ASN1Sequence.getInstance(ASN1Sequence.getInstance(getEncoded()).getObjectAt(0));
		Extensions all = tbs.getObjectAt(0) instanceof ASN1Integer && tbs.size() > 4 && tbs.getObjectAt(4) instanceof ASN1Integer
				? AttributeCertificateInfo.getInstance(tbs).getExtensions()
				: TBSCertificate.getInstance(tbs).getExtensions();
		org.bouncycastle.asn1.x509.Extension e = null == all ? null : all.getExtension(oid.toAsn1());
		return null == e ? null : new Extension[] { Extension.of(e) };
	}

	/** The callers' other name for getExtensions. */
	public Extension[] findExtensions(OidRegistry oid) {
		return getExtensions(oid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AbstractCertificate && java.util.Arrays.equals(getEncoded(), ((AbstractCertificate) o).getEncoded());
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(getEncoded());
	}
}
