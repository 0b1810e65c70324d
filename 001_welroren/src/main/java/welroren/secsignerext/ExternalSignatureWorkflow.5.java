package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public class ExternalSignatureWorkflow extends AbstractWorkflowHandler {

  private static final int[] denialStatusIds = new int[] { 2, 6 };

  /**
   * Get signature annotation details the user can choose for workflow operation created with the given annotation.
   * <p>
   * If no annotation details are known for the workflow, the ones for the standard signature annotation with the given ID are used.
   *
   * @param pWorkflowId      The workflow ID for the annotation.
   * @param pStepId          The optional workflow step ID for the annotation.
   * @param pSigAnnotationId The ID of the annotation as fall-back.
   * @param pConn            The connection to use.
   * @return The map of details for a signature annotation.
   * @throws SQLException     On error.
   * @throws ServiceException On error.
   * @throws RestException    On error.
   */
  private final Map<String, Object> getAnnotationOptions(@NotNull final Long pWorkflowId, @Nullable final Long pStepId,
      @NotNull final Long pSigAnnotationId, final Connection pConn) throws SQLException, ServiceException, RestException {

    Objects.requireNonNull(pWorkflowId, "Portfolio ID must not be null.");
    Objects.requireNonNull(pSigAnnotationId, "Signature Annotation ID must not be null.");

    requireRightForPair(pWorkflowId, pStepId,
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList");

    // 1. Try with portfolio ID.
    final AnnotationOptionsDao annotationOptionsDao = DaoFactory.getDao(AnnotationOptionsDao.class);

    final List<WfPfAnnotOptions> annotOptions = annotationOptionsDao.findOptions((Long) null, (Long) null, pWorkflowId, pConn);

    if (annotOptions.isEmpty()) {

      // 2. Try with workflow ID.
      final WorkflPortfolio portfolio = getPortfolio(pWorkflowId);

      if (portfolio.getWorkflowTemplateId() != null) {

        final WfPfAnnotOptions annotationOptions = DaoFactory.getDao(AnnotationOptionsDao.class)
            .findOption(null, portfolio.getWorkflowTemplateId(), null, pConn);

        if (annotationOptions != null) {
          // The list returned by findOptions must be mutable for this add. The template option is
          // also stored for the portfolio, so the next call already finds it in step 1.
          annotOptions.add(annotationOptions);
          storeAnnotationOptions(annotationOptions, pWorkflowId, pConn);
        }

      }

    }

    if (!annotOptions.isEmpty()) {
      // found options: filter for the current signature annotation.
      final var filtered = annotOptions.stream().filter(options -> options.getSigAnnotationId().equals(pSigAnnotationId))
          .collect(Collectors.toList());

      // Zero matches and duplicate matches are both rejected with 404. Once any options exist for
      // the portfolio, the standard annotation in step 3 is never consulted, even if none of them
      // carries the requested annotation ID.
      if (filtered.size() != 1) {
        throw new RestException("Expected to find one entry of annotation options for portfolio ID '" + pWorkflowId + "' and sigannot ID '"
            + pSigAnnotationId + "', but found " + filtered.size() + ".", 404);
      }

      // success: map and return options.
      final Map<String, Object> map = new HashMap<>();
      // The keys match those of the standard annotation below, so callers get the same shape from
      // either source.
      map.put("showname", filtered.get(0).getShowName());
      map.put("showdate", filtered.get(0).getShowDate());
      map.put("showreason", filtered.get(0).getShowReason());
      map.put("reason", filtered.get(0).getReason());

      return map;

    }

    // 3. Try with standard annotation.
    final var proxyService = ServiceLocator.getInstance().getService(SigAnnotationService.class);
    // The standard annotation is looked up within the current organisation.
    final SigAnnotation sigAnnotation = proxyService.findById(pSigAnnotationId, getOrgId());

    if (sigAnnotation == null) {
      throw new RestException("Cannot find signature annotation with ID '" + pSigAnnotationId + "'.", 404);
    }

    // success: map and return annotation details.
    final Map<String, Object> map = new HashMap<>();
    map.put("showname", sigAnnotation.getShowName());
    map.put("showdate", sigAnnotation.getShowDate());
    map.put("showreason", sigAnnotation.getShowReason());
    map.put("reason", sigAnnotation.getReason());

    return map;

  }

  /**
   * Get details of a portfolio.
   * <p>
   * Access to the current workflow step is checked if the current user must be checked (according to portfolio access and
   * rights). Depending on the rights, download details are returned.
   *
   * @param pWorkflowId The ID of the portfolio.
   * @param pStepId     The optional workflow step ID.
   * @param pCtx        The context to use.
   * @param pConn       The connection to use.
   * @return the portfolio details.
   * @throws SQLException     On error.
   * @throws RestException    On error.
   * @throws ServiceException On error.
   */
  private final Map<String, Object> getPortfolioDetails(final Long pWorkflowId, final Long pStepId, final RequestContext pCtx,
      final Connection pConn) throws SQLException, RestException, ServiceException {

    requireRightForPair(pWorkflowId, pStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");

    final WorkflPortfolio portfolio = getPortfolio(pWorkflowId);
    final Long userId = getSessionUserId();

    final boolean hasAdminRight = canEditPortfolio(portfolio) || canViewPortfolio(portfolio);
    final boolean checkWFAccess = !PortfolioDao2.isOpenAccess(portfolio);
    final WorkflPfStep step = ServiceLocator.getInstance().getService(WorkflPfStepService.class).findCurrentStep(portfolio, pStepId, userId);

    // Step authentication is enforced only for portfolios without open access, for users without
    // edit, view or privileged rights, and only when a current step is found.
    if (checkWFAccess && !hasAdminRight && !currentUser.isPrivileged() && step != null) {
      Logger.debug("Check workflow step access for portfolio with ID '" + portfolio.getId()
          + "' and current process workflow step with ID '" + (step.getId()) + "'.");

      // The checks run in a fixed order: OTP, then password, then eID. OTP and eID both answer
      // 485, so a client can only tell those two apart by the message.
      if (getAuthService().requiresOtp(portfolio, step)) {
        throw new RestException("User must authenticate with an OTP first.", 485);
      }

      if (getAuthService().requiresPassword(portfolio, step)) {
        throw new RestException("User must authenticate with a password first.", 486);
      }

      if (getAuthService().requiresEid(portfolio, step)) {
        throw new RestException("User must authenticate with an eID first.", 485);
      }
    }

    final boolean canDownloadPF = hasRights(new String[] { "Download" });
    final boolean canDownLoadHTML = hasRights(new String[] { "DownloadProtocol" });

    final boolean canShowStepDataDetails = hasAnyRight("download-signers-all", "download-signers-open", "download-signers-finished");

    final boolean requiresFullDownloadDetails = isDownloadOperation() || hasAnyRight("download-portfolio-extsig",
        "download-portfolio-before-revision", "download-portfolio-for-secsigner-webrun", "download-extsigned-docs") || canDownloadPF
        || canDownLoadHTML;

    // Full download details take precedence over the signer CSV when the user holds rights for
    // both.
    if (requiresFullDownloadDetails) {
      return getPortfolioDownloadDetails(portfolio, pStepId, pCtx, pConn, Boolean.TRUE);
    }
    else if (canShowStepDataDetails) {
      return getSignerDownloadDetails(portfolio, pCtx, pConn);
    }

    // Without any download or signer right, only the plain portfolio details are returned.
    return ServiceLocator.getInstance().getService(PortfolioService.class).getPortfolioDetails(pWorkflowId, pStepId);
  }

  final Map<String, Object> getSignerDownloadDetails(final WorkflPortfolio portfolio, final RequestContext pCtx, final Connection pConn)
      throws SQLException, ServiceException, RestException {

    // The base map is copied into a LinkedHashMap so extra entries can be added while the original
    // key order is kept.
    final Map<String, Object> returnedData = new LinkedHashMap<>(toBaseMap((BusinessObject) portfolio));
    final Long pfId = portfolio.getId();

    if (pfId == null) {
      throw new RestException("The portfolioID is null. Please provide a valid portfolioID", 400);
    }

    // Without any signer download right, the returned map holds only the base portfolio fields and
    // no download-signer entry.
    if (hasAnyRight("download-signers-all", "download-signers-open", "download-signers-finished")) {

      final List<WflPfStepSigner> stepSigners = getStepSigners(pCtx, pConn, pfId);

      returnedData.put("download-signer", exportSignersCsv(portfolio, stepSigners));

    }

    return returnedData;
  }

  private final List<WflPfStepSigner> getStepSigners(final RequestContext pCtx, final Connection pConn, final Long pfId)
      throws ServiceException, SQLException, RestException {

    final List<WflPfStepSigner> stepSigners = findStepSigners(pCtx, pConn, pfId);

    if (CollectionUtils.isEmpty((Collection<?>) stepSigners)) {
      throw new RestException("No Step Signers are assigned to the portfolio", 500);
    }

    // The finished filter wins over the open filter when both rights are held. With only
    // download-signers-all, the unfiltered list is returned. The full list is still loaded first
    // so that a portfolio without signers fails with 500 before any filter runs.
    if (hasRight("download-signers-finished")) {
      return getFinishedStepSigners(pfId);

    }
    else if (hasRight("download-signers-open")) {
      return getOpenStepSigners(pfId);
    }
    return stepSigners;
  }

  protected List<WflPfStepSigner> getOpenStepSigners(final Long pfId) throws SQLException, ServiceException, RestException {
    return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).findOpenSigners(pfId);
  }

  protected List<WflPfStepSigner> getFinishedStepSigners(final Long pfId) throws SQLException, ServiceException, RestException {
    return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).findFinishedSigners(pfId);
  }

  @NotNull
  private static DownloadFile exportSignersCsv(final WorkflPortfolio portfolio, final List<WflPfStepSigner> stepSigners)
      throws RestException {

    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {

      writer.write("SecSignId,Firstname,Lastname,E-Mail\n");
      for (final WflPfStepSigner signer : stepSigners) {
        // External signers get an empty SecSignId column. All values are written without quoting,
        // and the writer uses the platform default charset.
        final String secSignId = signer.isExternalSigner().booleanValue() ? "" : signer.getSecSignId();
        writer.write(secSignId + ',' + signer.getFirstName() + ',' + signer.getLastName() + ',' + signer.getEmailAddress() + '\n');
      }

      writer.flush();

    }
    catch (final IOException e) {
      throw new RestException("Cannot create CSV content from workflow portfolio step signer.", e);
    }

    final byte[] data = outputStream.toByteArray();

    // The file name is the portfolio name plus a fixed suffix. For example, "Contracts" becomes
    // "Contracts - Exported Users.csv".
    return new DownloadFile(data, portfolio.getName() + " - Exported Users.csv");
  }

  final List<WflPfStepSigner> findStepSigners(final RequestContext pCtx, final Connection pConn, final Long pfId)
      throws ServiceException, SQLException {
    return DaoFactory.getDao(PortfolioStepSignerDao.class).findByPortfolio(pfId, pConn);
  }

  private final Long toFlagId(final String deleteFlag) {
    // Matching ignores case. A deleteFlag equal to flag text 0 maps to flag ID 1; any other value,
    // including null, maps to flag ID 0.
    if (getFlagText(0).equalsIgnoreCase(deleteFlag)) {
      return getFlagId(1);
    }

    return getFlagId(0);
  }

  /**
   * Deletes the given portfolios and stores a history entry.
   *
   * @param pWorkFlowIds    List of portfolios that shall be deleted.
   * @param pWriteToHistory Flag, indicating whether the deletion shall be logged into the workflow history
   * @param pRequestContext The context to use for the updated portfolios (for history entries).
   * @param pConn           The connection to use.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   * @throws RestException    On error.
   */
  private final void deletePortfolios(final Long[] pWorkFlowIds, final boolean pWriteToHistory, final RequestContext pRequestContext,
      final Connection pConn) throws ServiceException, SQLException, RestException {

    if (pWorkFlowIds == null) {
      throw new RestException("Could not delete portfolios. Given ids are null.", 400);
    }

    final WorkflowHistoryDao2 workflowHistoryDao = new WorkflowHistoryDao2(pRequestContext, getSessionContext());
    final PortfolioDao2 portfolioDao = new PortfolioDao2(pRequestContext, getSessionContext());

    for (final Long workflowId : pWorkFlowIds) {
      // Rights are checked per portfolio inside the loop, so a failure stops processing after the
      // earlier IDs have been handled. An empty array does nothing.
      requireRightForPair(workflowId, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
      final WorkflPortfolio portfolio = getPortfolio(workflowId);

      // A portfolio that is not yet in a terminal status receives action 8 before anything else
      // happens to it.
      if (!PortfolioStatusUtil.isTerminalStatus(portfolio.getStatusId())) {
        dispatchAction(portfolio, 8, pRequestContext, pConn);
      }

      if (pWriteToHistory) {
        // create workflow history entry
        workflowHistoryDao.addEntry(portfolio, 41, pConn);
        portfolioDao.deletePortfolio(portfolio.getId(), pConn);
      }
    }
  }

  /**
   * Deletes a pending workflow step.
   * <p>
   * Processed workflow steps and the only pending workflow step of a pending portfolio cannot be deleted.
   *
   * @param pWorkFlowId The ID of the workflow.
   * @param pStepId     The ID of the pending workflow step to delete.
   * @param pCtx        The context to use to update documents and metadata (history).
   * @param pConn       The connection (transaction) to use to perform the update.
   * @throws ServiceException On error deleting the workflow step.
   * @throws SQLException     On database error.
   * @throws RestException    With status code 403 if the workflow step cannot be deleted.
   */
  private final void deleteWorkflowStepPortfolio(final Long pWorkFlowId, final Long pStepId, final RequestContext pCtx,
      final Connection pConn) throws ServiceException, SQLException, RestException {
    requireRightForPair(pWorkFlowId, pStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio");
    final WorkflPortfolio portfolio = getPortfolio(pWorkFlowId);

    final WorkflPfStep step = getPfStep(pStepId);

    // Processed steps are never deletable, regardless of the portfolio state.
    if (ValueUtils.isTrue(step.isProcessed())) {
      throw new RestException("Cannot delete workflow steps that have been processed", 403);
    }

    final WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(pCtx, getSessionContext());

    // Check if there is only one active step.
    final boolean isOnlyProcessedStep = portfolio.getCurrentStepId().equals(step.getId());
    final boolean hasOnlyOneOpenStep = stepDao.isOnlyOpenStep(step, pConn);
    // The combined condition rejects deleting the step only when the portfolio is pending, the
    // step is its current step, and no other step is still open.
    if (ValueUtils.isTrue(portfolio.isPending()) && isOnlyProcessedStep && hasOnlyOneOpenStep) {
      throw new RestException("Cannot delete the only pending workflow step", 403);
    }

    final WflPfStepSigner stepSigner = getActiveStepSigner(portfolio, step, true, pCtx, pConn);

    // The same step is set as both original and current step, with its active signer, so
    // updateSteps and the processing below see one consistent pair.
    final StepSignerPair objsToReUse = new StepSignerPair();
    objsToReUse.setPortfolio(portfolio);
    objsToReUse.setOriginalStep(step);
    objsToReUse.setSigner(stepSigner);
    objsToReUse.setStep(step);

    updateSteps(Collections.singletonList(objsToReUse), pCtx, pConn);
    final WorkflowTask task = WorkflowTask.of(portfolio, 22);

    // This is the same pending-and-current condition as above. It is evaluated after updateSteps,
    // and it decides whether the step is processed now or handed over as a scheduled task.
    final boolean closeWorkflow = ValueUtils.isTrue(portfolio.isPending()) && portfolio.getCurrentStepId().equals(step.getId());

    if (closeWorkflow) {
      processStepEntry(PortfolioStepEntry.of(portfolio, step, processContext), objsToReUse, null, pCtx, pConn);
    }
    else {
      scheduleTask(portfolio, step, objsToReUse, task, null);
    }

    // The row is deleted last, after processing or scheduling has received the step. Database
    // errors are wrapped with the step ID.
    try {
      stepDao.deleteStep(pStepId, pConn);
    }
    catch (DatabaseException | SQLException exception) {
      throw new ServiceException("Error while deleting WorkflPfStep for workflowStepId " + pStepId + " Reason: " + exception.getLocalizedMessage(),
          exception);
    }
  }

  /**
   * Gets the workflow verification results information for a portfolio.
   * <p>
   * If a workflow step is given and the current user is no signer of it, or the workflow configuration switches the
   * information off, only portfolio information is returned. Otherwise the result comprises:
   * <ul>
   *   <li><code>oldstatus</code>: The previous status information, if no workflow step is given.</li>
   *   <li><code>steps</code>: Map of processed workflow steps by ID, each with <code>uploaddocuments</code>,
   *   <code>portfoliostatus</code>, <code>portfoliostatusmsg</code> and <code>signeddocuments</code>.</li>
   *   <li><code>invalidationDetails</code>, <code>refuseDetails</code>, <code>revokeDetails</code> and
   *   <code>isUserAllowedToRevokeDocument</code>.</li>
   * </ul>
   *
   * @param pWorkFlowId The ID of the workflow to get verification results for.
   * @param pStepId     The workflow step ID to check access and provide document IDs on; supply {@code null} to get
   *                    verification details for the workflow.
   * @param pCallInfo   The call context.
   * @param pConn       The connection to use.
   * @return The map of verification results.
   * @throws SQLException     On error getting workflow information.
   * @throws RestException    With status code 403 if the session is for external signature, 401 if no user is logged in.
   * @throws ServiceException On error getting the verification information.
   */
  private final Map<String, Object> getPortfolioVerificationResults(final Long pWorkFlowId, final Long pStepId,
      final RequestContext pCallInfo, final Connection pConn) throws SQLException, RestException, ServiceException {

    // External signature sessions are rejected with 403 before the login check, so they never
    // reach the 401 path.
    if (currentUser instanceof ExternalSignatureSession) {
      throw new RestException("Cannot get portfolio process results for external signer.", 403);
    }

    final Long sessionUserId = getSessionUserId();

    if (sessionUserId == null) {
      throw new RestException("Cannot get portfolio verification details. A user must be logged in.", 401);
    }

    requireRightForPair(pWorkFlowId, pStepId,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults");

    final WorkflPortfolio portfolio = getPortfolio(pWorkFlowId);

    // Viewer and manager IDs are set before toMap, so the returned map reflects the current user's
    // role on the portfolio.
    if (canViewPortfolio(portfolio)) {
      portfolio.setViewerId(sessionUserId);
    }

    if (canManagePortfolio(portfolio)) {
      portfolio.setManagerId(sessionUserId);
    }

    final Map<String, Object> portfolioMap = ServiceLocator.getInstance().getService(PortfolioService.class).toMap(portfolio, new LinkedHashMap<>());

    // Progress details are added only while the portfolio is not completed.
    if (ValueUtils.isFalse(portfolio.isCompleted())) {
      ServiceLocator.getInstance().getService(PortfolioService.class).addProgressDetails(portfolio, portfolioMap);
    }

    final WorkflowConf config = getWorkflowConf(getOrgId(), pCallInfo, pConn);

    final Set<Long> invalidDocuments;
    if (pStepId != null) {
      // Get details for a single step.

      final WorkflPfStep step = getPfStep(pStepId);

      // A user who is not a signer of the given step gets only the portfolio map, without steps or
      // invalidation, refusal and revoke details.
      final WflPfStepSigner currentUserStepSigner = findSigner(portfolio, step, sessionUserId);

      if (currentUserStepSigner == null) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The user is not a signer of the workflow step with ID '" + pStepId + "' in workflow template with ID '"
            + portfolio.getWorkflowTemplateId() + "'.");
        return portfolioMap;
      }

      // If all three result kinds are switched off, a step participant sees only the portfolio
      // map.
      if (ValueUtils.isFalse(config.getShowVerificationResults()) && ValueUtils.isFalse(config.getShowAuditResults())
          && ValueUtils.isFalse(config.getShowValidationResults())) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The information is switched off in the workflow config for a workflow participant.");
        return portfolioMap;
      }

      final WorkflowActionDao workflowActionDao = DaoFactory.getDao(WorkflowActionDao.class);
      final Long wfActionTypeId = workflowActionDao.findActionTypeId(step.getActionId(), pConn);

      // When audit and validation results are both off, only action types 1 and 19 still get step
      // details. Every other action type returns the plain portfolio map.
      if (ValueUtils.isFalse(config.getShowAuditResults()) && ValueUtils.isFalse(config.getShowValidationResults())
          && wfActionTypeId.intValue() != 1 && wfActionTypeId.intValue() != 19) {
        Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId()
            + "'. The workflow action type is null in the workflow step with ID '" + pStepId + "' in workflow with ID '"
            + portfolio.getWorkflowTemplateId() + "'.");
        return portfolioMap;
      }

      // These are the document IDs returned for this signer. They restrict the signed documents
      // listed for each step below.
      invalidDocuments = DocAccessUtil.getSignerDocumentIds(portfolio, currentUserStepSigner, pCallInfo, pConn);

    }
    else {
      // Get details for the complete workflow.
      portfolioMap.put("oldstatus", DaoFactory.getDao(WorkflowHistoryDao2.class).findStatusHistory(portfolio.getId(), pConn));

      // Null marks the workflow-wide mode. In that mode every signed document of a step is listed.
      invalidDocuments = null;
    }

    // output information for each step
    final List<WorkflPfStep> signerSteps = DaoFactory.getDao(WorkflPfStepDao2.class).findProcessedSteps(portfolio.getId(), pConn);

    final Map<String, Object> pfStatusMap = new LinkedHashMap<>();
    // The steps map is attached before it is filled, so it is always present and stays empty when
    // no step has been processed.
    portfolioMap.put("steps", pfStatusMap);

    if (!signerSteps.isEmpty()) {

      for (final WorkflPfStep step : signerSteps) {
        Logger.debug("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '"
            + step.getId() + "' for workflow with ID '" + step.getWorkflowId() + "'.");

        final Map<String, Object> pfStepMap = getDocumentStatus(step, portfolio, pCallInfo, pConn);

        // 1. List the documents to upload.
        final List<Document2> uploadedDocuments = DaoFactory.getDao(PortfolioUploadService.class)
            .findUploadDocuments(portfolio.getId(), step.getId(), pConn);

        if (CollectionUtils.isNotEmpty((Collection<?>) uploadedDocuments)) {
          final List<Map<String, Object>> uploadedDocumentsList = new ArrayList<>(uploadedDocuments.size());

          for (final Document2 document : uploadedDocuments) {
            final Map<String, Object> hmDocument = new HashMap<>();
            hmDocument.put("name", document.getName());
            hmDocument.put("required", document.isRequired());
            uploadedDocumentsList.add(hmDocument);
          }

          pfStepMap.put("uploaddocuments", uploadedDocumentsList);
        }

        // Identify documents signed in this step.
        final List<WorkflDocHistory> signedDocuments = DaoFactory.getDao(WorkflowHistoryDao2.class)
            .findDocumentHistory(portfolio, step, PortfolioStatusUtil.SIGNED_STATUS, pConn);

        if (CollectionUtils.isNotEmpty((Collection<?>) signedDocuments)) {
          // The portfolio status of a step is taken from the history entry of the first signed
          // document only.
          final WorkflowHistory history = DaoFactory.getDao(WorkflowHistoryDao2.class)
              .findById(signedDocuments.get(0).getHistoryId(), pConn);

          if (history != null) {
            pfStepMap.put("portfoliostatus", history.getStatusId());
            pfStepMap.put("portfoliostatusmsg", history.getStatusMessage());
          }
          // Filter for processed files of the current user with appropriate access.
          final List<WorkflDocHistory> userFiles;
          if (pStepId != null) {
            if (invalidDocuments == null) {
              userFiles = Collections.emptyList();
            }
            else {
              userFiles = signedDocuments.stream().filter(wflDocHistory -> invalidDocuments.contains(wflDocHistory.getDocumentId()))
                  .collect(Collectors.toList());

            }
          }
          else {
            // No workflow step given: all processed files of the workflow.
            userFiles = signedDocuments;
          }

          final List<Map<String, Object>> signedDocumentsList;
          if (userFiles.isEmpty()) {
            signedDocumentsList = Collections.emptyList();
          }
          else if (userFiles.size() == 1) {
            // A single entry is used as it is, with no reversal or deduplication.
            signedDocumentsList = Collections.singletonList(toBaseMap((BusinessObject) userFiles.get(0)));
          }
          else {
            // One entry per document.
            signedDocumentsList = CollectionUtils.reversed(userFiles).stream()
                .filter(ValueUtils.distinctByKey(WorkflDocHistory::getDocumentId)).map(RestRequest::toBaseMap)
                .collect(Collectors.toList());
          }

          // limit documents to the documents in the current revision
          if (portfolio.getRevisionId() != null) {
            final List<Long> versionDocumentIds = ServiceLocator.getInstance().getService(WorkflPfStepService.class)
                .getVersionDocumentIds(step.getId());

            // Matching requires toBaseMap to store the document ID under the key documentid with
            // the same type as the version IDs. Otherwise contains never matches and the entry is
            // dropped.
            final List<Map<String, Object>> filtered = signedDocumentsList.stream()
                .filter(m -> versionDocumentIds.contains(m.get("documentid"))).collect(Collectors.toList());

            pfStepMap.put("signeddocuments", filtered);
          }
          else {
            pfStepMap.put("signeddocuments", signedDocumentsList);
          }

        }
        else {
          // A null value, rather than an empty list, means no document was signed in this step. An
          // empty list means documents were signed but none are visible to this signer.
          pfStepMap.put("signeddocuments", null);
        }

        // write back the result for each step
        pfStatusMap.put(String.valueOf(step.getId()), pfStepMap);
      }

    }

    // Return invalidation information.
    final WorkflowStepService stepService = ServiceLocator.getInstance().getWorkflowStepService();
    // Invalidation, refusal and revoke details are added in both the step and the workflow-wide
    // mode.
    portfolioMap.put("invalidationDetails", stepService.getReasonDetails(portfolio, getCancelReasons()));

    // Return refusal information.
    portfolioMap.put("refuseDetails", stepService.getRefuseDetails(portfolio));
    // Return revoke information.
    portfolioMap.put("revokeDetails", stepService.getReasonDetails(portfolio, getRevokeReasons()));

    // Add whether the user may revoke documents.
    final Boolean isUserAllowedToRevocation = isUserAllowedToRevoke(config, portfolio, pCallInfo, pConn);
    portfolioMap.put("isUserAllowedToRevokeDocument", isUserAllowedToRevocation);

    return portfolioMap;
  }

  /**
   * Create and start a remote signature process for the documents of a workflow step.
   *
   * @param pPortfolio  The portfolio to process.
   * @param pStep       The workflow step to process.
   * @param pDocCount   The value passed on to the signature documents and the licence check.
   * @param pIsExternal Flag passed on to the signature documents.
   * @param pConfigMap  The map of configuration for the signature.
   * @param pCtx        The context to use.
   * @param pConn       The connection to use.
   * @return The map with the details of the remote signature process and the attribute "workflowstepid".
   * @throws RestException    On error.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   */
  protected Map<String, Object> createStepSignatureProcess(final WorkflPortfolio pPortfolio, final WorkflPfStep pStep, final int pDocCount,
      final boolean pIsExternal, final Map<String, Object> pConfigMap, final RequestContext pCtx, final Connection pConn)
      throws ServiceException, RestException, SQLException {

    final List<SignatureDocument> documents = createRemoteSignatureDocuments(pPortfolio, pStep, null, pIsExternal, pDocCount, pConfigMap,
        pCtx, pConn);
    final Map<String, Object> processDetails = startRemoteSignatureProcess(documents, pConfigMap, pCtx, pConn);

    // The step ID is added to the process details under workflowstepid, so the caller can tie the
    // process to its step.
    return MapUtils.withEntry(processDetails, "workflowstepid", BaseDao.idOf(pStep));
  }

  /**
   * Creates a new remote signature process for the given documents and checks that the process exists.
   *
   * @param docsToBeSigned The documents to be signed remotely.
   * @param pConfigMap     The map of configuration for the signature.
   * @param pCtx           The context to use.
   * @param pConn          The DB connection to use for reading and storing document information.
   * @return The map of remote signature information including process ID.
   * @throws RestException    On error.
   * @throws ServiceException On error.
   * @throws SQLException     On error.
   */
  protected Map<String, Object> startRemoteSignatureProcess(final List<SignatureDocument> docsToBeSigned,
      final Map<String, Object> pConfigMap, final RequestContext pCtx, final Connection pConn)
      throws ServiceException, RestException, SQLException {

    final Long orgId = getOrgId();
    final boolean isExternalSignature = currentUser instanceof ExternalSignatureSession;
    final IdProfile profile = getCurrentUserProfile(pCtx, pConn);

    try {
      final RemoteSigProv provider = findRemoteSigProvider(pConfigMap, pCtx, pConn);

      if (provider == null) {
        throw new RestException("Could not find a remote signature provider.", 404);
      }

      RemSigProvAccnt remSigningAccount = null;
      // An account ID from the configuration is looked up only within the current organisation. If
      // it is missing or not found, the default account for the provider type is used.
      final Long remsigaccountid = MapUtils.getLong(pConfigMap, new String[] { "remsigaccountid" });

      if (remsigaccountid != null) {
        remSigningAccount = DaoFactory.getDao(RemSigProvAccntDao.class).findAccount(remsigaccountid, orgId, pConn);
      }

      if (remSigningAccount == null) {
        remSigningAccount = ServiceLocator.getInstance().getRemoteSigProvService()
            .getDefaultAccount(provider.getProviderTypeId().intValue());
      }

      final WorkflowConf config = getWorkflowConf(getOrgId(), pCtx, pConn);

      // PDF download of the remote signature is offered only to external sessions, and only when
      // the workflow configuration allows it.
      final boolean canDownloadRemoteSigAsPdf = isExternalSignature && ValueUtils.isTrue(config.getAllowExternalPdfDownload());

      // 1. First create a remote signature process for documents.
      final Map<String, Object> processDetails = createRemoteSignatureProcess(pCtx, pConn, provider.getId(), remSigningAccount,
          canDownloadRemoteSigAsPdf, pConfigMap, docsToBeSigned, profile);

      // 2. Check that the process exists.
      final String processID = MapUtils.getString(processDetails, new String[] { "sigprocessid" });
      // The created process is looked up again, so a process ID that cannot be resolved fails with
      // not-found instead of being returned.
      final var remoteProcess = SignatureProcessBase.findProcess(currentUser, processID);

      if (remoteProcess == null) {
        throw notFound("Remote signature process", (Object) processID);
      }

      return processDetails;

    }
    catch (final ConnectorException saex) {
      throw new RestException(saex.getMessage(), 400, saex);

    }
    catch (ParseException | IOException e) {
      // External signers get a generic message, without the exception text. Other users see the
      // underlying cause.
      if (currentUser instanceof ExternalSignatureSession) {
        throw new RestException("Could not create remote signature process", 400, e);
      }
      throw new RestException("Could not create remote signature process: " + e.getMessage(), 400, e);
    }

  }

  /**
   * Return the identity profile of the current user under consideration of an external session.
   *
   * @param pRequestContext The request context for create log entries.
   * @param pConn           Connection to get identity profile from.
   * @return The identity profile
   * @throws ServiceException If an error occurs while interacting with the database.
   * @throws RestException    If no profile was found for the current user.
   */
  @NotNull
  protected IdProfile getCurrentUserProfile(final RequestContext pRequestContext, final Connection pConn)
      throws ServiceException, RestException {
    final Long orgId = getOrgId();

    // External sessions use the profile ID held in the session. Logged-in users are resolved
    // through their user ID.
    if (currentUser instanceof ExternalSignatureSession) {
      final ExternalSignatureSession session = (ExternalSignatureSession) currentUser;
      Logger.info("Create remote signature process on documents for external signature creation by user with email address '"
          + session.getEmailAddress() + "' in org " + pRequestContext.getOrgName(orgId, pConn) + " (" + orgId + ")");

      // 1. find profile
      return IdProfileDao.findProfile(session.getProfileId());
    }
    else {
      // 1. find principal and profile
      final Long userId = getSessionUserId();
      Logger.info("Create remote signature process on documents for user with userIdId '" + userId + "' in org "
          + pRequestContext.getOrgName(orgId, pConn) + " (" + orgId + ")");

      return findIdProfile(currentUser.getUserId(), true, pRequestContext, pConn);
    }
  }

  /**
   * Creates the list of remote signature documents for the given workflow step of a {@link WorkflPortfolio} and checks the
   * licence.
   *
   * @param pPortfolio       The portfolio to get documents to create remote signatures on.
   * @param pWorkflowStep    The workflow step to process.
   * @param pProcessOptions  The optional process options.
   * @param pShowStatusPage  The flag set on the signature documents; it is reset if form fields are not enabled.
   * @param pDocCount        The value set on the signature documents and passed to the licence check.
   * @param pConfigMap       The map of configuration for the signature.
   * @param pCtx             The context to use.
   * @param pConn            The connection to use
   * @return The signature documents.
   * @throws ServiceException On error.
   * @throws RestException    On error.
   * @throws SQLException     On error.
   */
  protected List<SignatureDocument> createRemoteSignatureDocuments(final WorkflPortfolio pPortfolio, final WorkflPfStep pWorkflowStep,
      final ProcessOptions pProcessOptions, boolean pShowStatusPage, final int pDocCount, final Map<String, Object> pConfigMap,
      final RequestContext pCtx, final Connection pConn) throws ServiceException, RestException, SQLException {

    final List documentList = new DocumentDao(pCtx, getSessionContext()).findByPortfolio(pPortfolio.getId(), true, pConn);

    // A portfolio without documents, or a step with nothing to sign, fails with 500 before any
    // licence is consumed.
    if (CollectionUtils.isEmpty((Collection<?>) documentList)) {
      throw new RestException(
          "Cannot create remote signature process. Portfolio with ID '" + pPortfolio.getId() + "' does not contain any documents.", 500);
    }

    // only the documents to be signed in this step are processed
    List<SignDocument> signedDocuments = DocAccessUtil.filterDocumentsToSign(documentList, pPortfolio, pWorkflowStep.getId(), true, true,
        pCtx, pConn);

    Logger.info("Create remote signatures for " + signedDocuments.size() + " documents and total size of "
        + formatTotalSize(signedDocuments) + ".");

    if (signedDocuments.isEmpty()) {
      throw new RestException("Could not process portfolio with ID '" + pPortfolio.getId() + "' in workflow step with ID '"
          + pWorkflowStep.getId() + "' as no document shall be signed.", 500);
    }

    // limit documents to the documents in the current revision
    if (pPortfolio.getRevisionId() != null && pWorkflowStep != null) {
      final List<Long> versionDocumentIds = ServiceLocator.getInstance().getService(WorkflPfStepService.class)
          .getVersionDocumentIds(pWorkflowStep.getId());
      signedDocuments = signedDocuments.stream().filter(doc -> versionDocumentIds.contains(doc.getId())).collect(Collectors.toList());
    }

    prepareSignatureProcess(pPortfolio, pWorkflowStep, signedDocuments, pDocCount, pCtx, pConn);

    // One delivery info object is shared by all signature documents. Its count is the number of
    // documents left after the revision filter.
    final SmsDeliveryInfo startSignatureProcessInfo = new SmsDeliveryInfo();
    startSignatureProcessInfo.setPortfolio(pPortfolio);
    startSignatureProcessInfo.setStep(pWorkflowStep);
    startSignatureProcessInfo.setDocumentCount(signedDocuments.size());

    if (pProcessOptions != null) {
      startSignatureProcessInfo.setProcessOptionsId(pProcessOptions.getId());
    }

    SignatureFileType fileType = SignatureFileType.AUTO;
    SignatureType signatureType = SignatureType.AUTO;

    // Signature type and file type are both derived from the same configuration value. Without the
    // key, both stay AUTO.
    if (MapUtils.containsKey(pConfigMap, "signaturetype")) {
      signatureType = SignatureType.parse(MapUtils.getString(pConfigMap, new String[] { "signaturetype" }));
      fileType = SignatureType.fileTypeOf(MapUtils.getString(pConfigMap, new String[] { "signaturetype" }));
    }

    final FormWorkflowService formService = ServiceLocator.getInstance().getService(FormWorkflowService.class);
    final List<SignatureDocument> processDocuments = new LinkedList<>();

    for (final SignDocument document : signedDocuments) {
      Logger.debug("Add document with ID '" + document.getDocumentId() + "' in portfolio with ID '" + pPortfolio.getId()
          + "' to be signed.");
      final byte[] bytes = document.getContent();

      final SignatureDocument sigDocument = new SignatureDocument(bytes, document.getFileName());

      // 3 If a revision is loaded then add it to the signature document
      if (pPortfolio.getRevisionId() != null) {
        addVersionInfo(pCtx, pConn, document, sigDocument);
      }

      sigDocument.setPortfolioId(pPortfolio.getId());
      sigDocument.setStepId(pWorkflowStep.getId());

      sigDocument.setDocCount(Integer.valueOf(pDocCount));
      sigDocument.setDocumentId(document.getDocumentId());
      sigDocument.setSignatureType(signatureType);
      sigDocument.setFileType(fileType);
      sigDocument.setSignatureFields(CollectionUtils.emptyIfNull(
          getSignatureFields(pPortfolio, pWorkflowStep, document.getDocumentId(), true, pConfigMap, pCtx, pConn)));

      // 4. form information for document(s)
      AcmeSession[] formKeys = null;

      // When form fields are disabled, the show-status-page flag is cleared. Because the parameter
      // itself is reassigned, it stays false for this document and every later one in the loop.
      if (pCtx.getServerConfig().isFormFieldsEnabled()) {
        // Form field values are read only for WorkflDocument instances. Other documents carry null
        // form values.
        if (document instanceof WorkflDocument) {
          try {
            formKeys = formService.getFormFieldValues((WorkflDocument) document);

          }
          catch (ServiceException | SQLException | DaoException e) {
            throw new RestException("Error while getting document form field values Reason: " + e.getLocalizedMessage(), e);
          }
        }
      }
      else {
        pShowStatusPage = false;
      }

      sigDocument.setFormFieldValues(formKeys);
      sigDocument.setShowStatusPage(Boolean.valueOf(pShowStatusPage));

      sigDocument.setDeliveryInfo(startSignatureProcessInfo);
      processDocuments.add(sigDocument);
    }

    // Process the documents that are not signed in this step.
    final List<SignDocument> documentsToSign = signedDocuments;
    // Portfolio documents that are not signed in this step are reset. Matching relies on the
    // equality of the document objects.
    resetDocuments(pPortfolio, pCtx, pConn,
        (List) documentList.stream().filter(document -> !documentsToSign.contains(document)).collect(Collectors.toList()));

    try {
      Long userId = getSessionUserId();
      if ((userId != null && ServiceLocator.getInstance().getUserService().isGuest(userId, getOrgId()))
          || (currentUser instanceof ExternalSignatureSession)) {
        userId = pPortfolio.getOwnerId();
      }
      // A guest user or an external session charges the licence to the portfolio owner instead of
      // the session user. Consumption happens only after all signature documents are built and the
      // unsigned documents are reset.
      LicenceManager.getInstance().consume(pDocCount, processDocuments.size(), userId, getOrgId(), pConn);
    }
    catch (final SignerActionException aui) {
      // Licence errors are turned into 400 responses. Signer action errors are translated from
      // their error code and argument.
      throw new RestException(getErrorMessage(aui.getErrorCode(), aui.getErrorArgument()), 400, aui);
    }
    catch (final LicenceExhaustedException auk) {
      throw new RestException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits",
          400, auk);
    }

    return processDocuments;
  }
}
