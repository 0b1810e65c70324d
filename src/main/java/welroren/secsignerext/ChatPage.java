/*
 * Exposes one chat resource as REST handlers on top of the portal service. Reads either return one
 * chat's map, picked by the first URL segment, or every chat of the portal service keyed by its
 * ID. Updates either change an existing chat or, without URL segments, create a new one. Deletes
 * only remove members. Parameter lookups go through the case-insensitive map of the page base.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.Chat;

public class ChatPage extends PortalPageBase
{
	/**
	 * Chats accept every method, so the read, update and delete handlers below are all reachable.
	 */
	private static final Set<Integer> chatMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return chatMethods;
	}


	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if(this.hasUrlParams())
		{
			final Chat chat;
			// The chat ID is always the first URL segment.
			final Long chatId = this.getLongParam(0);

			boolean initialize = true;
			final boolean includePreview = this.hasRequestParam("includePreview");
			
			// The Info parameter switches to the variant that loads the chat together with its
			// messages; both variants pass the includePreview flag on.
			if(this.hasParams("Info"))
				chat = this.getPortalService().getChatWithMessages(chatId,includePreview);
			else
				chat = this.getPortalService().getChat(chatId, initialize,includePreview); 
			
			// One chat replaces the whole result map instead of being added to it.
			this.result = this.getPortalService().getChatMap(chat);
		}
		else
		{
			// Without URL segments every chat of the portal service goes into the result, each
			// keyed by its ID as text.
			for(Chat chat : this.getPortalService().listChats())
				this.result.put(chat.getId().toString(), this.getPortalService().getChatMap(chat));
		}
	}


	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		if(this.hasUrlParams())
		{
			final Long chatId = this.getLongParam(0);

			// Pinned, name and label are checked independently, so one request can change all
			// three, in this order.
			if(this.hasRequestParam("pinned"))
				this.getPortalService().pinChat(chatId, this.getBooleanFirst("pinned"));
			if(this.hasRequestParam("name"))
				this.getPortalService().renameChat(chatId, ValueUtil.defaultIfNull(this.getRequestParam("name"), ""), this.getRequestParam("description"));
			if(this.hasRequestParam("label"))
			{
				final Map<String, Object> parameters = this.getParameters();
				// The label arrives as a nested map; its type is read from "labeltype", or from
				// "color" as the alternative key.
				final Map<String, Object> label = MapUtils.getMap(parameters, "label");
				final Integer labelType = ParamUtil.getInteger(label, "labeltype", "color");
				this.getPortalService().labelChat(chatId, labelType);
			}
			// Adding members and forwarding exclude each other; with the Member parameter present,
			// a forwardto value is ignored.
			if(this.hasParams("Member"))
			{
				final Map<String, Object> params = getParameters();
				// Any of the four keys lets the call through, but only the userids and chatbotids
				// lists are read and passed on.
				if(this.hasAnyRequestParam("users", "user", "userids", "chatbotids"))
				{
					final List<Long> users = ParamUtil.getList(params, "userids");
					final List<Long> chatbots = ParamUtil.getList(params, "chatbotids");
					this.getPortalService().addChatMembers(chatId, users, chatbots);
				}
			}
			else if(this.hasRequestParam("forwardto"))
			{
				final List<Long> forwardTo = this.getLongList("forwardto");
				final Long messageId = this.getLongFirst("messageid");
				// Forwarding needs a message ID; without it the request fails with status 400
				// before the service is called.
				if(messageId == null)
					throw new RestException("MessageId to be forwarded is missing.", 400);
				this.getPortalService().forwardMessage(chatId, messageId, forwardTo, false);
			}
		}
		else
		{
			final Map<String, Object> parameters = this.getParameters();
			final String chatName = ParamUtil.getString(parameters, "name");
			final String chatDescription = ParamUtil.getString(parameters, "description");
			final List<Long> userIds = ParamUtil.getList(parameters, "userids");
			final List<Long> chatbotIds = ParamUtil.getList(parameters, "chatbotids");
			final List<String> secsignIds = ParamUtil.getStringList(parameters, "names");
			
			// The new chat's ID is returned under "chatid".
			final Long chatId = this.getPortalService().createChat(chatName, chatDescription, secsignIds, userIds, chatbotIds);
			this.result.put("chatid", chatId);
		}
	}


	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException
	{
		// Only a request with exactly three segments and the Member parameter is handled: segment
		// 0 is the chat, segment 2 the list of user IDs to remove.
		if(this.getParamCount() == 3 && this.hasParams("Member"))
		{
			final Long chatId = this.getLongParam(0);
			final Long[] userId = this.getLongArrayParam(2);

			this.getPortalService().removeChatMembers(chatId, Arrays.asList(userId));
		}
		else
			throw new RestException("Deletion of chats is not iomplemented yet.");
	}
}
