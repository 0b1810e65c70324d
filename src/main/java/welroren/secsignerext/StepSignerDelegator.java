/*
 * Hands a workflow step's signing over to a fallback signer. The portfolio's state is checked
 * first. Then the fallback signer's contact data are validated against the step's access,
 * signature-approval and seal rules and the workflow configuration. A cleaned signer map with the
 * delegate flag is saved in place of one of the step's current signers. Afterwards the step access
 * or signature approval records may be updated, a history entry is written, and the new and
 * replaced signers are mailed.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

@ServiceComponent(
        type = ApplicationType.SIGNATURE_PORTAL,
        scope = ServiceScope.REQUEST,
        async = false
)
public class StepSignerDelegator {

    @Injected
    private WorkflowConfigService confService;

    @Injected
    private Connection connection;

    @Injected
    private WorkflowStepSignerService signerService;

    @Injected
    private HistoryRecorder notificationService;

    @Injected
    private SessionContext settingsService;

    @Injected
    private SameSignerValidator accessService;

    @Injected
    private PortfolioStatusValidator permissionChecker;

    @Injected
    private StepSignerSaver sigApprovalUpdater;

    @Injected
    private PortfolioManagerSaver accessUpdater;

    @Injected
    private WorkflowPortfolioStepService stepSignerRepository;

    @Injected
    private WorkflowMailNotifier workflowNotifier;

    public static final int[] DELEGATION_STATES = new int[]{6, 7}; // states in which user can be delegated

    public StepSignerDelegator() {
    }

    public void delegateUser(Long activeUserId, Long fallbackUserId, WorkflPortfolio portfolio, WorkflPfStep step, ContactRoleTO fallbackSigner, String language) throws ServiceException, RestException, SQLException {
        // The contact is first turned into a signer map, and no comment or IP address is recorded
        // on this path.
        this.delegateUserDetails(activeUserId, fallbackUserId, portfolio, step, toSignerMap(fallbackSigner), language, (String)null, (InetAddress)null);
    }

    public void delegateUserDetails(Long activeUserId, Long fallbackUserId, WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> fallbackSigner, String language, @Nullable String userComment, @Nullable InetAddress userIpAddress) throws ServiceException, RestException, SQLException {
        // The state check runs before signer validation, so a portfolio outside the delegation
        // states fails first.
        this.permissionChecker.checkAllowedStates(portfolio, DELEGATION_STATES, (int[])null);
        this.validateSignerUpdate(activeUserId, step, fallbackSigner);
        // Only these keys are copied. The auth phone fields are stored under the mobilephonenr
        // names, the email is taken from emailaddress, authmail or mail, and isdelegate marks the
        // entry as a delegate.
        Map<String, Object> cleanSigner = new HashMap();
        cleanSigner.put("signer_type", fallbackSigner.get("signer_type"));
        cleanSigner.put("name", fallbackSigner.get("name"));
        cleanSigner.put("emailaddress", getEmailAddress(fallbackSigner));
        cleanSigner.put("title", fallbackSigner.get("title"));
        cleanSigner.put("firstname", fallbackSigner.get("firstname"));
        cleanSigner.put("lastname", fallbackSigner.get("lastname"));
        cleanSigner.put("mobilephonenr", fallbackSigner.get("authphonenumber"));
        cleanSigner.put("mobilephonenrcountrycode", fallbackSigner.get("authphonenumbercountrycode"));
        cleanSigner.put("mobilephonenrtrailing", fallbackSigner.get("authphonenumbertrailing"));
        cleanSigner.put("isdelegate", Boolean.TRUE);
        // The group ID is added only when present, so the saved map has no such key rather than a
        // null value.
        Long entryGroupId = MapUtils.getLong(fallbackSigner, new String[]{"contactdirgroupid"});
        if (entryGroupId != null) {
            cleanSigner.put("contactdirgroupid", entryGroupId);
        }

        List<WflPfStepSigner> signers = stepSignerRepository.getSignersForStep(step, portfolio.getId());
        if (signers.isEmpty()) {
            // A step without signers has no one to replace and fails with status 500.
            throw new RestException("Cannot delegate user for wiorkflow step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'. The workflow step does not have any signer.", 500);
        } else {
            WorkflStepSigner existingStepSigner = null;
            Iterator iterator = signers.iterator();

            // the last signer passing both checks is replaced, otherwise the first signer
            while(iterator.hasNext()) {
                WorkflStepSigner candidate = (WorkflStepSigner)iterator.next();
                // For signers A (not a delegate), B (delegate, not replaced) and C (delegate,
                // replaced), B is chosen; if only A and C existed, A would be chosen.
                if (ObjectUtils.isTrue(candidate.isDelegate()) && ObjectUtils.isFalse(candidate.getIsReplaced())) {
                    existingStepSigner = candidate;
                }
            }

            if (existingStepSigner == null) {
                existingStepSigner = (WorkflStepSigner)signers.get(0);
            }

            // The save receives the cleaned map and the signer being replaced. Only after the save
            // does the same-signer check run for the step and the active user.
            WorkflStepSigner updatedSigner = this.signerService.validateAndSaveSigner(activeUserId, fallbackUserId, step, portfolio.getId(), cleanSigner, existingStepSigner, language);
            this.accessService.validateSameSignerForStep(portfolio.getId(), step.getId(), activeUserId);
            if (updatedSigner instanceof WflPfStepSigner) {
                // Step access update takes precedence: when both settings are enabled only
                // accessUpdater saves. Neither runs unless the new signer is a WflPfStepSigner.
                WorkflowConf userSettings = this.confService.getConfig(activeUserId);
                if (userSettings.isStepAccessUpdateEnabled()) {
                    this.accessUpdater.saveStepSigner((WflPfStepSigner)updatedSigner, portfolio.getId());
                } else if (userSettings.isSigApprovalUpdateEnabled()) {
                    this.sigApprovalUpdater.saveStepSigner((WflPfStepSigner)updatedSigner, portfolio.getId());
                }
            }

            // The holder pairs the replaced signer with its fallback, for both the history entry
            // and the mail to the replaced signer.
            StepSignerPairHolder signerHolder = new StepSignerPairHolder();
            signerHolder.setStepSigner((WflPfStepSigner)existingStepSigner);
            signerHolder.setFallbackStepSigner((WflPfStepSigner)updatedSigner);
            WorkflowTask delegateTask = WorkflowTask.create(26);
            this.notificationService.recordHistory(portfolio, step, signerHolder, delegateTask, (String)null, userComment, userIpAddress);
            List recipients = new ArrayList();
            // In an ordered portfolio, mails go out only when the delegated step is the current
            // step; in an unordered one they always do. The new signer gets a plain message, and
            // the replaced signer gets one built with the signer pair.
            if (portfolio.isOrdered()) {
                if (portfolio.getCurrentStepId().equals(step.getId())) {
                    recipients.add(new PlainSignerStep(updatedSigner, portfolio));
                    recipients.add(new EmailSignerStep(existingStepSigner, portfolio, signerHolder));
                }
            } else {
                recipients.add(new PlainSignerStep(updatedSigner, portfolio));
                recipients.add(new EmailSignerStep(existingStepSigner, portfolio, signerHolder));
            }

            this.workflowNotifier.sendSignerInformations(recipients);
        }
    }

    /**
     * An empty signer map skips every check. The rules run in order and the first failure wins.
     * First, an external signer without email fails when the configuration requires email OTP.
     * Next, only when no phone number is found, an access or approval type of 3 fails, as does an
     * external signer when SMS OTP is required. The seal rule comes last.
     */
    public void validateSignerUpdate(Long userId, WorkflowStep workflowStep, Map<String, Object> signer) throws RestException, SQLException, ServiceException {
        if (!CollectionUtils.isEmptyMap(signer)) {
            String name = MapUtils.getString(signer, new String[]{"name"});
            WorkflowConf userSettings = this.confService.getConfig(userId);
            SignerType2 signerType = new SignerType2(MapUtils.getString(signer, new String[]{"signer_type"}));
            WorkflowActionDao workflowActionDao = DaoFactory.getDao(WorkflowActionDao.class);
            // Both types are read by the step's workflow step ID. A null value never triggers the
            // phone checks below.
            Long stepAccess = workflowActionDao.getStepAccessType(workflowStep.getWorkflowStepId(), this.connection);
            Long sigApproval = workflowActionDao.getSigApprovalType(workflowStep.getWorkflowStepId(), this.connection);
            String signerEmail = getEmailAddress(signer);
            String signerPhone = getMobileNumber(signer);
            if (StringUtil.isNullOrEmpty(signerEmail) && signerType.isExternal() && userSettings.isEmailOtpForAccess()) {
                throw new RestException("Cannot update step access or sig approval for '" + name + "' as email OTP is required for access by workflow config but no email address is provided for external signer.", 400);
            }

            if (StringUtil.isNullOrEmpty(signerPhone)) {
                if (stepAccess != null && stepAccess == 3) {
                    throw new RestException("Cannot update step access for '" + name + "' as SMS OTP is required for access but no telephone number is provided.", 400);
                }

                if (sigApproval != null && sigApproval == 3) {
                    throw new RestException("Cannot update sig approval for '" + name + "' as SMS OTP is required for signature approval but no telephone number is provided.", 400);
                }

                if (signerType.isExternal() && userSettings.isSmsOtpForAccess()) {
                    throw new RestException("Cannot update step access or sig approval for '" + name + "' as SMS OTP is required for access by workflow config but no telephone number is provided.", 400);
                }
            }

            // The action type comes from the step repository when the session has caching enabled,
            // and otherwise from the action DAO by workflow step ID.
            Long sealApproval = this.settingsService.isCacheEnabled() ? this.stepSignerRepository.getNextStepId(workflowStep.getWorkflowActionId()) : DaoFactory.getDao(WorkflowActionDao.class).findActionTypeId(workflowStep.getWorkflowStepId(), this.connection);
            // With the seal rule enforced on a seal action, the step's approval type must equal
            // sig_approval_for_seal. If that setting is 2, an approval type of 1, or none at all,
            // fails with status 412.
            if (userSettings.isSealApprovalEnforced() && WorkflActionTypeDao.isSealType(sealApproval.intValue()) && (sigApproval == null || sigApproval.intValue() != userSettings.getIntValue("sig_approval_for_seal"))) {
                throw new RestException("Workflow signer must approve seal action with " + WorkflAccessTypeDao.typeToKey(userSettings.getIntValue("sig_approval_for_seal")) + " but " + (sigApproval == null ? null : WorkflAccessTypeDao.typeToKey(sigApproval.intValue())) + " is configured.", 412);
            }
        }

    }

    @Nullable
    static String getEmailAddress(Map<String, Object> signer) {
        // Keys are tried in the order emailaddress, authmail, mail.
        return MapUtils.getFirstString(signer, new String[]{"emailaddress", "authmail", "mail"});
    }

    @Nullable
    static String getMobileNumber(Map<String, Object> signer) {
        // Returns null when the parser finds no number under these three keys.
        PhoneNumberInfo number = AddressParser.parsePhoneNumber(signer, Arrays.asList("mobilephonenr", "phonenumber", "authphonenumber"));
        return number == null ? null : number.getNumber();
    }

    @NotNull
    public static Map<String, Object> toSignerMap(@NotNull ContactRoleTO contact) {
        Map<String, Object> signer = new HashMap();
        if (contact.getUserId() != null) {
            signer.put("signer_type", "user");
            signer.put("name", contact.getUserName());
        } else {
            signer.put("signer_type", "external");
            signer.put("name", contact.getEmail());
            signer.put("authphonenumbercountrycode", contact.getPhoneCountryCode());
            signer.put("authphonenumbertrailing", contact.getPhoneTrailing());
        }

        signer.put("emailaddress", contact.getEmail());
        signer.put("authphonenumber", contact.getMobile());
        signer.put("firstname", contact.getFirstName());
        signer.put("lastname", contact.getLastName());
        signer.put("title", contact.getTitle());
        return signer;
    }
}
