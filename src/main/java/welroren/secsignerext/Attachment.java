package welroren.secsignerext;

/**
 * A file attached to a chat message, handed to the LLM tools of the chat's answer.
 */
public class Attachment extends HttpContent {

    public Attachment(byte[] data, String fileName) {
        super(data, fileName);
    }
}
