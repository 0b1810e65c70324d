package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.IdProfileConf;

/**
 * Data access for the per-org ID profile field configuration (IdProfileConf rows).
 */
public class IdProfileConfDao extends BaseDao<IdProfileConf> {

    public IdProfileConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IdProfileConf newEntity() {
        return new IdProfileConf();
    }

    /**
     * The ID profile configuration of an org that has none stored: every field at its default.
     */
    public static IdProfileConf createDefaultConfig(Long orgId) {
        final IdProfileConf config = new IdProfileConf();
        config.setAllFieldsToDefaults();
        config.setOrgId(orgId);
        return config;
    }

    /**
     * Deletes the ID profile configuration of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final IdProfileConf filter = new IdProfileConf();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
