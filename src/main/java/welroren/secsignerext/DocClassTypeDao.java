package welroren.secsignerext;

import welroren.workflow.bo.DocClassType;

/**
 * DAO for DocClassType. Every operation comes from BaseDao.
 */
public class DocClassTypeDao extends BaseDao<DocClassType> {

	public DocClassTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassType newEntity() {
		return new DocClassType();
	}

}
