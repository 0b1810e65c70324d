package welroren.secsignerext;

import welroren.secpki.bo.MailAdminConfig;

/**
 * Data Access Operations for the mail relay settings of the orgs (entity {@link MailAdminConfig}).
 */
public class MailAdminConfigMapper extends BaseDao<MailAdminConfig> {

	public MailAdminConfigMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected MailAdminConfig newEntity() {
		return new MailAdminConfig();
	}
}
