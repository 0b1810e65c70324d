package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Request-scoped service of the trusted CAs of an org: lists them with their URLs, certificates and
 * check configuration, assigns them to the org and sets how their certificates are checked.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class TrustedCaService {

  @Injected
  private Connection connection;

  /**
   * The trusted CAs the org works with, each with its URLs, certificates and the org's check
   * configuration.
   */
  public List<TrustedCaTO> listByOrgId(@NotNull Long orgId) throws SQLException {
    List<TrustedCaTO> result = new ArrayList<>();
    for (TrustedCA ca : TrustedCaDao.findAllForOrg(orgId, connection)) {
      result.add(TrustedCaTO.fromCa(fill(ca, orgId)));
    }
    return result;
  }

  /**
   * One trusted CA with its URLs, certificates and the org's check configuration.
   *
   * @throws RestException (404) when there is no trusted CA of this ID.
   */
  public TrustedCaTO findByIdAndOrg(@NotNull Long caId, @NotNull Long orgId) throws SQLException, RestException {
    TrustedCA ca = DaoFactory.getDao(TrustedCaDao.class).findById(caId, connection);
    if (ca == null) {
      throw new RestException("Trusted CA with ID '" + caId + "' not found.", HttpURLConnection.HTTP_NOT_FOUND);
    }
    return TrustedCaTO.fromCa(fill(ca, orgId));
  }

  /**
   * Assigns the trusted CA to the org, or takes it away.
   */
  public void setAssignment(@NotNull Long caId, boolean active, @NotNull Long orgId)
      throws SQLException, ServiceException {
    TrustedCAAccessDao dao = DaoFactory.getDao(TrustedCAAccessDao.class);
    TrustedCAAccess access = new TrustedCAAccess();
    access.setOrgId(orgId);
    access.setTrustedCAId(caId);
    if (active) {
      if (dao.countMatching(access, connection) == 0) {
        try {
          dao.insert(access, connection);
        } catch (DatabaseException e) {
          throw new ServiceException("Cannot assign trusted CA " + caId + " to org " + orgId + ": " + e.getMessage(), e);
        }
      }
    } else {
      dao.deleteMatching(access, connection);
    }
  }

  /**
   * Sets how the org checks the certificates of the trusted CA.
   */
  public void setCheckType(@NotNull Long caId, int checkType, @NotNull Long orgId)
      throws SQLException, ServiceException {
    OrgCACheckConfDao dao = DaoFactory.getDao(OrgCACheckConfDao.class);
    OrgCACheckConf filter = new OrgCACheckConf();
    filter.setOrgId(orgId);
    filter.setTrustedCAId(caId);
    OrgCACheckConf conf = dao.findFirstMatching(filter, connection);
    if (conf == null) {
      conf = filter;
    }
    conf.setCaCheckType(Long.valueOf(checkType));
    try {
      dao.save(conf, connection);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot set the check type of trusted CA " + caId + " for org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Hands the refresh of the cached trust state (the revocation statuses cached for certificate
   * checks) to the executor.
   */
  public void submit(@NotNull Consumer<Runnable> executor) {
    executor.accept(DsmsService::clearCache);
  }

  /**
   * Sets the URLs, certificates and the org's check configuration of the CA.
   */
  private TrustedCA fill(TrustedCA ca, Long orgId) throws SQLException {
    TrustedCAURL url = new TrustedCAURL();
    url.setTrustedCAId(ca.getId());
    ca.setUrls(DaoFactory.getDao(TrustedCaUrlDao.class).findMatching(url, connection));

    TrustedCACerts cert = new TrustedCACerts();
    cert.setTrustedCAId(ca.getId());
    ca.setCaCerts(DaoFactory.getDao(TrustedCaCertsDao.class).findMatching(cert, connection));

    OrgCACheckConf conf = new OrgCACheckConf();
    conf.setOrgId(orgId);
    conf.setTrustedCAId(ca.getId());
    ca.setCheckConf(DaoFactory.getDao(OrgCACheckConfDao.class).findFirstMatching(conf, connection));
    return ca;
  }
}
