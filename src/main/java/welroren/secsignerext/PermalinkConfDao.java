package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.PermalinkConf;

/**
 * Data access for the permalink configurations of workflow templates (PermalinkConf rows).
 */
public class PermalinkConfDao extends BaseDao<PermalinkConf> {

    public PermalinkConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PermalinkConf newEntity() {
        return new PermalinkConf();
    }

    /**
     * Deletes the permalink configuration; nothing when the id is null.
     *
     * @return the number of rows deleted
     */
    public long deleteByPermalinkConfId(Long permalinkConfId, Connection connection) throws ServiceException, SQLException {
        if (permalinkConfId == null) {
            return 0;
        }
        final PermalinkConf conf = new PermalinkConf();
        conf.setId(permalinkConfId);
        return delete(conf, connection);
    }

    /**
     * The permalink (name) of the permalink configuration; null for a null id or a missing row
     * (templates without permalink have configuration id 0).
     */
    public String findPermalink(Long permalinkConfId, Connection connection) throws SQLException, RestException {
        if (permalinkConfId == null) {
            return null;
        }
        final PermalinkConf conf = findById(permalinkConfId, connection);
        return conf == null ? null : conf.getPermalink();
    }
}
