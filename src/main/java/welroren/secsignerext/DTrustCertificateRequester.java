package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests a certificate at the D-Trust CSM.
 *
 */
public class DTrustCertificateRequester {

	/**
	 * Member variables.
	 */
	private HttpClientConfig httpClient;
	private String csmUrl;
	private SignUnit signUnit;

	/**
	 * Constructor.
	 * @param csmUrl of the CSM REST API.
	 * @param signUnit using the principal TLS private key.
	 */
	public DTrustCertificateRequester(String csmUrl, SignUnit signUnit) {

        // create HTTP client config
        final RequestContext.RandomSource appConfig = RequestContext.getSecureRandom();
        this.httpClient = new HttpClientConfig(appConfig);
        // The TLS client authenticates with the key of this sign unit, and the same unit signs the
        // CMP protection.
        this.httpClient.setKeyProvider(new SignUnitKeyProvider(signUnit));
        this.csmUrl = csmUrl;
        this.signUnit = signUnit;
	}

	/**
	 * Requests a software seal certificate from the D-Trust CSM cloud signature module.
	 * @param keyLen RSA Key-length.
	 * @param password Password to protect the generated certificate password-based.
	 * @param departmentName Name of the certificate profile to request.
	 * @param personDataSource Owner the certificate shall be issued to.
	 * @param email Mail address of the requestor.
	 * @param dns DNS name of the server which shall have this certificate
	 * @param refNo sealing certificate contract reference number (RN)
	 * @param authKey Key for the certificate (AK).
	 * @returns PKCS#12 file with the seal.
	 */
	public byte[] requestCertificate(int keyLen, String password, String departmentName,
			DistinguishedName personDataSource, String email, String[] dns, String refNo, String authKey)
					throws ParseException, IOException, CryptoException, ServiceException,
					CertificateException2 {

		// generate the RSA key and create the request
		Logger.logInfo("Will generate an RSA key pair with " + keyLen + " bits length and request a '"
				+ departmentName + "' certificate for it at the CSM at '" + this.csmUrl
				+ "'. The certificate shall be issued to " + personDataSource + ", email=" + email
				+ ", DNS=" + Arrays.toString(dns) + ".");

		// create RSA key
		final RsaKeyPair keyPair;
		try {
			// A key generation failure surfaces as ParseException with the cause's text. The stack
			// trace goes only to the log.
			keyPair = new RsaKeyGenerator(keyLen, RequestContext.getSecureRandom()).generate();
		} catch (Exception e) {
			Logger.logStackTrace(e);
			throw new ParseException("Could not generate a RSA key for the software certifiate to request at the D-Trust CSM: "
					+ e.toString(), 0);
		}
		final RsaPublicKey publicKey = keyPair.getPublicKey();

		// create a request
		final BigInteger bi = new BigInteger(32, RequestContext.getSecureRandom());
		// This is a 32-bit non-negative random value, from 0 to 2^32 - 1. It is reused in every
		// poll request for this certificate request.
		final CmpMessage request = new CmpMessage(this.signUnit.getSubject(), departmentName, bi,
				personDataSource, email, null, dns, publicKey, refNo, authKey);

		Logger.logSevere("Certificate request message to the D-Trust CSM: " + request);
		CmpMessage response = this.sendCmpRequest(request);

		// poll
		final byte[] txnId = response.getTransactionId();
		// Polling repeats every second with no attempt limit until the CSM stops reporting
		// waiting. An interruption is logged and stops polling with an IOException.
		while (response.isWaiting()) {
			try {
				Thread.sleep(1_000);
			} catch (InterruptedException e) {
				Logger.logWarning("Interrupted while waiting to poll the D-Trust CSM: "
						+ e.getMessage());
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting to poll the D-Trust CSM", e);
			}
			// A poll carries the same transaction ID and nonce as the original request.
			final CmpMessage pollRequest = new CmpMessage(this.signUnit.getSubject(), bi, txnId);
			response = this.sendCmpRequest(pollRequest);
		}
		X509Cert[] certPath = response.getCertificates();
		// A modified certificate is still accepted and returned. It is only logged.
		if (response.isModified()) {
			Logger.logWarning("The D-Trust CSM has generated the requested certificate but with modifications. "
					+ "The certificate is  " + ((certPath != null && certPath.length >= 1)
							? certPath[0] : "null"));
		}

		// put the certificate into a PKCS#12 file
		final Pkcs12Reader pkcsReader = new Pkcs12Reader(certPath, null, null, keyPair.getPrivateKey(), null, null);
		// The generated private key leaves this method only inside the password-protected PKCS#12
		// data.
		return pkcsReader.toPkcs12(password);
	}

	/**
	 * Sends a CMP request and returns a CMP response.
	 * @param cmpReq Request.
	 * @return Response.
	 * @throws CertificateException2
	 * @throws ParseException
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private final CmpMessage sendCmpRequest(CmpMessage cmpReq)
			throws IOException, ParseException, CertificateException2, MalformedURLException {

		// digest request and sign
		final byte[] rawMsg = cmpReq.getDataToSign();
		// The digest covers the data to sign, and the sign unit receives both the raw data and the
		// digest.
		final byte[] hash = DigestEncoder.encode(rawMsg);
		final byte[] signed = this.signUnit.sign(rawMsg, hash, new HashUtils(),
				true, false, null, false);
		// Protection must be set before getEncoded so that the encoded message carries it.
		cmpReq.setProtection(signed);
		final byte[] signedMsgReq = cmpReq.getEncoded();

		// send to CSM
		final Map<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("Accept", "application/pkixcmp");
		final HttpRequest client;
		final HttpContent response;
		try {
			client = new SecTlsHttpClient(this.csmUrl,
					"POST", this.httpClient, 0, Integer.MAX_VALUE, null, true,
					30, extraHeaders, signedMsgReq, "application/pkixcmp", false);
			client.execute();
			response = client.getResponse(false);
		} catch (ServiceException e) {
			throw new IOException("Could not send a request to the D-Trust CSM: " + e.getMessage(), e);
		}

		// check content type of response
		final String[] ctVals = client.getHeaderValues("Content-Type");
		boolean isCmp = false;
		// Only the first Content-Type value is checked, as a case-insensitive prefix.
		if (null != ctVals && ctVals.length > 0) {
			isCmp = ctVals[0].toLowerCase().startsWith("application/pkixcmp");
		}
		if (!isCmp) {
			throw new ParseException("The response from the D-Trust CSM is no CMP but "
					+ (ctVals == null ? "<null>" : Arrays.asList(ctVals)), 0);
		}
		try {
			return new CmpMessage(response.getBody());
		} catch (Exception e) {
			Logger.logStackTrace(e);
			throw new ParseException("CSM response cannot be parsed: " + e.getMessage(), 0);
		}
	}

	/**
	 * Strips a single quote character by replacing it with a space character.
	 * @param expr Expression where quotes are to be removed.
	 * @return Expression where quotes are replaced.
	 */
	public static String removeQuotes(String expr) {
		// This replaces every single quote, not just the first, and keeps the length, for example
		// "a'b'c" becomes "a b c". A null input throws.
		return expr.replace('\'', ' ');
	}
}
