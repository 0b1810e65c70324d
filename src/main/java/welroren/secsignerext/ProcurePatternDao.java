package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcurePttrn;

/**
 * Database persistency class for procuration templates.
 *
 */
public class ProcurePatternDao extends BaseDao<WflProcurePttrn> {

    /**
     * Creates a new instance of the local database persistency class.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public ProcurePatternDao(final RequestContext requestContext,
            final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WflProcurePttrn newEntity() {
        return new WflProcurePttrn();
    }

    /**
     * Loads procuration template, ensuring that it belongs to given org.
     *
     * @param id procuration template ID
     * @param orgId organization ID
     * @param connection the connection
     * @return the template
     * @throws SQLException if a database error occurs
     * @throws ServiceException if the id does not match an entry.
     */
    public WflProcurePttrn findByIdAndOrg(final Long id, final Long orgId, final Connection connection) throws SQLException, ServiceException {
        // Id and org are both part of the criteria, so a template belonging to another org is
        // reported as not found, the same as a missing id.
        final WflProcurePttrn criteria = new WflProcurePttrn();
        criteria.setOrgId(orgId);
        criteria.setId(id);
        final List<WflProcurePttrn> procurations = findMatching(criteria, connection);
        if (procurations.isEmpty()) {
            throw new ServiceException("Did not find an entry in WflProcurePttrn for ID '" + id + "' and org" + " with ID '" + orgId + "'");
        } else if (procurations.size() > 1) {
            throw new ServiceException("Found " + procurations.size() + "instances in table WflProcurePttrn with ID '" + id + "' and org"
                    + " with ID '" + orgId + "'. Must be exactly 1!");
        }
        // Reached only when exactly one element was found.
        return procurations.get(0);
    }

    /**
     * Loads procuration template, ensuring that it belongs to given org.
     *
     * @param shortname procuration template short name.
     * @param orgId organization ID
     * @param connection the connection
     * @return the template
     * @throws SQLException if a database error occurs
     * @throws ServiceException if the short name does not match an entry.
     */
    public WflProcurePttrn findByShortnameAndOrg(final String shortname, final Long orgId, final Connection connection) throws SQLException,
    ServiceException {
        // The short name lookup follows the same rule: exactly one match within the org, or
        // ServiceException.
        final WflProcurePttrn criteria = new WflProcurePttrn();
        criteria.setOrgId(orgId);
        criteria.setShortName(shortname);
        final List<WflProcurePttrn> procurations = findMatching(criteria, connection);
        if (procurations.isEmpty()) {
            throw new ServiceException("Did not find a procuration with shortname '" + shortname + "' and org" + " with ID '" + orgId + "'");
        } else if (procurations.size() > 1) {
            throw new ServiceException("Found " + procurations.size() + " instances in table WflProcurePttrn with shortname '" + shortname
                    + "' and org" + " with ID '" + orgId + "'. Must be exactly 1!");
        }
        return procurations.get(0);
    }

    /**
     * Checks existence of an entry in table WflProcurePttrn
     *
     * @param id procuration abbreviation ID
     * @param orgId organization ID
     * @param connection the connection
     * @return true, if procuration abbreviation with given id exists.
     * @throws SQLException if a database error occurs
     * @throws ServiceException if no single matching entry is found.
     */
    public boolean exists(final Long id, final Long orgId, final Connection connection) throws SQLException, ServiceException {
        // findByIdAndOrg throws when nothing or more than one row matches, so a missing entry is
        // signalled by ServiceException, not by false.
        return findByIdAndOrg(id, orgId, connection) != null;
    }

}
