/*
 * Serves the REST resource for workflow documents, building on WorkflowPortfolioProcessor. Read
 * requests list a portfolio's documents, return one document's details and signature positions, or
 * run the Verify, Download or DownloadReport action. Update requests verify documents, search
 * keywords, exchange content, fill forms, update a template document or store uploaded files as
 * new documents, and delete requests remove documents by ID. Most single-document paths first
 * resolve the document's portfolio and the user's current step, then filter the ID through
 * checkVisibleDocumentIds before loading content. Results are handed back by assigning
 * this.result. For PDFs, when the licence and the workflow configuration allow it, detail
 * responses are enriched with auto-fill signer data taken from AI classification and stored
 * automatic signature positions.
 */
package welroren.secsignerext;

import static welroren.secsignerext.Logger.logError;
import static welroren.secsignerext.Logger.logSevere;
import static welroren.secsignerext.Logger.logStackTrace;
import static welroren.secsignerext.Logger.logWarning;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpAuSgPo;
import welroren.workflow.bo.DocClassTmpSgn;
import welroren.workflow.bo.DocVecSigInfo;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.AutoSigPos;

/**
 * Every handler here reads its request data through inherited helpers such as getLongParam,
 * getRequestParam and hasParams, and stores its response map in the inherited field result.
 */
public class WorkflowDocumentResource extends WorkflowPortfolioProcessor {

