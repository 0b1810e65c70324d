/*
 * Binds OrgThemeImage entities to the generic BaseDao, whose inherited methods do the database
 * work, and names DashboardThemeConfigProvider as its config provider.
 */
package welroren.secsignerext;

import welroren.bo.OrgThemeImage;

/**
 * Data Access Object for OrgThemeImage entities.
 *
 */
@ConfigProvider(provider = DashboardThemeConfigProvider.class)
public class OrgThemeImageDao extends BaseDao<OrgThemeImage> {


    public OrgThemeImageDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
  }

    @Override
    protected OrgThemeImage newEntity() {
        return new OrgThemeImage();
    }

}
