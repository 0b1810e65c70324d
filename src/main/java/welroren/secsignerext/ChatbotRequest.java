/*
 * Serves chatbot configurations of the current organization over REST. A read returns one chatbot
 * by id, the chatbots matched by a name, or all of them; an update creates or changes a posted
 * list; a delete removes chatbots by id; a path ending in "test" asks the service for a welcome
 * message. Each handler checks a data right before calling ChatbotService from the ServiceLocator
 * with the organization id and, except for the full list, the session user id. Reads leave their
 * output in the inherited result map, which getEmptyHtml merges into an HTML pattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles the REST requests for {@link ChatbotTo} objects that configure chatbots of an organization. It provides
 * methods to read, change and delete chatbot configurations.
 *
 * @see BaseTransferObject
 * @see ChatbotTo
 */
public class ChatbotRequest extends RestRequest
{

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return ALL_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException
	{
		// check data right
		if (!hasDataRight("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots"))
		{
			throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to get chatbots",
					403);
		}

		// Two path parameters select the welcome-message test, and this is checked before any id
		// lookup; e.g. parameters "5" and "test" ask for chatbot 5's welcome message.
		if (getParamCount() == 2)
		{
			sendTestMessage();
			return;
		}

		// Null when no chatbotId parameter is given, which falls through to the name lookup or the
		// full list.
		Long id = getLongFromMap("chatbotId", getAllParams());
		if (id != null)
		{
			ChatbotTo chatbot = ServiceLocator.getInstance().getService(ChatbotService.class).getChatbotForOrg(
					getOrgId3(), getSessionUserId(), id);
			if (chatbot == null)
				throw new RestException("Error while fetching chatbot with id " + id +
						": Not found in database");
			// Replaces result with the single chatbot's fields rather than adding to it.
			super.result = BaseTransferObject.toMap(chatbot);
		}
		else if (hasRequestParam("name"))
		{
			getByName();
		}
		else
		{
			List<ChatbotTo> resultList = ServiceLocator.getInstance().getService(ChatbotService.class).getAllChatbots(getOrgId3());
			Map<String, Object> resultMap = new HashMap<>();
			for (ChatbotTo chatbot : resultList)
			{
				Map<String, Object> chatbotMap = BaseTransferObject.toMap(chatbot);
				// Entries are keyed by id as text, so a chatbot with id 7 sits under "7".
				resultMap.put(String.valueOf(chatbot.getId()), chatbotMap);
			}
			super.result = resultMap;
		}

	}

	private final void sendTestMessage() throws RestException, ServiceException
	{
		String testKey = getParamAt(1);
		// Case is ignored, so "TEST" also works; any other second parameter is rejected.
		if (!testKey.equalsIgnoreCase("test"))
			throw unknownParameter();

		Long chatbotId = getLongParam(0);

		ChatResult answer = ServiceLocator.getInstance().getService(ChatbotService.class).generateWelcomeMessage(getOrgId3(), getSessionUserId(), chatbotId);
		// Stores a null message when the service returns no answer.
		result.put("message", answer != null ? answer.getContent() : null);
	}

	private final void getByName() throws RestException, ServiceException
	{
		// Adds each match to result keyed by its id, the same shape as the full list.
		ServiceLocator.getInstance().getService(ChatbotService.class)
				.lookupChatbots(getOrgId3(), getSessionUserId(), getRequestParam("name"))
				.forEach(c -> result.put(String.valueOf(c.getId()), BaseTransferObject.toMap(c)));
	}

	@Override
	protected void handleUpdate(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException
	{
		// check data right
		if (!hasDataRight("welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots"))
		{
			throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to update chatbots",
					403);
		}

		List<ChatbotTo> chatbots = getAllListItems().stream().map(e -> BaseTransferObject.fillFromMap(e, new ChatbotTo()))
				.collect(Collectors.toList());
		ServiceLocator.getInstance().getService(ChatbotService.class).createOrUpdateChatbots(getOrgId3(), getSessionUserId(), chatbots);
	}

	@Override
	protected void handleDelete(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException
	{
		// check data right
		if (!hasDataRight("welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots"))
		{
			throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to delete chatbots",
					403);
		}

		// Exactly one path parameter is required, and it carries all ids to delete.
		if (getParamCount() != 1)
			throw wrongParameterCount();

		Long[] ids = getLongArrayParam(0);
		ServiceLocator.getInstance().getService(ChatbotService.class).deleteChatbots(getOrgId3(), getSessionUserId(), Arrays.asList(ids));
	}

	@Override
	public StringBuilder getEmptyHtml()
	{
		StringBuilder html = getPattern("pattern/ai/pattern_chatbot.html");
		StringUtil.replacePatterns(html, toStringMap(super.result));
		return html;
	}

}
