package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.CertificateConf;

/**
 * Data access for the certificate configuration of the orgs (CertificateConf rows, keyed by the
 * org ID): the org short name used at the long-term archive.
 */
public class CertificateConfDao extends BaseDao<CertificateConf> {

    public CertificateConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected CertificateConf newEntity() {
        return new CertificateConf();
    }

    /** The configuration of the org, or null when it has none. */
    public CertificateConf findByOrgId(Long orgId, Connection connection) throws SQLException {
        final CertificateConf pattern = new CertificateConf();
        pattern.setOrgId(orgId);
        return findFirstMatching(pattern, connection);
    }

    /**
     * Stores the values of conf as the configuration of the org: updates its row, or inserts one
     * when the org has none yet.
     */
    public void saveConf(CertificateConf conf, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final CertificateConf pattern = new CertificateConf();
        pattern.setOrgId(orgId);
        try {
            if (findFirstMatching(pattern, connection) == null) {
                conf.setOrgId(orgId);
                insert(conf, connection);
            } else {
                updateMatching(conf, pattern, connection);
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot save the certificate configuration of org " + orgId + ": " + e.getMessage(), e);
        }
    }
}
