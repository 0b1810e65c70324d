package welroren.secsignersigg;

import welroren.secsignerext.ServiceException;
import welroren.secsignerext.StringUtil;

import welroren.secsignerext.RestException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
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
import welroren.secsignerext.ApplicationType;
import welroren.secsignerext.ServiceComponent;
import welroren.secsignerext.ServiceScope;
import welroren.secsignerext.Injected;
import welroren.secsignerext.Logger;

/**
 * A helper class to verify document signatures
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class SignatureVerifier {

	@Injected
	private Connection connection;
	
	/**
	 * Verifies the given signature file, optionally against the given
	 * document, and returns the verification results as a map. If the
	 * signature could not be verified, the map contains an "error" entry with
	 * a localized message.
	 * 
	 * @param sink
	 *            receives the augmented signature if one is available; if
	 *            null, the augmented signature is put into the result map as
	 *            "augmentedSig"
	 * @param document
	 *            the signed document or null
	 * @param sigFile
	 *            the signature file
	 * @param ocspResponses
	 *            OCSP responses to use for the verification or null
	 * @param options
	 *            the verification options
	 * @return the verification results
	 */
	@NotNull
	public Map<String, Object> verifyDocumentSignature(
			AugmentedSignatureSink sink, HttpResponse document,
			HttpResponse sigFile, byte[][] ocspResponses,
			VerifyOptions options) {

		Logger.info("Verify given signature: "
				+ ((sigFile == null) ? "null" : sigFile.getName()));
		// Insertion order is kept, so callers see the keys in the order they are added below.
		Map<String, Object> res = new LinkedHashMap<>();
		
		// A missing or empty signature file stops here with only an error entry. Options must be
		// non-null because its language is read even on this path.
		if(sigFile == null || sigFile.getLength() < 1) {
			res.put("error",
					Messages.getMessage(options.getLanguage(), 56900001));
			return res;
		}
		
		res.put("sigfilename", sigFile.getName());

		DocumentSig docSig = new DocumentSig();
		docSig.setSignatureFileName(sigFile.getName());
		docSig.setSignature(sigFile.getContent());
		
		if (ocspResponses != null) {
			docSig.setOcspResponses(ocspResponses);
		}
		if(document != null) {
			docSig.setDocument(document.getContent());
		}

		try {

			// send verification request
			ResVerifySignature response = sendVerifyRequest(docSig, options);
			Logger.info("Signature verification result: SecPKIStatus="
					+ response.getStatusCode());
			// The map gets sigexists=false and an error, but processing continues. If the response
			// then has no check results, extractResults throws and the catch block replaces this
			// error with the generic one.
			if (response.getStatusCode() == 2005) {
				res.put("sigexists", Boolean.FALSE);
				if (StringUtil.isNotEmpty(docSig.getSignature())) {
					res.put("error",
							Messages.getMessage(options.getLanguage(), 50004036));
				} else {
					res.put("error",
							Messages.getMessage(options.getLanguage(), 50004028));
				}
			}
			DocumentSigCheckResult[] documentSigCheckResults = extractResults(response);

			// The augmented signature is handed over before the results are filled in, so it still
			// reaches the sink or the map if fillVerificationResults throws.
			applyAugmentedSignature(documentSigCheckResults, sigFile, res,
					sink);
			fillVerificationResults(response, documentSigCheckResults, res, docSig, options);

		} catch (Exception e) {
			// Any failure, including one from extractResults or fillVerificationResults, ends in a
			// generic error entry. Entries already put into res are kept.
			Logger.error(e, "Could not verify signature");
			res.put("error", Messages.getMessage(options.getLanguage(),
					13000099,
					new String[] { Messages.getMessage(options.getLanguage(), 24020003) }));
			if (e instanceof ServiceException) {
				int statusCode = ((ServiceException) e).getCode();
				// Only these three service codes mark the check as failed. For every other
				// exception, sigcheckresult stays absent.
				if(statusCode == 4043 || statusCode == 4047 || statusCode == 301) {
					res.put("sigcheckresult", Boolean.FALSE);
				}
			}
		}
		return res;
	}

	/**
	 * Validates the response of the PKI verification task and extracts the
	 * document signature check results if available. If not, an
	 * {@link RestException} is raised. Otherwise the extracted document
	 * signature check results are returned.
	 * 
	 * @param response
	 *            the response of the verification request
	 * @return the document signature check results, never empty
	 * @throws RestException if the response contains no results
	 */
	private final DocumentSigCheckResult[] extractResults(ResVerifySignature response) throws RestException {
		// Null and empty arrays are both treated as missing, so callers may index [0] without a
		// check.
		DocumentSigCheckResult[] documentSigCheckResults = response.getDocumentSigCheckResult();
		if (documentSigCheckResults == null
				|| documentSigCheckResults.length < 1) {
			throw new RestException(
					"Verified signature but did not get any results for signature verification.");
		}
		return documentSigCheckResults;
	}
	
	/**
	 * Localizes the status codes 304, 311, 316 and 325 of a signer certificate
	 * check. Null is returned for other codes.
	 * 
	 * @param code the status code to translate
	 * @param language the language of the request 
	 * @return the translated message
	 */
	private final String localizeStatusCode(int code, String language) {
		// Any other code, including 0, yields null, which is stored as such in the signer map.
		switch(code) {
		case 304: return Messages.getMessage(language, 50004029);
		case 311: return Messages.getMessage(language, 50004034);
		case 316: return Messages.getMessage(language, 50004033);
		case 325: return Messages.getMessage(language, 60005012);
		}
		return null;
	}
	
	/**
	 * Verify the document hash signature tuples in one batch.
	 * 
	 * @param hashes
	 *            the hash signature tuples to verify.
	 * @param options
	 *            the verification options
	 * @return the verification results in right order.
	 * @throws RestException
	 */
	public List<Map<String, Object>> verifyAllSignatures(
			@NotNull SignatureHashes hashes, @NotNull VerifyOptions options)
			throws RestException {
		Objects.requireNonNull(hashes,
				"Cannot verify hash signature tuples. SignatureHashes instance is null.");
		Logger.info("Verify " + hashes.size() + " signatures");

		// One request is sent per tuple, in iteration order. The first RestException aborts the
		// batch and discards the results gathered so far.
		List<Map<String, Object>> resultList = new LinkedList<>();

		for (SignatureHash hash : hashes) {
			DocumentSig docSig = new DocumentSig();
			docSig.setDocumentHash(hash.getDocumentHash());
			docSig.setSignature(hash.getSignature());

			Map<String, Object> results = new LinkedHashMap<>();
			results.put("hash", hash.getHash());
			// documentid is omitted rather than stored as null.
			if (hash.getDocumentId() != null) {
				results.put("documentid", hash.getDocumentId());
			}
			results.put("sigcheck", verifySignatureResult(docSig, options));

			resultList.add(results);
		}

		return resultList;
	}

	/**
	 * Verifies the given signature and returns the verification results as a
	 * map.
	 * 
	 * @param sig
	 *            the document signature to verify.
	 * @param options
	 *            the verification options
	 * 
	 * @return the verification results
	 * @throws RestException
	 *             if the signature could not be verified or read
	 */
	public Map<String, Object> verifySignatureResult(@NotNull DocumentSig sig,
			@NotNull VerifyOptions options) throws RestException {

		ResVerifySignature response = null;
		try {
			response = sendVerifyRequest(sig, options);
		} catch (ServiceException | SQLException | SecPkiException e) {
			throw new RestException("The signature could not be verified.", e);
		}
		// Unlike verifyDocumentSignature, status 2005 raises an exception here rather than adding
		// an error entry.
		if (response.getStatusCode() == 2005) {
			throw new RestException("The signature could not be read.");
		}
		DocumentSigCheckResult[] documentSigCheckResults = extractResults(response);

		Map<String, Object> res = new HashMap<>();
		// Errors while filling are only logged, so the returned map may be partly filled or empty.
		try {
			fillVerificationResults(response, documentSigCheckResults, res, sig, options);
		} catch (ParseException | IOException | SignatureFormatException e) {
			Logger.error(e);
		}

		return res;
	}

	/**
	 * Builds the verification request for the given signature from the given
	 * options.
	 * 
	 * @param sig
	 *            the actual signature
	 * @param options
	 *            the verification options
	 * 
	 * @return the populated request
	 */
	private static @NotNull ReqVerifySignature buildVerifyRequest(
			DocumentSig sig, VerifyOptions options) {
		ReqVerifySignature result = new ReqVerifySignature();

		// There is exactly one signature per request, which is why callers evaluate only the first
		// check result.
		result.setDocumentSig(new DocumentSig[] { sig });

		result.setVerifyAll(true);
		result.setEnableSignatureEvidencePreservation(true);
		result.setEnforceAlgSuitability(false);
		// One option drives both the per-signer reports and the overall report.
		result.setGenerateVerifyReportsPDF(options.generatePdfReports());
		result.setGenerateOverallVerifyReportPDF(options.generatePdfReports());
		result.setVerifyReportLanguage(options.getLanguage());

		result.setRequireNonRepudiationFlag(false);
		result.setRequiredAdmissionProfessionOid(options.getRequiredAdmissionProfessionOid());

		result.setIgnoreOcspResponseEmbeddedInSig(options.isIgnoreOcspResponseEmbedded());

		// the tolerance is only set if a positive value is configured
		if (options.getSignatureFutureAgeTolerance() > 0) {
			result.setSignatureFutureAgeTolerance(options.getSignatureFutureAgeTolerance());
		}
		// The qualified certificate option also requires the private key to be in a qualified
		// signature creation device.
		result.setRequireQualifiedCert(options.requireQualifiedCert());
		result.setRequirePrivKeyInQualifiedSignatureCreationDevice(options.requireQualifiedCert());
		result.setRequireTrustedCA(options.requireTrustedCA());
		result.setRequireKnownCA(options.requireKnownCA());
		
		result.setAllowPseudonym(true);
		
		result.setReturnSignersCert(false);
		result.setReturnSignersUserId(false);
		
		result.setTreatExistingSigAsError(false);
		
		result.setInsertTimestampIfMissing(false);
		result.setInsertArchiveTimestamp(false);

		return result;
	}

	/**
	 * Sends a verification request for the given signature.
	 * 
	 * @param sig			verification object
	 * @param options		the verification options
	 * @return		the result object
	 * @throws ServiceException		if the verification failed
	 * @throws SQLException			if there was a problem with the database
	 * @throws SecPkiException		if there was a problem reported by SecPKI
	 */
	private final ResVerifySignature sendVerifyRequest(final DocumentSig sig,
			VerifyOptions options)
			throws ServiceException, SQLException, SecPkiException {
		ReqVerifySignature req = buildVerifyRequest(sig, options);
		Long ltaOrgId = options.getLtaOrgId();
		VerifyService verifyService = SecPki.getService(VerifyService.class);
		// actually verify signature
		ResVerifySignature response = verifyService.verify(req, ltaOrgId, false, connection);
		Logger.info("Signature verification result: SecPKIStatus="
				+ response.getStatusCode());
		return response;
	}
	
	/**
	 * add the verification information into the result map
	 * 
	 * @param response
	 *            the current response object.
	 * @param documentSigCheckResults
	 *            the check results; only the first one is evaluated.
	 * @param res
	 *            the map to be filled
	 * @param compareSig
	 *            the signature to verify
	 * @param options
	 *            the verification options
	 * @throws ParseException
	 * @throws IOException
	 * @throws SignatureFormatException
	 */
	private final void fillVerificationResults(ResVerifySignature response,
			DocumentSigCheckResult[] documentSigCheckResults,
			Map<String, Object> res, DocumentSig compareSig, VerifyOptions options)
			throws ParseException, IOException, SignatureFormatException {
		// All aggregate flags stay false when no signer results are returned. Once the list is
		// non-null they start true and are cleared by any signer that lacks the property, so a
		// list holding only null entries reports them all as true.
		boolean allSigsqual = false;
		boolean allSigsqualify = false;
		boolean allSigsseal = false;
		boolean allSigsltvenabled = false;
		boolean allSigcertsineidastrustedlist = false;
		List<Map<String, Object>> signerslist = new ArrayList<>();

		// only one, as only one signature is verified
		DocumentSigCheckResult verificationResult = documentSigCheckResults[0];
		CertificateCheckResult[] list = verificationResult.getSignerCertCheckResults();
		if(list != null) {
			allSigsqual = true;
			allSigsqualify = true;
			allSigsseal = true;
			allSigsltvenabled = true;
			allSigcertsineidastrustedlist = true;
			// The index also counts null entries, so report names keep the signer's position in
			// the array.
			for(int i=0;i<list.length;i++) {
				SignerCertResult signerResult = list[i];
				if(signerResult == null)
					continue;
				Map<String,Object> singleSigInfo = new LinkedHashMap<>();
				boolean isQualifiedSig = ValueUtil.isTrue(signerResult.isQualifiedCert()) && signerResult.isPrivKeyInQualified();
				boolean isLtvEnabled = signerResult.isOcspFromSigUsed() && signerResult.isCertChainFoundInSig();
				
				allSigsqual &= isQualifiedSig;
				allSigsqualify = allSigsqualify && ValueUtil.isTrue(signerResult.isQualifiedCert());
				allSigsseal = allSigsseal && signerResult.isSeal();
				allSigsltvenabled &= isLtvEnabled;
				allSigcertsineidastrustedlist = allSigcertsineidastrustedlist && signerResult.isEidasTrustedListUsed();
				if(options.generatePdfReports()) {
					putReport(singleSigInfo, signerResult, compareSig, options, i);
				}
				// Signers enter signerslist only when signer details are enabled, so numberofsigs
				// is 0 otherwise. The aggregate flags are computed either way.
				if(options.includeSignerDetails()) {
					singleSigInfo.put("isqualifiedsig", isQualifiedSig);
					singleSigInfo.put("isqualifiedzertessig", signerResult.isQualifiedZertes());
					singleSigInfo.put("isseal", signerResult.isSeal());
					singleSigInfo.put("timestamponly", signerResult.isTimestampOnly());
					singleSigInfo.put("eidastrustedlistused", signerResult.isEidasTrustedListUsed());
					singleSigInfo.put("ocsprespfromsigused", signerResult.isOcspFromSigUsed());
					singleSigInfo.put("certchainfoundinsig", signerResult.isCertChainFoundInSig());
					singleSigInfo.put("isltvenabled", isLtvEnabled);
					singleSigInfo.put("issignature", Boolean.TRUE);
					singleSigInfo.put("sigexists", Boolean.TRUE);

					singleSigInfo.put("signer", signerResult.getSigner());
					singleSigInfo.put("signingtime", signerResult.getSigningTime());
					singleSigInfo.put("signingtimebasedontimestamp", signerResult.getSigningTimeBasedOnTimestamp());
					singleSigInfo.put("signaturecontainstimestamp", signerResult.isSignatureContainsTimestamp());

					singleSigInfo.put("isqualifiedcert", signerResult.isQualifiedCert());
					singleSigInfo.put("privkeyinqualifiedsignaturecreationdevice", signerResult.isPrivKeyInQualified());

					singleSigInfo.put("dochashmatchessig", signerResult.isDocHashMatchesSig());
					singleSigInfo.put("sigcertstatus", signerResult.getStatus());
					singleSigInfo.put("sigcertcheckerrormsg", signerResult.getStatusMessage());
					singleSigInfo.put("sigcertcheckmsg", signerResult.getCheckMessage());
					putIssuerInfo(singleSigInfo, signerResult);

					// ltaentryexists is true only when the overall response status is 0, and it is
					// the same for every signer.
					singleSigInfo.put("ltaentryexists", response.getStatusCode() == 0);
					singleSigInfo.put("localizedsigcerterrorcheckmsg", localizeStatusCode(signerResult.getStatus(), options.getLanguage()));

					singleSigInfo.put("ltaorgid", options.getLtaOrgId());
					// Position and PDF version data are added only when the verified object
					// carries signature bytes.
					if (compareSig != null && StringUtil.isNotEmpty(compareSig.getSignature())) {
						singleSigInfo.put("pageindex", signerResult.getPageIndex());
						singleSigInfo.put("signaturerect", signerResult.getSignatureRect());
						singleSigInfo.put("referstoalldocversions", signerResult.isRefersToAllDocVersions());
						singleSigInfo.put("visiblecontentchanged", signerResult.isVisibleContentChanged());
						singleSigInfo.put("pdfdocumentversion", signerResult.getPdfDocumentVersion());
					}

					signerslist.add(singleSigInfo);
				}
			}
		}

		// allsigsvalid and sigcheckresult both carry the validity of the first check result.
		res.put("allsigsvalid", verificationResult.isValid());
		res.put("allsigsqual", Boolean.valueOf(allSigsqual));
		res.put("allsigsusequalcert", Boolean.valueOf(allSigsqualify));
		res.put("allsigsseal", Boolean.valueOf(allSigsseal));
		res.put("allsigsltvenabled", Boolean.valueOf(allSigsltvenabled));
		res.put("allsigcertsineidastrustedlist", Boolean.valueOf(allSigcertsineidastrustedlist));
		res.put("sigcheckresult", verificationResult.isValid());
		res.put("numberofsigs", signerslist.size());
		// Defaults to 0 and is replaced by the counter's result only when signature bytes are
		// present.
		res.put("numberofsimplesigs", 0);
		if (compareSig != null && StringUtil.isNotEmpty(compareSig.getSignature())) {
			PdfSignatureCounter counter = new PdfSignatureCounter(compareSig.getSignature());
			res.put("numberofsimplesigs", counter.countSignatures());
		}
		if (options.includeSignerDetails())
			res.put("signerslist", signerslist);
		if(options.generatePdfReports()) {
			res.put("verificationreport", verificationResult.getOverAllVerificationReportPdf());
		}
	}

	private final void putIssuerInfo(Map<String, Object> singleSigInfo,
			SignerCertResult signerResult) throws ParseException, IOException {
		String issuer = null;
		String issuerOrg = null;
		byte[] certBytes = signerResult.getCertBytes();
		// Parsed certificate bytes take precedence, and issuerOrg is only known from them. If the
		// parsed certificate has no issuer name, both values stay null and the plain issuer string
		// is not used.
		if(certBytes != null) {
			CertParser certParser = new CertParser(certBytes);
			if(certParser.getIssuerName() != null) {
				issuer = certParser.getIssuerName().toString(true);
				issuerOrg = certParser.getIssuerName().getOrganization();
			}
		} else {
			issuer = signerResult.getIssuer();
		}
		singleSigInfo.put("issuer", issuer);
		singleSigInfo.put("issuerorg", issuerOrg);
	}

	/**
	 * Puts the verification report of a single signer into the given map.
	 * 
	 * @param signerResult the map to be filled
	 * @param certResult the check result of the signer
	 * @param compareSig the verified signature
	 * @param options the verification options
	 * @param index the number of the pdf signer if there are multiple ones
	 */
	private final void putReport(Map<String, Object> signerResult, SignerCertResult certResult, DocumentSig compareSig, VerifyOptions options, final int index) {
		// Returns without touching the map when reports are disabled, although the caller checks
		// this too.
		if(!options.generatePdfReports()) {
			return;
		}
		
		String filename = null;

		byte[] byteData = certResult.getReport();
        signerResult.put("report", byteData);

        // Example: signature file a.pdf and index 2 give a.pdf-2-verification-report.pdf. Without
        // a file name, the current time in dd_MM_yyyy-HH_mm_ss form takes its place.
        if ((compareSig != null) && (compareSig.getSignatureFileName() != null)) {
            filename = compareSig.getSignatureFileName() + '-' +index+ "-verification-report.pdf";
        } else {
            DateFormat df = new SimpleDateFormat("dd_MM_yyyy-HH_mm_ss");
            Date now = new Date();
            filename = df.format(now) + '-' + index + "-verification-report.pdf";
        }
		signerResult.put("reportname", filename);
		signerResult.put("reportsize", byteData.length);
	}

	/**
	 * Hands the augmented signature to the sink or, if there is no sink,
	 * stores it as "augmentedSig" in "res".
	 * 
	 * @param documentSigCheckResults
	 *            the verification results; only the first one is evaluated.
	 * @param document
	 *            the signature file, used for logging its size
	 * @param res
	 *            the result to which the augmented signature shall be added.
	 * @param sink
	 *            the receiver of the augmented signature or null
	 */
	private final void applyAugmentedSignature(
			DocumentSigCheckResult[] documentSigCheckResults,
			HttpResponse document, Map<String, Object> res,
			AugmentedSignatureSink sink) {
		byte[] augmentedSig = documentSigCheckResults[0]
				.getAugmentedSignature();
		if (augmentedSig == null) {
			Logger.warn(
					"No augmented signature available. "
					+"Hence the signature may not be in long term validation format.");
		} else {
			// The message is passed as a supplier, so the content length is computed only if the
			// logger evaluates it.
			Logger.debug(()->"Replacing the signature of "
					+ document.getContent().length
					+ " bytes with the augmented signature of "
					+ augmentedSig.length + " bytes.");
			// The augmented signature goes to exactly one place: the sink if present, otherwise
			// the result map.
			if(sink != null) {
				sink.accept(augmentedSig);
			} else {
				res.put("augmentedSig", augmentedSig);
			}
		}
	}
}
