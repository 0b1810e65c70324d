/*
 * Parses DER bytes into a BouncyCastle X509AttributeCertificateHolder. The issuer, serial number,
 * expiry and the serial number of the holder's public-key certificate are all read from that
 * holder. Any parse failure, including a runtime one, leaves the constructor as a ParseException.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * An X.509 attribute certificate (RFC 5755), e.g. one certifying a role of a signer.
 */
public class AttributeCertificate extends AbstractCertificate {

	private final X509AttributeCertificateHolder holder;

	public AttributeCertificate(byte[] encoded) throws ParseException {
		try {
			holder = new X509AttributeCertificateHolder(encoded);
		} catch (IOException | RuntimeException e) {
			throw new ParseException("Cannot parse the attribute certificate: " + e.getMessage(), 0);
		}
	}

	@Override
	public byte[] getEncoded() {
		try {
			return holder.getEncoded();
		} catch (IOException e) {
			// The bytes were parsed successfully in the constructor, so a failure here is reported
			// as an unchecked state error.
			throw new IllegalStateException("Cannot encode a parsed attribute certificate", e);
		}
	}

	@Override
	public DistinguishedName getIssuer() {
		X500Name[] names = holder.getIssuer().getNames();
		// An issuer with no general names gives an empty DistinguishedName; with several names,
		// only the first is used.
		return names.length == 0 ? new DistinguishedName() : new DistinguishedName(names[0]);
	}

	@Override
	public BigInteger getSerialNumber() {
		return holder.getSerialNumber();
	}

	@Override
	public Date getNotAfter() {
		return holder.getNotAfter();
	}

	/** The serial number of the public-key certificate the attributes are certified for. */
	public BigInteger getHolderSerialNumber() {
		return holder.getHolder().getSerialNumber();
	}
}
