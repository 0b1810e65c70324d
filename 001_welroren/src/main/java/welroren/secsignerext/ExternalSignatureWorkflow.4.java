package welroren.secsignerext;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * Processes the workflow portfolios of the signature portal.
 */
public class ExternalSignatureWorkflow extends WorkflowPortfolioProcessor
{
  /**
   * Status IDs passed to the status check when a portfolio is canceled.
   */
  private static final int[] allowedStatusIds = new int[]{1, 2, 6, 7};

  /**
   * Status IDs passed to the status check when a portfolio is deleted.
   */
  private static final int[] SUPPORTED_ACTION_TYPES = {24, 1, 6, 7, 3};

  /**
   * Moves all given processed portfolios to their next workflow steps.
   */
  private final void moveToNextWorkflowSteps(List<ProcessedPortfolio> processedPortfolios, StepHolder signatureRequest,
                                             Integer decisionFromSigner, RequestContext requestContext,
                                             Connection connection) throws ServiceException, SQLException, RestException
  {
    WorkflowPortfolioStepService wfpfStepService = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class);
    PortfolioService portfolioService = ServiceLocator.getInstance().getService(PortfolioService.class);
    OrgContextProvider orgContextProvider = ServiceLocator.getInstance().getService(OrgContextProvider.class);

