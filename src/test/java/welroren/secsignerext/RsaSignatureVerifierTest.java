/*
 * Signs one message with the JDK in PKCS#1 v1.5 and in PSS form. It then checks
 * RsaSignatureVerifier.verify with the SHA-256 digest computed here and with a digest of another
 * message.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

/** Signatures the JDK makes, checked over their precomputed digest. */
class RsaSignatureVerifierTest {

    @Test
    void pkcs1AndPssSignaturesVerifyOnlyForTheirDigest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        // The verifier takes the project's RsaPublicKey, rebuilt from the JDK key's modulus and
        // exponent.
        RsaPublicKey key = new RsaPublicKey(pub.getModulus(), pub.getPublicExponent());
        byte[] message = "SAMLRequest=abc&SigAlg=x".getBytes(StandardCharsets.UTF_8);
        // The digest, not the message, goes to the verifier.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);
        byte[] otherDigest = MessageDigest.getInstance("SHA-256").digest("other".getBytes(StandardCharsets.UTF_8));

        Signature pkcs1 = Signature.getInstance("SHA256withRSA");
        pkcs1.initSign(pair.getPrivate());
        pkcs1.update(message);
        byte[] pkcs1Signature = pkcs1.sign();
        // The PKCS#1 calls pass 0 and the algorithm a new HashUtils reports.
        OidRegistry sha256 = new HashUtils().getAlgorithm();
        assertTrue(RsaSignatureVerifier.verify(pkcs1Signature, digest, 0, sha256, key));
        assertFalse(RsaSignatureVerifier.verify(pkcs1Signature, otherDigest, 0, sha256, key));

        Signature pss = Signature.getInstance("RSASSA-PSS");
        // Salt length 32 and trailer field 1. The PSS calls below pass 32 twice, which matches
        // this salt length and the 32-byte SHA-256 digest.
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(pair.getPrivate());
        pss.update(message);
        byte[] pssSignature = pss.sign();
        assertTrue(RsaSignatureVerifier.verify(pssSignature, digest, 32, 32, key));
        assertFalse(RsaSignatureVerifier.verify(pssSignature, otherDigest, 32, 32, key));
        // The PKCS#1 signature fails under the PSS arguments even for the right digest.
        assertFalse(RsaSignatureVerifier.verify(pkcs1Signature, digest, 32, 32, key));
    }
}
