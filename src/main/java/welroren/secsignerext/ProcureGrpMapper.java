package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

/**
 * Handles the mapping of generic usergroups to procuration abbreviations.
 */
public class ProcureGrpMapper extends AssociationInserter<WflProcureGrps> {

	/**
	 * Creates a new instance of the local database persistency class managing
	 * associations between procuration abbreviations and generic usergroups.
	 * 
	 * @param requestContext request-specific information
	 * @param daoConfig DAO configuration
	 */
	public ProcureGrpMapper(final RequestContext requestContext,
			final DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	/**
	 * Creates a new instance of the entity class.
	 * 
	 * @return a new instance
	 */
	@Override
	protected WflProcureGrps newEntity() {
		return new WflProcureGrps();
	}

	/**
	 * Deletes all usergroup associations for a procuration abbreviation.
	 * @param wflProcPttrnId id of the procuration abbreviation
	 * @param con the connection
	 * @throws ServiceException if a service exception occurs
	 * @throws SQLException if a database error occurs
	 */
	public void deleteByProcureId(final Long wflProcPttrnId, final Connection con) throws ServiceException, SQLException {
		// Null is rejected before the criteria is built, so the delete always filters on a
		// concrete pattern id.
		if (wflProcPttrnId == null) {
			throw new ServiceException("Cannot delete mapping between generic usergroup and procuration abbreviation id. "
					+ "Procuration abbreviation id is null.");
		}

		// delete all usergroup associations
		final WflProcureGrps criteria = new WflProcureGrps();
		criteria.setWflProcurePttrnId(wflProcPttrnId);
		// Only the pattern id is set in the criteria, so every usergroup mapping of that pattern
		// is removed. No matching rows is not an error and logs a count of 0.
		final long deleteCount = delete(criteria, con);
		Logger.logSevere("Deleted " + deleteCount + " generic usergroup mappings for procuration abbreviation id with ID '"
			+ wflProcPttrnId + "'.");
	}

	/**
	 * Deletes all procuration abbreviation mappings for a generic usergroup ID.
	 * @param genericUserGroupId id of the generic usergroup
	 * @param con the connection
	 * @throws ServiceException if a service exception occurs
	 * @throws SQLException if a database error occurs
	 */
	public void deleteByGenericGroupId(final Long genericUserGroupId, final Connection con) throws ServiceException, SQLException {
		if (genericUserGroupId == null) {
			throw new ServiceException("Cannot delete mapping between generic usergroup and procuration abbreviation id. "
					+ "Generic user group id is null.");
		}

		// delete all procuration abbreviation associations
		final WflProcureGrps criteria = new WflProcureGrps();
		criteria.setGenericUserGroupId(genericUserGroupId);
		// Only the usergroup id is set, so the group is detached from all procuration
		// abbreviations at once. A count of 0 is accepted.
		final long deleteCount = delete(criteria, con);
		Logger.logSevere("Deleted " + deleteCount + " procuration abbreviation mappings for generic usergroup with ID '"
			+ genericUserGroupId + "'.");
	}

	/**
	 * Creates a mapping between procuration abbreviation and generic usergroup.
	 * @param wflProcPttrnId procuration abbreviation id
	 * @param genericUserGroupId generic usergroup id
	 * @param con the connection
	 * @throws ServiceException if a service exception occurs
	 * @throws SQLException if a database error occurs
	 */
	public void createMapping(final Long wflProcPttrnId, final Long genericUserGroupId, final Connection con) throws ServiceException,
	SQLException {
		// Both ids are checked before any lookup, so no DAO is created for incomplete input.
		if (wflProcPttrnId == null) {
			throw new ServiceException("Cannot create mapping between between procuration abbreviation and "
					+ "generic user group. Procuration abbreviation id is null.");
		}
		if (genericUserGroupId == null) {
			throw new ServiceException("Cannot create mapping between between procuration abbreviation and "
					+ "generic user group. Generic usergroup id is null.");
		}

		// Both referenced rows must exist before the insert. A missing one is reported as
		// ServiceException naming its id rather than surfacing from the insert.
		final ProcurePatternDao procurePatternDao = new ProcurePatternDao(requestContext, daoConfig);

		final WflProcurePttrn procurePttrn = procurePatternDao.findById(wflProcPttrnId, con);
		if (procurePttrn == null) {
			throw new ServiceException("Cannot create mapping between between procuration abbreviation and "
					+ "generic user group. Procuration abbreviation with id '" + wflProcPttrnId + "' not found.");
		}

		final GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(requestContext, daoConfig);
		final GenericUserGroup genericUserGroup = genericUserGroupDao.findById(genericUserGroupId, con);
		if (genericUserGroup == null) {
			throw new ServiceException("Cannot create mapping between between procuration abbreviation and "
					+ "generic user group. Generic usergroup with id '" + genericUserGroupId + "' not found.");
		}

		// check that procuration abbreviation and usergroup are in same org space
		if ((procurePttrn.getOrgId() != null) && (procurePttrn.getOrgId().equals(genericUserGroup.getOrgId()))) {
			final WflProcureGrps wflProcureGrps = new WflProcureGrps();
			wflProcureGrps.setWflProcurePttrnId(wflProcPttrnId);
			wflProcureGrps.setGenericUserGroupId(genericUserGroupId);
			try {
				// DatabaseException from the insert is rethrown as ServiceException with the cause
				// kept, while SQLException passes through unchanged.
				insert(wflProcureGrps, con);
			} catch (DatabaseException e) {
				throw new ServiceException("Cannot insert mapping between procuration abbreviation and "
						+ "generic user group: " + e.getMessage(), e);
			}
		}
		else {
			throw new ServiceException("Cannot create mapping between between procuration abbreviation and "
					+ "generic user group. The org of local usergroup is different than the org of the external usergroup.");
		}
	}

	/**
	 * Gets a list of generic user group mappings for given procuration abbreviation id.
	 * @param wflProcPttrnId procuration abbreviation id
	 * @param con the connection
	 * @return list of generic user group mappings
	 * @throws ServiceException if a service exception occurs
	 * @throws SQLException if a database error occurs
	 */
	public List<WflProcureGrps> getMappings(final Long wflProcPttrnId, final Connection con) throws ServiceException, SQLException {
		if (wflProcPttrnId == null) {
			throw new ServiceException("Cannot get mappings between procuration abbreviation and "
					+ "generic user group. Procuration abbreviation id is null.");
		}
		// Only the pattern id is filtered on, so all usergroups mapped to that pattern are
		// returned.
		final WflProcureGrps criteria = new WflProcureGrps();
		criteria.setWflProcurePttrnId(wflProcPttrnId);
		return findMatching(criteria, con);
	}

}
