package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.LlmTool;
import welroren.ai.bo.PromptRoleType.Role;
import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.Message;

/**
 * Functional service to manage Chatbot objects
 */
@ServiceComponent(scope = ServiceScope.REQUEST, type = ApplicationType.IDSERVER, async = false)
public class ChatbotService {

  /**
   * Repository for Chatbot rows. All reads here are scoped either by organization or by chatbot
   * ID.
   */
  @Injected
  private ChatbotRepository chatbotDao;

  @Injected
  private LlmService llmClient;

  @Injected
  private LlmProviderRepository llmProviderLookup;

  @Injected
  private ToolService llmToolDao;

  /**
   * Used for direct repository calls made while the request runs. The asynchronous answer callback
   * in persistLlmAnswer opens its own connection instead of using this one.
   */
  @Injected
  private java.sql.Connection connection;

  @Injected
  private PromptRepository promptDao;

  @Injected
  private ChatbotToolRepository chatbotToolDao;

  /**
   * Gets a {@link Chatbot} object from the database.
   *
   * @param orgId     the unique ID of the organization that owns this {@link Chatbot}
   * @param userId    the unique ID of the user that requested this {@link Chatbot}
   * @param chatbotId the unique ID of the {@link Chatbot} to read
   * @return the related {@link Chatbot} object
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public @Nullable ChatbotTo getChatbotForOrg(@NotNull Long orgId, @NotNull Long userId,
      @NotNull Long chatbotId) throws ServiceException {

    Objects.requireNonNull(orgId, "ChatbotService.get: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.get: userIdId must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.get: chatbotId must not be null");

    // Selecting by orgId and chatbotId together means a chatbot ID from another organization finds
    // nothing, so null is returned.
    Chatbot chatbot = new Chatbot();
    chatbot.setOrgId(orgId);
    chatbot.setChatbotId(chatbotId);

    Chatbot foundChatbot;
    try {
      foundChatbot = chatbotDao.findFirstMatching(chatbot);
    } catch (DaoException exception) {
      throw new ServiceException("Error while trying to get Chatbot " + chatbotId + " from org " + orgId,
          exception);
    }

    // Callers decide how to treat a missing chatbot. generateWelcomeMessage turns it into a
    // NullPointerException, and the receive methods throw a ServiceException.
    if (foundChatbot == null) {
      return null;
    }

    ChatbotTo to = ChatbotTo.convertBoToTo(foundChatbot, new ChatbotTo());

    // Tools are attached only on this path and in getAllChatbots. getChatbot returns the chatbot
    // without tools.
    to.setTools(getChatbotTools(orgId, chatbotId));

    return to;
  }

  private final List<ChatbotToolTo> getChatbotTools(@NotNull Long orgId, @NotNull Long chatbotId) throws ServiceException {
    // The org's tools are indexed by ID so each ChatbotTool link can be resolved without a query
    // per link. Collectors.toMap throws IllegalStateException if two tools share an ID.
    Map<Long, LlmTool> llmToolsById =
        llmToolDao.getByOrgId(orgId).stream().collect(Collectors.toMap(LlmTool::getId, Function.identity()));

    List<ChatbotTool> chatbotTools;
    try {
      chatbotTools = chatbotToolDao.getToolsForChatbot(orgId, chatbotId);
    } catch (DaoException e) {
      throw new ServiceException("Error while trying to get all ChatbotTools for orgId " + orgId + " and chatbotId " + chatbotId, e);
    }

    List<ChatbotToolTo> chatbotToolTos = new ArrayList<>();
    for (ChatbotTool reference : chatbotTools) {
      // A link whose tool is not among the org's tools aborts the whole read. The chatbot is not
      // returned with a partial tool list.
      LlmTool llmTool = llmToolsById.getOrDefault(reference.getLlmToolId(), null);
      if (llmTool == null) {
        throw new ServiceException(
            "ChatbotTool chatbotId=" + chatbotId + " and llmToolId=" + reference.getLlmToolId() + " used tool " + "that is not present in LlmTool table for orgID " + orgId);
      }
      ChatbotToolTo chatbotToolTo = new ChatbotToolTo();
      chatbotToolTo.setChatbotId(chatbotId);
      chatbotToolTo.setLlmToolId(llmTool.getId());
      chatbotToolTo.setName(llmTool.getName());
      chatbotToolTo.setToolDescription(new String(llmTool.getToolDescription()));
      // The active flag comes from the per-chatbot link. Name and description come from the shared
      // LlmTool.
      chatbotToolTo.setActive(reference.getActive());
      chatbotToolTos.add(chatbotToolTo);
    }
    return chatbotToolTos;
  }

  /**
   * Gets a {@link Chatbot} object from the database.
   *
   * @param chatbotId the unique ID of the {@link Chatbot} to read
   * @return the related {@link Chatbot} object
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public @Nullable ChatbotTo getChatbot(@NotNull Long chatbotId) throws ServiceException {

    Objects.requireNonNull(chatbotId, "ChatbotService.get: chatbotId must not be null");

    Chatbot chatbot;
    try {
      // This looks up by ID alone, with no organization filter. The result has no tools filled in.
      chatbot = chatbotDao.findById(chatbotId);
    } catch (DaoException exception) {
      throw new ServiceException("Error while trying to get Chatbot " + chatbotId, exception);
    }

    return chatbot != null ? ChatbotTo.convertBoToTo(chatbot, new ChatbotTo()) : null;
  }

  /**
   * Gets a a list of all {@link Chatbot} objects of a tenant.
   *
   * @param orgId the unique ID of the organization the data is about
   * @return the list of all {@link Chatbot} objects that where found for this tenant
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public @NotNull List<ChatbotTo> getAllChatbots(@NotNull Long orgId)
      throws ServiceException {
    Objects.requireNonNull(orgId, "ChatbotService.getAll: orgId must not be null");

    List<ChatbotTo> results;
    try {
      results = chatbotDao.getChatbotsByOrg(orgId).stream().map(chatbot -> ChatbotTo
              .convertBoToTo(chatbot, new ChatbotTo())).collect(Collectors.toList());
    } catch (DaoException exception) {
      throw new ServiceException("Error while trying to get all Chatbots of org " + orgId,
          exception);
    }

    // This runs one tool query for each chatbot, and each query reloads all of the org's tools.
    for (ChatbotTo res : results) {
      res.setTools(getChatbotTools(orgId, res.getId()));
    }
    return results;
  }

  /**
   * Creates new {@link Chatbot} objects.
   *
   * @param orgId     the unique ID of the organization to insert the {@link Chatbot}
   * @param userId    the unique ID of the user that updated this {@link Chatbot} object
   * @param chatbotTos the {@link Chatbot} to create
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public void createChatbots(
      @NotNull Long orgId, @NotNull Long userId, @NotNull List<ChatbotTo> chatbotTos)
      throws ServiceException {
    Objects.requireNonNull(orgId, "ChatbotService.createChatbots: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.createChatbots: userIdId must not be null");
    Objects.requireNonNull(chatbotTos, "ChatbotService.createChatbots: chatbotTOs must not be null");

    // An empty list returns before any database access. This also lets createOrUpdateChatbots pass
    // an empty create list through.
    if (chatbotTos.isEmpty()) {
      return;
    }

    List<Chatbot> chatbots = new ArrayList<>();
    for (ChatbotTo chatbotTo : chatbotTos) {
      Objects.requireNonNull(chatbotTo.getName(), "createChatbots: chatbotTO.getName() must not be null");
      Objects.requireNonNull(chatbotTo.getLlmProviderId(),
          "createChatbots: chatbotTO.getLlmProviderId() must not be null");

      // A null temperature is accepted. Otherwise the range 0.0 to 2.0 is inclusive: 2.0 passes
      // and 2.01 is rejected. Every entry is validated before anything is saved, so one bad entry
      // writes nothing.
      if (chatbotTo.getTemperature() != null &&
              (chatbotTo.getTemperature() < 0.0 ||
                      chatbotTo.getTemperature() > 2.0)) {
        throw new IllegalArgumentException(
                "Cannot create chatbot because temperature " + chatbotTo.getTemperature() +
                        " is out of allowed range: " + 0.0 +
                        " - " + 2.0);
      }

      // The tools carried by the TO are not used on creation. Tool links are created from the
      // org's tool list below.
      Chatbot chatbot = ChatbotTo.convertToBo(chatbotTo, new Chatbot());
      chatbot.setOrgId(orgId);
      chatbot.setOwnerUserIdId(userId);
      // New chatbots always start active, are owned by the calling user, and belong to orgId,
      // whatever the TO contains.
      chatbot.setActive(Boolean.TRUE);

      chatbots.add(chatbot);
    }

    try {
      // Chatbots are saved before their tool links are created, so the links refer to stored
      // chatbots.
      chatbotDao.saveAll(chatbots);
    } catch (DaoException exception) {
      throw new ServiceException("Error while trying to create new LLM provider", exception);
    }

    List<LlmTool> llmTools = llmToolDao.getByOrgId(orgId);

    try {
      // All of the org's tools are passed for every new chatbot.
      chatbotToolDao.createToolsForChatbots(chatbots, llmTools);
    } catch (DaoException e) {
      throw new ServiceException("Error while trying to create tools for chatbots", e);
    }

  }

  /**
   * Updates or creates the related {@link Chatbot} objects.
   *
   * @param orgId        the unique ID of the organization that owns this {@link Chatbot}
   * @param userId the unique ID of the user that updated this {@link Chatbot} object
   * @param chatbotList  the objects to be updated or created (if they do not exist)
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public void createOrUpdateChatbots(
      @NotNull Long orgId, @NotNull Long userId, @NotNull List<ChatbotTo> chatbotList)
      throws ServiceException, RestException {

    Objects.requireNonNull(orgId, "ChatbotService.createOrUpdateChatbots: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.createOrUpdateChatbots: userIdId must not be null");
    Objects.requireNonNull(chatbotList, "ChatbotService.createOrUpdateChatbots: chatbotList must not be null");

    if (chatbotList.isEmpty()) {
      return;
    }

    // Create maps with configured chatbots indexed by their ID
    Map<Long, ChatbotTo> existingById = getAllChatbots(orgId).stream().collect(
        Collectors.toMap(ChatbotTo::getId, Function.identity()));

    // Partition chatbots based on if id is found in existing chatbots or not
    Map<Boolean, List<ChatbotTo>> partitioned = chatbotList
        .stream()
        .collect(Collectors.partitioningBy(chatbotTo -> existingById.containsKey(chatbotTo.getId())));

    // partitioningBy always yields both the TRUE and FALSE keys, so get never returns null here,
    // even when one side is empty.
    for (ChatbotTo chatbotTo : partitioned.get(Boolean.TRUE)) {
      // The check runs against stored names only, case-insensitively, ignoring the chatbot's own
      // row. Renaming "Helper" to "HELPER" on the same ID passes, but taking "helper" from another
      // chatbot gives 409. Two entries in this same request are not compared with each other.
      if (hasDuplicateName(existingById, chatbotTo)) {
        throw new RestException(
            "Cannot update chatbot because name " + chatbotTo.getName() + " is already used by another chatbot",
            HttpURLConnection.HTTP_CONFLICT);
      }

      Chatbot selection = new Chatbot();
      selection.setOrgId(orgId);
      // The update is restricted to the given org and ID.
      selection.setChatbotId(chatbotTo.getId());

      Chatbot chatbot = ChatbotTo.convertToBo(chatbotTo, new Chatbot());

      // apiToken is kept out of the attributes written by updateMatching below.
      chatbot.ignoreAttribute("apiToken");

      try {
        chatbotDao.updateMatching(selection, chatbot);
      } catch (DaoException exception) {
        throw new ServiceException(
            "Error while trying to update LLM provider " + chatbotTo.getLlmProviderId(),
            exception);
      }
      // Tool links are updated after the chatbot row. A null tool list fails the requireNonNull in
      // updateChatbotTools after the row update was already issued.
      updateChatbotTools(chatbotTo.getId(), chatbotTo.getTools());
    }

    // Every new entry is checked before createChatbots runs, so one conflict stops all creations.
    // Updates in the loop above have already been issued by then.
    for (ChatbotTo chatbotTo : partitioned.get(Boolean.FALSE)) {
      if (hasDuplicateName(existingById, chatbotTo)) {
        throw new RestException(
            "Cannot create new chatbot with name '" + chatbotTo.getName() + "' because name is already in use by another chatbot",
            HttpURLConnection.HTTP_CONFLICT);
      }
    }

    // createChatbots again requires a name and an LLM provider ID for each entry and validates
    // temperatures.
    createChatbots(orgId, userId, (partitioned.get(Boolean.FALSE)));
  }

  private final void updateChatbotTools(@NotNull Long chatbotId, @NotNull List<ChatbotToolTo> chatbotTools) throws ServiceException {

    Objects.requireNonNull(chatbotId, "ChatbotService.updateChatbotTools: chatbotId must not be null");
    Objects.requireNonNull(chatbotTools, "ChatbotService.updateChatbotTools: chatbotTools must not be null");


    // Entries are updated one by one. A failure or missing llmToolId stops the loop, and earlier
    // entries stay updated.
    for (ChatbotToolTo to : chatbotTools) {
      // selection column
      ChatbotTool selection = new ChatbotTool();
      selection.setChatbotId(chatbotId);
      // A link is identified by the pair (chatbotId, llmToolId). Every entry must carry an
      // llmToolId.
      selection.setLlmToolId(Objects.requireNonNull(to.getLlmToolId(), "ChatbotService.updateChatbotTools: to.getLlmToolId() must not be null"));
      // values to update
      ChatbotTool updateColumn = new ChatbotTool();
      updateColumn.setActive(to.getActive());

      try {
        chatbotToolDao.updateMatching(selection, updateColumn);
      } catch (DaoException e) {
        throw new ServiceException("Error while trying to update ChatbotTools for chatbotId " +
            chatbotId + " and llmToolId " + to.getLlmToolId(), e);
      }
    }

  }

  /**
   * Entries with a null ID are compared against every stored chatbot. Entries with an ID skip
   * their own stored row. A null name on the TO never matches, because equalsIgnoreCase(null) is
   * false.
   */
  private static boolean hasDuplicateName(Map<Long, ChatbotTo> existingById, ChatbotTo chatbotTo) {
    return existingById.values().stream()
        .filter(c -> chatbotTo.getId() == null || !c.getId().equals(chatbotTo.getId()))
        .map(ChatbotTo::getName).anyMatch(name -> name.equalsIgnoreCase(chatbotTo.getName()));
  }

