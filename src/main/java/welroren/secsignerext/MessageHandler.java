/*
 * Message endpoint allowing READ_UPDATE_METHODS. Reads return one message map for an id in the
 * path, or all messages keyed by id string. Updates post a new message into a portfolio chat, with
 * an optional subject, reply reference, quote options and uploaded attachments.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.Message;

public class MessageHandler extends PortalPageBase {
    private static final Set<Integer> messageMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return messageMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        Long messageId;
        if (this.hasUrlParams()) {
            messageId = this.getLongParam(0);
            Message message = this.getPortalService().getMessage(messageId);
            this.result = this.getPortalService().getMessageMap(message);
        } else {
            boolean includeDetails = this.hasRequestParam("includePreview");
            List<Message> messages = this.getPortalService().listMessages(includeDetails);
            for (Message message : messages) {
                this.result.put(message.getId().toString(), this.getPortalService().getMessageMap(message));
            }
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        // Posting takes no path segments; the target portfolio comes from the "chatId" parameter.
        if (this.hasUrlParams()) {
            throw this.wrongParameterCount();
        }
        Long portfolioId;
        portfolioId = this.getLongFirst("chatId");
        Long inReplyToId = this.getLongFirst("replyTo", "inReplyToMsgId");
        // Forwarding is not read from the request, so createMessage always receives a null forward
        // id.
        Long forwardId = null;
        // The body comes from "content" or "message" and becomes an empty string when both are
        // absent, while the subject may stay null.
        String message = StringUtil.nullToEmpty(this.getRequestParam("content", "message"));
        String subject = this.getRequestParam("subject");
        Map<String, Object> quoteOptsMap = MapUtils.getValue(this.getParameters(), "quote");
        // Quote options are built only when the "quote" map is non-empty; otherwise null is
        // passed.
        MessageEncryptionTo quote = MapUtils.isNotEmpty(quoteOptsMap) ? BaseTransferObject.fillFromMap(quoteOptsMap, new MessageEncryptionTo()) : null;
        List<HttpContent> attachments = this.getRequest().getAllFiles();
        // Without a chatId nothing is created and the result gets no "messageid", yet no error is
        // raised.
        if (portfolioId != null) {
            Long messageId = this.getPortalService().createMessage(portfolioId, subject, message, quote, attachments, inReplyToId, forwardId);
            this.result.put("messageid", messageId);
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
    }
}
