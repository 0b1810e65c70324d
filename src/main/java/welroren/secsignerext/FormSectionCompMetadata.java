package welroren.secsignerext;

import welroren.forms.bo.FormSectionComp;

/**
 * DAO for FormSectionComp. Every operation comes from BaseDao.
 */
public class FormSectionCompMetadata extends BaseDao<FormSectionComp> {

	public FormSectionCompMetadata(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormSectionComp newEntity() {
		return new FormSectionComp();
	}

}
