/*
 * Binds OrgThemeText entities to the generic BaseDao, whose inherited methods do the database
 * work, and names DashboardThemeConfigProvider as its config provider.
 */
package welroren.secsignerext;

import welroren.bo.OrgThemeText;

/**
 * Data Access Object for OrgThemeText entities.
 *
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class OrgThemeTextManager extends BaseDao<OrgThemeText> {


    public OrgThemeTextManager(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
  }

    @Override
    protected OrgThemeText newEntity() {
        return new OrgThemeText();
    }

}
