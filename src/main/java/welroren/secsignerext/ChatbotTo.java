/*
 * Transfer object for a chatbot, with static converters in both directions between it and the
 * Chatbot business object. convertBoToTo first copies the shared properties through
 * BaseTransferObject, then rewrites three fields by hand: the BO temperature, held in tenths,
 * becomes a decimal, and the UTF-8 byte arrays for system prompt and welcome message become
 * strings. convertToBo goes the other way through a property map handed to BaseDao.toBo, then sets
 * the same three fields again, so the hand-made conversion replaces whatever the generic copy
 * wrote there.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Chatbot;

public class ChatbotTo extends BaseTransferObject {

    private Long id;
    private Long version;
    private String name;
    private String description;
    /**
     * Text form of the BO system prompt; convertToBo stores null here as an empty byte array, and
     * convertBoToTo reads an empty array back as null.
     */
    private String instructions;
    /**
     * Converted to and from the BO welcome message bytes the same way as instructions, with the
     * same null and empty-array rule.
     */
    private String welcomeMessage;
    private Long llmProviderId;
    /**
     * Decimal value here, while the BO holds an integer count of tenths; the two converters scale
     * by 10 in each direction.
     */
    private Double temperature;
    private Boolean enabled;
    private Boolean published;
    private boolean generateWelcomeMsg;
    private boolean disableWelcomeMsg;

    private List<ChatbotToolTo> tools;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public Long getLlmProviderId() {
        return llmProviderId;
    }

    public void setLlmProviderId(Long llmProviderId) {
        this.llmProviderId = llmProviderId;
    }

    public boolean isGenerateWelcomeMsg() {
        return generateWelcomeMsg;
    }

    public void setGenerateWelcomeMsg(boolean generateWelcomeMsg) {
        this.generateWelcomeMsg = generateWelcomeMsg;
    }

    public boolean isDisableWelcomeMsg() {
        return disableWelcomeMsg;
    }

    public void setDisableWelcomeMsg(boolean disableWelcomeMsg) {
        this.disableWelcomeMsg = disableWelcomeMsg;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getPublished() {
        return published;
    }

    public List<ChatbotToolTo> getTools() {
        return tools;
    }

    public void setTools(List<ChatbotToolTo> tools) {
        this.tools = tools;
    }


    /**
     * Generates a TO from a BO.
     *
     * @param bo the BO to use
     * @param to The TO to get the data.Will be returned.
     * @return the (filled) TO.
     */
    public static ChatbotTo convertBoToTo(@NotNull Chatbot bo, @NotNull ChatbotTo to) {
        Objects.requireNonNull(bo, "ChatbotTO.convertBoToTO: bo must not be null");
        Objects.requireNonNull(to, "ChatbotTO.convertBoToTO: to must not be null");
        // The generic copy runs first; temperature, instructions and welcome message are then set
        // by hand below, so any value it left in those three fields is replaced.
        ChatbotTo toOut = BaseTransferObject.copyFromBusinessObject(bo, to);
        // The BO keeps temperature in tenths, so 7 becomes 0.7. A null BO temperature stays null.
        toOut.setTemperature(bo.getTemperature() != null ? bo.getTemperature().doubleValue() / 10.0 : null);
        // An empty prompt array maps to null, the same as a missing one, so this path never gives
        // the TO an empty string.
        byte[] systemPrompt = bo.getSystemPrompt();
        toOut.setInstructions(systemPrompt != null && systemPrompt.length > 0 ? new String(systemPrompt, StandardCharsets.UTF_8) : null);
        byte[] welcomeMessage = bo.getWelcomeMessage();
        toOut.setWelcomeMessage(welcomeMessage != null && welcomeMessage.length > 0 ? new String(welcomeMessage, StandardCharsets.UTF_8) : null);
        return toOut;
    }


    /**
     * Generates a BO from a TO.
     *
     * @param to The TO to use.
     * @param bo The target Bo-Object
     * @return the filled BO.
     */
    public static Chatbot convertToBo(ChatbotTo to, Chatbot bo) throws ServiceException {
        Objects.requireNonNull(to, "ChatbotTO.convertTOToBO: to must not be null");
        Objects.requireNonNull(bo, "ChatbotTO.convertTOToBO: bo must not be null");
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // two extra property names are added.
        List<String> propertyNames = new ArrayList<>(Arrays.asList(ChatbotPropertyNames.PROPERTY_NAMES));
        propertyNames.add("temperature");
        propertyNames.add("chatbotTools");
        Chatbot toOut;
        try {
            // The TO is turned into a map limited to the listed property names, and BaseDao.toBo
            // writes that map onto the given bo.
            toOut = BaseDao.toBo(toMap(to, false, propertyNames.toArray(new String[0]), null), bo);
        } catch (IllegalArgumentException e) {
            // Callers see only ServiceException, with the parse error kept as its cause.
            // BaseDao.toBo reports a value it cannot convert as IllegalArgumentException.
            throw new ServiceException("Error while trying to convert ChatbotTO to Chatbot BO", e);
        }
        // The cast truncates toward zero: 0.75 gives 7.5, which is stored as 7 and read back by
        // convertBoToTo as 0.7. A null temperature stays null.
        toOut.setTemperature(to.getTemperature() != null ? (int) (to.getTemperature() * 10.0) : null);
        // A null text is stored as an empty array rather than null, so the BO always receives a
        // non-null prompt and welcome message.
        toOut.setSystemPrompt(to.getInstructions() != null ?
                to.getInstructions().getBytes(StandardCharsets.UTF_8) : new byte[0]);
        toOut.setWelcomeMessage(to.getWelcomeMessage() != null ?
                to.getWelcomeMessage().getBytes(StandardCharsets.UTF_8) : new byte[0]);
        return toOut;
    }
}
