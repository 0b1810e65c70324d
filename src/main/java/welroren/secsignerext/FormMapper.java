package welroren.secsignerext;

import welroren.forms.bo.Form;

/**
 * DAO for Form. Every operation comes from BaseDao.
 */
public class FormMapper extends BaseDao<Form> {

	public FormMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Form newEntity() {
		return new Form();
	}

}
