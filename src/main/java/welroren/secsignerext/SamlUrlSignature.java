/*
 * Creates and checks HTTP-Redirect binding signatures over the URL parameters. The signed text is
 * SAMLRequest or SAMLResponse, then an optional RelayState, then SigAlg, joined as a query string,
 * digested with HashUtils and signed with RSA-PSS. Exactly one of request or response must be
 * given. Parameter values are concatenated as passed, so callers must supply them already
 * URL-encoded for both directions to produce the same string. Verification accepts only the
 * sha256-rsa-MGF1 SigAlg and tries each certificate in list order until one succeeds.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

/**
 * Signs and verifies the URL parameters of SAML requests and responses
 * sent per HTTP redirect.
 */
public class SamlUrlSignature {

   public static String signRedirectUrl(String samlRequestDeflated, String samlResponseDeflated, String relayState, PrivateKeyParams sha256RsaPrivateKeyParams)
         throws ServiceAccessException{

      // Only PrivateKeyHolder keys are supported; any other type is refused before the query
      // string is built.
      if(sha256RsaPrivateKeyParams instanceof PrivateKeyHolder == false){
         throw new UnsupportedOperationException("SAML URL parameter signature is currently only implemented for RSA, but the supplied private key is of type "+
               sha256RsaPrivateKeyParams.getClass().getCanonicalName());
      }

      // SigAlg is URL-encoded once here and appears encoded both in the signed text and in the
      // returned string.
      String escSigAlg = StringUtil.urlEncode("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
      String queryString = null;

      if(samlRequestDeflated != null &&
          samlResponseDeflated != null){
         throw new ServiceAccessException("SAML request and response is both set. Only one is allowed.");
      }
      else if(samlRequestDeflated != null){
         queryString = "SAMLRequest="+samlRequestDeflated;
      }
      else if(samlResponseDeflated != null){
         queryString = "SAMLResponse="+samlResponseDeflated;
      }
      else{
         throw new ServiceAccessException("SAML request and response is null. One of it must be set");
      }
      if(relayState != null){
          // The order request/response, RelayState, SigAlg must match the order
          // verifyRedirectSignature rebuilds, or the signatures will not match.
          queryString += "&"+"RelayState="+relayState;
      }

      String signaturePart1 = queryString + "&" + "SigAlg="+escSigAlg;

      // Sign SHA256 and write to encoded string as base64
      PrivateKeyHolder rsaPrivateKey = (PrivateKeyHolder)sha256RsaPrivateKeyParams;

      String base64SignedDigest;
      String escSignature;

      HashAlgorithm hash = new HashUtils();

      byte[] data = signaturePart1.getBytes(StandardCharsets.UTF_8);
      hash.update(data);
      byte[] computedDigest = hash.digest();

      try {
          // A fresh random salt of the hash's salt length is drawn on each call, so signing the
          // same text twice gives different signatures.
          byte[] salt = new byte[hash.getSaltLength()];
          SecureRandom rn = new SecureRandom();
          rn.nextBytes(salt);
          // PSS encoding of the digest
          byte[] padded = DigestEncoder.encodePss(computedDigest, hash, rsaPrivateKey.getModulus().bitLength() / 8, salt);
          // the signature is brought to the byte length of the modulus
          byte[] rsaSignature = rsaPrivateKey.sign(padded);
          byte[] signature = ArrayUtils.copyOfLength(rsaSignature, rsaPrivateKey.getModulus().bitLength() / 8);
          // A 256-byte signature becomes 344 Base64 characters. Base64 can contain '+', '/' and
          // '=', hence the URL encoding that follows.
          base64SignedDigest = Base64Util.encode(signature);
          escSignature = StringUtil.urlEncode(base64SignedDigest);
      } catch (Exception e) {
          throw new ServiceAccessException(
                  "Could not sign the SAML URL params: " + e.getMessage(), e);
      }

      StringBuilder signedSamlRequestBuilder = new StringBuilder();
      signedSamlRequestBuilder.append(signaturePart1);

      signedSamlRequestBuilder.append("&").append("Signature=").append(escSignature);

      return signedSamlRequestBuilder.toString();
   }

   /**
    * SigAlg enters the rebuilt text exactly as received, still encoded, and is decoded only to
    * choose the algorithm, case-insensitively. The signature is URL-decoded before its Base64 is
    * decoded. An unknown algorithm throws instead of returning false.
    */
   public static boolean verifyRedirectSignature(String encodedDeflatedSamlRequest, String encodedDeflatedSamlResponse, String relayState, String samlRequestSigAlg, String samlRequestSig, List<X509Cert> signerCerts)
           throws ServiceAccessException
   {
      String queryString = null;
      if(encodedDeflatedSamlRequest != null &&
              encodedDeflatedSamlResponse != null){
         throw new ServiceAccessException("SAML request and response is both set. Only one is allowed.");
      }
      else if(encodedDeflatedSamlRequest != null){
         queryString = "SAMLRequest="+encodedDeflatedSamlRequest;
      }
      else if(encodedDeflatedSamlResponse != null){
         queryString = "SAMLResponse="+encodedDeflatedSamlResponse;
      }
      else{
         throw new ServiceAccessException("SAML request and response is null. One of it must be set");
      }
      if(relayState != null){
         queryString += "&"+"RelayState="+relayState;
      }

      String encSigAlg = samlRequestSigAlg;
      queryString += "&"+"SigAlg="+encSigAlg;

      if(StringUtil.urlDecodeWithCharset(encSigAlg, StandardCharsets.UTF_8).equalsIgnoreCase("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1")) {

         byte[] data = queryString.getBytes(StandardCharsets.UTF_8);

         HashAlgorithm hash = new HashUtils();
         hash.update(data);
         byte[] computedDigest = hash.digest();

         String escapedBase64EncodedSignature = samlRequestSig;

         byte[] base64DecodedSignature;

         base64DecodedSignature = Base64Util
                 .decode(StringUtil.urlDecodeWithCharset(escapedBase64EncodedSignature, StandardCharsets.UTF_8));

         int saltLength = hash.getSaltLength();

         // With an empty certificate list the loop never runs, so the result stays false.
         boolean verificationSuccessful = false;
         if(signerCerts.size()>1){
            Logger.logInfo("There are "+signerCerts.size()+" signer certs to verify the signature of the SAML URL Parameters.");
         }
         for (int i = 0; i < signerCerts.size(); i++) {

            X509Cert signerCert = signerCerts.get(i);
            int digestLength = hash.getDigestLength();
            // The public key is rebuilt from the certificate's modulus and exponent, both read as
            // unsigned big-endian numbers.
            RsaPublicKey rsaPublicKey = new RsaPublicKey(new BigInteger(1, signerCert.getModulusBytes()), new BigInteger(1, signerCert.getExponentBytes()));

            verificationSuccessful = RsaSignatureVerifier
                    .verify(base64DecodedSignature, computedDigest, saltLength, digestLength, rsaPublicKey);

            // The first matching certificate ends the loop, so the certificates after it are not
            // tried.
            if (verificationSuccessful) {
               Logger.logInfo("Successfully verified the SAML URL Params with Cert " + i + ": " + signerCert.getSubject() + " ValidNotBefore: " +
                               signerCert.getNotBefore() + " ValidNotAfter: " + signerCert.getNotAfter());
               break;
            }
            else{
               Logger.logInfo("Could not verified the SAML URL Params with Cert " + i + ": " + signerCert.getSubject() + " ValidNotBefore: " +
                       signerCert.getNotBefore() + " ValidNotAfter: " + signerCert.getNotAfter());
            }
         }
         return verificationSuccessful;
      }
      else {
         throw new UnsupportedOperationException("SAML URL parameter signature verification is currently only implemented for RSASSA-PSS with SHA256 but the SigAlg is "+
                 StringUtil.urlDecodeWithCharset(encSigAlg, StandardCharsets.UTF_8));
      }
   }
}
