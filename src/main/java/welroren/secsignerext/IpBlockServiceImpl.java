/*
 * Loads, stores and applies the IP blocker configuration of the master organisation, which is
 * treated as a single row keyed by the master org id. initIpBlocker reads that configuration
 * through getIpBlockConfig and then either configures the global IpBlocker with its timing limits
 * and allow/block range lists or disables it. Range lists are stored as UTF-8 bytes of ", "-joined
 * text written by stringToBytes and parsed back by bytesToIpRanges, so both must use the same
 * separator.
 */
package welroren.secsignerext;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.IpBlockConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IpBlockServiceImpl implements IpBlockService {

    @Injected
    private IpBlockConfigDao ipBlockConfigBo;

    @Injected
    private RequestContext dbManager;

    @Injected
    private Connection connection;

    @NotNull
    @Override
    public IpBlockConfig getIpBlockConfig()
            throws DaoException {
        IpBlockConfig lookup = new IpBlockConfig();
        lookup.setOrgId(OrgDao.getMasterOrgId(dbManager, connection));
        // The count picks the path: 0 returns defaults for the master org without saving them, 1
        // returns the stored row, and 2 or more is rejected because the configuration must be
        // unique.
        long count = ipBlockConfigBo.countMatching(lookup);
        if (count == 0)
            return IpBlockConfigMetadata.defaultFor(OrgDao.getMasterOrgId(dbManager, connection));
        else if (count == 1)
            return this.ipBlockConfigBo.findFirstMatching(lookup);
        else
            throw new DaoException("There are " + count + " entries in the IP Block Config table");
    }

    @Override
    public void saveIpBlockConfig(@NotNull IpBlockConfig ipBlockConfig)
            throws DaoException {
        Objects.requireNonNull(ipBlockConfig, "Cannot update ipblockconfig because the bo is null");
        // Overwrites whatever org id the caller set, so every save targets the master org.
        ipBlockConfig.setOrgId(OrgDao.getMasterOrgId(dbManager, connection));
        IpBlockConfig lookup = new IpBlockConfig();
        lookup.setOrgId(OrgDao.getMasterOrgId(dbManager, connection));
        // With no row an insert is done; otherwise the existing entry is updated through the same
        // org-id lookup.
        if (this.ipBlockConfigBo.countMatching(lookup) == 0)
            // if there is no entry then create new and leave id null
            this.ipBlockConfigBo.save(ipBlockConfig);
        else
            // if there is an entry then use the lookup to update that entry
            this.ipBlockConfigBo.updateMatching(lookup, ipBlockConfig);
    }

    @Override
    public void initIpBlocker()
            throws DaoException, UnknownHostException {
        IpBlockConfig ipBlockConfig = getIpBlockConfig();
        // When no row exists, the defaults' enabled flag decides whether the blocker is configured
        // or disabled.
        if (ObjectUtils.isTrue(ipBlockConfig.getEnabled())) {
            Logger.logInfo("Initialize the IP Blocker with settings from the DB.");
            BlockerSettings settings = new BlockerSettings(
                    ipBlockConfig.getTimeWindowMs(),
                    ipBlockConfig.getMaxRequests(),
                    ipBlockConfig.getBlockTimeMs(),
                    ipBlockConfig.getInactiveExpiryMs(),
                    ipBlockConfig.getCleanupPeriodMs()
            );
            // An entry the range parser rejects throws UnknownHostException here, before
            // IpBlocker.configure runs, so the blocker is not reconfigured.
            List<IpRange> allowRanges = bytesToIpRanges(ipBlockConfig.getAllowRanges());
            List<IpRange> blockRanges = bytesToIpRanges(ipBlockConfig.getBlockRanges());
            IpRangeLists ipRangeLists = new IpRangeLists(allowRanges, blockRanges);
            IpBlocker.configure(settings, ipRangeLists, ipBlockConfig.getAlwaysAllowLocal(), ipBlockConfig.getBlockNotAllowed());
        } else {
            Logger.logInfo("IP Blocker is disabled.");
            IpBlocker.disable();
        }
    }

    /**
     * Making UTF-8 default encoding
     */
    @NotNull
    public String bytesToString(byte[] bytes) {
        // Null becomes "", which bytesToIpRanges reads as an empty range list.
        if (bytes == null)
            return "";
        else
            return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] stringToBytes(@Nullable String string) {
        if (string == null || string.trim().isEmpty())
            return null;
        else
            return Arrays
                    .stream(string.replaceAll("\\R", ",")   // split multiline texts into line texts
                            .split(","))                    // split comma-separated list of IPs and/or ranges into an array
                    .map(String::trim)                      // strip whitespace
                    .filter(s -> !s.isEmpty())              // drop empty entries
                    .distinct()                             // exclude double entries
                    .collect(Collectors.joining(", "))
                    .getBytes(StandardCharsets.UTF_8);
    }

    @NotNull
    public List<IpRange> bytesToIpRanges(byte[] bytes)
            throws UnknownHostException {
        List<IpRange> ipRanges = new LinkedList<>();
        // Both a null and an empty array end up as an empty list.
        if (bytes == null)
            return ipRanges;
        String string = bytesToString(bytes);
        if (!string.isEmpty()) {
            // Splits only on ", " as written by stringToBytes; entries joined by a bare comma
            // would stay one string and reach IpRange together.
            String[] array = string.split(", ");
            for (String ipRangeString : array) {
                ipRangeString = ipRangeString.trim();
                ipRanges.add(new IpRange(ipRangeString));
            }
        }
        return ipRanges;
    }

    /**
     * Create and execute {@link welroren.secsignerext.CleanupTask}
     */
    public void startCleanupTask() {
        // Each call creates its own single-thread executor; shutdown after submit lets the task
        // run to its end while refusing new tasks, so the thread can exit afterwards.
        CleanupTask cleanupTask = new CleanupTask(IpBlocker.getBlocker());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(cleanupTask);
        executor.shutdown();
    }
}
