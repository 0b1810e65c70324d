package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * 
 * Utility class with useful methods for getting login methods and adding or modifying existing login methods for usergroups
 *
 */
public class UserGroupLoginUtils{
	
	/**
	 * Method to find out all matching available login methods.
	 * 
	 * @param usecaseDescription the usecase Description
	 * @param dmsisdn the given username
	 * @param ipAddress the given IP address
	 * @param sessionContext the session context
	 * @param orgId the org ID
	 * @param con connection to use
	 * @return List of GrpLoginMethod
	 * @throws ServiceException 
	 * @throws SQLException
	 */
	@NotNull
	public static List<GrpLoginMethod> getLoginMethods(String usecaseDescription, String dmsisdn, InetAddress ipAddress, SessionContext sessionContext, Long orgId, Connection con) throws ServiceException, SQLException {
		// The IP range query uses a template with no fields set.
		UserGroupIpRange ipRange = new UserGroupIpRange();
		UserGroupIpRangeDao ipRangeDao = DaoFactory.getDao(UserGroupIpRangeDao.class);
		// An SQLException from this lookup propagates unwrapped, unlike errors from the login
		// method lookup below.
		List<UserGroupIpRange> ipRanges = ipRangeDao.findMatching(ipRange, con);

		GrpLoginMethodDao loginMethodDao;
		// SQL and concurrency errors of the login method lookup become a ServiceException naming
		// the usecase description and the username.
		try {
			loginMethodDao = DaoFactory.getDao(GrpLoginMethodDao.class);
			return loginMethodDao.getLoginMethods(usecaseDescription, dmsisdn, ipAddress, ipRanges, sessionContext, orgId, con);
		} catch (SQLException|ConcurrencyException e) {
			throw new ServiceException("Error while getting all group login methods for usecase description "+usecaseDescription+" and username "+dmsisdn+" Reason: "+ e.getLocalizedMessage(), e);
		}
	}

    /**
     * Find the usergroup that is linked to this auth type
     * @param orgId org id
     * @param con connection to use
     * @param authType authType to look at
     * @return new list with UserGroup
     * @throws SQLException re-thrown exception
     */
    @NotNull
    public static List<UserGroup> getUserGroupsForLoginType(Long orgId, Connection con, Long authType) throws SQLException {
        // Only the first generic user group found for the auth type and org is used.
        GenericUserGroup g = CollectionUtils.firstOrNull(DaoFactory.getDao(GenericUserGroupDao.class).findByAuthType(authType, orgId, con));
        if (g == null) {
            Logger.logSevere("No generic usergroup found for login type '" + authType + "' in org with ID '" + orgId + "'.");
            return Collections.emptyList();
        } else if (g.getTypeId().intValue() == 2) {
            Logger.logSevere("The generic usergroup found for login type '" + authType + "' in org with ID '" + orgId + "' refers to an external usergroup.");
            return Collections.emptyList();
        } else {
            Long userGroupId = g.getReferenceId();
            UserGroup query = new UserGroup();
            query.setId(userGroupId);
            query.setOrgId(orgId);

            Logger.logSevere("Get usergroup with ID '" + userGroupId + "' for login type '" + authType + "' in org with ID '" + orgId + "'.");
            // Looks up the user group by both its ID and the org ID.
            return DaoFactory.getDao(UserGroupDao.class).findMatching(query, con);
        }
    }

    public static List<UserGroup> getAllUserGroups(Long orgId, Connection con) throws SQLException {
        // The set removes groups reached through several login methods, as judged by UserGroup
        // equality. The order of the returned list is unspecified.
        HashSet<UserGroup> r = new HashSet<>();

        for (LoginMethod l : LoginMethod.values()) {
            // Each login method code is widened to long for the auth-type lookup.
            r.addAll(getUserGroupsForLoginType(orgId, con, (long) l.getCode()));
        }

        return new ArrayList<>(r);
    }

	/**
	 * Method to save the generic user group login methods for the given list of login types ids
	 * 
	 * 
	 * @param genericUserGroup generic user group to save
	 * @param loginTypeIds list of login type ids
	 * @param changeLoc location of change for audit entries
	 * @param con connection to use
	 * @throws ServiceException
	 */
	public static void linkGenericUserGroup(GenericUserGroup genericUserGroup, List<Long> loginTypeIds, String changeLoc, Connection con) throws ServiceException {
		GrpLoginMethodDao loginMethodDao;
		try {
			loginMethodDao = DaoFactory.getDao(GrpLoginMethodDao.class);
			// SQL and concurrency errors become a ServiceException naming the group and the login
			// type IDs.
			loginMethodDao.linkGenericUserGroup(genericUserGroup, loginTypeIds, changeLoc, con);
		} catch (SQLException|ConcurrencyException e) {
			throw new ServiceException("Error while linking the generic user group" + genericUserGroup + " to group login methods for login type ids "+ loginTypeIds +" Reason: "+ e.getLocalizedMessage(), e);
		}
	}

}
