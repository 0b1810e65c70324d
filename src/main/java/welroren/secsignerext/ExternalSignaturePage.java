/*
 * Handles one request of the external signature portal in two phases: handleRequest checks the
 * secret in the URL and the session type, optionally runs contingent checks, may place a redirect
 * in this.result, and then builds the session's named subtasks. getEmptyHtml later picks the
 * subtask page to show, may redirect to an earlier locked subtask, and renders that page's HTML
 * templates with placeholder values. The ExternalSignatureSession carries state across requests:
 * its subtasks, boolean settings and "mark" flags persist, so most steps reuse, re-add or archive
 * existing entries instead of rebuilding them. A "sendredirect" entry ends redirectToSigningStep
 * early, but populateSubtasks still runs after it on the same request.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Page of the external signature portal.
 *
 * Builds the subtasks of the current workflow step in the session and
 * renders the templates of the requested subtask.
 */
public class ExternalSignaturePage extends SignaturePortalPage {

    /**
     * Loaded in handleRequest before any subtask is built; populateSubtasks and
     * addWorkflowSubtasks read it, so neither may run before it is set.
     */
    private WorkflowConf workflowConf;
    /**
     * Cache for the step signer, looked up at most once per page object by fillSignerDetails and
     * then reused for the OtpAccess, EidAccess and Ident subtasks.
     */
    private WorkflStepSigner stepSigner;
    /**
     * Filled by putSupportContext under the single key "supportinfo" and read by getEmptyHtml for
     * the %supportinfo% placeholder; the entry is absent when the workflow context has no support
     * info template.
     */
    private Map<String, String> supportInfoMap = new HashMap<>();
    /**
     * Page names that getTemplates renders without the shared includes template; every other page,
     * including unknown ones, gets the includes file first.
     */
    private static final Collection<String> pageStepNames = new HashSet<>(Arrays.asList("Preview", "CheckDocument", "Sign", "Done", "Error"));

    /**
     * Order matters here: the secret and session come from the superclass, the portfolio context
     * must be loaded before the contingent checks and the workflow configuration, and
     * redirectToSigningStep must run before populateSubtasks so that alternative selections are
     * stored before the options are read again.
     */
    @Override
    protected void handleRequest(RequestContext aRequestContext, Connection aConnection) throws SQLException, ServiceException, RestException {  
        // Captured before the superclass call, because the session check below shows that call
        // leaves a session in place; a request that began with no session gets the collection
        // lookup and the first-request redirect rules in redirectToSigningStep.
        boolean serverSessionWasNull = null == this.serverSession;
        try {
            // Get secret from url
            super.handleRequest(aRequestContext, aConnection);
        } catch (RestException e) {
            // A RestException keeps its own status code; any other failure while reading the
            // secret is reported as 404.
            throw e;
        } catch (Exception e) {
            throw new RestException("Could not read secret from url.", 404, e);
        }
        
        if (!this.hasUrlParams()) {
            // A URL without parameters has no secret to resolve, so the request is rejected before
            // any session cast.
            throw this.wrongParameterCount();
        }

        // Every helper below casts serverSession to ExternalSignatureSession, so this check is the
        // precondition for all of them.
        if (!(this.serverSession instanceof ExternalSignatureSession)) {
            throw new RestException("Could not process public signature request. Session is of wrong type.", 400);
        }

        this.loadPortfolioContext(aRequestContext, aConnection);

        // Missing portfolio or step is only fatal in the external context; otherwise the request
        // continues with whatever was loaded.
        if ((this.portfolio == null || this.portfolioStep == null) && this.isExternalContext()) {
            throw new RestException("Could not find a portfolio and a step.", 404);
        } else {
            // Touching the session here keeps it alive before the slower checks and database calls
            // below.
            this.serverSession.touchSession();
  
            // executing contingent queries
            final UserConfig userConfig = this.loadUserConfig(this.getOrgId3(), aRequestContext);
            // Boolean.TRUE.equals treats a null setting the same as false, so contingent checks
            // run only when the flag is explicitly true.
            if(Boolean.TRUE.equals(userConfig.getEnableUserContngnt())) {
                final WorkflowActionDao wflActionDao = DaoFactory.getDao(WorkflowActionDao.class);
                // Failures of the three checks are collected rather than thrown, so one request
                // can report several contingent errors at once.
                final List<String> errorMessages = new ArrayList<>();
                boolean errorExists = false;

                final Long portfolioId = this.portfolio.getId();
                final Long actionId = this.portfolioStep.getWorkflowActionId();
                final Long actionTypeId = wflActionDao.getActionTypeId(actionId, aConnection);
                // The code map turns the numeric action type into a translation key that is
                // appended to two of the messages below.
                final String actionTypeTranslation = WorkflActionTypeDao.getActionTypeCodeMap().get(actionTypeId);

                final List<Long> accessTypeIds = wflActionDao.getAccessTypeIds(actionId, aConnection);
                final List<Long> signApprovalTypeIds = wflActionDao.getSignApprovalTypeIds(actionId, aConnection);
                // The access contingent is checked when type id 3 appears in either the access
                // type list or the sign approval type list of the action.
                if (accessTypeIds.contains(new Long(3)) || signApprovalTypeIds.contains(new Long(3))) {
                    try {
                        SignerActionService.checkAccessContingent(portfolioId, this.getOrgId3(), aConnection);
                    } catch (SignerActionException e) {
                        errorExists = true;
                        errorMessages.add(this.translateWith("30000808"));
                    }
                }

                // The remote signature contingent is checked only for action types 9 and 8, and
                // only when at least one remote signature provider is listed for the organisation.
                if ((actionTypeId == 9 || actionTypeId == 8) && !ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProviders(true, this.getOrgId3()).isEmpty()) {
                    try {
                        SignerActionService.checkRemoteSignatureContingent(portfolioId, this.getOrgId3(), aConnection);
                    } catch (SignerActionException e) {
                        errorExists = true;
                        errorMessages.add(this.translateWith("30000807") + " " + this.translateWith(actionTypeTranslation));
                    }
                }

                try {
                    // This check runs whenever contingents are enabled, independent of the
                    // action's access and approval types.
                    SignerActionService.checkActionContingent(actionTypeId.intValue(), 1, this.portfolio.getStartedBy(), this.getOrgId3(), aConnection);
                } catch (SignerActionException e) {
                    errorExists = true;
                    errorMessages.add(this.translateWith("30000806") + " " + this.translateWith(actionTypeTranslation));
                }

                // With two failures the message becomes "first|second"; the request is not
                // aborted, and the flags only tell the page to show the joined messages as
                // external errors.
                if (errorExists) {
                    this.result.put("contingenterrormsg", String.join("|", errorMessages));
                    this.result.put("externalContingenterrors", "true");
                    this.result.put("internalContingenterrors", "false");
                }
            }
  
            this.workflowConf = this.loadWorkflowConf(this.getOrgId3(), aRequestContext, aConnection);
  
            // Only on a request that started without a session: the portfolios are refreshed
            // before the collection lookup, and the collection's workflow context is stored only
            // when the collection holds more than one entry.
            if (serverSessionWasNull && this.workflowConf.isCollectionSigningEnabled()) {
                getPortfolioService().refreshPortfolios();
                final WorkflowCollection cinfo = ServiceLocator.getInstance().getService(OrgContextProvider.class).getOrgContext().findCollection(this.portfolio.getId(), this.portfolioStep.getId());
                if (cinfo != null && cinfo.getEntries().size() > 1) {
                    ((ExternalSignatureSession) this.serverSession).setWorkflowContext(cinfo.getWorkflowContext());
                }
            }
  
            // Stays empty outside the external context, which makes populateSubtasks skip every
            // block that depends on action options.
            List<WflActionOption> actionOptions = Collections.emptyList();
            if (this.isExternalContext()) {
                // These finished flags must be set before redirectToSigningStep, which reads them
                // on a request that started without a session.
                this.logParameters();
                actionOptions = this.putArchiveInfo(aRequestContext, aConnection);
                this.redirectToSigningStep(serverSessionWasNull, actionOptions, aRequestContext, aConnection);
            }
            this.populateSubtasks(actionOptions, aRequestContext, aConnection);
        }
    }

