package welroren.secsignerext;

import welroren.forms.bo.FormComponent;

/**
 * DAO for FormComponent. Every operation comes from BaseDao.
 */
public class FormComponentMetadata extends BaseDao<FormComponent> {

	public FormComponentMetadata(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormComponent newEntity() {
		return new FormComponent();
	}

}
