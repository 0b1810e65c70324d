/*
 * Binds OrgThemeColor entities to the generic BaseDao, whose inherited methods do the database
 * work, and names DashboardThemeConfigProvider as its config provider.
 */
package welroren.secsignerext;

import welroren.bo.OrgThemeColor;

/**
 * Data Access Object for OrgThemeColor entities.
 *
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class OrgThemeColorManager extends BaseDao<OrgThemeColor> {


    public OrgThemeColorManager(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgThemeColor newEntity() {
        return new OrgThemeColor();
    }

}
