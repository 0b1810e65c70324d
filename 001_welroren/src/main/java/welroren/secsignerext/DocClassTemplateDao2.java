package welroren.secsignerext;

import welroren.workflow.bo.DocClassTemplate;

/**
 * DAO for DocClassTemplate. Every operation comes from BaseDao.
 */
public class DocClassTemplateDao2 extends BaseDao<DocClassTemplate> {

	public DocClassTemplateDao2(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassTemplate newEntity() {
		return new DocClassTemplate();
	}

}
