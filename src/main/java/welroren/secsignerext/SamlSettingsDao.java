package welroren.secsignerext;

import welroren.mobile.bo.SAMLSettings;

/**
 * DAO of the SAML settings of the organisations ({@link SAMLSettings} rows).
 */
public class SamlSettingsDao extends BaseDao<SAMLSettings> {

    public SamlSettingsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SAMLSettings newEntity() {
        return new SAMLSettings();
    }
}