    List<FinishedPortfolio> finishedPortfolios = new ArrayList<FinishedPortfolio>();
    for (ProcessedPortfolio container : processedPortfolios)
    {
      WorkflPortfolio portfolio = container.getPortfolio();
      WorkflPfStep processedWorkflowStep = container.getStep();

      // A step that is already processed aborts the whole batch with an exception. It is not
      // skipped like an inactive portfolio.
      if (BooleanUtil.isTrue(processedWorkflowStep.getProcessed()))
      {
        throw new RestException("Could not move portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
            "ID '" + processedWorkflowStep.getId() + "' to next workflow portfolio step as the workflow step was " +
            "already processed.", 500);
      }

      int statusId = portfolio.getStatusId();
      if (!WorkflPfStatusDao.isActive(statusId))
      {
        Logger.error("Cannot process portfolio with ID '" + portfolio.getId() + "' and move to next workflow step as " +
            "this portfolio is in state " + statusId);
        // Inactive portfolios are skipped without results, so the container gets no portfolioid or
        // movedtonextstep entries.
        continue;
      }

      WorkflPfStep key = new WorkflPfStep();
      key.setId(processedWorkflowStep.getId());

      WorkflPfStep data = new WorkflPfStep();
      data.setProcessed(true);
      if (this.currentUser instanceof ExternalSignatureSession)
      {
        // External signers are recorded by their external user ID, all others by their session
        // user ID.
        data.setProcessedBy(((ExternalSignatureSession) currentUser).getExternalUserId());
      }
      else
      {
        data.setProcessedBy(getSessionUserId());
      }
      data.setProcessedDate(new Date());

      long rows;
      try
      {
        rows = DaoFactory.getDao(WorkflPfStepDao2.class).update(data, key, connection);
      }
      catch (DatabaseException | ServiceException | SQLException exception)
      {
        throw errorWithCause("Could not set workflow step processed", exception);
      }

      // The update is keyed by step ID only. Any count other than one means the ID matched no row
      // or several rows, and the move is aborted.
      if (rows != 1)
      {
        throw new RestException("Could not set workflow step processed. Updated " + rows + " steps in database. " +
            "Should have been exactly one.", 500);
      }

      WorkflPfStep nextWorkflowStep = null;
      // Single-step portfolios never look for a next step, so they always count as finished after
      // this step. They also skip the document copy below.
      if (BooleanUtil.isNotTrue(portfolio.getSingleStep()))
      {
        nextWorkflowStep = wfpfStepService.findNextStep(portfolio, processedWorkflowStep);
      }
      boolean wasLast = nextWorkflowStep == null;

      if (wasLast)
      {
        Logger.info("Finish portfolio with ID '" + portfolio.getId() +
            "' as workflow step '" + processedWorkflowStep.getId() + "' was last workflow step.");
      }
      else
      {
        Logger.info("Move portfolio with ID '" + portfolio.getId() + "' from workflow step '" + processedWorkflowStep.getId()
            + "' to next workflow step '" + nextWorkflowStep.getId() + "'.");
      }

      // Main task ID of the processed step, derived from the type of the step
      int mainTaskId;
      // A StepSignerPair request always maps to task 21, whatever the step type. For other
      // requests the step type decides, and unlisted types fall back to 20. For example, step type
      // 19 gives task 23.
      if (signatureRequest instanceof StepSignerPair)
      {
        mainTaskId = 21;
      }
      else
      {
        int typeOfStartedStep = wfpfStepService.getStepType(processedWorkflowStep.getStepDefinitionId());
        switch (typeOfStartedStep)
        {
          case 1:
            mainTaskId = 21;
            break;
          case 19:
            mainTaskId = 23;
            break;
          case 20:
            mainTaskId = 30;
            break;
          case 22:
            mainTaskId = 31;
            break;
          case 23:
            mainTaskId = 32;
            break;
          default:
            mainTaskId = 20;
            break;
        }
      }

      WorkflowTask stepWorkflowTask = new WorkflowTask(portfolio, mainTaskId, null);
      // This is null when the processed step was the last one.
      Long newWflPfStepId = nextWorkflowStep != null ? nextWorkflowStep.getId() : null;

      if (BooleanUtil.isNotTrue(portfolio.getSingleStep()))
      {
        copySignedDocumentsToNextStep(portfolio.getId(), processedWorkflowStep.getId(), newWflPfStepId,
            requestContext, connection);
      }

      orgContextProvider.getStepTracker().stepProcessed(portfolio.getId(), processedWorkflowStep.getId());
      // A last step updates the status twice: first with the step's main task and no next step,
      // then below with generic task 3.
      updatePortfolioStatus(portfolio, newWflPfStepId, stepWorkflowTask, requestContext, connection);
      applyStepTransition(portfolio, processedWorkflowStep, signatureRequest, stepWorkflowTask, decisionFromSigner);

      if (wasLast)
      {
        WorkflowGenericTask genericTask = new WorkflowGenericTask(portfolio, 3, null);
        // This is the second status update for a finished portfolio, now with generic task 3 and
        // no next step.
        updatePortfolioStatus(portfolio, null, genericTask, requestContext, connection);
        createHistory(portfolio, processedWorkflowStep, genericTask);

        // Create uploaded files information in history table
        if (mainTaskId != 31)
        {
          try
          {
            if (CollectionUtils.isNotEmpty((Collection) DaoFactory.getDao(PortfolioUploadService.class)
                .findUploadedDocuments(portfolio.getId(), processedWorkflowStep.getId(), connection)))
            {
              createHistoryWithNumber(portfolio, processedWorkflowStep, WorkflowTask.create(portfolio, 31), null);
            }
          }
          catch (SQLException e)
          {
            throw new RestException("Error while fetching upload documents for workflowPortfolioId "
                + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
          }
        }

        finishedPortfolios.add(FinishedPortfolio.create(portfolio, processedWorkflowStep, genericTask,
            container.getSignerInfo(), container.getSignerResponse()));

        // The finished portfolio's status change is published with the generic task 3 instead of
        // the step task.
        stepWorkflowTask = genericTask;
      }
      else
      {
        // Only the next step's signers are informed here. Finished portfolios are notified after
        // the loop.
        informStepSigners(portfolio, nextWorkflowStep, false, requestContext, connection);
      }

      portfolioService.publishStatusChange(portfolio, processedWorkflowStep, stepWorkflowTask);

      container.putResult("portfolioid", portfolio.getId());
      container.putResult("movedtonextstep", true);
      container.putResult("processedworkflowstep", processedWorkflowStep.getId());
      container.putResult("nextworkflowstep ", newWflPfStepId);
    }

    // Finishing and notification run once for the whole batch, after every step move. Only
    // portfolios that reached their last step are included.
    if (!finishedPortfolios.isEmpty())
    {
      finishProcessedPortfolios(finishedPortfolios, requestContext, connection);
      notifyFinishedPortfolios(finishedPortfolios, requestContext, connection);
    }
  }