  /**
   * Generates a welcome message for a chatbot. If text generation is enabled for the chatbot then a
   * personalized greeting is generated, otherwise a static message is returned.
   *
   * @param orgId     the unique ID of the organization to generate the welcome message for.
   * @param userId    the unique ID of the user who requests the welcome message.
   * @param chatbotId the unique ID of the chatbot to generate a welcome message for
   * @return a {@link ChatResult} object with the generated welcome message and relevant metadata.
   * If the chatbot is disabled / no messages are configured for the chatbot, {@code null}
   * is returned instead.
   * @throws ServiceException in case of problems reading data from the database.
   * @throws NullPointerException if any of the arguments is {@code null} or the chatbot could not be found
   */
  public @Nullable ChatResult generateWelcomeMessage(@NotNull Long orgId, @NotNull Long userId,
          @NotNull Long chatbotId) throws ServiceException {
    Objects.requireNonNull(orgId, "ChatbotService.generateWelcomeMessage: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.generateWelcomeMessage: userIdId must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.generateWelcomeMessage: chatbotId must not be null");

    ChatbotTo chatbotTo = Objects.requireNonNull(getChatbotForOrg(orgId, userId, chatbotId),
        () -> "Did not find any chatbot with id " + chatbotId + " in the database");
    // Disabling takes precedence over generation. With both flags set, nothing is returned.
    if (chatbotTo.isDisableWelcomeMsg()) {
      Logger.logSevere("Will not generate or get a static welcome message for Chatbot " + chatbotId +
              " because isDisableWelcomeMsg is set to true");
      return null;
    }
    if (!chatbotTo.isGenerateWelcomeMsg()) {
      Logger.logSevere("Will not generate the welcome message for Chatbot " + chatbotId +
          " because isGenerateWelcomeMsg is set to false, so using static message");
      // The static welcome text is returned with an empty prompt ID set.
      // generateWelcomeMessageChat reads that empty set as "static", so it skips linking prompts.
      return new ChatResult(chatbotTo.getWelcomeMessage(), new HashSet<>());
    }

    List<ToolDefinition> tools = llmToolDao.getToolsForChatbot(chatbotId);

    List<ChatMessage> prompts = new ArrayList<>();

    // Instructions are sent only as a system prompt, and they never count toward promptCount.
    if (StringUtil.hasText(chatbotTo.getInstructions())) {
      prompts.add(new ChatMessage(Role.SYSTEM, chatbotTo.getInstructions()));
    }

    // Only the welcome text counts as a prompt. If generation is on but the welcome text is blank,
    // null is returned even when instructions exist, and no LLM request is made.
    int promptCount = 0;
    if (StringUtil.hasText(chatbotTo.getWelcomeMessage())) {
      // add one prompt to the text request if there is an initial message
      promptCount = 1;
      prompts.add(new ChatMessage(Role.USER, chatbotTo.getWelcomeMessage()));
    }

    // Do not send a request if no prompts were configured.
    if (promptCount == 0) {
      return null;
    }

    ChatCompletionPrompt prompt = new ChatCompletionPrompt(userId, prompts, chatbotTo.getTemperature());
    // With generation on, the configured welcome text is sent as the user prompt and the LLM
    // output becomes the greeting.
    return llmClient.generateChat(orgId, userId, chatbotTo.getLlmProviderId(), prompt, tools, Collections.emptyList());
  }

