package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.text.ParseException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Encrypts an XML text for the holder of a certificate as W3C XML Encryption (xenc:EncryptedData).
 * The text is encrypted with a fresh AES-256-GCM key (cipher value = IV, cipher text and tag);
 * the key is encrypted with the RSA key of the certificate (RSA-OAEP with SHA-256) and carried as
 * xenc:EncryptedKey in the ds:KeyInfo of the data. The text is a whole XML document, so the data
 * is marked with the MIME type text/xml rather than as an element.
 */
public class XmlEncryptor {

	public static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
	public static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	public static final String AES256_GCM = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
	public static final String RSA_OAEP_MGF1P = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
	public static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_BITS = 128;

	private final XmlElement encryptedData;

	/**
	 * @param xml                the XML text to encrypt
	 * @param recipient          certificate of the recipient; its RSA key encrypts the data key
	 * @param dsPrefix           prefix of the XML signature namespace
	 * @param xencPrefix         prefix of the XML encryption namespace
	 * @param includeCertificate whether the certificate is added to the key info of the encrypted key
	 * @param context            the request context; its secure random source makes key and IV
	 */
	public XmlEncryptor(String xml, X509Cert recipient, String dsPrefix, String xencPrefix, boolean includeCertificate,
			RequestContext context) throws CryptoException, IOException, ParseException {
		if (xml == null) {
			throw new ParseException("No XML data to encrypt", 0);
		}
		PublicKey publicKey = recipient.getPublicKey();
		if (!"RSA".equals(publicKey.getAlgorithm())) {
			throw new CryptoException("Cannot encrypt XML data for a " + publicKey.getAlgorithm() + " key, an RSA key is required");
		}
		SecureRandom random = RequestContext.getSecureRandom();
		if (random == null) {
			random = new SecureRandom();
		}

		byte[] cipherValue;
		byte[] encryptedKey;
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(256, random);
			SecretKey dataKey = keyGenerator.generateKey();

			byte[] iv = new byte[GCM_IV_LENGTH];
			random.nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
			byte[] encrypted = aes.doFinal(xml.getBytes(StandardCharsets.UTF_8));
			cipherValue = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, cipherValue, 0, iv.length);
			System.arraycopy(encrypted, 0, cipherValue, iv.length, encrypted.length);

			Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
			rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
					PSource.PSpecified.DEFAULT), random);
			encryptedKey = rsa.doFinal(dataKey.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Cannot encrypt the XML data: " + e.getMessage(), e);
		}

		encryptedData = new XmlElement(xencPrefix, "EncryptedData");
		encryptedData.declareNamespace(xencPrefix, XENC_NS);
		encryptedData.declareNamespace(dsPrefix, DS_NS);
		encryptedData.setAttribute("MimeType", "text/xml");
		encryptedData.addChild(encryptionMethod(xencPrefix, AES256_GCM));

		XmlElement keyInfo = new XmlElement(dsPrefix, "KeyInfo");
		XmlElement encKey = new XmlElement(xencPrefix, "EncryptedKey");
		XmlElement keyMethod = encryptionMethod(xencPrefix, RSA_OAEP_MGF1P);
		XmlElement digestMethod = new XmlElement(dsPrefix, "DigestMethod");
		digestMethod.setAttribute("Algorithm", SHA256);
		keyMethod.addChild(digestMethod);
		encKey.addChild(keyMethod);
		if (includeCertificate) {
			XmlElement certInfo = new XmlElement(dsPrefix, "KeyInfo");
			XmlElement x509Data = new XmlElement(dsPrefix, "X509Data");
			XmlElement x509Cert = new XmlElement(dsPrefix, "X509Certificate");
			x509Cert.addChild(new TextNode(Base64.getEncoder().encodeToString(recipient.getEncoded())));
			x509Data.addChild(x509Cert);
			certInfo.addChild(x509Data);
			encKey.addChild(certInfo);
		}
		encKey.addChild(cipherData(xencPrefix, encryptedKey));
		keyInfo.addChild(encKey);
		encryptedData.addChild(keyInfo);
		encryptedData.addChild(cipherData(xencPrefix, cipherValue));
	}

	private static XmlElement encryptionMethod(String xencPrefix, String algorithm) {
		XmlElement method = new XmlElement(xencPrefix, "EncryptionMethod");
		method.setAttribute("Algorithm", algorithm);
		return method;
	}

	private static XmlElement cipherData(String xencPrefix, byte[] value) {
		XmlElement cipherData = new XmlElement(xencPrefix, "CipherData");
		XmlElement cipherValue = new XmlElement(xencPrefix, "CipherValue");
		cipherValue.addChild(new TextNode(Base64.getEncoder().encodeToString(value)));
		cipherData.addChild(cipherValue);
		return cipherData;
	}

	/** The xenc:EncryptedData element. */
	public XmlElement getEncryptedData() {
		return encryptedData;
	}
}
