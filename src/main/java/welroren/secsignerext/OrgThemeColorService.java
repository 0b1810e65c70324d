/*
 * Reads and changes an org's theme colors, each an OrgThemeColor holding a name and a value. The
 * non-static methods without the force prefix go through the injected daoFactory under the
 * CUSTOM_THEME_COLOR_CONFIG config name. The force methods instead call the OrgThemeColor
 * repository directly, selecting rows with example objects that carry only org id and name. Both
 * paths run on the same injected connection. The static helpers toValueMap and createOrgThemeColor
 * build objects only and touch no storage.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class OrgThemeColorService {

    /**
     * Every storage call in this class, through daoFactory or the repository, is passed this one
     * connection.
     */
    @Injected
    private Connection connection;

    @Injected
    private OrgConfigInheritance daoFactory;

    /**
     * Fetches and casts the repository registered for OrgThemeColor on every call; a repository of
     * another type would fail with ClassCastException here.
     */
    private static OrgThemeColorManager getDao() {
        return (OrgThemeColorManager) OrgConfigInheritance.getRepository(OrgThemeColor.class);
    }

    @NotNull
    final Map<String, OrgThemeColor> getThemeColorsByName(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // Same list as getThemeColors, keyed by color name through BaseDao.toMap.
        return BaseDao.toMap(getThemeColors(orgId), OrgThemeColor::getName);
    }

    @NotNull
    final Map<String, String> getThemeColorValues(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // Same list reduced to name to value pairs, so colors without a name are dropped.
        return toValueMap(getThemeColors(orgId));
    }

    @NotNull
    final List<OrgThemeColor> getThemeColors(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // The read used by getThemeColorsByName, getThemeColorValues and deleteThemeColors; it
        // comes from daoFactory, not from a direct org id match.
        return daoFactory.getConfigListByOrg(orgId, OrgInheritConfigName.CUSTOM_THEME_COLOR_CONFIG, connection);
    }

    final void updateThemeColor(@NotNull String colorName, @NotNull String colorValue, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(orgId, "Cannot update theme color. OrgId is null.");
        Objects.requireNonNull(colorName, "Cannot update theme color. Color name is null.");
        Objects.requireNonNull(colorValue, "Cannot update theme color. Color value is null.");

        // Carries only the new value and serves as the set part of the update; the match object is
        // built inside the callback.
        OrgThemeColor flag = new OrgThemeColor();
        flag.setValue(colorValue);

        daoFactory.updateConfigWith(orgId, OrgInheritConfigName.CUSTOM_THEME_COLOR_CONFIG, o -> {
            try {
                OrgThemeColor existingColorObj = new OrgThemeColor();
                // The org id in the match comes from the object daoFactory passes to the callback,
                // not from the orgId argument.
                existingColorObj.setOrgId(o.getOrgId());
                existingColorObj.setName(colorName);
                getDao().updateMatching(flag, existingColorObj, connection);
            } catch (DatabaseException | ServiceException | SQLException ex) {
                // Checked errors from the update are rethrown inside ConfigServiceCauseException,
                // with the original kept as cause.
                throw new ConfigServiceCauseException("Cannot update org theme color: " + ex.getMessage(), ex);
            }
        }, connection);
    }

    final void insertThemeColor(@NotNull String colorName, @NotNull String colorValue, @NotNull Long orgId) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(orgId, "Cannot insert theme color. OrgId is null.");
        Objects.requireNonNull(colorName, "Cannot insert theme color. Color name is null.");
        Objects.requireNonNull(colorValue, "Cannot insert theme color. Color value is null.");

        // Unlike the update, the inserted object carries org id, name and value together.
        OrgThemeColor color = new OrgThemeColor();
        color.setOrgId(orgId);
        color.setName(colorName);
        color.setValue(colorValue);

        daoFactory.insertConfig(orgId, OrgInheritConfigName.CUSTOM_THEME_COLOR_CONFIG, color, connection);
    }


    /**
     * Delete theme colors for orgId.
     * Throws a ServiceException when deleted style count mismatches.
     *
     * @param orgId the org identifier
     * @return deleted rows count
     */
    final long deleteThemeColors(@NotNull Long orgId) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(orgId, "Cannot delete theme colors. OrgId is null.");
        // The list is read before deleting so its size can be compared with the delete count
        // afterwards.
        List<OrgThemeColor> orgThemeColors = getThemeColors(orgId);
        long deletedCount = deleteOrgThemeColors(orgId);
        Logger.logSevere("Deleted " + deletedCount + " entries in OrgThemeColor for org with ID '" + orgId + "'.");
        // The check runs after the rows are deleted, so a mismatch is reported, not prevented; for
        // example, 3 colors read and 2 rows deleted throws. The two counts come from different
        // paths: daoFactory for the list, an org id match for the delete.
        if (deletedCount != orgThemeColors.size()) {
            throw new ServiceException("Deleted " + deletedCount + " entries in OrgThemeColor for org with ID '" + orgId + "' but found " + orgThemeColors.size() + " styles for that org.");
        }
        return deletedCount;
    }

    final long deleteOrgThemeColors(@NotNull Long orgId) throws ServiceException, SQLException {
        // Only org id is set, so the match selects the org's colors regardless of name.
        OrgThemeColor themeColor = new OrgThemeColor();
        themeColor.setOrgId(orgId);
        return getDao().deleteMatching(themeColor, connection);
    }


    @NotNull
    public static Map<String, String> toValueMap(Collection<OrgThemeColor> items) {
        if (items == null) {
            // A null input yields an immutable empty map; otherwise the result is a new mutable
            // HashMap.
            return Collections.emptyMap();
        }
        // Later entries overwrite earlier ones with the same name: [(primary, a), (primary, b)]
        // gives {primary=b}. Null values are kept.
        return items.stream()
                .filter(o -> o.getName() != null)
                .collect(HashMap::new, (m, o) -> m.put(o.getName(), o.getValue()), HashMap::putAll);
    }

    /**
     * Builds an unsaved color with no org id; the value may be null.
     */
    public static OrgThemeColor createOrgThemeColor(@NotNull String colorName, String colorValue) {
        Objects.requireNonNull(colorName, "Cannot create new OrgThemeColor BO. Css color name is null.");
        OrgThemeColor color = new OrgThemeColor();
        color.setName(colorName);
        color.setValue(colorValue);
        return color;
    }

    @NotNull
    public List<OrgThemeColor> forceLoadThemeColors(@NotNull Long orgId) throws SQLException {
        Objects.requireNonNull(orgId, () -> "Cannot force load org theme colors. OrgId is null.");
        OrgThemeColor filter = new OrgThemeColor();
        filter.setOrgId(orgId);
        // Reads the org's rows straight from the repository, bypassing daoFactory.
        return getDao().findMatching(filter, connection);
    }

    public void forceInsertThemeColor(@NotNull String colorName, String colorValue, @NotNull Long orgId) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(orgId, "Cannot force insert theme color. OrgId is null.");
        Objects.requireNonNull(colorName, "Cannot force insert theme color. ColorName is null.");
        OrgThemeColor c = new OrgThemeColor();
        c.setValue(colorValue);
        c.setOrgId(orgId);
        c.setName(colorName);
        // Saves a new row directly, without any check for an existing color of that name; the
        // value may be null.
        getDao().save(c, connection);
    }

    public long forceUpdateThemeColor(@NotNull String colorName, String colorValue, @NotNull Long orgId) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(orgId, "Cannot force update theme color. OrgId is null.");
        Objects.requireNonNull(colorName, "Cannot force update theme color. ColorName is null.");
        OrgThemeColor c = new OrgThemeColor();
        c.setValue(colorValue);
        OrgThemeColor oc = new OrgThemeColor();
        oc.setOrgId(orgId);
        oc.setName(colorName);
        // Returns the number of updated rows: c sets only the value, oc selects by org id and
        // name.
        return getDao().updateMatching(c, oc, connection);
    }

    public long forceDeleteThemeColor(@NotNull String colorName, @NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot delete theme color. OrgId is null.");
        Objects.requireNonNull(colorName, "Cannot delete theme color. ColorName is null.");
        OrgThemeColor c = new OrgThemeColor();
        c.setOrgId(orgId);
        c.setName(colorName);
        // Returns the number of rows deleted by org id and name.
        return getDao().deleteMatching(c, connection);
    }
}
