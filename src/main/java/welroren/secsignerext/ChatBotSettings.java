package welroren.secsignerext;

public class ChatBotSettings extends BaseTransferObject {

    private Long id;

    private String name;
    /**
     * Starts as "chatbot". This class exposes only name.
     */
    private String botType = "chatbot";

    public ChatBotSettings() {
    }

    /**
     * The settings shown for a chatbot found by a lookup: its name.
     */
    public ChatBotSettings(welroren.ai.bo.Chatbot chatbot) {
        this.id = chatbot.getId();
        this.name = chatbot.getName();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
