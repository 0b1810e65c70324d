/*
 * Serves documents over REST through the portal service. A read of one document either returns the
 * file for download, its info map, or statistics for one page. An update handles a bulk move or
 * label change of listed documents, an upload of new documents into a folder, or a change to one
 * document. Unsupported methods are routed into the update handler, and deletes accept one segment
 * holding one or more IDs.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentPage extends PortalPageBase
{
	private static final Set<Integer> documentMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return documentMethods;
	}


	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if(this.hasUrlParams())
		{
			final Map<String, Object> params = this.getParameters();
			final Long documentId = this.getLongParam(0);

			// Download takes precedence over the info and statistics branches.
			if(this.hasRequestParam("download"))
			{
				final HttpContent documentFile = this.getPortalService().downloadDocument(documentId);
				this.result.put("document", documentFile);
			}
			else if(!ParamUtil.containsAnyKey(params, "page") && !ParamUtil.containsAnyKey(params, "pageno"))
				this.result = this.getPortalService().getDocumentInfoMap(documentId, this.hasParams("Info"), this.hasRequestParam("includePreview"));
			else
			{
				final Integer pageno = ParamUtil.getInteger(params, "page", "pageno");
				// The page number is read from "page" or "pageno" and the scale from "scalefactor"
				// or "scale".
				final Float scalefactor = ParamUtil.getFloat(params, "scalefactor", "scale");
				this.result = this.getPortalService().getDocumentStatistics(documentId, pageno, scalefactor);
			}
		}
		else
		{
			// A bare read without segments is only accepted without parameters and leaves the
			// result as it is.
			if(this.getParamCount() != 0)
				throw this.wrongParameterCount();
		}
	}

	@Override
	protected void handleUnsupported(RequestContext requestContext, Connection connection) throws ServiceException, RestException, SQLException
	{
		// Methods the base class does not dispatch otherwise are treated as updates.
		handleUpdate(requestContext, connection);
	}


	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if(this.hasUrlParams() && this.hasListParam(0)) // Update a list of documents
		{
			final Long[] documentIds = this.getLongArrayParam(0);
			final Integer labelType = this.getIntegerFirst("labeltype", "color");
			final Long folderId = this.getLongFirst("folderid", "parentid", "parentfolderid");

			// At least one of label and folder must be given; the other may be null in each
			// moveDocument call.
			if((labelType == null) && (folderId == null))
				throw new BadRequestException("Cannot update multiple documents. No data given for a bulk update.");
			// Each listed document is moved or relabelled in turn.
			for(Long documentId : documentIds)
				this.getPortalService().moveDocument(documentId, folderId, labelType);
		}
		else if(this.getParamCount() == 0)	// Create new documents
		{
			Long folderId = this.getLongFirst("folderid", "parentid");
			// Without a folder ID the upload goes into the session user's root folder, and the
			// fallback is logged.
			if(folderId == null)
			{
				Logger.logSevere("Client did not send the folderid. Will use the session user home folder to store the document.");
				folderId = this.getPortalService().getRootFolder(this.getSessionUserId()).getId();
			}
			final List<HttpContent> documents = this.getRequest().getAllFiles();

			// An empty or absent upload fails with status 400 before anything is stored.
			if(CollectionUtils.isEmpty(documents))
				throw new RestException("Cannot store uploaded documents. No documents have been uploaded.", 400);
			this.getPortalService().createDocuments(documents, folderId);
		}
		else if(this.getParamCount() == 1)	// Update one document
		{
			final Long documentId = this.getLongParam(0);
			final List<HttpContent> documents = this.getRequest().getAllFiles();
			// A single document accepts at most one upload, which becomes its new version.
			if(CollectionUtils.size(documents) > 1)
				throw new BadRequestException("Cannot create new document version for document with ID '" + documentId + "'. More than one document uploaded.");
			final Long folderId = this.getLongFirst("folderid", "parentid", "parentfolderid");
			// The move happens before the update, so both take effect in one request.
			if(folderId != null)
				this.getPortalService().moveDocument(documentId, folderId, null);

			final String name = this.getRequestParam("name");
			final Integer labelType = this.getIntegerFirst("labeltype", "color");
			final String note = this.getRequestParam("note");
			// updateDocument, which also receives the upload, is called only when a name, label
			// type, note or upload is given.
			if(ObjectUtils.isPresent(name) || ObjectUtils.isPresent(labelType) || ObjectUtils.isPresent(note) || !CollectionUtils.isEmpty(documents))
				this.getPortalService().updateDocument(documentId, name, labelType, note, CollectionUtils.getFirst(documents));
		}
		else
			throw this.wrongParameterCount();
	}


	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if(this.getParamCount() == 1)
		{
			// The one segment is read as an array, so it can name a single document or several,
			// each deleted in turn.
			final Long[] documentIds = this.getLongArrayParam(0);
			for(Long documentId : documentIds)
				this.getPortalService().deleteDocument(documentId);
		}
		else
			throw this.wrongParameterCount();
	}
}
