package welroren.secsignerext;

public class ChatBotSettings extends BaseTransferObject {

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
        this.name = chatbot.getName();
    }

    public String getName() {
        return name;
    }
}
