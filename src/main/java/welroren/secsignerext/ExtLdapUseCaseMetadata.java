/*
 * DAO for the use-case rows of an external LDAP directory. Both public checks go through
 * findUseCase, which fetches the first row matching the directory id and use case id, then test
 * that row's active flag; hasMapping also needs a non-empty automatic group mapping.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * DAO for the use cases an external LDAP directory serves (table extldapusecase).
 */
public class ExtLdapUseCaseMetadata extends BaseDao<ExtLdapUseCase> {

    public ExtLdapUseCaseMetadata(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtLdapUseCase newEntity() {
        return new ExtLdapUseCase();
    }

    /**
     * Whether the directory serves the use case actively.
     */
    public boolean isUseCaseActive(Long extLdapDirId, int useCaseId, Connection connection) throws ServiceException {
        // The lookup filter leaves the active flag unset, so inactive rows are found too and
        // rejected here; a null flag counts as inactive.
        final ExtLdapUseCase useCase = findUseCase(extLdapDirId, useCaseId, connection);
        return useCase != null && Boolean.TRUE.equals(useCase.getActive());
    }

    /**
     * Whether the directory serves the use case actively with an automatic group mapping
     * configured for it.
     */
    public boolean hasMapping(Long extLdapDirId, int useCaseId, Connection connection) throws ServiceException {
        final ExtLdapUseCase useCase = findUseCase(extLdapDirId, useCaseId, connection);
        return useCase != null && Boolean.TRUE.equals(useCase.getActive())
                && !StringUtil.isNullOrEmpty(useCase.getAutoGroupMapping());
    }

    private ExtLdapUseCase findUseCase(Long extLdapDirId, int useCaseId, Connection connection) throws ServiceException {
        // A null directory id skips the query, so both checks answer false.
        if (extLdapDirId == null) {
            return null;
        }
        final ExtLdapUseCase filter = new ExtLdapUseCase();
        filter.setExtLdapDirId(extLdapDirId);
        filter.setUseCaseId(useCaseId);
        try {
            // When several rows match, only the first one decides.
            return findFirstMatching(filter, connection);
        } catch (SQLException e) {
            // The SQLException is wrapped with its cause, so callers only handle ServiceException.
            throw new ServiceException("Could not read use case " + useCaseId + " of the LDAP directory " + extLdapDirId
                    + ": " + e.getMessage(), e);
        }
    }
}
