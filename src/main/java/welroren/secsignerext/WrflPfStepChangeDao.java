/*
 * Plain BaseDao for WrflPfStepChange rows; it only supplies an empty instance from newEntity.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WrflPfStepChange;

public class WrflPfStepChangeDao extends BaseDao<WrflPfStepChange> {

	public WrflPfStepChangeDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WrflPfStepChange newEntity() {
		return new WrflPfStepChange();
	}
}
