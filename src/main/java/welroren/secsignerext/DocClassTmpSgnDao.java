package welroren.secsignerext;

import welroren.workflow.bo.DocClassTmpSgn;

/**
 * DAO for DocClassTmpSgn. Every operation comes from BaseDao.
 */
public class DocClassTmpSgnDao extends BaseDao<DocClassTmpSgn> {

	public DocClassTmpSgnDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassTmpSgn newEntity() {
		return new DocClassTmpSgn();
	}

}
