package welroren.secsignerext;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import welroren.bo.SecSignature;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.TrustedCACerts;

/**
 * DAO class for the welroren.bo.SecSignature Entity: the signatures the server made, each with its signed document.
 * Utilizes BaseDao; deleting by filter (an org's or a user's signatures) is BaseDao.deleteMatching.
 *
 * @see BaseDao
 */
public class SecPkiSigningClient extends BaseDao<SecSignature> {

	/** Status of a verification that was carried out; the results tell whether the signatures are valid. */
	public static final int STATUS_VERIFIED = 0;

	/** Status of a verification whose data holds no readable signature. */
	public static final int STATUS_NO_SIGNATURE = 2005;

	/** Certificate status of a signer certificate that passed all checks. */
	public static final int CERT_STATUS_OK = 0;

	/** Certificate status of a signer certificate that failed a check; the error message tells which. */
	public static final int CERT_STATUS_INVALID = 1;

	/** QC statement: the certificate is an EU qualified certificate (ETSI EN 319 412-5). */
	private static final ASN1ObjectIdentifier QC_COMPLIANCE = new ASN1ObjectIdentifier("0.4.0.1862.1.1");

	/** QC statement: the private key resides in a qualified signature creation device. */
	private static final ASN1ObjectIdentifier QC_SSCD = new ASN1ObjectIdentifier("0.4.0.1862.1.4");

	/** QC statement: the types of the qualified certificate. */
	private static final ASN1ObjectIdentifier QC_TYPE = new ASN1ObjectIdentifier("0.4.0.1862.1.6");

	/** QC type of a certificate for electronic seals. */
	private static final ASN1ObjectIdentifier QC_TYPE_ESEAL = new ASN1ObjectIdentifier("0.4.0.1862.1.6.2");

	/** Admission extension (Common PKI) naming the signer's profession. */
	private static final ASN1ObjectIdentifier ADMISSION = new ASN1ObjectIdentifier("1.3.36.8.3.3");

	/** How many verification results are kept for requests that allow the cache. */
	private static final int CACHE_SIZE = 100;

