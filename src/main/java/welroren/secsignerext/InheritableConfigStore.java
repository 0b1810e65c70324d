package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

/**
 * Store of the configurations of an organisation that a tenant may inherit from its parent, by
 * config type (OIDC identity providers this server logs in with, OIDC clients it serves, SAML
 * identity providers). An organisation reads its own configs and, when its inherit setting
 * (OrgInheritConfig) of the type reads inherited, those of its parent; it changes only its own.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class InheritableConfigStore {

    private static final Map<OrgInheritConfigName, Supplier<? extends BusinessObject>> ENTITIES = new EnumMap<>(OrgInheritConfigName.class);

    static {
        ENTITIES.put(OrgInheritConfigName.OIDC_SP_CONFIG, OidcIdentityProv::new);
        ENTITIES.put(OrgInheritConfigName.OIDC_IDP_CONFIG, OidcClient::new);
        ENTITIES.put(OrgInheritConfigName.SAML_IDP_CONFIG, SamlIdentityProv::new);
    }

    /** The configs of the type the organisation reads: its own and the inherited ones. */
    public <T extends BusinessObject> List<T> listConfigs(Long orgId, OrgInheritConfigName type, Connection connection)
            throws SQLException, ServiceException {
        return findConfigs(orgId, type, this.<T>dao(type).newEntity(), connection);
    }

    /** The organisation's own configs of the type. */
    public <T extends BusinessObject> List<T> listAllConfigs(Long orgId, OrgInheritConfigName type, Connection connection)
            throws SQLException, ServiceException {
        BaseDao<T> dao = dao(type);
        T filter = dao.newEntity();
        BaseDao.setAttribute(filter, "orgId", orgId);
        return dao.findMatching(filter, connection);
    }

    /** The configs of the type the organisation reads that match the example. */
    public <T extends BusinessObject> List<T> findConfigs(Long orgId, OrgInheritConfigName type, T example, Connection connection)
            throws SQLException, ServiceException {
        BaseDao<T> dao = dao(type);
        List<T> result = new ArrayList<>();
        for (Long owner : readableOrgs(orgId, type, connection)) {
            BaseDao.setAttribute(example, "orgId", owner);
            result.addAll(dao.findMatching(example, connection));
        }
        return result;
    }

    /** The config with the id if the organisation reads it, else null. */
    public BusinessObject getConfig(Long orgId, Long id, OrgInheritConfigName type, Connection connection)
            throws SQLException, ServiceException {
        BusinessObject config = dao(type).findById(id, connection);
        return config != null && readableOrgs(orgId, type, connection).contains(ownerOf(config)) ? config : null;
    }

    public <T extends BusinessObject> void createConfig(Long orgId, OrgInheritConfigName type, T config, Connection connection)
            throws SQLException, ServiceException {
        BaseDao.setAttribute(config, "orgId", orgId);
        try {
            this.<T>dao(type).insert(config, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store the " + type.getName() + " of org " + orgId + ": " + e.getMessage(), e);
        }
    }

    public <T extends BusinessObject> void updateConfig(Long orgId, Long id, T config, OrgInheritConfigName type, Connection connection)
            throws SQLException, ServiceException {
        requireOwn(orgId, id, type, connection);
        config.setId(id);
        BaseDao.setAttribute(config, "orgId", orgId);
        try {
            this.<T>dao(type).update(config, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update the " + type.getName() + " " + id + " of org " + orgId + ": " + e.getMessage(), e);
        }
    }

    public void deleteConfig(Long orgId, Long id, OrgInheritConfigName type, Connection connection) throws SQLException, ServiceException {
        dao(type).delete(requireOwn(orgId, id, type, connection), connection);
    }

    /** Deletes the organisation's own configs of the type; returns how many. */
    public long deleteAllConfigs(Long orgId, OrgInheritConfigName type, Connection connection) throws SQLException, ServiceException {
        BaseDao<BusinessObject> dao = dao(type);
        BusinessObject filter = dao.newEntity();
        BaseDao.setAttribute(filter, "orgId", orgId);
        return dao.deleteMatching(filter, connection);
    }

    /** The rows of another table that belong to the organisations whose configs of the type it reads. */
    public <R extends BusinessObject> List<R> listRelated(Long orgId, OrgInheritConfigName type, Supplier<? extends BaseDao<R>> daoSupplier,
            R example, Connection connection) throws SQLException, ServiceException {
        List<R> result = new ArrayList<>();
        for (Long owner : readableOrgs(orgId, type, connection)) {
            BaseDao.setAttribute(example, "orgId", owner);
            result.addAll(daoSupplier.get().findMatching(example, connection));
        }
        return result;
    }

    /** Deletes the rows of another table that belong to the organisation itself; returns how many. */
    public <R extends BusinessObject> long deleteRelated(Long orgId, OrgInheritConfigName type, Supplier<? extends BaseDao<R>> daoSupplier,
            R example, Connection connection) throws SQLException, ServiceException {
        BaseDao.setAttribute(example, "orgId", orgId);
        return daoSupplier.get().deleteMatching(example, connection);
    }

    /**
     * The organisation and, if it is a tenant that reads this config type inherited, its parent.
     */
    private static List<Long> readableOrgs(Long orgId, OrgInheritConfigName type, Connection connection) throws SQLException {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        OrgInheritConfig filter = new OrgInheritConfig();
        filter.setOrgId(orgId);
        filter.setConfigName(type.getName());
        OrgInheritConfig setting = DaoFactory.getDao(OrgInheritConfigManager.class).findFirstMatching(filter, connection);
        if (setting != null && Boolean.TRUE.equals(setting.getReadInherited())) {
            Org org = new BaseDao<Org>(RequestContext.current(), DaoConfig.getInstance()) {
                @Override
                protected Org newEntity() {
                    return new Org();
                }
            }.findById(orgId, connection);
            if (org != null && org.getParentId() != null) {
                orgs.add(org.getParentId());
            }
        }
        return orgs;
    }

    private BusinessObject requireOwn(Long orgId, Long id, OrgInheritConfigName type, Connection connection) throws SQLException, ServiceException {
        BusinessObject config = dao(type).findById(id, connection);
        if (config == null || !Objects.equals(orgId, ownerOf(config))) {
            throw new ServiceException(2, type.getName() + " " + id + " of org " + orgId + " not found.");
        }
        return config;
    }

    private static Long ownerOf(BusinessObject config) throws ServiceException {
        try {
            return (Long) BaseDao.getAttribute(config, "orgId");
        } catch (ReflectiveOperationException e) {
            throw new ServiceException("Cannot read the org of " + config + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BusinessObject> BaseDao<T> dao(OrgInheritConfigName type) throws ServiceException {
        Supplier<? extends BusinessObject> factory = ENTITIES.get(type);
        if (factory == null) {
            throw new ServiceException("Configs of the type " + type.getName() + " are not kept in this store.");
        }
        return new BaseDao<T>(RequestContext.current(), DaoConfig.getInstance()) {
            @Override
            protected T newEntity() {
                return (T) factory.get();
            }
        };
    }
}