  /**
   * Generates the welcome message for a chatbot and persists it as a chat message in a specific chat. If
   * text generation for the specified chatbot is enabled, a personalized greeting is generated
   * according to the chatbots configuration, otherwise a static message will be returned.
   *
   * @param chat      the chat to create the generated welcome message in.
   * @param chatbotId the unique ID of the Chatbot who will generate the welcome message.
   * @param userId    the unique ID of the user who requests the welcome message.
   * @throws ServiceException        in case of problems reading data from or writing data to the database.
   * @throws NullPointerException if any of the arguments is {@code null}.
   * @throws SQLException if there are problems accessing the database directly.
   */
  public void generateWelcomeMessageChat(@NotNull Chat chat, @NotNull Long userId,
      @NotNull Long chatbotId) throws ServiceException, SQLException {
    Objects.requireNonNull(chat, "ChatbotService.generateWelcomeMessageChat: chat must not be null");
    Objects.requireNonNull(userId, "ChatbotService.generateWelcomeMessageChat: userIdId must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.generateWelcomeMessageChat: chatbotId must not be null");

    // Generate welcome message
    ChatResult chatResult = generateWelcomeMessage(chat.getOrgId(), /* userIdId= */ userId, chatbotId);
    // null covers a disabled welcome message and a missing prompt. In both cases no chat message
    // is stored.
    if (chatResult == null) {
      return;
    }

    // Store generated message as a new message in the chat, sent from the Chatbot without a quoted message.
    Long chatbotMessageId = MessageDao.createChatbotMessage(chat.getId(),
        chatResult.getContent(), chatbotId, /* quotedMsgId= */ null, chat.getOrgId(), connection);

    // Update welcome message prompt to use the generated Message as reference
    if (chatResult.getPromptIds().isEmpty()) {
      Logger.logTrace("Welcome message was a static message, so no need to update Prompts");
      return;
    }

    try {
      // This links the prompts recorded for the LLM call to the stored chatbot message, which
      // happens only for generated greetings.
      promptDao.setChatMessageId(chatResult.getPromptIds(), chatbotMessageId);
    } catch (DaoException exception) {
      throw new ServiceException(
          "Error while trying to set chatMessageId " + chatbotMessageId + " to prompts", exception);
    }
  }

