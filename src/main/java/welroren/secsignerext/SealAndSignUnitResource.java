/*
 * Answers read requests with a map of signing options for the caller's org. Remote signature
 * providers are listed only for administrative sessions, under keys "remote-<name>", and local
 * soft sign units under "local-<name>". Only read methods are allowed, update and delete reject
 * with method-not-allowed, and any path parameter makes a read fail.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Lists the remote signature providers and local soft sign units available for seals and signatures.
 */
public class SealAndSignUnitResource extends WorkflowPortfolioProcessor {

  private static final Set<Integer> readOnlyMethods = READ_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return readOnlyMethods;
  }

  @Override
  protected void handleRequest(final RequestContext inReqCont, final Connection inConn) throws SQLException, ServiceException, RestException {
    // The optional sealonly and activeonly query flags go through Boolean.parseBoolean, so an
    // absent or non-"true" value yields false and turns that filter off.
    if (getParamCount() == 0) {
      result = listSealsAndSignUnits(Boolean.parseBoolean(getRequestParam(new String[]{"sealonly"})),
        Boolean.parseBoolean(getRequestParam(new String[]{"activeonly"})), inReqCont, inConn);
    } else {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void handleUpdate(final RequestContext inReqCont, final Connection inConn) throws RestException {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(final RequestContext inReqCont, final Connection inConn) throws RestException {
    throw methodNotAllowed();
  }

  private Map<String, Object> listSealsAndSignUnits(final boolean inSealOnly, final boolean inActiveOnly,
                                                    final RequestContext inReqCont, final Connection inConn)
    throws SQLException, ServiceException, RestException {
    // The data right is asserted before any lookup, so a caller without it gets no partial
    // listing.
    assertDataRight("welroren.secsignid.rest.v1.SPWorkflowConfig.getAvailableSealsAndSignUnits");
    final Map<String, Object> vSigProviders = new HashMap<>();
    if (ServerSession.isAdministrative(this.serverSession.getSessionType())) {
      for (RemoteSigProv vSigProv : ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProvidersByType(
        17, inActiveOnly, getOrgId())) {
        // The prefixes keep the two sources apart: a provider "A" and a unit "A" become "remote-A"
        // and "local-A", while two remote entries with one name leave only the last.
        vSigProviders.put("remote-" + vSigProv.getName(), toRemoteSigProvMap(vSigProv, inReqCont));
      }
    }
    // The example object acts as a filter: organisation is always set, and seal-only and active
    // are set only when their flag is true, never set to false.
    SoftSignUnit vExample = new SoftSignUnit();
    vExample.setOrgId(getOrgId());
    if (inSealOnly) {
      vExample.setSealOnly(Boolean.TRUE);
    }
    if (inActiveOnly) {
      vExample.setActive(Boolean.TRUE);
    }
    // Local units are queried on every call, so a non-administrative session still receives them.
    for (SoftSignUnit vSignUnit : DaoFactory.getDao(SoftSignUnitDao.class).findMatching(vExample, inConn)) {
      vSigProviders.put("local-" + vSignUnit.getName(), toSoftSignUnitMap(vSignUnit, false));
    }
    return vSigProviders;
  }
}