    /**
     * Stores two finished flags in the session; a finished portfolio forces the step flag to true
     * as well, so a finished portfolio with an unfinished step yields true and true. getTemplates
     * reads both flags again when choosing the Done page.
     */
    private final void logParameters() {
        final boolean signingPortfolioFinished;
        final boolean signingStepFinished;
        if (this.portfolio.isFinished()) {
            signingPortfolioFinished = true;
            signingStepFinished = true;
        } else {
            signingPortfolioFinished = false;
            signingStepFinished = ObjectUtils.isTrue(this.portfolioStep.getFinished());
        }

        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;
        session.setBooleanSetting("SigningPortfolioFinished", signingPortfolioFinished);
        session.setBooleanSetting("SigningStepFinished", signingStepFinished);
    }

    /**
     * Returns the action options of the current step's workflow action; the same list drives both
     * the alternative access choice and the alternative action choice in the later steps.
     */
    private final List<WflActionOption> putArchiveInfo(final RequestContext reqCtx, final Connection aConnection) throws SQLException {
        final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class);
        return actionDao.getActionOptions(this.portfolioStep.getWorkflowActionId(), aConnection);
    }

    /**
     * Decides whether this request should be redirected, in this order: delegation flag, a pending
     * alternative access or action selection, then the first-request and unknown-page rules. The
     * identifiers at the end are put into the result only when no redirect was chosen.
     */
    private final void redirectToSigningStep(boolean serverSessionWasNull, List<WflActionOption> actionOptions, final RequestContext requestContext, final Connection aConnection) throws SQLException, RestException, ServiceException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        // The delegation wish is stored in the session, so it stays set on later requests that no
        // longer carry "Delegate" in the URL.
        if (this.getStringParam("SignaturePublic").equalsIgnoreCase("Delegate")) {
            session.setBooleanSetting("delegationDesired", true);
        }

        if (session.getBooleanSetting("delegationDesired")) {
            this.result.put("delegationdesired", true);
        }

        if (null != this.getRequestParam("selectalternativeaccess")) {
            final Long selectedAlternativeAccess = this.getLongFirst("selectalternativeaccess");
            // The selection is stored only when the options hold more than one distinct access
            // type; in both cases the user is sent to the Sign page.
            if (actionOptions.stream().map(WflActionOption::getAccessTypeId).distinct().count() > 1) {
                final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class); 
                actionDao.selectAccessType(this.portfolioStep.getWorkflowActionId(), selectedAlternativeAccess, aConnection);
            } else {
                Logger.warn("Selected Alternative Access Type ID " + selectedAlternativeAccess + " but there is only one option");
            }
            this.result.put("sendredirect", SignatureUrls.buildUrl(this.getOrgId3(), session.getSecret(), "Sign"));
            return;
        } else if (null != this.getRequestParam("selectalternativeactionsig")) {
            // Expects "actionTypeId,signApprovalId", e.g. "12,3" gives action 12 and approval 3; a
            // value without a comma ends in ArrayIndexOutOfBoundsException and a non-numeric part
            // in NumberFormatException.
            final String[] distinctSplit = this.getRequestParam("selectalternativeactionsig").split(",");
            final Long selectedAlternativeAction = Long.valueOf(distinctSplit[0]);
            final Long selectedSignApproval = Long.valueOf(distinctSplit[1]);

            // Unlike the access check above, this compares the raw option count, not the number of
            // distinct values.
            if (actionOptions.size() > 1) {
                final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class); 
                actionDao.selectActionOption(this.portfolioStep.getWorkflowActionId(), selectedAlternativeAction, selectedSignApproval, aConnection);
            } else {
                Logger.warn("Selected Alternative Action Type ID " + selectedAlternativeAction + " but there is only one option");
            }

            this.result.put("sendredirect", SignatureUrls.buildUrl(this.getOrgId3(), session.getSecret(), "Sign"));
            return;
        }

        if (serverSessionWasNull) {
            // Both flags were written by logParameters earlier in this same request.
            final boolean signPortfolioFinished = session.getBooleanSetting("SigningPortfolioFinished");
            final boolean signStepFinished = session.getBooleanSetting("SigningStepFinished");
            if (signPortfolioFinished || signStepFinished) {
                session.setBooleanSetting("CheckPortfolioProgress", true);
  
                // That page needs a page parameter "Done"
                if (!this.hasParams("Done")) {
                    this.result.put("sendredirect", this.getPackagePath()+"/"+"Done"+"/ExternSecret/"+session.getSecret());
                    return;
                }
  
                // OTP is tested before eID, so when both are required and the page is not one of
                // the pages writeRaw accepts, the OTP access page wins.
                if (this.getCatService().isOtpRequired(this.portfolio, this.portfolioStep)) {
                    final String firstParam = this.getStringParam("SignaturePublic");
                    if (!writeRaw(firstParam)) {
                        this.result.put("sendredirect", this.getPackagePath()+"/"+"OtpAccess"+"/ExternSecret/"+session.getSecret());
                        return;
                    }
                }
                if (this.getCatService().isEidRequired(this.portfolio, this.portfolioStep)) {
                    final String firstParam = this.getStringParam("SignaturePublic");
                    if (!writeRaw(firstParam)) {
                        this.result.put("sendredirect", this.getPackagePath()+"/"+"EidAccess"+"/ExternSecret/"+session.getSecret());
                        return;
                    }
                }
            } else {
                // This branch uses the first raw path parameter; anything other than this
                // session's secret sends the user back to the base secret URL.
                final String firstParam = this.getParamAt(0);
                if (!this.isKnownPage(firstParam)) {
                    this.result.put("sendredirect", this.getPackagePath()+"/"+session.getSecret());
                    return;
                }
            }
        } else {
            // extract optional subtask name from URL
            final String firstParam = this.getStringParam("SignaturePublic");
            // A page parameter that is not the secret is treated as a subtask name.
            if (!this.isKnownPage(firstParam)) {
                final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class);
                final List<Long> signApprovalTypeIds = actionDao.getSignApprovalTypeIds(this.portfolioStep.getWorkflowActionId(), aConnection);
                // Access pages are enforced only when the action has exactly one sign approval
                // type; with several, the user reaches the subtask check directly.
                if (signApprovalTypeIds.size() == 1) {
                    if (this.getCatService().isOtpRequired(this.portfolio, this.portfolioStep)) {
                        if (!writeRaw(firstParam)) {
                            this.result.put("sendredirect", this.getPackagePath()+"/"+"OtpAccess"+"/ExternSecret/"+session.getSecret());
                            return;
                        }
                    } else if (this.getCatService().isEidRequired(this.portfolio, this.portfolioStep)) {
                        if (!writeRaw(firstParam)) {
                            this.result.put("sendredirect", this.getPackagePath()+"/"+"EidAccess"+"/ExternSecret/"+session.getSecret());
                            return;
                        }
                    }
                }
  
                // Unknown subtask names go back to the base URL; known names fall through to the
                // result values below.
                if (!WorkflowSubTask.isKnownName(firstParam)) {
                    this.result.put("sendredirect", this.getPackagePath()+"/"+session.getSecret());
                    return;
                }
            }
        }

        // Reached only when no redirect was put into the result.
        this.result.put("portfolioid", this.portfolio.getId());
        this.result.put("workflowstepid", this.portfolioStep.getId());
        this.result.put("signercanchangesigpos", this.portfolioStep.isSigPosBySigner());
    }

    /**
     * Adds subtasks to the session in a fixed order: Info, the access choice, OTP and eID access,
     * the action choice, permalink sign-up, the workflow subtasks, Delegate and finally Done.
     * Either choice subtask ends the method early, so later subtasks, including Done, appear only
     * after the choice has been reduced to one option.
     */
    private final void populateSubtasks(final List<WflActionOption> actionOptions, final RequestContext requestContext, final Connection aConnection) throws SQLException, RestException, ServiceException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        final WorkflowSubTask doneSubtask;
        // Reusing the stored Done entry keeps any note set on an earlier request.
        if (session.hasEntry("Done")) {
            doneSubtask = session.getEntry("Done");
        } else {
            doneSubtask = new WorkflowSubTask("Done");
        }

        final boolean infopage = this.workflowConf.getBooleanValue("showexterninfopage");
        this.result.put("infopage", infopage);

        if (this.portfolio != null) {
            final boolean finished = this.portfolio.isFinished();
            // Stored in the session so a later request without a portfolio still sees the last
            // known value.
            session.setBooleanSetting("portfoliofinished", finished);
        }

        // The Info page is added once, only when enabled, and only while the portfolio is
        // unfinished or there is no portfolio.
        if (infopage && session.getEntry("Info") == null && (!session.getBooleanSetting("portfoliofinished") || this.portfolio == null)) {
            session.addEntry(this.getChainValidator(requestContext, aConnection));
        }

        if (CollectionUtils.isNotEmpty(actionOptions)) {
            // Distinct access type ids, e.g. options with access types [1, 1, 4] give [1, 4],
            // which exceeds one and triggers the choice page.
            final List<Long> accessOptions = actionOptions.stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
            this.result.put("alternativeaccessprotectionstochoosefrom", this.buildAutoCompleteSigners(accessOptions));

            if (accessOptions.size() > 1) {
                session.addEntry(new WorkflowSubTask("AlternativeAccessOptions"));
                return;
            } else {
                final WorkflowSubTask altAccessSubtask = session.getEntry("AlternativeAccessOptions");
                if (altAccessSubtask != null) {
                    // Archiving rather than removing keeps the earlier choice page in the
                    // session's list while it no longer blocks the process.
                    altAccessSubtask.setArchived(true);
                }
            }
        }

        if (this.isExternalContext()) {
            this.ensureOtpAccess(requestContext, aConnection);

            this.ensureEidAccess(requestContext, aConnection);
        }

        if (CollectionUtils.isNotEmpty(actionOptions)) {
            // The first filtered option decides the action type for the whole page, and the same
            // value is exposed under two result keys.
            final List<WflActionOption> options = WorkflowActionDao.filterUniqueOptions(actionOptions);

            final Long wrklfactiontype = options.get(0).getWflActionTypeId();
            int nWrklfactiontype = wrklfactiontype.intValue();
            this.result.put("workflowactiontypeid", nWrklfactiontype);
            this.result.put("wrklfactiontype", nWrklfactiontype);

            this.result.put("alternativeactionstochoosefrom", this.buildActionOptions(options));

            // More than one remaining option means the user must pick first; nothing after this
            // point is built on this request.
            if (options.size() > 1) {
                session.addEntry(new WorkflowSubTask("AlternativeActions"));
                return;
            } else {
                final WorkflowSubTask altActionSubtask = session.getEntry("AlternativeActions");
                if (altActionSubtask != null) {
                    altActionSubtask.setArchived(true);
                }
            }

            // Explicit rights are put into the result only when action options exist.
            final String allowedRights = WorkflActionTypeDao.getExplicitRights(wrklfactiontype.intValue(), this.workflowConf);
            this.result.put("explicitrightsforaction", allowedRights);
        }

        if (this.isExternalContext()) {
            // Restore signer data from session
            final Map<String, String> signer = MapUtils.toStringMap(BaseDao.toMap(session.getSigner()));
            // Signer values stored in the session are merged into the result as strings for the
            // page placeholders.
            this.mergeStringMap(signer, this.result);
        }

        // prepare subtask source for subsequent steps in population
        final SubtaskSource source;
        // A SignerStep session that is not signed up yet means a workflow started from a
        // permalink; its subtasks come from the template's first step instead of a portfolio.
        if (this.serverSession instanceof SignerStep && !((SignerStep) this.serverSession).isSignedUp()) {
            session.addEntry(this.createPermalinkSubtask(requestContext, aConnection));

            final Long permalinkTemplate = ((SignerStep) this.serverSession).getTemplateId();
            final WorkflowTemplate template = this.getTemplate(permalinkTemplate);

            final WorkflowSubTask infoPageTask = session.getEntry("Info");
            if (infoPageTask != null) {
                // The Info page shows the template note in place of the step description set by
                // getChainValidator.
                infoPageTask.setKind(template.getNote());
            }
            session.setBooleanSetting("wfstartedviapermalink", Boolean.TRUE);

            final WorkflowStepDao stepDao = DaoFactory.getDao(WorkflowStepDao.class);
            final WorkflowStep step = stepDao.getFirstStep(permalinkTemplate, aConnection);
            final List<WorkflStepSigner> signerList = DaoFactory.getDao(WorkflStepSignerDao.class).listByStep(step, aConnection);

            if (!signerList.isEmpty()) {
                // Only the first signer of the first step is examined: a placeholder signer
                // supplies the action type from that step, any other signer type switches the Done
                // page to a custom message.
                final boolean permalinkPlaceholder = signerList.get(0).getSignerTypeId().intValue() == SignerType.PERMALINK_PLACEHOLDER.getTypeCode();
                if (permalinkPlaceholder) {
                    final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class);
                    final Long workflowActionTypeId = actionDao.getActionTypeId(step.getWorkflowActionId(), aConnection);
                    this.result.put("workflowactiontypeid", workflowActionTypeId.intValue());
                } else {
                    session.setBooleanSetting("CustomDoneMessage", Boolean.TRUE);
                    doneSubtask.setNote(this.translateTemplate(new StringBuilder("82041418")).toString());
                }
            }
            // The chosen source answers the form, upload, check-document and eID questions in
            // addWorkflowSubtasks for either a permalink template or a running portfolio.
            source = new PermalinkSubtaskSource(step.getWorkflowActionId(), requestContext, aConnection);

        } else {
            source = new PortfolioSubtaskSource(this.portfolio, this.portfolioStep, requestContext, aConnection);
        }

        // Default for pages without a support info template; putSupportContext overwrites it with
        // true when a template exists.
        this.result.put("customsupportinfo", Boolean.FALSE);

        // External session specific data
        if (this.isExternalContext()) {
            this.putSupportContext(requestContext, aConnection);
            this.logHeaders();
        }

        final Integer workflowactiontypeid = MapUtils.getInteger(this.result, "workflowactiontypeid");
        // Without an action type, from the options or from a permalink placeholder signer, no
        // workflow subtasks are built at all.
        if (workflowactiontypeid != null) {
            this.addWorkflowSubtasks(workflowactiontypeid, actionOptions, source, requestContext, aConnection);
        }

        if (session.getBooleanSetting("delegated")) {
            // The delegation note is set only when no note exists, so a note from the permalink
            // branch or an earlier request is kept.
            if (doneSubtask.getNote() == null) {
                doneSubtask.setNote(this.translateTemplate(new StringBuilder("80000962")).toString());
            }

            this.result.put("delegated", Boolean.TRUE);
        }

        // Done is added last on every path that reaches the end of this method.
        session.addEntry(doneSubtask);
    }

    /**
     * Requires the eID access subtask whenever the catalogue service says so; an existing entry is
     * re-added as is, a new one gets the signer's contact details first.
     */
    private final void ensureEidAccess(final RequestContext req, final Connection aConnection) throws SQLException, RestException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        final boolean eidRequired = this.getCatService().isEidRequired(this.portfolio, this.portfolioStep);
        session.setBooleanSetting("EidForAccessRequired", eidRequired);

        //
        // EID for access
        //
        if (eidRequired) {
            WorkflowSubTask entry = session.getEntry("EidAccess");
            if (entry == null) {
                entry = new WorkflowSubTask("EidAccess");
                this.fillSignerDetails(entry, req, aConnection);
            }
            session.addEntry(entry);
        } else {
            WorkflowSubTask entry = session.getEntry("EidAccess");
            if (entry != null) {
                // The entry is archived rather than removed when eID is no longer required.
                entry.setArchived(true);
            }
        }
    }

    /**
     * The OTP access subtask exists once OTP is required or has already been provided: visible
     * only while required and read-only once provided. For example, not required but provided
     * gives a hidden, read-only entry.
     */
    private final void ensureOtpAccess(final RequestContext req, final Connection aConnection) throws SQLException, RestException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        final WorkflowActionDao actionDao = DaoFactory.getDao(WorkflowActionDao.class);
        final Long otptype = actionDao.getOtpTypeForAccess(this.portfolioStep.getWorkflowActionId(), aConnection);

        final boolean otpRequired = this.getCatService().isOtpRequired(this.portfolio, this.portfolioStep);
        final boolean otpProvided = (null != this.getCatService().getProvidedOtp(this.portfolio.getId(), this.portfolioStep.getId()));

        session.setBooleanSetting("OtpForAccessRequired", otpRequired);
        session.setBooleanSetting("OtpForAccessProvided", otpProvided);
        this.result.put("otptypeforaccess", otptype);

        //
        // OTP for access
        //
        if (otpRequired || otpProvided) {
            WorkflowSubTask entry = session.getEntry("OtpAccess");
            if (entry == null) {
                entry = new WorkflowSubTask("OtpAccess");
                this.fillSignerDetails(entry, req, aConnection);
            }
            // The task id carries the OTP type of the access, which the page also receives as
            // otptypeforaccess.
            entry.setTaskId(otptype);
            entry.setVisible(otpRequired);
            entry.setReadOnly(otpProvided);
            session.addEntry(entry);
        }
    }

    /**
     * Produces a JSON array with one object per access type id, each holding the id under
     * "AccessType" and a translated label followed by ": " and the localised access type name
     * under "Description".
     */
    private final String buildAutoCompleteSigners(final List<Long> accessOptions) {
        final List<Map<String, Object>> signers = new ArrayList<>(accessOptions.size());
        for (Long accessTypeId : accessOptions) {
            final Map<String, Object> signer = new HashMap<>();
            signer.put("AccessType", accessTypeId);
            signer.put("Description", this.translateWith("82010018") + ": " + WorkflowMessages.getAccessTypeName(accessTypeId.intValue(), this.getLanguageCode(), this.getOrgId3()));
            signers.add(signer);
        }
        return JsonWriter.toJson(signers, false);
    }

    /**
     * Adds the Delegate subtask when the session wants delegation and none exists yet, so it is
     * created only once per session.
     */
    private final void logHeaders() throws RestException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        final boolean delegateProperly = session.hasEntry("Delegate");
        if (session.getBooleanSetting("delegationDesired") && !delegateProperly) {
            final WorkflowSubTask delegateSubResult = new WorkflowSubTask("Delegate");
            session.addEntry(delegateSubResult);
        }
    }

    /**
     * Loads the workflow context lazily and caches it in the session, then exposes its support
     * details and, when a support info template exists, fills that template and keeps the text for
     * getEmptyHtml.
     */
    private final void putSupportContext(final RequestContext reqCtx, final Connection aConnection) throws SQLException, ServiceException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;
        WorkflowContext wflCtx = session.getWorkflowContext();
        // The database is queried only when the portfolio names a context and the session has none
        // yet; a context not found stays null and the support fields are set to null below.
        if (this.portfolio.getWorkflowContextId() != null && wflCtx == null) {
            final WorkflowContextDao wflCtxDao = DaoFactory.getDao(WorkflowContextDao.class);
            wflCtx = wflCtxDao.findById(this.portfolio.getWorkflowContextId(), this.getOrgId3(), aConnection);
            if (wflCtx != null) {
                session.setWorkflowContext(wflCtx);
            }
        }

        if (wflCtx != null) {
            this.result.put("contextname", wflCtx.getName());
            this.result.put("supportmanual", wflCtx.getSupportManual());
            this.result.put("supportwebsite", wflCtx.getSupportWebsite());

            if (StringUtil.isNotEmpty(wflCtx.getSupportInfoTemplate())) {
                this.result.put("customsupportinfo", Boolean.TRUE);
                String language = this.getLanguageCode();

                final StringBuilder result = new StringBuilder(wflCtx.getSupportInfoTemplate());

                final Map<String, String> substitutes = new HashMap<>();
                substitutes.put("{supportemail}", wflCtx.getSupportEmailAddress());
                substitutes.put("{supportwebsite}", wflCtx.getSupportWebsite());
                substitutes.put("{supportmanual}", wflCtx.getSupportManual());
                substitutes.put("{supportphonenumber}", wflCtx.getSupportPhoneNumber());
                // Missing support days or hours become empty strings, so their tokens vanish from
                // the text; a start hour of 8 is inserted as "8".
                if (wflCtx.getSupportStartDay() != null) {
                    substitutes.put("{supportstartday}", WorkflowMessages.getWeekdayName(wflCtx.getSupportStartDay(), language, wflCtx.getOrgId()));
                } else {
                    substitutes.put("{supportstartday}", "");
                }
                if (wflCtx.getSupportEndDay() != null) {
                    substitutes.put("{supportendday}", WorkflowMessages.getWeekdayName(wflCtx.getSupportEndDay(), language, wflCtx.getOrgId()));
                } else {
                    substitutes.put("{supportendday}", "");
                }

                if (wflCtx.getSupportStartHour() != null) {
                    substitutes.put("{supportstarthour}", wflCtx.getSupportStartHour().toString());
                } else {
                    substitutes.put("{supportstarthour}", "");
                }
                if (wflCtx.getSupportEndHour() != null) {
                    substitutes.put("{supportendhour}", wflCtx.getSupportEndHour().toString());
                } else {
                    substitutes.put("{supportendhour}", "");
                }
                // Token replacement runs on the builder in place, so result holds the filled text
                // afterwards.
                StringUtil.replaceTokens(result, substitutes);

                this.supportInfoMap.put("supportinfo", result.toString());
            }
        } else {
            this.result.put("contextname", null);
            this.result.put("supportmanual", null);
            this.result.put("supportwebsite", null);
        }
    }

    /**
     * Builds the Info subtask: the ref is the starter's stored name, else the name loaded for the
     * starter's user id, else "Server" when the portfolio has no starter id. The uri and mode
     * fields carry first and last name only for user id type 17.
     */
    private final WorkflowSubTask getChainValidator(final RequestContext req, final Connection aConnection) throws RestException, ServiceException, SQLException {
        String signername = null;
        IdProfile validationProfile = null;
        String stepdescription = null;
        if (this.isExternalContext()) {
            if (StringUtil.isNotEmpty(this.portfolio.getStartedByName())) {
                signername = this.portfolio.getStartedByName();
            } else if (!Objects.equals(this.portfolio.getStartedBy(), UserIdManager.NO_ID)) {
                // Loading the checked user id first means a starter that cannot be loaded fails
                // before the name lookup.
                UserId id = this.loadUserIdChecked(this.portfolio.getStartedBy(), req, aConnection);
                signername = this.loadSecSignIdName(this.portfolio.getStartedBy(), req, aConnection);
                if (id.getUserIdTypeId().intValue() == 17) {
                    validationProfile = this.loadIdProfile(signername, false, req, aConnection);
                }
            } else {
                signername = "Server";
            }

            stepdescription = this.portfolioStep.getDescription();
        }

        WorkflowSubTask redirectEntity = new WorkflowSubTask("Info");
        redirectEntity.setRef(signername);
        redirectEntity.setKind(stepdescription);
        if (validationProfile != null) {
            redirectEntity.setUri(validationProfile.getFirstName());
            redirectEntity.setMode(validationProfile.getLastName());
        }
        return redirectEntity;
    }

    /**
     * Builds the PermalinkSignUp subtask and puts the template note, permalink URL, phone
     * requirement and, when a permalink configuration exists, its group members as JSON into the
     * result.
     */
    private final WorkflowSubTask createPermalinkSubtask(final RequestContext reqCtx, final Connection aConnection) throws RestException, ServiceException, SQLException {
        Objects.requireNonNull(this.serverSession, "Session has to be non-null for permalink sign-up");
        // Despite the variable name, this is the template id held by the SignerStep session.
        final Long stepId = ((SignerStep) this.serverSession).getTemplateId();
        Objects.requireNonNull(stepId, "Permalink template ID was null");

        this.result.put("internal", false);

        final WorkflowTemplateMapper templateDao = DaoFactory.getDao(WorkflowTemplateMapper.class);

        final WorkflowTemplate template = templateDao.getById(stepId, aConnection);

        boolean needPhone = DaoFactory.getDao(WorkflowTemplateMapper.class).isPhoneNumberRequired(stepId, aConnection);

        this.result.put("templatenote", template.getNote());

        final String permalinkURL = DaoFactory.getDao(PermalinkConfDao.class).findPermalink(template.getPermalinkConfId(), aConnection);
        this.result.put("permalink", permalinkURL);
        this.result.put("needphonenumber", needPhone);

        if (template.getPermalinkConfId() != null) {
            // Null group members are replaced by an empty list, so the result then holds an empty
            // JSON array.
            List<?> configItems = Objects.requireNonNullElse(ServiceLocator.getInstance().getService(PermalinkService.class).getPermalinkWorkflow(template.getPermalinkConfId()).getGroup().getMembers(), Collections.<UserEntryTO>emptyList())
                .stream()
                .map(BaseTransferObject::toMap)
                .collect(Collectors.toList());
            this.result.put("permalinkconfitemlist", JsonWriter.serialize(configItems));
        }

        return new WorkflowSubTask("PermalinkSignUp");
    }

    /**
     * Adds the remaining workflow subtasks in order: Preview and Ident for remote action types,
     * Form, Upload, CheckDocument and Sign. Where a lookup finds nothing, the session is marked
     * instead, so later requests skip that query.
     */
    private final void addWorkflowSubtasks(Integer workflowActionTypeId, final List<WflActionOption> actionOptions, final SubtaskSource subtaskSource, final RequestContext reqCtx, final Connection aConnection) throws SQLException, RestException, ServiceException {
        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        // The remote decision starts from the action type itself; type 21 may still turn it on
        // below.
        boolean remote = WorkflActionTypeDao.isRemoteType(workflowActionTypeId);

        WorkflowSubTask checkTasks = session.getEntry("CheckDocument");

        // action type 21 counts as remote if any allowed remote action type is available
        if (workflowActionTypeId == 21 && session.getEntry("Ident") == null) {
            final Map<Integer, Object> remoteOptions = this.buildActionTypeMap(reqCtx, aConnection);

            Map<String, Object> details;
            boolean optionAllowed;
            boolean optionAvailable;
            for (int numValue: remoteOptions.keySet()) {
                if (!WorkflActionTypeDao.isRemoteType(numValue)) {
                    continue;
                }
                optionAllowed = this.workflowConf.isActionAllowed(numValue);
                details = MapUtils.getMap(remoteOptions, numValue);
                optionAvailable = this.getBooleanFromMap("available", details);

                // The first remote action type that is both allowed by configuration and marked
                // available is enough.
                if (optionAllowed && optionAvailable) {
                   remote  = true;
                   break;
                }
            }

        }

        final boolean allowedPostal = WorkflActionTypeDao.isPostalFinishAllowed(workflowActionTypeId, this.workflowConf);
        final boolean postalcapable = this.workflowConf.isPostalCapable();
        // Identification is skippable when either postal finishing is allowed for this action type
        // or the configuration is postal capable.
        final boolean skippable = allowedPostal || postalcapable;

        this.result.put("isremotewrkflactiontype", remote);
        this.result.put("identificationcanbeskipped", skippable );
        this.result.put("allowed_postalfinish", allowedPostal );
        if (remote) {
            if (!session.hasEntry("Preview")) {
                final WorkflowSubTask preview = new WorkflowSubTask("Preview");
                session.addEntry(preview);
            }

            // Ident
            if (!session.hasEntry("Ident")) {
                boolean ident = skippable;

                // The Ident entry is created only when the session already knows the signer's
                // display name and step; otherwise no entry is added and this check repeats on the
                // next request.
                boolean hastFullSigner = session.getDisplayName() != null && session.getStep() != null;
                if (hastFullSigner) {
                    List<?> serviceCertProviders = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProviders(true, this.getOrgId3());
                    Logger.debug("Available remote signature provider for external user: " + serviceCertProviders);
                    ident = ident | (CollectionUtils.isEmpty(serviceCertProviders) || CollectionUtils.size(serviceCertProviders) > 1);
                    List<?> serviceAccountProviders = DaoFactory.getDao(RemSigProvAccntDao.class).listExternalAccounts(session.getSignerEmail(), this.getOrgId3(), aConnection);
                    Logger.debug("Available remote signature provider accounts for external user: " + serviceAccountProviders);
                    ident = ident | (CollectionUtils.isEmpty(serviceAccountProviders) || CollectionUtils.size(serviceAccountProviders) > 1);

                    WorkflowSubTask identData = new WorkflowSubTask("Ident");
                    this.fillSignerDetails(identData, reqCtx, aConnection);
                    session.addEntry(identData);
                }
            }
        }

        final boolean formsEnabled = reqCtx.getSettings().isFormsEnabled();
        List<SignDocument> allDocumentForms = null;
        if (formsEnabled) {
            // Form lookups run once: either a Form entry exists or the session is marked after an
            // empty result.
            if (!session.isMarked("Form") && session.getEntry("Form") == null) {
                List<FormInstance> formInstances = null;
                boolean documentFormPresent = false;
                try {
                    formInstances = subtaskSource.getFormInstances();
                    if (!formInstances.isEmpty()) {
                        this.result.put("hasforminstance", Boolean.TRUE);
                    }

                    allDocumentForms = subtaskSource.getDocumentForms();
                    if (CollectionUtils.isNotEmpty(allDocumentForms)) {
                        documentFormPresent = allDocumentForms.stream().anyMatch(DocumentUtil::isInputForm);
                        if (allDocumentForms.stream().anyMatch(DocumentUtil::isDocumentForm)) {
                            this.result.put("hasdocumentform", Boolean.TRUE);
                        }
                    }
                } catch (SQLException | DatabaseException e1) {
                    throw new ServiceException("Error while fetching for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e1.getLocalizedMessage(), e1);
                }
                final boolean formInstancesPresent = !formInstances.isEmpty();
                // A Form subtask needs both form instances and at least one input form document;
                // otherwise the session is marked.
                if (formInstancesPresent && documentFormPresent) {
                    final WorkflowSubTask formSubTask = new WorkflowSubTask("Form");
                    // The code holds the form instance ids joined by commas, e.g. instances 4 and
                    // 9 give "4,9".
                    final String codeList = formInstances.stream().map(instance -> String.valueOf(instance.getId())).collect(Collectors.joining(","));
                    formSubTask.setCode(codeList);
                    formSubTask.setDeadline((Long) null);
                    // Both flags are true here, since this branch requires form instances and runs
                    // only when forms are enabled.
                    formSubTask.setSkippable(formInstancesPresent);
                    formSubTask.setMandatory(formsEnabled);
                    session.addEntry(formSubTask);
                } else {
                    session.mark("Form");
                }
            }
        }

        // UPLOAD
        if (session.getEntry("Upload") == null && !session.isMarked("Upload")) {
            try {
                if (subtaskSource.hasUploadRequests()) {
                    final WorkflowSubTask fileRequest = new WorkflowSubTask("Upload");
                    // For action type 22 the upload page is made active, and further down no Sign
                    // subtask is added for that type.
                    if (workflowActionTypeId == 22) {
                        fileRequest.setActive(Boolean.TRUE);
                    }
                    session.addEntry(fileRequest);
                } else {
                    session.mark("Upload");
                }
            } catch (SQLException e) {
                throw new RestException("Error while creating workflow subtask for upload documents for portfolio " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }
        }

        // CHECK
        List<EntryBatch> checkDocuments = null;
        if (checkTasks == null && !session.isMarked("CheckDocument")) {
            try {
                checkDocuments = subtaskSource.getCheckDocuments();
            } catch (SQLException | DatabaseException e) {
                throw new RestException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }

            if (CollectionUtils.isNotEmpty(checkDocuments)) {
                checkTasks = new WorkflowSubTask("CheckDocument");

                checkTasks.setIds(checkDocuments.stream().map(EntryBatch::getBatchId).collect(Collectors.toList()));
                // A new CheckDocument entry starts locked; the block below decides the lock from
                // the batches.
                checkTasks.setLocked(true);
                session.addEntry(checkTasks);
            } else {
                session.mark("CheckDocument");
            }
        }

        // Runs on every request that has a CheckDocument entry, re-fetching the batches when the
        // entry came from an earlier request so the lock follows the current data.
        if (checkTasks != null) {
            if (CollectionUtils.isEmpty(checkDocuments)) {
                try {
                    checkDocuments = subtaskSource.getCheckDocuments();
                } catch (SQLException | DatabaseException e) {
                    throw new RestException("Error while fetching all check document requests for workflowPortfolioId " + this.portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
                }
            }
            
            if(CollectionUtils.isNotEmpty(checkDocuments)) {
                // The entry stays locked while any batch has no entries, e.g. batches with 2 and 0
                // entries give locked, batches with 2 and 1 give unlocked.
                checkTasks.setLocked(checkDocuments.stream().anyMatch(batch -> batch.getEntries().isEmpty()));
            }
        }

        // sign step with sig approval
        if (CollectionUtils.isNotEmpty(actionOptions)) {
            // Only the first option's sign approval type is used; types 2 and 3 require OTP, types
            // 6 and 7 require eID for signing.
            final Long sigApprovalTypeId = actionOptions.get(0).getSigApprovalId();
            if (sigApprovalTypeId != null) {
                if (sigApprovalTypeId == 2 || sigApprovalTypeId == 3) {
                    session.setBooleanSetting("SigApprovalOtpRequired", Boolean.TRUE);
                } else if (sigApprovalTypeId == 6 || sigApprovalTypeId == 7) {
                    session.setBooleanSetting("SigApprovalEidRequired", Boolean.TRUE);
                }
            }
            final boolean eidForSigApprovalDone = subtaskSource.isEidDone();
            // The value stored under both keys is subtaskSource.isEidDone(), so it is true once
            // that check reports true.
            session.setBooleanSetting("eidForSigApprovalDone", eidForSigApprovalDone);
            this.result.put("eidforsigapprovaldone", eidForSigApprovalDone);
            this.result.put("sigappovaltype", sigApprovalTypeId);
        }

        // SIGN
        if (workflowActionTypeId != 22) {
            final WorkflowSubTask signTask = new WorkflowSubTask("Sign");
            if (checkTasks != null) {
                // The document forms are still null when the forms block did not run, so they are
                // fetched here.
                if (CollectionUtils.isEmpty(allDocumentForms)) {
                    allDocumentForms = subtaskSource.getDocumentForms();
                }
    
                List<Long> checkDocumentForms = checkTasks.getIds();
                // Sign gets every document form id that is not among the CheckDocument ids, e.g.
                // forms [1, 2, 3] with check ids [2] give [1, 3]; without a CheckDocument entry no
                // ids are set.
                signTask.setIds(allDocumentForms.stream().map(SignDocument::getId).filter(id -> !checkDocumentForms.contains(id)).collect(Collectors.toList()));
            }

            session.addEntry(signTask);
        }
    }

    /**
     * Returns true for a null step and for the five entry and access page names, false for any
     * other name; callers redirect to the OTP or eID page on false.
     */
    private static boolean writeRaw(final String step) {
        if (step == null) {
            return true;
        }
        return step.equals("PermalinkSignUp") || step.equals("Info") || step.equals("ExternSecret") || step.equals("OtpAccess") || step.equals("EidAccess");
    }

    /**
     * Without an external session a page counts as known only with the "V2_" prefix; with one,
     * only when it matches the session's secret. Null is never known.
     */
    private final boolean isKnownPage(final String page) {
        if (page == null) {
            return false;
        }

        if (this.serverSession == null || !(this.serverSession instanceof ExternalSignatureSession)) {
            return page.startsWith("V2_");
        }

        return ((ExternalSignatureSession) this.serverSession).matchesSecret(page);
    }

    /**
     * Returns the session token; a non-null token switches rendering to the collection templates
     * and URL parameters.
     */
    private final String getServerName() {
        return ((ExternalSignatureSession) this.serverSession).getToken();
    }

    /**
     * Fills the subtask with the contact details of the step signer.
     *
     * @param aSubtask the subtask
     * @throws RestException if the signer of the step cannot be determined
     */
    private final void fillSignerDetails(final WorkflowSubTask aSubtask, final RequestContext reqCtx, final Connection aConnection) throws RestException {
        // The signer is looked up once; any failure is reported as 403 with the user name and the
        // underlying message.
        if (this.stepSigner == null) {
            try {
                this.stepSigner = this.findStepSigner(this.portfolio, this.portfolioStep, false, reqCtx, aConnection);
            } catch (Exception e) {
                throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
            }
        }
        aSubtask.setHint(this.stepSigner.getEmailAddress());
        // The phone details are set only when a mobile number exists; the message shows "+" and
        // the calling code, then the number masked by StringUtil.mask.
        if (StringUtil.isNotEmpty(this.stepSigner.getMobilePhoneNr())) {
            PhoneNumberInfo info = AddressParser.parsePhoneNumber(this.stepSigner.getMobilePhoneNr());
            String message = "+" + info.getCallingCode() + " " + StringUtil.mask(info.getNumber(), 3, true, '*', 5);
            aSubtask.setMessage(message);
            aSubtask.setCount(info.getCallingCode());
            aSubtask.setText(info.getNumber());
        }

        aSubtask.setUrl(this.stepSigner.getSignerUrl());
        aSubtask.setLabel(this.stepSigner.getSignerLabel());
        aSubtask.setDescription(this.stepSigner.getSignerDescription());
    }

    /**
     * Renders only the error page templates, used directly and by getEmptyHtml when the URL
     * carries "Error".
     */
    @Override
    public StringBuilder getEmptyContent() {
        String[] filenames = this.getTemplates("Error").toArray(new String[0]);
        return this.renderPage(filenames);
    }

    /**
     * Renders the redirect page pointing to the given subtask; errormsgkey is inserted as a
     * placeholder and then translated together with the rest of the template.
     */
    private final StringBuilder buildRedirectPage(final WorkflowSubTask task, final String errormsgkey) {
        StringBuilder output = this.renderPage("signatureportal/signatureportal_signature_external_redirect.html");

        String url = SignatureUrls.buildUrl(this.getOrgId3(), ((ExternalSignatureSession) this.serverSession).getSecret(), task.getName());

        // With a session token the URL also carries cid, pid and sid, the latter two copied from
        // the request.
        if (this.getServerName() != null) {
            final UrlParams params = new UrlParams();
            params.put("cid", this.getServerName());
            params.put("pid", this.getRequestParam("pid"));
            params.put("sid", this.getRequestParam("sid"));
            url = SignatureUrls.buildUrlWithParams(this.getOrgId3(), ((ExternalSignatureSession) this.serverSession).getSecret(), params, task.getName(), null);
        }

        Map<String, Object> aMap = new HashMap<>();
        aMap.put("%redirecturl%", url);
        aMap.put("%errormsg%", errormsgkey);
        StringUtil.replacePlaceholders(output, aMap, false);

        output = this.translateTemplate(output);

        return output;
    }

    @Override
    public boolean isEmptyContentStandalone() {
        return true;
    }

    /**
     * Chooses the page: an empty parameter, "ExternSecret" or the secret itself selects the first
     * subtask of the session, any other value is used as the page name.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        if (this.hasParams("Error")) {
            return this.getEmptyContent();
        }

        final ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;

        final String paramName = this.getStringParam("SignaturePublic");
        String localPageName;
        if (StringUtil.isEmpty(paramName) || paramName.equals("ExternSecret") || this.isKnownPage(paramName)) {
            String entrypoint = session.getFirstEntry().getName();
            // Falls back to "Info" when the first entry has no name.
            if (entrypoint == null) {
                Logger.error("Did not find first subtask. Using 'Info' as default.");
                entrypoint = "Info";
            }

            localPageName = entrypoint;
        } else {
            localPageName = paramName; 
        }

        WorkflowSubTask redirectTask = session.getEntry(localPageName);

        if (redirectTask == null) {
            Logger.error("Did not find subtask for '" + localPageName + "'");
        } else {
            Logger.debug("Rendering subtask '" + redirectTask.getName() + "'");
        }

        // This local map is separate from this.result and starts with the fields of the chosen
        // subtask as placeholders; a missing subtask is only logged.
        Map<String, Object> result = MapUtils.toPlaceholders(ObjectUtils.toMap(redirectTask, false));
        result.put("%currentpage%", escapeHtml(localPageName));

        // Redirect to a locked, not archived subtask that comes before the requested one
        List<WorkflowSubTask> sortedEntries = session.getSortedEntries();
        boolean lockRedirect = false;
        WorkflowSubTask task = null;
        // Only entries sorted before the requested one are examined; the first locked,
        // non-archived one wins.
        for (WorkflowSubTask entry: sortedEntries) {
            if (entry.equals(redirectTask)) {
                break;
            }

            if (entry.getLocked() && !entry.getArchived()) {
                lockRedirect = true;
                task = entry;
                break;
            }
        }
        if (lockRedirect) {
            return this.buildRedirectPage(task, "80000884");
        }

        final List<String> filenames = this.getTemplates(localPageName);
        final StringBuilder output = this.renderPage(filenames.toArray(new String[0]));

        final WorkflowSubTaskList subtaskList = new WorkflowSubTaskList();
        subtaskList.addAll(sortedEntries);
        Map<String, Object> substitutes = new HashMap<>();
        // The subtask list and support info are filled first in the rendered output; the subtask
        // fields and settings follow in a second pass.
        substitutes.put("%subtasklist%", subtaskList.toJson());
        substitutes.put("%supportinfo%", this.supportInfoMap.get("supportinfo"));
        StringUtil.replacePlaceholders(output, substitutes, false);

        result.putAll(MapUtils.toPlaceholders(session.getBooleanSettings()));
        // True exactly when the secret is 24 characters long.
        result.put("%isPermaLink%", String.valueOf(this.serverSession.getSecretLength() == 24));
        result.put("%collectionid%", this.getServerName());
        // Request parameters are HTML-escaped before insertion, unlike the values from the session
        // settings.
        result.put("%collectionportfolioid%", escapeHtml(this.getRequestParam("pid")));
        result.put("%collectionstepid%", escapeHtml(this.getRequestParam("sid")));

        StringUtil.applyPlaceholders(output, result);
        return output;
    }

    /**
     * Escapes the five HTML special characters, e.g. "a<b" becomes "a&lt;b"; null stays null.
     */
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Builds the template list for a page: optional includes, the process list, then the page
     * template. Sign and CheckDocument use the collection template when a session token exists;
     * unknown names get the error page.
     */
    protected List<String> getTemplates(final String currentTemplateId) {
        List<String> templates = new ArrayList<>();

        if (!pageStepNames.contains(currentTemplateId)) {
            templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
        }
        templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");

        final String multisigntemplate;
        if (this.getServerName() != null) {
            multisigntemplate = "signatureportal/signatureportal_signature_collection.html";
        } else {
            multisigntemplate = "signatureportal/signatureportal_signature.html";
        }

        switch(currentTemplateId) {
            case "Info":
                templates.add("signatureportal/signatureportal_signature_external_info.html");
                break;
            case "Ident":
                templates.add("signatureportal/signatureportal_signature_external_ident.html");
                break;
            case "Form":
                templates.add("signatureportal/signatureportal_signature_external_form.html");
                break;
            case "Upload":
                templates.add("signatureportal/signatureportal_signature_external_upload.html");
                break;
            case "Sign":
                templates.add(multisigntemplate);
                ExternalSignatureSession session = (ExternalSignatureSession) this.serverSession;
                // OTP approval is tested before eID, so at most one pattern template is added.
                if (session.getBooleanSetting("SigApprovalOtpRequired")) {
                    templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
                } else if (session.getBooleanSetting("SigApprovalEidRequired")) {
                    templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
                }
                break;
            case "Done":
                // With a session token the Done page shows the signature status; otherwise the
                // progress page wins when progress checking was requested and the portfolio or
                // step is finished.
                if (this.getServerName() != null) {
                    templates.add("signatureportal/signatureportal_signaturestatus.html");
                } else {
                    ExternalSignatureSession externalSession = (ExternalSignatureSession) this.serverSession;
                    if (externalSession.getBooleanSetting("CheckPortfolioProgress") && (externalSession.getBooleanSetting("SigningPortfolioFinished") || externalSession.getBooleanSetting("SigningStepFinished"))) {
                        templates.add("signatureportal/signatureportal_signatureprocess_status.html");
                    } else {
                        // Delegated sessions and permalink workflows with a custom message show
                        // the external done page; all other cases show the signature status.
                        if (externalSession.getBooleanSetting("delegated") || externalSession.getBooleanSetting("CustomDoneMessage")) {
                            templates.add("signatureportal/signatureportal_signature_external_done.html");
                        } else {
                            templates.add("signatureportal/signatureportal_signaturestatus.html");
                        }
                    }
                }
                break;
            case "PermalinkSignUp":
                templates.add("signatureportal/signatureportal_signature_external_permalink.html");
                break;
            case "CheckDocument":
                templates.add(multisigntemplate);
                break;
            case "OtpAccess":
                templates.add("signatureportal/signatureportal_signature_external_otpaccess.html");
                break;
            case "EidAccess":
                templates.add("signatureportal/signatureportal_signature_external_eidaccess.html");
                break;
            case "Preview":
                templates.add("signatureportal/signatureportal_signature_external_preview.html");
                break;
            case "Delegate":
                templates.add("signatureportal/signatureportal_signature_external_delegate.html");
                break;
            case "AlternativeActions":
                templates.add("signatureportal/signatureportal_signature_alternative_action_options.html");
                break;
            case "AlternativeAccessOptions":
                templates.add("signatureportal/signatureportal_signature_alternative_access_options.html");
                break;
            case "Error":
            default:
                templates.add("signatureportal/signatureportal_signature_external_error.html");
                break;
        }

        return templates;
    }
}
