package welroren.secsignerext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Data access for the login methods allowed to the members of generic user groups (GrpLoginMethod
 * rows: genericUserGroupId, loginMethodId). A local user group takes part through the generic user
 * group that refers to it (type 1); the generic user groups of the org's GrpLoginGroup rows give the
 * login methods of users whose groups name none.
 */
public class GrpLoginMethodDao extends BaseDao<GrpLoginMethod> {

	/** Type of a generic user group that refers to a local user group. */
	private static final Long LOCAL_GROUP_TYPE = 1L;

	public GrpLoginMethodDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected GrpLoginMethod newEntity() {
		return new GrpLoginMethod();
	}

	private <B extends BusinessObject> BaseDao<B> dao(java.util.function.Supplier<B> entity) {
		return new BaseDao<B>(requestContext, daoConfig) {
			@Override
			protected B newEntity() {
				return entity.get();
			}
		};
	}

	/**
	 * The generic user group of the org that refers to the local user group, or null.
	 */
	private GenericUserGroup findGenericGroup(Long userGroupId, Long orgId, Connection connection) throws SQLException {
		GenericUserGroup filter = new GenericUserGroup();
		filter.setTypeId(LOCAL_GROUP_TYPE);
		filter.setReferenceId(userGroupId);
		filter.setOrgId(orgId);
		return dao(GenericUserGroup::new).findFirstMatching(filter, connection);
	}

	private List<GrpLoginMethod> findByGenericGroup(Long genericUserGroupId, Connection connection) throws SQLException {
		GrpLoginMethod filter = new GrpLoginMethod();
		filter.setGenericUserGroupId(genericUserGroupId);
		return findMatching(filter, connection);
	}

	/**
	 * The login methods linked to the local user group of the org.
	 *
	 * @param usecase the use case the methods are asked for, for the log
	 */
	public List<GrpLoginMethod> findLoginMethods(String usecase, Long userGroupId, Long orgId, Connection connection)
			throws ServiceException, DatabaseException, SQLException {
		if (userGroupId == null) {
			return new ArrayList<>();
		}
		GenericUserGroup group = findGenericGroup(userGroupId, orgId, connection);
		List<GrpLoginMethod> methods = group == null ? new ArrayList<>() : findByGenericGroup(group.getId(), connection);
		Logger.logInfo("User group " + userGroupId + " of org " + orgId + " has " + methods.size() + " login methods for " + usecase + ".");
		return methods;
	}

	/**
	 * Replaces the login methods of the generic user group by the given login types.
	 *
	 * @param changeLoc where the change was made, for the log
	 */
	public void linkGenericUserGroup(GenericUserGroup genericUserGroup, List<Long> loginTypeIds, String changeLoc, Connection connection)
			throws SQLException, ConcurrencyException, ServiceException {
		if (genericUserGroup == null || genericUserGroup.getId() == null) {
			throw new ServiceException("Cannot link login methods: the generic user group is not stored.");
		}
		GrpLoginMethod filter = new GrpLoginMethod();
		filter.setGenericUserGroupId(genericUserGroup.getId());
		long removed = deleteMatching(filter, connection);
		try {
			for (Long loginTypeId : loginTypeIds) {
				GrpLoginMethod method = new GrpLoginMethod();
				method.setGenericUserGroupId(genericUserGroup.getId());
				method.setLoginMethodId(loginTypeId);
				insert(method, connection);
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot link the generic user group " + genericUserGroup.getId() + " to login methods "
					+ loginTypeIds + ": " + e.getMessage(), e);
		}
		Logger.logInfo("Login methods of generic user group '" + genericUserGroup.getName() + "' replaced (" + removed + " removed, "
				+ loginTypeIds + " linked) in " + changeLoc + ".");
	}

	/**
	 * The login methods the user may use, without repeats: those of the user's groups whose IP
	 * ranges (if any) contain the address, or, when these name none, those of the org's login
	 * groups. Without an address the ranges are not checked.
	 *
	 * @param usecase the use case the methods are asked for, for the log
	 * @param userName the SecSign ID of the user
	 * @param ipRanges the IP ranges of the user groups
	 */
	public List<GrpLoginMethod> getLoginMethods(String usecase, String userName, InetAddress ipAddress, List<UserGroupIpRange> ipRanges,
			SessionContext sessionContext, Long orgId, Connection connection) throws SQLException, ConcurrencyException, ServiceException {
		Map<Long, GrpLoginMethod> methods = new LinkedHashMap<>();
		SecSignID filter = new SecSignID();
		filter.setUserName(userName);
		filter.setOrgId(orgId);
		SecSignID secSignId = userName == null ? null : dao(SecSignID::new).findFirstMatching(filter, connection);
		if (secSignId != null) {
			for (Long userGroupId : new UserGroupDao(requestContext, daoConfig).getGroupIdsOfUser(secSignId.getUserIdId(), connection)) {
				if (!inRanges(userGroupId, ipAddress, ipRanges)) {
					continue;
				}
				GenericUserGroup group = findGenericGroup(userGroupId, orgId, connection);
				if (group != null) {
					for (GrpLoginMethod method : findByGenericGroup(group.getId(), connection)) {
						methods.putIfAbsent(method.getLoginMethodId(), method);
					}
				}
			}
		}
		if (methods.isEmpty()) {
			GrpLoginGroup loginGroup = new GrpLoginGroup();
			loginGroup.setOrgId(orgId);
			for (GrpLoginGroup group : dao(GrpLoginGroup::new).findMatching(loginGroup, connection)) {
				for (GrpLoginMethod method : findByGenericGroup(group.getGenericUserGroupId(), connection)) {
					methods.putIfAbsent(method.getLoginMethodId(), method);
				}
			}
		}
		Logger.logInfo("Login methods of '" + userName + "' in org " + orgId + " for " + usecase + ": " + methods.keySet());
		return new ArrayList<>(methods.values());
	}

	private static boolean inRanges(Long userGroupId, InetAddress ipAddress, List<UserGroupIpRange> ipRanges) {
		if (ipAddress == null || ipRanges == null) {
			return true;
		}
		boolean hasRanges = false;
		for (UserGroupIpRange range : ipRanges) {
			if (userGroupId.equals(range.getUserGroupId())) {
				hasRanges = true;
				try {
					if (new IpRange(range.getIpRange()).contains(ipAddress)) {
						return true;
					}
				} catch (UnknownHostException e) {
					Logger.logWarning("Invalid IP range '" + range.getIpRange() + "' of user group " + userGroupId + ": " + e.getMessage());
				}
			}
		}
		return !hasRanges;
	}
}