  /**
   * Copy the signatures of the signed documents in a portfolio to the next workflow step.
   */
  private final void copySignedDocumentsToNextStep(Long workflowPortfolioId, Long currentStepId,
                                                   Long nextStepId, RequestContext requestContext,
                                                   Connection connection) throws ServiceException,
      SQLException, RestException
  {
    WorkflDocumentDao2 wflDocumentDao = new WorkflDocumentDao2(requestContext, getDaoContext());

    WorkflPortfolio portfolio = loadPortfolio(workflowPortfolioId);

    List<WorkflDocument> documentList = wflDocumentDao.findByPortfolioId(workflowPortfolioId, true, connection);

    // A portfolio without documents is an error here, even when nothing would need to be copied.
    if (CollectionUtils.isEmpty((Collection) documentList))
    {
      throw new RestException("Workflow portfolio with ID '" + workflowPortfolioId + "' and workflow step with " +
          "ID '" + currentStepId + "' in workflow " +
          " with ID '" + portfolio.getWorkflowId() + "' is empty.", 500);
    }

    // Documents are rewritten only if there is a next step or a follow-up portfolio. The last step
    // of a portfolio without a follow-up leaves its documents as they are.
    if (nextStepId != null || portfolio.getFollowUpPortfolio() != null)
    {
      for (WorkflDocument document : documentList)
      {
        byte[] rawSignature;
        try
        {
          // Read signature
          rawSignature = WorkflDocumentDao2.readSignature(document, 20);
        }
        catch (Exception exception)
        {
          throw new ServiceException("Could not read the workflow signature with ID " + document.getId() +
              " to copy it to the next workflow step: " + exception.getMessage(), exception);
        }

        if (rawSignature != null) // Workflow document is signed
        {
          Logger.info("Workflow document with ID " + document.getId() + " was signed. For next step use " +
              "signature as document.");

          WorkflDocument workflDocumentSelector = new WorkflDocument();
          workflDocumentSelector.setId(document.getId());

          WorkflDocument workflDocument = new WorkflDocument();

          File storageFile = null;
          byte[] documentContent = null;
          // Only signatures in document or container format replace the document. Any other
          // signature format leaves the document unchanged.
          if (SignatureFormat.isDocumentFormat(rawSignature) || SignatureFormat.isContainerFormat(rawSignature, null))
          {
            // With a directory content store, the content goes into a new storage file and
            // documentContent stays null. Without one, the content is kept inline and storageFile
            // stays null. Either way exactly one of the two is filled.
            DirectoryContentStore mimePartFactory = (DirectoryContentStore) MimePart2.getFactory();
            if (null != mimePartFactory)
            {
              try
              {
                storageFile = mimePartFactory.createStorageFile();

                String documentStoragePath = document.getStoragePath();

                // Create storage file and write document content
                if (null != documentStoragePath)
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() + " " +
                      "from the storage file " + documentStoragePath + " to the storage file " +
                      storageFile.getAbsolutePath() + " to use it as document in the next workflow step.");

                  // The storage file has just been created and may already exist on disk. Without
                  // REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException.
                  Files.copy(new File(documentStoragePath).toPath(), storageFile.toPath(),
                      StandardCopyOption.REPLACE_EXISTING);
                }
                else
                {
                  Logger.info("Writing the the signature in workflow document " + document.getDocumentName() + " " +
                      "to the storage file " + storageFile.getAbsolutePath() + " to use it as " +
                      "document in the next workflow step.");

                  FileContentWriter.write(storageFile, document.getContent());
                }
              }
              catch (Exception exception)
              {
                throw new ServiceException("Could not write the signature in workflow document " +
                    document.getDocumentName() + " to a storage file to use it as document in the next " +
                    "workflow step: " + exception.getMessage(), exception);
              }
            }
            else
            {
              try
              {
                String documentStoragePath = document.getStoragePath();
                // Read document content
                if (null != documentStoragePath)
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() + " " +
                      "from the storage file " + documentStoragePath + " to the database use it as " +
                      "document in the next workflow step.");

                  documentContent = FileContentReader.read(documentStoragePath);
                }
                else
                {
                  Logger.info("Copying the signature in workflow document " + document.getDocumentName() +
                      " from the database to the database use it as " +
                      "document in the next workflow step.");

                  documentContent = document.getContent();
                }
              }
              catch (Exception e)
              {
                throw new ServiceException("Could not read the signature in workflow document " +
                    document.getDocumentName() + " from a storage file to use it as document in the next " +
                    "workflow step: " + e.getMessage(), e);
              }
            }
          }
          else
          {
            continue;
          }

          // Set content, document category, selected for
          workflDocument.setContent(documentContent);
          workflDocument.setStoragePath((storageFile == null) ? null : storageFile.getAbsolutePath());
          workflDocument.setCategory(document.getCategory());

