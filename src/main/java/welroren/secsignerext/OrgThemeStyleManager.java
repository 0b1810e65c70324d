/*
 * Binds OrgThemeStyle entities to the generic BaseDao, whose inherited methods do the database
 * work, and names DashboardThemeConfigProvider as its config provider.
 */
package welroren.secsignerext;

import welroren.bo.OrgThemeStyle;

/**
 * Data Access Object for OrgThemeStyle entities.
 *
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class OrgThemeStyleManager extends BaseDao<OrgThemeStyle> {


    public OrgThemeStyleManager(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
  }

    @Override
    protected OrgThemeStyle newEntity() {
        return new OrgThemeStyle();
    }

}
