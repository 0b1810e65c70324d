package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

/**
 * An archive time-stamp: a time-stamp token over a signature and its validation data (CAdES
 * archive-time-stamp-v3 attribute) or over a hash tree root (evidence record).
 */
public class ArchiveTimeStamp {

	private final TimestampToken token;
	private final int attributeIndex;

	/** Reads a time-stamp token. */
	public ArchiveTimeStamp(InputStream in) throws IOException, ParseException {
		this(new TimestampToken(in.readAllBytes()), -1);
	}

	/** @param attributeIndex the position of its attribute among the signer's unsigned attributes. */
	ArchiveTimeStamp(TimestampToken token, int attributeIndex) {
		this.token = token;
		this.attributeIndex = attributeIndex;
	}

	public TimestampToken getToken() {
		return token;
	}

	public int getAttributeIndex() {
		return attributeIndex;
	}

	public byte[] getEncoded() {
		return token.getSignatureBytes();
	}

	/** The algorithm of the hash the token was issued for. */
	public Asn1AlgorithmIdentifier getDigestAlgorithm() {
		return token.getMessageImprintAlgorithm();
	}

	public HashAlgorithm getHashAlgorithm() throws ParseException {
		return getDigestAlgorithm().createHashAlgorithm();
	}

	public byte[] getMessageImprint() {
		return token.getMessageImprint();
	}

	public Date getGenerationTime() {
		return token.getGenTime();
	}
}