  /**
   * Receives a new {@link Message} for a chatbot and registers it as an incoming message. The
   * message can be of any type and access to chat attachments is provided if appropriate.
   *
   * @param orgId the unique ID of the organization to receive the message for.
   * @param chatbotId the unique ID of the Chatbot to receive the message.
   * @param msg   the chat message that was received.
   * @param attachments list of attachments connected to the input {@link Message}
   * @throws ServiceException if an error occurs.
   * @throws SQLException if there are problems accessing the database directly.
   * @throws NullPointerException if any of the arguments is {@code null}.
   */
  public void receiveChatMessage(@NotNull Long orgId, @NotNull Long chatbotId,
                                       @NotNull Message msg, @NotNull List<Attachment> attachments)
          throws ServiceException, SQLException {
    Objects.requireNonNull(msg.getSender(),
            "ChatbotService.receiveChatMessage: message.getSender() must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.receiveChatMessage: chatbotId must not be null");
    Objects.requireNonNull(msg, "ChatbotService.receiveChatMessage: message must not be null");
    Objects.requireNonNull(attachments, "ChatbotService.receiveChatMessage: attachments must not be null");

    // The sender ID is used as the requesting user when loading the chatbot.
    ChatbotTo chatbotTo = getChatbotForOrg(orgId, msg.getSender(), chatbotId);
    if (chatbotTo == null) {
      throw new ServiceException("Error while trying to receive message " + msg.getId() + ": Chatbot " + chatbotId + " not found");
    }
    List<ToolDefinition> llmTools = llmToolDao.getToolsForChatbot(chatbotId);

    // The history includes disabled messages. The next line overwrites the body of the last
    // element with the encoded incoming message, including any quote. An empty history throws
    // IndexOutOfBoundsException there.
    List<Message> chatMessages = DaoFactory.getDao(MessageDao.class).findChatMessagesSorted(
            msg.getQuoteFromToMsgId(), /* includeDisabled= */ true, connection);

    // Format last message to make clear what the latest message is
    chatMessages.get(chatMessages.size() - 1).setMessageBody(encodeMessage(msg));

    // The prompts are built from the whole history, unlike the addressed path, which sends only
    // the single message.
    List<ChatMessage> prompts = buildPrompts(chatbotTo, chatMessages);

    ChatCompletionPrompt prompt = new ChatCompletionPrompt(msg.getSender(), prompts, chatbotTo.getTemperature());
    prompt.setUserId(msg.getSender());
    // This returns without waiting for the LLM. The answer, or an error text, is stored later by
    // the callback with its own connection, and the answer does not quote msg.
    LlmProviderThreadManager.getInstance().submitTask(orgId,
            LlmTask.create(msg.getQuoteFromToMsgId(), chatbotTo.getLlmProviderId(), prompt, llmTools, attachments)).
            whenComplete(handleLlmResult(orgId, chatbotId, prompt, msg, /* quoted= */ false));

  }

