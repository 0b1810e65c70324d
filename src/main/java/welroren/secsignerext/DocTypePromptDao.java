package welroren.secsignerext;

import welroren.workflow.bo.DocTypePrompt;

/**
 * DAO for DocTypePrompt. Every operation comes from BaseDao.
 */
public class DocTypePromptDao extends BaseDao<DocTypePrompt> {

	public DocTypePromptDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocTypePrompt newEntity() {
		return new DocTypePrompt();
	}

}
