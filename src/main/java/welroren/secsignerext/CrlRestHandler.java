/*
 * Produces a signed certificate revocation list over REST. Only the update method does work; plain
 * requests and deletes are refused as method-not-allowed. handleUpdate rejects URL parameters and
 * reads the two dates, the hash algorithm name, the serial number, an uploaded PKCS#12 soft key
 * and its password, then hands them to generateCrl. generateCrl checks the caller's data right and
 * each input, and turns the soft key into a temporary sign unit. It then builds and signs the CRL,
 * and decodes and verifies the encoded result before returning it. The DER bytes go into the
 * inherited result map as binary content.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class CrlRestHandler extends AbstractCertRegistryHandler{

	@Override
	protected void handleRequest( final RequestContext requestContext,
	                                    final Connection connection ) throws RestException{
		throw methodNotAllowed();
	}

	@Override
	protected void handleUpdate( final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		// The CRL is built only from request parameters, so any path segment after the handler
		// counts as a wrong parameter count.
		if(hasUrlParams()){
			throw wrongParameterCount();
		}
		final IncomingHttpRequest request = getRequest();

		final String crlThisUpdate = request.getStringParam("crl_this_update");
		final String crlNextUpdate = request.getStringParam("crl_next_update");
		final String hashAlgName = request.getStringParam("hash_alg");
		final String crlSerialNumber = request.getStringParam("crlsernum");

		// Null when no file was uploaded; the ternary below passes null on, so generateCrl can
		// answer 400 instead of failing here.
		final HttpContent crlSwKeyFile = request.getFile("crlsoftkeypkcs12");

		// Generate the CRL
		final byte[] crlEncoded
				= generateCrl( crlSerialNumber, crlThisUpdate,
						crlNextUpdate, hashAlgName,
						( (crlSwKeyFile == null)? null : crlSwKeyFile.getContent() ),
						request.getStringParam("crlsoftkeypwd"), connection);

		// Propagate the encoded CRL in a binary content
		result.put("secpki.der.crl", new HttpContent(crlEncoded, "secpki.der.crl"));
	}

	@Override
	protected void handleDelete( final RequestContext requestContext,
	                                   final Connection connection ) throws RestException{
		throw methodNotAllowed();
	}

	/**
	 * Restricts this handler to the base class's update methods, since only handleUpdate does any
	 * work.
	 */
	private static final Set<Integer> WRITE_METHODS = UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods(){
		return WRITE_METHODS;
	}

	/**
	 * Checks run in a fixed order. The right comes first, so a caller without it gets 403 before
	 * any input is looked at. Then the first missing value decides the 400 message. The password
	 * must also be non-empty.
	 */
	private final byte[] generateCrl(final String serialNumber, final String thisUpdate,
			final String nextUpdate, final String hashAlg, final byte[] softKey,
			final String softKeyPassword, final Connection connection)
					throws RestException{
		final String rightId = "welroren.secsignid.rest.certocsp.v1.CRL.createCRL";
		if(! hasDataRight(rightId)){
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to generate a certificate revocation list.", 403);
		}else if(null == serialNumber){
			throw new RestException("No serial number for the certificate revocation list to generate specified.",
					400);
		}else if(null == thisUpdate){
			throw new RestException("No thisUpdate date for the certificate revocation list to generate specified.",
					400);
		}else if(null == nextUpdate){
			throw new RestException("No nextUpdate date for the certificate revocation list to generate specified.",
					400);
		}else if(null == hashAlg){
			throw new RestException("No hash algorithm name for the certificate revocation list to generate specified.",
					400);
		}else if(null == softKey){
			throw new RestException("No software key in PKCS#12 format to sign a CRL uploaded.", 400);
		}else if((softKeyPassword == null) || (softKeyPassword.isEmpty()) ){
			throw new RestException("No password/PIN for the uploaded softkey to sign a CRL specified.",
					400);
		}else{
			final Date thisUpdateDate;
			try{
				// Both dates go through the same parser, and a ParseException becomes a 400 that
				// names which of the two dates failed.
				thisUpdateDate = parseBirthDate(thisUpdate);
			}catch(final ParseException e1){
				throw new RestException("Could not parse the specified thisUpdate date to create a certificate revocation list: "
						+ e1.getMessage(), 400, e1);
			}

			final Date nextUpdateDate;
			try{
				nextUpdateDate = parseBirthDate(nextUpdate);
			}catch(final ParseException e1){
				throw new RestException("Could not parse the specified nextUpdate date to create a certificate revocation list: "
						+ e1.getMessage(), 400, e1);
			}

			final BigInteger serNumBig;
			try{
				// Radix 10 means the serial must be decimal digits with an optional sign: "1024"
				// parses, while "4A" throws NumberFormatException.
				serNumBig = new BigInteger(serialNumber, 10);
			}catch(final NumberFormatException e1){
				throw new RestException("Cannot parse the serial number for the certificate revocation list to generate. " +
						"The serial number must contain numbers only: " + e1.getMessage(), 0, e1);
			}

			final HashAlgorithm hashAlgId;
			try{
				// Any exception from the lookup, not only an unknown name, is reported as an
				// unknown hash algorithm with status 400.
				hashAlgId = HashAlgorithmRegistry.lookupHashAlgorithm(hashAlg);
			}catch(final Exception e1){
				throw new RestException("Unknown hash algorithm \"" + hashAlg +
						"\" for the certificate revocation list to generate specified.", 400, e1);
			}

			final SoftSignUnitService softKeyService = ServiceLocator.getInstance().getService(SoftSignUnitService.class);

			/*
			 * Generate a software sign unit with the given softkey-content and the corresponding PIN
			 */
			final SignUnit softSignUnit;
			try{
				// The uploaded PKCS#12 bytes and password become a temporary sign unit on this
				// connection; a wrong password or an unreadable file surfaces here as 400.
				softSignUnit = softKeyService.uploadTemporarySignUnit(softKey, softKeyPassword, connection);
			}catch(final Exception e1){
				throw new RestException("Cannot use the soft key which has been uploaded to sign " +
						"this CRL with: " + e1.getMessage(), 400, e1);
			}

			final boolean doCreateExtendedEvidenceRecord = true;

			// Create the signature algorithm identifier of the CRL
			final Asn1AlgorithmIdentifier hashAlgIdentifier
					= new Asn1AlgorithmIdentifier(hashAlgId.getOid(), hashAlgId.getParams());
			// Pairs the OID from OidRegistry.SHA_RSA_OID with the chosen hash identifier, so the
			// declared signature algorithm follows the hash the caller named.
			final SignatureAlgorithmId signAlgIdentifier = new SignatureAlgorithmId(
					OidRegistry.fromBytes( OidRegistry.SHA_RSA_OID ), hashAlgIdentifier);

			final CrlResponse crlResp;
			final X509Cert signingCert;
			try{
				signingCert = softSignUnit.getCertificate();
				// The CRL issuer name is taken from the issuer field of the signing certificate.
				final DistinguishedName issuerDataSrc = signingCert.getIssuer();

				// create the basic CRL content
				crlResp = new CrlResponse(signAlgIdentifier, issuerDataSrc,
						thisUpdateDate, nextUpdateDate, serNumBig);
			}catch(final Exception e){
				throw new RestException("Cannot create the certificate revocation list: " + e.getMessage(),
						400, e);
			}

			// sign the TBS structure of the CRL
			try{
				// The digest passed to sign is computed over these same TBS bytes with the
				// requested hash, so the sign unit gets both the data and its encoded digest.
				final byte[] tbsCertBytes = crlResp.getTbsBytes();
				final byte[] signedTbsCertBytes
						= softSignUnit.sign(tbsCertBytes,
								DigestEncoder.encode(tbsCertBytes, hashAlgId),
								hashAlgId, doCreateExtendedEvidenceRecord, false, null, false);

				// the local software sign unit is no longer needed
				this.logger.logNotice( "Closing the temporary sign unit " + softSignUnit
						+ " since the CRL has been signed." );
				// The unit is closed only after sign returns; if signing throws, control jumps to
				// the outer catch without reaching this line.
				softSignUnit.close();

				// store the signature in the CRL response object
				crlResp.setSignature(signedTbsCertBytes);

				// Encode the issued CRL
				final byte[] crlRspEncoded
						= crlResp.getEncoded();
				// the signature verification process requires the CRL ASN.1 structure to be decoded
				final CrlResponse verifyCrlRsp
						= new CrlResponse((Asn1Sequence) Asn1Decoder.decode(crlRspEncoded));
				// Starts at false, so if verify throws, verified stays false and the exception
				// message is kept for the ServiceException below.
				boolean verified = false;
				String verificationMessage = null;
				try{
					verified = verifyCrlRsp.verify(signingCert, null, false, new ArrayList<>());
				}catch(final Exception e1){
					this.logger.logStackTrace(e1);
					verificationMessage = "Cannot verify the generated CRL: " + e1.getMessage();
				}
				// A failed check, whether verify returned false or threw, raises ServiceException,
				// which the outer catch turns into a 500.
				if( ! verified ){
					// THIS MUST NOT HAPPEN !!!
					throw new ServiceException("The generated certificate revocation list could not be verified: "
							+ verificationMessage);
				}else{
					this.logger.logSevere("CRL generated: " + verifyCrlRsp);
				}
				// Returns the very bytes that were decoded and verified, so the caller gets
				// exactly the checked encoding.
				return crlRspEncoded;
			}catch(final Exception signatureException){
				// Every failure from signing onward, verification included, leaves this method as
				// status 500.
				throw new RestException("Could not sign the generated certificate revocation list: "
						+ signatureException.getMessage(), 500, signatureException);
			}
		}
	}

}
