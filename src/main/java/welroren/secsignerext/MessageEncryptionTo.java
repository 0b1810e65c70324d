/*
 * Derives optional encryption details from a message: a key id taken from getFwdFromToMsgId and a
 * payload decoded from the message's quote bytes.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.Message;

public class MessageEncryptionTo extends BaseTransferObject
{
    private static final long serialVersionUID = -3315159385023228043L;
    private Long keyId;
    private String encryptedPayload;

    @Nullable
    public static MessageEncryptionTo fromMessage(@NotNull Message message)
    {
        // Without that id there is no encryption object at all, so callers get null rather than an
        // empty one.
        if (message.getFwdFromToMsgId() == null)
            return null;

        MessageEncryptionTo encryptionTo = new MessageEncryptionTo();
        encryptionTo.keyId = message.getFwdFromToMsgId();
        // The payload is decoded as UTF-8 only when quote bytes exist; otherwise it stays null.
        if (message.getQuote() != null)
            encryptionTo.encryptedPayload = new String(message.getQuote(), StandardCharsets.UTF_8);

        return encryptionTo;
    }

    public Long getKeyId() {
        return keyId;
    }

    public String getEncryptedPayload() {
        return encryptedPayload;
    }
}
