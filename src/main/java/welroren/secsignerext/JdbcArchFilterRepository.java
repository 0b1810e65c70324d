/*
 * Reads the archive filters of one organization and type through the DAO obtained for
 * ArchFilterProvider and the injected request connection. They are returned in the order requested
 * on the filter template.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;

@ServiceComponent(
	    type = ApplicationType.SIGNATURE_PORTAL,
	    scope = ServiceScope.REQUEST,
	    async = false
)
public class JdbcArchFilterRepository extends AbstractRepository<ArchFilter> implements ArchFilterRepository {
    @Injected
    private Connection connection;

    public JdbcArchFilterRepository() {
    }

    @Override
    protected BaseDao<ArchFilter> getDao() {
        return DaoFactory.getDao(ArchFilterProvider.class);
    }

    @Override
    protected ArchFilter newEntity() {
        return new ArchFilter();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }

    @Override
    public List<ArchFilter> findFiltersByOrganization(@NotNull Long organizationId, @NotNull ArchFilterType filterType) throws DaoException {
        Objects.requireNonNull(organizationId, "Organization ID cannot be null.");
        Objects.requireNonNull(filterType, "Archive filter type cannot be null.");
        // The org and the filter type take part in the match, newest first.
        ArchFilter filterTemplate = new ArchFilter();
        filterTemplate.setOrgId(organizationId);
        // The filter type is matched through its code, so the template carries getCode() rather
        // than the enum itself.
        filterTemplate.setArchFilterTypeId(filterType.getCode());
        // The ordering travels on the template object itself rather than as a separate argument to
        // findMatching.
        filterTemplate.setOrderBy("dateCreated DESC");
        return this.findMatching(filterTemplate);
    }
}