    /**
     * Receives a new {@link Message} for a chatbot result and registers it as an incoming message.
     * LLM answer if the chat bot name explicitly mentioned at the beginning of the message.
     * Only pure text message are support with this method.
   *
   * @param orgId the unique ID of the organization to receive the message for.
   * @param chatbotId the unique ID of the Chatbot to receive the message.
   * @param msg   the chat message that was received.
   * @throws ServiceException if an error occurs.
   * @throws SQLException if there are problems accessing the database directly.
   * @throws NullPointerException if any of the arguments is {@code null}.
   */
  public void receiveChatMessageIfAddressed(@NotNull Long orgId, @NotNull Long chatbotId,
      @NotNull Message msg) throws ServiceException, SQLException {
    Objects.requireNonNull(msg.getSender(),
        "ChatbotService.receiveChatMessageIfAddressed: message.getSender() must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.receiveChatMessageIfAddressed: chatbotId must not be null");
    Objects.requireNonNull(msg, "ChatbotService.receiveChatMessageIfAddressed: message must not be null");

    ChatbotTo chatbotTo = getChatbotForOrg(orgId, msg.getSender(), chatbotId);
    if (chatbotTo == null) {
      throw new ServiceException("Error while trying to receive message " + msg.getId() + ": Chatbot " + chatbotId + " not found");
    }
    // Adding '@' to the String concatenates. For a chatbot named "Helper", "@helper what is X"
    // matches case-insensitively. The check is a prefix match only, so "@Helper2 hi" also passes.
    String mention = '@' + chatbotTo.getName();
    String messageString = new String(msg.getMessageBody());
    if (!messageString.toLowerCase().startsWith(mention.toLowerCase())) {
      Logger.logSevere("Message " + msg.getId() + " does not start with " + mention + " so message " +
              "will not be received by chatbot " + chatbotId);
      return;
    }

    // This strips the mention by length and trims: "@Helper what is X" gives "what is X". A bare
    // "@Helper" leaves "", and encodeMessageWithQuote then falls back to the full body.
    messageString = messageString.substring(mention.length()).trim();
    messageString = new String(encodeMessageWithQuote(msg, messageString));
    // Only this one user message is sent, with no history and no system instructions.
    List<ChatMessage> prompts = Collections.singletonList(new ChatMessage(Role.USER, messageString));

    ChatCompletionPrompt prompt = new ChatCompletionPrompt(msg.getSender(), prompts, chatbotTo.getTemperature());
    prompt.setUserId(msg.getSender());

    List<ToolDefinition> llmTools = llmToolDao.getToolsForChatbot(chatbotId);

    // quoted=true makes the stored answer reference msg as its quoted message. Attachments are
    // never passed on this path.
    LlmProviderThreadManager.getInstance().submitTask(orgId,
            LlmTask.create(msg.getQuoteFromToMsgId(), chatbotTo.getLlmProviderId(), prompt, llmTools, Collections.emptyList())).
            whenComplete(handleLlmResult(orgId, chatbotId, prompt, msg, /* quoted= */ true));
  }

  private final byte[] encodeMessage(Message message) throws SQLException, ServiceException {
    return encodeMessageWithQuote(message, null);
  }

  /**
   * Adds the content of the message as a quote if possible.
   * @param message the message to get quote from
   * @param messageText the text to be added as a quote if message provides a quote
   * @return the byte representation of encoded message
   * @throws SQLException if there are problems accessing the database directly.
   * @throws ServiceException if message replies to unknown message.
   */
  private final byte[] encodeMessageWithQuote(@NotNull Message message, String messageText)
      throws SQLException, ServiceException {
    Objects.requireNonNull(message, "ChatbotService.addQuoteIfNeeded: message must not be null");

    // A null or blank messageText falls back to the stored message body.
    String text = StringUtil.hasText(messageText) ? messageText : new String(message.getMessageBody());
    // If it is a reply to another message, add original content as quote
    if (message.getChatId() != null) {
      Message chatMsg =
          DaoFactory.getDao(MessageDao.class).findMessage(message.getChatId(), connection);
      if (chatMsg != null) {
        return QuoteFormatter.quoteFormat.apply(new String(chatMsg.getMessageBody()), text).getBytes();
      } else {
        throw new ServiceException(
            "Message " + message.getId() + " contained a reply to message " + message.getChatId()
                + " but this message could not be found in database");
      }
    } else if(message.getQuote() != null) {
      // An inline quote is used only when no referenced message ID is set.
      return QuoteFormatter.quoteFormat.apply(new String(message.getQuote()), text).getBytes();
    }

    return text.getBytes();
  }

