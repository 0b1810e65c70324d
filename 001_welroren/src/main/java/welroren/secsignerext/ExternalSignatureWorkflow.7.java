package welroren.secsignerext;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * ExternalSignatureWorkflow. Workflow handler that creates simple signatures and fills forms in the documents of a
 * workflow portfolio.
 */
@SuppressWarnings({"SameReturnValue", "WeakerAccess"})
public class ExternalSignatureWorkflow extends AbstractWorkflowHandler {

  /**
   * Creates the simple signatures.
   *
   * @param portfolio the portfolio
   * @param workflPfStep the workflow portfolio step
   * @param level the signature level
   * @param map the values
   * @param requestContext the request context
   * @param connection the database connection
   * @return the signature state and the workflow step ID
   * @throws ServiceException the service exception
   * @throws RestException the rest exception
   * @throws SQLException the SQL exception
   */
  protected Map<String, Object> createSimpleSignatures(@NotNull final WorkflPortfolio portfolio, final WorkflPfStep workflPfStep,
      final int level, final Map<String, Object> map, final RequestContext requestContext, final Connection connection)
      throws ServiceException, RestException, SQLException {

    Objects.requireNonNull(portfolio, "Cannot create simple signature on portfolio. Portfolio is null.");

    Logger.info("Create simple signatures on documents in portfolio with ID '" + portfolio.getId()
        + "' for user with userIdId '" + this.getUserIdId() + "'");

    final Long userProfileId = this.getUserIdId();
    final Long workflowConfigCommon = this.getWorkflowConfId();
    boolean isExtSignatureSession = false;
    IdProfile profile;

    if (this.session instanceof ExternalSignatureSession) {
      profile = IdProfileDao.createIdProfile(((ExternalSignatureSession) this.session).getProfileData());
      isExtSignatureSession = true;
    } else {
      // get the user profile (to access the first name / last name of signer)
      profile = this.loadIdProfile(this.session.getUserIdentity(), true, requestContext, connection);
    }

    // get all documents contained in the portfolio.
    final WorkflDocumentDao2 workflDocumentDao2 = new WorkflDocumentDao2(requestContext, this.getDbConfig());
    final List<WorkflDocument> portfolioDocs = workflDocumentDao2.findByPortfolioId(portfolio.getId(), true, connection);
    if (portfolioDocs.isEmpty()) {
      throw new RestException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
          + "' does not contain any documents.", 500);
    }

    // Get the step
    final Long step;
    /* No workflow portfolio step in case of a single signature */
    if (workflPfStep == null) {
      step = null;
    } else {
      step = workflPfStep.getId();
    }

    final int usageType = WorkflActionTypeDao.toUsageType(level);

    // determine the annotations
    final SigAnnotation secSignAnnotation = loadSigAnnotation(
        isExtSignatureSession ? 1000 + usageType : usageType, requestContext, connection);
    final SigAnnotation qrCodeTemplate = this.loadSigAnnotation(6, requestContext, connection);

