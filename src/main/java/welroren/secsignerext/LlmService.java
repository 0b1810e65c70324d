package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.PrmptRespMessage;
import welroren.ai.bo.Prompt;
import welroren.ai.bo.PromptMessage;
import welroren.ai.bo.PromptResponse;
import welroren.ai.bo.PromptRoleType;

/**
 * <p>
 * Generiert die Antwort des LLMs.
 *
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LlmService
{
	/**
	 * Generiert die LLM Antwort für den übergebenen Prompt. Diese Methode ruft die der angegebenen
	 * {@code llmProviderId} zugeordnete LLM Bibliothek auf und übergibt das gegebene {@code prompt}.
	 * Wenn die LLM {@code tool_calls} zurückgibt, werden die Tools ausgeführt und rekursiv
	 * {@code generateChat} erneut aufgerufen, um das Folge-{@code prompt} zu senden.
	 * Sobald die endgültige Antwort empfangen wird, wird sie als Antwort zurückgegeben.
	 * 
	 * @param orgId          die OrgId
	 * @param userId         die UserId
	 * @param llmProviderId  die LLM-Anbieter ID
	 * @param prompt         das {@code prompt} f\u00FCr das LLM
	 * @param availableTools die in diesem Kontext verf\u00FCgbaren {@link ToolDefinition}s
	 * @param attachments Liste der im Chatbot mitgesendeten Attachements.
	 * @return ein ChatResult mit der generierten Antwort
	 * @throws NullPointerException wenn einer der Parameter {@code null} ist
	 * @throws ServiceException     wenn die {@code llmProviderId} nicht in der Datenbank existiert, das LLM keine
	 *                              Nachrichten liefert oder das Speichern in der Datenbank fehlschlägt
	 * @throws LlmRuntimeException  wenn die LLM ein nicht existierendes Tool aufruft
	 */
	public ChatResult generateChat(@NotNull Long orgId, @NotNull Long userId, @NotNull Long llmProviderId, @NotNull ChatCompletionPrompt prompt, @NotNull List<ToolDefinition> availableTools, @NotNull List<Attachment> attachments) throws ServiceException
	{
		Objects.requireNonNull(orgId, "generateChat: orgId must not be null");
		Objects.requireNonNull(userId, "generateChat: userIdId must not be null");
		Objects.requireNonNull(llmProviderId, "generateChat: llmProviderId must not be null");
		Objects.requireNonNull(prompt, "generateChat: prompt must not be null");
		Objects.requireNonNull(availableTools, "LlmService.generateChat: availableTools must not be null");
		Objects.requireNonNull(attachments, "LlmService.generateChat: attachments must not be null");
		
		// Input filtering runs before the prompt is stored or sent. Since tool rounds re-enter
		// generateChat, it also runs on every follow-up prompt.
		FilterService.processInput(prompt);

		LlmProvider provider;
		try
		{
			provider = this.llmProviderDao.getProvider(orgId, llmProviderId);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Error while trying to get LlmProvider with id " + llmProviderId, e);
		}

		// The lookup is scoped to orgId, so a provider id belonging to another org is treated as
		// not existing.
		if(provider == null)
			throw new ServiceException("Cannot generate chat with LLM because selected llmProviderId " + llmProviderId + " does not exist in the database");
			
		LlmConfig llmProvider = BaseTransferObject.copyFromBusinessObject(provider, new LlmConfig());
		// With a limit of 0 no tools are offered. setToolChoiceParameter also forces tool choice
		// NONE in that case.
		if(llmProvider.getMaxToolCalls() == 0)
			availableTools = Collections.emptyList();
		OperatorFactory operatorFactory = LlmAdapterFactory.create(llmProvider);
		// This must run before the prompt is saved, because the tool choice it sets is persisted
		// with the prompt. If the tool call limit is exceeded it throws before anything of this
		// round is written.
		setToolChoiceParameter(llmProvider, prompt);

		// Speichere prompt in der Datenbank
		var promptBo = new Prompt();
		promptBo.setOrgId(orgId);
		promptBo.setUserIdId(userId);
		promptBo.setLlmProviderId(llmProviderId);
		promptBo.setStream(prompt.isStreaming());
		// Temperature is stored as tenths and truncated. For example 0.75 is stored as 7 and 1.0
		// as 10.
		promptBo.setTemperature((int)(prompt.getTemperature() * 10));

		// ToolChoice speichern
		promptBo.setToolChoice(prompt.getToolChoice() != null ? prompt.getToolChoice().name() : null);

		try
		{
			this.promptDao.save(promptBo);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not generate chat with LLM because persisting the prompt into the database failed", e);
		}
		// The generated id is needed by the message rows and by the operator call below, so it
		// must be set right after the save.
		prompt.setPromptId(promptBo.getId());

		// Füge alle mit prompt assoziierten prompt messages in Datenbank ein
		writePromptMessagesIntoDatabase(prompt);

		PromptResponseTO response = operatorFactory.create(prompt.getPromptId(),prompt, availableTools);
		// At this point the prompt and its messages are already stored, and the throw does not
		// remove them.
		if (CollectionUtils.isNullOrEmpty(response.getMessages()))
			throw new ServiceException("The LLM did not return any messages for the prompt " + prompt.getPromptId());

		writePromptResponseIntoDatabase(prompt.getPromptId(), response);

		// Only process first choice
		PromptResponseMessageTO selectedMessage = response.getMessages().get(0);

		return handleSelectedMessage(orgId, userId, llmProviderId, prompt, availableTools, selectedMessage, attachments);
	}
	
	/**
	 * The finish reason is compared without regard to case. "tool_calls" with tool calls present
	 * runs the tools and recurses, and "stop" returns the filtered text. Any other reason,
	 * including "tool_calls" without tool calls, ends in the ServiceException below.
	 */
	private final ChatResult handleSelectedMessage(@NotNull Long orgId, @NotNull Long userId, @NotNull Long llmProviderId, @NotNull ChatCompletionPrompt prompt, @NotNull List<ToolDefinition> availableTools, @NotNull PromptResponseMessageTO selectedMessage, @NotNull List<Attachment> attachments) throws ServiceException
	{
		Objects.requireNonNull(orgId, "LlmService.handleSelectedMessage: orgId must not be null");
		Objects.requireNonNull(userId, "LlmService.handleSelectedMessage: userIdId must not be null");
		Objects.requireNonNull(llmProviderId, "LlmService.handleSelectedMessage: llmProviderId must not be null");
		Objects.requireNonNull(prompt, "LlmService.handleSelectedMessage: prompt must not be null");
		Objects.requireNonNull(availableTools, "LlmService.handleSelectedMessage: availableTools must not be null");
		Objects.requireNonNull(selectedMessage, "LlmService.handleSelectedMessage: selectedMessage must not be null");
		Objects.requireNonNull(attachments, "LlmService.handleSelectedMessage: attachments must not be null");

		if("tool_calls".equalsIgnoreCase(selectedMessage.getFinishReason()))
		{
			Logger.logTrace("LlmService: PromptId " + prompt.getPromptId() + " set tool_calls as finish_reason");

			if(selectedMessage.getToolCalls() != null)
			{
				// Tool-Call anfragen
				var newMessages = new ArrayList<>(prompt.getMessages());
				// The assistant's tool call message is appended before the tool results, so the
				// history shows each call ahead of its result.
				newMessages.add(new ChatMessage(selectedMessage.getToolCalls()));
				prompt.setMessages(newMessages);

				// The follow-up prompt keeps the messages, temperature and recipients. It gets its
				// own prompt id and tool choice when generateChat handles it.
				var newPrompt = new ChatCompletionPrompt(userId, prompt.getMessages(), prompt.getTemperature());
				newPrompt.addRecipients(prompt.getRecipients());

				try
				{
					// The index is the last message before the trailing tool messages, which
					// include the tool call appended above. For example, with [system, user] plus
					// the call the size is 3 and one tool message trails, so index 1, the user
					// message, is used. At least one earlier message with non-null content is required.
					newPrompt.getMessages().addAll(callTools(orgId, userId, prompt.getPromptId(),
							prompt.getMessages().get(prompt.getMessages().size() - 1 - countConsecutiveToolMessages(prompt.getMessages())).getContent(), availableTools,
							selectedMessage.getToolCalls(), attachments));
				}
				catch(ToolNotFoundException e)
				{
					// The checked exception is wrapped so it can leave generateChat, whose throws
					// clause lists only ServiceException.
					throw new LlmRuntimeException(e);
				}
				// Attachments reach only the tools of the first round, because the recursive call
				// gets an empty list. The recursion ends when setToolChoiceParameter sees the
				// trailing tool messages reach the limit.
				return generateChat(orgId, userId, llmProviderId, newPrompt, availableTools, Collections.emptyList());
			}
		}
		else if("stop".equalsIgnoreCase(selectedMessage.getFinishReason()))
		{
			Logger.logTrace("LlmService: PromptId " + prompt.getPromptId() + " set stop as finish_reason");
			// Antwort von LLM durch Filter schicken
			String response = selectedMessage.getContent();
			Logger.logTrace("LlmService: PromptId " + prompt.getPromptId() + " selected message: " + response);
			FilterResult filterResult = FilterService.processOutput(response);
			// A rejected answer is replaced by a fixed refusal text. The unfiltered answer has
			// already been stored with the prompt response.
			if(filterResult.getStatus() == FilterStatus.REJECTED)
				return new ChatResult("Dazu kann ich Ihnen leider nicht helfen.", prompt.getRecipients());
			// Erfolgreiches Ergebnis - Antwortnachricht herausgeben
			return new ChatResult((String) filterResult.getResult(), prompt.getRecipients());
		}

		throw new ServiceException("Did not get a valid finish reason from the LLM. Received: " + selectedMessage.getFinishReason());
	}

	/**
	 * Führt alle in der LLM Antwort angeforderten Tool Aufrufe aus und gibt deren Resultate als {@link ToolMessage} zurück.
	 * 
	 * @param orgId            die Org ID
	 * @param userId           die User ID
	 * @param promptId         die Prompt ID
	 * @param userMsg          die Benutzer-Anfrage
	 * @param availableTools   die in diesem Kontext verf\u00FCgbaren Tool Definitionen
	 * @param toolCalls        die vom Chatverlauf angeforderten Tool Aufrufe
	 * @param attachments Liste aller mit der aktuellen Nachricht übermittelten Attachements.
	 * @return eine Liste von {@link ToolMessage} mit den Ergebnissen des Tool-Aufrufs
	 * @throws NullPointerException  wenn einer der Parameter {@code null} ist
	 * @throws ToolNotFoundException wenn ein Tool angefordert wird, das nicht existiert
	 * @throws ServiceException      wenn die Tool Parameter nicht geparst werden konnten
	 */
	private final List<ToolMessage> callTools(@NotNull Long orgId, @NotNull Long userId, @NotNull Long promptId, @NotNull String userMsg, @NotNull List<ToolDefinition> availableTools, @NotNull List<ToolCall> toolCalls, @NotNull List<Attachment> attachments) throws ToolNotFoundException, ServiceException
	{
		Objects.requireNonNull(orgId, "LlmService.callTools: orgId must not be null");
		Objects.requireNonNull(userId, "LlmService.callTools: userIdId must not be null");
		Objects.requireNonNull(promptId, "LlmService.callTools: promptId must not be null");
		Objects.requireNonNull(userMsg, "LlmService.callTools: userMsg must not be null");
		Objects.requireNonNull(availableTools, "LlmService.callTools: availableTools must not be null");
		Objects.requireNonNull(toolCalls, "LlmService.callTools: toolCalls must not be null");
		Objects.requireNonNull(attachments,"LlmService.callTools: attachments must not be null");

		// Two tool definitions with the same name make toMap throw IllegalStateException.
		Map<String, ToolDefinition> nameToTools = availableTools.stream()
			.collect(Collectors.toMap(ToolDefinition::getName, Function.identity()));

		List<ToolMessage> toolResults = new ArrayList<>();
		for (ToolCall toolCall : toolCalls)
		{
			Logger.logTrace("LlmService: PromptId " + promptId + " requested tool_call: " + toolCall.getName() + " with args: " + toolCall.getArguments());

			ToolDefinition tool = nameToTools.getOrDefault(toolCall.getName(), null);
			if (tool == null)
				throw new ToolNotFoundException("The LLM called the tool " + toolCall.getName() + " which does not exist");

			JsonObject toolArgsJson;
			// Parse Tool-Parameter
			try
			{
				toolArgsJson = JsonParser.parse(toolCall.getArguments());
			}
			catch(JsonParseException e)
			{
				throw new ServiceException("Could not parse tool parameters", e);
			}

			// Each tool gets the parsed arguments and the user message, and its result must be a
			// String.
			String toolResult = tool.getFunction().apply(new ToolContext(orgId, userId, userMsg, toolArgsJson.toMap(), attachments));
			Logger.logTrace("LlmService: PromptId " + promptId + " requested tool_call: " + toolCall.getName() + " produced: " + toolResult);
			// The result carries the call's id so it can be paired with its request in the next
			// round.
			toolResults.add(new ToolMessage(toolCall.getId(), tool.getName(), toolResult));
		}

		return toolResults;
	}

	/**
	 * Speichert alle Nachrichten eines {@link ChatCompletionPrompt} in der Datenbank.
	 * 
	 * @param prompt das {@link ChatCompletionPrompt}
	 * @throws NullPointerException wenn {@code prompt} oder dessen Nachrichtenliste {@code null} ist
	 * @throws ServiceException     wenn die Werte nicht in der Datenbank persistiert werden konnten oder wenn eine
	 *                              Nachricht mehr als einen Tool Call enthält
	 */
	private final void writePromptMessagesIntoDatabase(@NotNull ChatCompletionPrompt prompt) throws ServiceException
	{
		Objects.requireNonNull(prompt, "writePromptMessagesIntoDatabase: prompt must not be null");
		Objects.requireNonNull(prompt.getMessages(), "writePromptMessagesIntoDatabase: prompt.getMessages() must not be null");
		if (prompt.getMessages().isEmpty())
			return;

		List<PromptMessage> promptMessages = new ArrayList<>();
		for (int i = 0; i < prompt.getMessages().size(); i++)
		{
			ChatMessage chatMessage = prompt.getMessages().get(i);

			PromptMessage bo = new PromptMessage();
			bo.setPromptId(prompt.getPromptId());
			// The index is the 0-based position in the prompt's list. Each round stores the full
			// history again under the new prompt id.
			bo.setMessageIndex((long)i);
			bo.setContent(chatMessage.getContent() != null ? chatMessage.getContent().getBytes(StandardCharsets.UTF_8) : null);
			bo.setPromptRoleTypeId(PromptRoleType.Role.fromName(chatMessage.getRole()).getId());
			if(chatMessage instanceof ToolMessage)
				bo.setToolName(((ToolMessage)chatMessage).getToolName());

			if(chatMessage.getToolCalls() != null && !chatMessage.getToolCalls().isEmpty())
			{
				// Only one tool call per message can be stored. A message with more throws before
				// any message of this prompt is saved, but the prompt row itself is already saved.
				if(chatMessage.getToolCalls().size() > 1)
					throw new ServiceException("Parallel tool calls not supported yet");
				ToolCall tc = chatMessage.getToolCalls().get(0);
				bo.setToolName(tc.getName());
				// Tool arguments use getBytes() without a charset, which means the platform
				// default, while content above is encoded as UTF-8.
				bo.setToolArguments(tc.getArguments().getBytes());
			}

			promptMessages.add(bo);
		}

		try
		{
			for (PromptMessage promptMessage : promptMessages)
				this.promptMessageDao.save(promptMessage);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not generate chat with LLM because persisting the prompt messages into the database failed", e);
		}
	}

	/**
	 * Speichert eine {@link PromptResponseTO} in der Datenbank.
	 * 
	 * @param promptId         die Prompt ID
	 * @param promptResponseTO das TO mit der Prompt Response
	 * @throws NullPointerException wenn einer der Parameter {@code null} ist
	 * @throws ServiceException     wenn die Werte nicht in der Datenbank persistiert werden konnten
	 */
	private final void writePromptResponseIntoDatabase(@NotNull Long promptId, @NotNull PromptResponseTO promptResponseTO) throws ServiceException
	{
		Objects.requireNonNull(promptId, "writePromptResponseIntoDatabase: promptId must not be null");
		Objects.requireNonNull(promptResponseTO, "writePromptResponseIntoDatabase: promptResponseTO must not be null");

		// Only the listed attribute names are copied, and promptId is then set explicitly to link
		// the response to this prompt.
		PromptResponse bo = BaseTransferObject.copyToBusinessObject(promptResponseTO, new PromptResponse(), false, PromptResponseTO.getAttributeNames());
		bo.setPromptId(promptId);
		try
		{
			this.promptResponseDao.save(bo);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not persist prompt response from prompt id " + promptId + " into database", e);
		}

		writePromptResponseMessagesIntoDatabase(promptId, promptResponseTO.getMessages());
	}

	/**
	 * Speichert eine neue Liste von {@link PromptResponseMessageTO}s in der Datenbank.
	 * 
	 * @param promptId               die Prompt ID
	 * @param promptResponseMessages die PromptResponseMessages
	 * @throws NullPointerException wenn einer der Parameter {@code null} ist
	 * @throws ServiceException     wenn die Werte nicht in der Datenbank persistiert werden konnten
	 */
	private final void writePromptResponseMessagesIntoDatabase(@NotNull Long promptId, @NotNull List<PromptResponseMessageTO> promptResponseMessages) throws ServiceException
	{
		Objects.requireNonNull(promptId, "writePromptResponseMessagesIntoDatabase: promptId must not be null");
		Objects.requireNonNull(promptResponseMessages, "writePromptResponseMessagesIntoDatabase: promptResponseMessages must not be null");
		if (promptResponseMessages.isEmpty())
			return;

		List<PrmptRespMessage> promptMessages = new ArrayList<>();
		for (int i = 0; i < promptResponseMessages.size(); i++) {
			PromptResponseMessageTO promptRespTO = promptResponseMessages.get(i);

			PrmptRespMessage bo = BaseTransferObject.copyToBusinessObject(promptRespTO, new PrmptRespMessage(), false, PromptResponseMessageTO.getAttributeNames());
			bo.setPromptId(promptId);
			// The index is the position within this response, starting at 0 for every response.
			bo.setMessageIndex((long)i);
			if(promptRespTO.getContent() != null)
				bo.setContent(promptRespTO.getContent().getBytes(StandardCharsets.UTF_8));

			bo.setPromptRoleTypeId(PromptRoleType.Role.fromName(promptRespTO.getRole()).getId());

			if(promptRespTO.getToolCalls() != null && !promptRespTO.getToolCalls().isEmpty())
			{
				if(promptRespTO.getToolCalls().size() > 1)
					throw new ServiceException("Parallel tool calls not supported yet");
				ToolCall tc = promptRespTO.getToolCalls().get(0);
				bo.setToolName(tc.getName());
				bo.setToolArguments(tc.getArguments().getBytes());
			}

			promptMessages.add(bo);
		}

		try
		{
			this.promptRespMessageDao.saveAll(promptMessages);
		}
		catch (DaoException e)
		{
			throw new ServiceException("Could not persist prompt response messages from prompt id " + promptId + " into database", e);
		}
	}

	/**
	 * Setzt den Tool Choice Wert für die Prompt-Einstellungen.
	 * Wird von LLM-Anbieter, welche explizit keine Tools erlauben,
	 * der Tool Choice 'none' gesetzt.
	 * 
	 * @param llmProvider LLM Anbieter
	 * @param prompt      Prompt Daten
	 * @throws NullPointerException wenn einer der Parameter {@code null} ist
	 * @throws ServiceException     wenn die Anzahl der Tool Aufrufe nicht erlaubt sind
	 */
	private static void setToolChoiceParameter(@NotNull LlmConfig llmProvider, @NotNull ChatCompletionPrompt prompt) throws ServiceException
	{
		Objects.requireNonNull(prompt, "LlmService.enforceToolCallLimits: prompt must not be null");
		Objects.requireNonNull(llmProvider, "LlmService.setToolChoiceParameter: llmProvider must not be null");

		int maxToolCalls = llmProvider.getMaxToolCalls();
		// 0 maxToolCalls bedeutet keine Tool Calls erlauben --> Wir setzen ToolChoice none
		if(maxToolCalls == 0)
		{
			Logger.logTrace("LlmProvider " + llmProvider.getProviderId() + " does not allow tool calls, so set tool_choice = none");
			prompt.setToolChoice(ToolChoice.NONE);
			return;
		}

		// Je Tool Call zählen zwei Tool-Nachrichten: Aufruf und Ergebnis
		int internalMax = maxToolCalls << 1;
		int consecutiveToolMsgs = countConsecutiveToolMessages(prompt.getMessages());

		if(consecutiveToolMsgs >= internalMax)
		{
			if(consecutiveToolMsgs == internalMax)
			{
				Logger.logWarning("LlmService: Prompt " + prompt.getPromptId() + " reached tool call limit, setting tool_choice to none for next request");
				prompt.setToolChoice(ToolChoice.NONE);
				return;
			}
			
			throw new ServiceException("LLM exceeded max number of tool calls in sequence (Limit: " + maxToolCalls + ") , cannot process prompt any further");
		}

		prompt.setToolChoice(ToolChoice.AUTO);
	}

	/**
	 * Zählt die Anzahl der aufeinander folgenden Tool-Nachrichten, die am Ende
	 * der übergebenen Liste von Nachrichten existieren.
	 *
	 * @param messages Nachrichten
	 * @return Anzahl der aufeinander folgenden Tool-Nachrichten
	 * @throws NullPointerException wenn {@code messages == null}
	 */
	private static int countConsecutiveToolMessages(@NotNull List<ChatMessage> messages)
	{
		Objects.requireNonNull(messages, "LlmService.countConsecutiveToolMessages: messages must not be null");
		int count = 0;
		// Counting walks back from the end and stops at the first non-tool message. An empty list
		// gives 0, and a list made only of tool messages gives its size.
		int i = messages.size() - 1;
		while(i >= 0)
		{
			if(!isToolMessage(messages.get(i)))
				return count;

			count++;
			i--;
		}
		return count;
	}

	/**
	 * Überprüft, ob die übergebene Nachricht eine Tool-Nachricht ist.
	 * @param message die zu untersuchende Nachricht
	 * @return {@code true} genau dann, wenn die Nachricht entweder eine {@link ToolMessage} ist oder
	 * Tool Calls enthält.
	 * @throws NullPointerException wenn {@code message == null}
	 */
	private static boolean isToolMessage(@NotNull ChatMessage message)
	{
		Objects.requireNonNull(message, "LlmService.isToolMessage: message must not be null");
		// An assistant message that carries tool calls counts as a tool message too, so one call
		// and its result count as 2.
		return message instanceof ToolMessage || (message.getToolCalls() != null && !message.getToolCalls().isEmpty());
	}


	// Properties ====================================================================================

	@Injected
	private LlmProviderRepository llmProviderDao;
	@Injected
	private PromptRepository promptDao;
	@Injected
	private PromptResponseRepository promptResponseDao;
	@Injected
	private PromptMessageRepository promptMessageDao;
	@Injected
	private PrmptRespMessageRepository promptRespMessageDao;
}
