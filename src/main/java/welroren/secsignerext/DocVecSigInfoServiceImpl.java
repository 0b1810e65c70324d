/*
 * Implements DocVecSigInfoService by delegating each operation to the repository after the AI
 * server licence check for the session's org. Update, lookup by ID, listing and deletion also
 * require a named right, while saving and lookup by document vector ID do not. Update returns the
 * record re-read through findById, so that method's checks apply to it as well. Repository
 * DaoExceptions are rethrown as RestExceptions, most with the repository's message appended.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

@ServiceComponent(
    type = ApplicationType.SIGNATURE_PORTAL,
    scope = ServiceScope.REQUEST,
    async = false
)
public class DocVecSigInfoServiceImpl implements DocVecSigInfoService {

    /**
     * Repository that every read and write in this class goes through.
     */
    @Injected
    private DocVecSigInfoRepository docVecSigInfoDao;

    @Injected
    private DataPermissionChecker permissionChecker;

    @Injected
    private WorkflowConfigService tenantContext;

    @Injected
    private SessionContext session;

    /**
     * Stores the record as given after the licence check; there is no right check and no org is
     * set on the record here.
     */
    @Override
    public void save(@NotNull DocVecSigInfo docVecSigInfo) throws RestException {
        Objects.requireNonNull(docVecSigInfo, "Cannot save DocVecSigInfo: docVecSigInfo is null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        try {
            this.docVecSigInfoDao.save(docVecSigInfo);
        } catch (DaoException daoException) {
            throw new RestException("DocVecSigInfo could not be created:", daoException);
        }
    }

    /**
     * Returns the repository's list for the vector ID directly, guarded by the licence check
     * alone.
     */
    @Override
    @NotNull
    public List<DocVecSigInfo> findByDocVectorId(@NotNull Long docVectorId) throws RestException {
        Objects.requireNonNull(docVectorId, "Given document vector ID must not be null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        try {
             return this.docVecSigInfoDao.findSigInfos(docVectorId);
        } catch (DaoException daoException) {
            throw new RestException(
                 "DocVecSigInfo for the specified docVectorId could not be read: docVectorId " + docVectorId + ": " + daoException.getMessage(),
                 daoException
            );
        }
    }

    /**
     * Applies docSigufo to record id, then returns findById(id), which repeats the licence check
     * and also requires the details right; a user holding only the update right has the change
     * stored and then gets a 403.
     */
    @Override
    public DocVecSigInfo update(@NotNull Long id, @NotNull DocVecSigInfo docSigufo) throws RestException {
        Objects.requireNonNull(id, "Given target ID must not be null.");
        Objects.requireNonNull(docSigufo, "Given update object must not be null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo")) {
            throw new RestException(
                "User " + session.getUserName() + " is not allowed to update the Workflow Automation History entries", 403
            );
        }
        try {
            this.docVecSigInfoDao.updateSigInfo(id, docSigufo);
            return findById(id);
        } catch (DaoException daoException) {
            throw new RestException("DocVecSigInfo for the specified primary key could not be updated: " + daoException.getMessage(),
                    daoException
            );
        }
    }

    /**
     * Returns whatever the repository gives for the primary key; no handling of an absent record
     * is added here.
     */
    @Override
    public DocVecSigInfo findById(@NotNull Long id) throws RestException {
        Objects.requireNonNull(id, "Given docVecSigInfo ID must not be null.");
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails")) {
            throw new RestException(
                    "User " + session.getUserName() + " is not allowed to get Workflow Automation History details", 403
            );
        }
        try {
            return this.docVecSigInfoDao.findById(id);
        } catch (DaoException daoException) {
            throw new RestException("DocVecSigInfo for the specified primary key could not be read: id = " + id + ": " + daoException.getMessage(),
                    daoException
            );
        }
    }

    /**
     * Returns the repository's full list; no org ID is passed to the repository call.
     */
    @Override
    @NotNull
    public List<DocVecSigInfo> findAll() throws RestException {
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList")) {
            throw new RestException( "User " + session.getUserName() + " is not allowed to get the Workflow Automation History", 403);
        }
        try {
            return this.docVecSigInfoDao.findAll();
        } catch (DaoException daoException) {
            throw new RestException("Could not read all docVecSigInfos from database: " + daoException.getMessage(), daoException);
        }
    }

    /**
     * Returns the long from deleteSigInfos unchanged; the empty check runs before the licence and
     * right checks, and a null set fails on isEmpty with NullPointerException.
     */
    @Override
    public long deleteByIds(@NotNull Set<Long> docVecSigInfoIds) throws RestException {
        if (docVecSigInfoIds.isEmpty()) {
            throw new RestException("The list of provided docVecSigInfoIds cannot be empty.");
        }
        this.tenantContext.verifyAiServerLicence(session.getOrgId());
        if (!this.permissionChecker.hasRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo")) {
            throw new RestException(
                "User " + session.getUserName() + " is not allowed to delete Workflow Automation History entries", 403
            );
        }
        try {
            return this.docVecSigInfoDao.deleteSigInfos(docVecSigInfoIds);
        } catch (DaoException daoException) {
            throw new RestException("Could not delete docVecSigInfos from database: " + daoException.getMessage(), daoException);
        }
    }

}
