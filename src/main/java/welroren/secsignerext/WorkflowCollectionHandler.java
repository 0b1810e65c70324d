/*
 * Serves the REST endpoints for workflow collections, which group portfolio and step pairs that
 * are signed together. A read returns one of three things: the portfolio details of one
 * collection, all managed collections keyed by id, or a single collection by id; the last two can
 * be filtered to processed or pending work. An update signs a batch of posted items that must all
 * resolve to the same collection. Each item is dispatched by its action type to simple, local or
 * remote signing. Steps completed locally are updated together after the loop, and any remote
 * documents then start one remote signature process. A delete removes one pair from a collection
 * and reports the next pair still in it, all handlers writing their response into the inherited
 * result map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflDocument;

public class WorkflowCollectionHandler extends ExternalSignatureWorkflow {
   /**
    * Every request method is accepted; getAllowedMethods hands this set back unchanged.
    */
   private static final Set<Integer> allowedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return allowedMethods;
   }

   @Override
   protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // The PortfolioDetails branch wins over everything else, so the processed and pending flags
      // are never looked at on that path.
      if (this.hasParams(new String[]{"PortfolioDetails"})) {
         this.loadPortfolioDetails(requestContext, connection);
      } else {
         boolean processedOnly = this.hasRequestParam("processed");
         boolean pendingOnly = this.hasRequestParam("pending");
         // Asking for both filters is rejected with 400 up front rather than answered with an
         // empty result.
         if (processedOnly && pendingOnly) {
            throw new RestException("Cannot filter workflow portfolios in collection because processed only and pending" + " only are both true " + "and will always result in an empty list.", 400);
         }

         // With no path parameter, every managed collection that passes the filter is put into the
         // result under its collection id. The same flags filter again per entry inside
         // buildCollectionInfo.
         if (this.getParamCount() == 0) {
            for (WorkflowCollection collection : ServiceLocator.getInstance().getService(WorkflowCollectionManager.class).getCollectionManager().getCollections().values()) {
               // processed only skips collections with pending workflows, pending only skips those without
               if (processedOnly ? collection.hasPendingWorkflows() : pendingOnly && !collection.hasPendingWorkflows()) {
                  continue;
               }

               this.result.put(collection.getId(), this.buildCollectionInfo(collection, processedOnly, pendingOnly, requestContext, connection));
            }
         } else {
            // One path parameter is the collection id; two or more are refused.
            if (this.getParamCount() != 1) {
               throw this.wrongParameterCount();
            }

            WorkflowCollection collection = ServiceLocator.getInstance().getService(WorkflowCollectionManager.class).getCollectionManager().getCollectionById(this.getParamAt(0));
            if (collection == null) {
               throw this.itemNotFound("WorkflowCollection", (Object)this.getParamAt(0));
            }

            // For a single collection the info map becomes the whole result instead of being
            // nested under the id.
            this.result = this.buildCollectionInfo(collection, processedOnly, pendingOnly, requestContext, connection);
         }
      }

   }

   @Override
   protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // Every item is validated in order, and the first failing check aborts the whole request.
      // Items before it have already had their forms processed and signatures created at that
      // point, because updateSteps only runs after the loop.
      Long userId = this.getSessionUserId();
      WorkflowConf conf = this.loadWorkflowConf(this.getOrgId(), requestContext, connection);
      List results = new ArrayList();
      LinkedList remoteDocuments = new LinkedList();
      WorkflowCollectionManager collectionManager = ServiceLocator.getInstance().getService(WorkflowCollectionManager.class).getCollectionManager();
      WorkflowCollection collection = null;
      List items = this.getAllListItems();
      // The first posted item is kept and passed on to startRemoteSignatureProcess.
      Map firstItem = (Map)CollectionUtils.getFirst((Collection)items);
      // Gathers the portfolio and step pairs finished within this request so they can be handed to
      // updateSteps in one call after the loop.
      List processedPortfolios = new ArrayList();

      for (Map item : (List<Map>) items) {
         Long portfolioId = MapUtils.getLong(item, new String[]{"pid"});
         Long stepId = MapUtils.getLong(item, new String[]{"sid"});
         if (portfolioId == null) {
            throw new RestException("Cannot sign portfolio in workflow collection. The portfolio id is not provided.", 400);
         }

         if (stepId == null) {
            throw new RestException("Cannot sign portfolio in workflow collection. The workflow portfolio step id is not " + "provided.", 400);
         }

         WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
         WorkflPfStep step = this.getPfStep(stepId);
         // The signer check comes before the collection lookup, so a user who is not the step
         // signer gets 403 even when the pair belongs to no collection.
         if (this.getStepSigner(portfolio, step, userId) == null) {
            throw new RestException("Cannot sign portfolio in workflow collection. The user is not signer of the workflow " + "portfolio and step.", 403);
         }

         // The first item fixes the collection. Every later item must resolve to a collection with
         // the same id. For example, if the first pair lies in collection c1 and the second in c2,
         // or in none, the request fails with 403.
         if (collection == null) {
            collection = collectionManager.findCollection(portfolioId, stepId);
         } else {
            WorkflowCollection otherCollection = collectionManager.findCollection(portfolioId, stepId);
            if (otherCollection == null || !collection.getId().equals(otherCollection.getId())) {
               throw new RestException("Cannot sign portfolio in workflow collection. The workflow portfolios belong to " + "different workflow collections.", 403);
            }
         }

         // Portfolios already in a final state, and steps already processed, are refused with 500
         // before any form or signature work starts.
         if (WorkflPfStatusDao.isFinalState(portfolio.getStatus().intValue())) {
            throw new RestException("Cannot sign portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' in workflow collection as the" + " workflow portfolios is already finished or in an end state.", 500);
         }

         if (ObjectUtils.isTrue(step.getProcessed())) {
            throw new RestException("Cannot sign portfolio with ID '" + portfolio.getId() + "' in workflow step with ID '" + step.getId() + "' in workflow collection as the workflow" + " step was already processed.", 500);
         }

         // Items flagged ignore still go through all the checks above and still help fix the
         // collection, but they get no signature and add no entry to results.
         if (!MapUtils.getBoolean(item, "ignore")) {
            // When checkUserAgreement returns false, the item is skipped without an error and
            // leaves no entry in results.
            if (!this.checkUserAgreement(item, portfolio, step, requestContext, connection)) {
               continue;
            }

            // the collection's action wins, otherwise the step's own action type is used
            Long actionType = collection.getWorkflowAction();
            if (actionType == null) {
               // If the collection sets no action, the action id is taken from getNextStepId
               // applied to the step's own workflow action id.
               actionType = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getNextStepId(step.getWorkflowActionId());
            }

            Logger.info("Sign portfolio with id '" + portfolio.getId() + "' in step '" + step.getId() + "' in workflow collection with ID '" + collection.getId() + "' for workflow action '" + WorkflActionTypeDao.getActionTypeName(actionType.intValue()) + "'.");
            // Uploaded documents are validated before any posted form is processed.
            this.validateUploadedDocuments(portfolio, step, requestContext, connection);
            List forms = MapUtils.getList(item, "forms");
            Map filledForms = MapUtils.getValue(item, new String[]{"filledForms"});
            FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);

            // Each failure while processing forms is wrapped in a RestException that names the
            // portfolio id.
            try {
               formWorkflowService.processPostedForms(step, portfolio, item, null, forms, filledForms, false, false, true, this.serverSession.getUserName(), this.getLanguageCode(), this.getClientAddress());
            } catch (SQLException | ServiceException | RestException | DaoException e) {
               throw new RestException("Error while updating forms for portfolio " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
            }

            // Filled forms are parsed into recipient groups, and the form field values are written
            // back to the portfolio and step.
            if (!MapUtils.isEmpty(filledForms)) {
               RecipientGroupList recipientGroupList = formWorkflowService.parseFilledForms(filledForms);
               formWorkflowService.updateFormFieldValues(portfolio, true, ObjectUtils.isTrue(portfolio.getFormsFlag()), false, false, recipientGroupList, this.serverSession.getUserName(), step);
            }

            // The same stepResult map is handed to ProcessedPortfolio and also added to results.
            // Values put into it in the switch therefore show up in both places.
            Map stepResult = new HashMap();
            WorkflPfStep pfStep = step;
            int actionTypeValue = actionType.intValue();
            boolean directSigning = this.canSignDirectly(conf, portfolio, requestContext, connection);
            // A timestamp is requested when either the workflow configuration or the item's
            // createtsp flag asks for one.
            boolean createTimestamp = ObjectUtils.isTrue(conf.getCreateTimestamp()) || MapUtils.getBoolean(item, "createtsp");
            Long softSignUnit = MapUtils.getLong(item, new String[]{"softsignunit"});
            switch(actionType.intValue()) {
            // Action type 1 marks the pair processed right away without creating any signature.
            case 1:
               processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               break;
            case 2:
            case 24:
               // The pair counts as processed only when signaturestate equals SIGNED, ignoring
               // case. Any other state is still reported in results but leaves the step untouched.
               Map signatureResult = this.createSimpleSignatures(portfolio, pfStep, actionTypeValue, item, requestContext, connection);
               stepResult.putAll(signatureResult);
               if ("SIGNED".equalsIgnoreCase((String)signatureResult.get("signaturestate"))) {
                  processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               }
               break;
            case 3:
            case 4:
            case 5:
            case 19:
               try {
                  // The flag passed is true only for action type 19. A CertificateException2
                  // becomes a 500 that names the portfolio.
                  stepResult.putAll(this.createLocalSignatureProcess(portfolio, pfStep, actionTypeValue, softSignUnit, createTimestamp, actionType.intValue() == 19, directSigning, item, requestContext, connection).getResultMap());
               } catch (CertificateException2 e) {
                  throw new RestException("Cannot create the local signature process for portfolio with ID '" + portfolio.getId() + "': " + e.getMessage(), 500, e);
               }
               if ("SIGNED".equalsIgnoreCase(MapUtils.getValue(stepResult, new String[]{"signaturestate"}))) {
                  processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               }
               break;
            case 8:
            case 9:
            case 17:
            case 18:
               // Remote documents are collected across all items. No ProcessedPortfolio is added
               // here, so these steps are not passed to updateSteps in this request.
               remoteDocuments.addAll(this.createRemoteSignatureDocuments(portfolio, pfStep, collection, directSigning, actionType.intValue(), item, requestContext, connection));
               break;
            case 20:
               // Action types 20, 22 and 23 each need their own licence flag, and a missing
               // licence gives 500. Type 20 also creates the filled forms before the pair is
               // marked processed.
               if (!requestContext.getLicence().isActionType20Licensed()) {
                  throw new RestException("Action type not enabled by license: " + actionTypeValue, 500);
               }

               this.createFilledForms(portfolio, (WorkflowStep)step, requestContext, connection);
               processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               break;
            case 22:
               if (!requestContext.getLicence().isActionType22Licensed()) {
                  throw new RestException("Action type not enabled by license: " + actionTypeValue, 500);
               }

               processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               break;
            case 23:
               if (!requestContext.getLicence().isActionType23Licensed()) {
                  throw new RestException("Action type not enabled by license: " + actionTypeValue, 500);
               }

               processedPortfolios.add(ProcessedPortfolio.of(portfolio, pfStep, stepResult, null, null));
               break;
            // Any action id not listed above is rejected with 500, using the action type's name in
            // the message.
            default:
               throw new RestException("Unknown workflow action type " + WorkflActionTypeDao.getActionTypeName(actionTypeValue), 500);
            }

            results.add(stepResult);
         }
      }

      // A missing collection is reported only here, after the loop. An empty item list also ends
      // here, because no item ever set the collection.
      if (collection == null) {
         throw new RestException("Cannot sign workflow collection. Could not find a workflow collection for portfolios.");
      } else {
         if (!processedPortfolios.isEmpty()) {
            // Locally completed steps are persisted before any remote process starts, so they are
            // updated even when remote documents follow.
            this.updateSteps(processedPortfolios, (Integer)null, requestContext, connection);
         }

         if (!remoteDocuments.isEmpty()) {
            // When remote documents exist, the result is replaced by the remote process's response
            // and the results list is not returned.
            this.result = this.startRemoteSignatureProcess(remoteDocuments, firstItem, requestContext, connection);
         } else {
            this.result.put("list", results);
         }

      }
   }

   @Override
   protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // Removal needs the collection id, the portfolio id and the step id; if any one of them is
      // missing the request fails with 400.
      WorkflowCollectionManager collectionManager = ServiceLocator.getInstance().getService(WorkflowCollectionManager.class).getCollectionManager();
      String collectionId = this.getStringParam("SPWorkflowCollection");
      Long portfolioId = this.getLongParamByName("Portfolio");
      Long stepId = this.getLongParamByName("WorkflowStep");
      if (collectionId != null && portfolioId != null && stepId != null) {
         // The collection is read again after the removal. If it no longer exists, only a warning
         // is logged and the result stays empty.
         collectionManager.removeWorkflowFromCollection(collectionId, portfolioId, stepId);
         WorkflowCollection collection = collectionManager.getCollectionById(collectionId);
         if (collection == null) {
            Logger.warn("No collection found with collectionID: '" + collectionId + "'. Cannot return next workflow in collection.");
         } else {
            Set keys = collection.getWorkflowKeys();
            if (keys.isEmpty()) {
               Logger.info("No more workflows in collection with collectionID: '" + collectionId + "'.");
            } else {
               // The next pair is the first key in the iteration order of getWorkflowKeys,
               // returned as nextpid and nextsid.
               LongPairKey key = (LongPairKey)keys.iterator().next();
               this.result.put("nextpid", key.getFirstId());
               this.result.put("nextsid", key.getSecondId());
            }
         }
      } else {
         throw new RestException("Cannot remove workflow from collection. Missing required parameters.", 400);
      }
   }

   /**
    * Unlike the other handlers, a missing id or an empty collection raises ServiceException rather
    * than a RestException with a status.
    */
   private final void loadPortfolioDetails(RequestContext requestContext, Connection connection) throws ServiceException, RestException, SQLException {
      String collectionId = this.getStringParam("SPWorkflowCollection");
      if (collectionId == null) {
         throw new ServiceException("Cannot get details for portfolios in workflow collection. No collectionID sent.");
      } else {
         WorkflowCollection collection = ServiceLocator.getInstance().getService(WorkflowCollectionManager.class).getCollectionManager().getCollectionById(collectionId);
         if (collection != null && !collection.isEmpty()) {
            Map map = new HashMap();

            for (LongPairKey key : collection.getWorkflowKeys()) {
               Long portfolioId = key.getFirstId();
               Long stepId = key.getSecondId();
               // Rights are checked pair by pair right before that pair's details are loaded, so
               // one denied pair stops the request part way through.
               this.requireRightsForPair(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
               // Details are keyed by portfolio id only. If one portfolio appears at two steps,
               // the later step's details overwrite the earlier ones.
               map.put(portfolioId, this.getPortfolioDetails(portfolioId, stepId, requestContext, connection));
            }

            this.result.put("portfolios", map);
         } else {
            throw new ServiceException("Cannot get details for portfolios in workflow collection. Either no collection with" + " collectionID: '" + collectionId + "' or collection is empty.");
         }
      }
   }

   /**
    * The ids list and the info list are built in step and hold the same entries after filtering.
    * The size value is taken from collection.getSize() and is not affected by the filter, so it
    * can be larger than the length of ids.
    */
   private final Map<String, Object> buildCollectionInfo(WorkflowCollection collection, boolean processedOnly, boolean pendingOnly, RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException {
      Map map = new HashMap();
      map.put("workflowaction", collection.getWorkflowAction());
      map.put("pendingworkflows", collection.hasPendingWorkflows());
      map.put("empty", collection.isEmpty());
      map.put("maxcapacity", collection.getMaxCapacity());
      map.put("datecreated", collection.getDateCreated());
      Collection entries = collection.getEntries();
      List ids = new ArrayList(entries.size());
      List infos = new ArrayList(entries.size());

      for (WorkflowCollection.Entry entry : (Collection<WorkflowCollection.Entry>) entries) {
         // processed only skips unprocessed entries, pending only skips processed ones
         if (processedOnly ? !entry.isProcessed() : pendingOnly && entry.isProcessed()) {
            continue;
         }

         HashMap idMap = new HashMap();
         idMap.put("portfolioid", entry.getPortfolioId());
         idMap.put("stepid", entry.getStepId());
         ids.add(idMap);
         HashMap info = new HashMap();
         info.put("portfolioid", entry.getPortfolioId());
         info.put("portfolioname", entry.getPortfolioName());
         info.put("stepid", entry.getStepId());
         info.put("processed", entry.isProcessed());
         // Each entry loads its portfolio, its step and its documents, so the cost of the call
         // grows with the number of entries.
         WorkflPortfolio portfolio = this.getPortfolio(entry.getPortfolioId());
         WorkflPfStep step = this.getPfStep(entry.getStepId());
         List<WorkflDocument> documents = (new WorkflDocumentMapper(requestContext, this.getRequestContext())).findByPortfolioId(portfolio.getId(), false, connection);
         if (CollectionUtils.isNotEmpty((Collection)documents)) {
            // Document names are added only when the portfolio has documents. They are first
            // narrowed by DocAccessUtil for this step, and the key is absent otherwise.
            info.put("documents", DocAccessUtil.filterDocuments(documents, portfolio, step.getId(), true, false, requestContext, connection).stream().map(WorkflDocument::getDocumentName).collect(Collectors.toList()));
         }

         infos.add(info);
      }

      map.put("ids", ids);
      map.put("info", infos);
      map.put("size", collection.getSize());
      return map;
   }
}
