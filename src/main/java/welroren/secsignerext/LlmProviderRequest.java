/*
 * Serves LLM provider configurations of the current organization over REST. A read returns one
 * provider chosen by llmProviderId or all providers keyed by id, an update creates or changes
 * every posted provider in one service call, and a delete removes providers whose ids come from a
 * single path parameter. Each handler first checks a data right, with update and delete sharing
 * the updateProviders right, and then calls LlmProviderService with only the organization id.
 * Reads leave their output in the inherited result map, from which getEmptyHtml fills the provider
 * HTML pattern.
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
 * Handles the REST requests for LLM provider configurations ({@link LlmConfig}) of an organization. It allows to
 * read, change and delete the configurations.
 */
public class LlmProviderRequest extends RestRequest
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
        if (!hasDataRight("welroren.secsignid.rest.ai.v1.LlmProvider.getProviders"))
        {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to get LLM providers",
                    403);
        }

        // Null when no llmProviderId parameter is present, which selects the full list instead.
        Long id = getLongFromMap("llmProviderId", getAllParams());
        if (id != null)
        {
            LlmConfig config = ServiceLocator.getInstance().getService(LlmProviderService.class).getProvider(getOrgId3(), id);
            // An unknown id ends the request with a RestException that is given no explicit
            // status, unlike the 403 above.
            if (config == null)
                throw new RestException("Error while fetching LLM provider with id " + id +
                        ": Not found in database");
            super.result = BaseTransferObject.toMap(config);
        }
        else
        {
            List<LlmConfig> resultList = ServiceLocator.getInstance().getService(LlmProviderService.class).getAll(getOrgId3());
            Map<String, Object> resultMap = new HashMap<>();
            for (LlmConfig config : resultList)
            {
                Map<String, Object> configMap = BaseTransferObject.toMap(config);
                // Keyed by id as text, e.g. provider 3 under "3".
                resultMap.put(String.valueOf(config.getId()), configMap);
            }
            super.result = resultMap;
        }
    }

    @Override
    protected void handleUpdate(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException
    {
        // check data right
        if (!hasDataRight("welroren.secsignid.rest.ai.v1.LlmProvider.updateProviders"))
        {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to update LLM providers",
                    403);
        }

        // Each posted list item is copied into a new LlmConfig before the whole list is saved at
        // once.
        List<LlmConfig> configs = getAllListItems().stream().map(e -> BaseTransferObject.fillFromMap(e, new LlmConfig()))
                .collect(Collectors.toList());
        ServiceLocator.getInstance().getService(LlmProviderService.class).createOrUpdateProvider(getOrgId3(), configs);
    }

    @Override
    protected void handleDelete(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException
    {
        // check data right
        if (!hasDataRight("welroren.secsignid.rest.ai.v1.LlmProvider.updateProviders"))
        {
            throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to delete LLM providers",
                    403);
        }

        // Exactly one path parameter is accepted, and it holds the ids to delete.
        if (getParamCount() != 1)
            throw wrongParameterCount();

        Long[] ids = getLongArrayParam(0);
        ServiceLocator.getInstance().getService(LlmProviderService.class).deleteLlmProvider(getOrgId3(), Arrays.asList(ids));
    }

    @Override
    public StringBuilder getEmptyHtml()
    {

        StringBuilder html = getPattern("pattern/ai/pattern_llmprovider.html");
        StringUtil.replacePatterns(html, toStringMap(super.result));
        return html;
    }
}
