package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * An RFC 3161 time-stamp token: the signed statement of a time-stamp authority that a hash
 * existed at a time.
 */
public class TimestampToken {

	private final TimeStampToken token;

	/** Parses the DER encoding of a token (a CMS SignedData). */
	public TimestampToken(byte[] encoded) throws ParseException {
		try {
			this.token = new TimeStampToken(new CMSSignedData(encoded));
		} catch (CMSException | TSPException | IOException | RuntimeException e) {
			throw new ParseException("Not a time-stamp token: " + e.getMessage(), 0);
		}
	}

	TimestampToken(TimeStampToken token) {
		this.token = token;
	}

	/** The time the token states. */
	public Date getGenTime() {
		return token.getTimeStampInfo().getGenTime();
	}

	/** The serial number the authority gave the token. */
	public BigInteger getSerial() {
		return token.getTimeStampInfo().getSerialNumber();
	}

	/** The object identifier of the policy the token was issued under. */
	public String getPolicyOid() {
		return token.getTimeStampInfo().getPolicy().getId();
	}

	/** The hash the token was issued for. */
	public byte[] getMessageImprint() {
		return token.getTimeStampInfo().getMessageImprintDigest();
	}

	/** The algorithm of the hash the token was issued for. */
	public Asn1AlgorithmIdentifier getMessageImprintAlgorithm() {
		return Asn1AlgorithmIdentifier.fromAsn1(token.getTimeStampInfo().getHashAlgorithm());
	}

	/** The ATSHashIndexV3 among the unsigned attributes of the token's signer, or null. */
	public AtsHashIndex getAtsHashIndex() throws ParseException {
		org.bouncycastle.asn1.cms.AttributeTable attrs = token.getUnsignedAttributes();
		org.bouncycastle.asn1.cms.Attribute a = null == attrs ? null
				: attrs.get(OidRegistry.fromBytes(OidRegistry.ATS_HASH_INDEX_V3).toAsn1());
		return null == a ? null : AtsHashIndex.fromAsn1(a.getAttrValues().getObjectAt(0));
	}

	/** The certificate of the authority, from the certificates the token carries, or null. */
	public X509Cert getSignerCertificate() throws ParseException {
		@SuppressWarnings("unchecked")
		java.util.Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
		try {
			return certs.isEmpty() ? null : new X509Cert(certs.iterator().next().getEncoded());
		} catch (IOException e) {
			throw new ParseException("Cannot encode the certificate of the time-stamp token: " + e.getMessage(), 0);
		}
	}

	/** Whether the token is signed with the key of the certificate. */
	public boolean verifySignature(X509Cert tsaCert) {
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(tsaCert.getEncoded())));
			return true;
		} catch (Exception e) {
			Logger.logWarning("The time-stamp token " + getSerial() + " does not verify: " + e.getMessage());
			return false;
		}
	}

	/** The DER encoding of the token. */
	public byte[] getSignatureBytes() {
		try {
			return token.getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode the time-stamp token", e);
		}
	}

	/**
	 * Checks that the token is signed by the given authority certificate and states the hash of
	 * the data made with the algorithm.
	 */
	public boolean verify(byte[] data, HashAlgorithm alg, X509Cert tsaCert) {
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(tsaCert.getEncoded())));
		} catch (Exception e) {
			Logger.logWarning("The time-stamp token " + getSerial() + " does not verify: " + e.getMessage());
			return false;
		}
		return token.getTimeStampInfo().getMessageImprintAlgOID().getId().equals(alg.getOid().getOid())
				&& java.util.Arrays.equals(getMessageImprint(), DigestEncoder.encode(data, alg));
	}
}