  /**
   * Handles the incoming {@link ChatResult} by storing it in the database.
   *
   * @param orgId  the unique ID of the organization to receive the message for.
   * @param chatbotId the unique ID of the Chatbot to receive the message.
   * @param prompt the prompt sent to the LLM.
   * @param msg   the chat message that was received.
   * @param quoted whether to quote the prompt message in the answer.
   * @return the consumer that handles the result.
   */
  private final BiConsumer<ChatResult, Throwable> handleLlmResult(@NotNull Long orgId, @NotNull Long chatbotId,
          @NotNull ChatCompletionPrompt prompt, @NotNull Message msg, boolean quoted) {
    Objects.requireNonNull(orgId, "ChatbotService.handleLlmResult: orgId must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.handleLlmResult: chatbotId must not be null");
    Objects.requireNonNull(prompt, "ChatbotService.handleLlmResult: prompt must not be null");
    Objects.requireNonNull(msg, "ChatbotService.handleLlmResult: message must not be null");

    // A failed LLM call still produces an answer in the chat: a fixed English error text from
    // ErrorFactory is stored in place of the LLM output.
    return (res, exception) -> {
      if (exception == null) {
        persistLlmAnswer(orgId, chatbotId, prompt, msg, quoted).accept(res);
      } else {
        persistLlmAnswer(orgId, chatbotId, prompt, msg, quoted)
                .accept(new ChatResult(OrgThemeService.getOrgTheme(orgId).translate("96001141", "en"),
                        prompt.getRecipients()));
      }
    };
  }

