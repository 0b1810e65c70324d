/*
 * Serves REST requests on the templates for the documents of a workflow. GET lists the templates
 * of a workflow, or returns details, signature positions and an optional download for one or more
 * template ids. POST without URL parameters creates templates from uploaded "sig_file" parts; with
 * URL parameters it updates a template, only its usage flags, or searches keyword positions in it.
 * DELETE removes templates by an id list. Every path calls a right check before it reads or writes
 * templates, and parseTemplateDocument builds the partial template from request parameters that
 * both create and full update use.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Manages requests to store, deliver or manipulate templates for documents of a workflow.
 */
public class TemplateDocumentHandler extends WorkflowSignatureBase
{
  /**
   * Every method is allowed because this handler answers GET, POST and DELETE; the parameter
   * shapes are checked in the handlers instead.
   */
  private static final Set<Integer> readWriteDeleteMethods = ALL_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return readWriteDeleteMethods;
  }

  @Override
  protected void handleRequest(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    // Two URL parameters mean a kind and a workflow id; one or three mean an id list first, with
    // an optional page looked up by name.
    if(getParamCount() == 2)
    {
      // Both names, compared without case, lead to the same lookup by workflow id, so
      // "Workflow/12" and "Template/12" give the same list.
      if("Workflow".equalsIgnoreCase(getParamAt(0)) || "Template".equalsIgnoreCase(getParamAt(0)))
        result = getTemplateDocumentList(getLongParam(1), reqCtx, conn);
      else
        throw unknownParameter();
    }
    else if(getParamCount() == 1 || getParamCount() == 3)
    {
      Long[] docIds = getLongArrayParam(0);
      // An id list that cannot be parsed ends the request with 400 before any template is read.
      if(docIds == null)
        throw new RestException("Could not get IDs from url parameter in REST url '" + getRestPath() + "' to get workflow template documents.", 400);
      Long page = getLongParamByName("Page");
      Float scale = null;
      String scaleStr = getRequestParam("scale");
      // A scale that cannot be parsed is only logged, so scale stays null and the positions are
      // built without a scale factor.
      if (StringUtil.hasText(scaleStr))
      {
        try
        {
          scale = Float.valueOf(scaleStr);
        }
        catch (NumberFormatException e)
        {
          Logger.logError("Cannot parse scale factor '" + scaleStr + "'.");
        }
      }
      // A single id returns its detail map as the whole result; several ids nest each detail map
      // under its id as a string, so ids 5 and 7 give the keys "5" and "7".
      if(docIds.length == 1)
        result = buildTemplateDocumentDetails(docIds[0], page, scale, reqCtx, conn);
      else
      {
        for(Long id : docIds)
          result.put(String.valueOf(id), buildTemplateDocumentDetails(id, page, scale, reqCtx, conn));
      }
    }
    else
      throw wrongParameterCount();
  }

  @Override
  protected void handleUpdate(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    if(hasUrlParams()) //no parameter means post for creating: expect form data with key sig_file
    {
      Long docId = getLongParam(0);
      // With one URL parameter, the request parameter update=DocAccess selects only the flag
      // update, a "Search" parameter selects the keyword search, and anything else is a full
      // update of the template.
      if(getParamCount() == 1)
      {
        String updParam = getRequestParam("update");
        if ("DocAccess".equalsIgnoreCase(updParam))
          updateDocAccess(docId, reqCtx, conn);
        else if (hasParams("Search"))
        {
          result = searchKeywordOccurrences(reqCtx, conn);
        }
        else
          updateTemplateDocument(docId, reqCtx, conn);
      }
      else if(getParamCount() == 2)
      {
        // With two URL parameters the second must be "DocAccess"; any other value is rejected.
        if ("DocAccess".equalsIgnoreCase(getParamAt(1)))
          updateDocAccess(docId, reqCtx, conn);
        else
          throw unknownParameter();
      }
      else
        throw wrongParameterCount();
    }
    else
      result = createTemplateDocuments(reqCtx, conn);
  }

  @Override
  protected void handleDelete(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    if(hasUrlParams())
    {
      // The delete right is asserted once for the whole list, then each id is deleted in list
      // order on the same connection.
      assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument");
      Long[] delIds = getLongArrayParam(0);
      if(delIds != null)
      {
        WorkflDocTmpltMapper dao = new WorkflDocTmpltMapper(reqCtx, getRequestContext());
        for(Long id : delIds)
          dao.deleteTemplateDocument(id, conn);
      }
      else
        throw new RestException("Could not get IDs from url parameter in REST url '" + getRestPath() + "' to delete workflow template documents.", 400);
    }
    else
      throw wrongParameterCount();
  }

  /**
   * Return a document with details about one template document.
   * @param docId ID of the template document
   * @return map with details about a template document
   * @throws SQLException if a database error occurs
   * @throws RestException if input data is invalid or the details cannot be read
   */
  private final Map<String, Object> buildTemplateDocumentDetails(@NotNull Long docId, Number page, Float scaleFactor, RequestContext reqCtx, Connection conn)
          throws RestException, SQLException, ServiceException
  {
    // The right is granted or checked on this document id before its template is loaded.
    grantRight(docId, "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails");
    try
    {
      WorkflowTemplateService workflTemplateSvc = ServiceLocator.getInstance().getService(WorkflowTemplateService.class);
      WorkflDocTmplt docTmplt = workflTemplateSvc.getTemplateDocument(docId, true);

      Map<String, Object> m = buildTemplateDocumentMap(docTmplt, reqCtx, conn);
      WorkflDocAccess docAcc = workflTemplateSvc.getDocAccess(docId);
      // The "workfldocaccess" key is always present, holding null when the template has no access
      // record.
      if (docAcc != null)
        m.put("workfldocaccess", toDocAccessMap(docAcc));
      else
        m.put("workfldocaccess", null);

      // Signature position data is merged into the same map, so its keys replace template keys of
      // the same name.
      m.putAll(buildSignaturePositions(docTmplt, page, scaleFactor, true, null, reqCtx, conn));

      if(isDownloadOperation())
      {
        // A download needs the "download" request parameter; without it a download operation is
        // rejected with 400.
        if (hasRequestParam("download"))
        {
          String fileName = docTmplt.getDocStoredFileName();
          HttpContent doc;
          // A template kept as a file is read from its stored path; otherwise the bytes held in
          // the template are sent, under the original file name in both cases.
          if (null != fileName)
          {
            try
            {
              doc = new HttpContent(FileUtil.readBytes(fileName), docTmplt.getOriginalFileName());
            }
            catch (IOException e)
            {
              throw new ServiceException("Could not read the workflow document template with ID " + docTmplt.getId() + " from " + fileName + " for download: " + e.getMessage(), e);
            }
          }
          else
          {
            doc = new HttpContent(docTmplt.getDocument(), docTmplt.getOriginalFileName());
          }
          m.put("download", doc);
        }
        else
          throw new RestException("Cannot download the signature or the portfolio template document as this is for a single workflow template document only.", 400);
      }

      return m;
    }
    catch(SQLException | DaoException | ServiceException | RestException ex)
    {
      // Every listed failure, including the 400 for a download without the parameter, is wrapped
      // into one RestException with the cause kept.
      throw new RestException("Error while getting template document details", ex);
    }
  }

  private final Map<String, Object> buildTemplateDocumentMap(WorkflDocTmplt docTmplt, RequestContext reqCtx, Connection conn) throws RestException
  {
    Map<String, Object> m = toTemplateMap(docTmplt);
    m.put("contextid", docTmplt.getContextId());
    // Form fields are stored as JSON text and parsed into a structure; on a parse error the stack
    // trace is logged and the key keeps whatever toTemplateMap put there.
    if (docTmplt.getFormFields() != null)
    {
      try
      {
        m.put("formfields", JsonParser.forText(docTmplt.getFormFields()).parse());
      }
      catch (JsonParseException ex)
      {
        Logger.logStackTrace(ex);
      }
    }
    else
    {
      m.put("formfields", null);
    }

    // The form is looked up in the session language, and its instance only when the template has
    // an instance id; a database failure only logs a warning and returns the map without them.
    if (docTmplt.getFormId() != null)
    {
      try
      {
        FormService formSvc = ServiceLocator.getInstance().getService(FormService.class);
        FormInstanceService formInstSvc = new FormInstanceService(reqCtx, getRequestContext());
        m.put("form", formSvc.getForm(docTmplt.getFormId(), getLanguageCode()));

        if (docTmplt.getFormInstanceId() != null)
        {
          m.put("formInstance", formSvc.getDetails(formInstSvc.findFormInstance(docTmplt.getFormInstanceId(), conn)));
        }
      }
      catch (SQLException | DaoException ex)
      {
        Logger.logWarning("Cannot add formid and form to WorkflDocTmplt map");
      }
    }

    return m;
  }

  /**
   * Return a list of all template documents for a workflow.
   * @param workflId ID of the workflow.
   * @return map with a list of template documents
   * @throws SQLException if a database error occurs
   */
  private final Map<String, Object> getTemplateDocumentList(Long workflId, RequestContext reqCtx, Connection conn) throws SQLException, RestException
  {
    // The right is checked on the workflow id; the LinkedHashMap keeps the order the DAO returns,
    // keyed by template id as a string.
    requireRightFor(workflId, "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList");
    WorkflDocTmpltMapper workflDocTmpltDao = DaoFactory.getDao(WorkflDocTmpltMapper.class);
    List<WorkflDocTmplt> docTmpltLst = workflDocTmpltDao.findByWorkflowId(workflId, false, conn);
    Map<String, Object> m = new LinkedHashMap<>();
    for(WorkflDocTmplt docTmplt : docTmpltLst)
    {
      m.put(String.valueOf(docTmplt.getId()), buildTemplateDocumentMap(docTmplt, reqCtx, conn));
    }
    return m;
  }

  /**
   * Create new template documents from data sent with the current request
   */
  private final Map<String, Object> createTemplateDocuments(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument");
    Map<String, Object> m = new HashMap<>();
    List<HttpContent> files = getRequest().getFiles("sig_file", false);
    WorkflDocTmpltMapper docTmpltDao = new WorkflDocTmpltMapper(reqCtx, getRequestContext());
    List<Long> docTmpltIds = new ArrayList<>(files.size());
    List<Map<String, Object>> docTmpltLst = new LinkedList<>();
    FormService formService = ServiceLocator.getInstance().getService(FormService.class);
    // The org's forms are loaded once before the loop and reused to detect a form for each
    // uploaded PDF.
    Map<String, List<Form>> formMap = loadFormMap();
    // With no uploaded files the response holds empty "docids" and "docinfo" lists.
    if(!CollectionUtils.isEmpty(files))
    {
      // Work pending on a transactional connection is committed before any template of this upload
      // is inserted.
      if (conn instanceof TransactionConnection)
      {
        ((TransactionConnection)conn).commit();
      }
      // Each template gets its 0-based position in the upload, so the third file gets index 2.
      int fileIdx = 0;
      for(HttpContent file : files)
      {
        boolean allowDefaultParse = false;
        // Passing false makes the parse set the creator and creation date, as this is a new
        // template.
        WorkflDocTmplt docTmplt = parseTemplateDocument(allowDefaultParse);
        long fileSize = -1;
        byte[] fileData;
        String fileName;
        // A null entry keeps no data; a file-backed item is stored by absolute path with its size
        // from the file length and no bytes in memory; any other item holds its bytes.
        if(null == file)
        {
          fileData = null;
          fileName = null;
        }
        else if(file instanceof FileDocumentItem)
        {
          fileData = null;
          fileName = ((FileDocumentItem)file).getFile().getAbsolutePath();
          fileSize = ((FileDocumentItem)file).getFile().length();
        }
        else
        {
          fileData = file.getBytes();
          fileSize = fileData.length;
          fileName = null;
        }
        String orgFileName = file == null ? null : file.getName();
        docTmplt.setDocument(fileData);
        // The size is set only when positive, so an empty or missing file leaves it unset here.
        if(fileSize > 0)
          docTmplt.setDocumentSize(fileSize);
        docTmplt.setWorkflowDocIndex(fileIdx);
        docTmplt.setDocStoredFileName(fileName);
        docTmplt.setDocumentName(orgFileName);
        // The positions computed from the stored data replace the size set above and give the page
        // and signature counts.
        Map<String, Object> signaturePositions = buildSignaturePositions(docTmplt, null, null, true, null, reqCtx, conn);
        docTmplt.setDocumentSize((Long) signaturePositions.get("filesize"));
        docTmplt.setNumberOfPages((Integer) signaturePositions.get("numberofpages"));
        docTmplt.setNumberOfSignatures((Integer) signaturePositions.get("numberofsigs"));

        // Form detection runs only with a database transaction and only for a PDF with form
        // fields; a matching form creates a form instance whose id is stored with the form id.
        if (usesDatabaseTransaction())
        {
          try
          {
            byte[] rawData = WorkflDocumentMapper.readDocumentBytes(docTmplt);
            if (StringUtil.isPdf(rawData))
            {
              PdfDocument pdfDoc = new PdfDocument(rawData);
              if (pdfDoc.hasFormFields())
              {
                //Check if there is a FORM to assign
                Form form = formService.detectForm(pdfDoc, formMap);
                if (form != null)
                {
                  docTmplt.setFormId(form.getId());
                  //create form instance
                  FormInstance formInstance = formService.createFormInstance(form);
                  docTmplt.setFormId(form.getId());
                  docTmplt.setFormInstanceId(formInstance.getId());
                }
              }
            }
          }
          catch(PdfException | ParseException | ServiceException | DaoException ex)
          {
            // A failure in detection is only logged, so the template is still inserted without a
            // form.
            Logger.logStackTrace(ex);
          }
        }

        Map<String, Object> formFields = MapUtils.extractKeys(signaturePositions, "formfields");
        Map<String, Object> sigFormFields = MapUtils.extractKeys(signaturePositions, "sigformfields");
        // Signature form fields are stored on the template as JSON only when there are any; plain
        // form fields go only into the response.
        if(!CollectionUtils.isEmptyMap(sigFormFields))
          docTmplt.setFormFields(JsonWriter.toJson(sigFormFields, false));

        try
        {
          docTmpltDao.insertTemplateDocument(docTmplt, conn);
        }
        catch(ServiceException | DatabaseException se)
        {
          // A failed insert ends the whole create request with a server error.
          throw serverErrorWithCause("Cannot insert workflow template document", se);
        }
        // The access flags are written after the insert because they need the new id; this also
        // asserts the update right.
        updateDocAccess(docTmplt.getId(), reqCtx, conn);
        Map<String, Object> docTmpltInfo = toTemplateMap(docTmplt);
        if(formFields != null)
          docTmpltInfo.put("formfields", formFields);

        docTmpltLst.add(docTmpltInfo);
        // The id and info lists are filled in the same order, matching the upload order.
        docTmpltIds.add(docTmplt.getId());

        fileIdx += 1;
      }
    }
    m.put("docids", docTmpltIds);
    m.put("docinfo", docTmpltLst);
    return m;
  }

  /**
   * Update the usage flags for a document template.
   */
  private final void updateDocAccess(Long docId, RequestContext reqCtx, Connection conn) throws RestException, SQLException, ServiceException
  {
    // Missing "useinworkflow" or "signinworkflow" parameters become false, since
    // Boolean.valueOf(null) is false; "TRUE" in any case gives true.
    assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument");
    if(docId == null)
      throw new RestException("Cannot update workflow doc access for workflow template document. Workflow template document ID is null.", 400);
    Boolean docInWorkFlow = Boolean.valueOf(getRequestParam("useinworkflow"));
    Boolean sigInWorkFlow = Boolean.valueOf(getRequestParam("signinworkflow"));

    WorkflDocTmplt docTmplt = new WorkflDocTmplt();
    docTmplt.setUseInWorkflow(docInWorkFlow);
    docTmplt.setSignInWorkflow(sigInWorkFlow);

    WorkflDocTmplt filter = new WorkflDocTmplt();
    filter.setId(docId);

    WorkflDocTmpltMapper docTmpltDao = new WorkflDocTmpltMapper(reqCtx, getRequestContext());
    try
    {
      long changed = docTmpltDao.updateDocument(docTmplt, filter, conn);
      // More than one changed row is a server error; zero changed rows is only logged, so an
      // unknown id passes silently.
      if(changed > 1)
        throw serverError("Updated " + changed + " workflow template documents with ID '" + docId + "'. Must be exactly 1!");
      else
        Logger.logSevere("Updated " + changed + " workflow template document with ID '" + docId + "' setting flags for usage and signing in workflow.");
    }
    catch(DatabaseException ce)
    {
      throw serverErrorWithCause("Cannot update workflow template document flags for usage and signing in workflow", ce);
    }

    return;
  }

  /**
   * Update the data of a template document.
   */
  private final void updateTemplateDocument(Long docId, RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument");
    WorkflDocTmplt filter = new WorkflDocTmplt();
    filter.setId(docId);//set the ID
    // Passing true keeps the creator data and passes doctype and note that were not given as null
    // attributes to the update.
    WorkflDocTmplt data = parseTemplateDocument(true);
    WorkflDocTmpltMapper docTmpltDao = new WorkflDocTmpltMapper(reqCtx, getRequestContext());
    try
    {
      docTmpltDao.updateDocument(data, filter, conn);
    }
    catch(DatabaseException ce)
    {
      throw serverErrorWithCause("Cannot update workflow template document", ce);
    }
    // The flag update runs after the data update and writes the flags again from the same request
    // parameters.
    updateDocAccess(docId, reqCtx, conn);//this one asserts the right to update template documents
  }


  /** A template document as the client gets it: its attributes by lower-case name without the document data, with its id. */
  private static Map<String, Object> toTemplateMap(WorkflDocTmplt docTmplt)
  {
    Map<String, Object> m = BaseDao.toMap(docTmplt, false, true);
    m.remove("document");
    m.put("id", docTmplt.getId());
    return m;
  }

  /** The access record of a template document by lower-case attribute name, with its id. */
  private static Map<String, Object> toDocAccessMap(WorkflDocAccess docAccess)
  {
    Map<String, Object> m = BaseDao.toMap(docAccess, false, true);
    m.put("id", docAccess.getId());
    return m;
  }

  /** The forms of the session's org by the key of their field names, for the form detection. */
  private final Map<String, List<Form>> loadFormMap() throws RestException, ServiceException
  {
    try
    {
      return ServiceLocator.getInstance().getService(FormService.class).loadFormsByFields(getOrgId());
    }
    catch (DaoException e)
    {
      throw new ServiceException("Cannot load the forms of org " + getOrgId() + ": " + e.getMessage(), e);
    }
  }

  private final WorkflDocTmplt parseTemplateDocument(boolean assertAll) throws RestException
  {
    WorkflDocTmplt tmplt = new WorkflDocTmplt();
    Long tmpltId = null;
    try
    {
      //get the ID of the template document if there is a templateid or workflowid param - both will do
      if(hasAnyRequestParam("workflowid", "templateid"))
        tmpltId = Long.valueOf(getRequestParam("workflowid", "templateid"));
      else
        Logger.logWarning("No template id or workflow template id was given to create or update the workflow template document.");
    }
    catch(Exception e)
    {
      throw new RestException("Cannot parse template id for workflow template document: " + e.getMessage(), 400, e);
    }

    if(tmpltId != null)
      tmplt.setWorkflowTemplateId(tmpltId);

    // Only on create are the creator and the creation time set to the session user and now.
    if(!assertAll)
    {
      //when asserting is all, this is update and we must not modify the creator data
      tmplt.setCreatedBy(getSessionUserId());
      tmplt.setCreatedDate(new Date()); //now
    }

    // Both flags default to false when the parameters are missing.
    tmplt.setUseInWorkflow(Boolean.valueOf(getRequestParam("useinworkflow")));

    tmplt.setSignInWorkflow(Boolean.valueOf(getRequestParam("signinworkflow")));

    List<String> nullCheck = new ArrayList<>();
    String s = getRequestParam("workflowdoctype");
    if(s != null)
      tmplt.setWorkflowDocType(s);
    else
      nullCheck.add("workflowdoctype");

    // The note is read from "description" or "note"; missing doctype and note are collected to be
    // passed as null attributes on update.
    s = getRequestParam("description", "note");
    if(s != null)
      tmplt.setNote(s);
    else
      nullCheck.add("note");

    // A signature annotation in the request is not stored here, only logged.
    if(hasRequestParam("sigannotation"))
    {
      Logger.logWarning("Found value sigannotation in request data for workflow template document. Must be handled in table WorkflDocSigAnnot.");
    }

    //on update, pass on the parameters that were not given
    if(assertAll && !nullCheck.isEmpty())
      tmplt.setNullAttributes(nullCheck.toArray(new String[0]));
    return tmplt;
  }

  /**
   * Search for positions of a keyword in a document.
   *
   * @return map with word positions
   */
  private final Map<String, Object> searchKeywordOccurrences(RequestContext reqCtx, Connection conn) throws RestException, SQLException, ServiceException
  {
    Map<String, Object> m = new HashMap<>();
    // documentId not selected yet? => Send an empty list within result map
    if (getRequestParam("documentId") == null)
    {
      m.put("keywordOccurrences", Collections.emptyList());
      return m;
    }

    if (getRequestParam("searchKeyword") == null)
      throw new RestException("Cannot get search keyword. Given search keyword is null.", 400);

    Long docId = Long.valueOf(Objects.requireNonNull(getRequestParam("documentId")));
    // The right is checked on the document id before its data is read.
    grantRight(docId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
    String searchKeywords = Objects.requireNonNull(getRequestParam("searchKeyword"));
    WorkflDocTmpltMapper templateDocumentDao = new WorkflDocTmpltMapper(reqCtx, getRequestContext());
    WorkflDocTmplt docTmplt = templateDocumentDao.findTemplateDocument(docId, true, conn);
    // The document bytes are read and searched for the keyword; each occurrence is returned as one
    // map.
    byte[] documentData = WorkflDocumentMapper.readDocumentBytes(docTmplt);
    List<Map<String, Object>> keywordOccurrences = AutoSigPosFinder.findKeywordOccurrences(documentData, searchKeywords);
    m.put("keywordOccurrences", keywordOccurrences);
    return m;
  }
}
