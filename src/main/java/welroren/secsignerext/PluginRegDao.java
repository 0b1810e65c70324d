/*
 * Queries plugin registrations, each tied to a PIN account and optionally to a SecSign ID.
 * getPluginRegMap builds a per-org listing by joining registrations to the org's PIN accounts and
 * then resolving names for each row. The other finders filter by IP address or a filter string.
 * Two lookups return the URL or plugin name of a PIN account's registration, turning any failure
 * into null.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;

public class PluginRegDao extends BaseDao<PluginReg> 
{
    public PluginRegDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }    

    @Override
    protected PluginReg newEntity() {
        return new PluginReg();
    }
    
    public Map<String, Object> getPluginRegMap(@NotNull Long orgId, final Connection conn) throws SQLException, ServiceException, ContactDirectoryEntryException
    {
        Objects.requireNonNull(orgId, "Can't get list of plugin regs as the org id is null");

        Pin pinQuery = new Pin();
        pinQuery.setOrgId(orgId);
        final PluginReg pluginRegQuery = new PluginReg();
        // The join on pinId with a Pin example limited to orgId is what restricts registrations to
        // the org; the PluginReg example itself carries no org filter.
        pluginRegQuery.addJoin(pinQuery, new String[]{"pinId"}, new String[]{"pinId"});

        final List<PluginReg> pluginRegs = findMatching(pluginRegQuery, conn);
        // Raw maps are used here: the outer map keys each registration ID, as a string, to an
        // inner map of that registration's fields by name, e.g. "42" -> {id=42, pinAccount=...}.
        final Map map = new HashMap();
        for (PluginReg reg : pluginRegs)
        {
            String secSignId = null;
            // Each registration triggers one or two further lookups: the SecSign ID name if one is
            // linked, then the PIN account. Without a linked SecSign ID, the secSignId entry stays
            // null.
            if(reg.getSecSignIdId() != null)
                secSignId = new PasswordService(requestContext, daoConfig).findSecSignIdById(reg.getSecSignIdId(), conn).getUserName();
            Pin pinAccount = new PinDao(requestContext, daoConfig).findById(reg.getPinId(), conn);
            Map regMap = new HashMap();
            regMap.put("id", reg.getId());
            regMap.put("dateCreated", reg.getDateCreated());
            regMap.put("secSignId", secSignId);
            regMap.put("email", reg.getEmail());
            regMap.put("ipAddress", reg.getIpAddress());
            regMap.put("pinId", reg.getPinId());
            regMap.put("pinAccount", pinAccount.getExtAccountName());
            regMap.put("url", reg.getUrl());
            regMap.put("siteName", reg.getSiteName());
            // The numeric plugin type is stored as its display name from PluginTypeUtils.
            regMap.put("pluginType", PluginTypeUtils.getPluginTypeName(reg.getPluginType()));
            regMap.put("pluginName", reg.getPluginName());
            regMap.put("lastInfoUpdate", reg.getLastInfoUpdate());
            map.put(reg.getId().toString(), regMap);
        }
        return map;
    }

    /**
     * The registrations made from the IP address.
     */
    public @NotNull List<PluginReg> findByIpAddress(final String ipAddress, final Connection conn) throws SQLException {
        final var query = new PluginReg();
        query.setIpAddress(ipAddress);
        return findMatching(query, conn);
    }

    public @NotNull List<PluginReg> findRegsByFilter(final String filter, final Connection conn) throws SQLException {
        final var query = new PluginReg();
        query.setFilter(filter);
        // Newest registrations come first.
        query.setOrderBy("dateCreated DESC");
        return findMatching(query, conn);
    }

    /**
     * Returns the URL of the first matching registration, in whatever order findMatching yields,
     * since none is set. Null means either no registration or a failure, including a null pin,
     * because the getId call sits inside the try and is caught.
     */
    public String getServiceHost(final Pin pin, final Connection conn) {
        try {
            final PluginReg pluginRegQuery = new PluginReg();
            pluginRegQuery.setPinId(pin.getId());

            final List <PluginReg> pluginRegs = findMatching(pluginRegQuery, conn);

            if (pluginRegs.isEmpty()) {
                return null;
            }

            return pluginRegs.get(0).getUrl();

        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Can't get service host for pin account " + pin);
            return null;
        }
    }

    /**
     * Behaves like getServiceHost but returns the first registration's plugin name, with the same
     * null-on-failure rule.
     */
    public String getPluginName(final Pin pin, final Connection conn) {
        try {
            final PluginReg pluginRegQuery = new PluginReg();
            pluginRegQuery.setPinId(pin.getId());

            final List <PluginReg> pluginRegs = findMatching(pluginRegQuery, conn);

            if (pluginRegs.isEmpty()) {
                return null;
            }

            return pluginRegs.get(0).getPluginName();

        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Can't get plugin name for pin account " + pin);
            return null;
        }
    }
}
