/*
 * Reads and saves document classification types for the signature portal. Each method first checks
 * its arguments, then verifies the AI server licence for an organisation, and on the ID,
 * organisation, ID-set and save paths also checks the caller's named right. Only then does it call
 * the repository. A missing right gives status 403, and a DaoException becomes a RestException
 * naming what was read or saved.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

@ServiceComponent(
    type = ApplicationType.SIGNATURE_PORTAL,
    scope = ServiceScope.REQUEST,
    async = false
)
public class DocClassTypeServiceImpl implements DocClassTypeService {
    @Injected
    private DocClassTypeRepository docClassTypeStore;
    @Injected
    private WorkflowConfigService securityChecker;
    @Injected
    private DataPermissionChecker privilegeChecker;
    @Injected
    private SessionContext userContext;

    public DocClassTypeServiceImpl() {
    }

    @Override
    public DocClassType getDocClassType(@NotNull Long docClassTypeId) throws RestException {
        Objects.requireNonNull(docClassTypeId, "Cannot get classification type by ID. docClassTypeId is null.");
        // The licence is checked for the session's organisation, not for the organisation that
        // owns the requested type.
        this.securityChecker.verifyAiServerLicence(this.userContext.getOrgId());

        // Reading by ID, by organisation and by ID set all require this same get right.
        if (!this.privilegeChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType")) {
            throw new RestException("User " + this.userContext.getUserName() + " is not allowed to get document classification types", 403);
        }

        try {
            return this.docClassTypeStore.findById(docClassTypeId);
        } catch (DaoException e) {
            throw new RestException("Error when reading DocClassType with ID " + docClassTypeId + " from Database", e);
        }
    }

    @Override
    @NotNull
    public List<DocClassType> getDocClassTypesByOrg(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");
        // Here the licence is verified for the organisation passed in rather than for the
        // session's organisation.
        this.securityChecker.verifyAiServerLicence(orgId);
        if (!this.privilegeChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType")) {
            throw new RestException("User " + this.userContext.getUserName() + " is not allowed to get document classification types", 403);
        }

        try {
            return this.docClassTypeStore.findTypesByOrgId(orgId);
        } catch (DaoException e) {
            throw new RestException("Error when reading DocClassTypes from Database for organisation with OrgID: " + orgId, e);
        }
    }

    @Override
    @NotNull
    public List<DocClassType> getDocClassTypesByIds(Set<Long> docClassTypeIds) throws RestException {
        // An empty ID set returns an empty list before any licence, right or database check.
        if (CollectionUtils.isEmpty(docClassTypeIds)) return Collections.emptyList();

        this.securityChecker.verifyAiServerLicence(this.userContext.getOrgId());
        if (!this.privilegeChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.getDocumentClassificationType")) {
            throw new RestException("User " + this.userContext.getUserName() + " is not allowed to get document classification types", 403);
        }

        try {
            return this.docClassTypeStore.findByIds(docClassTypeIds);
        } catch (DaoException e) {
            throw new RestException("Error when reading DocClassTypes from Database.", e);
        }
    }

    @Override
    public DocClassType saveDocClassType(@NotNull DocClassType classType) throws RestException {
        // A null type fails with a NullPointerException before the licence check.
        Objects.requireNonNull(classType, "Cannot save document classification type: classType is null.");
        this.securityChecker.verifyAiServerLicence(this.userContext.getOrgId());
        // Saving needs the separate create right rather than the get right used by the readers.
        if (!this.privilegeChecker.hasRight("welroren.secsignid.rest.ai.v1.SPDocumentClassification.createDocumentClassificationType")){
            throw new RestException("User " + this.userContext.getUserName() + " is not allowed to create document classification types", 403);
        }

        try {
            this.docClassTypeStore.save(classType);
        } catch (DaoException e) {
            throw new RestException("Error saving the DocClassType to the database", e);
        }

        // The same instance the caller passed in is returned, in whatever state save left it; it
        // is not read back from the database.
        return classType;
    }

    @Override
    @NotNull
    public DocClassType getDocClassTypeByName(@NotNull String typeName, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(typeName, "Cannot get classification type by typeName. TypeName is null.");
        Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");
        // The licence is verified for the given organisation before the name lookup.
        this.securityChecker.verifyAiServerLicence(orgId);

        try {
            return this.docClassTypeStore.findTypeByName(typeName, orgId);
        } catch (DaoException e) {
            throw new RestException("Error when reading DocClassTypes from Database for docClassType with name: " + typeName + "and organisation with OrgID: " + orgId, e);
        }
    }
}
