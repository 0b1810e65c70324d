/*
 * Lists, inspects, downloads, creates and reopens archive portfolios. Reads are routed by path
 * parameters: none lists portfolios, a single id returns details with documents and signature
 * info, "Download" builds a portfolio download, and "Unfetched" returns details for the
 * organisation's root portfolios after the organisation-wide right is asserted. Updates either
 * archive the documents of a workflow portfolio, set a processed status, or make a portfolio
 * available again, and each route asserts its own data right first. The portfolio fetch count is
 * the state these paths share: downloads raise it, a forced status update can set it to one, and
 * makePortfolioAvailable resets it along with the documents' download counts. The status and
 * availability updates end by returning listPortfolioDetails for the same id.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

public class ArchivePortfolioHandler extends WorkflowPortfolioProcessor {


	/**
	 * Reads and updates are allowed. Deletes are rejected in handleDelete.
	 */
	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}


	@Override
	protected void handleRequest(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
		if (getParamCount() == 0) {
			result = listPortfolios(requestContext, conn);
		}
		else if (getParamCount() == 1 && !hasParams(new String[]{"Download"}) && !hasParams(new String[]{"Unfetched"})) {
			// A single path parameter that is neither route keyword is taken as the portfolio id.
			Long chosenId = getLongParam(0);
			try {
				result = listPortfolioDetails(chosenId, requestContext, conn);
			}
			catch (JsonParseException e) {
				throw serverErrorWithCause("Cannot parse signatures JSON of ArchPortfolio with ID " + chosenId, e);
			}
		}
		else if (hasParams(new String[]{"Download"})) {
			if (getParamCount() == 2) {
				// The portfolio id is read from the second path parameter.
				result = buildPortfolioDownload(getLongParam(1), requestContext, conn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else {
			
			// The organisation-wide right is asserted before the keyword is checked, so a caller
			// without it gets a permission error rather than wrongParameterCount.
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive");
			
			if (hasParams(new String[]{"Unfetched"})) {
				try {
					result = listUnfetchedPortfolios(requestContext, conn);
				}
				catch (JsonParseException e) {
					throw serverErrorWithCause("Cannot parse signatures JSON of ArchPortfolio", e);
				}
			}
			else {
				throw wrongParameterCount();
			}
		}
	}
	

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
		// Creation is chosen by the request parameters "portfolioId" and "fileId". These are
		// tested before the path routes, so any update that carries both creates an archive.
		if (hasRequestParam("portfolioId") && hasRequestParam("fileId")) {
			
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive");

			Long portfolioId = getLongFirst(new String[]{"portfolioId"});
			String fileId = getRequestParam(new String[]{"fileId"});
			
			// Get organization ID from either current session or LTA request
			Long orgId;
			// The "ltaorgid" override applies only when the licence grants LTA access and the
			// parameter is present. If its value yields null, the session organisation is used.
			if(PermissionCache.checkPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", requestContext::getLicence) && hasRequestParam("ltaorgid")) {
				orgId = ObjectUtils.defaultIfNullSupplied(getLongFirst(new String[]{"ltaorgid"}), this::getOrgId3);
			}
			else {
				orgId = getOrgId3();
			}
			
			// orgId only feeds signature verification. createArchive stores the new portfolio
			// under the session organisation and the session user.
			Long newId = createArchive(fileId, portfolioId, orgId, requestContext, conn);
			result.put("archivePortfolioId", newId);
			
		}
		else if (getParamCount() == 2 && hasParams(new String[]{"ProcessedStatus"})) {
			
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus");

			Long chosenId = getLongParam(0);
			try {
				result = processStatusUpdate(chosenId, requestContext, conn);
			}
			catch (JsonParseException e) {
				throw serverErrorWithCause("Cannot parse signatures JSON of ArchPortfolio with ID " + chosenId, e);
			}
		}
		else if (getParamCount() == 2 && hasParams(new String[]{"MakeAvailable"})) {
			
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable");
			
			Long chosenId = getLongParam(0);
			String fileId = getRequestParam(new String[]{"fileId"});
			try {
				result = makePortfolioAvailable(chosenId, fileId, requestContext, conn);
			}
			catch (JsonParseException e) {
				throw serverErrorWithCause("Cannot parse signatures JSON of ArchPortfolio with ID " + chosenId, e);
			}
		}
		else {
			// Any other combination of update parameters ends here.
			throw serverError("The parameters 'portfolioId' and 'fileId' need to be provided.");
		}
	}
	

	@Override
	protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
		throw methodNotAllowed();
	}


	@Override
	public StringBuilder getEmptyHtml()
	{
		StringBuilder loHtml = new StringBuilder();
		// With one path parameter the result is rendered through the details pattern, with the
		// documents list serialised to JSON for "%documents%". Otherwise the result map is
		// rendered generically.
		if(this.getParamCount() == 1){
			loHtml.append(this.getPattern("pattern/pattern_archive_portfolio_details.html"));
			Map<String, String> loKeyVals = this.toStringMap(this.result);
			loKeyVals.put("%documents%", JsonWriter.toJson((Collection<?>) this.result.get("documents")));
			StringUtil.replacePatternsFlagged(loHtml, loKeyVals, false);
		}
		else{
			loHtml.append(this.renderMap(this.result, "archive_portfolio", true));
		}
		return loHtml;
	}


	/**
	 * Copies each document of the workflow portfolio into a new ArchDocument and verifies the
	 * signatures of signed PDFs. It then saves the portfolio first, because its generated id must
	 * be stamped on every document before saveAll. Any exception inside the try, including
	 * RestException, is wrapped in one server error that names the workflow portfolio id.
	 */
	private final Long createArchive(String fileId, Long workFlPortfolioId, Long orgId, RequestContext requestContext, Connection conn) throws RestException, ServiceException, SQLException {
		
		// The workflow configuration is loaded for the session organisation, not for the orgId
		// argument, and this happens outside the try.
		WorkflowConf workflowConf = loadWorkflowConf(getOrgId3(), requestContext, conn);
		
		// Get the documents from the workflow portfolio
		WorkflDocumentMapper workflDocumentDao = new WorkflDocumentMapper(requestContext, getRequestContext());
		try {
			
			List<WorkflDocument> loadedDocuments = workflDocumentDao.findByPortfolioId(workFlPortfolioId, true, conn);
			List<ArchDocument> newDocuments = new ArrayList<ArchDocument>();
			
			for (SignDocument loadedDocument : loadedDocuments) {
			
				// Create empty new document
				ArchDocument newDoc = new ArchDocument();
				newDoc.setWorkflDocumentId(loadedDocument.getDocumentId());
				
				// Find the name of the document and the bytes to copy in the archive
				byte[] docBytes;
				String docName;
				// When data bytes exist, they and the signature name are archived. Otherwise the
				// document bytes are used, named by the signature type if it has text, else by the
				// document name.
				if (loadedDocument.getDataBytes() != null) {
					docBytes = loadedDocument.getDataBytes();
					docName = loadedDocument.getSignatureName();
				}
				else {
					docBytes = loadedDocument.getDocumentBytes();
					docName = StringUtil.hasText(loadedDocument.getSignatureType()) ? loadedDocument.getSignatureType() : loadedDocument.getDocumentName();
				}
				newDoc.setDocumentName(docName);
				newDoc.setDocument(docBytes);
				
				// Analyze archive file bytes if it's a PDF and if it has signatures
				HttpContent archiveFile = null;
				// Only PDF bytes with at least one signed revision are verified. Every other
				// document is saved with its signature fields left unset.
				if (StringUtil.isPdf(docBytes) && PdfSignedRevision.hasRevisions(docBytes)) {
					archiveFile = new HttpContent(docBytes, docName);
				}
				
				if (archiveFile != null) {
					Map<String, Object> verification = checkSignatureResult(null, null, archiveFile, null, true, null, false, orgId, workflowConf);
					// A verification map without "sigcheckresult" counts as invalid signatures.
					Boolean verificationResult = (Boolean)verification.getOrDefault("sigcheckresult", Boolean.FALSE);
					newDoc.setHasSignature(Boolean.TRUE);
					newDoc.setSignaturesValid(verificationResult);
					
					// Save signature information after simplifying it to just the signer sections
					List<Map<String, Object>> signatures;
					// Without "signerslist" an empty list is stored, so the stored signatures are
					// always a JSON array for signed PDFs.
					if (verification.containsKey("signerslist")) {
						signatures = MapUtils.getList(verification, "signerslist");
					}
					else {
						signatures = new ArrayList<Map<String, Object>>();
					}
					// Report data and LTA fields are stripped from each signer entry before
					// storage. The report bytes are kept separately only when "verificationreport"
					// is present.
					for (Map<String, Object> info : signatures) {
						info.remove("reportname");
						info.remove("reportsize");
						info.remove("report");
						info.remove("localizedsigcerterrorcheckmsg");
						info.remove("ltaorgid");
						info.remove("ltaentryexists");
					}
					newDoc.setSignatures(JsonWriter.toJson(signatures).getBytes(StandardCharsets.UTF_8));
					
					if (verification.containsKey("verificationreport")) {
						newDoc.setValidationReportDoc((byte[])verification.get("verificationreport"));
					}
				}
				
				newDocuments.add(newDoc);
				
			}
			
			// Create an archive portfolio
			ArchivePortfolioManager archivePortfolioDao = new ArchivePortfolioManager(requestContext, getRequestContext());
			ArchDocumentDao archiveDocumentDao = new ArchDocumentDao(requestContext, getRequestContext());
			ArchPortfolio archPortfolio = new ArchPortfolio();
			archPortfolio.setApiVersion(ApiVersion.V1.name());
			archPortfolio.setWorkflPortfolioId(workFlPortfolioId);
			archPortfolio.setUserId3(getSessionUserId());
			archPortfolio.setOrgId(getOrgId3());
			archPortfolio.setFileId(fileId);
			
			archivePortfolioDao.savePortfolio(archPortfolio, conn, true);
			
			// Set archive portfolio ID and save the documents
			for (ArchDocument document : newDocuments) {
				// The portfolio id only exists after the save above, so documents are linked here
				// and saved in one batch.
				document.setArchPortfolioId(archPortfolio.getId());
			}
			archiveDocumentDao.saveAll(newDocuments, conn);
			
			return archPortfolio.getId();
			
		} catch (Exception e) {
			throw serverErrorWithCause("Cannot create archive for the portfolio with ID '" + workFlPortfolioId + "'", e);
		}
		
	}
	

	/**
	 * Sets the processed flag and message on an existing portfolio. "success" is required, while
	 * "message" may be null and is stored as given.
	 */
	private final Map<String, Object> processStatusUpdate(Long archPortfolioId, RequestContext requestContext, Connection conn) throws JsonParseException, ServiceException, SQLException, RestException {
		ArchivePortfolioManager manager = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchPortfolio archPortfolio = manager.findPortfolioOrNull(archPortfolioId, conn);
		if (archPortfolio == null) {
			throw itemNotFound("ArchPortfolio", archPortfolioId);
		}
		
		Boolean success = getBooleanFirst(new String[]{"success"});
		String message = getRequestParam(new String[]{"message"});
		
		if (success == null) {
			throw missingParameter("success");
		}
		
		// Set the message as a processed message
		archPortfolio.setModifiedBy(getSessionUserId());
		archPortfolio.setProcessed(success);
		archPortfolio.setProcessedStatusMsg(message);
		
		Boolean forceFetched = getBooleanFirst(new String[]{"forceFetched"});
		// For example, with "forceFetched" true a fetch count of null or 0 becomes 1, so the
		// portfolio counts as fetched, while an existing count of 3 stays 3.
		if (Boolean.TRUE.equals(forceFetched) && ObjectUtils.isNullOrZero(archPortfolio.getFetchCount(), 0L)) {
			archPortfolio.setFetchCount(1L);
		}
		
		try {
			// Save failures become a server error. After saving, the details call still applies
			// the ownership check to the returned data.
			manager.savePortfolio(archPortfolio, conn);
		} catch (ConcurrencyException | ServiceException | SQLException e) {
			throw serverErrorWithCause("Cannot set processed status of archive portfolio with ID " + archPortfolio.getId(), e);
		}
		
		// Return a list of archive details for this ID
		return listPortfolioDetails(archPortfolioId, requestContext, conn);
	}
	

	/**
	 * Builds a download of the whole portfolio. A ServiceException from the lookup is only logged,
	 * and the request then ends as not-found.
	 */
	private final Map<String, Object> buildPortfolioDownload(Long chosenId, RequestContext requestContext, Connection conn) throws RestException, SQLException {
		Map<String, Object> result = new HashMap<>();
		ArchivePortfolioManager portfolioManager = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchPortfolio portfolio = null;
		try {
			portfolio = portfolioManager.findPortfolio(chosenId, conn);
		} catch (ServiceException e) {
			Logger.logStackTraceWithMessage(e, "Cannot get ArchPortfolio with ID " + chosenId);
		}
		
		if (portfolio == null) {
			throw itemNotFound("ArchPortfolio", chosenId);
		}
		
		// Organisation and user check: If the user has the "getPortfolioArchive" permission, they can download everything. Otherwise, only the user's own contents are visible.
		checkPortfolioOwner(portfolio, requestContext, conn);
		
		// Filename sanitising defaults to the workflow configuration. A
		// "ReplaceUnsafeFilenameChars" path parameter wins over request parameters in any of the
		// three spellings. parseBoolean gives false for anything except "true" in any case.
		boolean replaceUnsafeFilenameChars = loadCurrentWorkflowConf().isReplaceUnsafeFilenameChars();
		
		if(hasParams(new String[]{"ReplaceUnsafeFilenameChars"})) {
			replaceUnsafeFilenameChars = Boolean.parseBoolean(getStringParam("ReplaceUnsafeFilenameChars"));
		}
		else if(this.hasAnyRequestParam("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars")) {
			replaceUnsafeFilenameChars = Boolean.parseBoolean(this.getRequestParam("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars"));
		}
		
		// Building download file
		HttpContent download = DocAccessUtil.buildDownloadFile(portfolio, replaceUnsafeFilenameChars, requestContext, conn);
		
		// Record the fetch date if it's not set as a parameter
		Boolean instantSend = getBooleanFirst(new String[]{"updateFetchCount"});
		// Counting uses the same conditions as recordDownloadCounts in ArchiveDownloadHandler.
		// Here, however, a failed save is only logged and the download is still returned.
		if (
			// Default is to record fetch count
			(instantSend == null || instantSend)
			// Only increment count if user has right to see archive of everyone
			&& hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive")) {
			
			// Increment modifiedBy to count as fetched 
			portfolio.setModifiedBy(getSessionUserId());
			portfolio.setFetchCount(ObjectUtils.increment(portfolio.getFetchCount()));
			
			try {
				portfolioManager.savePortfolio(portfolio, conn);
			} catch (ConcurrencyException | ServiceException | SQLException e) {
				Logger.logStackTraceWithMessage(e, "Cannot update fetch count of ArchPortfolio with ID " + portfolio.getId());
			}
		}
		
		result.put("download", download);
		return result;
	}
	

	// Get information about a single archive with ID
	private final Map<String, Object> listPortfolioDetails(Long chosenId, RequestContext requestContext, Connection conn) throws SQLException, RestException, ServiceException, JsonParseException {
		ArchivePortfolioManager portfolioDao = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchDocumentDao documentDao = new ArchDocumentDao(requestContext, getRequestContext());
		UserIdManager userDao = new UserIdManager(requestContext, getRequestContext());
		
		ArchPortfolio portfolio = portfolioDao.findPortfolio(chosenId, conn);
		if (portfolio == null) {
			throw itemNotFound("ArchPortfolio", chosenId);
		}

		// Organisation and user check: If the user has the "getPortfolioArchive" permission, they can download everything. Otherwise, only the user's own contents are visible.
		checkPortfolioOwner(portfolio, requestContext, conn);
		
		Map<String, Object> result = toPortfolioMap(portfolio);
		// A null fetch count is reported as 0.
		result.put("fetchcount", ObjectUtils.orDefault(portfolio.getFetchCount(), 0L));
		
		// The owner id under "useridid" in the generic map is moved into a nested "user" map. If
		// the email lookup fails, that map is returned without "email".
		Long portfolioEUserIdId = Long.valueOf(result.get("useridid").toString());
		result.remove("useridid");
		Map<String, Object> users = new HashMap<String, Object>();
		users.put("id", portfolioEUserIdId);
		try {
			users.put("email", userDao.getUserEmail(portfolioEUserIdId, conn));
		} catch (ServiceException e) {
			Logger.logSevere("Cannot get email of UserId with ID " + portfolioEUserIdId + ": " + e.getMessage());
		}
		result.put("user", users);
		
		List<ArchDocument> documents = documentDao.listDocumentsByPortfolio(portfolio.getId(), false, true, conn);
		List<Map<String, Object>> documentResult = new ArrayList<>();
		for (ArchDocument document : documents) {
			Map<String, Object> currentDoc = toDocumentMap(document);
			
			// Signature Information
			boolean hasSignature = ObjectUtils.isTrue(document.getHasSignature());
			currentDoc.put("hassignature", hasSignature);
			if (hasSignature) {
				// Stored signatures are parsed from JSON and the list is read from the "array"
				// key. Entries carrying an "INTERNAL" key are removed before the list is returned.
				JsonParser parser1 = JsonParser.parseBytes(document.getSignatures());
				Map<String,Object> parsed = parser1.toMap();
				@SuppressWarnings("unchecked")
				List<Object> signatures = (List<Object>)parsed.get("array");
				if (signatures != null) {
					// Remove internal signature info from signature list
					signatures.removeIf(o -> { return (o instanceof Map  && ((Map<?, ?>)o).get("INTERNAL") != null); });
				}
				currentDoc.put("signatures", signatures);
			}
			currentDoc.remove("archportfolioid");
			
			// Remove invalid empty signature value
			if (currentDoc.get("hassignature").equals(Boolean.FALSE)) {
				currentDoc.remove("signaturesvalid");
			}
			
			documentResult.add(currentDoc);
		}
		result.put("documents", documentResult);
		return result;
	}
	
	
	// List archives not fetched by this organization
	private final Map<String, Object> listUnfetchedPortfolios(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException, JsonParseException {
		ArchivePortfolioManager portfolioDao = new ArchivePortfolioManager(requestContext, getRequestContext());
		// Each root portfolio of the session organisation goes through listPortfolioDetails, so
		// every entry costs its own lookups and must pass the ownership check.
		List<ArchPortfolio> portfolios = portfolioDao.listOrgRootPortfolios(getOrgId3(), conn);
		
		List<Map<String, Object>> unfetched = new ArrayList<Map<String, Object>>();
		for (ArchPortfolio portfolio : portfolios) {
			Map<String, Object> details = listPortfolioDetails(portfolio.getId(), requestContext, conn);
			unfetched.add(details);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("unfetched", unfetched);
		return result;
	}
	

	/**
	 * With the organisation-wide right, all portfolios of the session organisation are returned;
	 * otherwise only the session user's own. Keys are the ids as strings, kept in DAO order by the
	 * LinkedHashMap.
	 */
	private final Map<String, Object> listPortfolios(RequestContext requestContext, Connection conn) throws SQLException,
			ServiceException {
		ArchivePortfolioManager portfolioDao = new ArchivePortfolioManager(requestContext, getRequestContext());
		List<ArchPortfolio> portfolios;
		
		// Organisation and user check: If the user has the "getPortfolioArchive" permission, they can download everything. Otherwise, only the user's own contents are visible.
		if (hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive")) {
			portfolios = portfolioDao.listOrgPortfolios(getOrgId3(), conn);
		}
		else {
			portfolios = portfolioDao.listUserPortfolios(serverSession.getUserIdObject().getId(), conn);
		}
		
		Map<String, Object> result = new LinkedHashMap<>();
		for (ArchPortfolio portfolio : portfolios) {
			result.put(portfolio.getId().toString(), portfolio);
		}
		return result;
		
	}
	
	
	/**
	 * Updates archive portfolio so it can once again be fetched by its owner. Sets "modifiedBy" to 0, resets processed status
	 * and resets the download count of its documents
	 * @param archPortfolioId ID of ArchPortfolio
	 * @param fileId file ID to set on the portfolio
	 * @param requestContext Context
	 * @param conn Database connection
	 * @return Archive information as returned by listPortfolioDetails()
	 */
	private final Map<String, Object> makePortfolioAvailable(Long archPortfolioId, String fileId, RequestContext requestContext, Connection conn) throws JsonParseException, RestException, ServiceException, SQLException {
		
		ArchivePortfolioManager portfolioManager = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchDocumentDao documentDao = new ArchDocumentDao(requestContext, getRequestContext());
		ArchPortfolio portfolio = portfolioManager.findPortfolioOrNull(archPortfolioId, conn);
		if (portfolio == null) {
			throw itemNotFound("ArchPortfolio", archPortfolioId);
		}
		
		// Organisation and user check: If the user has the "getPortfolioArchive" permission, they can download everything. Otherwise, only the user's own contents are visible.
		checkPortfolioOwner(portfolio, requestContext, conn);
		
		// The fileId is checked only after the portfolio lookup and ownership check.
		if (fileId == null) {
			throw new RestException("Cannot make archive portfolio available: fileId needs to be specified.");
		}
		
		portfolio.setModifiedBy(getSessionUserId());
		portfolio.setFileId(fileId);
		// Fetch count 0 and a cleared processed status make the portfolio look unfetched and
		// unprocessed again.
		portfolio.setFetchCount(0L);
		portfolio.setProcessed((Boolean)null);
		portfolio.setProcessedStatusMsg(null);
		portfolio.setSelectedAttributes("processedStatus", "processedStatusMsg");
		
		try {
			portfolioManager.savePortfolio(portfolio, conn);
		} catch (ConcurrencyException e) {
			throw serverErrorWithCause("Cannot update archive portfolio with ID '" + portfolio.getId() + "'", e);
		}
		
		List<ArchDocument> documents = documentDao.listDocumentsByPortfolio(archPortfolioId, false, false, conn);
		for (ArchDocument document : documents) {
			try {
				// Each document's download count goes back to 0, so ArchiveDownloadHandler serves
				// it once more without "alwaysAllowDownload".
				documentDao.updateDocument(document, 0L, conn);
			} catch (ConcurrencyException e) {
				throw serverErrorWithCause("Cannot update archive document with ID '" + document.getId() + "'", e);
			}
		}
		
		return listPortfolioDetails(archPortfolioId, requestContext, conn);
		
	}
	

	// Check portfolio organisation and user with session organisation and user
	private final void checkPortfolioOwner(ArchPortfolio portfolio, RequestContext requestContext, Connection conn) throws RestException {
		// A portfolio with no organisation or a foreign one is reported as not found rather than
		// forbidden.
		if (portfolio.getOrgId() == null || !portfolio.getOrgId().equals(getOrgId3())) {
			throw itemNotFound("ArchPortfolio", portfolio.getId());
		}
		if (portfolio.getUserId3().longValue() != serverSession.getUserIdObject().getId().longValue()) {
			// If portfolio owner and session user differ, fetch requires "getPortfolioArchive"
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive");
		}
	}


	private static Map<String, Object> toPortfolioMap(ArchPortfolio portfolio) {
		Map<String, Object> map = BaseDao.toMap(portfolio);
		// The id is put explicitly on top of the generic field map, and the details view relies on
		// it.
		map.put("id", portfolio.getId());
		return map;
	}


	// The validation report is downloaded on its own, so it is left out
	private static Map<String, Object> toDocumentMap(ArchDocument document) {
		Map<String, Object> map = BaseDao.toMap(document);
		map.remove("validationrepdoc");
		map.put("id", document.getId());
		return map;
	}
}
