package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor {

  private static final int[] DENIED_ACTION_IDS = {1, 6};

  private final void verifyExternalSignatures(WorkflPortfolio p, WorkflowStep participation, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // Get all revision documents for this portfolio and step.
    WorkflRevsnDoc template = new WorkflRevsnDoc();
    template.setPortfolioId(p.getId());
    template.setRevision(p.getRevision());
    template.setStepId(participation.getId());
    template.setExternal(Boolean.TRUE);
    List<WorkflRevsnDoc> revDocs = new WorkflRevsnDocDao(rqc, getUserId()).find(template, con);
    // Having no external revision documents for this portfolio revision and step is an error, not
    // a no-op.
    if(revDocs.isEmpty())
      throw serverError("Did not find any revision documents in WorkflRevsnDoc for portfolio with ID '" + p.getId() + "' and workflow step ID '" + participation + "'.");
    /* Get the corresponding documents from WorkflDocument. We can match each revision document to its original
     * document by comparing the content with the external signature. */
    boolean bStoreInXml = true;
    WorkflDocumentDao2 dao = new WorkflDocumentDao2(rqc, getUserId());
    List<WorkflDocument> wdList = dao.getDocuments(p.getId(), bStoreInXml, con);
    if(CollectionUtils.isEmpty(wdList))
      throw new RestException("Cannot verify externally signed documents. Portfolio with ID '" + p.getId() + "' does not contain any documents to verify against.", 500);

    // commit before the signatures are verified
    if(con instanceof TransactionConnection)
      ((TransactionConnection)con).commit();

    // A revision document that matches no portfolio document is logged and skipped rather than
    // failing the request. A read or write error aborts the remaining revision documents.
    for(final WorkflRevsnDoc wrd : revDocs) {
      final String sig = wrd.getStoredFileName();
      byte[] signatureBytes = null;

      // get the external signature from the database or storage file:
      if(null != sig) {
        try {
          // A stored file name takes precedence over the signature column. The column is only read
          // when no file name is set.
          signatureBytes = FileUtil.readBytes(sig);
        } catch(IOException e) {
          throw new ServiceException("Could not read the externally signed document (workflow revision signature with ID " + wrd.getId() + ") from " + sig + ": " + e.getMessage(), e);
        }
      } else {
        signatureBytes = wrd.getSignature();
      }
      // A revision document without signature bytes is skipped without a warning.
      if(signatureBytes == null) // could not find the external signature in the database or in the storage file
        continue;

      Long documentID = null;
      // The first document whose content verifies against this signature wins, and the loop breaks
      // there. Each revision document may cost one verification per portfolio document.
      for(final WorkflDocument wd : wdList) {
        byte[] encSeal;
        if(bStoreInXml)
          encSeal = wd.getContent();
        else
          encSeal = readDocumentBytes(wd, rqc);

        // check the signature against the document
        boolean bIsSignatureValid = false;
        // empty document:
        if(StringUtil.isEmpty(encSeal)) {
          // empty signatures on both sides:
          if(ArrayUtils.equals(signatureBytes, encSeal))
            bIsSignatureValid = true;
          else
            continue; // try another document
        } else {
          // empty signature is always invalid with non-empty file:
          if(StringUtil.isEmpty(signatureBytes))
            continue; // try another document
          // check signature:
          try {
            // Any exception from the check is logged and counted as no match, so one unverifiable
            // document does not stop the search through the others.
            bIsSignatureValid = isSignatureValid(encSeal, signatureBytes, rqc, con);
          } catch(Exception e) {
            Logger.logStackTrace(e);
          }
          if(!bIsSignatureValid)
            continue; // try another document
        }

        // match:
        documentID = wd.getId();
        break;
      }

      if(documentID == null) {
        // could not match the revision document to an original document
        Logger.logWarning("Did not find a corresponding workflow document for revision document '" + wrd.getDocumentName() + "'.");
        continue;
      }

      // write file to disk
      try {
        writeExternalSignature(documentID, wrd.getDocumentName(), signatureBytes, dao, con);
      } catch(Exception ex) {
        throw serverErrorWithCause("Could not write the external signature in workflow document " + documentID + " to a storage file", ex);
      }
    }
  }

  /**
   * Records a postal request of the external user for the portfolio.
   */
  private final void deleteStepSignatures(Long portfolioID, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // check if the portfolio exists and is not archived
    WorkflPortfolio portfolio = getPortfolio(portfolioID);
    // A missing portfolio is answered with 403, the same as a finished one.
    if(portfolio == null)
      throw new RestException("The portfolio doesn't exist.", 403);
    if(WorkflPfStatusDao.isFinished(portfolio.getStatusId().intValue()))
      throw new RestException("The portfolio with ID '" + portfolioID + "' is already finished or canceled.", 403);

    // verify the session
    if(!(userSession instanceof ExternalSignatureSession))
      throw new RestException("Session is not an external session.", 403);
    ExternalSignatureSession session = (ExternalSignatureSession)userSession;
    // An external session may act only on the portfolio it is bound to.
    if(!session.getPortfolioId().equals(portfolioID))
      throw new RestException("External user is not allowed to access portfolio " + portfolioID, 403);
    WorkflPfStep step = session.getStep();
    Long stepID = step.getId();

    // write the postal request to DB:
    WorkflPfApproval approval = new WorkflPfApproval();
    approval.setPortfolioId(portfolioID);
    approval.setStepId(stepID);
    approval.setActionId(Long.valueOf(3L));
    ApprovalDao dao = new ApprovalDao(rqc, getUserId());
    try {
      dao.insert(approval, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval for postal request.", e);
    }

    // update status
    ServiceLocator.getInstance().getApprovalHandler().approvalAdded(portfolio, approval);
    WorkflowTask params = WorkflowTask.create(portfolio, 43);
    updatePortfolioStatus(portfolio, stepID, params, rqc, con);

    // write to history
    createHistory(portfolio, step, params);
  }

  /**
   * Registers the delegation to another user.
   */
  private final void addDelegateApproval(Long participationID, Long userID, ContactRoleTO delegateData, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // check if the portfolio exists and is not archived
    WorkflPortfolio portfolio = getPortfolio(participationID);
    if(portfolio == null)
      throw new RestException("The portfolio doesn't exist.", 403);
    if(WorkflPfStatusDao.isFinished(portfolio.getStatusId().intValue()))
      throw new RestException("The portfolio with ID '" + participationID + "' is already finished or canceled.", 403);

    // verify the session
    if(!(userSession instanceof ExternalSignatureSession))
      throw new RestException("Session is not an external session.", 403);
    ExternalSignatureSession session = (ExternalSignatureSession)userSession;
    if(!session.getPortfolioId().equals(participationID))
      throw new RestException("External user is not allowed to access portfolio " + participationID, 403);
    WorkflPfStep step = session.getStep();
    Long stepID = step.getId();

    // write new approval action to DB:
    WorkflPfApproval approval = new WorkflPfApproval();
    approval.setPortfolioId(participationID);
    approval.setStepId(stepID);
    approval.setActionId(Long.valueOf(2L));
    ApprovalDao dao = new ApprovalDao(rqc, getUserId());
    try {
      dao.insert(approval, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval for signer delegate request.", e);
    }

    // write the delegate's data to DB:
    WorkflApprovData approvalData = new WorkflApprovData();
    approvalData.setPortfolioId(participationID);
    approvalData.setStepId(stepID);
    // The approval is inserted first, so this data row refers to that approval.
    approvalData.setApprovalId(approval.getId());
    approvalData.setRole(delegateData.getRole());
    // The address is stored, normalized, only when both country and address have text. Otherwise
    // it stays unset.
    if(StringUtil.hasText(delegateData.getCountry()) && StringUtil.hasText(delegateData.getAddress()))
      approvalData.setAddress(AddressParser.parse(delegateData.getCountry(), delegateData.getAddress()).getNormalized());
    approvalData.setFirstName(delegateData.getFirstName());
    approvalData.setLastName(delegateData.getLastName());
    approvalData.setEmail(delegateData.getEmail());
    approvalData.setDataTypeId(ApprovalDataDao.ApprovalDataType.fromValue(delegateData.getDataType()).getId());

    ApprovalDataDao dao2 = new ApprovalDataDao(rqc, getUserId());
    try {
      dao2.insert(approvalData, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow approval data for signer delegate request.", e);
    }

    // update status
    ServiceLocator.getInstance().getApprovalHandler().approvalAdded(portfolio, approval);
    WorkflowTask params = WorkflowTask.create(portfolio, 44);
    updatePortfolioStatus(portfolio, stepID, params, rqc, con);

    // write to history
    createHistory(portfolio, step, params);
  }

  /**
   * Denies the approval of the portfolio and cancels its jobs.
   */
  private final void deleteStepRecipients(Long portfolioID, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // The rights check runs before the portfolio is loaded or changed.
    requireRightsFor(portfolioID, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow");
    WorkflPortfolio portfolio = getPortfolio(portfolioID);
    // Jobs of the action IDs in DENIED_ACTION_IDS are cancelled before the status update. Closing
    // the step comes last, after history is written.
    ServiceLocator.getInstance().getJobService().cancelJobs(portfolio, DENIED_ACTION_IDS, null);
    WorkflPfStep ps = getPfStep(portfolio.getCurrentStepId());
    WorkflowTask params = WorkflowTask.createWithMessage(portfolio, 16, null);
    updatePortfolioStatus(portfolio, ps.getId(), params, rqc, con);
    createHistory(portfolio, ps, params);
    closeStep(portfolio, ps, false, rqc, con);
  }

  private static void writeExternalSignature(Long wdID, String fileName, byte[] signature, WorkflDocumentDao2 wdDao, Connection con) throws IOException, DatabaseException, ServiceException, SQLException, RestException {
    WorkflDocument wd = new WorkflDocument();
    wd.setId(wdID);

    WorkflDocument changes = new WorkflDocument();
    changes.setSignatureFileName(fileName);
    // The size is the byte count of the signature. For example, 2048 bytes give 2048.
    changes.setSignatureSize(Long.valueOf(signature.length));

    // A null factory selects the database path. A factory of any other type makes this cast throw
    // ClassCastException.
    DirectoryContentStore docStore = (DirectoryContentStore)MimePart2.getFactory();
    if(null != docStore) {
      File sigFile = docStore.createTempFile();
      Logger.logSevere("Writing the externally created signature to the storage file " + sigFile.getAbsolutePath() + ".");
      FileUtil2.write(sigFile, signature);

      changes.setSigStoredFileName(sigFile.getAbsolutePath());
      // The other storage field is nulled so the signature lives in only one place, either the
      // file or the column.
      changes.setNullFields(new String[] { "signature" });
    } else {
      Logger.logSevere("Writing the externally created signature to the database.");
      changes.setSignature(signature);
      changes.setNullFields(new String[] { "sigStoredFileName" });
    }
    // The template carries only the ID, so exactly one row must change. Zero or several affected
    // rows is an error.
    long affected = wdDao.update(changes, wd, con);
    if(affected != 1)
      throw serverError("Could not copy revision document to WorkflDocument. " + affected + " documents have been updated in database.");
  }

  /**
   * Reads the document content from the document store.
   */
  private static byte[] readDocumentBytes(WorkflDocument wd, RequestContext rqc) throws ServiceException {
    try {
      // Any failure, checked or unchecked, is rethrown as a ServiceException that names the
      // document ID.
      return WorkflDocumentDao2.readBytes(wd, Integer.MAX_VALUE);
    } catch(Exception e) {
      throw new ServiceException("Could not read the document from document store. Workflow document ID " + wd.getId() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Deletes the revision documents and approvals of the portfolio step.
   */
  private final void deleteWorkflowRecords(WorkflPortfolio portfolio, WorkflowStep step, RequestContext rqc, Connection con) throws ServiceException, SQLException {

    // delete all WorkflRevsnDoc entries:
    WorkflRevsnDoc template = new WorkflRevsnDoc();
    template.setPortfolioId(portfolio.getId());
    template.setRevision(portfolio.getRevision());
    template.setStepId(step.getId());
    template.setExternal(Boolean.TRUE);
    // The template uses the same portfolio, revision, step and external flag as the lookup in
    // verifyExternalSignatures. This removes exactly the rows that method reads.
    long deleted = DaoFactory.getDao(WorkflRevsnDocDao.class).delete(template, con);
    Logger.logSevere("Deleted " + deleted + " entries from table WorkflRevsnDoc for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");

    // delete all WorkflApproval entries:
    WorkflPfApproval approvals = new WorkflPfApproval();
    approvals.setPortfolioId(portfolio.getId());
    approvals.setStepId(step.getId());
    // Only approvals with action ID 1 are deleted. Approvals with other action IDs, such as those
    // inserted with 2 and 3 in this class, are kept.
    approvals.setActionId(Long.valueOf(1L));
    deleted = DaoFactory.getDao(ApprovalDao.class).delete(approvals, con);
    Logger.logSevere("Deleted " + deleted + " entries from table WorkflApproval for portfolio with ID '" + portfolio.getId() + "' and workflow step ID '" + step + "'.");
  }

  /**
   * Sets up the workflow of the portfolio according to the preset.
   */
  private final WorkflPortfolio createWorkflowPortfolio(WorkflPortfolio portfolio, WorkflowPreset preset, Long presetTypeID, WorkflowConf presetSettings, RequestContext rqc, Connection con) throws ServiceException, SQLException, RestException {
    WorkflPfStep ps = new WorkflPfStep();
    ps.setPortfolioId(portfolio.getId());
    ps.setPortfolioVersion(portfolio.getVersion());
    ps.setFinished(Boolean.FALSE);
    ps.setCanceled(Boolean.FALSE);
    ps.setSkipped(Boolean.FALSE);
    ps.setPosition(Long.valueOf(0L));
    Long actionID = 1L; // default action

    // check if the concurrent sign option is set
    if(WorkflActionTypeDao.allowsConcurrentSteps(presetTypeID.intValue()) && presetSettings.isConcurrent()) {
      if(presetSettings.isConcurrentReview())
        actionID = 2L;
      else if(presetSettings.isConcurrentSign())
        actionID = 3L;
      else if(presetSettings.isReview())
        actionID = 5L;
    }

    Long workflowActionId;
    try {
      // The action row has to exist first, because the step stores the returned action ID.
      workflowActionId = DaoFactory.getDao(WorkflowActionDao2.class).insert(presetTypeID, actionID, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert WorkflowAction", e);
    }
    ps.setWorkflowActionId(workflowActionId);

    try {
      DaoFactory.getDao(PortfolioStepDao.class).insert(ps, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow portfolio step", e);
    }

    WflPfStepSigner sig = new WflPfStepSigner();
    // This reads the step ID after the step insert, so this insert must stay after it.
    sig.setStepId(ps.getId());
    sig.setPortfolioId(portfolio.getId());
    sig.setSignerTypeId(Long.valueOf(SignerType.USER.getValue()));
    sig.setUserName(userSession.getUserName());
    sig.setUserId(getSessionUserId());
    sig.setSigned(Boolean.FALSE);
    sig.setRejected(Boolean.FALSE);
    sig.setDelegated(Boolean.FALSE);
    sig.setNotified(Boolean.FALSE);
    sig.setReminded(Boolean.FALSE);
    sig.setOptional(Boolean.FALSE);
    sig.setCreator(Boolean.TRUE);
    try {
      DaoFactory.getDao(StepSignerDao.class).insert(sig, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot insert workflow portfolio step signer", e);
    }

    // update the portfolio and step
    String name = createDefaultWorkflowName(portfolio.getId(), rqc, con);
    portfolio.setCurrentStepId(ps.getId());
    portfolio.setPresetId(preset.getId());
    portfolio.setDescription(preset.getDescription());
    portfolio.setConfiguration(preset.getConfiguration());
    portfolio.setName(name);
    portfolio.setWorkflowEnabled(Boolean.TRUE);
    try {
      PortfolioDao2 dao = DaoFactory.getDao(PortfolioDao2.class);
      dao.update(portfolio, con);
    } catch(DatabaseException e) {
      throw serverErrorWithCause("Cannot update workflow portfolio ", e);
    }

    Map<String, Object> initialParticipationSettings = buildDefaultSettings();
    createPortfolioStep(ps, portfolio.getId(), initialParticipationSettings, null, null, false, rqc, con);

    // with a wait period the documents are scanned before the workflow goes on
    long waitPeriod = presetSettings.getWaitPeriod() == null ? WorkflowDefaults.DEFAULT_WAIT_PERIOD : presetSettings.getWaitPeriod();
    WorkflowTask params = WorkflowTask.create(portfolio, 0L < waitPeriod ? 24 : 2);
    updatePortfolioStatus(portfolio, ps.getId(), params, rqc, con);
    createHistory(portfolio, ps, params);

    if(waitPeriod > 0L) {
      List<WorkflDocument> portfolioOriginals = DaoFactory.getDao(WorkflDocumentDao2.class).listDocuments(portfolio.getId(), false, false, con);
      // This check only runs when there is a wait period. By this point status 24 and its history
      // entry are already written.
      if(portfolioOriginals.isEmpty())
        throw serverError("Cannot direct sign a portfolio without any documents");

      try {
        waitForVirusScan(waitPeriod, portfolioOriginals);
      } catch(InterruptedException e) {
        throw new RestException("The request was interruped.", e);
      }

      // If the scanner removed any document, the portfolio is deleted and the request fails. It
      // never moves on to status 2.
      if(wasRemovedByVirusScanner(portfolio.getId(), rqc, con)) {
        Logger.logError("The workflow portfolio " + portfolio.getId() + " will be deleted since at least one of its documents has apparently been removed by the virus scanner.");
        WorkflowStateTask videPortfolio = new WorkflowStateTask(portfolio, 25, "The external virus scan has deleted documents of the portfolio.");
        ServiceLocator.getInstance().getService(PortfolioService.class).deletePortfolio(portfolio, ps, videPortfolio);
        throw new RestException(translate("80000877"));
      }

      WorkflowTask nextState = WorkflowTask.create(portfolio, 2);
      updatePortfolioStatus(portfolio, ps.getId(), nextState, rqc, con);
      createHistory(portfolio, ps, nextState);
    }

    return portfolio;
  }

  /**
   * Tells whether the portfolio can be signed directly by the session user.
   */
  private final boolean canSignDirectly(WorkflowConf presetData, WorkflPortfolio portfolio, RequestContext rqc, Connection con) throws SQLException, RestException, ServiceException {
    // This short-circuits, so the session user is only checked when direct signing is enabled.
    return ObjectUtils.isTrue(presetData.getSignDirectly()) && isSessionEligible(portfolio, rqc, con);
  }

  /**
   * Tells whether the session user may edit or view the portfolio.
   */
  private final boolean isSessionEligible(WorkflPortfolio portfolio, RequestContext rqc, Connection con) throws RestException, SQLException, ServiceException {
    Long sessionUserID = getSessionUserId();
    // A session without a user ID is a server error, not a plain false.
    if(sessionUserID == null)
      throw serverError("Session user ID is null.");
    // Either edit or view permission is enough.
    return canEditPortfolio(portfolio) || canViewPortfolio(portfolio);
  }
}
