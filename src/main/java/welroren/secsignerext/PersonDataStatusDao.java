/*
 * Gives database access for PersonDataStatus entities and adds only the blank-entity factory to
 * BaseDao.
 */
package welroren.secsignerext;

import welroren.user.bo.PersonDataStatus;

public class PersonDataStatusDao extends BaseDao<PersonDataStatus> {
	
	public PersonDataStatusDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}
	
	/**
	 * Builds a new empty instance on every call.
	 */
	@Override
	protected PersonDataStatus newEntity() {
		return new PersonDataStatus();
	}
	
}
