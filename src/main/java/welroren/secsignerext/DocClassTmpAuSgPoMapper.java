/*
 * Data access for DocClassTmpAuSgPo rows, built on BaseDao; its only own code is newEntity, which
 * gives BaseDao an empty DocClassTmpAuSgPo.
 */
package welroren.secsignerext;

import welroren.workflow.bo.DocClassTmpAuSgPo;

/**
 * DAO for DocClassTmpAuSgPo. Every operation comes from BaseDao.
 */
public class DocClassTmpAuSgPoMapper extends BaseDao<DocClassTmpAuSgPo> {

	public DocClassTmpAuSgPoMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassTmpAuSgPo newEntity() {
		return new DocClassTmpAuSgPo();
	}

}
