/*
 * Serves REST calls for the custom document type prompts of the caller's organisation. GET lists
 * them keyed by id or returns one, an update call creates or updates a prompt or passes a prompt
 * text to the service's askLlm call, and DELETE removes a set of ids. Each branch checks its data
 * right first and answers 403 naming the current user when it is missing. Request parameters go
 * through a DocumentPlaceholderTO to a DocTypePrompt, and stored prompts take the reverse route
 * into maps with numeric status fields.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

public class DocTypePromptHandler extends WorkflowSignatureBase {

    /**
     * Every HTTP method is allowed; the handlers dispatch on the path parameter count.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 0) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptList") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to get the custom document type prompt list", 403);
            }

            final List<DocTypePrompt> docTypePromptList = ServiceLocator.getInstance().getService(DocTypePromptService.class).getPrompts(getOrgId());
            // Filled as a local map and assigned to the field only at the end, so a failing
            // conversion leaves the result field untouched; keys follow the service's order.
            Map<String, Object> result = new LinkedHashMap<>();
            for (DocTypePrompt docTypePrompt : docTypePromptList) {
                final Map<String, Object> docTypePromptTO = toMap(docTypePrompt);
                result.put(docTypePrompt.getId().toString(), docTypePromptTO);
            }
            this.result = result;
        } else if (getParamCount() == 1) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.getDocTypPromptDetails") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to get custom document type prompt details", 403);
            }
            final DocTypePrompt docTypePrompt = ServiceLocator.getInstance().getService(DocTypePromptService.class).getPrompt(getLongParam(0));
            this.result = toMap(docTypePrompt);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Zero path parameters create a prompt. One with "optimizePrompt" needs either the create
     * right or the update right, and one without it updates the prompt with that id.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 0) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to create custom document type prompts", 403);
            }

            create();
        } else if (getParamCount() == 1) {
            if (hasParams("optimizePrompt")) {
                if (!hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.createDocTypPrompt")
                    && !hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt")) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to update custom document type prompts", 403);
                }

                result = optimizePrompt();
            } else {
                if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.updateDocTypPrompt") == false) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to update custom document type prompts", 403);
                }
                updatePrompt();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 1) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocTypePrompt.deleteDocTypPrompt") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to delete custom document type prompts", 403);
            }

            deleteSelected();
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Renders the create/update dialog followed by either the details pattern for a single prompt
     * or the translated "doctypeprompt" list. The translation map stays empty, so only the result
     * supplies placeholder values.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        Map<String, Object> translation = new HashMap<>();

        StringBuilder docTypePromptTemplate = new StringBuilder(
            loadPattern("pattern/pattern_doctypeprompt_create_update_dialog.html"));

        if (getParamCount() == 1) {
            docTypePromptTemplate.append(
                loadPattern("pattern/pattern_doctypeprompt_details.html"));
            StringUtil.replacePatternsFlagged(docTypePromptTemplate, MapMerger.merge(toStringMap(result), translation), false);
        } else {
            docTypePromptTemplate.append(this.translateTemplate(
                renderMap(result, "doctypeprompt", true)));
            StringUtil.replacePatternsFlagged(docTypePromptTemplate, translation, false);
        }

        return docTypePromptTemplate;
    }

    /**
     * The request parameters fill a DocumentPlaceholderTO, which is then converted into the
     * business object handed to the service.
     */
    private void create() throws RestException {
        final DocumentPlaceholderTO documentPlaceholderTO =
            BaseTransferObject.fillFromMap(getParameters(), new DocumentPlaceholderTO());
        final DocTypePrompt docTypePrompt =
            BaseTransferObject.toBusinessObject(documentPlaceholderTO, new DocTypePrompt());

        ServiceLocator.getInstance().getService(DocTypePromptService.class).createPrompt(docTypePrompt);
    }
    
    private void updatePrompt() throws RestException {
        final DocumentPlaceholderTO documentPlaceholderTO =
            BaseTransferObject.fillFromMap(getParameters(), new DocumentPlaceholderTO());
        DocTypePrompt docTypePrompt =
            BaseTransferObject.toBusinessObject(documentPlaceholderTO, new DocTypePrompt());

        // When "update" equals "status", the object built from the request is discarded and only
        // the active flag is sent: status "1" activates, and anything else deactivates. In both
        // cases the path parameter gives the prompt id.
        final String update = getRequestParam("update");
        final boolean isStatus = "status".equals(update);

        if (isStatus) {
            final String status = getRequestParam("status");
            docTypePrompt = new DocTypePrompt();
            docTypePrompt.setActive("1".equals(status));
        }
        ServiceLocator.getInstance().getService(DocTypePromptService.class).updatePrompt(getLongParam(0), docTypePrompt);
    }

    @NotNull
    private Map<String, Object> optimizePrompt() throws RestException {
        // A null or empty prompt is rejected with 400 before the service is called; the service's
        // answer is returned under "optimizedPrompt".
        final String prompt = getRequestParam("prompt");
        if (StringUtil.isNullOrEmpty(prompt)) {
            throw new RestException("The provided prompt is null or empty", 400);
        }
        final String cleanedPromt = ServiceLocator.getInstance().getService(DocTypePromptService.class).askLlm(prompt);
        final Map<String, Object> map = new HashMap<>();
        map.put("optimizedPrompt", cleanedPromt);

        return map;
    }

    @NotNull
    private Map<String, Object> toMap(final DocTypePrompt docTypePrompt) {
        // The transfer-object map is built first and fillMap then overwrites id, active and
        // status, so those keys always come from the business object.
        final Map<String, Object> map = BaseTransferObject.toMap(BaseTransferObject.copyFromBusinessObject(docTypePrompt, new DocumentPlaceholderTO()), false);
        fillMap(docTypePrompt, map);

        return map;
    }

    private void fillMap(final DocTypePrompt docTypePrompt, final Map<String, Object> map) {
        map.put("id", docTypePrompt.getId());
        // Active and status are stored as longs, 1 for an active prompt and 0 otherwise, and the
        // status text is translated from the matching message key.
        if (docTypePrompt.getActive()) {
            map.put("active", (long)1);
            map.put("status", (long)1);
            map.put("statustext", translateWith("50010793"));
        } else {
            map.put("active", (long)0);
            map.put("status", (long)0);
            map.put("statustext", translateWith("50011168"));
        }
    }

    private void deleteSelected() throws RestException {
        final Long[] ids = getLongArrayParam(0);
        // Duplicate ids collapse in the HashSet before the service call.
        ServiceLocator.getInstance().getService(DocTypePromptService.class).deletePrompts(new HashSet<>(Arrays.asList(ids)));
    }

}
