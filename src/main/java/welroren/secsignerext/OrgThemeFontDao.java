/*
 * Binds OrgThemeFont entities to the generic BaseDao, whose inherited methods do the database
 * work, and names DashboardThemeConfigProvider as its provider.
 */
package welroren.secsignerext;

import welroren.bo.OrgThemeFont;

/**
 * Data Access Object for OrgThemeFont entities.
 *
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class OrgThemeFontDao extends BaseDao<OrgThemeFont> {


    public OrgThemeFontDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
  }

    @Override
    protected OrgThemeFont newEntity() {
        return new OrgThemeFont();
    }

}
