package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Handler to serve requests for uploading documents in a portfolio. The data
 * is either requested by the portfolio owner (or a helper) with all sorts of
 * privileges or from an anonymous signer who received an link with a
 * session token which gives logged in access to the document. This class
 * works only for the second case.
 */
public class PortfolioUploadHandler extends WorkflowPortfolioProcessor
{
  private static final Set<Integer> readWriteMethods = READ_UPDATE_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return readWriteMethods;
  }

  /**
   * Sessions of external signers are always active, other sessions need a user or SecSignID.
   */
  @Override
  public boolean isSessionActive()
  {
    if(serverSession instanceof ExternalSignatureSession)
      return true;
    return serverSession != null && serverSession.hasUserOrSecSignId();
  }

  @Override
  protected void handleRequest(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    // Every read first requires an external signer session; any other session type gets a
    // ServiceException.
    checkExternalSession();
    if (hasParams("Portfolio"))
    {
      result = getPortfolioUploadDocuments(reqCtx, conn);
    }
    else
      throw wrongParameterCount();
  }

  /**
   * Check whether this is a session from a anonymous signer.
   *
   * @throws ServiceException if this is the wrong type of session
   */
  private final void checkExternalSession() throws ServiceException
  {
    if(!(serverSession instanceof ExternalSignatureSession))
      throw new ServiceException("Error, expected a SignaturePortalExternSession, but got " + serverSession.getClass());
  }

  /**
   * Get the upload documents of the portfolio step found in the session to which the
   * current user has access.
   */
  private final Map<String, Object> getPortfolioUploadDocuments(RequestContext reqCtx, Connection conn)
    throws SQLException, ServiceException, RestException
  {
    ExternalSignatureSession esess = (ExternalSignatureSession) serverSession;
    WorkflPfStepMapper stepDao = new WorkflPfStepMapper(reqCtx, getRequestContext());
    // The step comes from the session, not from the request.
    WorkflPfStep portfolioStep = stepDao.findByStepId(esess.getStepId(), conn);
    PortfolioUploadService portfUploadSvc = new PortfolioUploadService(reqCtx, getRequestContext());
    try
    {
      List<WorkflPfUpldDoc> uploadDocs = portfUploadSvc.fetchPortfolioUploads(esess.getPortfolioId(), esess.getStepId(), conn);
      Map<String, Object> portfolioMap = new HashMap<>();
      List<Map<String, Object>> docList = new ArrayList<>();
      // "uploadnote" appears only when it has text, while "uploaddocuments" is always present,
      // possibly empty.
      if(StringUtil.hasText(portfolioStep.getUploadNote()))
        portfolioMap.put("uploadnote", portfolioStep.getUploadNote());
      portfolioMap.put("uploaddocuments", docList);
      if(CollectionUtils.isNotEmpty(uploadDocs))
      {
        for(WorkflPfUpldDoc doc : uploadDocs)
        {
          docList.add(buildUploadDocumentInfo(doc, conn));
        }
      }

      return portfolioMap;
    }
    catch(SQLException se)
    {
      // Only SQL errors are turned into a RestException here; other exceptions pass through
      // unchanged.
      throw new RestException("Error while fetching upload documents for portfolio " + esess.getPortfolioId() + " Reason: " + se.getLocalizedMessage(), se);
    }
  }

  /**
   * Build a simple list of data about one upload document.
   */
  public static Map<String, Object> buildUploadDocumentInfo(WorkflPfUpldDoc doc, Connection conn)
  {
    // getPages() must not be null. Only the first page's file name is reported.
    Map<String, Object> docMap = new HashMap<>();
    docMap.put("id", doc.getId());
    docMap.put("documentname", doc.getName());
    docMap.put("documentindex", doc.getVersion());
    docMap.put("isuploadrequired", doc.getComplete());
    docMap.put("hasdocumentdata", !doc.getPages().isEmpty());
    docMap.put("documentfilename", doc.getPages().isEmpty() ? null: doc.getPages().get(0).getFileName());
    return docMap;
  }

  @Override
  protected void handleUpdate(RequestContext reqCtx, Connection conn) throws ServiceException, RestException
  {
    //update is always POST
    if(!hasUrlParams())
      throw wrongParameterCount();
    checkExternalSession();
    if (hasParams("Portfolio"))
      receiveUploadDocument(getLongParam(0), reqCtx, conn);
    else
      throw serverError("Only POST with url parameter Portfolio is supported");
  }


  /**
   * Save document information for an upload document file.
   *
   * @param portfolioId ID of the portfolio the documents belong to
   * @throws ServiceException if the documents cannot be received or saved
   */
  private final void receiveUploadDocument(Long portfolioId, RequestContext reqCtx, Connection conn)
    throws ServiceException
  {
    ExternalSignatureSession esess = (ExternalSignatureSession) serverSession;
    try
    {
      // The portfolio ID in the URL must equal the portfolio ID of the session. This 403, like every
      // other failure below, is rethrown as a ServiceException.
      if(!Objects.equals(portfolioId, esess.getPortfolioId()))
        throw new RestException("Error while processing upload document, the portfolio does not belong to this session", 403);

      WorkflPfStep step = getPfStep(esess.getStepId());

      // Uploads are refused once the step is processed.
      if(step.isProcessed())
        throw new RestException("Error while processing upload document, workflowstep was already processed", 400);

      List<HttpContent> files = getRequest().getFiles("upload_document", false);
      if (CollectionUtils.isEmpty(files))
          throw new RestException("Error while processing upload document, no document was received", 400);

      //for safety, this is the orgId we take with us to check and save this
      Long orgId = getOrgId();
      UploadDocRequestService docReqSvc = ServiceLocator.getInstance().getService(UploadDocRequestService.class);

      List<WorkflPfUpDocDat> docList = new ArrayList<>();
      for (HttpContent file : files)
      {
        // Every file is checked against the organisation before anything is saved, so one rejected
        // file saves none.
        docReqSvc.checkUploadedDocument(file, orgId);
        // A name that normalizes to null is stored as an empty string.
        String name = StringUtil.nullToEmpty(FileNameUtils.normalizeName(file.getName(), false));
        WorkflPfUpDocDat docData = new WorkflPfUpDocDat();
        docData.setContent(file.getBytes());
        docData.setFileName(name);
        docData.setPortfolioId(portfolioId);
        // indexOf gives the first position of an equal item in the upload list.
        docData.setDocumentIndex((long)files.indexOf(file));
        docList.add(docData);
      }

      // Waits for the virus scan after all checks and before any save.
      waitForUploadVirusScan(files, reqCtx, conn);

      PortfolioUploadDocService svc = new PortfolioUploadDocService(reqCtx, getRequestContext());
      // The info record carries only the portfolio ID and is saved before the document data.
      WorkflPfUpDocDat docInfo = new WorkflPfUpDocDat();
      docInfo.setPortfolioId(portfolioId);
      svc.insert(docInfo, conn);
      //also save data
      svc.saveAll(docList, conn);
    }
    catch(Exception se)
    {
      throw new ServiceException("Error while receiving upload document related to portfolio " + esess.getPortfolioId() + " Reason: " + se.getLocalizedMessage(), se);
    }
  }

  @Override
  protected void handleDelete(RequestContext reqCtx, Connection conn) throws RestException
  {
    throw methodNotAllowed();
  }
}
