package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;

/**
 * DAO for the external LDAP directories of an organisation (table extldapdir). Also builds the
 * LDAP connectors for stored directories.
 */
public class ExtLdapDirMetadata extends BaseDao<ExtLdapDir> {

    public ExtLdapDirMetadata(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtLdapDir newEntity() {
        return new ExtLdapDir();
    }

    /**
     * The directory with the given id, only if it belongs to the organisation; null otherwise.
     */
    public ExtLdapDir findById(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
        if (id == null) {
            throw new ServiceException("No extLdapDirID given");
        }
        if (orgId == null) {
            throw new ServiceException("No orgID given");
        }
        ExtLdapDir filter = new ExtLdapDir();
        filter.setId(id);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * The first directory stored with this server URL, or null.
     */
    public ExtLdapDir findByUrl(String url, Connection connection) throws SQLException {
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }
        ExtLdapDir filter = new ExtLdapDir();
        filter.setUrl(url);
        return findFirstMatching(filter, connection);
    }

    /**
     * Connector for the organisation's directory with the given id. A missing directory gives
     * null, or a ServiceException when required.
     */
    public SecSignLdapConnector findConnector(Long extLdapDirId, Long orgId, boolean required, Connection connection)
            throws SQLException, ServiceException {
        ExtLdapDir dir = findById(extLdapDirId, orgId, connection);
        if (dir == null) {
            if (required) {
                throw new ServiceException("No LDAP directory with id " + extLdapDirId + " in organisation " + orgId + ".");
            }
            return null;
        }
        return toConnector(dir);
    }

    /**
     * Connectors of the organisation's active directories that serve one of the given use cases
     * actively, in directory order.
     */
    public Set<SecSignLdapConnector> getConnectors(int[] useCaseIds, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        if (orgId == null) {
            throw new ServiceException("No orgID given");
        }
        Set<SecSignLdapConnector> connectors = new LinkedHashSet<>();
        ExtLdapDir filter = new ExtLdapDir();
        filter.setOrgId(orgId);
        filter.setActive(Boolean.TRUE);
        ExtLdapUseCaseMetadata useCaseDao = new ExtLdapUseCaseMetadata(getRequestContext(), getDaoConfig());
        for (ExtLdapDir dir : findMatching(filter, connection)) {
            for (int useCaseId : useCaseIds) {
                ExtLdapUseCase useCase = new ExtLdapUseCase();
                useCase.setExtLdapDirId(dir.getId());
                useCase.setUseCaseId(useCaseId);
                useCase.setActive(Boolean.TRUE);
                if (useCaseDao.countMatching(useCase, connection) > 0) {
                    connectors.add(toConnector(dir));
                    break;
                }
            }
        }
        return connectors;
    }

    public List<SecSignLdapConnector> findAllByType(int useCaseId, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        return new ArrayList<>(getConnectors(new int[] { useCaseId }, orgId, connection));
    }

    /**
     * Connector with the stored settings of the directory, using the ID profile configuration of
     * the directory's organisation; "ldaps" URLs connect securely.
     */
    public static SecSignLdapConnector toConnector(ExtLdapDir dir) {
        boolean secure = dir.getUrl() != null && dir.getUrl().toLowerCase().startsWith("ldaps:");
        return new SecSignLdapConnector(dir.getOrgId(), dir.getUrl(), dir.getLogin(), dir.getPassword(), dir.getUsersBaseDn(),
                dir.getUserGroupBaseDn(), null, secure, dir);
    }
}