    /*
     * Extract all documents to be signed for the current person
     */
    List<SignDocument> documentsToBeSigned = DocAccessUtil.getDocumentsToBeSigned(portfolioDocs, portfolio, step, true,
        true, requestContext, connection);
    if (documentsToBeSigned.isEmpty() && workflPfStep != null) {
      throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
          + workflPfStep.getId() + "' as no document shall be signed.", 500);
    }

    /* In case of a collective signature, only sign the selected (and permitted) documents. */
    if (portfolio.getCollectiveSignatureId() != null && workflPfStep != null) {
      List<Long> ids2BeSigned = ServiceLocator.getInstance()
          .getStepDocumentService().findDocumentIds(workflPfStep.getId());
      documentsToBeSigned = documentsToBeSigned.stream()
          .filter(d -> ids2BeSigned.contains(d.getId())).collect(Collectors.toList());
    }

    Logger.info("Create simple signatures for " + documentsToBeSigned.size() + " documents and total size of "
        + formatDocumentsSize(documentsToBeSigned) + ".");

    this.prepareSimpleSignatures(portfolio, workflPfStep, documentsToBeSigned, level, requestContext, connection);

    /* Reserve the usages of this signature in the licence. */
    /* Determine the user whose balance is charged. */
    int usages = documentsToBeSigned.size();
    Long balanceUserId = userProfileId;
    boolean shouldUseUserId;
    try {
      shouldUseUserId = userProfileId != null
          && ServiceLocator.getInstance().getAccountBalanceService().useUserBalance(userProfileId, getWorkflowConfId());
      if (shouldUseUserId || isExtSignatureSession) {
        balanceUserId = portfolio.getCreatorUserId();
      }

      LicenceUsageManager.getInstance().reserveUsage(level, usages, balanceUserId, this.getWorkflowConfId(), connection);

    } catch (LicenceException e) {
      throw new RestException(buildLicenceErrorMessage(e.getCode(), e.getDetail()), 400, e);
    } catch (LicenceExhaustedException e) {
      throw new RestException(
          "Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits",
          400, e);
    }

    this.processedDocumentCount = 0L;
    this.totalDocumentCount = documentsToBeSigned.size();
    final Date timeNow = new Date();

    final WorkflowConf conf = loadWorkflowConf(getWorkflowConfId(), requestContext, connection);

    final boolean lessVisibleSignature = isExtSignatureSession && ObjectUtils.isTrue(conf.getLessVisibleSignature());

    String sigContactInfo = MapUtils.getValue(map, new String[]{"username"});

    FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

    for (final SignDocument doc : documentsToBeSigned) {

      Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
          + "' to be signed.");

      // get the document content
      final byte[] bytes = doc.getContent();
      if (!StringUtil.isPdf(bytes)) {
        throw new RestException("Cannot create simple signature for document with ID '" + doc.getDocumentId()
            + "' in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
      }
      this.currentDocumentName = doc.getFileName();
      ++this.processedDocumentCount;
      if (this.canceled) {
        throw new RestException("The simple signature creation of " + this.totalDocumentCount + " document was canceled.",
            422);
      }

      /* Read the positions of signatures and annotations from portfolio */
      final List<PDFAnnotationDataItem> annotations = this.readAnnotationPositions(portfolio, workflPfStep,
          doc.getDocumentId(), true, map, requestContext, connection);

      // add the contact info when the profile has no display string.
      if (profile.getDisplayString().isEmpty()) {
        for (final PDFAnnotationDataItem annotation : annotations) {
          annotation.setPdfSigContactInfo(sigContactInfo);
        }
      }

      /* Iterate over extracted annotations and collect the verification codes */
      final List<PDFAnnotationDataItem> createdAnnotations = new ArrayList<>(annotations.size());
      for (final PDFAnnotationDataItem pdfAnnotationDataItem : annotations) {
        final PDFAnnotationDataItem annotation = createAnnotation(pdfAnnotationDataItem, secSignAnnotation,
            qrCodeTemplate, profile, lessVisibleSignature, map, portfolio.getId(),
            requestContext, connection);

        if (PDFAnnotationDataItemType.QR_CODE.equalsValue(pdfAnnotationDataItem.getType()) && workflPfStep != null) {
          this.addVerificationCode(annotation, createdAnnotations, portfolio,
              workflPfStep, requestContext, connection);
        }

        // store audit trail and notify
        this.storeAuditTrail(portfolio, workflPfStep, userProfileId, timeNow,
            annotation, true, requestContext, connection);

        createdAnnotations.add(annotation);
      }

      // create the digital signature.
      byte[] signatureBytes;
      boolean flattenFormFieldIfExistsAndNotSigned = false;
      FormFieldValue[] formFieldData = null;
      final PdfDocument pdfDocument;
      try {
        pdfDocument = new PdfDocument(bytes);

        if (requestContext.getLicence().isFormEditorEnabled()) {
          if (doc instanceof WorkflDocument) {
            try {
              formFieldData = formWorkflowService.getFormFieldValues((WorkflDocument) doc);
            } catch (ServiceException | SQLException | DaoException e) {
              throw new RestException("Error while getting document form field values. Reason: " + e.getLocalizedMessage(), e);
            }
          }

          // check whether form fields should be flattened for unsigned documents
          flattenFormFieldIfExistsAndNotSigned = ObjectUtils.isTrue(conf.getFlattenUnsignedFormFields()) &&
              workflPfStep != null && shouldFlattenFormFields(portfolio, workflPfStep, requestContext, connection);
        }
      } catch (final ParseException | PdfException e) {
        throw wrapException("Cannot parse document with ID '" + doc.getDocumentId() + "' and name '" + doc.getFileName() + "'",
            e);
      }

      try {
        signatureBytes = pdfDocument.sign(timeNow,
            (createdAnnotations == null ? null : createdAnnotations.toArray(new PDFAnnotationDataItem[0])), formFieldData,
            flattenFormFieldIfExistsAndNotSigned);
      } catch (final ParseException | IOException | PdfException e) {
        throw wrapException("Cannot simple sign document with ID '" + doc.getDocumentId() + "' and name '" + doc.getFileName() + "'",
            e);
      }

      if (signatureBytes.length < 1) {
        throw createException("Cannot simple sign document with ID '"
            + doc.getDocumentId() + "' and name '"
            + doc.getFileName() + "'. Signed content is empty.");
      }

      /*
       * Update signed document and update the workflow document status from UNSIGNED to SIGNED
       */
      final WorkflDocument where = new WorkflDocument();
      where.setId(doc.getDocumentId());

      //Only have certain variables required for update
      final WorkflDocument set = new WorkflDocument();
      set.setSigFileName(buildFileName(doc.getFileName(),
          3, SignatureFileType.PDF));
      if (portfolio.getCollectiveSignatureId() != null) {
        setDocumentFileName(doc, profile, set);
      }

      set.setSigSize((long) signatureBytes.length);
      final DirectoryContentStore contentStore = (DirectoryContentStore) MimePart2.getFactory();
      if (null != contentStore) {
        /*
         * Create a file name and store the new document there
         */
        File storeFile;
        try {
          storeFile = contentStore.createStoreFile();
          Logger.debug("Writing the simple signature in workflow document " + doc.getDocumentId() + " to the storage file "
              + storeFile.getAbsolutePath() + ".");
          FileUtil2.writeBytes(storeFile, signatureBytes);
        } catch (final Exception e) {
          throw new ServiceException(
              "Could not write the simple signature in workflow document " + doc.getDocumentId() + " to a storage file: "
                  + e.getMessage(), e);
        }

        set.setSigStoredFileName(storeFile.getAbsolutePath());
        set.setNullFields(new String[]{"signature"});
      } else {
        /*
         * Write the document directly to the database
         */
        Logger.debug("Writing the simple signature in workflow document " + doc.getDocumentId() + " to the database.");
        set.setSignature(signatureBytes);
        set.setNullFields(new String[]{"sigStoredFileName"});
      }

      /*
       * In case a document is replaced by a new simple signature version, the current simple signature file is deleted
       */
      final String oldSimpleSigFilePath = doc.getSigStoredFileName();
      if (null != oldSimpleSigFilePath) {
        Logger.debug("Deleting the old signature storage file after a new simple signature was created "
            + oldSimpleSigFilePath);
        new File(oldSimpleSigFilePath).delete();
      }

      // commit pending changes before the update.
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).commit();
      }

      try {
        long updateCount = workflDocumentDao2.update(set, where, connection);
        if (updateCount != 1L) {
          throw createException("Could not update workflow document with ID '" + where.getId() + "'. " + updateCount
              + " documents have been updated in database.");
        }
      } catch (DatabaseException ex) {
        throw wrapException("Cannot update workflow document with ID '" + where.getId() + "'", ex);
      }

      // the new version of signed document should be added to the archive hashtree.
      final ArchiveHashStore archiveHashStore = new ArchiveHashStore(requestContext, this.getDbConfig());
      try {
        final HashUtils hashUtils = new HashUtils();
        hashUtils.update(signatureBytes);

        archiveHashStore.storeHash((byte[]) hashUtils.getHash(), (byte[]) null, workflowConfigCommon, 1L, connection);
      } catch (final ServiceException ex) {
        throw new ServiceException(ex.getErrorCode(),
            "Could not store the hash of the PDF document containing the new simple signature in the hash tree.", ex);
      }
    }

    /* Record the usages of this signature in the licence. */
    try {

      String referenceId = null;
      if (shouldUseUserId) {
        referenceId = this.session.getAccountId();
      } else if (isExtSignatureSession) {
        referenceId = ((ExternalSignatureSession) session).getReferenceId();
      }

      LicenceUsageManager.getInstance().recordUsage(level, usages, balanceUserId, this.getWorkflowConfId(), referenceId);

    } catch (LicenceException e) {
      throw new RestException(buildLicenceErrorMessage(e.getCode(), e.getDetail()), 400, e);
    } catch (LicenceExhaustedException e) {
      throw new RestException(
          "Licence is exhausted for the simple signature type. Please contact the support to increase your licence limits",
          400, e);
    }

    // store the signer in the history
    final RemoteSigHstryService remoteSigHstryService = new RemoteSigHstryService(requestContext, this.getDbConfig());
    final List<RemoteSigHstry> remoteSigHstries = new ArrayList<>();
    final boolean isExternalSignatureSession = this.session instanceof ExternalSignatureSession;
    if (CollectionUtils.isNotEmpty(documentsToBeSigned)) {
      // prepare a common part and update it individually by document
      RemoteSigHstry remoteSigHstryTemplate = remoteSigHstryService.createTemplate(userProfileId, connection);
      if (isExternalSignatureSession && remoteSigHstryTemplate.getExternalReferenceId() == null) {
        remoteSigHstryTemplate.setExternalReferenceId(((ExternalSignatureSession) this.session).getReferenceId());
      }
      remoteSigHstryTemplate.setWorkflowConfId(workflowConfigCommon);
      remoteSigHstryTemplate.setTransactionId(String.valueOf(portfolio.getId()));
      remoteSigHstryTemplate.setSignatureType(6L);
      remoteSigHstryTemplate.setServiceId((Long) null);
      remoteSigHstryTemplate.setCreationDate(new Date());
      remoteSigHstryTemplate.setDescription((String) null);
      remoteSigHstryTemplate.setPortfolioId(portfolio.getId());
      remoteSigHstryTemplate.setLevel(level);
      if (workflPfStep != null) {
        remoteSigHstryTemplate.setStepId(workflPfStep.getId());
      }
      final InetAddress localhost = this.getRequestAddress();
      final String requestIp = null == localhost ? null : localhost.getHostAddress();
      final String iamIp = this.getServerInfo().getIpAddress();
      remoteSigHstryTemplate.setRequestIp(requestIp);
      remoteSigHstryTemplate.setIamIp(iamIp);

      for (final SignDocument signDocument : documentsToBeSigned) {
        final RemoteSigHstry remoteSigHstry;
        try {
          remoteSigHstry = (RemoteSigHstry) remoteSigHstryTemplate.clone();
        } catch (CloneNotSupportedException e) {
          throw new RestException(e.getMessage(), 500, e);
        }
        remoteSigHstry.setDocumentName(signDocument.getFileName());
        remoteSigHstries.add(remoteSigHstry);
      }
    }

    try {
      remoteSigHstryService.storeAll(remoteSigHstries, workflowConfigCommon, connection);
    } catch (final DatabaseException e) {
      throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(),
          500, e);
    }

    // Fill the non-signed documents
    final List<SignDocument> signedDocuments = documentsToBeSigned;
    fillFormsInPortfolio(portfolio, requestContext, connection,
        portfolioDocs.stream().filter(e -> !signedDocuments.contains(e)).collect(Collectors.toList()));

    final Map<String, Object> res = new HashMap<>();
    res.put("signaturestate", "SIGNED");
    res.put("workflowstepid", step);

    return res;
  }

  /**
   * Sets the signed file name.
   *
   * @param rc the request context
   * @param connection the database connection
   * @param doc the doc
   * @param toUpdate the signature document to update
   * @throws ServiceException the service exception
   * @throws RestException the rest exception
   */
  private final void setSignedFileName(RequestContext rc, Connection connection, SignDocument doc, SignatureDocument toUpdate) throws ServiceException, RestException {

    IdProfile idProfile;

    if (this.session instanceof ExternalSignatureSession) {
      idProfile = IdProfileDao.createIdProfile(((ExternalSignatureSession) this.session).getProfileData());
    } else {
      idProfile = this.loadIdProfile(this.session.getUserIdentity(), true, rc, connection);
    }
    writeSignedFileName(doc, idProfile, toUpdate);
  }

  /**
   * Builds the signed filename.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @return the file name without extension
   */
  private static String buildSignedFileName(SignDocument doc, IdProfile upl) {
    String signerIdentifier = buildSignerIdentifier(doc, upl);
    String originalName = doc.getFileName();
    if (originalName.toLowerCase().endsWith(".pdf")) {
      originalName = originalName.substring(0, originalName.length() - 4);
    }
    return originalName + '-' + signerIdentifier;
  }

  /**
   * Builds the updated Document name.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @param update the update
   * @throws RestException the rest exception
   */
  private static void setDocumentFileName(SignDocument doc, IdProfile upl, WorkflDocument update) throws RestException {
    final String signedFileName = buildSignedFileName(doc, upl);
    final String docName = doc.getFileName();
    if (docName.toLowerCase().endsWith(SignatureFileType.PDF.name().toLowerCase())) {
      String originalName = docName.substring(0, docName.length() - 4);
      update
          .setSigFileName(buildFileName(docName, 3,
              SignatureFileType.PDF)
              .replace(originalName, signedFileName));
    } else {
      throw new RestException("Error signing document: Document to be signed needs to be a valid .pdf document");
    }
  }

  /**
   * Writes the signed filename.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @param update the signature document to update
   */
  private static void writeSignedFileName(SignDocument doc, IdProfile upl, SignatureDocument update) {
    final String signedFileName = buildSignedFileName(doc, upl);
    update.setFileName(signedFileName + SignatureFileType.PDF.getExtension());
  }

  /**
   * Builds the signer identifier.
   *
   * @param doc the doc
   * @param upl the signer profile
   * @return the string
   */
  private static String buildSignerIdentifier(SignDocument doc, IdProfile upl) {
    final String userOrDocId;

    if (upl == null) {
      userOrDocId = doc.getOwnerId() + "-" + doc.getId();
    } else if (upl.getSecSignId() != null) {
      userOrDocId = upl.getSecSignId().toString();
    } else if (upl.getEmailAddress() != null) {
      userOrDocId = upl.getEmailAddress() + "-(ext)";
    } else if (upl.getFirstName() != null && upl.getLastName() != null) {
      userOrDocId = upl.getFirstName() + ' ' + upl.getLastName();
    } else {
      userOrDocId = doc.getOwnerId() + "-" + doc.getId();
    }
    return userOrDocId;
  }

  /**
   * Fills the forms of the documents of the portfolio that are relevant in the given workflow step.
   *
   * @param portfolio      The WorkflPortfolio.
   * @param workflPfStep   The workflow step.
   * @param requestContext the request context
   * @param connection     the database connection
   * @throws RestException    the rest exception
   * @throws ServiceException the service exception
   * @throws SQLException     the sQL exception
   */
  protected void createFilledForms(final WorkflPortfolio portfolio, final WorkflowStep workflPfStep,
                                   final RequestContext requestContext, final Connection connection)
      throws RestException, ServiceException, SQLException {

    Logger.info("Create filled form on documents in portfolio with ID '" + portfolio.getId()
        + "' for user with userIdId '" + this.getUserIdId() + "'");

    // form filling needs the form editor licence option
    if (!requestContext.getLicence().isFormEditorEnabled()) {
      throw new RestException("Cannot fill form in document because the licence option 'form-editor' is not enabled!", 403);
    }

    // get all documents contained in the portfolio.
    final List<WorkflDocument> portfolioDocs = new WorkflDocumentDao2(requestContext, this.getDbConfig()).findByPortfolioId(
        portfolio.getId(), true, connection);

    if (CollectionUtils.isEmpty(portfolioDocs)) {
      throw new RestException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId()
          + "' does not contain any documents.", 500);
    }

    /*
     * Extract all documents to be signed for the current person
     */
    final List<SignDocument> relevantDocs = DocAccessUtil.getDocumentsToBeSigned(portfolioDocs, portfolio,
        workflPfStep.getId(), true, true, requestContext, connection);
    if (relevantDocs.isEmpty()) {
      throw new RestException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '"
          + workflPfStep.getId() + "' as no document shall be signed.", 500);
    }

    Logger.info("Create filled form for " + relevantDocs.size() + " documents and total size of "
        + formatDocumentsSize(relevantDocs) + ".");

    this.processedDocumentCount = 0L;
    this.totalDocumentCount = relevantDocs.size();
    fillFormsInPortfolio(portfolio, requestContext, connection, relevantDocs);
  }

  private final void fillFormsInPortfolio(final WorkflPortfolio portfolio, final RequestContext requestContext, final Connection connection,
                                          List<? extends SignDocument> relevantDocs) throws ServiceException, RestException, SQLException {
    // form filling needs the form editor licence option
    if (!requestContext.getLicence().isFormEditorEnabled()) {
      return;
    }

    WorkflDocumentDao2 workflDocumentDao2 = new WorkflDocumentDao2(requestContext, this.getDbConfig());

    FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

    this.processedDocumentCount = 0L;
    this.totalDocumentCount = relevantDocs.size();

    FormFieldValue[] formFieldData;

    for (final SignDocument doc : relevantDocs) {

      Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
          + "' to be filled.");

      if ((doc instanceof WorkflDocument)) {
        if (doc.getFormId() == null) {
          Logger.debug("Skipping document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
              + "' to be filled, as no form was found.");
          continue;
        }
      } else {
        Logger.debug("Skipping document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" + portfolio.getId()
            + "' to be filled, as no form was found.");
        continue;
      }

      // get the document content
      final byte[] bytes = WorkflDocumentDao2.readContent(doc);
      if (!StringUtil.isPdf(bytes)) {
        throw new RestException("Cannot create filled form for document with ID '" + doc.getDocumentId()
            + "' in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
      }

      this.currentDocumentName = doc.getFileName();
      ++this.processedDocumentCount;
      if (this.canceled) {
        throw new RestException("The simple signature creation of " + this.totalDocumentCount + " document was canceled.",
            422);
      }

      byte[] filledContent;

      try {

        try {
          formFieldData = formWorkflowService.getFormFieldValues((WorkflDocument) doc);
        } catch (ServiceException | SQLException | DaoException e) {
          throw new RestException("Error while getting document form field  values. Reason: " + e.getLocalizedMessage(), e);
        }

        if (ArrayUtils.isEmpty(formFieldData)) {
          continue;
        }

        PdfDocumentHolder pdfDocumentHolder = PdfDocument.fillForm(bytes, formFieldData);

        if (!pdfDocumentHolder.isFilled()) {
          continue;
        }

        filledContent = pdfDocumentHolder.getDocument().toBytes();

      } catch (final ParseException | PdfException | IOException e) {
        throw wrapException("Cannot parse or fill form for document with ID '" + doc.getDocumentId() + "' and name '"
            + doc.getFileName() + "'", e);
      }

      /*
       * Update the workflow document with the filled content
       */
      final WorkflDocument where = new WorkflDocument();
      where.setId(doc.getDocumentId());

      //Only have certain variables required for update
      final WorkflDocument set = new WorkflDocument();
      set.setSigFileName(this.buildFilledFormFileName(doc.getFileName()));
      set.setSigSize((long) filledContent.length);

      final DirectoryContentStore contentStore = (DirectoryContentStore) MimePart2.getFactory();
      if (null != contentStore) {
        /*
         * Create a file name and store the new document there
         */
        File storeFile;
        try {
          storeFile = contentStore.createStoreFile();
          Logger.debug("Writing the filled form in workflow document " + doc.getDocumentId() + " to the storage file "
              + storeFile.getAbsolutePath() + ".");
          FileUtil2.writeBytes(storeFile, filledContent);
        } catch (final Exception e) {
          throw new ServiceException(
              "Could not write the filled form in workflow document " + doc.getDocumentId() + " to a storage file: "
                  + e.getMessage(), e);
        }

        set.setSigStoredFileName(storeFile.getAbsolutePath());
        set.setNullFields(new String[]{"signature"});
      } else {
        /*
         * Write the document directly to the database
         */
        Logger.debug("Writing the filled form in workflow document " + doc.getDocumentId() + " to the database.");
        set.setSignature(filledContent);
        set.setNullFields(new String[]{"sigStoredFileName"});
      }

      // commit pending changes before the update.
      if (connection instanceof TransactionConnection) {
        ((TransactionConnection) connection).commit();
      }

      try {
        long updateCount = workflDocumentDao2.update(set, where, connection);
        if (updateCount != 1L) {
          throw createException("Could not update workflow document with ID '" + where.getId() + "'. " + updateCount
              + " documents have been updated in database.");
        }
      } catch (DatabaseException ex) {
        throw wrapException("Cannot update workflow document with ID '" + where.getId() + "'", ex);
      }
    }
  }

  private final Map<String, Object> resortDocuments(final Long workflowPortfolioId, final Map<String, Object> parameters,
                                                    final RequestContext rc, final Connection connection)
      throws RestException {

    final WorkflDocumentDao2 workflDocumentDao2 = new WorkflDocumentDao2(rc, this.getDbConfig());

    final Map<String, Object> sorter = MapUtils.getValue(parameters, new String[]{"resortdocuments"});

    final List<WorkflDocument> wheres = new ArrayList<>();
    final List<WorkflDocument> set = new ArrayList<>();

    for (final String docId : sorter.keySet()) {
      final Map<String, Object> sort = MapUtils.getValue(sorter, new String[]{docId});
      final Integer sortVal = MapUtils.getInteger(sort, new String[]{"workflowdocindex"});

      final WorkflDocument where = new WorkflDocument();
      final WorkflDocument value = new WorkflDocument();
      value.setDocumentIndex(sortVal);
      where.setId(Long.valueOf(docId));

      wheres.add(where);
      set.add(value);
    }

    try {
      // only documents of the given portfolio may be resorted
      final Set<Long> portfolioDocIds = new HashSet<>();
      for (final WorkflDocument doc : workflDocumentDao2.findByPortfolioId(workflowPortfolioId, true, connection)) {
        portfolioDocIds.add(doc.getId());
      }
      for (final WorkflDocument where : wheres) {
        if (!portfolioDocIds.contains(where.getId())) {
          throw new RestException("Document with ID '" + where.getId()
              + "' does not belong to workflow portfolio with ID '" + workflowPortfolioId + "'", 400);
        }
      }

      workflDocumentDao2.updateAll(set.iterator(), wheres.iterator(), connection);
    } catch (DatabaseException | ServiceException | SQLException e) {
      throw new RestException("Error while updating workflow document indexes for workflowPortfolioId " + workflowPortfolioId
          + " Reason: " + e.getLocalizedMessage(), e);
    }

    return MapUtils.getValue(parameters, new String[]{"resortdocuments"});
  }

  private final void processPortfolioSteps(final Long workflowPortfolioId,
                                           final RequestContext rc,
                                           final Connection connection) throws ServiceException, SQLException, RestException {

    // the portfolio needs to be permitted for the requestor
    checkPermission(workflowPortfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    for (final WorkflPfStep step : DaoFactory.getDao(WorkflPfStepDao2.class).findByPortfolioId(workflowPortfolioId, connection)) {
      // process portfolio step.
      this.processPortfolioStep(step, rc, connection);
    }

  }

  private final Map<String, Object> mergeDocuments(final Long workflowPortfolioId,
                                                   final Map<String, Object> parameters,
                                                   final RequestContext rc,
                                                   final Connection connection) throws RestException, ServiceException {

    // the portfolio needs to be permitted for the requestor
    checkPermission(workflowPortfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    try {

      WorkflowConf workflowConf = loadWorkflowConf(getWorkflowConfId(), rc, connection);
      boolean isAllowPdfDocumentMerge = workflowConf.isOptionEnabled("allow_pdf_document_merge");

      if (!isAllowPdfDocumentMerge) {
        String msg = "Document merge request received but PDF document merge was not allowed in workflow config.";
        Logger.error(msg);
        throw new RestException(msg, 500);
      }

      List<Long> documentIds = MapUtils.getList(parameters, "documentids");
      if (CollectionUtils.isEmpty(documentIds) || documentIds.size() < 2) {
        throw new RestException("At least two documents need to be selected for merging", 400);
      }

      WorkflDocument baseDocument = null;
      PdfDocument pdfDocument = null;
      // check the selected docIds: are they of the same document type?
      for (Long documentId : documentIds) {
        WorkflDocument doc = loadDocument(documentId, true, rc, connection);
        if (baseDocument == null) {
          baseDocument = doc;
          pdfDocument = new PdfDocument(baseDocument.getContent());
        } else {
          pdfDocument.append(doc.getContent());
          // check document type same or not
          if (!Objects.equals(baseDocument.getDocumentType(), doc.getDocumentType())) {
            throw new RestException("Cannot merge documents with different document types",
                400);
          }
        }
      }

      // Now the pdfDocument contains the merged pdf doc & baseDocument is the base document
      // (for getting fields like documentType etc. )
      List<UploadDocument> newDocs = new ArrayList<>();


      // the file name of the base document is the default merged file name
      String fileNameAfterMerge = baseDocument.getFileName();

      // if reqParam containing filenameaftermerge is not empty -> set it as merged file name
      String fileNameParamValue = (String) parameters.get("filenameaftermerge");
      if (fileNameParamValue != null && !fileNameParamValue.isEmpty()) {
        fileNameAfterMerge = fileNameParamValue;
      }

      // set the merged doc as new doc to be uploaded
      newDocs.add(new UploadDocument(pdfDocument.toBytes(), fileNameAfterMerge));

      // get the documentpatterns
      Map<String, Object> patternMap = MapUtils.getMap(parameters, "documentPatterns");
      if (patternMap == null) {
        patternMap = Collections.emptyMap();
      }
      // upload the file
      Map<String, Object> resultMap = (Map<String, Object>) this.uploadDocuments(null, workflowPortfolioId, null, null,
          baseDocument.getDocumentType(), newDocs, patternMap, rc, connection);

      // delete the documents which are merged
      deleteWorkflowPortfolioDocuments(documentIds, rc, connection);

      return resultMap;

    } catch (SQLException | ParseException | PdfException | IOException e) {
      throw new RestException("Error while merging documents for workflowPortfolioId " + workflowPortfolioId + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }
}
