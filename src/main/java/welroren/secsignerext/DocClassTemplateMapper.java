package welroren.secsignerext;

import welroren.workflow.bo.DocClassTemplate;

/**
 * DAO for DocClassTemplate. Every operation comes from BaseDao.
 */
public class DocClassTemplateMapper extends BaseDao<DocClassTemplate> {

	public DocClassTemplateMapper(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocClassTemplate newEntity() {
		return new DocClassTemplate();
	}

}