	/**
	 * Returns the inherited ALL_METHODS set, so no method is filtered out here; the handlers below
	 * decide which calls succeed.
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALL_METHODS;
	}

	/**
	 * Read entry point. The external session is started and document access is checked before any
	 * branch runs. A Verify, Download or DownloadReport segment routes to executeAction; otherwise
	 * the path IDs choose between a document list and a single-document response.
	 */
	@Override
	protected void handleRequest(final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {

		// Must run before checkDocumentAccess and the branches below, which rely on the session it
		// sets up.
		startExternSession(pRequestContext, pDBConnection);

		checkDocumentAccess(pRequestContext, pDBConnection);

		// Action as query parameter
		final String actionParam = this.params.findSegment(
		"Verify", "Download", "DownloadReport");
		// findSegment returns whichever of the three action names appears in the path; a null or
		// empty result means a plain read.
		if (!StringUtil.isNullOrEmpty(actionParam)) {
			this.result = executeAction(actionParam, pRequestContext, pDBConnection);
		}
		// Request configuration to get signature positions
		else {
			final Long portfolioId = getLongParamByName("Portfolio");
			final Long workflowStepId = getLongParamByName("WorkflowStep");
			final Long documentId = getLongParamByName("SPWorkflowDocument");
			// The Page value is passed to buildDocumentResponse as its document-check ID, so any
			// non-null page also writes a document-check log entry there.
			final Long page = getLongParamByName("Page");
			Float scaleFactor = null;
			final String scale = getRequestParam("scale");
			// An unparsable scale is only logged and left null, and the request goes on: scale=1.5
			// gives 1.5f, scale=abc gives null.
			if (StringUtil.hasText(scale)) {
				try {
					scaleFactor = Float.valueOf(scale);
				} catch (final NumberFormatException ex) {
					logError("Cannot parse scale factor '" + scale + "'.");
				}
			}
			// Boolean.parseBoolean returns false for a missing value or any text other than "true"
			// in any case, so global keyword info stays off unless it is asked for.
			final boolean allPositions = Boolean.parseBoolean(getRequestParam("globalKeywordInfo"));
			final Long templateId = getLongFirst("templateId");
			// Without a document ID the response is the document list of the portfolio, narrowed
			// to one step when a step ID is given.
			if (documentId == null) {
				this.result = listDocuments(portfolioId, workflowStepId, pRequestContext, pDBConnection);
			} else if (workflowStepId == null) {
				this.result = buildDocumentResponse(documentId, null, page, scaleFactor, allPositions, templateId, pRequestContext,
				pDBConnection);
			} else {
				this.result = buildDocumentResponse(documentId, workflowStepId, page, scaleFactor, allPositions, templateId,
				pRequestContext, pDBConnection);
			}
		}
	}

	/**
	 * Update entry point. The first matching segment wins, tested in this order: Verify, Search,
	 * Exchange, FillForm, then any URL parameter taken as a template document ID. With no
	 * parameters at all, the uploaded files are created as workflow documents.
	 */
	@Override
	protected void handleUpdate(final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {

		// Request verification with documents in request
		if (hasParams("Verify")) {
			this.result = executeAction("Verify", pRequestContext, pDBConnection);
		} else if (hasParams("Search")) {
			this.result = executeAction("Search", pRequestContext, pDBConnection);
		} else if (hasParams("Exchange")) {
			// exchangeDocument assigns this.result itself, so nothing is assigned here.
			exchangeDocument(getLongParam(0), pRequestContext, pDBConnection);
		} else if (hasParams("FillForm")) {
			this.result = executeAction("FillForm", pRequestContext, pDBConnection);
		} else if (hasUrlParams()) {
			// A bare URL parameter is read as the ID of the document to overwrite with the
			// request's attribute values.
			this.result = updateTemplateDocument(getLongParam(0), pRequestContext, pDBConnection);
		}
		// Create workflow document with or without template of collection patterns
		else {
			this.result = createWorkflowDocument(pRequestContext, pDBConnection);
		}
	}

	/**
	 * The following REST methods are supported:<br>
	 * <br>
	 * DELETE WorkflowDocument/[documentIds]<br>
	 * Delete the documents with the given IDs.<br>
	 * <br>
	 */
	@Override
	protected void handleDelete(final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {
		// Parameter 0 is parsed as a list of IDs. A null result means it could not be read and is
		// answered with 400 before any deletion starts.
		if (hasUrlParams()) {
			final Long[] documentIds = getLongArrayParam(0);
			if (documentIds == null) {
				throw new RestException("Could not get IDs from url parameter in REST url '" + getRestPath() + "'.",
				400);
			}
			// All IDs are passed to the inherited deletion in a single call.
			deleteWorkflowPortfolioDocuments(Arrays.asList(documentIds), pRequestContext, pDBConnection);
		} else {
			throw wrongParameterCount();
		}
	}

	/**
	 * Runs one named action and returns its response map. Each case returns or throws on its own,
	 * so control reaches unknownParameter only for a name the switch does not handle.
	 */
	protected Map<String, Object> executeAction(final String pAction, final RequestContext pRequestContext,
		final Connection pDBConnection) throws RestException, SQLException, ServiceException {
		switch (pAction) {
			case "Verify": {
				// Verify accepts the action segment alone, which verifies new uploads, or together
				// with one segment of document IDs; any other count is rejected.
				if (getParamCount() != 1 && getParamCount() != 2) {
					throw wrongParameterCount();
				}

				// Only a caller with the long-term archive permission who also sends ltaorgid may
				// choose another organisation, and a null value from that parameter still falls
				// back to the user's own organisation. Every other caller uses the user's
				// organisation.
				final Long ltaOrgId;
				if (PermissionCache.checkPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", pRequestContext::getLicence) && this.hasRequestParam("ltaorgid")) {
					// LTA Org Id may be overriden
					ltaOrgId = ObjectUtils.defaultIfNull(getLongFirst("ltaorgid"), this::getOrgId3);
				} else {
					// Use organization of current user
					ltaOrgId = getOrgId3();
				}

				// No document Ids as query parameter are given
				if (getParamCount() == 1) {
					// Create document in database and verify them
					final boolean verifyUploadedDocuments = this.hasRequestParam("verifyonly") && Boolean.parseBoolean(String.valueOf(this.getRequestParam("verifyonly")));
					// With verifyonly=true, uploads are checked without being stored. Otherwise
					// they are first stored as workflow documents, and the IDs returned under
					// "docids" are verified like stored documents.
					if(verifyUploadedDocuments) {
						final String professionOid = this.getRequestParam("requiredadmissionprofessionoid");
						final boolean ignoreOcspResponseInSignatures = this.hasRequestParam("ignoreocspresponseinsig") && Boolean.parseBoolean(String.valueOf(this.getRequestParam("ignoreocspresponseinsig")));
						return verifyUploadedDocuments(professionOid, ignoreOcspResponseInSignatures, ltaOrgId, pRequestContext, pDBConnection);
					} else {
						return verifyDocuments(MapUtils.getLongList(createWorkflowDocument(pRequestContext, pDBConnection), "docids"), ltaOrgId,
								pRequestContext, pDBConnection);
					}
				} else {
					// Document Ids are given as query parameter
					final Long[] documentIds = getLongArrayParam(0);
					// A segment that cannot be parsed into IDs gives 400.
					if (documentIds == null) {
						throw new RestException("Could not get IDs from url parameter in REST url '" + getRestPath() + "'.",
						400);
					}
					return verifyDocuments(Arrays.asList(documentIds), ltaOrgId, pRequestContext, pDBConnection);
				}
			}
			// SPWorkflowDocument holds either a document ID or, when a portfolio is given and the
			// value is below 100, a zero-based index into the portfolio's documents. For example,
			// Portfolio=7 with SPWorkflowDocument=2 picks the third document of portfolio 7, while
			// SPWorkflowDocument=2500 is used directly as an ID. Long.valueOf throws
			// NumberFormatException for a missing or non-numeric value.
			case "Download":
			case "DownloadReport": {
				final Long index = Long.valueOf(getStringParam("SPWorkflowDocument"));
				final String portfolioId = getStringParam("Portfolio");
				Long documentId;
				if (portfolioId != null && index.intValue() < 100) {
					// Get portfolio document by index
					final Long id = Long.valueOf(portfolioId);
					getPortfolio(id);
					final List<? extends SignDocument> documents = new WorkflDocumentMapper(pRequestContext, getRequestContext()).findByPortfolioId(id, false, pDBConnection);
					if (CollectionUtils.isEmpty(documents)) {
						throw new RestException("Cannot get the document with index '" + index + "' as there are no document in the portfolio.",
						500);
					}
					// An index equal to or beyond the list size is refused: index 3 in a portfolio
					// with three documents fails, index 2 succeeds.
					if (documents.size() <= index.intValue()) {
						throw new RestException("Cannot get the document with index '" + index + "' as there are only " + documents.size() + " documents in the portfolio.",
						500);
					}
					documentId = documents.get(index.intValue()).getDocumentId();
				} else {
					documentId = index;
				}
				// Downloads reuse the detail builder with no step, page, scale or template. The
				// Download or DownloadReport segment, which is still in the path, makes the
				// builder attach the file.
				return buildDocumentResponse(documentId, null, null, null, false, null, pRequestContext, pDBConnection);
			}
			// A request without documentId gets an empty occurrence list instead of an error. A
			// documentId without searchKeyword is answered with 400.
			case "Search":
				Map<String, Object> searchResultMap = new HashMap<>();
				if (getRequestParam("documentId") == null) {
					searchResultMap.put("keywordOccurrences", Collections.emptyList());
					return searchResultMap;
				} else if (getRequestParam("searchKeyword") == null) {
					throw new RestException("Cannot get search keyword. Given search keyword is null.", 400);
				}
				Long sigDocumentId = Long.valueOf(Objects.requireNonNull(getRequestParam("documentId")));
				String searchKeyword = Objects.requireNonNull(getRequestParam("searchKeyword"));
				// Visibility is checked before the content is loaded, so a document the user
				// cannot see is refused with 403 before its bytes are read.
				requireVisibleDocument(sigDocumentId, pRequestContext, pDBConnection);
				WorkflDocument document = loadDocument(pDBConnection, sigDocumentId);
				// Throws RestException
				checkDocumentInfoAccess(document, pRequestContext, pDBConnection);
				final byte[] fileContent = WorkflDocumentMapper.readContentBytes(document);
				List<Map<String, Object>> keywordOccurrences = searchKeywordOccurrences(fileContent, searchKeyword);
				searchResultMap.put("keywordOccurrences", keywordOccurrences);
				return searchResultMap;
			// The visibility check runs only when documentId is sent. buildFormResponse then
			// requires documentId anyway and throws NullPointerException when it is missing.
			case "FillForm": {
				final String formDocIdParam = getRequestParam("documentId");
				if (formDocIdParam != null) {
					requireVisibleDocument(Long.valueOf(formDocIdParam), pRequestContext, pDBConnection);
				}
				return buildFormResponse(pDBConnection);
			}
		}
		// Reached only for an action name the switch does not handle.
		throw unknownParameter();
	}

	/**
	 * Throws 403 unless the document is visible to the session user. For a portfolio that is not
	 * reviewable, the user's current step is resolved and used in the check; a reviewable
	 * portfolio is checked without a step.
	 */
	private void requireVisibleDocument(final Long pDocumentId, final RequestContext pRequestContext,
		final Connection pDBConnection) throws SQLException, ServiceException, RestException {
		final WorkflPortfolio portfolio = getPortfolio(
			getWorkflowDocument(pDocumentId, false, pRequestContext, pDBConnection).getPortfolioId());
		Long stepId = null;
		if (!PortfolioMapper.isReviewable(portfolio)) {
			final WorkflPfStep currentStep = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).resolveStep(portfolio, getSessionUserId(), false);
			stepId = currentStep != null ? currentStep.getId() : null;
		}
		final List<Long> visibleDocIds = checkVisibleDocumentIds(portfolio, stepId, Collections.singletonList(pDocumentId),
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, pRequestContext, pDBConnection);
		// Exactly one ID was asked for, so any count other than one, including zero for an unknown
		// or hidden document, is refused.
		if (CollectionUtils.size(visibleDocIds) != 1) {
			throw new RestException("The workflow document with ID '" + pDocumentId + "' is not visible and accessible.",
			403);
		}
	}

	/**
	 * Fills the form fields of the stored document from the uploaded part named "file" and returns
	 * the filled values under "formInstance". It does no access check of its own; the FillForm
	 * action runs requireVisibleDocument before calling it.
	 */
	@NotNull
	private Map<String, Object> buildFormResponse(final Connection pDBConnection) throws RestException, SQLException, ServiceException {
		// Unpack request
		final HttpContent uploadedFile = Objects.requireNonNull(this.getRequest().getFile("file"), "The provided file must not be null");
		final String sigDocIdParam = Objects.requireNonNull(this.getRequestParam("documentId"), "The provided documentId must not be null");
		// A documentId that is not numeric throws NumberFormatException here, before any database
		// access.
		final Long sigDocId = Long.valueOf(sigDocIdParam);

		// Load WorkflDocument
		final WorkflDocument workflDocument = this.loadDocument(pDBConnection, sigDocId);

		// Fill form
		final Map<String, Object> formInstance = ServiceLocator.getInstance().getService(DocumentFormFiller.class).fillFormFields(uploadedFile, workflDocument);

		// Create the result Map
		final Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("formInstance", formInstance);
		return resultMap;
	}

	/**
	 * Loads the document through the DAO obtained from DaoFactory, with no visibility check.
	 * Callers that need one must run it first, as the Search action does.
	 */
	final WorkflDocument loadDocument(final Connection pDBConnection, final Long pDocumentId) throws SQLException, ServiceException {
		// Find document
		final WorkflDocumentMapper documentDao = DaoFactory.getDao(WorkflDocumentMapper.class);
		return documentDao.findDocument(pDocumentId, true, pDBConnection);
	}

	/**
	 * The keyword is checked for null again because the annotation is not enforced at run time.
	 * Any failure of the finder is passed on as RestException.
	 */
	private static List<Map<String,Object>> searchKeywordOccurrences(final byte[] pFileContent, final @NotNull String pSearchKeyword) throws RestException {
		Objects.requireNonNull(pSearchKeyword, "Keyword occurrences could not be processed. searchKeyword is null");
		//throws RestException
		return AutoSigPosFinder.findKeywordOccurrences(pFileContent, pSearchKeyword);
	}

	/**
	 * Verifies the stored documents the user may see and returns their results keyed by document
	 * ID as text. An empty ID list still requires the verification data right and yields an empty
	 * map. The portfolio and step come from the first ID only, so every ID is checked against that
	 * one portfolio.
	 */
	private Map<String, Object> verifyDocuments(final List<Long> pDocumentIds, final Long pLtaOrgId,
		final RequestContext pRequestContext, final Connection pDBConnection) throws RestException, ServiceException, SQLException {
		if (CollectionUtils.isEmpty(pDocumentIds)) {
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");
			return Collections.emptyMap();
		}

		// External sessions need the verification data right explicitly; other sessions are
		// covered by the right that checkVisibleDocumentIds checks below.
		if (ServerSession.isExternalSession(this.serverSession)) {
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");
		}

		final WorkflPortfolio portfolio = getPortfolio(
			getWorkflowDocument(pDocumentIds.get(0), false, pRequestContext, pDBConnection).getPortfolioId());
		Long stepId = null;
		// A step is resolved only when the portfolio flag is true and it has an owner; otherwise
		// visibility is checked without a step.
		if (ObjectUtils.isTrue(portfolio.getFlag()) && portfolio.getOwnerId() != null) {
			final WorkflPfStep currentStep = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).resolveStep(portfolio, getSessionUserId(), false);
			stepId = currentStep != null ? currentStep.getId() : null;
		}

		// Check if user has access to documents
		final List<Long> visibleDocIds = checkVisibleDocumentIds(portfolio, stepId, pDocumentIds,
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", true, true, pRequestContext,
			pDBConnection);

		final Map<String, Object> result = new HashMap<>();
		// IDs the user cannot see are dropped silently instead of refused, so the result may hold
		// fewer entries than were requested.
		for (final Long documentId : visibleDocIds) {
			final WorkflDocument document = getWorkflowDocument(documentId, true, pRequestContext, pDBConnection);

			logSevere("Verify workflow document '" + document.getName() + "'.");
			// verifyDocument over a one-element list returns one map, so each visible document ID
			// gets exactly one entry.
			final List<Map<String, Object>> resultMaps = verifyDocument(CollectionUtils.toList(new WorkflDocument[]{document}), pLtaOrgId,
				pRequestContext, pDBConnection);
			if (!CollectionUtils.isEmpty(resultMaps)) {
				for (final Map<String, Object> currentResultMap : resultMaps) {
					result.put(documentId.toString(), currentResultMap);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the detail map of one document in a fixed order. It resolves the portfolio and step,
	 * checks visibility (403), loads the document, and adds the base info. It then adds either a
	 * download, the signature positions of a revision document, or the document's own signature
	 * positions. Last, it logs a document check when one is asked for and adds the classification
	 * info.
	 */
	private Map<String, Object> buildDocumentResponse(final Long pDocumentId, final Long pStepId,
		final Number pDocumentCheckId, final Float pScaleFactor, final boolean pAllPositions, final Long pTemplateId,
		final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {
		final WorkflPortfolio portfolio = getPortfolio(
			getWorkflowDocument(pDocumentId, false, pRequestContext, pDBConnection).getPortfolioId());
		Long stepId = pStepId;
		// A step given in the request is kept. Only when none is given and the portfolio is not
		// reviewable is the user's current step looked up.
		if (!PortfolioMapper.isReviewable(portfolio) && stepId == null) {
			final WorkflPfStep currentStep = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).resolveStep(portfolio, getSessionUserId(), false);
			stepId = currentStep != null ? currentStep.getId() : null;
		}

		// Check if user has access to document
		final List<Long> visibleDocIds = checkVisibleDocumentIds(portfolio, stepId, Collections.singletonList(pDocumentId),
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, pRequestContext, pDBConnection);

		// Document with this ID not exist or user has no access
		if (CollectionUtils.size(visibleDocIds) != 1) {
			throw new RestException("The workflow document with ID '" + pDocumentId + "' is not visible and accessible.",
			403);
		}

		final Long documentId = visibleDocIds.get(0);

		WorkflDocument document;
		// If loading with content fails for any reason, the document is loaded again without
		// content and marked read-only, so its details can still be returned.
		try {
			document = getWorkflowDocument(documentId, true, pRequestContext, pDBConnection);
		} catch (Exception e) {
			logStackTrace(e);

			document = getWorkflowDocument(documentId, false, pRequestContext, pDBConnection);
			document.setReadOnly(true);
		}

		// checkDocumentInfoAccess creates the response map, and every later branch adds its keys
		// to this same map.
		final Map<String, Object> result = checkDocumentInfoAccess(document, pRequestContext, pDBConnection);

		final boolean downloadDoc = hasParams("Download");
		final boolean downloadReport = hasParams("DownloadReport");

		// Loaded before the branches because both the report download and the classification need
		// it.
		final WorkflowConf workflowConf = loadWorkflowConf(this.getOrgId3(), pRequestContext, pDBConnection);

		// Any download signal, whether from the operation, the path segments or the query
		// parameters, takes the download branch and skips signature positions.
		if (isDownloadOperation() || downloadDoc || downloadReport) {
			// Download document/signature/verification report
			if (downloadDoc || hasRequestParam("download-doc-or-sig")) {
				final HttpContent file;
				// A signed document yields its signature file and an unsigned one its content. A
				// document with neither is answered with 500.
				if (document.getSignatureBytes() != null) {
					// Get signature if document is signed
					file = new HttpContent(document.getSignatureBytes(), document.getSignatureFileName());
				} else if (document.getContentBytes() != null) {
					// Get document content if document was not signed
					file = new HttpContent(document.getContentBytes(), document.getFileName());
				} else {
					throw new RestException("Cannot download signature of document '" + documentId
					+ "' (or document) as it does not have content.", 500);
				}
				result.put("download", file);
			} else if (hasRequestParam("download-sig")) {
				// Download signature
				if (document.getSignatureBytes() == null) {
					throw new RestException("Cannot download signature of document '" + documentId
					+ "' as it was not signed.", 400);
				}
				final HttpContent file = new HttpContent(document.getSignatureBytes(), document.getSignatureFileName());
				result.put("download-sig", file);
			} else if (downloadReport || hasRequestParam("download-report")) {
				// Get signature verification report when possible
				if (document.getSignatureBytes() == null) {
					throw new RestException("Cannot download signature verification report of document '" + documentId
					+ "' as it was not signed.", 400);
				} else {
					HttpContent contentUploadFile = null;
					// When the signature bytes are not a PDF, the document content is passed to
					// the check as a separate file; for a PDF signature only the signature file is
					// passed.
					if (!StringUtil.isPdf(document.getSignatureBytes())) {
						contentUploadFile = new HttpContent(document.getContentBytes(), document.getFileName());
					}

					// Only the "verificationreport" entry of the check result is used. The report
					// is named after the signature file plus "-report.pdf", so a signature file
					// contract.p7s gives contract.p7s-report.pdf.
					final byte[] verificationReportBytes = (byte[]) checkSignatureResult(null, contentUploadFile,
					new HttpContent(document.getSignatureBytes(), document.getSignatureFileName()), null, true, null, false, null,
					workflowConf).get("verificationreport");
					result.put("download-report",
					new HttpContent(verificationReportBytes, document.getSignatureFileName() + "-report.pdf"));
				}
			} else if (hasRequestParam("download")) {
				// Download document
				result.put("download", new HttpContent(WorkflDocumentMapper.readDocumentBytes(document), document.getFileName()));
			} else {
				// Reached when the download signal came only from isDownloadOperation and no
				// specific download parameter was sent.
				throw new RestException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>",
				400);
			}
		} else if (hasRequestParam("isNeedApprovalDoc")) {
			// Load revision document
			final WorkflRevsnDocDao workflRevsnDocService = new WorkflRevsnDocDao(pRequestContext, this.getRequestContext());
			// Revision documents are searched by this document's ID. Only the first match supplies
			// signature positions, and with no match the map keeps only the base info.
			final WorkflRevsnDoc searchWorkflRevsnDoc = new WorkflRevsnDoc();
			searchWorkflRevsnDoc.setDocumentId(pDocumentId);
			final List<? extends SignDocument> revisionDocuments = workflRevsnDocService.findMatching(
				searchWorkflRevsnDoc, pDBConnection);

			// Get signature positions if there are revision documents
			if (!revisionDocuments.isEmpty()) {
				result.putAll(buildSignaturePositions(revisionDocuments.get(0), pDocumentCheckId, pScaleFactor, pAllPositions,
				pTemplateId, pRequestContext, pDBConnection));
			}
		} else {
			// Get signature positions
			result.putAll(buildSignaturePositions(document, pDocumentCheckId, pScaleFactor, pAllPositions, pTemplateId,
			pRequestContext, pDBConnection));
		}

		// A non-null check ID, which is the Page value on read requests, logs that the session
		// user checked this document in the resolved step. For an external signature session the
		// signer's email is logged as well.
		if (pDocumentCheckId != null) {
			final DocumentCheckLogService documentCheckLogService = new DocumentCheckLogService(pRequestContext,
			this.getRequestContext());
			try {
				final Long signerId = getSessionUserId();
				String externalSignerEmail = null;
				if (this.serverSession instanceof ExternalSignatureSession) {
					externalSignerEmail = ((ExternalSignatureSession) this.serverSession).getSignerEmail();
				}

				documentCheckLogService.logCheck(document.getId(), stepId, signerId, externalSignerEmail, pDBConnection);
			} catch (SQLException | DatabaseException | ServiceException e) {
				throw new RestException("Error while checking/creating log entry for document check requests",
				500, e);
			}
		}

		// Runs last, on every non-failing path including downloads, so classification keys are
		// added on top of whatever the branches above wrote.
		classifyDocument(document, result, workflowConf, pRequestContext::getLicence, pDBConnection);

		return result;
	}

	/**
	 * Adds AI classification results to the response map. Responses that have a class name become
	 * (ID, score) pairs that drive vector-based auto-fill. If none has a class name but the first
	 * response carries a template ID, that template supplies the auto-fill instead. Non-PDF
	 * content, disabled classification or an empty response leaves the map unchanged.
	 */
	private void classifyDocument(final @NotNull WorkflDocument pWorkflDocument,
		final @NotNull Map<String, Object> pWorkflDocumentMap,
		final @NotNull WorkflowConf pWorkflowConf,
		final @NotNull ResultSupplier pLicenceProvider,
		final Connection pDBConnection)
		throws RestException {

		Objects.requireNonNull(pWorkflDocument,
			"SPWorkflowDocument.classifyDocumentAndAddAutoFillInfos() - The provided workflDocument must not be null.");
		Objects.requireNonNull(pWorkflDocumentMap,
			"SPWorkflowDocument.classifyDocumentAndAddAutoFillInfos() - The provided workflDocumentMap must not be null.");
		Objects.requireNonNull(pWorkflowConf,
			"SPWorkflowDocument.classifyDocumentAndAddAutoFillInfos() - The provided workflowConf must not be null.");
		Objects.requireNonNull(pLicenceProvider,
			"SPWorkflowDocument.classifyDocumentAndAddAutoFillInfos() - The provided licenceProvider must not be null.");

		// Classification reads the stored content, so documents whose content is not PDF are
		// skipped.
		if (!StringUtil.isPdf(pWorkflDocument.getContentBytes())) {
			return;
		}

		// Both the licence option and the configuration flag are required; see
		// isAiClassificationEnabled.
		if (!isAiClassificationEnabled(pWorkflowConf, pLicenceProvider)) {
			return;
		}

		// Classify the document
		final List<ClassificationResponse> classificationResponses = ServiceLocator.getInstance().getService(DocumentProcessingService.class).listTemplates(
			pWorkflDocument, getOrgId3());
		// A classification with no responses adds nothing to the map.
		if (classificationResponses.isEmpty()) {
			return;
		}

		//Get the classification infos out of the response
		final List<Pair<Long, Double>> documentProperties = classificationResponses.stream()
			.filter(response -> response.getClassName() != null)
			.map(ClassificationResponse::toPair)
			.collect(Collectors.toList());
		// Class-name responses take priority. The template branch runs only when none of the
		// responses had a class name.
		if (!documentProperties.isEmpty()) {
			//Write the aitosigpos information to the documentmap
			//Write the documenttype to the documentMap
			//Write the classification AutoFillInfos for the signers to the documentMap.
			addClassificationAutoFill(pWorkflDocument, pWorkflDocumentMap, pDBConnection,
				documentProperties, classificationResponses);
		} else if (classificationResponses.isEmpty() == false &&
			classificationResponses.get(0).getTemplateId() != null) {
			// Only the first response's template ID is used, even when several responses carry
			// one.
			addTemplateAutoFillInfo(pWorkflDocument, pWorkflDocumentMap, pDBConnection, classificationResponses);
		}
	}

	/**
	 * Returns true only when the licence has the AI server option and the configuration flag is
	 * exactly Boolean.TRUE; a null flag counts as disabled. A licence without the flag logs a
	 * notice, while the flag without the licence is silently false.
	 */
	private boolean isAiClassificationEnabled(final @NotNull WorkflowConf pWorkflowConf,
		final @NotNull ResultSupplier pLicenceProvider) {
		Objects.requireNonNull(pWorkflowConf,
			"SPWorkflowDocument.isAiClassificationEnabled() - The provided workflowConf must not be null.");
		Objects.requireNonNull(pLicenceProvider,
			"SPWorkflowDocument.isAiClassificationEnabled() - The provided licenceProvider must not be null.");

		// AI classification is only allowed if the corresponding licence option is activated and the
		// configuration flag is true.
		final boolean aiLicencoptionEnabled = pLicenceProvider.createResult().hasAiServerOption();
		// Boolean.TRUE.equals treats null as false without risking a NullPointerException.
		final boolean aiServerEnabledConfiguration = Boolean.TRUE.equals(pWorkflowConf.getAiServerEnabled());

		if (aiLicencoptionEnabled && !aiServerEnabledConfiguration) {
			logSevere("AI-Server licence option is activated, but AI-Server is disabled in the workflow configuration: Skipping classification...");
		}
		return aiLicencoptionEnabled && aiServerEnabledConfiguration;
	}

	/**
	 * Collects the active signature infos for every classified pair and records their automatic
	 * position IDs in a set that is filled as a side effect of the stream. When that set is
	 * non-empty, the matching maps get page and bounds from the PDF. The maps are then grouped by
	 * "docId", and the groups are stored as "autoFillWorkflowInfo" together with the first
	 * response's document type.
	 */
	private void addClassificationAutoFill(final @NotNull WorkflDocument pWorkflDocument,
		final @NotNull Map<String, Object> pWorkflDocumentMap, final Connection pDBConnection,
		final @NotNull List<Pair<Long, Double>> pDocumentProperties,
		final @NotNull List<ClassificationResponse> pClassificationResponses)
		throws RestException {
		Objects.requireNonNull(pWorkflDocument, "The provided workflDocument must not be null.");
		Objects.requireNonNull(pWorkflDocumentMap, "The provided workflDocumentMap must not be null.");
		Objects.requireNonNull(pDocumentProperties, "The provided documentProperties must not be null.");
		Objects.requireNonNull(pClassificationResponses, "The provided classificationResponses must not be null.");

		// 1. Add the autosignaturesigpos information to the documentMap if not already in it.
		final Set<Long> autoSigPosIdSet = new HashSet<>();
		final List<Map<String, Object>> allSignatureProperties = pDocumentProperties.stream()
			.map(pair -> findSignatureProperties(pair, autoSigPosIdSet))
			.flatMap(Collection::stream)
			.collect(Collectors.toList());
		if (!autoSigPosIdSet.isEmpty()) {
			// addSignaturePositions changes the maps in allSignatureProperties in place, so the
			// groups built next already carry page and bounds.
			addSignaturePositions(pWorkflDocument, pWorkflDocumentMap, pDBConnection, autoSigPosIdSet, allSignatureProperties);
		}
		// 2. Write the classification AutoFill information for the signers to the workflow document map.
		// For this task, distribute the signature property maps to their corresponding signers in the document.
		final Map<Object, List<Map<String, Object>>> signaturePropertiesPerDocument = allSignatureProperties.stream()
			.collect(Collectors.groupingBy(signatureMap -> signatureMap.get("docId")));
		// Each group is one inner list, so "autoFillWorkflowInfo" is a list of lists, one per
		// "docId" value.
		final ArrayList<List<Map<String, Object>>> autoFillWorkflowInfos = new ArrayList<>(signaturePropertiesPerDocument.values());

		// 3. Add the documentType to the documentMap
		pWorkflDocumentMap.put("documentType", pClassificationResponses.get(0).getDocumentType());

		// 4. Add the AutoFillInfos to the documentMap
		pWorkflDocumentMap.put("autoFillWorkflowInfo", autoFillWorkflowInfos);
	}

	/**
	 * Locates the stored automatic positions in the PDF and copies page and bounds into each
	 * property map whose "autoSigPosId" equals the found position's getMaxWidth value. The
	 * matching entry of the response's "autosignaturesigpos" list is then flagged ignoreSigPos.
	 * Parse, PDF and DAO failures are turned into RestException.
	 */
	private void addSignaturePositions(final @NotNull WorkflDocument pWorkflDocument,
		final @NotNull Map<String, Object> pWorkflDocumentMap, final Connection pDBConnection,
		final @NotNull Set<Long> pAutoSigPosIdSet, final @NotNull List<Map<String, Object>> pAllSignatureProperties)
		throws RestException {
		Objects.requireNonNull(pWorkflDocument, "The provided workflDocument must not be null.");
		Objects.requireNonNull(pWorkflDocumentMap, "The provided workflDocumentMap must not be null.");
		Objects.requireNonNull(pAutoSigPosIdSet, "The provided autoSigPosIdSet must not be null.");
		Objects.requireNonNull(pAllSignatureProperties, "The provided signatureProperties must not be null.");

		// Positions can only be found in PDF content; for anything else the maps are left without
		// page and bounds.
		if (!StringUtil.isPdf(pWorkflDocument.getContentBytes())) {
			return;
		}
		// The inner try with finally releases the PDF whether the lookup succeeds or throws, and
		// the outer catches then wrap the error.
		try {
			final PdfDocument pdfDocument = new PdfDocument(pWorkflDocument.getContentBytes());
			try {

			//Find the signature positions which can be used to map the AutoFillInfos accuratly
			final List<AutoSigPos> autoSigPosList = ServiceLocator.getInstance().getService(AutoSigPosRepository.class).findByIds(pAutoSigPosIdSet);

			//Find the actual signature positions in the document based on the list of AutoSigPos entries.
			final List<KeywordSignaturePosition> keywordSignaturePositionsList = AutoSigPosFinder.collectSignaturePositions(
				autoSigPosList, pdfDocument, pWorkflDocument.getFileName(), null,
				this.getOrgId3(), null, pDBConnection);

			// One found position can enrich several property maps when they share the same
			// automatic position ID.
			for (final KeywordSignaturePosition keywordSignaturePosition : keywordSignaturePositionsList) {
				//Enrich the signature properties with the information about the signature position
				final List<Map<String, Object>> signaturePropertiesForSignaturePosition =
					pAllSignatureProperties.stream()
						.filter(signatureProperties -> signatureProperties.get("autoSigPosId") != null)
						.filter(signatureProperties -> signatureProperties.get("autoSigPosId").equals(keywordSignaturePosition.getMaxWidth()))
						.collect(Collectors.toList());
				signaturePropertiesForSignaturePosition.forEach(signatureProperties -> {
					//actually enrich
					signatureProperties.put("page", keywordSignaturePosition.getPage());
					signatureProperties.put("topPos", keywordSignaturePosition.getBounds().getY());
					signatureProperties.put("leftPos", keywordSignaturePosition.getBounds().getX());
					signatureProperties.put("width", keywordSignaturePosition.getBounds().getWidth());
					signatureProperties.put("height", keywordSignaturePosition.getBounds().getHeight());
				});

				// MapUtils.getMapList reads the "autosignaturesigpos" list already in the
				// response. Only the first entry with the same autosigposid is flagged.
				MapUtils.getMapList(pWorkflDocumentMap, "autosignaturesigpos").stream()
					.filter(autoSignatureSigPos -> keywordSignaturePosition.getMaxWidth()
						.equals(MapUtils.getFirstValue(autoSignatureSigPos, "autosigposid")))
					.findFirst()
					.ifPresent(autoSignatureSigPos -> autoSignatureSigPos.put("ignoreSigPos", true));
			}

			} finally {
				pdfDocument.release();
			}
		} catch (final ParseException e) {
			throw new RestException("Error during parsing of the uploaded PDF document", e);
		} catch (final PdfException pdfException) {
			throw new RestException("Error during processing of the uploaded PDF document", pdfException);
		} catch (final DaoException e) {
			throw new RestException("Cannot load the automatic signature positions", e);
		}
	}

	/**
	 * Builds auto-fill data from the first response's classification template, but only when that
	 * template is active. Signers whose automatic position is found in the PDF come first,
	 * followed by template signers whom no automatic-position entry names. The whole list is
	 * stored as the single element of "autoFillWorkflowInfo".
	 */
	private void addTemplateAutoFillInfo(final @NotNull WorkflDocument pWorkflDocument,
		final @NotNull Map<String, Object> pWorkflDocumentMap, final Connection pDBConnection,
		final @NotNull List<ClassificationResponse> pClassificationResponses) throws RestException {
		Objects.requireNonNull(pWorkflDocument, "The provided workflDocument must not be null.");
		Objects.requireNonNull(pWorkflDocumentMap, "The provided workflDocumentMap must not be null.");
		Objects.requireNonNull(pClassificationResponses, "The provided classificationResponses must not be null.");

		final DocClassTemplate docClassTemplate = ServiceLocator.getInstance().getService(DocClassTemplateService.class)
			.getTemplate(pClassificationResponses.get(0).getTemplateId());

		// A template whose active flag is null counts as inactive, and then neither auto-fill data
		// nor the document type is written.
		if (!Boolean.TRUE.equals(docClassTemplate.getActive())) {
			return;
		}

		// 1. Get the AutoSignaturePosition information from the template
		final List<Map<String, Object>> autoFillInfos = new ArrayList<>();

		final List<DocClassTmpAuSgPo> docClassTmpAuSgPoList = docClassTemplate.getAutoSigPositions();
		// An empty or null position list skips the PDF lookup. The signer filter below still
		// streams this list.
		if (CollectionUtils.isNotEmpty(docClassTmpAuSgPoList)) {
			// Transfer to internal info format
			final List<Map<String, Object>> autosignatureSigPositions =
				buildAutoSignaturePositions(pDBConnection, docClassTmpAuSgPoList, pWorkflDocument, pWorkflDocumentMap);
			autoFillInfos.addAll(autosignatureSigPositions);
		}

		// 2. Get the DocClassTmpSgn information from the template.
		final List<DocClassTmpSgn> docClassTmpSgnList = docClassTemplate.getSigners();

		// 3. Only keep signer information that is has not already been handled above
		final List<DocClassTmpSgn> filteredDocClassTmpSgnList = docClassTmpSgnList.stream()
			.filter(docClassTmpSgn -> docClassTmpAuSgPoList.stream()
				.noneMatch(docClassTmpAuSgPo ->
					docClassTmpAuSgPo.getSignerName()
						.equals(docClassTmpSgn.getSignerName())))
			.collect(Collectors.toList());

		// 4. Add the remaining signers without signature position to the AutoFillInfos
		if (CollectionUtils.isNotEmpty(filteredDocClassTmpSgnList)) {
			// Add them to the document map
			final List<Map<String, Object>> signerList = toSignerInfoMaps(filteredDocClassTmpSgnList);
			// A signer is left out here when any automatic-position entry names it, whether or not
			// that position was found in the PDF. For template signers A and B with a position
			// entry for A, only B is added here.
			autoFillInfos.addAll(signerList);
		}

		// 5. Add the template name to the first entry of autoFillInfos and add the generated autoFillInfo list to the document map.
		if (CollectionUtils.isNotEmpty(autoFillInfos)) {
			// Only the first entry carries the docName, for example "Template: " followed by the
			// template name.
			autoFillInfos.get(0).put("docName", "Template: " + docClassTemplate.getTemplateName());
		}
		// Wrapped in a one-element list to match the list-of-lists shape that
		// addClassificationAutoFill writes under the same key.
		pWorkflDocumentMap.put("autoFillWorkflowInfo", Collections.singletonList(autoFillInfos));

		// 6. Write the documentType (classification id of document) into the document map
		pWorkflDocumentMap.put("documentType", pClassificationResponses.get(0).getDocumentType());
	}

	/**
	 * Turns each template signer into an auto-fill map without a position, keeping the input
	 * order.
	 */
	@NotNull
	private List<Map<String, Object>> toSignerInfoMaps(final @NotNull List<DocClassTmpSgn> pDocClassTmpSgnList) {
		Objects.requireNonNull(pDocClassTmpSgnList, "The provided docClassTmpSgnList must not be null.");

		final List<Map<String, Object>> resultList = new ArrayList<>();
		for (final DocClassTmpSgn docClassTmpSgn : pDocClassTmpSgnList) {
			final Map<String, Object> signerInfoMap = new HashMap<>();
			String signerFirstName = "";
			String signerLastName = "";

			// Extra text and extra note fill the first and last name, and empty strings replace
			// blank or missing values.
			if (StringUtil.hasText(docClassTmpSgn.getExtraText())) {
				signerFirstName = docClassTmpSgn.getExtraText();
			}
			if (StringUtil.hasText(docClassTmpSgn.getExtraNote())) {
				signerLastName = docClassTmpSgn.getExtraNote();
			}

			signerInfoMap.put("actionTypeId", docClassTmpSgn.getSignerActionId());
			signerInfoMap.put("signerName", docClassTmpSgn.getSignerName());
			signerInfoMap.put("signerFirstName", signerFirstName);
			signerInfoMap.put("signerLastName", signerLastName);
			// The signer name is used both as name and as email, and the signer type is
			// lower-cased.
			signerInfoMap.put("signerEmail", docClassTmpSgn.getSignerName());
			signerInfoMap.put("signerType", docClassTmpSgn.getSignerType().toLowerCase());
			resultList.add(signerInfoMap);
		}

		return resultList;
	}

	/**
	 * Turns the template's automatic-position entries that are found in the PDF into auto-fill
	 * maps with sigtype "formfield", page and bounds. The matching "autosignaturesigpos" entries
	 * in the response are flagged ignoreSigPos. Non-PDF content yields an empty list, and an entry
	 * whose position is not found produces no map.
	 */
	@NotNull
	private List<Map<String, Object>> buildAutoSignaturePositions(final Connection pDBConnection,
		final @NotNull List<DocClassTmpAuSgPo> pDocClassTmpAuSgPoList,
		final @NotNull WorkflDocument pWorkflDocument,
		final @NotNull Map<String, Object> pWorkflDocumentMap)
		throws RestException {

		Objects.requireNonNull(pDocClassTmpAuSgPoList, "The provided "
			+ "docClassTmpAuSgPoList must not be null.");
		Objects.requireNonNull(pWorkflDocument, "The provided "
			+ "workflDocument must not be null.");
		Objects.requireNonNull(pWorkflDocumentMap, "The provided "
			+ "workflDocumentMap must not be null.");

		// Non-PDF content returns early, so the set and the repository lookup below are reached
		// only for PDFs.
		if (!StringUtil.isPdf(pWorkflDocument.getContentBytes())) {
			return Collections.emptyList();
		}

		final List<Map<String, Object>> resultList = new ArrayList<>();

		//Extract the autoSigPos ID information from the argument list of DocClassTmpAuSgPo entries
		final Set<Long> autoSigPosIdSet = pDocClassTmpAuSgPoList.stream()
			.map(DocClassTmpAuSgPo::getAutoSigPosId)
			.collect(Collectors.toSet());

		try {
			//Find the signature positions which can be used to map the AutoFillInfos accuratly
			final List<AutoSigPos> autoSigPosList = ServiceLocator.getInstance().getService(AutoSigPosRepository.class).findByIds(autoSigPosIdSet);
			final PdfDocument pdfDocument = new PdfDocument(pWorkflDocument.getContentBytes());
			try {

			//Find the actual signature positions in the document based on the list of AutoSigPos entries.
			final List<KeywordSignaturePosition> keywordSignaturePositionList =
				AutoSigPosFinder.collectSignaturePositions(autoSigPosList, pdfDocument,
					pWorkflDocument.getFileName(), null, this.getOrgId3(), null,
					pDBConnection);

			if (CollectionUtils.isNotEmpty(keywordSignaturePositionList)) {
				for (final KeywordSignaturePosition keywordSignaturePosition : keywordSignaturePositionList) {
					final Map<String, Object> autoFillWorkflowInfo = new HashMap<>();
					// The template entry is matched by comparing its position ID with getMaxWidth
					// of the found position. The get call requires every found position to come
					// from one of the entries passed in.
					final DocClassTmpAuSgPo docClassTmpAuSgPo = pDocClassTmpAuSgPoList.stream()
						.filter(autoSigPo ->
							Objects.equals(autoSigPo.getAutoSigPosId(), keywordSignaturePosition.getMaxWidth()))
						.findFirst()
						.get();

					String signerFirstName = "";
					String signerLastName = "";

					if (StringUtil.hasText(docClassTmpAuSgPo.getAuxText())) {
						signerFirstName = docClassTmpAuSgPo.getAuxText();
					}
					if (StringUtil.hasText(docClassTmpAuSgPo.getAuxNote())) {
						signerLastName = docClassTmpAuSgPo.getAuxNote();
					}

					autoFillWorkflowInfo.put("actionTypeId", docClassTmpAuSgPo.getSignerActionId());
					autoFillWorkflowInfo.put("signerName", docClassTmpAuSgPo.getSignerName());
					autoFillWorkflowInfo.put("signerFirstName", signerFirstName);
					autoFillWorkflowInfo.put("signerLastName", signerLastName);
					autoFillWorkflowInfo.put("signerEmail", docClassTmpAuSgPo.getSignerName());
					autoFillWorkflowInfo.put("signerType", docClassTmpAuSgPo.getSignerType().toLowerCase());
					// The fixed "formfield" type and the found bounds set these maps apart from
					// the position-less signer maps of toSignerInfoMaps.
					autoFillWorkflowInfo.put("sigtype", "formfield");
					autoFillWorkflowInfo.put("page", keywordSignaturePosition.getPage());
					autoFillWorkflowInfo.put("topPos", keywordSignaturePosition.getBounds().getY());
					autoFillWorkflowInfo.put("leftPos", keywordSignaturePosition.getBounds().getX());
					autoFillWorkflowInfo.put("width", keywordSignaturePosition.getBounds().getWidth());
					autoFillWorkflowInfo.put("height", keywordSignaturePosition.getBounds().getHeight());
					autoFillWorkflowInfo.put("autoSigPosId", keywordSignaturePosition.getMaxWidth());
					resultList.add(autoFillWorkflowInfo);

					// This flags the same "autosignaturesigpos" entries as addSignaturePositions
					// does, but matches them on the template entry's own position ID.
					MapUtils.getMapList(pWorkflDocumentMap, "autosignaturesigpos").stream()
						.filter(autoSignatureSigPos -> docClassTmpAuSgPo.getAutoSigPosId()
							.equals(MapUtils.getFirstValue(autoSignatureSigPos, "autosigposid")))
						.findFirst()
						.ifPresent(autoSignatureSigPos -> autoSignatureSigPos.put("ignoreSigPos", true));
				}
			}

				// Returned inside the try so that the finally block releases the PDF only after
				// the list is complete.
				return resultList;
			} finally {
				pdfDocument.release();
			}
		} catch (final ParseException e) {
			throw new RestException("Error during parsing of the uploaded PDF document", e);
		} catch (final PdfException pdfException) {
			throw new RestException("Error during processing of the uploaded PDF document", pdfException);
		} catch (final DaoException e) {
			throw new RestException("Cannot load the automatic signature positions", e);
		}
	}

	/**
	 * Transfers the signature properties to a map type.
	 *
	 * @param pDocVecSigInfo Document vector sig info.
	 * @param pAutoSigPosIdSet Auto sig pos id set.
	 * @return The signature properties as map.
	 */
	@NotNull
	private static Map<String, Object> toSignatureMap(final DocVecSigInfo pDocVecSigInfo,
		final Set<Long> pAutoSigPosIdSet) {
		// Copies the getters of the info into the map in the fixed key order shown, so every map
		// has the same keys apart from "autoSigPosId".
		final Map<String, Object> signatureMap = new HashMap<>();
		signatureMap.put("docId", pDocVecSigInfo.getPage());
		signatureMap.put("docName", pDocVecSigInfo.getSignerName());
		signatureMap.put("actionTypeId", pDocVecSigInfo.getActionTypeId());
		signatureMap.put("signerName", pDocVecSigInfo.getSignerFirstName());
		signatureMap.put("signerFirstName", pDocVecSigInfo.getSignerLastName());
		signatureMap.put("signerLastName", pDocVecSigInfo.getSignerEmail());
		signatureMap.put("signerEmail", pDocVecSigInfo.getSignerType());
		signatureMap.put("signerType", pDocVecSigInfo.getSignatureDocId());
		signatureMap.put("page", pDocVecSigInfo.getSigtype());
		signatureMap.put("sigtype", pDocVecSigInfo.getTopPos());
		signatureMap.put("topPos", pDocVecSigInfo.getLeftPos());
		signatureMap.put("leftPos", pDocVecSigInfo.getWidth());
		signatureMap.put("width", pDocVecSigInfo.getHeight());
		signatureMap.put("height", pDocVecSigInfo.getAutoSigPosId());
		if (pDocVecSigInfo.getDateCreated() != null) {
			// Only a non-null value is recorded in the caller's set and stored as "autoSigPosId".
			// Maps without that key are grouped but never receive page or bounds.
			pAutoSigPosIdSet.add(pDocVecSigInfo.getDateCreated());
			signatureMap.put("autoSigPosId", pDocVecSigInfo.getDateCreated());
		}
		return signatureMap;
	}

	/**
	 * Finds the signature properties for the corresponding vector id and notes the autoSigPosId in the supplied set.
	 *
	 * @param pair          Containing both the vector id of the document we want to find the signature positions for and
	 *                      the vector score, which is the similarity value between the given and the found vector id.
	 * @param pAutoSigPosIdSet Set containing the autoSigPosId information of the signature property maps.
	 * @return All signature properties found for the vector id.
	 */
	@NotNull
	private static List<Map<String, Object>> findSignatureProperties(final Pair<Long, Double> pair,
		final Set<Long> pAutoSigPosIdSet) {
		final List<Map<String, Object>> signatureMaps = new ArrayList<>();
		try {
			// The first element of the pair is the vector ID whose signature infos are loaded.
			final List<DocVecSigInfo> allDocVecSigInfo = ServiceLocator.getInstance().getService(DocVecSigInfoService.class).findByDocVectorId(pair.getFirst());
			for (final DocVecSigInfo docVecSigInfo : allDocVecSigInfo) {
				if (Boolean.TRUE.equals(docVecSigInfo.getActive())) {
					//Transfer relevant signature information into a map
					final Map<String, Object> signatureMap = toSignatureMap(docVecSigInfo, pAutoSigPosIdSet);
					// Every map built from the same pair carries that pair's score, for example
					// 0.87 on all infos of one matched vector.
					signatureMap.put("score", pair.getSecond());
					signatureMaps.add(signatureMap);
				} else {
					// If the DocVecSigInfo is marked as inactive, we ignore this information and Log a warning message
					logSevere("Ignoring DocVecSigInfo with id " + docVecSigInfo.getId() + " because it has been marked inactive.");
				}
			}
		} catch (final RestException ignored) {
			// A lookup failure for one vector is logged and gives an empty list, so the remaining
			// pairs are still processed.
			logWarning("Cannot find document with vector id " + pair.getFirst() + " in database. " +
				"Workflow history might be incomplete!");
		}

		return signatureMaps;
	}

	/**
	 * Requires the list right for the portfolio and step pair, then loads all documents of the
	 * portfolio. With a step ID, only documents whose ID is among the step's document IDs are
	 * kept.
	 */
	private Map<String, Object> listDocuments(final Long pPortfolioId, final Long pWorkflowStepId,
		final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {
		requireRightForPair(pPortfolioId, pWorkflowStepId,
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList");

		final WorkflDocumentMapper documentDao = DaoFactory.getDao(WorkflDocumentMapper.class);
		List<? extends SignDocument> documents = documentDao.findByPortfolioId(pPortfolioId, false, pDBConnection);

		if (pWorkflowStepId != null) {
			// Filter documents related to step
			final PortfolioStepSignerDao portfolioStepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
			final List<? extends WflPfStepSigner> stepSigners = portfolioStepSignerDao.getSignersByStepAndSignerRef(
				pPortfolioId, pWorkflowStepId, pDBConnection);
			// Requires at least one signer for the step; only the first signer's ID selects the
			// document IDs.
			final WflPfStepSigner stepSigner = stepSigners.get(0);
			final List<Long> stepDocumentIds = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getStepIds(stepSigner.getId());
			// The order of the DAO result is kept, and documents that are not in the step are
			// dropped.
			documents = documents.stream()
				.filter(document -> stepDocumentIds.contains(document.getId()))
				.collect(Collectors.toList());
		}
		return toResultMap(documents, pRequestContext, pDBConnection);
	}

	/**
	 * Stores the uploaded files as workflow documents, using the workflow, portfolio, context,
	 * preset and pattern collection from the request.
	 */
	private Map<String, Object> createWorkflowDocument(final RequestContext pRequestContext, final Connection pDBConnection)
		throws SQLException, ServiceException, RestException {
		// Check for uploaded files as request content
		final List<HttpContent> uploadedFiles = getRequest().getAllFiles();
		// At least one uploaded file is required; without one, the method fails before any ID is
		// read.
		if (uploadedFiles == null || uploadedFiles.isEmpty()) {
			throw new ServiceException("Error while creating workflow document. No documents uploaded.");
		}

		// Get document information from content
		final Long workflowId = getLongFirst("workflowid", "templateid");
		final Long portfolioId = getLongFirst("portfolioid");
		final Long contextId = getContextId(pRequestContext, pDBConnection);
		final Long presetId = getPresetId();
		final Long patternCollectionId = getLongFirst("docpatternid");
		final Map<String, Object> patternsMap = MapUtils.getMap(this.getParameters(), "documentPatterns");

		// workflowid and templateid are both accepted names for the workflow ID. documentPatterns
		// is read as a nested map of the request parameters.
		return uploadDocuments(workflowId, portfolioId, presetId, contextId, patternCollectionId, uploadedFiles,
		patternsMap, pRequestContext, pDBConnection);
	}

	/**
	 * Replaces the content of an existing document with the first uploaded file, after the update
	 * right for its portfolio has been checked. The number of changed entries is written to
	 * this.result, and the portfolio is then refreshed.
	 */
	private void exchangeDocument(final @NotNull Long pDocumentId, final RequestContext requestContext, final Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflDocument existingDocument;
		WorkflDocument updatedDocument;
		WorkflPortfolio ownerPortfolio;
		Objects.requireNonNull(pDocumentId, "Given ID of the document to be exchanged must not be null.");

		//Get the portfolio in order to get the status .
		final WorkflDocumentMapper workflDocumentDao = new WorkflDocumentMapper(requestContext, this.getRequestContext());
		// The document is loaded without a visibility check; the right checked below is tied to
		// its portfolio only.
		existingDocument = workflDocumentDao.findDocument(pDocumentId, true, connection);
		updatedDocument = new WorkflDocument();
		ownerPortfolio = this.getPortfolio(existingDocument.getPortfolioId());

		//Ensure the user has the rights for an update in this state and step position.
		this.requireRightForPair(existingDocument.getPortfolioId(), null,
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument");

		//Reset the upload contens in our workflow document object.
		updatedDocument.setDocumentBytes(null);
		updatedDocument.setSignatureId(null);
		updatedDocument.setFileName(null);
		updatedDocument.setDocumentName(null);
		// Marks the stored signature attributes to be cleared, so the exchanged content does not
		// keep the old signature.
		updatedDocument.setNullAttributes(new String[]{"signature", "signatureSize", "signatureName",
			"sigStoredFileName"});

		// Check for uploaded files as request content
		final List<HttpContent> uploadedFileList = getRequest().getAllFiles();
		// An empty upload fails. With several files, only the first is used, and a warning notes
		// the rest.
		if (uploadedFileList == null || uploadedFileList.isEmpty()) {
			throw new ServiceException("Error while creating workflow document. No documents uploaded.");
		} else if (uploadedFileList.size() > 1) {
			logWarning("More than one document uploaded. Only the first one will be used for the exchange.");
		}

		// The upload check runs only when the configuration lists allowed file extensions, and
		// then it checks every uploaded file, including those that are not used.
		if (StringUtil.hasText(this.loadCurrentWorkflowConf().getValue("alloweduplfileext"))) {
			// Check the uploaded document
			final UploadDocRequestService uploadDocRequestService = ServiceLocator.getInstance()
				.getService(UploadDocRequestService.class);
			for (final HttpContent uploadedFile : uploadedFileList) {
				uploadDocRequestService.checkUploadedDocument(uploadedFile, getOrgId3());
			}
		}

		//Exchange the document and update the previous document.
		updatedDocument.setPortfolioId(existingDocument.getPortfolioId());
		// The first file's name is set both as the signature file name and as the file name.
		updatedDocument.setSignatureFileName(uploadedFileList.get(0).getName());
		updatedDocument.setContent(uploadedFileList.get(0).getBytes());
		updatedDocument.setFileName(uploadedFileList.get(0).getName());
		updatedDocument.setDocumentBytes(uploadedFileList.get(0).getBytes());
		// The size is the byte length of the first file, for example 20480 for a 20 KB upload.
		updatedDocument.setDocumentSize((long) uploadedFileList.get(0).getBytes().length);
		try {
			workflDocumentDao.updateDocument(updatedDocument, existingDocument, connection);
		} catch (IOException exception) {
			throw new ServiceException("Error while exchanging document: ", exception);
		}

		// Count the changed entries.
		final int changeCnt = ServiceLocator.getInstance().getService(PortfolioService.class).replaceDocument(ownerPortfolio, existingDocument, updatedDocument);

		//Return changed entries in JSON
		this.result = new HashMap<>();
		// The count from replaceDocument is stored as a long under "changedEntries", the same key
		// toResponseMap uses.
		this.result.put("changedEntries", (long) changeCnt);

		// Refresh the portfolio.
		ServiceLocator.getInstance().getService(PortfolioService.class).refreshPortfolio(ownerPortfolio, existingDocument.getId());
	}

	/**
	 * Verifies each uploaded file in memory without storing it, after checking the verification
	 * data right. Results are keyed by file name, so of two uploads with the same name only the
	 * later result is kept.
	 */
	private Map<String, Object> verifyUploadedDocuments(final String pRequiredAdmissionProfessionOid,
		final boolean ignoreOCSPResponseInSig, final Long pLtaOrgId, final RequestContext pRequestContext,
		final Connection pDBConnection) throws SQLException, ServiceException, RestException {
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");

		// Check for uploaded files as request content
		final List<HttpContent> uploadedFiles = getRequest().getAllFiles();
		// A request without uploads is answered with 400.
		if (uploadedFiles != null && !uploadedFiles.isEmpty()) {
			// Check the uploaded document
			final UploadDocRequestService uploadDocRequestService = ServiceLocator.getInstance().getService(UploadDocRequestService.class);
			// Create the result Map
			final Map<String, Object> resultsByFileName = new HashMap<>();
			// Document verification of each file
			for (final HttpContent uploadedFile : uploadedFiles) {
				logSevere("Verify uploaded document '" + uploadedFile.getName() + "'.");
				// Each file passes the upload check before it is verified; a failing file stops
				// the whole request.
				uploadDocRequestService.checkUploadedDocument(uploadedFile, getOrgId3());

				final WorkflDocument coiDocument = new WorkflDocument();
				// The in-memory document gets a negative random ID: a nextLong value of 42 becomes
				// -42.
				coiDocument.setId(-1L * Math.abs(RequestContext.getSecureRandom().nextLong()));
				coiDocument.setFileName(uploadedFile.getName());
				coiDocument.setContent(uploadedFile.getBytes());
				final Map<String, Object> resultMap = verifyDocument(coiDocument, true, pRequiredAdmissionProfessionOid,
				ignoreOCSPResponseInSig, pLtaOrgId, pRequestContext, pDBConnection);
				// A null file name is allowed as a key because resultsByFileName is a HashMap.
				resultsByFileName.put(uploadedFile.getName(), resultMap);
			}
			return resultsByFileName;
		} else {
			throw new RestException("Cannot verify documents. No documents uploaded.", 400);
		}
	}

	/**
	 * Requires the update right, plus visibility when the document belongs to a portfolio. A
	 * document built from the request attributes is written to the given ID, and the changed
	 * attributes are returned.
	 */
	private Map<String, Object> updateTemplateDocument(final Long pDocumentId,
		final RequestContext pRequestContext, final Connection pDBConnection) throws SQLException, ServiceException,
		RestException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument");
		// Documents without a portfolio skip the visibility check and need only the update right.
		if (getWorkflowDocument(pDocumentId, false, pRequestContext, pDBConnection).getPortfolioId() != null) {
			requireVisibleDocument(pDocumentId, pRequestContext, pDBConnection);
		}

		final WorkflDocument changes = new WorkflDocument();
		changes.setId(pDocumentId);

		// With a null ID, getTemplateDocument builds the document from the request parameters
		// instead of loading one.
		final WorkflDocument document = getTemplateDocument(null, true, pRequestContext, pDBConnection);
		try {
			DaoFactory.getDao(WorkflDocumentMapper.class).updateDocument(document, changes, pDBConnection);
		} catch (final IOException e) {
			throw serverErrorWithCause("Cannot update workflow template document", e);
		}

		// toResponseMap counts the diff entries: changing name and fileName gives changedEntries
		// 2.
		return toResponseMap(ObjectDiff.diffToMap(changes, document, true));
	}

	/**
	 * Maps each document's ID, as text, to its info map. LinkedHashMap keeps the order of the
	 * input list, and a later document with the same ID replaces the earlier entry.
	 */
	protected Map<String, Object> toResultMap(final List<? extends SignDocument> pDocuments,
		final RequestContext pRequestContext, final Connection pDBConnection) throws RestException {
		Map<String, Object> resultMap = new LinkedHashMap<>();
		// A null list yields an empty map instead of an error.
		if (pDocuments != null) {
			for (final SignDocument document : pDocuments) {
				resultMap.put(String.valueOf(document.getDocumentId()),
				checkDocumentInfoAccess(document, pRequestContext, pDBConnection));
			}
		}
		return resultMap;
	}

	/**
	 * Builds the base info map from SignDocument.toMap and adds "id" and "contextid". For a
	 * workflow document with a position value, that value is used to look up a form instance, and
	 * its form and details are added. No access check is done here.
	 */
	private Map<String, Object> checkDocumentInfoAccess(final SignDocument pDocument,
		final RequestContext pRequestContext,
		final Connection pDBConnection)
		throws RestException {
		final Map<String, Object> map = SignDocument.toMap(pDocument);
		map.put("id", pDocument.getDocumentId());
		map.put("contextid", pDocument.getContextId());
		map.put("errorloading", pDocument.isCompleted());

		// Only workflow documents can carry form data; other SignDocument types get the base map
		// only.
		if (pDocument instanceof WorkflDocument) {
			if (pDocument.getPosition() != null) {
				try {
					final FormService formService = ServiceLocator.getInstance().getService(FormService.class);
					final FormInstanceService formInstanceService = new FormInstanceService(pRequestContext, this.getRequestContext());
					// A null instance leaves the map without form keys.
					FormInstance formInstance = formInstanceService.findFormInstance(pDocument.getPosition(), pDBConnection);
					if (formInstance != null) {
						map.put("form", formService.getForm(formInstance.getFormId(), this.getLanguageCode()));
						map.put("formInstance", formService.getDetails(formInstance));
					}
				} catch (SQLException | DaoException e) {
					// Form lookup failures are only logged, so the document info is still returned
					// without form keys.
					logWarning("Cannot add form and formInstance to WorkflowDocument map. Reason: " + e.getMessage());
				}
			}

		}
		return map;
	}

	/**
	 * Verifies the signatures of each document (see the single-document form) and returns one result
	 * per document, with its ID as "documentid".
	 */
	private List<Map<String, Object>> verifyDocument(final List<WorkflDocument> pDocuments, final Long pLtaOrgId,
		final RequestContext pRequestContext, final Connection pDBConnection) throws RestException, ServiceException, SQLException {
		final List<Map<String, Object>> results = new ArrayList<>();
		for (final WorkflDocument document : pDocuments) {
			// Stored documents are verified with no required profession OID and with embedded OCSP
			// responses taken into account.
			final Map<String, Object> result = verifyDocument(document, false, null, false, pLtaOrgId, pRequestContext,
				pDBConnection);
			result.put("documentid", document.getId());
			results.add(result);
		}
		return results;
	}

	/**
	 * Verifies the signatures of the document with the organisation's verification settings. An
	 * uploaded file, or a stored document without a detached signature, is itself the signed file;
	 * otherwise its detached signature is verified against its content.
	 */
	private Map<String, Object> verifyDocument(final WorkflDocument pDocument, final boolean pUploaded,
		final String pRequiredAdmissionProfessionOid, final boolean pIgnoreOcspResponseInSig, final Long pLtaOrgId,
		final RequestContext pRequestContext, final Connection pDBConnection) throws RestException, ServiceException, SQLException {
		// Options start from the organisation's workflow configuration. The report language,
		// archive organisation, profession OID and OCSP flag from this request then override them.
		final VerifyOptions options = VerifyOptions.create(loadCurrentWorkflowConf());
		options.setReportLanguage(getLanguageCode());
		options.setLtaOrgId(pLtaOrgId);
		options.setRequiredAdmissionProfessionOid(pRequiredAdmissionProfessionOid);
		options.setIgnoreOcspResponseEmbedded(pIgnoreOcspResponseInSig);
		final HttpContent documentFile;
		final HttpContent signatureFile;
		// An uploaded contract.pdf, or a stored document without a signature file name, goes to
		// the service as the signature file alone. A stored document with a detached signature
		// sends its content and its signature file separately.
		if (pUploaded || pDocument.getSignatureFileName() == null) {
			documentFile = null;
			signatureFile = new HttpContent(pUploaded ? pDocument.getContentBytes() : WorkflDocumentMapper.readDocumentBytes(pDocument),
				pDocument.getFileName());
		} else {
			documentFile = new HttpContent(WorkflDocumentMapper.readContentBytes(pDocument), pDocument.getFileName());
			signatureFile = new HttpContent(WorkflDocumentMapper.readSignatureBytes(pDocument), pDocument.getSignatureFileName());
		}
		// Copied into a mutable LinkedHashMap, which the list form relies on when it adds
		// "documentid".
		return new LinkedHashMap<>(ServiceLocator.getInstance().getService(SignatureVerificationService.class)
			.verifySignature(null, documentFile, signatureFile, null, options));
	}

	/**
	 * The document values the request sends (its parameters by attribute name) for a document
	 * without ID; the stored document (with its content when asked) for a document ID.
	 */
	private WorkflDocument getTemplateDocument(final Long pDocumentId, final boolean pWithContent,
		final RequestContext pRequestContext, final Connection pDBConnection) throws SQLException, ServiceException, RestException {
		if (pDocumentId != null) {
			return getWorkflowDocument(pDocumentId, pWithContent, pRequestContext, pDBConnection);
		}
		// BaseDao.toBo copies the request parameters onto a fresh document by attribute name.
		return BaseDao.toBo(getAllParams(), new WorkflDocument());
	}

	/** The changed attributes of an update and their number ("changedEntries"). */
	private static Map<String, Object> toResponseMap(final Map<String, Object> pChanges) {
		// The count is the number of changed attributes: an empty diff gives changedEntries 0 and
		// an empty "changes" map.
		final Map<String, Object> response = new LinkedHashMap<>();
		response.put("changedEntries", (long) pChanges.size());
		response.put("changes", pChanges);
		return response;
	}
}
