/*
 * Handles REST calls for document classification templates and their types. GET lists templates,
 * lists types when getTypes is present, or returns one template. An update call creates a
 * template, creates a type with createType, or sets a template's active status, and DELETE removes
 * templates by id. Each branch first checks its own data right and otherwise throws a 403
 * RestException naming the current user. New templates are built from an uploaded document plus
 * JSON lists of signers and automatic signature positions, and are saved through the template
 * service before the signer DAO and the document processing service receive the saved object.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpAuSgPo;
import welroren.workflow.bo.DocClassTmpSgn;
import welroren.workflow.bo.DocClassType;

public class DocClassificationHandler extends WorkflowSignatureBase {

    /**
     * No path parameter lists templates. With one, the presence of "getTypes" switches to the type
     * list; otherwise the parameter is the template id. Other counts are rejected.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 0) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to get document classification templates", 403);
            }

            result = listTemplates();
        } else if (getParamCount() == 1) {
            if (hasParams("getTypes")) {
                if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType") == false) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to get document classification types", 403);
                }

                result = listTypes();
            } else {
                if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails") == false) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to get document classification template details", 403);
                }

                result = getTemplateDetails(ObjectUtils.toLong(getParamAt(0)));
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * No path parameter creates a template. One parameter plus "createType" creates a type, and
     * one without it updates the status of the template with that id.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 0) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed to "
                    + "create document classification templates", 403);
            }

            result = createTemplate();
        } else if (getParamCount() == 1) {
            if (hasParams("createType")) {
                if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType") == false) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to create document classification types", 403);
                }

                result = createType();
            } else {
                if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate") == false) {
                    throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                        + "to update document classification templates", 403);
                }

                result = updateTemplate(getLongParam(0));
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * DELETE needs exactly one path parameter holding the ids to remove; the right is checked
     * before they are read.
     */
    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 1) {
            if (hasDataRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate") == false) {
                throw new RestException("User " + CurrentUser.getUserName() + " is not allowed "
                    + "to delete document classification templates", 403);
            }

            deleteTemplates(getLongArrayParam(0));
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * The details pattern is used only for a single-template GET. A type list is rendered like the
     * template list, with the "document_classification_templates" map template after the
     * create/update dialog.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        StringBuilder docClassificationTemplate = new StringBuilder(
            loadPattern("pattern/pattern_document_classification_templates_create_update_dialog.html"));

        if (getParamCount() == 1 && !hasParams("getTypes")) {
            docClassificationTemplate.append(
                loadPattern("pattern/pattern_document_classification_templates_details.html"));
            StringUtil.replacePatternsFlagged(docClassificationTemplate, toStringMap(result), false);
        } else {
            docClassificationTemplate.append(
                renderMap(result, "document_classification_templates", true));
        }

        return docClassificationTemplate;
    }

    /**
     * The object returned by the template service, not the one built from the request, goes to the
     * signer DAO and the document processing service and is mapped as the result. The service must
     * therefore be called first.
     */
    private Map<String, Object> createTemplate() throws RestException {
        final DocClassTemplate docClassificationTemplate = buildTemplate();
        final DocClassTemplate docClassificationTemplateFinal = ServiceLocator.getInstance().getService(DocClassTemplateService.class).saveTemplate(docClassificationTemplate);
        ServiceLocator.getInstance().getSignerDao().saveSigners(docClassificationTemplateFinal, getOrgId());
        ServiceLocator.getInstance().getService(DocumentProcessingService.class).saveTemplate(docClassificationTemplateFinal, getOrgId());

        return templateToMap(docClassificationTemplateFinal);
    }

    /**
     * A type carries only the caller's organisation and the typeName parameter; the object
     * returned by the service is what gets mapped.
     */
    private Map<String, Object> createType() throws RestException {
        final DocClassType docClassType = buildType();
        final DocClassType docClassTypeFinal = ServiceLocator.getInstance().getService(DocClassTypeService.class).saveDocClassType(docClassType);
        return typeToMap(docClassTypeFinal);
    }

    /**
     * Entries keep the service's order and are keyed by the string id; an empty list gives an
     * empty result.
     */
    private Map<String, Object> listTemplates() throws RestException {
        final List<DocClassTemplate> docClassTemplateList = ServiceLocator.getInstance().getService(DocClassTemplateService.class).listTemplates(getOrgId());
        Map<String, Object> result = new LinkedHashMap<>();
        for (DocClassTemplate docClassTemplate : docClassTemplateList) {
            result.put(docClassTemplate.getId().toString(), templateToMap(docClassTemplate));
        }

        return result;
    }

    /**
     * Same layout as the template list, using only the types of the caller's organisation.
     */
    private Map<String, Object> listTypes() throws RestException {
        final List<DocClassType> docClassTypeList = ServiceLocator.getInstance().getService(DocClassTypeService.class).getDocClassTypesByOrg(getOrgId());
        Map<String, Object> result = new LinkedHashMap<>();
        for (DocClassType docClassType : docClassTypeList) {
            result.put(docClassType.getId().toString(), typeToMap(docClassType));
        }

        return result;
    }

    private Map<String, Object> getTemplateDetails(Long docClassTemplateId) throws RestException {
        final DocClassTemplate docClassificationTemplate = ServiceLocator.getInstance().getService(DocClassTemplateService.class).getTemplate(docClassTemplateId);
        return templateToMap(docClassificationTemplate);
    }

    /**
     * Only the active flag changes: status "1" activates and any other value deactivates. The
     * assert rejects a missing status only when assertions are enabled; without them a null status
     * simply deactivates.
     */
    private Map<String, Object> updateTemplate(Long docClassTemplateId) throws RestException {
        final String status = getRequestParam("status");
        assert status != null;
        final boolean isActive = "1".equals(status);

        final DocClassTemplate docClassificationTemplate = new DocClassTemplate();
        docClassificationTemplate.setActive(isActive);

        final DocClassTemplate docClassTemplate =
            ServiceLocator.getInstance().getService(DocClassTemplateService.class).updateTemplate(docClassTemplateId, docClassificationTemplate);

        return templateToMap(docClassTemplate);
    }

    private static void deleteTemplates(final Long[] docClassTemplateIds) throws RestException {
        // Copying into a HashSet drops duplicate ids. An empty id array returns without calling
        // any service.
        final Set<Long> templateIdsToDelete = new HashSet<>(Arrays.asList(docClassTemplateIds));
        if (CollectionUtils.isEmpty(templateIdsToDelete)) {
            return;
        }
        // Signers are removed first, then the document processing data, and the templates last.
        ServiceLocator.getInstance().getSignerDao().deleteByTemplates(templateIdsToDelete);
        ServiceLocator.getInstance().getService(DocumentProcessingService.class).deleteTemplates(templateIdsToDelete);
        ServiceLocator.getInstance().getService(DocClassTemplateService.class).deleteTemplates(templateIdsToDelete);
    }

    /**
     * Builds a new DocClassTemplate from the request parameters and the uploaded template document.
     */
    private DocClassTemplate buildTemplate() throws RestException {
        final DocClassTemplate docClassificationTemplate = new DocClassTemplate();
        // Only the first file under "classification_template" is used; its file name and bytes
        // become the template document.
        final HttpContent uploadedDocument = getRequest().getFiles("classification_template", false).get(0);
        final byte[] content = uploadedDocument.getContent();
        final String docName = uploadedDocument.getFileName();

        final String templateName = getRequestParam("templateName");
        // templateType must be present and a decimal long. A missing value throws
        // NullPointerException and a malformed one throws NumberFormatException, both before
        // anything is stored.
        final Long templateType = Long.valueOf(Objects.requireNonNull(getRequestParam("templateType")));
        final String description = getRequestParam("description");
        final Boolean useForInvoiceTool = getBooleanFirst("useForInvoiceTool");

        docClassificationTemplate.setOrganisationId(getOrgId());
        docClassificationTemplate.setTemplateName(templateName);
        docClassificationTemplate.setTemplateType(templateType);
        docClassificationTemplate.setDocumentName(docName);
        docClassificationTemplate.setDocument(content);
        docClassificationTemplate.setDescription(description);
        docClassificationTemplate.setUseForInvoiceTool(useForInvoiceTool);
        // New templates always start active.
        docClassificationTemplate.setActive(Boolean.TRUE);
        docClassificationTemplate.setSigners(buildSigners(docClassificationTemplate));
        docClassificationTemplate.setAutoSigPositions(buildAutoSigPositions(docClassificationTemplate));

        return docClassificationTemplate;
    }

    @NotNull
    private List<DocClassTmpSgn> buildSigners(final DocClassTemplate docClassTemplate) throws RestException {
        // "signers" must hold a JSON array of objects with signername, signertype and
        // signeraction: [{"signername":"Buyer","signertype":"t","signeraction":3}] yields one
        // signer with action id 3, and an empty array yields an empty list. A parse error is
        // rethrown as RestException.
        var signerListParam = Collections.<Map<String, Object>>emptyList();
        try {
            final String signerList = getRequestParam("signers");
            signerListParam = (List<Map<String, Object>>)JsonParser.parse(signerList).asList();
        } catch (JsonParseException jpe) {
            throw new RestException("Error parsing the signers for the classification template from request", jpe);
        }

        final List<DocClassTmpSgn> signers = new ArrayList<>();
        for (Map<String, Object> signer : signerListParam) {
            final String signerName = MapUtils.getString(signer, "signername");
            final String signerType = MapUtils.getString(signer, "signertype");
            final Long signerAction = MapUtils.getLong(signer, "signeraction");
            DocClassTmpSgn signerTo = new DocClassTmpSgn();
            signerTo.setDocClassTempId(docClassTemplate.getId());
            signerTo.setSignerName(signerName);
            signerTo.setSignerType(signerType);
            signerTo.setSignerActionId(signerAction);
            signers.add(signerTo);
        }
        return signers;
    }

    @NotNull
    private List<DocClassTmpAuSgPo> buildAutoSigPositions(final DocClassTemplate docClassTemplate) throws RestException {
        // Same pattern for "autosigpositions": each object supplies autosigposid, signername,
        // signertype, signeraction and searchphrase, and searchphrase is stored as the position
        // keyword. Unparseable JSON is rethrown as RestException.
        var autoSigPositionsListParam = Collections.<Map<String, Object>>emptyList();
        try {
            final String autoSigPositionsList = getRequestParam("autosigpositions");
            autoSigPositionsListParam = (List<Map<String, Object>>)JsonParser.parse(autoSigPositionsList).asList();
        } catch (JsonParseException jpe) {
            throw new RestException("Error parsing the automatic signature positions for the classification template from request", jpe);
        }

        final List<DocClassTmpAuSgPo> autoSigPositions = new ArrayList<>();
        for (Map<String, Object> asp : autoSigPositionsListParam) {
            final Long autoSigPosId = MapUtils.getLong(asp, "autosigposid");
            final String signerName = MapUtils.getString(asp, "signername");
            final String signerType = MapUtils.getString(asp, "signertype");
            final Long signerAction = MapUtils.getLong(asp, "signeraction");
            final String searchPhrase = MapUtils.getString(asp, "searchphrase");
            DocClassTmpAuSgPo autoSigPosTo = new DocClassTmpAuSgPo();
            autoSigPosTo.setDocClassTempId(docClassTemplate.getId());
            autoSigPosTo.setAutoSigPosId(autoSigPosId);
            autoSigPosTo.setSignerName(signerName);
            autoSigPosTo.setSignerType(signerType);
            autoSigPosTo.setSignerActionId(signerAction);
            autoSigPosTo.setAutoSigPosKeyword(searchPhrase);
            autoSigPositions.add(autoSigPosTo);
        }
        return autoSigPositions;
    }

    private DocClassType buildType() {
        final DocClassType docClassType = new DocClassType();
        final String typeName = getRequestParam("typeName");
        docClassType.setOrganisationId(getOrgId());
        docClassType.setTypeName(typeName);

        return docClassType;
    }

    /**
     * The template name is stored under both "header" and "templateName". templateType holds the
     * type's name rather than its id, so the template must carry its type object.
     */
    private Map<String, Object> templateToMap(DocClassTemplate docClassificationTemplate) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", docClassificationTemplate.getId());
        map.put("header", docClassificationTemplate.getTemplateName());

        map.put("templateName", docClassificationTemplate.getTemplateName());
        map.put("documentName", docClassificationTemplate.getDocumentName());
        map.put("document", docClassificationTemplate.getDocument());
        map.put("description", docClassificationTemplate.getDescription());

        map.put("active", docClassificationTemplate.getActive());
        map.put("useforinvoicetool", docClassificationTemplate.getUseForInvoiceTool());
        map.put("templateType", docClassificationTemplate.getDocClassType().getTypeName());
        setStatusFlag(docClassificationTemplate.getActive(), "status", map);

        // Both lists default to an empty list, so the keys are always present; they are replaced
        // only by a non-empty list.
        map.put("signers", Collections.emptyList());
        if (CollectionUtils.isNotEmpty(docClassificationTemplate.getSigners())) {
            map.put("signers", docClassificationTemplate.getSigners());
        }

        map.put("autosigpos", Collections.emptyList());
        if (CollectionUtils.isNotEmpty(docClassificationTemplate.getAutoSigPositions())) {
            map.put("autosigpos", docClassificationTemplate.getAutoSigPositions());
        }

        return map;
    }

    /**
     * Only the id and the type name are exposed.
     */
    private static Map<String, Object> typeToMap(DocClassType docClassType) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", docClassType.getId());
        map.put("typeName", docClassType.getTypeName());

        return map;
    }

    /**
     * Every HTTP method is allowed; the handlers dispatch on the parameter count.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    public Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

}
