package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgConfig;

/**
 * DAO for OrgConfig rows. It also keeps two static caches, hostname to org id and org id to base
 * url. The caches are shared by all instances and rebuilt only by refreshHostCache.
 */
public class AppUrls extends BaseDao<OrgConfig> {

    /**
     * maps hostname to orgid
     */
    private static volatile Map<String, Long> hostnameToOrgIdCache = new ConcurrentHashMap<>();

    /**
     * maps orgid to base url.
     */
    private static volatile Map<Long, String> orgIdToBaseUrlCache = new ConcurrentHashMap<>();

    public AppUrls(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgConfig newEntity() {
        return new OrgConfig();
    }

    /**
     * Returns the stored org config or a default one if no entry exists yet.
     */
    @NotNull
    public OrgConfig getOrgConfig(@NotNull Long orgId, Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");
        OrgConfig orgConfig = findOrgConfig(orgId, conn);
        if (orgConfig != null) {
            return orgConfig;
        }
        // create default OrgConfig
        orgConfig = createDefaultOrgConfig(orgId, conn);
        return orgConfig;
    }

    /**
     * Returns the first matching row, or null if the org has none.
     */
    public OrgConfig findOrgConfig(@NotNull Long orgId, Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");
        OrgConfig orgConfig = new OrgConfig();
        orgConfig.setOrgId(orgId);
        List<OrgConfig> orgConfigs = findMatching(orgConfig, conn);
        if (CollectionUtils.isNotEmpty(orgConfigs)) {
            return orgConfigs.get(0);
        }
        return null;
    }

    public OrgConfig saveOrgConfig(@NotNull final OrgConfig orgConfig, Connection conn)
            throws SQLException, DatabaseException, ServiceException, MalformedURLException {
        Objects.requireNonNull(orgConfig, "Cannot create or update OrgConfig. OrgConfig is null.");
        Objects.requireNonNull(orgConfig.getOrgId(), "Cannot create or update OrgConfig. OrgId in OrgConfig is null.");
        Logger.logSevere("Create or update org config " + orgConfig);
        if (orgConfig.getBaseUrl() != null) {
            String baseUrl = StringUtil.removeTrailing(orgConfig.getBaseUrl(), "/").toLowerCase();
            orgConfig.setBaseUrl(baseUrl);
            OrgConfig filter = new OrgConfig();
            // An empty example matches every OrgConfig row.
            List<OrgConfig> allOrgConfig = findMatching(filter, conn);
            if (!allOrgConfig.isEmpty()) {
                // An unparsable url here or in a stored row throws MalformedURLException before
                // anything is written.
                URL thisUrl = new URL(baseUrl);
                String thisHostName = thisUrl.getHost();
                for (OrgConfig nextConfig : allOrgConfig) {
                    String nextBaseUrl = nextConfig.getBaseUrl();
                    if (nextBaseUrl != null) {
                        URL nextUrl = new URL(nextBaseUrl);
                        String nextHostName = nextUrl.getHost();
                        // A hostname may belong to one org only. Hosts compare case-insensitively,
                        // and the org's own row is skipped so it can be saved again with the same
                        // host.
                        if (nextHostName.equalsIgnoreCase(thisHostName) && !nextConfig.getOrgId().equals(orgConfig.getOrgId())) {
                            // Fehler: bereits bei einer anderen Org vergeben
                            throw new ServiceException("Can't update OrgConfig for orgId "
                                    + orgConfig.getOrgId() + " because the BaseURL hostname "
                                    + nextHostName + " is already set on OrgId "
                                    + nextConfig.getOrgId());
                        }
                    }
                }
            }
        }
        OrgConfig criteria = new OrgConfig();
        criteria.setOrgId(orgConfig.getOrgId());
        // The row count decides between update and insert.
        long count = countMatching(criteria, conn);
        if (count > 0) {
            // exists. do update.
            Logger.logSevere("Update the org config.");
            OrgConfig updateObject = copyAttributes(orgConfig, new OrgConfig(), null);
            // ID must not be updated!
            updateObject.setOrgId(null);
            long cnt = updateMatching(updateObject, criteria, conn);
            // Zero rows and several rows for one org id are both rejected.
            if (cnt != 1) {
                throw new ServiceException("Can't update OrgConfig for orgId " + orgConfig.getOrgId() + " because there are " + cnt + " rows that would be updated.");
            }
        } else {
            // create
            Logger.logSevere("Insert the org config.");
            insert(orgConfig, conn, false);
        }
        // Rebuilt after every save so hostname and base url lookups see the new url at once.
        refreshHostCache(requestContext, conn);
        return orgConfig;
    }

    /**
     * Updates the cache that maps server hostnames to org ids and baseurls.
     *
     * @param config process config
     * @param conn   db conn
     */
    public static void refreshHostCache(RequestContext config, Connection conn) {
        // Both maps are filled completely before the shared caches are replaced.
        Map<String, Long> newCache = new HashMap<>();
        Map<Long, String> newCache2 = new HashMap<>();
        OrgDao orgDao = new OrgDao(config, null);
        AppUrls appUrls = new AppUrls(config, null);
        try {
            Long[] allOrgIds = orgDao.getAllOrgIds(conn);
            if (allOrgIds == null || allOrgIds.length <= 0) {
                // Logged only when the web server is enabled, that is with a port above 0.
                if (config.getServerConfig().getPort() > 0) {
                    Logger.logError("The Keystone Webserver cannot operate without a configured base url.");
                }
            } else {
                for (Long nextOrgId : allOrgIds) {
                    // This falls back to an unsaved default, so the first org can be cached with
                    // the base url from the properties even without a row.
                    OrgConfig orgConfig = appUrls.getOrgConfig(nextOrgId, conn);
                    String url = StringUtil.toLowerCaseSafe(StringUtil.removeTrailing(orgConfig.getBaseUrl(), "/"));
                    if (StringUtil.hasText(url)) {
                        URL baseUrl = new URL(url);
                        String hostname = baseUrl.getHost();
                        // If two orgs resolve to the same host, the later one in allOrgIds wins.
                        newCache.put(hostname, nextOrgId);
                        newCache2.put(nextOrgId, url);
                    } else {
                        Logger.logSevere("No base url set for OrgId " + nextOrgId);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged. The caches are still replaced below and then hold just the
            // orgs handled before the failure.
            Logger.logErrorWithCause("Can't update Hostname to OrgId cache", e);
        }
        // Each cache is replaced as a whole, so a reader sees either the old or the new map, never an empty one.
        hostnameToOrgIdCache = new ConcurrentHashMap<>(newCache);

        orgIdToBaseUrlCache = new ConcurrentHashMap<>(newCache2);
    }

    /**
     * Determines the OrgId by the hostname in the current request.
     *
     * @param hostName the called hostname
     */
    @NotNull
    public static Long getOrgIdByHostname(@Nullable String hostName) {
        Long orgId = null;
        if (hostName != null) {
            // Matches the lowercased keys, so "Host.Example" and "host.example" find the same org.
            orgId = hostnameToOrgIdCache.get(hostName.toLowerCase());
        }
        if (orgId == null) {
            // Unknown and null hostnames fall back to the first org.
            orgId = getFirstOrgId();
            Logger.logWarning("No OrgId found for hostname " + hostName + " will use the orgid " + orgId + " of the first org.");
        }
        return orgId;
    }

    /**
     * Determines the base url for the OrgId, falling back to the base url of the first org.
     */
    @NotNull
    public static String getBaseUrlByOrgId(@Nullable Long orgId) {
        String baseUrl = getCachedBaseUrl(orgId);
        if (baseUrl != null) {
            return baseUrl;
        }
        Logger.logWarning("No Base URL found for orgid " + orgId + ". Will use the base url of the first org.");
        // Used when orgId is null or has no cached base url.
        Long firstOrgId = getFirstOrgId();
        return orgIdToBaseUrlCache.get(firstOrgId);
    }

    /**
     * Determines the id of the first org.
     *
     * @return the OrgID of the first org, or 1 if it is not cached.
     */
    @NotNull
    private static Long getFirstOrgId() {
        Long orgId = OrgDao.getMasterOrgId();
        if (orgId != null) {
            return orgId;
        }
        // dieser Fall sollte nur in der Installations-Phase auftreten, also wenn die erste Org noch gar nicht in der DB ist.
        Logger.logWarning("The OrgId of the first org is not in the cache. This should only happen in installer mode. Using 1 instead.");
        // Fallback used while the master org id is not known.
        return 1L;
    }

    /**
     * Returns the base url cached for the specified OrgId.
     *
     * @return null if no base url is cached for the org.
     */
    @Nullable
    public static String getCachedBaseUrl(@Nullable Long orgId) {
        // A null org id yields null without a map lookup.
        if (orgId == null) {
            return null;
        }
        return orgIdToBaseUrlCache.get(orgId);
    }

    /**
     * Creates the default org config for an org without a stored one. It is not saved.
     *
     * @param orgId  the org's ID
     * @return the created org config
     */
    @NotNull
    private final OrgConfig createDefaultOrgConfig(@NotNull Long orgId, Connection conn) {
        Objects.requireNonNull(orgId, "Cannot create default OrgConfig. OrgID is null.");
        OrgConfig orgConfig = new OrgConfig();
        orgConfig.setOrgId(orgId);
        // Sets the enabled default and, for the first org, the urls from the properties. The
        // result is not saved.
        checkOrgConfigValues(orgConfig, conn);
        return orgConfig;
    }

    /**
     * Checks if the OrgConfig is up-to-date. Updates it if necessary.
     *
     * @param orgConfig the OrgConfig to check
     * @return true if the OrgConfig was changed.
     */
    private final boolean checkOrgConfigValues(@NotNull OrgConfig orgConfig, Connection conn) {
        Objects.requireNonNull(orgConfig, "Cannot check OrgConfig values. OrgConfig is null.");
        Objects.requireNonNull(orgConfig.getOrgId(), "Cannot check OrgConfig values. OrgId in orgConfig is null.");
        // The checksum is compared at the end to report whether any field changed.
        int oldChecksum = hashOf(orgConfig);
        ServerConfig config = requestContext.getServerConfig();

        if (orgConfig.getEnabled() == null) {
            // A missing flag defaults to disabled.
            orgConfig.setEnabled(false);
        }

        // Only the first org takes urls from the properties. Other orgs only get the enabled
        // default.
        if (OrgDao.isMasterOrg(orgConfig.getOrgId(), requestContext, conn)) {
            if (orgConfig.getBaseUrl() == null) {
                // the first org takes its base url from the properties
                String urlFromConfig = config.getBaseUrl();
                Logger.logInfo("The base url in org config of first org '" + orgConfig.getOrgId() + "' is not set. Will use the base url from properties '" + urlFromConfig + "'.");
                if (StringUtil.hasText(urlFromConfig)) {
                    orgConfig.setBaseUrl(urlFromConfig);
                    orgConfig.setImpersonationUrl(urlFromConfig);
                } else {
                    Logger.logWarning("The base url of the org config of first org '" + orgConfig.getOrgId() + "' cannot be updated. No base url configured in properties.");
                }
            } else {
                String urlFromConfig = config.getBaseUrl();
                if (StringUtil.hasText(urlFromConfig)) {
                    // the base url still equals the impersonation url, so it was not changed yet and may follow the property
                    if (orgConfig.getBaseUrl().equalsIgnoreCase(StringUtil.trimChar(orgConfig.getImpersonationUrl(), '/'))) {
                        if ( ! urlFromConfig.toLowerCase().startsWith(orgConfig.getBaseUrl().toLowerCase())) {
                            Logger.logInfo("The base url of the first org '" + orgConfig.getOrgId() + "' in the DB is " + orgConfig.getBaseUrl()
                                    + " but the property secsignidserver.baseurl is set to " + urlFromConfig
                                    + ". Will update the base url in DB as it was not yet changed.");
                            orgConfig.setBaseUrl(urlFromConfig);
                            orgConfig.setImpersonationUrl(urlFromConfig);
                        }
                    } else {
                        // the base url has been changed, so a differing property is only reported
                        if (! urlFromConfig.toLowerCase().startsWith(orgConfig.getBaseUrl().toLowerCase())
                                && ( ! StringUtil.trimChar(urlFromConfig, '/').equalsIgnoreCase(StringUtil.trimChar(orgConfig.getImpersonationUrl(), '/')))) {

                            // Logged only when the property neither extends the stored base url
                            // nor equals the impersonation url. The stored value is kept.
                            Logger.logError("The base url of the first org '" + orgConfig.getOrgId() + "' in the DB is " + orgConfig.getBaseUrl()
                                    + " and has been changed but the property secsignidserver.baseurl is set to " + urlFromConfig
                                    + ". Please use the Org config in the dashboard to set the new Base URL. The property will be ignored.");

                        }

                    }
                    // Filled from the property even when the base url was kept.
                    if (orgConfig.getImpersonationUrl() == null) {
                        orgConfig.setImpersonationUrl(urlFromConfig);
                    }
                }
            }
        }

        int newChecksum = hashOf(orgConfig);
        return newChecksum != oldChecksum;
    }

}
