package welroren.secsignerext;

import welroren.forms.bo.FormFieldValue;

/**
 * DAO for FormFieldValue. Every operation comes from BaseDao.
 */
public class FormFieldValueMetadata extends BaseDao<FormFieldValue> {

	public FormFieldValueMetadata(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FormFieldValue newEntity() {
		return new FormFieldValue();
	}

}