  /**
   * Persists the incoming LLM answer by creating a new chatbot message in the database based on the
   * {@link ChatResult}.
   *
   * @param orgId  the unique ID of the organization to receive the message for.
   * @param chatbotId the unique ID of the Chatbot to receive the message.
   * @param prompt the prompt sent to the LLM.
   * @param msg   the chat message that was received.
   * @param quoted whether to quote the prompt message in the answer.
   * @return the consumer that handles the result.
   */
  private final Consumer<ChatResult> persistLlmAnswer(@NotNull Long orgId, @NotNull Long chatbotId,
          @NotNull ChatCompletionPrompt prompt, @NotNull Message msg, boolean quoted) {
    Objects.requireNonNull(orgId, "ChatbotService.persistLlmAnswerAsChatMessage: orgId must not be null");
    Objects.requireNonNull(chatbotId, "ChatbotService.persistLlmAnswerAsChatMessage: chatbotId must not be null");
    Objects.requireNonNull(prompt, "ChatbotService.persistLlmAnswerAsChatMessage: prompt must not be null");
    Objects.requireNonNull(msg, "ChatbotService.persistLlmAnswerAsChatMessage: message must not be null");

    return (result) -> {
      Connection newConnection = null;
      try {
        // The callback can run on whichever thread completes the task, so it uses a fresh
        // connection rather than the injected one.
        newConnection = RequestContext.current().acquireConnection();
        // Clearing and re-registering makes the PromptRepository fetched below resolve to
        // newConnection. The answer message and its prompt links then commit or roll back
        // together.
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, newConnection);
        // Create answer chat message
        Long savedChatMessageId = MessageDao
                .createChatbotMessage(msg.getQuoteFromToMsgId(), result.getContent(), chatbotId,
                        quoted ? msg.getId() : null, orgId, newConnection);

          // Set chat message id to each prompt
          ServiceLocator.getInstance().getService(PromptRepository.class).setChatMessageId(result.getPromptIds(), savedChatMessageId);
          // The commit happens only after both the message insert and the prompt linking succeed.
          RequestContext.current().commit(newConnection);
      } catch (SQLException | ServiceException | RestException | DaoException exception) {
        if (newConnection != null) {
          RequestContext.current().rollback(newConnection, exception);
        }
        Logger.logStackTrace(exception);
        // A Consumer cannot throw checked exceptions, so the failure is rethrown wrapped after
        // rollback and logging. The finally block still releases the connection.
        throw new LlmRuntimeException(
                "Error while trying to persist LLM answer as chat Message in database", exception);
      } finally {
        if(newConnection != null) {
          RequestContext.current().release(newConnection);
        }
      }
    };
  }

  /**
   * Builds a list of prompts with the provided ordered list of chat {@link Message Messages}.
   *
   * @param chatbotTo     the chatbot to use for the provided {@link ChatMessage Messages}
   * @param chatMessages the {@link Message Messages} to use to construct the prompts
   * @return a list of {@link ChatMessage prompts} constructed from the provided messages in the
   * correct order.
   */
  private final List<ChatMessage> buildPrompts(ChatbotTo chatbotTo,
          List<Message> chatMessages) {
    PromptAccumulator promptAccumulator = PromptAccumulators.PROMPT_ACCUMULATOR;
    List<Message> resultingChatMessages = new ArrayList<>(chatMessages);
    // When the history starts with a message from this chatbot, such as its welcome message, the
    // provider decides whether that first message is kept.
    if(!chatMessages.isEmpty() && chatbotTo.getId().equals(chatMessages.get(0).getSenderChatbot())) {
      LlmProvider provider;
      try {
        // The provider is looked up only when the first message is from this chatbot. An unknown
        // provider fails the request with an unchecked IllegalArgumentException.
        provider = llmProviderLookup.getProvider(chatbotTo.getVersion(), chatbotTo.getLlmProviderId());
      } catch (DaoException e) {
        throw new IllegalArgumentException("Chatbot with id " + chatbotTo.getId() +
            " defined unknown LlmProviderId " + chatbotTo.getLlmProviderId(), e);
      }
      if(provider == null) {
        throw new IllegalArgumentException("Chatbot with id " + chatbotTo.getId() +
                " defined unknown LlmProviderId " + chatbotTo.getLlmProviderId());
      }
      // The first message is dropped unless the provider requires a single leading assistant
      // message.
      if(!provider.getAlwaysSingleAssistantMsg()) {
        resultingChatMessages.remove(0);
      }
    }

    List<ChatMessage> promptMessages = new ArrayList<>();
    // Instructions, when present, are always the first prompt.
    if (StringUtil.hasText(chatbotTo.getInstructions())) {
      promptMessages.add(new ChatMessage(Role.SYSTEM, chatbotTo.getInstructions()));
    }
    promptMessages.addAll(
            resultingChatMessages.stream().map((x) -> {
              // Only this chatbot's own messages become ASSISTANT. Messages from users and from
              // other chatbots become USER.
              Role role = chatbotTo.getId().equals(x.getSenderChatbot()) ? Role.ASSISTANT : Role.USER;
              // A null body becomes an empty prompt rather than being skipped.
              String content = x.getMessageBody() != null ?
                      new String(x.getMessageBody()) : "";
              return new ChatMessage(role, content);
            }).reduce(new ArrayList<>(), promptAccumulator::accumulate, (a, b) -> {
              throw new UnsupportedOperationException("Parallel stream execution not supported " +
                      "because order of messages need to be preserved");
            }));
    return promptMessages;
  }

  /**
   * Gets a list of all {@link Chatbot} objects of the specified organization whose name
   * matches the provided name pattern.
   *
   * @param orgId     the unique ID of the organization the chatbot belongs to
   * @param userId    the unique ID of the user that requested the lookup
   * @param chatbotNamePattern the name pattern to match the chatbot name
   * @return a list of {@link ChatBotSettings} objects with details about the chatbot
   * @throws ServiceException in case of problems reading data from the database
   */
  public @NotNull List<ChatBotSettings> lookupChatbots(@NotNull Long orgId,
        @NotNull Long userId, @Nullable String chatbotNamePattern)
        throws ServiceException {

    Objects.requireNonNull(orgId, "ChatbotService.lookupChatbots: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.lookupChatbots: userIdId must not be null");

    // A null or empty pattern returns an empty list without querying.
    if (StringUtil.isNullOrEmpty(chatbotNamePattern)) {
      return Collections.emptyList();
    }

    Chatbot selection = new Chatbot();
    selection.setOrgId(orgId);
    try {
      selection.addOrderByColumn("name", 23);
      // The pattern is lowercased and wrapped in '%': "Bot" becomes "%bot%".
      selection.addCondition("name", 5,
          '%' + chatbotNamePattern.toLowerCase() + '%');
    } catch (DatabaseException exception) {
      throw new ServiceException(
          "Error while trying to build pattern to search for chatbot with name '" + chatbotNamePattern, exception);
    }

    try {
      return BaseTransferObject.convertList(chatbotDao.findMatching(selection), ChatBotSettings::new);
    } catch (DaoException exception) {
      throw new ServiceException(
          "Error while trying to search for chatbot with name '" + chatbotNamePattern, exception);
    }
  }

  /**
   * Removes all specified {@link Chatbot} objects from the system, including all related artifacts.
   *
   * @param orgId     the unique ID of the organization to delete the chatbot from
   * @param userId    the unique ID of the user that requested the deletion
   * @param chatbotIds the list of chatbots to delete
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public void deleteChatbots(@NotNull Long orgId, @NotNull Long userId,
                                  @NotNull Collection<Long> chatbotIds) throws ServiceException {
    Objects.requireNonNull(orgId, "deleteChatbots: orgId must not be null");
    Objects.requireNonNull(userId, "deleteChatbots: userIdId must not be null");
    Objects.requireNonNull(chatbotIds, "deleteChatbots: chatbotIds must not be null");

    if (chatbotIds.isEmpty()) {
      return;
    }

    // The limit is checked before filtering, so 1001 IDs are rejected even if duplicates or
    // foreign IDs would reduce the count.
    if (chatbotIds.size() > 1_000) {
      throw new IllegalArgumentException("Cannot delete more than 1000 chatbots at the same time");
    }

    Set<Long> orgChatbotIds;
    try {
      orgChatbotIds = chatbotDao.getChatbotsByOrg(orgId).stream()
          .map(Chatbot::getChatbotId).collect(Collectors.toSet());
    } catch (DaoException exception) {
      throw new ServiceException("Error while trying to get all Chatbots of org " + orgId,
          exception);
    }

    // IDs not owned by orgId are dropped without error, and duplicates are removed before
    // deletion.
    deleteChatbotRecords(chatbotIds.stream().filter(orgChatbotIds::contains).distinct()
        .collect(Collectors.toList()));
  }


  /**
   * Removes all {@link Chatbot Chatbots} for a specified user from the system, including all related
   * artifacts.
   *
   * @param orgId    the unique ID of the organization to delete the user's chatbots from
   * @param userId the owner of the chatbots to delete
   * @throws ServiceException in case of problems reading data from or writing data to the database
   */
  public void deleteChatbotsOfOwner(@NotNull Long orgId, @NotNull Long userId)
      throws ServiceException {
    Objects.requireNonNull(orgId, "ChatbotService.deleteChatbotsOfOwner: orgId must not be null");
    Objects.requireNonNull(userId, "ChatbotService.deleteChatbotsOfOwner: userIdId must not be null");

    List<Chatbot> chatbots;
    try {
      chatbots = chatbotDao.getOwnedChatbots(orgId, userId);
    } catch (DaoException e) {
      throw new ServiceException("Error while trying to get chatbots of owner userIdId " + userId, e);
    }

    // This is not capped here. An owner with more than 1000 chatbots fails with
    // IllegalArgumentException in deleteChatbotRecords.
    deleteChatbotRecords(chatbots.stream().map(Chatbot::getChatbotId).collect(Collectors.toList()));
  }

  private final void deleteChatbotRecords(@NotNull Collection<Long> chatbotIds) throws ServiceException {
    Objects.requireNonNull(chatbotIds, "ChatbotService.deleteChatbot: chatbotId must not be null");

    if (chatbotIds.isEmpty()) {
      return;
    }

    if (chatbotIds.size() > 1_000) {
      throw new IllegalArgumentException("Cannot delete more than 1000 chatbots at the same time");
    }

    // deleteChatbotMembers remove all Chatbot as <chat> members
    try {
      // Dependent rows are handled before the Chatbot rows are deleted: members, then receivers,
      // then message senders, then tool links. Any failure stops the sequence, and the steps
      // before it have already been issued.
      long cbmCount =
          DaoFactory.getDao(ChatMemberRepository.class).deleteChatbotMembers(chatbotIds, connection);
      Logger.logInfo("Deleted " + cbmCount + " ChatMember objects from the DB");
    } catch (SQLException | DatabaseException exception) {
      throw new ServiceException(
          "Could not delete chatbots because deletion of ChatMember failed", exception);
    }
    // delete receiving messages from Chatbot
    try {
      long mrCount =
          DaoFactory.getDao(MessageReceiverDao.class).deleteChatbotReceivers(chatbotIds, connection);
      Logger.logInfo("Deleted " + mrCount + " MessageReceiver objects from the DB");
    } catch (SQLException | DatabaseException exception) {
      throw new ServiceException(
          "Could not delete chatbots because deletion of MessageReceiver failed", exception);
    }
    // update all messages from Chatbot
    try {
      // Messages sent by the chatbots are kept. Only their chatbot sender reference is cleared, so
      // chat history survives deletion.
      long msgCount =
          DaoFactory.getDao(MessageDao.class).clearChatbotSenderIds(chatbotIds, connection);
      Logger.logInfo("Deleted " + msgCount + " Message objects from the DB");
    } catch (DatabaseException | SQLException exception) {
      throw new ServiceException(
          "Could not delete chatbots because update of Message failed", exception);
    }
    // delete all ChatbotTool entries for those chatbots
    try {
      long chatbotToolDeletedCount = chatbotToolDao.deleteToolsByChatbotIds(chatbotIds);
      Logger.logInfo("Deleted " + chatbotToolDeletedCount + " ChatbotTool objects from the DB");
    } catch (DaoException e) {
      throw new ServiceException("Could not delete chatbots because update of ChatbotTool failed", e);
    }

    // delete chatbot last object
    try {
      // This runs last, once nothing handled above still refers to these chatbots.
      long cbDelCount = chatbotDao.deleteChatbots(chatbotIds);
      Logger.logInfo("Deleted " + cbDelCount + " Chatbot objects from the DB");
    } catch (DaoException e) {
      throw new ServiceException("Could not delete chatbot "+chatbotIds, e);
    }
  }
  /**
   * Deletes all {@link Chatbot chatbots} that are related to an organization and set of
   * {@link LlmProvider LLM providers}.
   *
   * @param orgId       the unique ID of the organization to delete the chatbot from
   * @param llmProviderIds the unique IDs of the related LLM providers
   * @throws ServiceException in case of problems reading data from or writing data to the database
   * @return the number of chatbots that were removed from the system.
   */
  final long deleteChatbotsForLlmProvider(@NotNull Long orgId,
          @NotNull Collection<Long> llmProviderIds) throws ServiceException {
    Objects.requireNonNull(orgId, "ChatbotService.deleteChatbotsForLlmProvider: orgId must not be null");
    Objects.requireNonNull(llmProviderIds, "ChatbotService.deleteChatbotsForLlmProvider: llmProviderIds must not be null");
    // An empty provider list returns 0 without querying.
    if (llmProviderIds.isEmpty()) {
      return 0;
    }

    Chatbot selector = new Chatbot();
    selector.setOrgId(orgId);
    try {
      selector.addCondition("llmProviderId", 12, llmProviderIds);
    } catch (DatabaseException e) {
      throw new ServiceException("Error while building pattern to delete chatbots by llmProviderIds", e);
    }

    List<Chatbot> chatbots;
    try {
      chatbots = chatbotDao.findMatching(selector);
    } catch (DaoException e) {
      throw new ServiceException("Could not delete chatbots for llmProviderIds", e);
    }
    if(chatbots.isEmpty()) {
      return 0;
    }

    // The returned count is the number of distinct chatbot IDs found, not the row count reported
    // by the delete.
    Set<Long> chatbotIds = chatbots.stream().map(Chatbot::getChatbotId).collect(Collectors.toSet());
    deleteChatbotRecords(chatbotIds);
    return chatbotIds.size();
  }
}
