/*
 * Serves document type prompts per organisation: reading, listing, creating, updating and deleting
 * them through the repository, and sending a prompt text to the organisation's first configured
 * language model. Each public method runs the AI server licence check near its start, and all but
 * the lookup by class type also require a named right before their main call. Most calls scope by
 * the session's org ID, while the list and class-type lookups take the org ID as a parameter. The
 * single and list reads fill each prompt's category from the org's document class types, and
 * repository DaoExceptions are rethrown as RestExceptions.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PromptRoleType;
import welroren.workflow.bo.DocClassType;
import welroren.workflow.bo.DocTypePrompt;

@ServiceComponent(
    type = ApplicationType.SIGNATURE_PORTAL,
    scope = ServiceScope.REQUEST,
    async = false
)
public class DocTypePromptService {

    /**
     * Source of the current org ID, user name and user ID, used for tenant scoping and in error
     * messages.
     */
    @Injected
    private SessionContext session;

    @Injected
    private DocTypePromptRepository docTypePromptDao;

    @Injected
    private DocClassTypeService docClassTypeService;

    @Injected
    private LlmProviderService llmProviderService;

    @Injected
    private LlmService aiService;

    @Injected
    private DataPermissionChecker permissionChecker;

    /**
     * Used here only for verifyAiServerLicence, called with an org ID before the right check in
     * each public method.
     */
    @Injected
    private WorkflowConfigService tenantContext;

    /**
     * Looks up the prompt by ID together with the session's org ID, then sets its category through
     * attachCategories using a one-element list.
     */
    public DocTypePrompt getPrompt(@NotNull Long promptId) throws RestException {
        Objects.requireNonNull(promptId, "Cannot get document type prompts by docTypePromptId. DocTypePromptId is null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails")) {
            throw new RestException("User " + session.getUserName() + " is not allowed to get custom document type prompt details", 403);
        }
        try {
            DocTypePrompt prompt = docTypePromptDao.findPromptById(promptId, session.getOrgId());
            attachCategories(Collections.singletonList(prompt));
            return prompt;
        } catch (DaoException daoException) {
            throw new RestException(
                "Error while fetching documentTypePrompt with ID: " + promptId, 500, daoException);
        }
    }

    /**
     * Returns the prompts the repository holds for orgId, sorted by class type ID and then
     * category, with categories filled from the class types of the session's org.
     */
    public List<DocTypePrompt> getPrompts(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
        this.tenantContext.verifyAiServerLicence(orgId);
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList")) {
            throw new RestException("User " + session.getUserName() + " is not allowed to get the custom document type prompt list", 403);
        }
        try {
            // Copied into a new ArrayList so the in-place sort never touches the list the
            // repository returned, whatever its mutability.
            List<DocTypePrompt> prompts = new ArrayList<>(docTypePromptDao.findPromptsByOrgId(orgId));
            // Comparator.comparing throws NullPointerException when either key is null on a
            // compared prompt; e.g. class IDs 2, 1, 1 with categories B, C, A sort to (1,A),
            // (1,C), (2,B).
            prompts.sort(Comparator.comparing(DocTypePrompt::getDocClassTypeId).thenComparing(DocTypePrompt::getCategory));
            attachCategories(prompts);
            return prompts;
        } catch (DaoException daoException) {
            throw new RestException(
                "Error while fetching all documentTypePrompts for organisation with ID: " + orgId, 500, daoException);
        }
    }

    /**
     * Builds a map from class type ID to type name for the session's org and sets each prompt's
     * category from it, so map {5→"Invoice"} gives a prompt with class ID 5 "Invoice" and one with
     * 7 a null category. Collectors.toMap throws IllegalStateException on duplicate IDs and
     * NullPointerException on a null type name.
     */
    private final void attachCategories(List<DocTypePrompt> prompts) throws RestException {
        Map<Long, String> categories = docClassTypeService.getDocClassTypesByOrg(session.getOrgId()).stream()
            .collect(Collectors.toMap(DocClassType::getId, DocClassType::getTypeName));
        prompts.forEach(prompt -> prompt.setCategory(categories.get(prompt.getDocClassTypeId())));
    }

    /**
     * Runs only the licence check, with no right check, and does not fill categories.
     */
    public List<DocTypePrompt> getPromptsByDocClassType(@NotNull Long docClassTypeId, @NotNull Long orgId, boolean isActiveOnly)
        throws RestException {
        Objects.requireNonNull(docClassTypeId, "Cannot get document type prompts by ID. DocClassTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
        this.tenantContext.verifyAiServerLicence(orgId);
        try {
            List<DocTypePrompt> prompts = this.docTypePromptDao.findPromptsByClassTypeAndOrg(docClassTypeId, orgId);
            // Without isActiveOnly the repository list is returned as is; with it a new list keeps
            // just the prompts whose active flag is true.
            return !isActiveOnly ? prompts : prompts.stream().filter(DocTypePrompt::getActive).collect(Collectors.toList());
        } catch (DaoException daoException) {
            throw new RestException(
                "Error while fetching all documentTypePrompts for docClassType with ID: " + docClassTypeId + " and organisation with ID: " + orgId,
                500, daoException);
        }
    }

    /**
     * Requires a non-empty category and rule, then saves the prompt under the session's org.
     */
    public void createPrompt(@NotNull DocTypePrompt docTypePrompt) throws RestException {
        Objects.requireNonNull(docTypePrompt, "The docTypePrompt must not be null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt")) {
            throw new RestException("User " + session.getUserName() + " is not allowed to create custom document type prompts", 403);
        }
        // These validation errors carry no explicit status code, unlike the 403 and 500 errors
        // elsewhere in this class.
        if (TextUtil.isNullOrEmpty(docTypePrompt.getCategory())) {
            throw new RestException("Error during creation of prompt for document type: A category for the document type prompt must be specified");
        }
        if (TextUtil.isNullOrEmpty(docTypePrompt.getRule())) {
            throw new RestException("Error during creation of prompt for document type: A rule for the document type prompt must be specified");
        }
        // Overwrites any orgId the caller set, so a new prompt always belongs to the session's
        // org.
        docTypePrompt.setOrgId(session.getOrgId());
        try {
            this.docTypePromptDao.save(docTypePrompt);
        } catch (DaoException daoException) {
            throw new RestException(
                "Error during creation of prompt for document type: " + daoException.getMessage(), daoException);
        }
    }

    /**
     * Passes the ID, the update object and the session's org ID straight to the repository; unlike
     * createPrompt, no fields are validated here.
     */
    public void updatePrompt(@NotNull Long docTypePromptId, @NotNull DocTypePrompt updates)
        throws RestException {

        Objects.requireNonNull(docTypePromptId, "Cannot update document type prompts. DocTypePromptId is null.");
        Objects.requireNonNull(updates, "Cannot update document type prompts. UpdatedValues are null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt")) {
            throw new RestException("User " + session.getUserName() + " is not allowed to update custom document type prompts", 403);
        }
        try {
            this.docTypePromptDao.updatePrompt(docTypePromptId, updates, session.getOrgId());
        } catch (DaoException daoException) {
            throw new RestException(
                "Error during creation of prompt for document type: " + daoException.getMessage(), daoException);
        }
    }

    /**
     * Rejects a null or empty ID collection before the licence and right checks, then deletes by
     * IDs within the session's org in one repository call.
     */
    public void deletePrompts(@NotNull Collection<Long> promptIds) throws RestException {
        if (CollectionUtils.isEmpty(promptIds)) {
            throw new RestException("The provided document prompt IDs is null or empty.");
        }
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt")) {
            throw new RestException("User " + session.getUserName() + " is not allowed to delete custom document type prompts", 403);
        }
        try {
            this.docTypePromptDao.deletePromptsByIds(promptIds, session.getOrgId());
        } catch (DaoException daoException) {
            throw new RestException("Error while deleting all documentTypePrompts for docClassType.", 500, daoException);
        }
    }

    /**
     * Sends promptMessage, wrapped by PromptBuilder, as a single SYSTEM chat message using the
     * first LLM config found for the session's org, and returns the reply content.
     */
    public String askLlm(@NotNull String promptMessage) throws RestException {
        if (TextUtil.isNullOrEmpty(promptMessage)) {
            throw new RestException("The provided promptMessage is null or empty.");
        }
        Long tenant = session.getOrgId();
        Long user = session.getUserId();
        this.tenantContext.verifyAiServerLicence(tenant);
        // Either the create or the update right suffices; only a user with neither is refused, and
        // the message names the user ID rather than the user name.
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt") &&
            !this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt")) {
            throw new RestException("User " + user + " is not allowed to update custom document type prompts", 403);
        }
        PromptBuilder promtBuilder = new PromptBuilder(promptMessage);
        ChatMessage chatMsg = new ChatMessage(PromptRoleType.Role.SYSTEM, promtBuilder.toString());
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(chatMsg);
        ChatCompletionPrompt promptConfig = new ChatCompletionPrompt(user, messages, 1.0);
        try {
            List<LlmConfig> configs = this.llmProviderService.getAll(tenant);
            // An org with no LLM config gets a 400 error before any call to the model.
            if (CollectionUtils.isEmpty(configs)) {
                throw new RestException("No llmProvider could be found for orgId: " + tenant, 400);
            }
            // Only the first config in the order getAll returns is used; any others are ignored.
            LlmConfig config = configs.get(0);
            return this.aiService.generateChat(tenant, user, config.getProviderConfig(), promptConfig, Collections.emptyList(),
                Collections.emptyList()).getContent();
        } catch (ServiceException exception) {
            throw new RestException("Error during communication with LLM", 500, exception);
        }
    }
}
