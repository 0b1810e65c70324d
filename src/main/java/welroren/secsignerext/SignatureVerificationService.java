package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Verifies signatures through the SecPKI signing client and turns its answer into maps with
 * lower-case string keys. Callers read these keys by name, so renaming one changes the output
 * format.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class SignatureVerificationService
{

	/**
	 * Handed to the SecPKI client on every verification call. This class never opens or closes it.
	 */
	@Injected
	private Connection connection;

	/**
	 * Verifies whether the digitally signed document is valid and returns the
	 * result of the verification. If an augmented ("long term") signature is
	 * returned by the verification, it replaces the signature of the given
	 * latest version. Without a latest version the augmented signature is put
	 * into the result under the key "augmentedSig".
	 *
	 * @param latestVersion
	 *          The document version whose signature is replaced by the
	 *          augmented signature (optional)
	 * @param document
	 *          The document to be verified
	 * @param signatureFile
	 *          The file which contains the signature of the document
	 * @param ocspResponses
	 *          The OCSP responses to be used for verification (optional)
	 * @param verifyOptions
	 *          The VerifyOptions object to be used.
	 * @return The results of the signature validation.
	 */
	@NotNull
	public Map<String, Object> verifySignature(final SignatureDocument latestVersion, final HttpContent document,
			final HttpContent signatureFile, final byte[][] ocspResponses,
			final VerifyOptions verifyOptions)
	{
		Logger.logInfo("Verify given signature: "
				+ (signatureFile == null ? "null" : signatureFile.getFileName()));
		// LinkedHashMap keeps insertion order, so "sigfilename" comes before the check details in
		// the output.
		final Map<String, Object> result = new LinkedHashMap<>();

		// An empty file counts as missing. The result then holds only "error", and the
		// verification service is never called.
		if (signatureFile == null || signatureFile.getSize() < 1)
		{
			// there is no signature
			result.put("error",
					ErrorCatalog.getMessage(verifyOptions.getReportLanguage(), 56900001));
			return result;
		}

		result.put("sigfilename", signatureFile.getFileName());

		// create a DocumentSig to be verified
		final DocumentSig docSig = new DocumentSig();
		docSig.setSignatureFileName(signatureFile.getFileName());
		docSig.setSignature(signatureFile.getBytes());
		if (ocspResponses != null)
		{
			docSig.setOcspResponses(ocspResponses);
		}
		if (document != null)
		{
			docSig.setDocument(document.getBytes());
		}
		
		try
		{
			final ResVerifySignature signatureResult = callVerifyService(docSig, verifyOptions);
			Logger.logInfo("Signature verification result: SecPKIStatus=" + signatureResult.getStatusCode());

			// the given file does not contain a signature
			if (signatureResult.getStatusCode() == 2005)
			{
				// Processing goes on after this. If the answer then holds no check results, the
				// exception in the catch block replaces this "error" with the generic one.
				result.put("sigexists", Boolean.FALSE);
				// The PDF test looks at the uploaded signature file's bytes, so a PDF without a
				// signature gets its own message.
				if (StringUtil.isPdf(docSig.getSignature()))
					result.put("error", ErrorCatalog.getMessage(verifyOptions.getReportLanguage(),
							50004036));
				else
					result.put("error",
							ErrorCatalog.getMessage(verifyOptions.getReportLanguage(), 50004028));
			}

			// extract check results
			final DocumentSigCheckResult[] checkResults = extractCheckResults(signatureResult);

			// Runs before fillSignerDetails, so the augmented signature is applied even if filling
			// the details throws afterwards.
			applyAugmentedSignature(checkResults, signatureFile, result, latestVersion);

			fillSignerDetails(signatureResult, checkResults, result, docSig, verifyOptions);
		}
		catch (Exception e)
		{
			// Entries written before the failure, such as "sigexists", stay in the result
			// alongside the generic error.
			Logger.logStackTraceWithMessage(e, "Could not verify signature");
			// Give details about the error to the caller
			result.put("error",
					ErrorCatalog.getMessage(verifyOptions.getReportLanguage(), 13000099,
							new String[]
							{ ErrorCatalog.getMessage(verifyOptions.getReportLanguage(), 24020003) }));
			// Only these three service error codes set "sigcheckresult" to false. For any other
			// failure the key stays absent.
			if (e instanceof ServiceException)
			{
				int code = ((ServiceException) e).getErrorCode();
				if (code == 4043
						|| code == 4047
						|| code == 301)
				{
					result.put("sigcheckresult", Boolean.FALSE);
				}
			}
		}

		return result;
	}

	/**
	 * Verifies the signature of the document with the options' long-term archive settings, which
	 * store the signature (hashes) in the archive of the options' org.
	 */
	@NotNull
	public Map<String, Object> saveSignatureHashes(@NotNull final BaseDocument document, @NotNull final VerifyOptions verifyOptions)
	{
		final Pair<String, byte[]> signed = document.getSignedFile();
		final HttpContent original = document.getSignatureBytes() != null && document.getDocumentBytes() != null
				? new HttpContent(document.getDocumentBytes(), document.getDocumentName()) : null;
		return verifySignature(null, original, new HttpContent(signed.getSecond(), signed.getFirst()), null, verifyOptions);
	}

	/**
	 * Extract non-empty array of results from secpki answer.
	 * 
	 * @param signatureResult
	 *          The answer of the signature verification
	 * @return The document signature check results.
	 * @throws RestException
	 *           If the signature result has no content, i.e. null or length = 0.
	 */
	private final DocumentSigCheckResult[] extractCheckResults(final ResVerifySignature signatureResult)
			throws RestException
	{
		// Callers read only index 0, so at least one element is required.
		final DocumentSigCheckResult[] checkResults = signatureResult.getDocumentSigCheckResult();
		if (checkResults == null || checkResults.length < 1)
		{
			throw new RestException("Verified signature but did not get any results for signature verification.");
		}
		return checkResults;
	}

	/**
	 * Returns an error message matching the given certificate check result. At
	 * the moment, only a few certificate check results can be interpreted for
	 * the given use case of signature verification.
	 * 
	 * @param code
	 *          The certificate check result to be interpreted
	 * @param language
	 *          The user's preferred language
	 * @return The error message matching the given certificate check result
	 */
	private final String errorMessageFor(int code, String language)
	{
		// Any other status gives null, which is stored as is under
		// "localizedsigcerterrorcheckmsg".
		switch (code)
		{
			case 304:
				return ErrorCatalog.getMessage(language, 50004029);
			case 311:
				return ErrorCatalog.getMessage(language, 50004034);
			case 316:
				return ErrorCatalog.getMessage(language, 50004033);
			case 325:
				return ErrorCatalog.getMessage(language, 60005012);
			default:
				return null;
		}
	}

	/**
	 * Verifies a list of tuples, each consisting of signature and hash.
	 * 
	 * @param signatureHashes
	 *          The tuples of signature and hash to be verified
	 * @param verifyOptions
	 *          Options for signature verification
	 * @return One result map per verified tuple
	 * @throws RestException
	 *           If a signature could not be verified
	 */
	public List<Map<String, Object>> verifyHashSignatures(@NotNull final SignatureHashes signatureHashes,
			@NotNull final VerifyOptions verifyOptions) throws RestException
	{
		Objects.requireNonNull(signatureHashes,
				"Cannot verify hash signature tuples. SignatureHashes instance is null.");

		Logger.logInfo("Verify " + signatureHashes.size() + " signatures");

		// One entry per tuple, in the iteration order of signatureHashes.
		final List<Map<String, Object>> result = new LinkedList<>();
		for (final SignatureHashEntry entry : signatureHashes)
		{
			final DocumentSig docSig = new DocumentSig();
			// Only the hash is passed, never the document bytes.
			docSig.setDocumentHash(entry.getDocumentHash());
			docSig.setSignature(entry.getSignature());

			final Map<String, Object> resultEntry = new LinkedHashMap<>();
			// "hash" echoes the input's getHash, so callers can match each result to its tuple.
			resultEntry.put("hash", entry.getHash());
			if (entry.getDocumentId() != null)
				resultEntry.put("documentid", entry.getDocumentId());
			// A tuple that throws aborts the whole loop, and the results of earlier tuples are not
			// returned.
			resultEntry.put("sigcheck", verifyDocumentSig(docSig, verifyOptions));
			result.add(resultEntry);
		}

		return result;
	}

	/**
	 * Verifies a document signature and return result as map
	 * 
	 * @param docSig
	 *          The signature to be verified
	 * @param verifyOptions
	 *          Options for signature verification
	 * @return The results of the signature validation
	 * @throws RestException
	 *           If the signature could not be verified or read
	 */
	public Map<String, Object> verifyDocumentSig(@NotNull final DocumentSig docSig,
			@NotNull final VerifyOptions verifyOptions) throws RestException
	{
		ResVerifySignature signatureResult;

		try
		{
			signatureResult = callVerifyService(docSig, verifyOptions);
		}
		catch (ServiceException | SQLException | DatabaseException e)
		{
			// Only these checked exceptions are wrapped. Runtime exceptions pass through
			// unchanged.
			throw new RestException("The signature could not be verified.", e);
		}

		// the given data does not contain a signature
		if (signatureResult.getStatusCode() == 2005)
		{
			// Unlike verifySignature, a missing signature is an exception here rather than an
			// "error" entry.
			throw new RestException("The signature could not be read.");
		}

		// extract check results
		final DocumentSigCheckResult[] checkResults = extractCheckResults(signatureResult);

		// Plain HashMap, so key order is not kept, unlike the map built in verifySignature.
		final Map<String, Object> result = new HashMap<>();
		try
		{
			fillSignerDetails(signatureResult, checkResults, result, docSig, verifyOptions);
		}
		catch (ParseException | IOException | PdfException e)
		{
			// Failures here are logged and reported to the caller as an exception.
			Logger.logStackTrace(e);
			throw new RestException("The signature could not be read.", e);
		}
		return result;
	}

	/**
	 * Builds the secpki call to verify a signature.
	 * 
	 * @param docSig
	 *          The signature to be verified
	 * @param verifyOptions
	 *          Options for signature verification
	 * @return The object that is to be send to secpki
	 */
	@NotNull
	private static ReqVerifySignature buildVerifyRequest(final DocumentSig docSig, final VerifyOptions verifyOptions)
	{
		final ReqVerifySignature reqVerifySignature = new ReqVerifySignature();
		// Exactly one signature per request, which is why callers read only checkResults[0].
		reqVerifySignature.setDocumentSig(new DocumentSig[]
		{ docSig });
		// These flags are fixed. Only the report, language, profession OID, embedded OCSP
		// handling, future-age tolerance and CA or qualification requirements follow
		// verifyOptions.
		reqVerifySignature.setVerifyAll(true);
		reqVerifySignature.setEnableSignatureEvidencePreservation(true);
		reqVerifySignature.setEnforceAlgSuitability(false);
		reqVerifySignature.setGenerateVerifyReportsPDF(verifyOptions.isReportRequested());
		reqVerifySignature.setGenerateOverallVerifyReportPDF(verifyOptions.isReportRequested());
		reqVerifySignature.setVerifyReportLanguage(verifyOptions.getReportLanguage());
		reqVerifySignature.setRequireNonRepudiationFlag(false);
		reqVerifySignature.setRequiredAdmissionProfessionOid(verifyOptions.getRequiredAdmissionProfessionOid());
		reqVerifySignature.setIgnoreOcspResponseEmbeddedInSig(verifyOptions.isIgnoreOcspResponseEmbedded());
		// A tolerance of zero or less is not sent, leaving the request's default.
		if (verifyOptions.getFutureAgeTolerance() > 0)
		{
			reqVerifySignature.setSignatureFutureAgeTolerance(verifyOptions.getFutureAgeTolerance());
		}
		reqVerifySignature.setRequireQualifiedCert(verifyOptions.isRequireQualifiedCert());
		// One option drives both the qualified-certificate and the qualified-device requirement,
		// so the two cannot be set separately.
		reqVerifySignature.setRequirePrivKeyInQualifiedSignatureCreationDevice(verifyOptions.isRequireQualifiedCert());
		reqVerifySignature.setRequireTrustedCA(verifyOptions.isRequireTrustedCa());
		reqVerifySignature.setRequireKnownCA(verifyOptions.isRequireKnownCa());
		reqVerifySignature.setAllowPseudonym(true);
		reqVerifySignature.setReturnSignersCert(false);
		reqVerifySignature.setReturnSignersUserId(false);
		reqVerifySignature.setTreatExistingSigAsError(false);
		reqVerifySignature.setInsertTimestampIfMissing(false);
		// The long-term archive options decide whether the signatures are stored, time stamped.
		reqVerifySignature.setStoreSignatures(verifyOptions.isSimpleSignature() || verifyOptions.isSaveHashes());
		reqVerifySignature.setInsertArchiveTimestamp(verifyOptions.isTimestamped());

		return reqVerifySignature;
	}

	/**
	 * Performs a call of the SecPKI service to verify a document signature.
	 * 
	 * @param docSig
	 *          The signature to be verified
	 * @param verifyOptions
	 *          Options for signature verification
	 * @return The outcome of SecPKI signature verification
	 * @throws ServiceException
	 *           If the verification call fails
	 * @throws SQLException
	 *           If a database access fails
	 * @throws DatabaseException
	 *           If a database access fails
	 */
	private final ResVerifySignature callVerifyService(final DocumentSig docSig,
			final VerifyOptions verifyOptions)
					throws ServiceException, SQLException, DatabaseException
	{

		ReqVerifySignature request = buildVerifyRequest(docSig, verifyOptions);

		final Long ltaOrgId = verifyOptions.getLtaOrgId();
		final SecPkiSigningClient secpkiClient = DaoFactory.getDao(SecPkiSigningClient.class);

		final ResVerifySignature signatureResult = secpkiClient.verifySignature(
				request, ltaOrgId, false, connection);
		
		Logger.logInfo("Signature verification result: SecPKIStatus=" + signatureResult.getStatusCode());
		
		return signatureResult;
	}

	/**
	 * Determines the certificate found in the signature and fills in the
	 * signature check result depending on the verify options.
	 * 
	 * @param signatureResult
	 *          The outcome of SecPKI signature verification
	 * @param checkResults
	 *          The non-empty document signature check results
	 * @param result
	 *          The map to which the results are written
	 * @param document
	 *          The verified signature (may be null)
	 * @param verifyOptions
	 *          Options for signature verification
	 * @throws ParseException
	 *           If a certificate cannot be parsed
	 * @throws IOException
	 *           If a certificate or PDF cannot be read
	 * @throws PdfException
	 *           If the PDF cannot be processed
	 */
	private final void fillSignerDetails(ResVerifySignature signatureResult,
			final DocumentSigCheckResult[] checkResults, final Map<String, Object> result,
			final DocumentSig document, final VerifyOptions verifyOptions)
					throws ParseException, IOException, PdfException
	{
		// derive signing certificate informations
		CertificateCheckResult[] signerCertCheckResults = checkResults[0].getSignerCertCheckResults();
		// The "allSigs" flags become true only when the certificate array exists. A null array
		// therefore reports every flag as false.
		boolean isSigCertQualified = false;
		boolean allSigsQual = false;
		boolean allSigsUseQualCert = false;
		boolean allSigsSeal = false;
		boolean allSigsLtvEnabled = false;
		boolean allSigsInEidasTrustedList = false;

		final List<Map<String, Object>> signers = new ArrayList<>();
		if (signerCertCheckResults != null)
		{
			// With an empty, non-null array these flags stay true while the result shows zero
			// signers.
			allSigsQual = true;
			allSigsUseQualCert = true;
			allSigsSeal = true;
			allSigsLtvEnabled = true;
			allSigsInEidasTrustedList = true;

			for (int certIndex = 0; certIndex < signerCertCheckResults.length; certIndex++)
			{
				final CertificateCheckResult signerCertCheckResult = signerCertCheckResults[certIndex];

				// Null entries leave the flags untouched, but certIndex still counts them, so
				// report numbers can skip values.
				if (signerCertCheckResult != null)
				{
					final Map<String, Object> signer = new LinkedHashMap<>();

					// Overwritten for each signer, so after the loop it holds only the last
					// signer's value.
					isSigCertQualified = ObjectUtils.isTrue(
							signerCertCheckResult.isQualified())
							&& signerCertCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
					// Both conditions are required. For example, an OCSP response from the
					// signature with no chain found in it gives false.
					final boolean isLtvEnabled = signerCertCheckResult.isOcspRespFromSigUsed()
							&& signerCertCheckResult.isCertChainFoundInSig();
					allSigsQual = allSigsQual && isSigCertQualified;
					// This checks the certificate alone. It can be true while allSigsQual is
					// false, when a key is not in a qualified device.
					allSigsUseQualCert = allSigsUseQualCert && ObjectUtils.isTrue(
							signerCertCheckResult.isQualified());
					allSigsSeal = allSigsSeal && signerCertCheckResult.isSeal();
					allSigsLtvEnabled = allSigsLtvEnabled && isLtvEnabled;
					allSigsInEidasTrustedList = allSigsInEidasTrustedList && signerCertCheckResult.isEidasTrustedListUsed();

					if (verifyOptions.isReportRequested())
					{
						// The report goes into the signer map, but the signers reach the result only
						// when a detailed result is requested.
						putVerificationReport(signer, signerCertCheckResult, document, verifyOptions, certIndex);
					}
					if (verifyOptions.isDetailedResult())
					{
						signer.put("isqualifiedsig", isSigCertQualified);
						signer.put("isqualifiedzertessig", signerCertCheckResult.isQualifiedZertES());
						signer.put("isseal", signerCertCheckResult.isSeal());
						signer.put("timestamponly", signerCertCheckResult.isTimestampOnly());
						signer.put("eidastrustedlistused", signerCertCheckResult.isEidasTrustedListUsed());
						signer.put("ocsprespfromsigused", signerCertCheckResult.isOcspRespFromSigUsed());
						signer.put("certchainfoundinsig", signerCertCheckResult.isCertChainFoundInSig());
						signer.put("isltvenabled", isLtvEnabled);
						signer.put("issignature", Boolean.TRUE);
						signer.put("sigexists", Boolean.TRUE);
						signer.put("signer", signerCertCheckResult.getSignersName());
						signer.put("signingtime", signerCertCheckResult.getSigningTime());
						signer.put("signingtimebasedontimestamp", signerCertCheckResult.isSigningTimeBasedOnTimestamp());
						signer.put("signaturecontainstimestamp", signerCertCheckResult.isSignatureContainsTimestamp());
						signer.put("isqualifiedcert", signerCertCheckResult.isQualified());
						signer.put("privkeyinqualifiedsignaturecreationdevice",
								signerCertCheckResult.isPrivKeyInQualifiedSignatureCreationDevice());
						signer.put("dochashmatchessig", signerCertCheckResult.isDocumentHashMatchesSignature());
						signer.put("sigcertstatus", signerCertCheckResult.getCertStatus());
						signer.put("sigcertcheckerrormsg", signerCertCheckResult.getCertStatusErrorMsg());
						signer.put("sigcertcheckmsg", signerCertCheckResult.getCertStatusCheckMsg());

						putIssuerInfo(signer, signerCertCheckResult);

						// The same value for every signer, taken from whether the whole answer's
						// status code is 0.
						signer.put("ltaentryexists", (signatureResult.getStatusCode()) == 0);
						signer.put("localizedsigcerterrorcheckmsg", errorMessageFor(signerCertCheckResult.getCertStatus(),
								verifyOptions.getReportLanguage()));
						signer.put("ltaorgid", verifyOptions.getLtaOrgId());

						// The PDF test checks the signature bytes, which in verifySignature are
						// the uploaded signature file.
						if (document != null && StringUtil.isPdf(document.getSignature()))
						{
							signer.put("pageindex", signerCertCheckResult.getPageIndex());
							signer.put("signaturerect", signerCertCheckResult.getSignatureRect());
							signer.put("referstoalldocversions", signerCertCheckResult.isRefersToAllDocVersions());
							signer.put("visiblecontentchanged", signerCertCheckResult.isVisibleContentChanged());
							signer.put("pdfdocumentversion", signerCertCheckResult.getPdfDocumentVersion());
						}
					}
					signers.add(signer);
				}
			}
		}

		// Overall validity comes from the first check result only.
		result.put("allsigsvalid", checkResults[0].isValid());
		result.put("allsigsqual", allSigsQual);
		result.put("allsigsusequalcert", allSigsUseQualCert);
		result.put("allsigsseal", allSigsSeal);
		result.put("allsigsltvenabled", allSigsLtvEnabled);
		result.put("allsigcertsineidastrustedlist", allSigsInEidasTrustedList);

		// same value as allsigsvalid
		result.put("sigcheckresult", checkResults[0].isValid());
		// Counts every non-null signer certificate check result.
		result.put("numberofsigs", signers.size());
		// Stays 0 for non-PDF input. For a PDF it is overwritten with the annotation count of the
		// parsed file.
		result.put("numberofsimplesigs", 0);
		if (document != null && StringUtil.isPdf(document.getSignature()))
		{
			// A PdfException or IOException from parsing reaches the caller.
			final PdfDocument pdf = new PdfDocument(document.getSignature());
			result.put("numberofsimplesigs", pdf.getSignatureAnnotationCount());
		}

		if (verifyOptions.isDetailedResult())
		{
			result.put("signerslist", signers);
		}

		if (verifyOptions.isReportRequested())
		{
			// The overall report, kept alongside the per-signer reports stored under "report".
			result.put("verificationreport", checkResults[0].getOverAllVerificationReportPdf());
		}
	}

	/**
	 * Puts information about the issuer of a signature certificate into the given
	 * map.
	 * 
	 * @param signer
	 *          Map to which signer details are written
	 * @param signerCertCheckResult
	 *          Signature certificate check result which may contain cert in its
	 *          binary form
	 * @throws ParseException
	 *           If the certificate cannot be parsed
	 * @throws IOException
	 *           If the certificate cannot be read
	 */
	private final void putIssuerInfo(final Map<String, Object> signer,
			final CertificateCheckResult signerCertCheckResult)
					throws ParseException, IOException
	{

		String issuer = null, issuerOrg = null;
		byte[] cert = signerCertCheckResult.getCertificate();
		// With certificate bytes, the issuer and organization come from the parsed certificate.
		// Otherwise only the check result's issuer string is used, and "issuerorg" is null.
		if (cert != null)
		{
			final X509Cert x509cert = new X509Cert(cert);
			// A certificate without an issuer name leaves both values null.
			if (x509cert.getIssuer() != null)
			{
				issuer = x509cert.getIssuer().toDisplayString(true);
				issuerOrg = x509cert.getIssuer().getOrganization();
			}
		}
		else
		{
			issuer = signerCertCheckResult.getIssuer();
			issuerOrg = null;
		}
		signer.put("issuer", issuer);
		signer.put("issuerorg", issuerOrg);
	}

	/**
	 * Adds the given PDF signature verification report to the given map. To
	 * create a unique name of the report, the i-th consecutive number of the
	 * signature within the document is appended.
	 * 
	 * @param result
	 *          The map to which the report is to be added
	 * @param signerCertCheckResult
	 *          The verification result that contains the report
	 * @param document
	 *          The verified signature, used for the report name (may be null)
	 * @param verifyOptions
	 *          Options for signature verification (assertion: may not be null)
	 * @param consecutiveNumber
	 *          Number of signature within the document
	 */
	private final void putVerificationReport(final Map<String, Object> result,
			final CertificateCheckResult signerCertCheckResult, final DocumentSig document,
			final VerifyOptions verifyOptions, int consecutiveNumber)
	{
		// Makes the method do nothing without a requested report, whatever the caller checks.
		if (!verifyOptions.isReportRequested())
			return;

		final byte[] report = signerCertCheckResult.getVerificationReportPdf();
		result.put("report", report);

		String reportName;
		if (document != null && document.getSignatureFileName() != null)
		{
			// For example, "contract.p7s" with number 2 gives
			// "contract.p7s-2-verification-report.pdf".
			reportName = document.getSignatureFileName() + '-' + consecutiveNumber
					+ "-verification-report.pdf";
		}
		else
		{
			// A new SimpleDateFormat on each call, since instances are not thread-safe. Two
			// reports named in the same second differ only by consecutiveNumber.
			final SimpleDateFormat sdfDate = new SimpleDateFormat("dd_MM_yyyy-HH_mm_ss");
			final String timestamp = sdfDate.format(new Date());
			reportName = timestamp + '-' + consecutiveNumber + "-verification-report.pdf";
		}
		result.put("reportname", reportName);
		result.put("reportsize", report.length);
	}

	
	/*
	 * Applies the augmented signature to the given latest version, or puts it
	 * into the result if there is no latest version.
	 */
	private final void applyAugmentedSignature(final DocumentSigCheckResult[] checkResults,
			HttpContent document, final Map<String, Object> result, SignatureDocument latestVersion)
	{
		// put augmented signature
		byte[] augSig = checkResults[0].getAugmentedSignature();
		// A missing augmented signature is only logged. Neither the latest version nor the result
		// is changed.
		if (augSig == null)
		{
			Logger.logWarning(
					"No augmented signature available. Hence the signature may not be in long term validation format.");
		}
		else
		{
			// The supplier defers building the message, so document.getBytes() runs only if the
			// notice is actually logged.
			Logger.logNoticeSupplier(
					() -> "Replacing the signature of " + document.getBytes().length + " bytes with the augmented signature of "
							+ augSig.length + " bytes.");
			// Exactly one happens: either the latest version is changed in place or "augmentedSig"
			// is put into the result.
			if (latestVersion != null)
			{
				latestVersion.replaceSignature(augSig);
			}
			else
			{
				result.put("augmentedSig", augSig);
			}
		}

	}
}
