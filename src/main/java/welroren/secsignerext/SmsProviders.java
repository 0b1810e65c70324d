package welroren.secsignerext;

import java.sql.SQLException;

import welroren.user.bo.SmsProvConfig;

/**
 * Whether SMS can be sent for an org: the licence allows SMS, an SMS gateway is set and the org
 * has an SMS provider configured.
 */
public final class SmsProviders {

    private SmsProviders() {
    }

    public static boolean isAvailable(Long orgId) {
        final RequestContext requestContext = RequestContext.current();
        if (requestContext == null || orgId == null || !requestContext.getLicence().isSmsEnabled()) {
            return false;
        }
        final String gatewayUrl = requestContext.getServerConfig().getSmsGatewayUrl();
        if (gatewayUrl == null || gatewayUrl.isEmpty()) {
            return false;
        }
        try {
            final SmsProvConfig config = ServiceLocator.getInstance().getService(SmsProvConfigService.class).loadSmsProvConfig(orgId);
            if (config == null) {
                return false;
            }
            // Throws when neither a provider type nor the credentials of one are configured.
            new SmsSender(config, gatewayUrl, orgId, null, requestContext.getServerConfig().getConnectTimeout()).getProviderType();
            return true;
        } catch (ServiceException e) {
            Logger.logInfo("No SMS provider is available for org " + orgId + ": " + e.getMessage());
            return false;
        } catch (SQLException | RestException e) {
            Logger.logStackTrace(e);
            return false;
        }
    }
}