          workflDocument.setSelectedFor(document.getSelectedFor());

          try
          {
            // The existing document row is overwritten in place, selected by its ID alone. No new
            // row is added for the next step.
            wflDocumentDao.update(workflDocument, workflDocumentSelector, connection);
          }
          catch (DatabaseException exception)
          {
            throw errorWithCause("Cannot insert workflow document to next workflow step for " +
                "portfolio with ID '" + workflowPortfolioId + "'.", exception);
          }
        }
        else
        {
          Logger.info("Workflow document with ID " + document.getId() + " does not have a signature. Leave unchanged.");
        }
      }
    }
  }

  /**
   * Finishes all given processed portfolios.
   */
  private final void finishProcessedPortfolios(List<FinishedPortfolio> processedPortfolios,
                                               RequestContext requestContext, Connection connection)
      throws RestException, ServiceException, SQLException
  {
    WorkflDocumentDao2 wflPfDocDao = new WorkflDocumentDao2(requestContext, getDaoContext());
    WorkflRevsnDocDao wflPfRevsnDocDao = new WorkflRevsnDocDao(requestContext, getDaoContext());

    WorkflowConf config = loadWorkflowConf(getOrgUnitId(), requestContext, connection);

    WorkflProtConf protConf = loadProtocolConf(getOrgUnitId());

    boolean saveUnsignedProt = BooleanUtil.isTrue(config.getSaveUnsignedProtocol());

    boolean addProtToSimpleSignedDoc = config.isEnabled("add_protocol_to_simple_signed_documents");

    boolean addProtToAllDoc = config.isEnabled("add_protocol_to_all_documents");

    List<FinishedPortfolioDocuments> portfoliosToHandle = new ArrayList<FinishedPortfolioDocuments>();

    List<PortfolioDocumentContext> signatureRequests = new ArrayList<PortfolioDocumentContext>();

    for (FinishedPortfolio container : processedPortfolios)
    {
      WorkflPortfolio portfolio = container.getPortfolio();
      WorkflPfStep processedWorkflowStep = container.getStep();

      // This is true only when the config expects no documents and the database also holds none
      // for the portfolio.
      boolean hasNoIntendedDocs = !WorkflowConfigService.hasIntendedDocuments(config, portfolio) &&
          wflPfDocDao.countDocuments(portfolio.getId(), connection) <= 0;

      boolean signProt = WorkflowConfigService.isProtocolSigned(config, portfolio);

      List<WorkflDocument> documentList = null;
      // Documents are loaded when they exist or when a protocol must be attached to them. In that
      // case an empty list aborts the finish.
      if (!hasNoIntendedDocs || addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        try
        {
          documentList = wflPfDocDao.findByPortfolioId(portfolio.getId(), true, connection);
        }
        catch (SQLException e)
        {
          throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + " because" +
              " workflow documents cannot be read from the database: " + e.getMessage(), 500, e);
        }

        if (CollectionUtils.isEmpty((Collection) documentList))
        {
          throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + "' because " +
              "the portfolio does not contain any documents.", 500);
        }
      }

      if (!hasNoIntendedDocs)
      {
        portfoliosToHandle.add(FinishedPortfolioDocuments.create(portfolio, processedWorkflowStep, documentList,
            container.getSignerInfo(), container.getSignerResponse()));
      }

      ProtocolDocument wflProt = null;
      if (signProt || saveUnsignedProt || addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        // Status 42 is set on the in-memory portfolio before the protocol is built. This method
        // does not store it.
        portfolio.setStatusId(Integer.valueOf(42));

        wflProt = ProtocolBuilder.buildPortfolioProtocol(portfolio, config, protConf, false, false, requestContext,
            connection);
      }

      // Portfolios without documents get the protocol at once. Portfolios with documents get it
      // only after processFinishedDocuments, built fresh at that point.
      if (hasNoIntendedDocs && (addProtToSimpleSignedDoc || addProtToAllDoc))
      {
        wflPfDocDao.addProtocol(documentList, wflProt, addProtToSimpleSignedDoc, addProtToAllDoc, connection);
      }

      if (signProt)
      {
        // The portfolio protocol is signed for the signer of the finished step. Each external
        // signer also gets a signature request for their own signer protocol.
        PortfolioDocumentContext signatureRequest = new PortfolioDocumentContext(portfolio,
            BaseDao.idOf(processedWorkflowStep), WorkflDocumentDao2.toProtocolDocument(wflProt));
        signatureRequests.add(signatureRequest);

        List<WflPfStepSigner> workflowSigners =  findStepSigners(requestContext, connection, portfolio.getId());

        List<WorkflPfStep> wflPfSteps = new WorkflPfStepDao2(requestContext, getDaoContext())
            .findByPortfolioId(portfolio.getId(), connection);

        // A finished portfolio must have steps. An empty list aborts the whole batch.
        if (wflPfSteps.isEmpty())
        {
          throw restError("Did not get the list of workflow portfolio steps for the portfolio " +
              "with ID '" + portfolio.getId() + "' which was finished just now.");
        }

        for (WflPfStepSigner workflowSigner : workflowSigners)
          if (SignerType2.isExternalSigner(workflowSigner))
          {
            ProtocolDocument signerProt =
                ProtocolBuilder.buildSignerProtocol(portfolio, workflowSigner, config, protConf, false,
                    requestContext, connection);

            signatureRequest = new PortfolioDocumentContext(portfolio, workflowSigner.getSignerId(),
                WorkflDocumentDao2.toSignerProtocolDocument(signerProt));
            signatureRequests.add(signatureRequest);
          }
      }
      else
      {
        if (saveUnsignedProt)
        {
          Logger.info("The signature portal workflow protocol shall not be signed at the end of a portfolio " +
              "according to the workflow config. Save the unsigned protocol in revision database table " +
              "WorkflRevsnDoc.");
          wflPfRevsnDocDao.saveUnsignedProtocol(portfolio, wflProt, connection);
        }
      }

      // Archiving runs only if it is enabled, the task's status counts as finished and an archive
      // record already exists. Any failure is only logged, so finishing the other portfolios goes
      // on.
      if (requestContext.getServerConfig().isArchivingEnabled())
      {
        if (WorkflPfStatusDao.isFinished(container.getTask().getStatusId()))
        {
          try
          {
            if (DaoFactory.getDao(ArchiveDao.class).findArchive(portfolio.getExternalId(), connection).isPresent())
            {
              ServiceLocator.getInstance().getService(ArchiveService.class).archivePortfolio(loadPortfolio(portfolio.getId()),
                  portfolio.getExternalId(), getSessionUserId(), getOrgUnitId(), this::onPortfolioArchived);
            }
          }
          catch (Exception e)
          {
            Logger.error(e, "Error during trying to archiving portfolio.");
          }
        }
      }
    }

    if (!portfoliosToHandle.isEmpty())
    {
      // Documents are processed before protocols are attached, so those protocols are built from
      // the state after processing.
      processFinishedDocuments(portfoliosToHandle, requestContext, connection);

      if (addProtToSimpleSignedDoc || addProtToAllDoc)
      {
        for (FinishedPortfolioDocuments container : portfoliosToHandle)
        {
          ProtocolDocument wflProt = ProtocolBuilder.buildPortfolioProtocol(container.getPortfolio(), config, protConf,
              false, false, requestContext, connection);

          wflPfDocDao.addProtocol(container.getDocuments(), wflProt, addProtToSimpleSignedDoc, addProtToAllDoc,
              connection);
        }
      }
    }

    // All collected protocols, from every portfolio in the batch, are signed in one call.
    if (!signatureRequests.isEmpty())
    {
      signDocuments(signatureRequests, requestContext, connection);
    }
  }

  /**
   * Restores a deleted workflow portfolio. Adds a history item and sets the main task to restored workflow
   * portfolio.
   */
  private final void restoreWorkflowPortfolio(@NotNull WorkflPortfolio notNullPortfolio,
                                              RequestContext requestContext, Connection connection)
      throws ServiceException, SQLException, RestException
  {
    Objects.requireNonNull(notNullPortfolio, "Cannot restore WorkflowPortfolio. "
        + "Given portfolio must not be null.");

    if (notNullPortfolio.getId() == null)
    {
      throw restError("Cannot restore WorkflowPortfolio. ID of given portfolio must not be null.");
    }

    // Access is checked before any history is read.
    assertEndpointAllowed(notNullPortfolio.getId(),
        null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio");

    // Load all status IDs in descending order for the given portfolio.

    List<Integer> statusIds = new WorkflowHistoryDao2(requestContext, getDaoContext())
        .findStatusIds(notNullPortfolio.getId(), connection);
    if (CollectionUtils.isEmpty((Collection<?>) statusIds))
    {
      throw restError("Cannot restore WorkflowPortfolio. No status for given portfolio found.");
    }

    // A single history entry that is a deletion means the portfolio never had a state to go back
    // to.
    if (statusIds.size() == 1 && WorkflPfStatusDao.isDeleted(statusIds.get(0)))
    {
      throw restError("Cannot restore WorkflowPortfolio. Given portfolio was deleted before creation.");
    }

    if (!WorkflPfStatusDao.isDeleted(statusIds.get(0)))
    {
      throw restError("Cannot restore WorkflowPortfolio. Given portfolio was not deleted.");
    }

    // statusIds is newest first, so index 0 is the deletion itself. The checks above guarantee at
    // least two entries here. The loop skips entries with status 26 and keeps the first other one.
    // If every older entry is 26, the oldest entry is used.
    int statusId = statusIds.get(1); // Get status before the deletion
    for (int i = 1; i < statusIds.size(); i++)
    {
      statusId = statusIds.get(i);
      if (statusId != 26) break;
    }

    // A status of 2, 24 or 7 before the deletion is not restored as is. The portfolio comes back
    // with status 6 instead.
    if (statusId == 2 ||
        statusId == 24 ||
        statusId == 7
    )
    {
      statusId = 6;
    }

    String description = "Restored portfolio to status " + statusId;
    WorkflowTaskWithState stateTask = new WorkflowTaskWithState(notNullPortfolio, statusId, description);

    // The current step is reactivated. If it has no ID, loadStep decides what happens.
    WorkflPfStep step = loadStep(notNullPortfolio.getCurrentStepId());

    updatePortfolioStatus(notNullPortfolio, step.getId(), stateTask, requestContext, connection);

    applyStepTransition(notNullPortfolio, step, null, stateTask, null);

    // Mark the step as not processed again
    step.setProcessed(false);
    // The processed flag is reset only after the status update and the step transition.
    DaoFactory.getDao(WorkflPfStepDao2.class).updateById(step, step.getId(), connection);

    // Step signers are informed again only when the restored status is effectively active.
    if (WorkflPfStatusDao.isActive(WorkflPfStatusDao.toEffectiveStatus(statusId)))
    {
      informStepSigners(notNullPortfolio, step, true, requestContext, connection);
    }

    ServiceLocator.getInstance().getService(PortfolioService.class).publishStatusChange(notNullPortfolio, step, stateTask);
  }

  /**
   * Deletes or cancels the given workflow portfolio.
   */
  private final void cancelOrDeleteWorkflowPortfolio(WorkflPortfolio portfolio, boolean delete,
                                                     RequestContext requestContext, Connection connection)
      throws ServiceException, SQLException, RestException
  {
    // A null portfolio or ID is rejected with the cancel message, even for a delete. Delete and
    // cancel check different endpoints.
    if (portfolio != null && portfolio.getId() != null)
    {
      if (delete)
      {
        assertEndpointAllowed(portfolio.getId(),
            null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio");
      }
      else
      {
        assertEndpointAllowed(portfolio.getId(),
            null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow");
      }
    }
    else
    {
      throw restError("Cannot cancel the workflow portfolio. "
          + "The ID of given portfolio is null.");
    }

    // A request needs either a session user ID or an external signature session.
    if (this.getSessionUserId() == null && !(this.currentUser instanceof ExternalSignatureSession))
    {
      throw restError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
    }

    // Delete and cancel check the portfolio against different status lists.
    if (delete)
    {
      ServiceLocator.getInstance().getStatusChecker().checkStatus(portfolio, SUPPORTED_ACTION_TYPES, null);
    }
    else
    {
      ServiceLocator.getInstance().getStatusChecker().checkStatus(portfolio, allowedStatusIds, null);
    }

    WorkflPfStep processedWorkflowStep = null;
    if (portfolio.getCurrentStepId() != null)
    {
      try
      {
        // If the current step cannot be loaded, the error is logged and the search below is used
        // instead.
        processedWorkflowStep = loadStep(portfolio.getCurrentStepId());
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
    }

    // If there is no current step, use the last step that is not processed.
    if (processedWorkflowStep == null)
    {
      List<WorkflPfStep> wflPfSteps = new WorkflPfStepDao2(requestContext, getDaoContext())
          .findByPortfolioId(portfolio.getId(), connection);

      // Without any steps, the portfolio gets task 8 and the method returns. This happens for a
      // cancel request as well as a delete, and the decline reason is never read.
      if (wflPfSteps.isEmpty())
      {
        // Its possible that no steps exist for the portfolio, which does not start the workflow.
        Logger.warn("The portfolio with ID '" + portfolio.getId() + "' shall be " +
            (delete ? "deleted" : "canceled") + " but does not have any steps." +
            " Will mark the portfolio as deleted directly.");
        updatePortfolioStatus(portfolio, null, new WorkflowNamedTask(portfolio,
            8, "Portfolio is deleted as it does not have any steps."), requestContext, connection);

        return;
      }

      // The loop overwrites on every match, so the last unprocessed step in list order wins. If
      // every step is processed, processedWorkflowStep stays null and null is passed to the delete
      // or cancel call.
      for (WorkflPfStep step : wflPfSteps)
      {
        if (BooleanUtil.isNotTrue(step.getProcessed()))
        {
          processedWorkflowStep = step;
        }
      }
    }

    final String reason = getEitherParameter("declinereasonfromsigner", "declinereasonfromstarter");
    if (delete)
    {
      WorkflowStateTask stateTask = new WorkflowStateTask(portfolio, 8, reason);
      ServiceLocator.getInstance().getService(PortfolioService.class).deletePortfolio(portfolio, processedWorkflowStep, stateTask);
    }
    else
    {
      ServiceLocator.getInstance().getWorkflowService().cancelWorkflow(portfolio, processedWorkflowStep, false,
          getSession());
    }
  }

  /**
   * Revokes the requested document of a finished workflow portfolio.
   */
  private final void revokeWorkflowPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext requestContext,
                                             Connection connection) throws ServiceException, SQLException, RestException
  {
    // Validate input
    Objects.requireNonNull(portfolio, "Cannot revoke the workflow portfolio. "
        + "The given portfolio is null.");
    Objects.requireNonNull(portfolio.getId(), "Cannot revoke the workflow portfolio. "
        + "The ID of given portfolio is null.");

    // The endpoint check runs before the unfinished-state check, so a portfolio without access is
    // rejected even when unfinished.
    invokePortfolioRevocation(portfolio, requestContext, connection);

    // Only portfolios that are no longer unfinished can be revoked.
    if (portfolio.isUnfinished())
    {
      throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is in unfinished state.", 500);
    }

    Long docId = getLongParameter(new String[]{"docId"});
    RevocationType type = RevocationType.fromUrlKey(getParameter(new String[]{"type"}));
    String reportedBy = getParameter(new String[]{"reason"});

    // The portfolio status comes from the revocation type and is set before the document is
    // revoked.
    updatePortfolioStatus(portfolio, null, WorkflowTask.create(portfolio,
        type.getStatusId()), requestContext, connection);


    DocumentRevocationService dservice = ServiceLocator.getInstance().getRevocationService();
    dservice.revokeDocument(getSessionUserId(), docId, type, reportedBy);
  }

  /**
   * Undo temporary revocation of document.
   */
  private final void undoRevokeWorkflowPortfolio(WorkflPortfolio portfolio, RequestContext requestContext,
                                                 Connection connection) throws ServiceException, SQLException, RestException
  {
    // Validate input
    Objects.requireNonNull(portfolio, "Cannot revoke the workflow portfolio. "
        + "The given portfolio is null.");
    Objects.requireNonNull(portfolio.getId(), "Cannot revoke the workflow portfolio. "
        + "The ID of given portfolio is null.");

    Long docId = getLongParameter(new String[]{"docId"});
    invokePortfolioRevocation(portfolio, requestContext, connection);
    // The undo always starts from the finished portfolio state.
    DocumentRevocationStatus currentStatus = DocumentRevocationStatus.PORTFOLIO_FINISHED;

    DocumentRevocationService documentRevocationService = ServiceLocator.getInstance().getRevocationService();
    documentRevocationService.undoRevocation(getSessionUserId(), docId, currentStatus);

    // The status goes back to task 3 only when no revocation remains for the portfolio.
    if (!documentRevocationService.isPortfolioRevoked(portfolio.getId()))
    {
      // reset status
      updatePortfolioStatus(portfolio, null, WorkflowTask.createWithDescription(portfolio,
          3, "Undo temporary revocation"), requestContext, connection);
    }
  }

  /**
   * Checks that the revocation endpoint is allowed for the given portfolio.
   */
  private final void invokePortfolioRevocation(@NotNull WorkflPortfolio portfolio,
                                               RequestContext requestContext, Connection connection)
      throws RestException
  {
    assertEndpointAllowed(portfolio.getId(), null,
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio");
  }


  /**
   * Inserts the given signature annotation options for the given portfolio.
   */
  private final void saveAnnotationOptions(@NotNull WfPfAnnotOptions wfpfAnnotationOptions,
                                           @NotNull Long portfolioId, Connection connection) throws SQLException,
      ServiceException, RestException
  {
    // The options object is checked before its annotation ID is read, so null fails with this
    // message and not a NullPointerException.
    Objects.requireNonNull(wfpfAnnotationOptions,
        "Given annotation options object must not be null.");

    Long sigAnnotId = wfpfAnnotationOptions.getSigAnnotationId();
    Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");

    assertEndpointAllowed(portfolioId, null,
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

    // Clear the ID before inserting
    try
    {
      // The caller's object loses its ID here, so each call saves it as a new entry.
      wfpfAnnotationOptions.setId((Long) null);

      DaoFactory.getDao(AnnotationOptionsDao.class).save(wfpfAnnotationOptions, null,
          portfolioId, null, connection);
    }
    catch (DatabaseException exception)
    {
      throw errorWithCause("Cannot insert annotation options for portfolio ID '" + portfolioId + "' and " +
          "signature annotation ID '" + sigAnnotId + "'.", exception);
    }
  }

  /**
   * Update the {@link WfPfAnnotOptions} for the given signature annotation ID and workflow portfolio.
   *
   * @return An empty map of variables.
   */
  private final Map<String, Object> updateSignatureAnnotationOptions(@NotNull Long portfolioId, @Nullable Long stepId,
                                                                     @NotNull Long sigAnnotId, RequestContext requestContext, Connection connection)
      throws SQLException, ServiceException, RestException
  {
    // Check input
    Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
    Objects.requireNonNull(sigAnnotId, "Signature Annotation ID must not be null.");

    assertEndpointAllowed(portfolioId, stepId,
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");

    SigAnnotation sigAnnot = ServiceLocator.getInstance().getService(SigAnnotationService.class).findSigAnnotation(sigAnnotId,
        getOrgUnitId());

    // If sigAnnot is null or possible = false, then no options shall be saved.
    if (sigAnnot == null || Boolean.FALSE.equals(sigAnnot.getPossible()))
    {
      throw new ServiceException("Cannot set annotation options for signature annotation ID '" + sigAnnotId + "': " +
          "not allowed.");
    }

    // Without a showname parameter nothing is saved, and the other parameters are ignored.
    if (getParameter(new String[]{"showname"}) == null)
    {
      Logger.info("Given portfolio-wide annotation settings are null.");
      Logger.info("No update will be performed.");
      return new HashMap();
    }

    // Boolean.parseBoolean gives false for anything but "true" in any case, including a missing
    // value. A request with only showname=true therefore saves showDate and showReason as false.
    boolean showName = Boolean.parseBoolean(getParameter(new String[]{"showname"}));
    boolean showDate = Boolean.parseBoolean(getParameter(new String[]{"showdate"}));
    boolean showReason = Boolean.parseBoolean(getParameter(new String[]{"showreason"}));
    String reason = getParameter(new String[]{"reason"});

    WfPfAnnotOptions annotationOptions = new WfPfAnnotOptions();
    annotationOptions.setSigAnnotationId(sigAnnotId);
    annotationOptions.setShowName(showName);
    annotationOptions.setShowDate(showDate);
    annotationOptions.setShowReason(showReason);
    annotationOptions.setReason(reason);

    try
    {
      // The step ID is used only in the endpoint check. Options are saved per portfolio.
      DaoFactory.getDao(AnnotationOptionsDao.class).save(annotationOptions, null, portfolioId, null, connection);
    }
    catch (DatabaseException exception)
    {
      throw errorWithCause("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature " +
          "annotation ID '" + sigAnnotId + "'.", exception);
    }

    return new HashMap();
  }
}
