package welroren.secsignerext;

import java.math.BigInteger;
import java.util.Random;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * Makes and checks ECDSA signatures of hashes on one curve.
 */
public class EcdsaSigner {

	private final EcCurveParams curve;

	public EcdsaSigner(EcCurveParams curve) {
		this.curve = curve;
	}

	private ECDomainParameters domain() {
		return new ECDomainParameters(EcdhAgreement.bcCurve(curve), curve.getBasePoint().toBcPoint(), curve.getOrder(), curve.getCofactor());
	}

	/** Signs the hash with the private scalar. */
	public EccSignatureValue sign(BigInteger privateKey, byte[] hash, Random random) {
		ECDSASigner signer = new ECDSASigner();
		signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(privateKey, domain()), AppConfig.toSecureRandom(random)));
		BigInteger[] rs = signer.generateSignature(hash);
		return new EccSignatureValue(rs[0], rs[1]);
	}

	/** Checks a signature given as SEQUENCE { r, s } over the hash against the public point. */
	public boolean verify(Asn1Sequence signature, byte[] hash, EcdhAgreement publicKey) {
		if (signature.size() != 2 || !(signature.get(0) instanceof Asn1Int) || !(signature.get(1) instanceof Asn1Int)) return false;
		ECDSASigner verifier = new ECDSASigner();
		verifier.init(false, new ECPublicKeyParameters(publicKey.toBcPoint(), domain()));
		return verifier.verifySignature(hash, ((Asn1Int) signature.get(0)).getValue(), ((Asn1Int) signature.get(1)).getValue());
	}
}
