package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * DAO for the use cases an external LDAP directory serves (table extldapusecase).
 */
public class ExtLdapUseCaseMetadata extends BaseDao<ExtLdapUseCase> {

    public ExtLdapUseCaseMetadata(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtLdapUseCase newEntity() {
        return new ExtLdapUseCase();
    }
}
