package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmModelType;
import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.PrmptRespMessage;
import welroren.ai.bo.Prompt;
import welroren.ai.bo.PromptMessage;
import welroren.ai.bo.PromptResponse;

/**
 * <p>
 * Verwaltet die LLM-Anbieter pro Organisation.
 *
 */

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LlmProviderService
{

	/**
	 * Liefert den LLM-Anbieter mit der gegebenen ID.
	 * 
	 * @param orgId         die Org ID
	 * @param llmProviderId die LLM-Anbieter ID
	 * @return ein TO mit den Daten des LLM-Anbieters. Gibt {@code null} zurück, wenn kein
	 *         LLM-Anbieter mit der übergebenen {@code orgId} und {@code llmProviderId} in der
	 *         Datenbank gefunden werden konnte.
	 * @throws NullPointerException wenn {@code orgId == null} oder {@code llmProviderId == null}
	 * @throws ServiceException     wenn ein Datenbankfehler auftrat
	 */
	@Nullable
	public LlmConfig getProvider(@NotNull Long orgId, @NotNull Long llmProviderId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "Get LLM provider: orgId must not be null");
		Objects.requireNonNull(llmProviderId, "Get LLM provider: llmProviderId must not be null");

		LlmProvider bo;
		try
		{
			bo = this.llmProviderDao.getProvider(orgId, llmProviderId);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to get LLM provider with id " + llmProviderId, e);
		}

		// A missing row comes back as null. The transfer object is built only when the DAO found a
		// provider for this org and id.
		return bo != null ? BaseTransferObject.copyFromBusinessObject(bo, new LlmConfig()) : null;
	}

	/**
	 * Liefert alle {@link LlmProvider}s einer Org.
	 * @param orgId die OrgId
	 * @return die Liste aller LLM Anbieter, die zu dieser Org gehören
	 * @throws NullPointerException wenn {@code orgId == null}
	 * @throws ServiceException wenn die Suche in der Datenbank irgendwie fehlschlug
	 */
	@NotNull
	public List<LlmConfig> getAll(@NotNull Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "getAll: orgId must not be null");

		LlmProvider pattern = new LlmProvider();
		pattern.setOrgId(orgId);
		// Sorting by provider id gives callers a stable order. This list also feeds the id lookup
		// in createOrUpdateProvider.
		pattern.setOrderBy("llmProviderId");
		List<LlmProvider> llmProviders;
		try
		{
			llmProviders = this.llmProviderDao.findMatching(pattern);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to get all LLM providers of org " + orgId, e);
		}

		return BaseTransferObject.fromBusinessObjects(llmProviders, LlmConfig::new);
	}

	/**
	 * Legt {@code llmProviderTOs} als neue LLM-Anbieter an.
	 * 
	 * @param orgId          die OrgId
	 * @param llmProviderTOs die TOs, welche LLM-Anbieter angelegt werden sollen
	 * @throws NullPointerException     wenn {@code orgId == null}, {@code llmProviderTOs == null} oder
	 *                                  ModelType bzw. Timeout eines TOs {@code null} ist
	 * @throws IllegalArgumentException wenn das Modell oder die Base URL eines TOs leer ist
	 * @throws ServiceException         wenn das Erzeugen der LLM-Anbieter in der Datenbank fehlschlug
	 */
	public void createLlmProvider(@NotNull Long orgId, @NotNull List<LlmConfig> llmProviderTOs) throws ServiceException
	{
		Objects.requireNonNull(orgId, "createLlmProvider: orgId must not be null");
		Objects.requireNonNull(llmProviderTOs, "createLlmProvider: llmProviderTOs must not be null");
		// An empty list returns before any DAO call, so saveAll is never called with nothing to
		// save.
		if (llmProviderTOs.isEmpty())
			return;

		List<LlmProvider> llmProviders = new ArrayList<>();
		for (LlmConfig llmProviderTO : llmProviderTOs) {
			// Every transfer object is checked and converted before saveAll runs. One invalid
			// entry throws and none of the list is saved.
			Objects.requireNonNull(llmProviderTO.getModelType(), "createLlmProvider: llmProviderTO.getModelType() must not be null");
			Objects.requireNonNull(llmProviderTO.getTimeout(), "createLlmProvider: llmProviderTO.getTimeout() must not be null");
			if(StringUtil.isNullOrEmpty(llmProviderTO.getModel()))
				throw new IllegalArgumentException("Cannot create LLM provider with an empty model string");
			if(StringUtil.isNullOrEmpty(llmProviderTO.getBaseUrl()))
				throw new IllegalArgumentException("Cannot create LLM provider with an empty base url");
			var modelType = LlmModelType.Provider.fromId(llmProviderTO.getModelType());
			LlmProvider bo = new LlmProvider();
			bo.setOrgId(orgId);
			bo.setModel(llmProviderTO.getModel());
			bo.setModelType(modelType.getId());
			// The base URL is passed through the model type's stripChatPath before storing. The
			// update path in createOrUpdateProvider does the same, so both paths store URLs in one
			// form.
			bo.setBaseUrl(modelType.stripChatPath(llmProviderTO.getBaseUrl()));

			// The API token is taken as given and is not checked, so it may be null or empty.
			bo.setApiToken(llmProviderTO.getApiToken());

			bo.setTimeout(llmProviderTO.getTimeout());
			bo.setConsecToolCalls(Objects.toString(llmProviderTO.getConsecToolCalls(), null));
			llmProviders.add(bo);
		}

		try
		{
			this.llmProviderDao.saveAll(llmProviders);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to create new LLM provider", e);
		}
	}

	/**
	 * Diese Methode führt eine Kombination von createLlmProvider und updateLlmProvider aus. Wenn {@code providerList}
	 * sowohl bereits in der Datenbank liegende LLM-Anbieter als auch neue LLM-Anbieter enthält, dann werden die bereits in
	 * DB liegenden LLM-Anbieter aktualisiert und die neuen werden angelegt.
	 *
	 * @param orgId        die OrgId
	 * @param providerList die TOs der LLM-Anbieter, die angelegt oder aktualisiert werden sollen
	 * @throws NullPointerException     wenn {@code orgId == null} oder {@code providerList == null} oder ein neues TO
	 *                                  keinen ModelType bzw. Timeout hat
	 * @throws IllegalArgumentException wenn das Modell oder die Base URL eines neuen TOs leer ist
	 * @throws ServiceException         wenn das Erzeugen oder Aktualisieren der LLM-Anbieter in der Datenbank fehlschlug
	 */
	public void createOrUpdateProvider(@NotNull Long orgId, @NotNull List<LlmConfig> providerList) throws ServiceException
	{
		Objects.requireNonNull(orgId, "createOrUpdateProvider: orgId must not be null");
		Objects.requireNonNull(providerList, "createOrUpdateProvider: providerList must not be null");
		if (providerList.isEmpty())
			return;

		// Only this org's providers are in the map. Two providers with the same id would make
		// toMap throw IllegalStateException.
		Map<Long, LlmConfig> existingProviders = this.getAll(orgId).stream().collect(Collectors.toMap(LlmConfig::getProviderId, Function.identity()));
		// partitioningBy always yields both the TRUE and FALSE keys, so neither get below returns
		// null. A transfer object whose id is null or belongs to another org lands in FALSE and is
		// created as a new provider under orgId.
		Map<Boolean, List<LlmConfig>> partitionedProviders = providerList.stream().collect(Collectors.partitioningBy(to -> existingProviders.containsKey(to.getProviderId())));

		// Update existing
		for (LlmConfig providerTO : partitionedProviders.get(Boolean.TRUE))
		{
			// The pattern holds orgId as well as the provider id, so an update can only touch rows
			// of this org.
			LlmProvider searchPattern = new LlmProvider();
			searchPattern.setOrgId(orgId);
			searchPattern.setProviderId(providerTO.getProviderId());

			LlmProvider newModel = BaseTransferObject.toBusinessObject(providerTO, new LlmProvider());

			// Im TO enthaltene base url aufbereiten
			var modelType = LlmModelType.Provider.fromId(providerTO.getModelType());
			newModel.setBaseUrl(modelType.stripChatPath(providerTO.getBaseUrl()));

			// The token is excluded from the update, so the stored API token stays as it is. An
			// update cannot change or clear it.
			newModel.ignoreAttribute("apiToken");

			try
			{
				this.llmProviderDao.updateMatching(searchPattern, newModel);
			}
			catch (DaoException e)
			{
				throw new ServiceException("Error while trying to update LLM provider " + providerTO.getProviderId(), e);
			}
		}

		// Create new
		this.createLlmProvider(orgId, partitionedProviders.get(Boolean.FALSE));
	}

	/**
	 * Löscht alle angegebenen LLM-Anbieter einer Organisation, sowie alle gespeicherten Prompts und referenzierte Chatbots.
	 *
	 * @param orgId          OrgId für Mandantentrennung
	 * @param llmProviderIds Liste der IDs der zu löschenden LLM-Anbieter.
	 * @return Anzahl der gelöschten LLM-Anbieter
	 */
	public long deleteLlmProvider(@NotNull Long orgId, @NotNull List<Long> llmProviderIds) throws ServiceException
	{
		Objects.requireNonNull(orgId, "deleteLlmProvider: orgId must not be null");
		Objects.requireNonNull(llmProviderIds, "deleteLlmProvider: llmProviderIds must not be null");
		if (llmProviderIds.isEmpty())
			return 0L;

		// At most 1000 ids are accepted. Exactly 1000 passes, and more throws before anything is
		// deleted.
		if (llmProviderIds.size() > 1000)
			throw new IllegalArgumentException("Cannot delete more than 1000 llmProviderIds at the same time");

		// Chatbots go first and prompts next, and the providers themselves are deleted last, after
		// the data that refers to them.
		long deletedChatbotsCount = this.chatbotService.deleteChatbotsForLlmProvider(orgId, llmProviderIds);
		Logger.logInfo("Deleted " + deletedChatbotsCount + " Chatbot objects from DB");

		deletePrompts(this.getAll(orgId).stream().map(LlmConfig::getProviderId).filter(llmProviderIds::contains).collect(Collectors.toList()));

		try
		{
			// Only the number of deleted providers is returned. The chatbot and prompt counts are
			// only logged.
			return this.llmProviderDao.deleteProviders(orgId, llmProviderIds);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to delete LLM providers with id " + llmProviderIds, e);
		}
	}

	/**
	 * Löscht alle LLM-Anbieter, Prompts und Chatbots einer Organisation.
	 *
	 * @param orgId OrgId für Mandantentrennung
	 * @return Anzahl der gelöschten LLM-Anbieter
	 */
	public long deleteLlmProviderForOrg(@NotNull Long orgId) throws ServiceException
	{
		Objects.requireNonNull(orgId, "LlmProviderService.deleteLlmProviderForOrg: orgId must not be null");

		List<LlmProvider> llmProviders;
		try
		{
			llmProviders = this.llmProviderDao.getProvidersByOrg(orgId);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to get LlmProviders for orgId " + orgId, e);
		}

		if (llmProviders.isEmpty())
			return 0L;

		// An org with more than 1000 providers fails here and nothing is deleted.
		// deleteLlmProvider would reject the same list anyway.
		if (llmProviders.size() > 1000)
			throw new IllegalArgumentException("Cannot delete LlmProviders for more than 1000 llmProviderIds at the same time");

		var llmProviderIds = llmProviders.stream().map(LlmProvider::getProviderId).collect(Collectors.toList());
		return deleteLlmProvider(orgId, llmProviderIds);
	}

	/**
	 * Löscht die Prompts der LLM-Anbieter.
	 *
	 * @param llmProviderIds Liste der LlmProvider IDs.
	 */
	private final void deletePrompts(@NotNull List<Long> llmProviderIds) throws ServiceException
	{
		Objects.requireNonNull(llmProviderIds, "LlmProviderService.deletePrompts: llmProviderIds must not be null");
		if (llmProviderIds.isEmpty())
			return;

		// This is the same 1000 limit as in deleteLlmProvider, checked again because this method
		// can be called on its own.
		if (llmProviderIds.size() > 1000)
			throw new IllegalArgumentException("Cannot delete prompts for more than 1000 llmProviderIds at the same time");

		// Subabfrage: wähle Prompt ID
		var promptSubquery = new Prompt();
		promptSubquery.setDateCreated(1L);
		// Prompt Query: wähle alle Prompt, wo llmProviderId enthalten
		var promptPattern = new Prompt();
		// This one pattern selects the prompts of the given providers. It serves as the subquery
		// for every dependent table and as the delete pattern for the prompts themselves.
		promptPattern.addSubquery(promptSubquery);
		promptPattern.addSelectAttribute("Prompt");
		try
		{
			promptPattern.addCondition("llmProviderId", 12, llmProviderIds);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot build pattern for getting prompts", e);
		}

		// Responses and both message tables are matched through a subquery on the Prompt rows.
		// They must therefore be deleted while those prompts still exist. Deleting prompts first
		// would leave the subqueries matching nothing.
		deletePromptResponse(promptPattern);

		// Lösche alle PromptMessage mit promptId subquery
		var messageDeletePattern = new PromptMessage();
		try
		{
			messageDeletePattern.addCondition("promptId", 12, promptPattern);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot build pattern for getting PromptMessage", e);
		}
		try
		{
			long deleteCount = this.promptMessageDao.deleteMatching(messageDeletePattern);
			Logger.logInfo("Deleted " + deleteCount + " PromptMessage objects from the DB");
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to delete PromptMessage objects from the DB", e);
		}

		// Lösche alle Prompt mit llmProviderId, das wir erhalten haben
		try
		{
			// Prompts are deleted last because every earlier delete in this method and in
			// deletePromptResponse selects its rows through them.
			long deleteCount = this.promptDao.deleteMatching(promptPattern);
			Logger.logInfo("Deleted " + deleteCount + " Prompt objects from the DB");
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to delete Prompt objects from the DB", e);
		}
	}

	/**
	 * Löscht alle PromptResponses für die angegebene Prompt Abfrage.
	 *
	 * @param promptPattern Prompt Abfrage für die PromptResponse Abfragen.
	 */
	private final void deletePromptResponse(@NotNull Prompt promptPattern) throws ServiceException
	{
		Objects.requireNonNull(promptPattern, "LlmProviderService.deletePromptResponse: promptPattern must not be null");
		// Lösche zuerst alle PrmptRespMessage mit promptId von prompt
		var respMessageDeletePattern = new PrmptRespMessage();
		try
		{
			// Response messages are matched by promptId through the prompt subquery, not by
			// response id, so they do not depend on the PromptResponse rows deleted next.
			respMessageDeletePattern.addCondition("promptId", 12, promptPattern);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot build pattern for getting PrmptRespMessage", e);
		}
		try
		{
			long deleteCount = this.promptRespMessageDao.deleteMatching(respMessageDeletePattern);
			Logger.logInfo("Deleted " + deleteCount + " PrmptRespMessage objects from the DB");
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to delete PrmptRespMessage objects from the DB", e);
		}

		// Lösche alle PromptResponse mit promptId von prompt
		var respDeletePattern = new PromptResponse();
		try
		{
			respDeletePattern.addCondition("promptId", 12, promptPattern);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot build pattern for getting PromptResponse", e);
		}
		try
		{
			long deleteCount = this.promptResponseDao.deleteMatching(respDeletePattern);
			Logger.logInfo("Deleted " + deleteCount + " PromptResponse objects from the DB");
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to delete PromptResponse objects from the DB", e);
		}
	}

	// Properties ====================================================================================

	@Injected
	private LlmProviderRepository llmProviderDao;

	// Komposition
	@Injected
	private ChatbotService chatbotService;

	// Löschen
	@Injected
	private PrmptRespMessageRepository promptRespMessageDao;
	@Injected
	private PromptMessageRepository promptMessageDao;
	@Injected
	private PromptResponseRepository promptResponseDao;
	@Injected
	private PromptRepository promptDao;
}
