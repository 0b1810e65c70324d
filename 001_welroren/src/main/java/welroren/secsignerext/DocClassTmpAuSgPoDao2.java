package welroren.secsignerext;

import welroren.workflow.bo.DocClassTmpAuSgPo;

/**
 * DAO for DocClassTmpAuSgPo. Every operation comes from BaseDao.
 */
public class DocClassTmpAuSgPoDao2 extends BaseDao<DocClassTmpAuSgPo> {

	public DocClassTmpAuSgPoDao2(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassTmpAuSgPo newEntity() {
		return new DocClassTmpAuSgPo();
	}

}