	/** The latest verification results by request, for requests that allow the cache. */
	private static final Map<String, ResVerifySignature> verifyCache = Collections.synchronizedMap(
			new LinkedHashMap<String, ResVerifySignature>(16, 0.75f, true) {
				private static final long serialVersionUID = 20261217001L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, ResVerifySignature> eldest) {
					return size() > CACHE_SIZE;
				}
			});

	/**
	 * Creates the DAO.
	 *
	 * @param requestContext
	 *          The request context.
	 * @param daoConfig
	 *          Instance of DaoConfig, or null for the default.
	 */
	public SecPkiSigningClient(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SecSignature newEntity() {
		return new SecSignature();
	}

	/**
	 * Adds an RFC 3161 signature time-stamp (from oversig.timestampserver.url) to every signer of
	 * the CMS signature of each request, replacing the request's signature.
	 *
	 * @return status 0, or status 1 with the reason when a time-stamp could not be obtained; the
	 *         requests then keep their signatures.
	 */
	public SecPkiSignResult addTimestamp(SignatureRequest[] requests) {
		final String tsaUrl = getRequestContext().getServerConfig().getOversigTimeStampServerUrl();
		try {
			for (SignatureRequest request : requests) {
				final CMSSignedData signed = new CMSSignedData(request.getSignature());
				final List<SignerInformation> signers = new ArrayList<>();
				for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
					final org.bouncycastle.tsp.TimeStampRequestGenerator tsqGenerator = new org.bouncycastle.tsp.TimeStampRequestGenerator();
					tsqGenerator.setCertReq(true);
					final byte[] tsq = tsqGenerator.generate(org.bouncycastle.tsp.TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(signer.getSignature())).getEncoded();
					final java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(tsaUrl).openConnection();
					http.setDoOutput(true);
					http.setRequestProperty("Content-Type", "application/timestamp-query");
					http.getOutputStream().write(tsq);
					final org.bouncycastle.tsp.TimeStampResponse tsr = new org.bouncycastle.tsp.TimeStampResponse(http.getInputStream().readAllBytes());
					if (null == tsr.getTimeStampToken()) {
						return new SecPkiSignResult(1, "The time-stamp server refused: " + tsr.getStatusString());
					}
					final AttributeTable unsigned = null == signer.getUnsignedAttributes() ? new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector()) : signer.getUnsignedAttributes();
					signers.add(SignerInformation.replaceUnsignedAttributes(signer, unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
							tsr.getTimeStampToken().toCMSSignedData().toASN1Structure())));
				}
				request.setSignature(CMSSignedData.replaceSigners(signed, new org.bouncycastle.cms.SignerInformationStore(signers)).getEncoded());
			}
		} catch (IOException | CMSException | NoSuchAlgorithmException | org.bouncycastle.tsp.TSPException e) {
			Logger.logWarning("Cannot add a time-stamp from " + tsaUrl + ": " + e.getMessage());
			return new SecPkiSignResult(1, "Cannot add a time-stamp: " + e.getMessage());
		}
		return new SecPkiSignResult(0, "OK");
	}

	/**
	 * Signs the documents of a signature request in this server, with the sign unit the request
	 * names: the uploaded PKCS#12 soft key (with its password), else the soft sign unit with the
	 * request's sign unit ID, else the active soft sign unit of the user, with useSeal its seal unit
	 * (without a user the org's active seal unit). Each document is signed in its signature format:
	 * 3 a PDF signature in the PDF, 4 an enveloped XML signature, 1 a CMS envelope, any other a
	 * detached CMS signature (over the document hash when only that is given). With
	 * generateTimestamp the CMS signatures get a signature time-stamp (see
	 * {@link #addTimestamp(SignatureRequest[])}).
	 *
	 * @param request
	 *          The documents and the signer.
	 * @param orgId
	 *          The org whose sign units are used.
	 * @param connection
	 *          The database connection.
	 * @return status 0 with the documents of the request, each with its signature (for PDF and XML
	 *         the signed document), or status 1 with the reason when no sign unit was found or a
	 *         document could not be signed.
	 */
	public SecPkiSignResult requestSignature(ReqSign request, Long orgId, Connection connection) {
		final DocumentSig[] documentSigs = request.getDocumentSig();
		if (null == documentSigs || 0 == documentSigs.length) {
			return new SecPkiSignResult(1, "The signature request holds no document.");
		}
		final SoftSignUnitService softSignService;
		final SignUnit signUnit;
		try {
			softSignService = ServiceLocator.getInstance().getService(SoftSignUnitService.class);
			signUnit = findSignUnit(request, orgId, softSignService, connection);
		} catch (RestException | ServiceException | SQLException e) {
			Logger.logWarning("No sign unit for the signature request of org " + orgId + ": " + e.getMessage());
			return new SecPkiSignResult(1, "No sign unit to sign with: " + e.getMessage());
		}
		if (null == signUnit) {
			return new SecPkiSignResult(1, "The signature request names no sign unit of org " + orgId + " to sign with.");
		}
		final boolean asSeal = Boolean.TRUE.equals(request.getUseSeal());
		final boolean withTimestamp = Boolean.TRUE.equals(request.getGenerateTimestamp());
		final Long userId = null == request.getUserId() ? null : Long.valueOf(request.getUserId().longValue());
		try {
			for (DocumentSig documentSig : documentSigs) {
				final int format = null == documentSig.getSignatureFormatType() ? 0 : documentSig.getSignatureFormatType().intValue();
				final Date signingTime = new Date();
				if (3 == format) {
					final PdfDocument pdf = new PdfDocument(documentSig.getDocument());
					final byte[] covered = pdf.signDocument(null, signingTime, documentSig.getPDFAnnotations(),
							documentSig.getPdfFormFields(), Boolean.TRUE.equals(documentSig.getPdfFormFieldsReadOnly()));
					final SignatureRequest cms = new SignatureRequest(covered, connection);
					cms.setFilename(documentSig.getDescription());
					cms.setPdfSignature(true);
					final SecPkiSignResult signed = signCms(cms, signUnit, softSignService, userId, asSeal, withTimestamp, connection);
					if (0 != signed.getStatusCode()) {
						return signed;
					}
					pdf.writeSignature(cms.getSignature());
					documentSig.setSignature(pdf.toBytes());
				} else if (4 == format) {
					final XmlElement contextNode = XmlParser.parse(documentSig.getDocument());
					final HashAlgorithm hashAlg = new HashUtils();
					final XmlSignature xmlSignature = new XmlSignature(null, null, XmlSignature.generateId("ref-id", signingTime), hashAlg,
							true, "rsa", signingTime, null, true, true);
					contextNode.appendChild(xmlSignature.getSignatureElement());
					final byte[] signedInfo = xmlSignature.toBytes(true);
					final byte[] signatureValue = signUnit.sign(signedInfo, null, hashAlg, true, false, documentSig.getDescription(), false);
					xmlSignature.setSignatureValue(signatureValue, signUnit.getCertificate(), null);
					final java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
					final java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(os, java.nio.charset.StandardCharsets.UTF_8));
					writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
					contextNode.writeTo(writer);
					writer.close();
					documentSig.setSignature(os.toByteArray());
				} else if (null == documentSig.getDocument() && null != documentSig.getDocumentHash()) {
					final SignatureRequest cms = new SignatureRequest(null, connection);
					cms.setFilename(documentSig.getDescription());
					cms.setSignature(signSuppliedHash(documentSig.getDocumentHash(), signUnit));
					if (withTimestamp) {
						final SecPkiSignResult stamped = addTimestamp(new SignatureRequest[] { cms });
						if (0 != stamped.getStatusCode()) {
							return stamped;
						}
					}
					documentSig.setSignature(cms.getSignature());
				} else {
					final SignatureRequest cms = new SignatureRequest(documentSig.getDocument(), connection);
					cms.setFilename(documentSig.getDescription());
					cms.setSmimeMode(1 == format);
					final SecPkiSignResult signed = signCms(cms, signUnit, softSignService, userId, asSeal, withTimestamp, connection);
					if (0 != signed.getStatusCode()) {
						return signed;
					}
					documentSig.setSignature(cms.getSignature());
				}
			}
		} catch (ServiceException | CertificateException2 | ParseException | PdfException | IOException e) {
			Logger.logWarning("Cannot sign the documents of the signature request of org " + orgId + ": " + e.getMessage());
			return new SecPkiSignResult(1, "Cannot sign the documents: " + e.getMessage());
		} finally {
			signUnit.close();
		}
		Logger.logInfo("Signed " + documentSigs.length + " document(s) of org " + orgId + " with the sign unit " + signUnit + ".");
		return new SecPkiSignResult(documentSigs);
	}

	/**
	 * The sign unit a signature request names (see {@link #requestSignature(ReqSign, Long, Connection)}), opened;
	 * null when it names none. The caller closes it.
	 */
	private static SignUnit findSignUnit(ReqSign request, Long orgId, SoftSignUnitService softSignService, Connection connection)
			throws ServiceException, SQLException, RestException {
		if (null != request.getEncryptedSoftkey()) {
			return softSignService.uploadTemporarySignUnit(request.getEncryptedSoftkey(), request.getSoftkeyPassword(), connection);
		}
		final SoftSignUnitDao signUnitDao = DaoFactory.getDao(SoftSignUnitDao.class);
		SoftSignUnit unit = null;
		if (null != request.getSignUnitId()) {
			unit = softSignService.findById(request.getSignUnitId(), orgId);
		} else if (Boolean.TRUE.equals(request.getUseSeal()) || null != request.getUserId()) {
			final SoftSignUnit filter = new SoftSignUnit();
			filter.setOrgId(orgId);
			filter.setActive(Boolean.TRUE);
			if (Boolean.TRUE.equals(request.getUseSeal())) {
				filter.setSealOnly(Boolean.TRUE);
			}
			if (null != request.getUserId()) {
				filter.setUserIdId(Long.valueOf(request.getUserId().longValue()));
			}
			unit = signUnitDao.findFirstMatching(filter, connection);
		}
		return null == unit ? null : signUnitDao.createSignUnit(unit, false);
	}

	/**
	 * A detached CMS signature (SHA-256) of the unit over a document of which only the SHA-256 hash
	 * is supplied: the hash is the message digest of the signed attributes.
	 */
	private static byte[] signSuppliedHash(byte[] hash, SignUnit signUnit) throws ServiceException {
		try {
			final java.security.cert.X509Certificate x509 = signUnit.getCertificate().toX509Certificate();
			final org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm = new org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder()
					.find("RSA".equals(x509.getPublicKey().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA");
			final java.io.ByteArrayOutputStream signedAttributes = new java.io.ByteArrayOutputStream();
			final org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.ContentSigner() {
				public org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier() {
					return algorithm;
				}

				public java.io.OutputStream getOutputStream() {
					return signedAttributes;
				}

				public byte[] getSignature() {
					try {
						return signUnit.sign(signedAttributes.toByteArray(), null, new HashUtils(), true, false, null, false);
					} catch (CertificateException2 e) {
						throw new org.bouncycastle.operator.RuntimeOperatorException(e.getMessage(), e);
					}
				}
			};
			// the supplied hash stands for the digest of the (absent) document
			final org.bouncycastle.operator.DigestCalculatorProvider suppliedDigest = digestAlgorithm -> new org.bouncycastle.operator.DigestCalculator() {
				public org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier() {
					return digestAlgorithm;
				}

				public java.io.OutputStream getOutputStream() {
					return java.io.OutputStream.nullOutputStream();
				}

				public byte[] getDigest() {
					return hash;
				}
			};
			final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder(suppliedDigest).build(signer, x509));
			final List<java.security.cert.X509Certificate> chain = new ArrayList<>();
			for (X509Cert c : signUnit.getCertificates()) {
				chain.add(c.toX509Certificate());
			}
			generator.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(chain));
			return generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded();
		} catch (CMSException | OperatorCreationException | org.bouncycastle.operator.RuntimeOperatorException
				| java.security.cert.CertificateEncodingException | IOException e) {
			throw new ServiceException("Cannot sign the supplied hash with the sign unit " + signUnit, e);
		}
	}

	/** Signs the request with a CMS signature of the unit and, with withTimestamp, time-stamps it. */
	private SecPkiSignResult signCms(SignatureRequest cms, SignUnit signUnit, SoftSignUnitService softSignService, Long userId,
			boolean asSeal, boolean withTimestamp, Connection connection) throws ServiceException {
		final SignatureRequest[] requests = { cms };
		softSignService.signDocuments(requests, signUnit, null, userId, null, asSeal, true, false, -1, connection);
		if (withTimestamp) {
			return addTimestamp(requests);
		}
		return new SecPkiSignResult(0, "OK");
	}

	/**
	 * Stores a new signature row; the signature gets its generated ID. The caller commits.
	 *
	 * @param signature
	 *          The signature with its document, types and hash reference.
	 * @param versioning
	 *          Whether the row's create and update times are set to now.
	 * @param orgId
	 *          The org the signature belongs to, used when the signature names none.
	 * @param connection
	 *          The database connection.
	 */
	public void saveSignature(SecSignature signature, boolean versioning, Long orgId, Connection connection)
			throws DatabaseException, ServiceException, SQLException {
		if (null == signature.getOrgId()) {
			signature.setOrgId(orgId);
		}
		insert(signature, connection, versioning);
		Logger.logInfo("Stored signature " + idOf(signature) + " of org " + signature.getOrgId());
	}

	/**
	 * Verifies the CMS signatures of a verification request: each signer's signature and the hash
	 * of the signed document (given as document or as hash), the validity of the signer
	 * certificate at the signing time and, as the request demands, its chain to a trusted CA and
	 * its qualification.
	 *
	 * @param request
	 *          The signatures with their documents or document hashes, and the requirements.
	 * @param ltaOrgId
	 *          The org whose trusted CAs are used, or null.
	 * @param useCache
	 *          Whether an earlier result for the same request may be returned.
	 * @param connection
	 *          The database connection, needed when the request demands a trusted or known CA.
	 * @return status {@link #STATUS_VERIFIED} with one check result per signature, or
	 *         {@link #STATUS_NO_SIGNATURE} when one of them holds no readable signature.
	 * @throws ServiceException
	 *           If the request holds no signature.
	 * @throws SQLException
	 *           If the trusted CAs cannot be read.
	 */
	public ResVerifySignature verifySignature(ReqVerifySignature request, Long ltaOrgId, boolean useCache,
			Connection connection) throws ServiceException, SQLException, DatabaseException {
		final DocumentSig[] documentSigs = request.getDocumentSig();
		if (null == documentSigs || 0 == documentSigs.length) {
			throw new ServiceException("The signature verification request holds no signature.");
		}
		final String cacheKey = useCache ? cacheKey(request, ltaOrgId) : null;
		if (null != cacheKey) {
			final ResVerifySignature cached = verifyCache.get(cacheKey);
			if (null != cached) {
				Logger.logInfo("Signature verification result taken from the cache.");
				return cached;
			}
		}

		final boolean needCas = Boolean.TRUE.equals(request.getRequireTrustedCA())
				|| Boolean.TRUE.equals(request.getRequireKnownCA());
		final List<X509Cert> trustedCerts = needCas ? loadTrustedCerts(connection) : Collections.<X509Cert>emptyList();

		final DocumentSigCheckResult[] results = new DocumentSigCheckResult[documentSigs.length];
		for (int i = 0; i < documentSigs.length; i++) {
			if (StringUtil.isPdf(documentSigs[i].getSignature())) {
				results[i] = checkPdf(documentSigs[i], request, trustedCerts);
				if (null == results[i]) {
					return new ResVerifySignature(STATUS_NO_SIGNATURE,
							"The PDF document " + (i + 1) + " of the request holds no readable signature.");
				}
				continue;
			}
			final CMSSignedData signedData = parseSignature(documentSigs[i]);
			if (null == signedData) {
				return new ResVerifySignature(STATUS_NO_SIGNATURE,
						"Signature " + (i + 1) + " of the request is no readable CMS signature.");
			}
			results[i] = checkSignedData(signedData, documentSigs[i], request, trustedCerts);
		}
		final ResVerifySignature response = new ResVerifySignature(STATUS_VERIFIED, "OK");
		response.setDocumentSigCheckResult(results);
		if (null != cacheKey) {
			verifyCache.put(cacheKey, response);
		}
		return response;
	}

	/** The certificates of the trusted CAs; certificates that cannot be read are logged and left out. */
	private List<X509Cert> loadTrustedCerts(Connection connection) throws SQLException {
		final List<X509Cert> certs = new ArrayList<>();
		for (TrustedCACerts caCert : DaoFactory.getDao(TrustedCaCertsDao.class).findAll(connection)) {
			if (null == caCert.getCertificate()) {
				continue;
			}
			try {
				certs.add(new X509Cert(caCert.getCertificate()));
			} catch (ParseException e) {
				Logger.logWarning("Cannot read the certificate of trusted CA " + caCert.getTrustedCAId() + ": " + e.getMessage());
			}
		}
		return certs;
	}

	/**
	 * Reads the signature as CMS signed data, joined with the detached document or its hash.
	 *
	 * @return the signed data, or null when the signature is no CMS signature.
	 */
	private static CMSSignedData parseSignature(DocumentSig documentSig) {
		final byte[] signature = documentSig.getSignature();
		if (null == signature || 0 == signature.length) {
			return null;
		}
		try {
			CMSSignedData signedData = new CMSSignedData(signature);
			if (null == signedData.getSignedContent()) {
				if (null != documentSig.getDocument()) {
					signedData = new CMSSignedData(new CMSProcessableByteArray(documentSig.getDocument()), signature);
				} else if (null != documentSig.getDocumentHash()) {
					final Map<ASN1ObjectIdentifier, byte[]> hashes = new HashMap<>();
					for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
						hashes.put(signer.getDigestAlgorithmID().getAlgorithm(), documentSig.getDocumentHash());
					}
					signedData = new CMSSignedData(hashes, signature);
				}
			}
			return signedData;
		} catch (CMSException | RuntimeException e) {
			Logger.logInfo("The signature " + documentSig.getSignatureFileName() + " is no CMS signature: " + e.getMessage());
			return null;
		}
	}

	/** A PDF signature dictionary's byte range: offset and length of the two signed parts. */
	private static final java.util.regex.Pattern BYTE_RANGE = java.util.regex.Pattern.compile(
			"/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]");

	/**
	 * Checks the signatures of a signed PDF: for each signature dictionary, the CMS signature in
	 * its /Contents over the bytes of its /ByteRange. Revision numbers count the signatures in the
	 * order of the file; the last one refers to all document versions when its range reaches the
	 * end of the file.
	 *
	 * @return the result, valid when all signatures are; null when the PDF holds no readable
	 *         signature.
	 */
	private static DocumentSigCheckResult checkPdf(DocumentSig documentSig, ReqVerifySignature request,
			List<X509Cert> trustedCerts) {
		final byte[] pdf = documentSig.getSignature();
		final java.util.regex.Matcher matcher = BYTE_RANGE.matcher(new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1));
		final List<CertificateCheckResult> checks = new ArrayList<>();
		boolean allValid = true;
		int revision = 0;
		while (matcher.find()) {
			final long start1 = Long.parseLong(matcher.group(1));
			final long length1 = Long.parseLong(matcher.group(2));
			final long start2 = Long.parseLong(matcher.group(3));
			final long length2 = Long.parseLong(matcher.group(4));
			if (start1 != 0 || length1 < 1 || start2 <= length1 + 1 || start2 + length2 > pdf.length) {
				Logger.logWarning("Skipping a PDF signature with the invalid byte range " + matcher.group());
				continue;
			}
			final byte[] signature;
			try {
				final String hex = new String(pdf, (int) length1 + 1, (int) (start2 - length1 - 2),
						java.nio.charset.StandardCharsets.ISO_8859_1).trim();
				final byte[] padded = java.util.HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : hex + "0");
				// The /Contents string is padded with zeros after the DER signature.
				signature = new org.bouncycastle.asn1.ASN1InputStream(padded).readObject().getEncoded();
			} catch (IOException | RuntimeException e) {
				Logger.logWarning("Skipping a PDF signature whose /Contents cannot be read: " + e.getMessage());
				continue;
			}
			final byte[] signedBytes = new byte[(int) (length1 + length2)];
			System.arraycopy(pdf, 0, signedBytes, 0, (int) length1);
			System.arraycopy(pdf, (int) start2, signedBytes, (int) length1, (int) length2);
			final CMSSignedData signedData;
			try {
				signedData = new CMSSignedData(new CMSProcessableByteArray(signedBytes), signature);
			} catch (CMSException | RuntimeException e) {
				Logger.logWarning("Skipping a PDF signature that is no CMS signature: " + e.getMessage());
				continue;
			}
			revision++;
			final boolean coversAll = pdf.length - (start2 + length2) <= 2;
			final DocumentSigCheckResult part = checkSignedData(signedData, documentSig, request, trustedCerts);
			for (CertificateCheckResult check : part.getSignerCertCheckResults()) {
				check.setPdfDocumentVersion(revision);
				check.setRefersToAllDocVersions(coversAll);
				checks.add(check);
			}
			allValid &= part.isValid();
		}
		if (0 == revision) {
			return null;
		}
		final DocumentSigCheckResult result = new DocumentSigCheckResult();
		result.setSignerCertCheckResults(checks.toArray(new CertificateCheckResult[0]));
		result.setValid(allValid);
		return result;
	}

	/** Checks each signer of the signed data; the result is valid when all signers are. */
	private static DocumentSigCheckResult checkSignedData(CMSSignedData signedData, DocumentSig documentSig,
			ReqVerifySignature request, List<X509Cert> trustedCerts) {
		final List<X509Cert> signatureCerts = new ArrayList<>();
		for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
			try {
				signatureCerts.add(new X509Cert(holder.getEncoded()));
			} catch (IOException | ParseException e) {
				Logger.logWarning("A certificate in the signature cannot be read: " + e.getMessage());
			}
		}
		final boolean contentPresent = null != signedData.getSignedContent();
		final Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		final List<CertificateCheckResult> checks = new ArrayList<>();
		boolean allValid = !signers.isEmpty();
		for (SignerInformation signer : signers) {
			final CertificateCheckResult check = new CertificateCheckResult();
			allValid &= checkSigner(signedData, signer, contentPresent, signatureCerts, request, trustedCerts, check);
			checks.add(check);
		}
		final DocumentSigCheckResult result = new DocumentSigCheckResult();
		result.setSignerCertCheckResults(checks.toArray(new CertificateCheckResult[0]));
		result.setValid(allValid);
		Logger.logInfo("Signature " + documentSig.getSignatureFileName() + " with " + signers.size()
				+ " signers verified: " + (allValid ? "valid" : "not valid"));
		return result;
	}

	/**
	 * Checks one signer and fills its check result.
	 *
	 * @return whether the signer's signature, document hash and certificate are all valid.
	 */
	private static boolean checkSigner(CMSSignedData signedData, SignerInformation signer, boolean contentPresent,
			List<X509Cert> signatureCerts, ReqVerifySignature request, List<X509Cert> trustedCerts,
			CertificateCheckResult check) {
		check.setTimestampOnly(Boolean.FALSE);
		check.setOcspRespFromSigUsed(Boolean.FALSE);
		check.setEidasTrustedListUsed(Boolean.FALSE);
		check.setSigningTimeBasedOnTimestamp(Boolean.FALSE);
		final AttributeTable unsigned = signer.getUnsignedAttributes();
		check.setSignatureContainsTimestamp(null != unsigned
				&& null != unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
		final Date signingTime = signingTime(signer);
		check.setSigningTime(signingTime);

		final Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches(signer.getSID());
		if (matches.isEmpty()) {
			check.setCertStatus(CERT_STATUS_INVALID);
			check.setCertStatusErrorMsg("The signer certificate is not contained in the signature.");
			check.setDocumentHashMatchesSignature(Boolean.FALSE);
			check.setCertChainFoundInSig(Boolean.FALSE);
			return false;
		}
		final X509CertificateHolder holder = matches.iterator().next();
		final X509Cert cert;
		try {
			cert = new X509Cert(holder.getEncoded());
		} catch (IOException | ParseException e) {
			check.setCertStatus(CERT_STATUS_INVALID);
			check.setCertStatusErrorMsg("The signer certificate cannot be read: " + e.getMessage());
			return false;
		}
		check.setCertificate(cert.getEncoded());
		check.setSignersName(cert.getSubject().getDisplayName());
		check.setIssuer(cert.getIssuer().toDisplayString());

		// The signature over the signed attributes, and the document hash against the
		// message-digest attribute (which BouncyCastle checks first).
		boolean signatureOk = false;
		boolean hashOk = false;
		String error = null;
		if (!contentPresent && null == signer.getContentDigest()) {
			error = "The signed document or its hash is missing.";
		} else {
			try {
				signatureOk = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
				hashOk = true;
				if (!signatureOk) {
					error = "The signature does not match the signer certificate.";
				}
			} catch (CMSSignerDigestMismatchException e) {
				error = "The document hash does not match the signature.";
			} catch (CMSException | OperatorCreationException | java.security.cert.CertificateException | RuntimeException e) {
				error = "The signature cannot be verified: " + e.getMessage();
			}
		}
		check.setDocumentHashMatchesSignature(hashOk);

		// The certificate: chain in the signature, validity at the signing time, trust and
		// qualification as the request demands.
		boolean chainInSig = cert.isIssuedBy(cert);
		for (X509Cert other : signatureCerts) {
			chainInSig |= !java.util.Arrays.equals(other.getEncoded(), cert.getEncoded()) && cert.isIssuedBy(other);
		}
		check.setCertChainFoundInSig(chainInSig);
		final Extension qcExtension = holder.getExtension(Extension.qCStatements);
		final boolean qualified = hasQcStatement(qcExtension, QC_COMPLIANCE, null);
		check.setQualified(qualified);
		check.setQualifiedZertES(Boolean.FALSE);
		check.setPrivKeyInQualifiedSignatureCreationDevice(hasQcStatement(qcExtension, QC_SSCD, null));
		check.setSeal(hasQcStatement(qcExtension, QC_TYPE, QC_TYPE_ESEAL));

		final Date now = new Date();
		final Date checkDate = null == signingTime ? now : signingTime;
		String certError = null;
		final Integer tolerance = request.getSignatureFutureAgeTolerance();
		if (null != signingTime && signingTime.getTime() > now.getTime() + 1000L * (null == tolerance ? 0 : Math.max(0, tolerance))) {
			certError = "The signing time lies in the future.";
		} else if (checkDate.before(cert.getNotBefore()) || checkDate.after(cert.getNotAfter())) {
			certError = "The signer certificate is not valid at the signing time.";
		} else if (Boolean.TRUE.equals(request.getRequireQualifiedCert()) && !qualified) {
			certError = "The signer certificate is not qualified.";
		} else if (Boolean.TRUE.equals(request.getRequirePrivKeyInQualifiedSignatureCreationDevice())
				&& !check.isPrivKeyInQualifiedSignatureCreationDevice()) {
			certError = "The signer key is not in a qualified signature creation device.";
		} else if (null != request.getRequiredAdmissionProfessionOid()
				&& !hasAdmission(holder, request.getRequiredAdmissionProfessionOid())) {
			certError = "The signer certificate does not attest the profession " + request.getRequiredAdmissionProfessionOid() + ".";
		} else if (Boolean.TRUE.equals(request.getRequireTrustedCA()) || Boolean.TRUE.equals(request.getRequireKnownCA())) {
			final ChainValidator validator = new ChainValidator(new ValidationParams(toTable(trustedCerts),
					Collections.<X509Cert>emptyList(), Collections.emptyList()));
			validator.setIntermediateCerts(signatureCerts.toArray(new X509Cert[0]));
			final List<String> errors = new ArrayList<>();
			if (ChainValidator.VALID != validator.validate(cert, checkDate, errors, new ArrayList<String>(), false, true,
					false, false)) {
				certError = "The signer certificate is not issued by a trusted CA: " + String.join("; ", errors);
			}
		}
		final boolean certOk = null == certError;
		check.setCertStatus(certOk ? CERT_STATUS_OK : CERT_STATUS_INVALID);
		check.setCertStatusCheckMsg(certOk ? "The signer certificate is valid." : certError);
		final String errorMsg = null != error ? (certOk ? error : error + " " + certError) : certError;
		check.setCertStatusErrorMsg(errorMsg);
		return signatureOk && hashOk && certOk;
	}

	/** The signing time of the signed attributes, or null. */
	private static Date signingTime(SignerInformation signer) {
		final AttributeTable signed = signer.getSignedAttributes();
		final Attribute attribute = null == signed ? null : signed.get(CMSAttributes.signingTime);
		if (null == attribute || 0 == attribute.getAttrValues().size()) {
			return null;
		}
		final ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
		try {
			if (value instanceof ASN1UTCTime) {
				return ((ASN1UTCTime) value).getAdjustedDate();
			}
			if (value instanceof ASN1GeneralizedTime) {
				return ((ASN1GeneralizedTime) value).getDate();
			}
		} catch (java.text.ParseException e) {
			Logger.logWarning("Cannot read the signing time of a signature: " + e.getMessage());
		}
		return null;
	}

	/** Whether the QC statements hold the statement, and when given the type among its values. */
	private static boolean hasQcStatement(Extension qcStatements, ASN1ObjectIdentifier statementId,
			ASN1ObjectIdentifier type) {
		if (null == qcStatements) {
			return false;
		}
		try {
			final ASN1Sequence statements = ASN1Sequence.getInstance(qcStatements.getParsedValue());
			for (ASN1Encodable element : statements) {
				final QCStatement statement = QCStatement.getInstance(element);
				if (!statementId.equals(statement.getStatementId())) {
					continue;
				}
				if (null == type) {
					return true;
				}
				if (null != statement.getStatementInfo()) {
					for (ASN1Encodable info : ASN1Sequence.getInstance(statement.getStatementInfo())) {
						if (type.equals(info)) {
							return true;
						}
					}
				}
			}
		} catch (RuntimeException e) {
			Logger.logWarning("Cannot read the QC statements of a certificate: " + e.getMessage());
		}
		return false;
	}

	/** Whether the admission extension of the certificate names the profession OID. */
	private static boolean hasAdmission(X509CertificateHolder holder, String professionOid) {
		final Extension admission = holder.getExtension(ADMISSION);
		if (null == admission) {
			return false;
		}
		try {
			final byte[] oid = new ASN1ObjectIdentifier(professionOid).getEncoded();
			final byte[] value = admission.getExtnValue().getOctets();
			for (int i = 0; i + oid.length <= value.length; i++) {
				if (java.util.Arrays.equals(oid, 0, oid.length, value, i, i + oid.length)) {
					return true;
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			Logger.logWarning("Cannot check the admission of a certificate: " + e.getMessage());
		}
		return false;
	}

	/** The trusted certificates as ValidationParams takes them. */
	private static java.util.Hashtable<CertFingerprint, X509Cert> toTable(List<X509Cert> certs) {
		final java.util.Hashtable<CertFingerprint, X509Cert> table = new java.util.Hashtable<>();
		for (X509Cert cert : certs) {
			table.put(new CertFingerprint(cert.getEncoded()), cert);
		}
		return table;
	}

	/** The cache key of a request: a hash over its signatures, documents, requirements and org. */
	private static String cacheKey(ReqVerifySignature request, Long ltaOrgId) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (DocumentSig documentSig : request.getDocumentSig()) {
				for (byte[] part : new byte[][] { documentSig.getSignature(), documentSig.getDocument(), documentSig.getDocumentHash() }) {
					digest.update(null == part ? new byte[] { 0 } : part);
					digest.update((byte) 0x1f);
				}
			}
			digest.update((ltaOrgId + "|" + request.getRequireTrustedCA() + "|" + request.getRequireKnownCA() + "|"
					+ request.getRequireQualifiedCert() + "|" + request.getRequirePrivKeyInQualifiedSignatureCreationDevice()
					+ "|" + request.getRequiredAdmissionProfessionOid() + "|" + request.getSignatureFutureAgeTolerance())
					.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return Base64Util.encode(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
