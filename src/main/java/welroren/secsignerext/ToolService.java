package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;
import welroren.bo.Org;

/**
 * Service that is responsible for everything related to LLM tools.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ToolService {

    @Injected
    private LlmToolRepository llmToolRepository;

    @Injected
    private ChatbotRepository chatbotRepository;

    @Injected
    private ChatbotToolRepository chatbotToolRepository;

    @Injected
    private Connection connection;

    /**
     * Gets the Tool with the specified id.
     * @param llmToolId id of the tool that should be loaded
     * @return tool with the specified id, {@code null} if no tool with that id exists
     * @throws ServiceException Exception thrown while trying to access the data layer
     */
    @Nullable
    public LlmToolTransferObject getById(@NotNull Long llmToolId) throws ServiceException {
        Objects.requireNonNull(llmToolId, "ToolService.getById: llmToolId must not be null");
        final LlmTool tool;
        try {
            tool = llmToolRepository.findById(llmToolId);
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not get LlmTool with id " + llmToolId, exc);
        }
        // An unknown id yields null rather than an exception. Only data layer failures become a
        // ServiceException.
        if (tool == null) return null;
        LlmToolTransferObject transferObject = BaseTransferObject.copyFromBusinessObject(tool, new LlmToolTransferObject());
        // The description is stored as bytes. It is decoded as UTF-8 here, matching the UTF-8
        // encoding used when default tools are built for the database.
        transferObject.setDescription(new String(tool.getToolDescription(), StandardCharsets.UTF_8));
        return transferObject;
    }

    /**
     * Gets a list of all tools in the specified organization.
     * @param orgId id of the organization whose tools should be loaded
     * @return list of all tools in the specified organization
     * @throws ServiceException Exception thrown while trying to access the data layer
     */
    @NotNull
    public List<LlmTool> getByOrgId(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.getByOrgId: orgId must not be null");
        try {
            return llmToolRepository.getToolsByOrg(orgId);
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not get all LlmTools of orgId " + orgId, exc);
        }
    }

    /**
     * Get the list of tools and their definition for the specified Chatbot id.
     * @param chatbotId ID of the Chatbot whose tools should be loaded
     * @return list of all tools (and their definition) that are configured for the specified chatbot
     * @throws ServiceException Error while trying to get tools from the database
     */
    @NotNull
    public List<ToolDefinition> getToolsForChatbot(@NotNull Long chatbotId) throws ServiceException {
        Objects.requireNonNull(chatbotId, "ToolService.getToolsForChatbot: chatbotId must not be null");
        List<LlmTool> toolList;
        try {
            toolList = llmToolRepository.getActiveToolsForChatbot(chatbotId);
        } catch (DaoException exc) {
            throw new ServiceException("Error while trying to get LlmTools for chatbot " + chatbotId, exc);
        }
        List<ToolDefinition> result = new ArrayList<>();
        // Each stored tool is mapped to its in-code definition by name. One stored tool without a
        // matching definition makes the whole call fail, so no partial list is ever returned.
        for (LlmTool tool : toolList) {
            result.add(ToolService.getAdapterForTool(tool));
        }
        return result;
    }

    /**
     * Configures all of the default tools for the LLM of all organizations. This means that every default tool is
     * available in the organization. Additionally, every chatbot will contain every tool.
     * @throws ServiceException Exception thrown while trying to access the data layer
     */
    public void checkDefaultToolsForAllOrgs() throws ServiceException {
        List<Org> organizations;
        try {
            // Orgs are visited in id order.
            organizations = DaoFactory.getDao(OrgDao.class).findAllOrderById(connection);
        }
        catch (SQLException exc) {
            throw new ServiceException("Could not update default LLM tools", exc);
        }
        // check tools in every org
        for (Org org : organizations) {
            // A ServiceException for one org stops the loop, so orgs after it stay unchecked until
            // the next run.
            this.checkAllDefaultToolsOnDatabase(org.getId());
        }
    }

    /**
     * Check all default LLM tools on the database. If any are missing, re-add them into the database.
     * @param orgId ID of the organization whose tools should be checked
     * @throws ServiceException Error while trying to access the data layer
     */
    public void checkAllDefaultToolsOnDatabase(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.checkAllDefaultToolsOnDatabase: orgId must not be null");

        Set<Long> chatbotIds;
        try {
            // Chatbot ids are collected into a set, so each chatbot appears once. An org without
            // chatbots gives an empty set, and its tools are then created without chatbot links.
            List<Chatbot> chatbotList = chatbotRepository.getChatbotsByOrg(orgId);
            chatbotIds = chatbotList.stream().map(Chatbot::getChatbotId).collect(Collectors.toSet());
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not check all default tools on database because getting Chatbots failed", exc);
        }

        List<ChatbotTool> chatbotTools;
        try {
            // All ChatbotTool rows are read once, before any tool is created or deleted. Tools
            // created in this run get their links from createDefaultTool, so the snapshot only has
            // to cover tools that already existed.
            chatbotTools = chatbotToolRepository.findAll();
        } catch (DaoException exc) {
            throw new ServiceException("Could not check all default tools on database because getting ChatbotTools failed", exc);
        }

        // Only name, org id and description are set on these objects; no id is set here.
        List<LlmTool> defaultTools = getDefaultTools()
                .stream()
                .map(defaultTool -> {
                    LlmTool llmTool = new LlmTool();
                    llmTool.setName(defaultTool.getName());
                    llmTool.setOrgId(orgId);
                    llmTool.setToolDescription(defaultTool.getDescription().getBytes(StandardCharsets.UTF_8));

                    return llmTool;
                })
                .collect(Collectors.toList());

        // first, delete old tool definitions that are no longer available as default tools.
        deleteRemovedDefaultTools(defaultTools);

        // then, try to find all the new default tools in the database. If they are not present, re-create them.
        for (LlmTool defaultTool : defaultTools) {
            // Each tool is looked up by org id and name before anything is written, so running
            // this check twice does not create a second copy of a tool.
            this.createOrUpdateDefaultToolInDatabase(orgId, defaultTool, chatbotIds, chatbotTools);
        }
    }

    /**
     * Deletes all tools on the database that are no longer available as default tools, i. e. that were deleted
     * from the java code.
     * @param defaultTools All currently configured (as java classes) default tools
     * @throws ServiceException Error while trying to delete tools from the database
     */
    private final void deleteRemovedDefaultTools(@NotNull Collection<LlmTool> defaultTools) throws ServiceException {
        Objects.requireNonNull(defaultTools, "ToolService.deleteRemovedDefaultTools: defaultTools must not be null");

        // Only names are compared. A stored tool whose name is still a default is kept, whatever
        // its org or description.
        Set<String> defaultToolNames = defaultTools.stream().map(LlmTool::getName).collect(Collectors.toSet());

        List<LlmTool> toolsOnDatabase;
        try {
            // findAll reads tools of every org, not only the one being checked. The default names
            // are the same for every org, so a name dropped from getDefaultTools is removed
            // everywhere in one pass.
            toolsOnDatabase = this.llmToolRepository.findAll();
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not get default LLM tools from database", exc);
        }

        for (LlmTool tool : toolsOnDatabase) {
            if (!defaultToolNames.contains(tool.getName())) {
                // tool is no longer available as default tool -> delete it from chatbots and the database
                try {
                    // ChatbotTool rows are removed before the tool itself so that no link is left
                    // pointing at a deleted tool id.
                    this.chatbotToolRepository.deleteTool(tool.getId());
                }
                catch (DaoException exc) {
                    throw new ServiceException("Error while trying to delete ChatbotTool for llmToolId " + tool.getId(), exc);
                }
                try {
                    this.llmToolRepository.deleteTool(tool.getId());
                }
                catch (DaoException exc) {
                    throw new ServiceException("Error while trying to delete default LLM tool", exc);
                }
            }
        }
    }

    /**
     * Helper method to create or update a default tool in the database.
     * @param orgId orgid of the organization for which the tool is created
     * @param defaultTool the tool that will be created to the database
     * @param chatbotIds list of IDs of chatbots for which to create this tool
     * @param chatbotTools all chatbot tools that are currently in the database
     * @throws ServiceException if anything goes wrong
     */
    private final void createOrUpdateDefaultToolInDatabase(@NotNull Long orgId,
                                                           @NotNull LlmTool defaultTool,
                                                           @NotNull Set<Long> chatbotIds,
                                                           @NotNull List<ChatbotTool> chatbotTools) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.createOrUpdateDefaultToolInDatabase: orgId must not be null");
        Objects.requireNonNull(defaultTool, "ToolService.createOrUpdateDefaultToolInDatabase: defaultTool must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.createOrUpdateDefaultToolInDatabase: chatbotIds must not be null");

        // Only org id and name are set on the search object, so the description plays no part in
        // the lookup.
        LlmTool searchTool = new LlmTool();
        searchTool.setOrgId(orgId);
        searchTool.setName(defaultTool.getName());

        final LlmTool toolInDatabase;
        try {
            toolInDatabase = llmToolRepository.findFirstMatching(searchTool);
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not check default tool with name " + defaultTool.getName(), exc);
        }

        if (toolInDatabase == null) {
            // tool has not yet been created
            this.createDefaultTool(defaultTool, chatbotIds);
        }
        else {
            // tool already exists but may have been updated
            this.updateDefaultTool(defaultTool, toolInDatabase);
            // An existing tool may lack links to chatbots created since the last check. Those
            // links are added here, and links that already exist are left as they are.
            this.addChatbotToolsIfMissing(toolInDatabase.getId(), chatbotIds, chatbotTools);
        }
    }

    /**
     * Helper method to create the default tool in the database. Also creates ChatbotTools to enable the tool in all
     * chatbots in the org.
     * @param defaultTool Definition of the default tool that will be stored
     * @param chatbotIds List of IDs of Chatbots for which the tool should be enabled
     * @throws ServiceException Error while creating the tool in the database
     */
    private final void createDefaultTool(@NotNull LlmTool defaultTool, @NotNull Set<Long> chatbotIds) throws ServiceException {
        Objects.requireNonNull(defaultTool, "ToolService.createDefaultTool: defaultTool must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.createDefaultTool: chatbotIds must not be null");

        // no tool with this name, create it
        try {
            // save must come first, because createToolForChatbots below reads defaultTool.getId(),
            // which this method never sets itself.
            this.llmToolRepository.save(defaultTool);
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not create default tool with name " + defaultTool.getName(), exc);
        }
        try {
            chatbotToolRepository.createToolForChatbots(defaultTool.getId(), chatbotIds);
        }
        catch (DaoException exc) {
            throw new ServiceException("Could not create ChatbotTool for tool " + defaultTool.getName(), exc);
        }
    }

    /**
     * Helper method to update the default tool description.
     * @param defaultTool the tool definition that was specified in java code
     * @param toolInDatabase the tool that is stored in the database
     * @throws ServiceException Exception thrown while trying to access the data layer
     */
    private final void updateDefaultTool(@NotNull LlmTool defaultTool, @NotNull LlmTool toolInDatabase) throws ServiceException {
        Objects.requireNonNull(defaultTool, "ToolService.updateDefaultTool: defaultTool must not be null");
        Objects.requireNonNull(toolInDatabase, "ToolService.updateDefaultTool: toolInDatabase must not be null");

        // Arrays.equals compares byte content. A reference comparison would report every tool as
        // changed, because the default description is freshly encoded on each run.
        if (!Arrays.equals(defaultTool.getToolDescription(), toolInDatabase.getToolDescription())) {
            // tool has been changed, update it
            try {
                this.llmToolRepository.updateToolDescription(defaultTool.getName(), defaultTool.getToolDescription());
            }
            catch (DaoException exc) {
                throw new ServiceException("Error while trying to update tool with name " + defaultTool.getName(), exc);
            }
        }
    }

    /**
     * Add ChatbotTool for the LlmTool to the specified chatbots. Does not create multiple ChatbotTools for the same
     * chatbot & tool pair.
     * @param llmToolId ID of the LlmTool for which to create ChatbotTools
     * @param chatbotIds list of IDs of chatbots to which the existing ChatbotTool list should be checked and enhanced
     * @param chatbotTools list of all chatbot tools that exist in the database
     * @throws ServiceException Exception thrown while trying to access the data layer
     */
    private final void addChatbotToolsIfMissing(@NotNull Long llmToolId, @NotNull Set<Long> chatbotIds,
                                                List<ChatbotTool> chatbotTools) throws ServiceException {
        Objects.requireNonNull(llmToolId, "ToolService.addChatbotToolsIfMissing: llmToolId must not be null");
        Objects.requireNonNull(chatbotIds, "ToolService.addChatbotToolsIfMissing: chatbotIds must not be null");

        // Only links for this tool count; links of other tools in the snapshot are filtered out.
        Set<Long> chatbotWithToolIds = chatbotTools.stream()
                .filter(tool -> tool.getLlmToolId().equals(llmToolId))
                .map(ChatbotTool::getChatbotId)
                .collect(Collectors.toSet());
        // Example: chatbots {1, 2, 3} with existing links for 1 and 3 give {2}. When every chatbot
        // is already linked, the set is empty.
        Set<Long> missingChatbots = chatbotIds.stream().filter(id -> !chatbotWithToolIds.contains(id)).collect(Collectors.toSet());

        try {
            chatbotToolRepository.createToolForChatbots(llmToolId, missingChatbots);
        }
        catch (DaoException exc) {
            throw new ServiceException("Error while trying to add missing tools to chatbots", exc);
        }
    }

    /**
     * Helper method to get a list of adapters (tool definitions) for the default tools that are defined
     * on the server.
     * @return list of default LLM tools
     */
    @NotNull
    private static List<ToolDefinition> getDefaultTools() {
        // This list defines the default tools. Removing an entry makes the next check delete that
        // tool and its chatbot links from the database, and a new entry is created in every
        // checked org. Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList(
                new DigitalSignatureTool(),
                new WorkflowListProvider(),
                new SignaturePortalManualTool(),
                new SealingTool(),
                new InvoiceProcessingTool()
        );
    }

    /**
     * Helper method to find the Adapter that corresponds to the tool that was retrieved from the database.
     * If the tool stored in the database is code for which no adapter is available (e. g. outdated code), throws
     * a ServiceException. Else, returns the adapter for further processing.
     * @param tool the LlmTool that was retrieved from the database
     * @return The ToolAdapter for the specified database tool
     * @throws ServiceException Exception thrown if there is no matching adapter for this database tool
     */
    @NotNull
    static ToolDefinition getAdapterForTool(LlmTool tool) throws ServiceException {
        // Matching ignores case and takes the first hit, so two definitions whose names differ
        // only in case would shadow each other.
        return getDefaultTools()
                .stream()
                .filter(adapter -> adapter.getName().equalsIgnoreCase(tool.getName()))
                .findFirst()
                .orElseThrow(() ->
                        new ServiceException("Got LlmTool with name " + tool.getName() + " but found no matching LlmToolAdapter"));
    }

    /**
     * Deletes all tools of an org when the organization is deleted. Deletes the associated ChatbotTool objects first.
     * @param orgId ID of the organization whose tools are deleted
     * @return number of LlmTool objects that were deleted in the organization
     * @throws ServiceException Exception thrown while accessing the repositories in the data layer
     */
    public long deleteToolsForOrg(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ToolService.deleteToolsForOrg: orgId must not be null");

        LlmTool filterTool = new LlmTool();
        filterTool.setOrgId(orgId);

        List<LlmTool> tools;
        try {
            tools = llmToolRepository.findMatching(filterTool);
        }
        catch (DaoException exc) {
            throw new ServiceException("Error while trying to get Tools of org to delete", exc);
        }

        try {
            // ChatbotTool rows go first, as in deleteRemovedDefaultTools, so no link outlives its
            // tool.
            chatbotToolRepository.deleteToolsByLlmTools(orgId, tools);
        }
        catch (DaoException exc) {
            throw new ServiceException("Error while trying to delete ChatbotTools by orgId " + orgId, exc);
        }

        try {
            // The returned count covers LlmTool rows only, not the ChatbotTool rows removed above.
            return llmToolRepository.deleteMatching(filterTool);
        }
        catch (DaoException exc) {
            throw new ServiceException("Error while trying to delete LlmTools for OrgId " + orgId, exc);
        }
    }
}
