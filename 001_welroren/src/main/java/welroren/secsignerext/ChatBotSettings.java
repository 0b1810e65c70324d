package welroren.secsignerext;

public class ChatBotSettings extends BaseTransferObject {

    private String name;
    /**
     * Starts as "chatbot". This class exposes only name.
     */
    private String botType = "chatbot";

    public String getName() {
        return name;
    }
}
