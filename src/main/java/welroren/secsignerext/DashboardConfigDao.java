package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.DashboardConfig;

/**
 * Data access for the dashboard settings of the orgs (DashboardConfig rows: org, setting name and
 * value). Part of the org theme, so DashboardThemeConfigProvider handles its inheritance.
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class DashboardConfigDao extends BaseDao<DashboardConfig> {

    public DashboardConfigDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected DashboardConfig newEntity() {
        return new DashboardConfig();
    }

    /** The settings matching the pattern (e.g. all of one org). */
    public List<DashboardConfig> find(DashboardConfig pattern, Connection connection) throws SQLException {
        return findMatching(pattern, connection);
    }

    /** Deletes the settings matching the pattern and returns their number. */
    @Override
    public long delete(DashboardConfig pattern, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(pattern, connection);
    }
}
