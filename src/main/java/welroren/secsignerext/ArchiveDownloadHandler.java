/*
 * Serves read-only downloads of one archived document or of its verification report. The caller
 * must own the document's portfolio or hold the organisation-wide archive right, and the portfolio
 * must belong to the session organisation. handleRequest picks one of two builders from the path
 * parameters. Each builder looks up the document and its portfolio on the given connection, runs
 * checkPortfolioOwner, and puts an HttpContent under "download" in the result map. Both builders
 * then call recordDownloadCounts, which by default raises the portfolio's fetch count and, on the
 * document route, the document's own download count. A document whose download count is already
 * above zero is refused unless "alwaysAllowDownload" is true.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;

public class ArchiveDownloadHandler extends WorkflowPortfolioProcessor {

	/**
	 * Static lock shared by every instance, so document downloads in this process run one at a
	 * time. This keeps the read of a document's download count and its later increment in
	 * recordDownloadCounts from interleaving between two requests.
	 */
	private static final Object downloadLock = new Object();
		
		
	/**
	 * Only read methods are accepted here, and handleUpdate and handleDelete also reject
	 * explicitly.
	 */
	private static final Set<Integer> readOnlyMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}
	

	@Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws RestException {
		// The document route needs both the "Download" and "Document" path parameters and exactly
		// three path parameters in total.
		if (hasParams(new String[]{"Download"}) && hasParams(new String[]{"Document"})) {
			if (getParamCount() == 3) {
				try {
					synchronized(downloadLock) {
						// The lock covers the whole build, so the once-only check and the count
						// update form one step within this process.
						result = buildDocumentDownload(getLongParamByName("Document"), requestContext, conn);
					}
				}
				catch (JsonParseException e) {
					// A JSON parse failure from the document DAO becomes a server error with the
					// cause attached.
					throw serverErrorWithCause("Cannot parse archive document JSON.", e);
				}
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"Download"}) && hasParams(new String[]{"Report"})) {
			if (getParamCount() == 3) {
				// The report route takes its id from the first path parameter and runs without the
				// lock, because it never changes a document's download count.
				result = buildReportDownload(getLongParam(0), requestContext, conn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else {
			// Requests that name neither route also end with wrongParameterCount.
			throw wrongParameterCount();
		}
	}
	

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection conn) throws RestException {
		throw methodNotAllowed();
	}
	

	@Override
	protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
		throw methodNotAllowed();
	}
	

	/**
	 * Not-found is thrown both for a missing document and for a portfolio that is missing or
	 * belongs to another organisation, so a foreign id looks the same as an unknown one.
	 */
	private final Map<String, Object> buildDocumentDownload(Long documentId, RequestContext requestContext, Connection conn) throws RestException, JsonParseException {
		
		ArchivePortfolioManager portfolioManager = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchDocumentDao daoDoc = new ArchDocumentDao(requestContext, getRequestContext());
		
		ArchDocument document = daoDoc.findDocument(documentId, conn);
		if (document == null) {
			throw itemNotFound("ArchDocument", documentId);
		}
		
		ArchPortfolio portfolio = portfolioManager.findPortfolioOrNull(document.getArchPortfolioId(), conn);
		if (portfolio == null || !portfolio.getOrgId().equals(getOrgId3())) {
			throw itemNotFound("ArchPortfolio", document.getArchPortfolioId());
		}
		
		checkPortfolioOwner(portfolio, requestContext, conn);
		
		// A count of 0 always passes. A count of 1 is refused with 403 when "alwaysAllowDownload"
		// is absent or false, and passes when it is true.
		Long downloadCount = ArchDocumentDao.getDownloadCount(document);
		Boolean forceDownload = getBooleanFirst(new String[]{"alwaysAllowDownload"});
		
		if (downloadCount > 0 && (forceDownload == null || !forceDownload)) {
			throw new RestException("Cannot download document as it was already downloaded.", 403);
		}
		
		HttpContent download = new HttpContent(document.getDocument(), document.getDocumentName());
		
		Map<String, Object> result = new HashMap<>();
		result.put("download", download);
		// Counts are recorded after the content is built. A failed update throws, so the caller
		// gets an error instead of the file.
		recordDownloadCounts(conn, requestContext, portfolioManager, portfolio, document);
		return result;
		
	}
	

	/**
	 * Uses the same lookups and ownership check as buildDocumentDownload, but has no once-only
	 * rule.
	 */
	private final Map<String, Object> buildReportDownload(Long documentId, RequestContext requestContext, Connection conn) throws RestException {
		
		ArchivePortfolioManager portfolioManager = new ArchivePortfolioManager(requestContext, getRequestContext());
		ArchDocumentDao daoDoc = new ArchDocumentDao(requestContext, getRequestContext());
		
		ArchDocument document = daoDoc.findDocument(documentId, conn);
		if (document == null) {
			throw itemNotFound("ArchDocument", documentId);
		}
		
		ArchPortfolio portfolio = portfolioManager.findPortfolioOrNull(document.getArchPortfolioId(), conn);
		if (portfolio == null || !portfolio.getOrgId().equals(getOrgId3())) {
			throw itemNotFound("ArchDocument", documentId);
		}
		
		checkPortfolioOwner(portfolio, requestContext, conn);
		
		if (document.getValidationReportDoc() == null) {
			throw new RestException("Cannot download report: No report available");
		}
		
		// The document name loses its extension and gets a fixed suffix, so contract.pdf is
		// offered as contract-verification-report.pdf.
		String reportName = FileNameUtils.stripExtension(document.getDocumentName()) + "-verification-report.pdf";
		HttpContent download = new HttpContent(document.getValidationReportDoc(), reportName);
		
		Map<String, Object> result = new HashMap<>();
		result.put("download", download);
		// Passing null as the document means only the portfolio fetch count is raised. A report
		// download therefore never blocks a later document download.
		recordDownloadCounts(conn, requestContext, portfolioManager, portfolio, null);
		return result;
		
	}
	

	/**
	 * Counts change only when "updateFetchCount" is absent or true and the caller holds the
	 * organisation-wide archive right. For example, an owner without that right who downloads
	 * their own document leaves both counts unchanged, so the once-only rule never trips for them.
	 */
	private final void recordDownloadCounts(Connection conn, RequestContext requestContext, ArchivePortfolioManager portfolioManager, ArchPortfolio portfolio, ArchDocument document) throws RestException {
		Boolean instantSend = getBooleanFirst(new String[]{"updateFetchCount"});

		if (
				// Default is to record fetch count
				(instantSend == null || instantSend)
				// Only increment count if user has right to see archive of everyone
				&& hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive")) {

			// Increment modifiedBy to count as fetched 
			portfolio.setModifiedBy(getSessionUserId());
			portfolio.setFetchCount(ObjectUtils.increment(portfolio.getFetchCount()));
			
			if (document != null) {
				ArchDocumentDao daoDoc = new ArchDocumentDao(requestContext, getRequestContext());
				try {
					// The document's count is written before the portfolio is saved. Each failure
					// is logged and rethrown as a server error.
					daoDoc.updateDocument(document, ArchDocumentDao.getDownloadCount(document) + 1, conn);
				} catch (ConcurrencyException | ServiceException | SQLException | JsonParseException e) {
					Logger.logStackTraceWithMessage(e, "Cannot update download count of ArchDocument with ID " + document.getId());
					throw serverErrorWithCause("Cannot update download count of ArchDocument with ID " + document.getId(), e);
				}
			}
			
			try {
				portfolioManager.savePortfolio(portfolio, conn);
			} catch (ConcurrencyException | ServiceException | SQLException e) {
				Logger.logStackTraceWithMessage(e, "Cannot update fetch count of ArchPortfolio with ID " + portfolio.getId());
				throw serverErrorWithCause("Cannot update fetch count of ArchPortfolio with ID " + portfolio.getId(), e);
			}
		}
	}
	

	// Check portfolio user with session user
	private final void checkPortfolioOwner(ArchPortfolio portfolio, RequestContext requestContext, Connection conn) throws RestException {
		// Compares both ids as primitive longs, so equal values held in distinct Long objects
		// count as the same user. Unlike the ArchivePortfolioHandler version, this check does not
		// look at the organisation; the builders do that before calling it.
		if (portfolio.getUserId3().longValue() != serverSession.getUserIdObject().getId().longValue()) {
			// If portfolio owner and session user differ, fetch requires "getPortfolioArchive"
			assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive");
		}
	}
}
