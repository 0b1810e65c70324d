/*
 * Validates, builds and stores the signers of workflow steps, both template steps and portfolio
 * steps, and reads, deletes and updates portfolio step signers. validateAndSaveSigner calls
 * buildSigner to turn a request map into a WorkflStepSigner. It then checks the signer against the
 * organisation's WorkflowConf and the step's access types and action options, deactivates a
 * replaced signer, registers external users, inserts the row and may collect the signer as a
 * contact of the modifier. buildSigner resolves the signer name and type, then the identity behind
 * it: an internal, contact directory or remote group, an external email address, or a SecSign ID
 * with Azure AD and LDAP fallbacks. Reads go through queryStepSigners or a session cache, and the
 * DAO work shares the injected Connection.
 */
package welroren.secsignerext;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static welroren.secsignerext.RestRequest.serverErrorWithCause;
import static welroren.secsignerext.StringUtil.isNullOrEmpty;
import static welroren.secsignerext.ValueUtil.isEmpty;
import static welroren.secsignerext.ValueUtil.isNotEmpty;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;
import welroren.workflow.bo.WorkflowTemplate;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowStepSignerService {

    /**
     * Session of the current request; it is passed to getPortfolio, buildSigner checks whether it
     * is an ExternalUserContext to search Azure AD, and getCachedStepSigners keys its session
     * cache by it.
     */
    @Injected
    private SessionContext authenticator;

    /**
     * Supplies the default external LDAP directory that buildSigner asks first when a username has
     * no SecSign ID.
     */
    @Injected
    private ExtLdapDirProvider ldapDirectoryService;

    /**
     * Source of the organisation's WorkflowConf, whose flags decide which signer kinds, OTP
     * channels, seal approvals and inform overrides are allowed.
     */
    @Injected
    private WorkflowConfigService workflowConfigService;

    /**
     * Tells buildSigner whether an LDAP directory has auto group mapping 14 or 3, which the
     * default directory needs before a username is looked up there.
     */
    @Injected
    private LdapUserService ldapUsageChecker;

    /**
     * Passed to the DAOs obtained from DaoFactory and to the group id lookup, so their reads and
     * writes in one call run on the same connection.
     */
    @Injected
    private Connection connection;

    /**
     * Looks up the SecSign ID for a username; a null result starts the Azure AD and LDAP search in
     * buildSigner.
     */
    @Injected
    private SecSignIdProvider secSignIdService;

    /**
     * Turns the modifier's user id into the user name used when the template or portfolio makes
     * the current user the signer.
     */
    @Injected
    private IdProfileStore userNameResolver;

    /**
     * Loads the workflow template of a template step, whose current-user-signer flag buildSigner
     * reads.
     */
    @Injected
    private WorkflowPortfolioService workflowStepService;

    /**
     * Loads the portfolio of a non-template step, whose creator-is-signer flag buildSigner reads.
     */
    @Injected
    private PortfolioLookup signerService;

    /**
     * Its secret-sign flag picks which workflow config key may allow the inform settings in
     * buildSigner, and its delete flag enables the search over all suitable LDAP connectors.
     */
    @Injected
    private SignFeatureFlags sessionInfo;

    /**
     * Creates the License row whose maximum external user count validateAndSaveSigner enforces.
     */
    @Injected
    private ResultSupplier systemConfig;

    /**
     * Receives the contact data of saved user and external signers so they are collected for the
     * modifier.
     */
    @Injected
    private ContactDirectoryService signerNotifier;

    /**
     * Resolves a contact directory group from the contactdirgroupid value of the signer map.
     */
    @Injected
    private ContactDirectoryGroupService contactDirGroupService;

    /**
     * Resolves an internal user group id by name; buildSigner tries it before contact directory
     * and remote groups.
     */
    @Injected
    private UserGroupService contactLookupService;

    /**
     * Finds a remote user group by name when neither an internal nor a contact directory group
     * matched.
     */
    @Injected
    private ExternalUserGroupFinder remoteUsergroupService;

    /**
     * Repository behind the cached and the queried portfolio step signer reads.
     */
    @Injected
    private WflPfStepSignerRepository stepSignerRepository;

    /**
     * Builds a signer from the given values, validates it against the workflow configuration and the access types of
     * the step and saves it for the given step.
     */
    public WorkflStepSigner validateAndSaveSigner(@NotNull Long organizationId, @Nullable final Long modifierUserId, final WorkflowStep currentStep, final Long wrkflPfId,
                                                  final Map<String, Object> signer, WorkflStepSigner signerToReplace, String origin) throws SQLException, ServiceException, RestException {

        // buildSigner gets no fallback map and isInApi true, so the inform settings go through the
        // API override checks; it also creates a WflPfStepSigner for non-template steps, which the
        // instanceof branch and the final insert rely on.
        WorkflStepSigner newSigner = buildSigner(organizationId, modifierUserId, currentStep, signer, null, true);
        WorkflowConf workflowConf = workflowConfigService.getConfig(organizationId);

        final boolean isExternalUser = SignerType2.isExternalSigner(newSigner);
        // A null flag counts as disabled, so external signers pass only when the option is
        // explicitly true; the same null-as-disabled rule applies to groups and placeholders
        // below.
        if ((workflowConf.getExternalSignersEnabled() == null || !workflowConf.getExternalSignersEnabled()) && isExternalUser) {
            // throw exception if the type is external and it is not allowed via config option
            throw new RestException("External users have been disabled as signer but '" + newSigner.getSignerName()
                    + "' is an external user with email address'" + newSigner.getEmailAddress() + "'.", 400);
        }

        // Either the GROUP type code or a user group id set by buildSigner is enough for a group
        // signer to be rejected here.
        if ((workflowConf.getUserGroupSignersEnabled() == null || !workflowConf.getUserGroupSignersEnabled())
                && (newSigner.getSignerTypeId().intValue() == SignerType.GROUP.getTypeCode()
                || newSigner.getUserGroupId() != null)) {
            // throw exception if the type is a group and it is not allowed via config option
            throw new RestException("Usergroups have been disabled as signer but '" + newSigner.getSignerName()
                    + "' is usergroup with ID '" + newSigner.getUserGroupId() + "'.");
        }

        if ((workflowConf.getPlaceholderSignersEnabled() == null || !workflowConf.getPlaceholderSignersEnabled())
                && SignerType2.isPlaceholderSigner(newSigner)) {
            // throw exception if the type is a placeholder user and it is not allowed via config option
            throw new RestException("Placeholder users have been disabled as signer but '" + newSigner + "' is a palceholder.");
        }

        if (isEmpty(workflowConf.getSubstitutesEnabled()) && isNotEmpty(newSigner.isSubstitute())) {
            throw new RestException("Signer substitutes have been disabled but '" + newSigner.getSignerName()
                    + "' is set a substitute.");
        }
        if (isEmpty(workflowConf.getDelegatesEnabled()) && isNotEmpty(newSigner.isDelegate())) {
            throw new RestException("Signer delegates have been disabled but '" + newSigner.getSignerName()
                    + "' is set a delegate.");
        }

        WorkflowActionDao workflowActionDao = DaoFactory.getDao(WorkflowActionDao.class);
        // Read once here; only the OTP checks for external primary signers use these ids.
        List<Long> accessTypes = workflowActionDao.getAccessTypeIds(currentStep.getWorkflowStepId(), connection);
        // Secondary signers and delegates skip both the OTP access checks and the seal approval
        // checks below.
        if (isEmpty(newSigner.isSecondarySigner()) && isEmpty(newSigner.isDelegate())) {
            // External users must be able to authenticate via the access types of the step
            if (isExternalUser) {
                // SMS OTP takes precedence: when it is required the mail OTP rule is not checked.
                // Any access type id other than 3 on the step fails, so ids [3] pass while [3, 2]
                // throw; an empty list passes since anyMatch finds nothing.
                if (isNotEmpty(workflowConf.isSmsOtpRequired())) {
                    if (accessTypes.stream().anyMatch(accessType -> accessType.intValue() != 3)) {
                        throw new RestException("The SMS OTP workflow step access is null for the external user '" + newSigner.getEmailAddress()
                                + "'. But it is required via config, that the external user must authenticate via SMS OTP.");
                    }
                } else if (isNotEmpty(workflowConf.isMailOtpRequired()) && accessTypes.stream()
                        .anyMatch(accessType -> accessType.intValue() != 2)) {
                    // Reached only when mail OTP is required, SMS OTP is not, and some access type
                    // id of the step differs from 2.
                    throw new RestException("The Mail OTP workflow step access is null for the external user '" + newSigner.getEmailAddress()
                            + "'. But it is required via config, that the external user must authenticate via Mail OTP.");
                }
            }

            // seal actions need the approval configured for sealing; a missing approvalId is rejected
            final List<WflActionOption> wflActionOptions = workflowActionDao.getActionOptions(currentStep.getWorkflowStepId(), connection);
            // An action option matters only when seal approval is required and its action type is
            // a seal type.
            for (WflActionOption wflActionOption : wflActionOptions) {
                Long action = wflActionOption.getWflActionTypeId();
                Long approvalId = wflActionOption.getSigApprovalId();
                if (workflowConf.isSealApprovalRequired() && WorkflActionTypeDao.isSealType(action.intValue())) {
                    // A missing approval id or the id 1 is rejected with 412 before the
                    // comparison, so the intValue call below never sees null.
                    if (approvalId == null || approvalId.equals(1L)) {
                        throw new RestException("Workflow signer must approve seal action with " + WorkflAccessTypeDao.typeToKey(workflowConf.getIntValue("sig_approval_for_seal")), 412);
                    }
                    // Otherwise the option's approval must equal the sig_approval_for_seal config
                    // value exactly; with config 5 and approval 4 this throws and names both keys.
                    if (approvalId.intValue() != workflowConf.getIntValue("sig_approval_for_seal")) {
                        throw new RestException("Workflow signer must approve seal action with " + WorkflAccessTypeDao.typeToKey(workflowConf.getIntValue("sig_approval_for_seal")) + " but " + WorkflAccessTypeDao.typeToKey(approvalId.intValue()) + " is configured.", 412);
                    }
                }
            }
        }

        // Portfolio signers are bound to the step and the portfolio and made active; template
        // signers only get the step id.
        if (newSigner instanceof WflPfStepSigner) {
            WflPfStepSigner portfolioStepSigner = (WflPfStepSigner) newSigner;
            portfolioStepSigner.setWorkflPfStepId(currentStep.getId());
            portfolioStepSigner.setPortfolioId(wrkflPfId);
            portfolioStepSigner.setActive(TRUE);
            if (isExternalUser) {
                // Only external portfolio signers get a random secret at this point.
                portfolioStepSigner.setSecret(ExternalSignatureSession.generateRandomSecret());
            }
			// When replacing, the new row records the old signer's id as replaced signer id and
			// the old row is deactivated before the new one is inserted; deleteStepSignersByStep
			// later removes such inactive rows.
			if (signerToReplace != null) {
				Long signerToReplaceId = signerToReplace.getId();
				portfolioStepSigner.setReplacedSignerId(signerToReplaceId);

                // The constraint holds the step id and the id of signerToReplace, so the update
                // sets only that signer row inactive. It runs before
                // the insert below, so the new signer is not affected by it.
                WflPfStepSigner constraintSigner4ReplacedSigner = new WflPfStepSigner();
                constraintSigner4ReplacedSigner.setWorkflPfStepId(currentStep.getId());
                constraintSigner4ReplacedSigner.setId(signerToReplaceId);

                // Data object for updateMatching; it carries only the FALSE active flag, while the
                // constraint object above selects the row.
                WflPfStepSigner data4ReplacedSigner = new WflPfStepSigner();
                data4ReplacedSigner.setActive(FALSE);

                try {
                    PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
                    stepSignerDao.updateMatching(data4ReplacedSigner, constraintSigner4ReplacedSigner, connection);
                } catch (DatabaseException | ServiceException | SQLException e) {
					// Any DAO or SQL failure here aborts the save before the new signer is
					// inserted.
					throw serverErrorWithCause("Cannot set workflow portfolio step signer inactive in step " + currentStep.getId(), e);
				}
			}
        } else {
            newSigner.setWorkflowStepId(currentStep.getId());
        }

        // Both OTP contact values come from the built signer; for external signers buildSigner set
        // the email address from the signer name.
        final String externalUserMailOtpAddress = newSigner.getEmailAddress();
        final String externalUserSmsOtpPhoneNumber = newSigner.getMobilePhoneNr();

        if (isExternalUser) {
            // An external signer without a mobile number fails when SMS OTP is required, and one
            // without an email address fails when mail OTP is required, both with status 400.
            if (workflowConf.isSmsOtpRequired() && isNullOrEmpty(externalUserSmsOtpPhoneNumber)) {
                throw new RestException("The mobile phone number for the external user '" + newSigner.getEmailAddress()
                        + "' is empty. But it is required via config, that the external user must authenticate via SMS OTP.", 400);
            }
            if (workflowConf.isMailOtpRequired() && isNullOrEmpty(externalUserMailOtpAddress)) {
                throw new RestException("The email address for the external user is empty. But it is required via " +
                        "config, that the external user must authenticate via email OTP.", 400);
            }
            if (!isNullOrEmpty(externalUserMailOtpAddress)) {
                if (!newSigner.isSubstitute() && newSigner.getEmailAddress() != null && !newSigner.getEmailAddress().equalsIgnoreCase(externalUserMailOtpAddress)) {
                    throw new RestException("The email address for mail OTP differs from the email address of the external user.", 400);
                }
            } else {
                if (newSigner.isDelegate() && newSigner.getSignerName() != null && !newSigner.getSignerName().equalsIgnoreCase(newSigner.getEmailAddress())) {
                    throw new RestException("The email address for mail OTP differs from the email address of the delegated external user.", 400);
                }
            }
        }

        // The external user is registered first and counted after; only a count above the maximum
        // fails, so with a maximum of 10 a count of 10 passes and 11 throws with status 500.
        if (isExternalUser) {
            boolean isSmsOtpDisabled = workflowConf.isSmsOtpDisabled();
            ExternalUserDao2 externalUserDao = DaoFactory.getDao(ExternalUserDao2.class);
            externalUserDao.registerExternalUser(newSigner.getSignerName(), newSigner.getMobilePhoneNr(), newSigner.getTitle(),
                    newSigner.getFirstName(), newSigner.getLastName(), newSigner.getCompanyName(), isSmsOtpDisabled,
                    organizationId, connection);

            License systemConfigRow = systemConfig.createResult();
            final long maxExternalUsers = systemConfigRow.getMaxExternalUsers();
            // A maximum of 0 or less turns the limit off.
            if(maxExternalUsers > 0) {
                long currentExternalUsers = externalUserDao.countExternalUsers(connection);
                if (currentExternalUsers > maxExternalUsers) {
                    throw new RestException("Cannot create workflow step signer for external user '" + newSigner.getSignerName()
                            + "'. Maximum number of allowed external users is exceeded.", 500);
                }
            }
        }

        try {
            // Template steps insert through WorkflStepSignerDao; any other step's signer is cast
            // to WflPfStepSigner, which buildSigner created for non-template steps.
            if (currentStep.isTemplateStep()) {
                WorkflStepSignerDao stepSignerDao = DaoFactory.getDao(WorkflStepSignerDao.class);
                stepSignerDao.insert(newSigner, connection);
            } else {
                WflPfStepSigner portfolioStepSigner = (WflPfStepSigner) newSigner;
                PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
                stepSignerDao.insert(portfolioStepSigner, connection);
            }

            // True for external signers and for USER signers with a resolved user id; group
            // signers and other types are never collected as contacts.
            if ((newSigner.getSignerTypeId().intValue() == SignerType.USER.getTypeCode() || newSigner.getSignerTypeId().intValue() == SignerType.EXTERNAL_SIGNER.getTypeCode())
                    && (newSigner.getSignerTypeId().intValue() != SignerType.USER.getTypeCode() || newSigner.getUserId() != null)) {

                // Contact collection needs a modifier; without a modifier user id the signer is
                // saved and returned without it.
                if (modifierUserId != null) {
                    ContactTO contactTo = new ContactTO();
                    contactTo.setSignerName(newSigner.getSignerName());
                    contactTo.setEmailAddress(newSigner.getEmailAddress());
                    contactTo.setTitle(newSigner.getTitle());
                    contactTo.setFirstName(newSigner.getFirstName());
                    contactTo.setLastName(newSigner.getLastName());
                    contactTo.setMobileNumber(newSigner.getMobilePhoneNr());
                    contactTo.setCompanyName(newSigner.getCompanyName());
                    contactTo.setDepartment(newSigner.getDepartment());
                    contactTo.setSalutation(newSigner.getSalutation());
                    contactTo.setPosition(newSigner.getPosition());
                    // A modifier with id 1 and a modifier who is the signer themselves are
                    // skipped; a RestException from collecting is only logged, so the saved signer
                    // is still returned.
                    if (!modifierUserId.equals(1L) && !modifierUserId.equals(newSigner.getUserId())) {
                        try {
                            signerNotifier.ensureContactCollected(contactTo, modifierUserId, organizationId, origin);
                        } catch (RestException e) {
                            Logger.logWarning(e.getMessage());
                        }
                    }
                }
            }
            return newSigner;
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot save the signer for workflow step", e);
        }

    }

    /**
     * Turns a request map into an unsaved WorkflStepSigner for the step and resolves who the
     * signer is. A template with current-user-signer or a portfolio with creator-is-signer makes
     * the modifier the signer, otherwise the map's name or signername is used. The type comes from
     * a signer pattern when wrkflsgnrpatternid is set, else from signer_type, and decides how the
     * name is resolved. fallbackInfo fills a missing phone number or email address, and isInApi
     * enables the config checks on the inform settings.
     */
    public WorkflStepSigner buildSigner(@NotNull Long organizationId, @Nullable Long modifierUserId, WorkflowStep step, Map<String, Object> signer, Map<String, Object> fallbackInfo, boolean isInApi) throws RestException, SQLException, ServiceException {
        // Stays true; it is only passed to findUserGroupId below.
        boolean selectAllowed = true;
        WorkflowConf workflowConf = workflowConfigService.getConfig(organizationId);
        String userName = null;
        if (step.isTemplateStep()) {
            WorkflowTemplate template = workflowStepService.getWorkflowTemplate(step.getTemplateId(), organizationId);
            if (isNotEmpty(template.isCurrentUserSigner())) {
                // the current user is the signer of this step
                userName = userNameResolver.getUserIdentifier(modifierUserId);
            }
        } else { // may be a portfoliostep
            // For non-template steps the step is cast to WorkflPfStep to find its portfolio.
            WorkflPortfolio workflowPf = signerService.getPortfolio(organizationId, ((WorkflPfStep) step).getWorkflPortfolioId(), authenticator);
            if (isNotEmpty(workflowPf.getCreatorIsSigner())) {
                // the current user is the signer of this step
                userName = userNameResolver.getUserIdentifier(modifierUserId);
            }

        }

		// A name is needed from either the map or the current user; the current user's name wins,
		// and the map name is used only when no current-user rule applied.
		if (MapUtils.getString(signer, new String[]{"name", "signername"}) == null && userName == null) {
			throw new RestException("No name is specified for signer " + signer + ".");
		}
		if (userName == null) {
			userName = MapUtils.getString(signer, new String[]{"name", "signername"});
		}

        // signer_type must be present even when a signer pattern later supplies the type.
        if (signer.get("signer_type") == null) {
            throw new RestException("No signer_type is specified for signer " + signer + ".");
        }
		WrkflSgnrPattern wrkflSgnrPattern = null;
		Long wrkflSgnrPatternId = MapUtils.getLong(signer, new String[]{"wrkflsgnrpatternid"});
		if (wrkflSgnrPatternId != null) {
			final WrkflSgnrPatternDao patternDao = DaoFactory.getDao(WrkflSgnrPatternDao.class);
			wrkflSgnrPattern = patternDao.findById(wrkflSgnrPatternId, connection);
		}

        // A found signer pattern overrides the signer_type value of the map.
        SignerType2 signerType = wrkflSgnrPattern != null ? new SignerType2(wrkflSgnrPattern) : new SignerType2(MapUtils.getString(signer, new String[]{"signer_type"}));

        WorkflStepSigner newSigner;
        // Template steps get a WorkflStepSigner, other steps a WflPfStepSigner already linked to
        // the portfolio; validateAndSaveSigner relies on this choice.
        if (step.isTemplateStep()) {
            newSigner = new WorkflStepSigner();
        } else {
            newSigner = new WflPfStepSigner();
            ((WflPfStepSigner) newSigner).setPortfolioId(((WorkflPfStep) step).getWorkflPortfolioId());
        }

        newSigner.setSignerName(userName);
        if (signer.get("signerid") != null) {
            newSigner.setId(MapUtils.getLong(signer, new String[]{"signerid"}));
        }

        // A procuration shortname takes precedence and is resolved within the organisation;
        // otherwise a procurationid is passed to exists together with the organisation.
        String procurationLabel = MapUtils.getString(signer, new String[]{"procuration"});
        if (!isNullOrEmpty(procurationLabel)) {
            final ProcurePatternDao procurationDao = DaoFactory.getDao(ProcurePatternDao.class);
            WflProcurePttrn procuration = procurationDao.findByShortnameAndOrg(procurationLabel, organizationId, connection);
            newSigner.setProcurationId(procuration.getId());
        } else if (signer.get("procurationid") != null) {
            Long procurationId = MapUtils.getLong(signer, new String[]{"procurationid"});
            final ProcurePatternDao procurationDao = DaoFactory.getDao(ProcurePatternDao.class);
            procurationDao.exists(procurationId, organizationId, connection);

            newSigner.setProcurationId(procurationId);
        }

        try {
            // Only the mail subject, sender, text and language are checked for illegal characters;
            // a failure becomes a 400.
            InputValidator.validateParams(signer, "mailsubject", "mailsender", "mailtext", "maillanguage");
        } catch (ValidationException e) {

            throw new RestException("Signer values contain illegal characters: " + e.getMessage(), 400, e);
        }
        newSigner.setSubstitute(MapUtils.getBoolean(signer, "issubstitute"));
        newSigner.setDelegate(MapUtils.getBoolean(signer, "isdelegate"));

        newSigner.setExternal(signerType.isExternal());

        newSigner.setSignerTypeId((long) signerType.getType());
        newSigner.setMailSender(MapUtils.getString(signer, new String[]{"mailsender"}));
        newSigner.setMailSubject(MapUtils.getString(signer, new String[]{"mailsubject"}));
        newSigner.setMailText(MapUtils.getString(signer, new String[]{"mailtext"}));
        // Without a label the procuration id is set again straight from procurationid.
        if (isNullOrEmpty(procurationLabel)) {
            newSigner.setProcurationId(MapUtils.getLong(signer, new String[]{"procurationid"}));
        }
        String signerMailLanguage = MapUtils.getString(signer, new String[]{"maillanguage"});
        // The language is only stored here when indexOfCode returns something other than 0.
        if (LanguageDao.indexOfCode(signerMailLanguage) != 0) {
            newSigner.setLanguage(signerMailLanguage);
        }

        // placeholder by signer type or by the placeholder flag on signer level
        newSigner.setPlaceholder(signerType.isPlaceholder() || MapUtils.getBoolean(signer, "isplaceholder"));

        Long signerPatternId = MapUtils.getLong(signer, new String[]{"wrkflsgnrpatternid"});
        if (signerPatternId != null) {
            newSigner.setPatternId(signerPatternId);
        }

        // When the map contains the originalState key, an inform setting the config does not allow
        // is dropped instead of rejected.
        boolean originalStateSyntaxUsed = signer.containsKey("originalState");

        Boolean signerSpecificInformSetting = MapUtils.getOptionalBoolean(signer, "signerspecificinformsetting");
        Boolean informSignerToSign = MapUtils.getOptionalBoolean(signer, "informsignertosign");
        // An explicit false for signerspecificinformsetting discards informsignertosign before any
        // check.
        if (signerSpecificInformSetting != null && !signerSpecificInformSetting) {
            informSignerToSign = null;
        }
        if (informSignerToSign != null) {
            // Only API calls are checked; without isInApi the value is stored as given. The
            // secret-sign flag selects the config key:
            // signature_portal_api_overrides_signer_mail_config when set,
            // workflow_starter_overrides_signer_mail_config otherwise.
            if (isInApi) {
                if (sessionInfo.isSecretSignAllowed()) {
                    if (!workflowConf.getBooleanValue("signature_portal_api_overrides_signer_mail_config")) {
                        if (!originalStateSyntaxUsed) {
                            throw new RestException("Cannot set value 'informsignertosign' in API session. " +
                                    "This must be allowed in the workflow config.", 412);
                        } else {
                            informSignerToSign = null;
                        }
                    }
                } else {
                    if (!workflowConf.getBooleanValue("workflow_starter_overrides_signer_mail_config")) {
                        if (!originalStateSyntaxUsed) {
                            throw new RestException("Cannot set value 'informsignertosign' by template " +
                                    "editor or workflow starter. This must be allowed in the workflow config.", 412);
                        } else {
                            informSignerToSign = null;
                        }
                    }
                }
            }
            newSigner.setInformSignerToSign(informSignerToSign);
        } else {
            newSigner.setInformSignerToSign((Boolean) null);
        }

        // informsigneratend follows the same rules as informsignertosign, but its rejections carry
        // no 412 status.
        Boolean informSignerAtEnd = MapUtils.getOptionalBoolean(signer, "informsigneratend");
        if (signerSpecificInformSetting != null && !signerSpecificInformSetting) {
            informSignerAtEnd = null;
        }
        if (informSignerAtEnd != null) {
            if (isInApi) {
                if (sessionInfo.isSecretSignAllowed()) {
                    if (!workflowConf.getBooleanValue("signature_portal_api_overrides_signer_mail_config")) {
                        if (!originalStateSyntaxUsed) {
                            throw new RestException("Cannot set value 'informsigneratend' in API session. " +
                                    "This must be allowed in the workflow config.");
                        } else {
                            informSignerAtEnd = null;
                        }
                    }
                } else {
                    if (!workflowConf.getBooleanValue("workflow_starter_overrides_signer_mail_config")) {
                        if (!originalStateSyntaxUsed) {
                            throw new RestException("Cannot set value 'informsigneratend' by template " +
                                    "editor or workflow starter. This must be allowed in the workflow config.");
                        } else {
                            informSignerAtEnd = null;
                        }
                    }
                }
            }
            newSigner.setInformSignerAtEnd(informSignerAtEnd);
        } else {
            newSigner.setInformSignerAtEnd((Boolean) null);
        }

        // Users and LDAP remote users are resolved through SecSign IDs below; group types and
        // external signers are handled here, and any other type gets no identity in this block.
        if (!signerType.isUser() && !signerType.isLdapRemoteUser()) {
            if (signerType.isGroup() || signerType.isLdapRemoteUserGroup()) {
                // Group lookup order: internal user group by name, then the contact directory
                // group from contactdirgroupid, then a remote group by name; only when all fail is
                // the request rejected.
                Long internalUserGroupID = contactLookupService.findUserGroupId(userName, selectAllowed, organizationId);
                if (internalUserGroupID == null) {
                    // if not found, check contact directory groups and remote user groups
                    Long externalDirGrp = MapUtils.getLong(signer, new String[]{"contactdirgroupid"});
                    ContactDirGroup contactDirGroup = null;
                    if (externalDirGrp != null) {
                        contactDirGroup = contactDirGroupService.getContactDirGroup(externalDirGrp);
                    }

                    // A contact directory group signer may carry a preferred contactemailaddress,
                    // stored only when not empty.
                    if (contactDirGroup != null) {
                        newSigner.setContactDirGroupId(contactDirGroup.getId());

                        String preferredEmailAddress = MapUtils.getString(signer, new String[]{"contactemailaddress"});
                        if (!isNullOrEmpty(preferredEmailAddress)) {
                            newSigner.setContactEmailAddress(preferredEmailAddress);
                        }
                    } else {
                        DirectoryGroup directoryGroup = remoteUsergroupService.findExternalUserGroup(organizationId, userName);
                        if (directoryGroup == null) {
                            throw new RestException("Did not find a remote usergroup for usergroup name '" + userName + '\'');
                        } else {
                            // Remote groups store the name plus a generic group id looked up
                            // through the connection.
                            newSigner.setRemoteUserGroupName(userName);
                            newSigner.setGenericUserGroupId(directoryGroup.lookupId(connection));
                        }
                    }
                } else {
                    newSigner.setUserGroupId(internalUserGroupID);

                    String preferredEmailAddress = MapUtils.getString(signer, new String[]{"contactemailaddress"});

                    if (!isNullOrEmpty(preferredEmailAddress)) {
                        newSigner.setContactEmailAddress(preferredEmailAddress);
                    }
                }
            } else if (signerType.isExternal()) {
                // For external signers the name is the email address; the dnscheck_email_address
                // option adds an MX check to the validation.
                newSigner.setEmailAddress(userName);
                boolean checkEmailMx = TRUE.equals(workflowConf.getBooleanValue("dnscheck_email_address"));
                if (!AuthService.isValidEmailAddress(userName, checkEmailMx, true)) {
                    throw new RestException("The given email address '" + userName + "' for the external signer is not a valid email address.");
                }
            }
        } else {
            // A SecSign ID gives the user id directly; without one the name is searched in Azure
            // AD and then LDAP.
            SecSignID secSignId = secSignIdService.getSecSignIdForUsername(userName, organizationId, false);
            if (secSignId == null) {
                Logger.logSevere("No SecSign ID found with username '" + userName + "'. Check external systems connected to the SecSign ID Server.");
                boolean userFound = false;
                // Azure AD is only searched when the session is an ExternalUserContext whose
                // identity provider enables Graph API; a search error aborts with a RestException.
                if (!(authenticator instanceof ExternalUserContext)) {
                    Logger.logSevere("No identity broker session. Cannot check Azure AD whether username '" + userName + "' exists.");
                } else {
                    Logger.logSevere("Search for user '" + userName + "' in Azure AD since the current user has logged " +
                            "in via Azure.");
                    ExternalUserContext identityBrokerSession = (ExternalUserContext) authenticator;
                    OidcIdentityProv identityProvider = identityBrokerSession.getIdentityProvider();
                    if (identityProvider.isGraphApiEnabled()) {
                        GraphApiClient loginHandler = identityBrokerSession.getLoginHandler();
                        String[] userEmails;
                        try {
                            userEmails = loginHandler.searchUserEmails(userName);
                        } catch (ServiceException | ParseException e) {
                            throw new RestException("Cannot search for user with name '" + userName + '\'', e);
                        }
                        // A null or empty email array counts as not found.
                        if (userEmails == null || userEmails.length < 1) {
                            Logger.logSevere("Found no user for '" + userName + "' in Azure AD.");
                        } else {
                            userFound = true;
                        }
                    }
                }
                // LDAP is tried only when Azure AD did not find the user.
                if (!userFound) {
                    ExtLdapDirMetadata extLdapDao = DaoFactory.getDao(ExtLdapDirMetadata.class);
                    ExtLdapDir defaultLdap = ldapDirectoryService.getExtLdapDir();

                    // With a default LDAP directory only its connector is asked, and only if it
                    // has auto group mapping 14 or 3; otherwise just a log entry is written.
                    if (defaultLdap != null) {
                        SecSignLdapConnector connector = extLdapDao.findConnector(defaultLdap.getId(), organizationId, true,
                                connection);
                        if (!ldapUsageChecker.hasAutoGroupMapping(connector.getExtLdapDirId(), 14) &&
                                !ldapUsageChecker.hasAutoGroupMapping(connector.getExtLdapDirId(), 3)) {
                            Logger.logSevere("Cannot check username in Active Directory/LDAP " + connector.getLdapServerUrl() +
                                    " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or " +
                                    "'signature portal search'.");
                        } else if (connector.userExists(userName)) {
                            userFound = true;
                        } else {
                            Logger.logSevere("Found no user for '" + userName + "' in Active Directory/LDAP " +
                                    connector.getLdapServerUrl() + ".");
                        }
                    } else if (sessionInfo.isDeleteAllowed()) {
                        int[] usecaseTypes = {
                                14,
                                3
                        };
                        Set<SecSignLdapConnector> ldapConnectors = extLdapDao.getConnectors(usecaseTypes, organizationId, connection);
                        if (!CollectionUtils.isNotEmpty(ldapConnectors)) {
                            Logger.logSevere("No external LDAP directory found. Cannot check LDAP directory whether "
                                    + "username '" + userName + "' exists.");
                        } else {
                            for (SecSignLdapConnector connector : ldapConnectors) {
                                if (connector.userExists(userName)) {
                                    userFound = true;
                                    break;
                                } else {
                                    Logger.logSevere("Found no user for '" + userName + "' in Active Directory/LDAP " +
                                            connector.getLdapServerUrl() + '.');
                                }
                            }
                        }
                    }
                }

                // A user found only in Azure AD or LDAP is stored by lowercased external username,
                // without a user id.
                if (!userFound) {
                    throw new RestException("Did not find a SecSign ID nor a remote user for user name '" + userName + '\'');
                } else {
                    newSigner.setExternalUsername(userName.toLowerCase());
                }
            } else {
                newSigner.setUserId(secSignId.getUserIdId());
            }
        }

        // The keys mobilephonenr, phonenumber and authphonenumber are handed to the parser; a null
        // result clears the number.
        PhoneNumberInfo phoneInfo = AddressParser.parsePhoneNumber(signer, Arrays.asList(new String[]{"mobilephonenr", "phonenumber", "authphonenumber"}));
        if (phoneInfo != null) {
            newSigner.setMobilePhoneNr(phoneInfo.getNumber());
        } else {
            newSigner.setMobilePhoneNr(null);
        }

        // External signers keep the email address taken from their name; others take it from
        // emailaddress, authmail or mail.
        if (!signerType.isExternal()) {
            newSigner.setEmailAddress(MapUtils.getString(signer, new String[]{"emailaddress", "authmail", "mail"}));
        }

        // fallbackInfo only fills values that are still null or empty, using the same keys as the
        // signer map.
        if (fallbackInfo != null) {
            if (StringUtil.isNullOrEmpty(newSigner.getMobilePhoneNr())) {
                PhoneNumberInfo fallbackPhoneInfo = AddressParser.parsePhoneNumber(fallbackInfo, Arrays.asList(new String[]{"mobilephonenr", "phonenumber", "authphonenumber"}));
                if (fallbackPhoneInfo != null) {
                    newSigner.setMobilePhoneNr(fallbackPhoneInfo.getNumber());
                } else {
                    newSigner.setMobilePhoneNr(null);
                }
            }
            if (StringUtil.isNullOrEmpty(newSigner.getEmailAddress())) {
                newSigner.setEmailAddress(MapUtils.getString(fallbackInfo, new String[]{"emailaddress", "authmail", "mail"}));
            }
        }

        // Values set above can still be changed by fillSignerFromMap, whose return value is the
        // result.
        return WorkflStepSignerDao.fillSignerFromMap(signer, newSigner);
    }

    /**
     * Returns the active signers of a portfolio step, cached per session under the key
     * (workflowID, stepID); the repository is asked by getOrCompute for a key without entry, and a
     * DaoException becomes an unchecked RuntimeException.
     */
    @NotNull
    public List<WflPfStepSigner> getCachedStepSigners(@NotNull final Long stepID, @NotNull final Long workflowID) {
        Objects.requireNonNull(stepID, "Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio step id is null.");
        Objects.requireNonNull(workflowID, "Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio id is null.");
        return CacheManager.getInstance()
                .getOrCreateSessionCacheFor(WorkflowStepSignerService.class, authenticator, LongPairKey.class, SignerListHolder.class)
                .getOrCompute(LongPairKey.of(workflowID, stepID), () -> {
                    try {
                        return SignerListHolder.wrap(stepSignerRepository.getActiveWorkflowPortfolioStepSignerForPortfolioId(stepID, workflowID));
                    } catch (DaoException e) {
                        throw new RuntimeException("Could not load the active workflow portfolio step signers: " + e.getMessage(), e);
                    }
                });
    }

    /**
     * Active signers of unprocessed steps.
     */
    public List<WflPfStepSigner> getStepSigners(Long currentStepId) throws RestException {
        return queryStepSigners(currentStepId, false, true);
    }

    /**
     * Signers of unprocessed steps, active or not.
     */
    public List<WflPfStepSigner> getAllStepSigners(Long currentStepId) throws RestException {
        return queryStepSigners(currentStepId, false, null);
    }

    /**
     * Signers of processed steps, active or not.
     */
    public List<WflPfStepSigner> getProcessedStepSigners(Long currentStepId) throws RestException {
        return queryStepSigners(currentStepId, true, null);
    }

    /**
     * Loads the portfolio step signers of the processed or unprocessed steps for the given id, ordered by workflow
     * index. If active is set, only signers with this active flag are returned.
     */
    @NotNull
    private final List<WflPfStepSigner> queryStepSigners(Long currentStepId, boolean includeProcessedSigners, Boolean active) throws RestException {
        final WorkflPfStep workflowStepPattern = new WorkflPfStep();
        workflowStepPattern.setId(1L);

        final WorkflPfStep workflowStep = new WorkflPfStep();
        // The given id is matched against the steps' portfolio id, so it selects the steps of one
        // portfolio.
        workflowStep.setWorkflPortfolioId(currentStepId);
        // processed is matched exactly, so processed and unprocessed steps never mix, and skipped
        // steps are left out.
        workflowStep.setProcessed(includeProcessedSigners);
        workflowStep.setSkipped(FALSE);
        workflowStep.addSubquery(workflowStepPattern);
        workflowStep.setTableName("WorkflPfStep");
        workflowStep.setOrderBy("workflowIndex ASC");

        final WflPfStepSigner signerPattern = new WflPfStepSigner();

        // A null active leaves the flag unset, so both active and inactive signers match.
        if (active != null) {
            signerPattern.setActive(active);
        }

        try {
            // Links the signers to the step query through workflPfStepId with condition code 12.
            signerPattern.addCondition("workflPfStepId", 12, workflowStep);
        } catch (DatabaseException e) {
            throw new RestException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }
        try {
            return stepSignerRepository.findMatching(signerPattern);
        } catch (DaoException e) {
            throw new RestException("Cannot load workflow portfolio step signer of processed or unprocessed steps in workflow.", e);
        }
    }

    /**
     * Deletes the signers of the portfolio step that a signer saved in their place replaced: the
     * step's inactive signers other than placeholders (validateAndSaveSigner sets the replaced signer
     * inactive when it saves a signer in place of one). Placeholders stay, so that the step can be
     * set again.
     */
    public void deleteStepSignersByStep(@NotNull final Long portfolioId, @NotNull final Long stepId, @NotNull final Long organizationId) throws RestException {
        Objects.requireNonNull(portfolioId, "Cannot delete workflow portfolio step signers. Portfolio id is null.");
        Objects.requireNonNull(stepId, "Cannot delete workflow portfolio step signers. Step id is null.");
        try {
            final WorkflPortfolio portfolio = DaoFactory.getDao(PortfolioMapper.class).getPortfolio(portfolioId, connection);
            // A missing portfolio and a portfolio of another organisation give the same 404.
            if (portfolio == null || !organizationId.equals(portfolio.getOrgId())) {
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found in organisation with ID '" + organizationId + "'.", 404);
            }
            final PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
            final WflPfStepSigner pattern = new WflPfStepSigner();
            pattern.setPortfolioId(portfolioId);
            pattern.setWorkflPfStepId(stepId);
            pattern.setActive(FALSE);
            // The inactive rows of this portfolio and step are loaded first, then deleted one at a
            // time by id.
            for (final WflPfStepSigner signer : stepSignerDao.findMatching(pattern, connection)) {
                // Placeholder rows survive even when inactive.
                if (SignerType2.isPlaceholderSigner(signer)) {
                    continue;
                }
                final WflPfStepSigner byId = new WflPfStepSigner();
                byId.setId(signer.getId());
                stepSignerDao.deleteMatching(byId, connection);
            }
        } catch (ServiceException | SQLException e) {
            throw new RestException("Cannot delete the replaced signers of workflow portfolio step " + stepId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the secret of one portfolio step signer selected by id; any row count other than 1
     * is reported as an error, such as 0 when no signer has that id.
     */
    public void updateExternalSecret(@NotNull String newExternalSecret, @NotNull Long workflowPortfolioStepSignerId) throws RestException {
        Objects.requireNonNull(newExternalSecret, "Cannot update the external secret for workflow portfolio step signer. The external secret is null.");
        Objects.requireNonNull(workflowPortfolioStepSignerId, "Cannot update the external secret for workflow portfolio step signer. The workflow step signer id is null.");

        final WflPfStepSigner signer = new WflPfStepSigner();
        signer.setSecret(newExternalSecret);
        final WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setId(workflowPortfolioStepSignerId);

        final long updatedRows;
        try {
            final PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
            updatedRows = stepSignerDao.updateMatching(signer, signerPattern, connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new RestException("Cannot update signer with ID '" + workflowPortfolioStepSignerId + " to migrate to information less secret: " + e.getMessage(), e);
        }
        if (updatedRows != 1) {
            throw new RestException("Updated " + updatedRows + " entries in database with signer ID '" +
                    workflowPortfolioStepSignerId + " to migrate to information less secret. Must be exactly 1!");
        }
    }
}
