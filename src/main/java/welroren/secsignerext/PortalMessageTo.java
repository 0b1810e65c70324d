/*
 * Flattens a message business object into a transfer object for one user. Ids and dates are
 * copied, the body bytes are decoded to text and a preview, the label, encryption details and
 * attachments are built by their own factories, and the outgoing flag compares the sender with the
 * current user. The setters let callers overwrite single fields after the factory ran.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Message;

public class PortalMessageTo extends BaseTransferObject
{
    private static final long serialVersionUID = 2576477965182158852L;

    private Long messageId;
    private Long noteId;
    private Long threadId;
    private Long senderId;
    private Long receivedAt;
    private Boolean outgoing;
    private List<Long> recipientIds;
    private String subject;
    private String bodyText;
    private String bodyPreview;
    private Long folderId;
    private Long flags;
    private MessageEncryptionTo encryption;
    private LabelTo labelInfo;
    private Date sentDate;
    private Date receivedDate;
    private List<ByteCodec> attachments;

    /**
     * Both arguments must be non-null: currentUserId is dereferenced for equals, and a missing
     * label type id makes LabelTo.create throw NullPointerException.
     */
    public static PortalMessageTo fromMessage(@NotNull Message message, @NotNull Long currentUserId)
    {
        PortalMessageTo portalMessageTo = new PortalMessageTo();
        portalMessageTo.messageId = message.getId();
        portalMessageTo.noteId = message.getQuoteFromToMsgId();
        portalMessageTo.threadId = message.getChatId();
        portalMessageTo.senderId = message.getSender();
        portalMessageTo.receivedAt = message.getSenderChatbot();
        // False when the message has no sender, since equals with null yields false; e.g. user 7
        // with sender 7 gives true, and sender 9 gives false.
        portalMessageTo.outgoing = currentUserId.equals(message.getSender());
        portalMessageTo.recipientIds = message.getMessageIds();
        portalMessageTo.subject = message.getSubject();
        if (message.getMessageBody() != null)
            portalMessageTo.bodyText = new String(message.getMessageBody(), StandardCharsets.UTF_8);
        // Computed from the already decoded bodyText with a limit of 100, so this line must stay
        // after the decoding step.
        portalMessageTo.bodyPreview = StringUtil.truncateWithEllipsis(portalMessageTo.bodyText, 100);
        portalMessageTo.labelInfo = LabelTo.fromTypeId(message.getLabelTypeId());
        portalMessageTo.folderId = message.getChatId();
        portalMessageTo.flags = message.getInReplyToMsgId();
        // Null when the message has no forwarded id, because MessageEncryptionTo.fromMessage
        // returns null then.
        portalMessageTo.encryption = MessageEncryptionTo.fromMessage(message);
        portalMessageTo.sentDate = message.getDateCreated();
        portalMessageTo.receivedDate = message.getDateCreated();
        // A null attachment list becomes an empty list through convertList.
        portalMessageTo.attachments = BaseTransferObject.convertList(message.getAttachments(), ByteCodec::fromAttachment);

        return portalMessageTo;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public void setBodyPreview(String bodyPreview) {
        this.bodyPreview = bodyPreview;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Long getReceivedAt() {
        return receivedAt;
    }
}
