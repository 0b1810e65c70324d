package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * This signature session document revision request handler processes read and download requests.
 */
public class RevisionDocumentHandler extends WorkflowDocumentResource {

	private static final Set<Integer> readOnlyMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

	@Override
	protected void handleRequest(final RequestContext aRequestContext, final Connection aConnection) throws SQLException, ServiceException, RestException {
		// Access is checked before the parameter count, so even a request with a wrong count must
		// pass the document access check.
		checkDocumentAccess(aRequestContext, aConnection);

		// One path parameter is the revision ID to read or download. With two parameters, the
		// second is taken as the revision ID and a different handler builds the result.
		if (getParamCount() == 1)
			result = buildRevisionDownload(getLongParam(0), null, null, aRequestContext, aConnection);
		else if (getParamCount() == 2)
			result = exchangeDocument(getLongParam(1), aRequestContext, aConnection);
		else
			throw wrongParameterCount();
	}

	@Override
	protected void handleUpdate(final RequestContext aRequestContext, final Connection aConnection) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(final RequestContext aRequestContext, final Connection aConnection) throws RestException {
		throw methodNotAllowed();
	}

	/**
	 * Get the revision document from the path and build the resulting map.
	 * @param aDocumentRevisionId workflow revision document ID.
	 * @param aLimit limit passed to the document map builder (may be null)
	 * @param aPageWidth page width passed to the document map builder (may be null)
	 * @param aRequestContext the signature session request context.
	 * @param aConnection updatable database connection.
	 * @return the resulting map.
	 * @throws SQLException if a database operation fails.
	 * @throws ServiceException if a service call fails or the download data cannot be read.
	 * @throws RestException if the revision document is not found or the download request is invalid.
	 */
	private final Map<String,Object> buildRevisionDownload(final Long aDocumentRevisionId, final Number aLimit, final Float aPageWidth,
			final RequestContext aRequestContext, final Connection aConnection) throws SQLException, ServiceException, RestException {

		final WorkflRevsnDocDao lDocumentRevisionDao = new WorkflRevsnDocDao(aRequestContext, getRequestContext());

		// Load revision document
		final WorkflRevsnDoc lDocumentRevision = lDocumentRevisionDao.findDocument(aDocumentRevisionId, true, aConnection);
		if (lDocumentRevision == null)
			throw itemNotFound("workflow revision document", (Object) aDocumentRevisionId);

		// Build result map
		final Map<String,Object> lResultMap = toBaseMap(lDocumentRevision);
		// The metadata map is built before the download branch, so a download result also carries
		// the revision fields.
		lResultMap.putAll(buildSignaturePositions(lDocumentRevision, aLimit, aPageWidth, false, null, aRequestContext, aConnection));

		// Return download if requested
		if (isDownloadOperation()) {
			byte[] lData;
			// download-sig is checked first, so when both flags are present only the signature is
			// returned. A signature counts as present when either inline signature data or a
			// signature file ID exists.
			if (hasRequestParam("download-sig")) {
				if (lDocumentRevision.getSignature() == null && lDocumentRevision.getSignatureFileId() == null)
					throw new RestException("Cannot download signature of revision document '" + aDocumentRevisionId + "' as it was not signed.", 400);

				try {
					lData = WorkflDocumentMapper.readSignatureBytes(lDocumentRevision, Integer.MAX_VALUE);
				} catch (final Exception exc) {
					throw new ServiceException("Could not read the workflow revision signature with ID " + lDocumentRevision.getId() + " to download it: " + exc.getMessage(), exc);
				}
				lResultMap.put("download-sig", new HttpContent(lData, lDocumentRevision.getSignatureFileName()));
			} else if (hasRequestParam("download")) {
				// return the full documentData
				try {
					lData = WorkflDocumentMapper.readDocumentBytes(lDocumentRevision, Integer.MAX_VALUE);
				} catch (final Exception exc) {
					throw new ServiceException("Could not read the workflow revision document with ID " + lDocumentRevision.getId() + " to download it: " + exc.getMessage(), exc);
				}
				lResultMap.put("download", new HttpContent(lData, lDocumentRevision.getFileName()));
			} else
				throw new RestException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
		}

		return lResultMap;
	}

	/**
	 * Load a workflow portfolio document revision and build the resulting map.
	 * @param aDocumentRevisionId workflow portfolio document revision ID.
	 * @param aRequestContext the signature session request context.
	 * @param aConnection updatable database connection.
	 * @return the resulting map.
	 * @throws SQLException if a database operation fails.
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if the session user has insufficient rights.
	 */
	private final Map<String,Object> exchangeDocument(final Long aDocumentRevisionId, final RequestContext aRequestContext, final Connection aConnection)
			throws SQLException, ServiceException, RestException {

		// Revision access is checked before the revision is loaded.
		requireRevisionAccess(aDocumentRevisionId);
		final WorkflRevsnDocDao lRevisionDocumentDao = new WorkflRevsnDocDao(aRequestContext, getRequestContext());

		final WorkflRevsnDoc lDocumentRevision = lRevisionDocumentDao.findDocument(aDocumentRevisionId, false, aConnection);
		return toResultMap(Collections.singletonList(lDocumentRevision), aRequestContext, aConnection);
	}

	/**
	 * Requires the right to see the documents of the portfolio the revision belongs to.
	 * @param aDocumentRevisionId workflow portfolio document revision ID.
	 * @throws RestException if the revision does not exist or the session user has insufficient rights.
	 */
	private final void requireRevisionAccess(final Long aDocumentRevisionId) throws SQLException, ServiceException, RestException {
		final WorkflRevsnDoc lDocumentRevision = new WorkflRevsnDocDao(RequestContext.current(), getRequestContext())
				.findDocument(aDocumentRevisionId, false, RequestContext.getThreadConnection());
		if (lDocumentRevision == null)
			throw itemNotFound("workflow revision document", (Object) aDocumentRevisionId);
		requireRightForPair(lDocumentRevision.getPortfolioId(), null,
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");
	}
}
