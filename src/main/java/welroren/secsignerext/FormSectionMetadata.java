package welroren.secsignerext;

import welroren.forms.bo.FormSection;

/**
 * DAO for FormSection. Every operation comes from BaseDao.
 */
public class FormSectionMetadata extends BaseDao<FormSection> {

	public FormSectionMetadata(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormSection newEntity() {
		return new FormSection();
	}

}
