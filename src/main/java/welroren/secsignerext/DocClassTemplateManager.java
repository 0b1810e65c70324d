package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpAuSgPo;
import welroren.workflow.bo.DocClassTmpSgn;
import welroren.workflow.bo.DocClassType;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DocClassTemplateManager implements DocClassTemplateService {

    @Injected
    private SignerStore signerStore;
    @Injected
    private AutoSigPositionStore autoSigPositionStore;
    @Injected
    private DocClassTypeService docClassTypeService;
    @Injected
    private DocClassTemplateRepository templateDao;
    @Injected
    private DataPermissionChecker permissionChecker;
    @Injected
    private WorkflowConfigService orgContext;
    @Injected
    private SessionContext sessionUser;

    /**
     * Returns all {@link DocClassTemplate}s for an organisation according to the given ID.
     *
     * @param orgId ID of the organization that owns the classification templates.
     * @return List of all {@link DocClassTemplate}s with matching OrgId.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public @NotNull List<DocClassTemplate> listTemplates(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "Cannot get classification template list: OrgId is null.");
        orgContext.verifyAiServerLicence(orgId);
        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to get document classification templates", 403);
        }
        try {
            List<DocClassTemplate> result = templateDao.findTemplatesByOrgId(orgId);
            fillTemplateDetails(result);
            return result;
        } catch (DaoException e) {
            throw new RestException("Error reading classification templates for organisation with OrgID " + orgId + " from database", e);
        }
    }

    /**
     * Returns all {@link DocClassTemplate}s for an organisation according to the given ID.
     *
     * @param orgId ID of the organization that owns the classification templates.
     * @return Returns a list of all active {@link DocClassTemplate}s with matching OrgId.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public @NotNull List<DocClassTemplate> listDefaultTemplates(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "Cannot get classification template list: OrgId is null.");
        orgContext.verifyAiServerLicence(orgId);
        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateList")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to get document classification templates", 403);
        }
        try {
            List<DocClassTemplate> result = templateDao.findActiveTemplatesByOrgId(orgId);
            fillTemplateDetails(result);
            return result;
        } catch (DaoException e) {
            throw new RestException("Error reading classification templates for organisation with OrgID " + orgId + " from database", e);
        }
    }

    /**
     * Returns the {@link DocClassTemplate} with the given ID.
     *
     * @param id    Is used to get the corresponding {@link DocClassTemplate}
     * @return Returns one {@link DocClassTemplate} according to the provided ID.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public DocClassTemplate getTemplate(@NotNull Long id) throws RestException {
        Objects.requireNonNull(id, "Cannot get classification template list: ID is null.");
        orgContext.verifyAiServerLicence(sessionUser.getOrgId());
        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationTemplateDetails")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to get document classification template details", 403);
        }
        try {
            DocClassTemplate template = templateDao.findById(id);
            fillTemplateDetails(Collections.singletonList(template));
            return template;
        } catch (DaoException e) {
            throw new RestException("Error reading classification templates with ID " + id + " from database", e);
        }
    }

    /**
     * Saves a new {@link DocClassTemplate} to the database.
     *
     * @param docClassTemplate The {@link DocClassTemplate}, that should be created.
     * @return The same {@link DocClassTemplate} that was inserted to the database.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public DocClassTemplate saveTemplate(@NotNull DocClassTemplate docClassTemplate) throws RestException {
        Objects.requireNonNull(docClassTemplate, "Cannot save classification Template: docClassTemplate is null.");
        orgContext.verifyAiServerLicence(sessionUser.getOrgId());
        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationTemplate")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to create document classification templates", 403);
        }
        try {
            templateDao.save(docClassTemplate);
            for (DocClassTmpSgn signer : docClassTemplate.getSigners()) {
                signer.setDocClassTempId(docClassTemplate.getId());
            }
            for (DocClassTmpAuSgPo autoSigPosition : docClassTemplate.getAutoSigPositions()) {
                autoSigPosition.setDocClassTempId(docClassTemplate.getId());
            }
            saveSigners(docClassTemplate.getSigners());
            saveAutoSigPositions(docClassTemplate.getAutoSigPositions());
            docClassTemplate.setDocClassType(docClassTypeService.getDocClassType(docClassTemplate.getTemplateType()));
            return docClassTemplate;
        } catch (DaoException e) {
            throw new RestException("Error saving DocClassTemplate to DB", e);
        }
    }

    /**
     * Updates an existing {@link DocClassTemplate}.
     *
     * @param id    ID of the {@link DocClassTemplate} to be updated.
     * @param docClassTemplate The data of the {@link DocClassTemplate} that should be used for Update.
     * @return Returns the updated {@link DocClassTemplate}.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public DocClassTemplate updateTemplate(@NotNull Long id, @NotNull DocClassTemplate docClassTemplate) throws RestException {
        Objects.requireNonNull(id, "Cannot update classification Template: oldClassTemplateId is null.");
        Objects.requireNonNull(docClassTemplate, "Cannot save classification Template: newDocClassTemplateId is null.");
        orgContext.verifyAiServerLicence(sessionUser.getOrgId());
        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.updateDocumentClassificationTemplate")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to update document classification templates", 403);
        }

        try {
            templateDao.updateTemplate(id, docClassTemplate);
            return getTemplate(id);
        } catch (DaoException e) {
            throw new RestException("Error updating DocClassTemplate with ID: " + id, e);
        }
    }

    /**
     * Deletes {@link DocClassTemplate}s according to the submitted IDs.
     *
     * @param ids Is used to get the corresponding {@link DocClassTemplate}s to be deleted.
     * @throws RestException if an error occured during service invocation.
     */
    @Override
    public void deleteTemplates(@NotNull Set<Long> ids) throws RestException {
        if (CollectionUtils.isEmpty(ids)) {
            throw new RestException("Error deleting DocClassTemplates no ID for deletion is provided.", 500);
        }
        orgContext.verifyAiServerLicence(sessionUser.getOrgId());

        if (!permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.deleteDocumentClassificationTemplate")) {
            throw new RestException("User " + sessionUser.getUserName() + " is not allowed to delete document classification templates", 403);
        }

        try {
            templateDao.deleteTemplates(ids);
        } catch (DaoException e) {
            throw new RestException("Error deleting docClassTemplateIDs: ", e);
        }
    }

    private void fillTemplateDetails(List<DocClassTemplate> docClassTemplates) throws RestException {
        Set<Long> collect = docClassTemplates.stream().map(DocClassTemplate::getTemplateType).collect(Collectors.toSet());
        Map<Long, DocClassType> listIdsToDocClassTypes = docClassTypeService.getDocClassTypesByIds(collect)
                .stream().collect(Collectors.toMap(DocClassType::getId, Function.identity(), (type, type2) -> type2));
        for (DocClassTemplate docTemp : docClassTemplates) {
            docTemp.setDocClassType(listIdsToDocClassTypes.get(docTemp.getTemplateType()));
            docTemp.setSigners(signerStore.getSigners(docTemp.getId()));
            docTemp.setAutoSigPositions(autoSigPositionStore.getAutoSigPositions(docTemp.getId()));
        }
    }

    private void saveSigners(List<DocClassTmpSgn> docClassTmpSgns) throws RestException {
        if (CollectionUtils.isNotEmpty(docClassTmpSgns)) {
            signerStore.saveSigners(docClassTmpSgns);
        }
    }

    private void saveAutoSigPositions(List<DocClassTmpAuSgPo> autoSigPositions) throws RestException {
        if (CollectionUtils.isNotEmpty(autoSigPositions)) {
            autoSigPositionStore.saveAutoSigPositions(autoSigPositions);
        }
    }
}
