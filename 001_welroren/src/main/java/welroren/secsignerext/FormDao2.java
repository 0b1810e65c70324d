package welroren.secsignerext;

import welroren.forms.bo.Form;

/**
 * DAO for Form. Every operation comes from BaseDao.
 */
public class FormDao2 extends BaseDao<Form> {

	public FormDao2(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected Form newEntity() {
		return new Form();
	}

}
