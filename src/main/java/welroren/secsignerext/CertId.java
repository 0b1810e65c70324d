package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

/**
 * The identifier of a certificate in an OCSP request or response (RFC 6960, 4.1.1): the hash algorithm, the hashes of
 * the issuer's name and key, and the serial number. Two ids are equal when all four agree, so it serves as the key of
 * the OCSP responses kept per certificate.
 */
public final class CertId {
	private final String hashAlgorithmOid;
	private final byte[] issuerNameHash;
	private final byte[] issuerKeyHash;
	private final BigInteger serialNumber;

	public CertId(String hashAlgorithmOid, byte[] issuerNameHash, byte[] issuerKeyHash, BigInteger serialNumber) {
		this.hashAlgorithmOid = hashAlgorithmOid;
		this.issuerNameHash = issuerNameHash.clone();
		this.issuerKeyHash = issuerKeyHash.clone();
		this.serialNumber = serialNumber;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CertId)) {
			return false;
		}
		CertId id = (CertId) other;
		return hashAlgorithmOid.equals(id.hashAlgorithmOid) && serialNumber.equals(id.serialNumber)
				&& Arrays.equals(issuerNameHash, id.issuerNameHash) && Arrays.equals(issuerKeyHash, id.issuerKeyHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hashAlgorithmOid, serialNumber, Arrays.hashCode(issuerNameHash), Arrays.hashCode(issuerKeyHash));
	}

	@Override
	public String toString() {
		return "CertId[SN=" + serialNumber + ", hash " + hashAlgorithmOid + "]";
	}
}
