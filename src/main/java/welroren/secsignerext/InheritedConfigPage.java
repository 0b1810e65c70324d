/*
 * Serves a tenant organization's inherited configuration over REST. A read returns every inherited
 * config as a map keyed by config name. An update regroups dotted request parameter names into one
 * value map per config and passes them to the tenant configuration service in a single call. Both
 * paths first check a data right and then resolve the organization through resolveTenantId. Delete
 * is refused.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class InheritedConfigPage extends RestRequest {

	private static final Set<Integer> REQUEST_AND_UPDATE_METHODS = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return REQUEST_AND_UPDATE_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection con)
			throws RestException, SQLException, ServiceException {
		
		if (!hasDataRight("welroren.secsignid.rest.v1.TenantConfiguration.getTenantConfiguration")) {
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to get details of the org inheriting config.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		// With no URL parameters this is the session's organization; with one it is the first URL
		// parameter read as a long.
		Long orgId = resolveTenantId();
		
		TenantConfigService tenantConfigService = ServiceLocator.getInstance().getService(TenantConfigService.class);
		final Map<String, TenantInheritedConfigTO> inheritedConfigs = tenantConfigService.getInheritedConfig(orgId).getConfigs();
		// The result is replaced with a fresh map, and each config is converted with
		// BaseTransferObject.toMap under its own name.
		this.result = new HashMap<>();
		inheritedConfigs.forEach((name, config) -> this.result.put(name, BaseTransferObject.toMap(config)));
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection con)
			throws SQLException, ServiceException, RestException {
		
		if (!hasDataRight("welroren.secsignid.rest.v1.TenantConfiguration.updateTenantConfiguration")) {
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to update the org inheriting config.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		// An update needs exactly one URL parameter, so resolveTenantId always takes the
		// organization from the URL here and never from the session.
		if (getParamCount() != 1) {
			throw wrongParameterCount();
		}
		
		Long orgId = resolveTenantId();
		
		final Map<String, Object> configUpdateBody = getParameters();
		this.saveThemeConfig(orgId, configUpdateBody, requestContext, con);
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection con)
			throws RestException {
		
		throw methodNotAllowed();
	}
	
	private final void saveThemeConfig(final Long orgId, final Map<String, Object> configUpdateBody,
			final RequestContext requestContext, final Connection con) throws RestException, SQLException, ServiceException {
		
		// Saving needs this third right on top of the update right that handleUpdate has already
		// checked.
		if (!hasDataRight("welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings")) {
			throw new RestException("User '" + this.serverSession.getUserName()
					+ "' is not allowed to get details of a organization theme configuration.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		final Map<String, Map<String, Object>> configMap = new HashMap<String, Map<String, Object>>();
		for (Map.Entry<String, Object> nextParam : configUpdateBody.entrySet()) {
			String configname = nextParam.getKey();
			// Example: "mail.sender" gives config "mail" with value name "sender".
			// "mail.smtp.host" gives key "mail.smtp" with value name "host". A name without a dot
			// is rejected, and a name with four or more parts matches neither branch below, so it
			// adds nothing to configMap.
			String[] subs = StringUtil.split(configname, '.');
			if (subs == null || subs.length < 2) {
				throw new RestException("Could not parse config name with value name: " + configname, HttpURLConnection.HTTP_BAD_REQUEST);
			}
			
			String name = subs[0];
			// Only the first segment is checked against OrgInheritConfigName, before the parameter
			// is grouped.
			if (!OrgInheritConfigName.containsName(name)) {
				throw new RestException("No valid config name specified: " + name, HttpURLConnection.HTTP_BAD_REQUEST);
			}
			
			final Map<String, Map<String, Object>> articleConfigMap = configMap;
			if (subs.length == 2) {
				String valueName = subs[1];
				
				// computeIfAbsent gathers every value of the same config into one inner map. A
				// repeated value name keeps the value that comes last in the iteration.
				articleConfigMap.computeIfAbsent(name, key -> new HashMap<>()).put(valueName, nextParam.getValue());
			} else if (subs.length == 3) {
				String skey = subs[1];
				String valueName = subs[2];
				
				articleConfigMap.computeIfAbsent(name + "." + skey, key -> new HashMap<>())
						.put(valueName, nextParam.getValue());
			}
		}
		
		final TenantConfigService tenantConfigService = ServiceLocator.getInstance().getService(TenantConfigService.class);
		// Each group key becomes one transfer object for this organization, and the whole list is
		// saved in one call.
		List<TenantInheritedConfigTO> savedConfigs = configMap.entrySet().stream()
			.map(e -> TenantInheritedConfigTO.fromMap(orgId, e.getKey(), e.getValue()))
			.collect(Collectors.toList());
		
		tenantConfigService.updateTenantConfigs(orgId, savedConfigs);
	}
	
	/**
	 * No URL parameters falls back to the session organization, one parameter is read as a long,
	 * and any other count raises a wrong-parameter-count error.
	 */
	private final Long resolveTenantId() throws RestException {
		if (!hasUrlParams()) {
			return getOrgId3();
		} else if (getParamCount() == 1) {
			return getLongParam(0);
		} else {
			throw wrongParameterCount();
		}
	}
}
