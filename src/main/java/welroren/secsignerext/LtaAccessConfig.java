/*
 * Manages per-organization LTA access. A read without parameters lists every org with its joined
 * access string plus the caller org's short name. A read with one parameter returns the orgs
 * reachable by the caller ("Accessible") or by a named user. An update rewrites the access rows of
 * every org. Before the usual method check, a licence permission is tested, and without it the
 * resource answers 404. User lookups go from the user through their directory groups to the org
 * ids that have access rows. The update compares the posted values against all org ids to insert,
 * update or delete rows.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CertificateConf;
import welroren.secpki.bo.OrgLTAAccess;

public class LtaAccessConfig
  extends RestRequest
{

  @Override
  protected void checkMethodAllowed() throws RestException
  {
    // without the licence option the path is reported as not found
    if (!PermissionCache.checkPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", RequestContext.current()::getLicence))
    {
      Logger.logError("No user is allowed to access the LTA accessor. Licence option is missing. Inform the administrator.");
      // The base method check runs only after the licence test passes, so a missing licence hides
      // the resource whatever the method.
      throw new RestException(this.getRestPath() + " not found.", 404);
    }

    super.checkMethodAllowed();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    if (getParamCount() == 1)
    {
      // The literal "Accessible" in any letter case selects the caller; any other single value is
      // treated as a login name.
      if ("Accessible".equalsIgnoreCase(getParamAt(0)))
      {
        result = buildAccessForCurrentUser(requestContext, con);
      }
      else
      {
        // get lta access for selected user login name
        result = buildAccessForUser(getParamAt(0), requestContext, con);
      }
    }
    else if (getParamCount() == 0)
    {
      result = buildLtaAccessMap(requestContext, con);
    }
    else
    {
      throw wrongParameterCount();
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleUpdate(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    // Updates take their data only from posted parameters, so any path parameter is rejected
    // before rights are checked.
    if (hasUrlParams())
    {
      throw wrongParameterCount();
    }

    updateLtaAccess(requestContext, con);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleDelete(RequestContext requestContext, Connection con)
    throws RestException
  {
    throw methodNotAllowed();
  }

  private final Map<String, Object> buildLtaAccessMap(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    if (!hasDataRight("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get LTA access list.",
        403);
    }

    Map<Long, Org> orgs = new OrgDao(requestContext, null).getOrgMap(con);
    List<OrgLTAAccess> accesses = loadOrgLtaAccesses(con);

    // compile semicolon separated string
    Map<Long, String> access = new HashMap<>();
    // Several rows for one org are joined with semicolons in load order; e.g. rows "A" and "B" for
    // org 7 give "A;B".
    for (OrgLTAAccess aAccess : accesses)
    {
      if (access.get(aAccess.getOrgId()) != null)
      {
        access.compute(aAccess.getOrgId(), (t, u) -> u + ";" + aAccess.getLtaAccess());
      }
      else
      {
        access.put(aAccess.getOrgId(), aAccess.getLtaAccess());
      }
    }

    // build up map
    LinkedHashMap<String, Map<String, Object>> orgMap = new LinkedHashMap<>();

    // Every org in the org map appears in the result, with ltaaccess null when it has no row. Rows
    // for orgs missing from the map are not shown.
    orgs.forEach((t, u) ->
    {
      Map<String, Object> orgItem = OrgResource.toOrgMap(u);
      orgItem.put("ltaaccess", access.get(t));
      orgMap.put(t.toString(), orgItem);
    });

    CertificateConfDao conDao = new CertificateConfDao(requestContext, getRequestContext());
    // The short name comes from the caller's own org configuration and is null when none is
    // stored.
    CertificateConf conf = conDao.findByOrgId(getOrgId(), con);

    // build up whole map
    Map<String, Object> result = new HashMap<>();
    result.put("orgshortnamelta", conf == null ? null : conf.getOrgShortName());
    result.put("orgltamappings", orgMap);

    return result;
  }

  private final List<OrgLTAAccess> loadOrgLtaAccesses(Connection con)
    throws SQLException
  {
    return DaoFactory.getDao(OrgLTAAccessDao.class).findAll(con);
  }

  /**
   * A validating signature session resolves its org directly from the user id and returns at most
   * that one org. Other sessions use the group-based lookup for their own login name.
   */
  private final Map<String, Object> buildAccessForCurrentUser(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
  {
    // if we have a validation session request current user and return org list
    if (serverSession instanceof ValidatingSignatureSession)
    {
      OrgLTAAccessDao dao = DaoFactory.getDao(OrgLTAAccessDao.class);
      Org org = dao.findOrgByUserId(serverSession.getUserId(), con);

      if (org == null)
      {
        return Collections.emptyMap();
      }

      return Collections.singletonMap(org.getId().toString(), OrgResource.toOrgMap(org));
    }


    return buildAccessForUser(serverSession.getUserName(), requestContext, con);
  }

  private final Map<String, Object> buildAccessForUser(String userLoginName, RequestContext requestContext, Connection con)
          throws SQLException, ServiceException, RestException
  {
    // if it is the same request with the same userlogin name by the requesting user, it is allowed
    if (!userLoginName.equalsIgnoreCase(serverSession.getUserName()))
    {
      // is the user allowed to perform this request for other users?
      if (!hasDataRight("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessForUser"))
      {
        throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get LTA access list "
          + "for a user.",
                                403);
      }
    }

    SecSignID secSignId = loadSecSignId(userLoginName, requestContext, con);

    DirectoryServices directoryService = DirectoryServices.forSession(serverSession);
    List<DirectoryGroup> dg = directoryService.findGroupsForUserId(secSignId.getUserIdId(), con, false);
    // Orgs are reached through the user's directory groups, and each group's org id is collected
    // once in a set.
    Set<Long> groupOrgIds = dg.stream().map(DirectoryGroup::getGroupOrgId).collect(Collectors.toSet());

    // Only those group orgs that have an LTA access row are kept; if none remain, an empty map is
    // returned.
    Set<Long> accessibleOrgIds = DaoFactory.getDao(OrgLTAAccessDao.class).findByOrgIds(groupOrgIds, con);

    if (CollectionUtils.isEmptyCollection(accessibleOrgIds))
    {
      return Collections.emptyMap();
    }

    Map<String, Object> result = new HashMap<>();

    Map<Long, Org> orgs = DaoFactory.getDao(OrgDao.class).getOrgMap(con);

    for (Long accessibleOrgId : accessibleOrgIds)
    {
      Org org = orgs.get(accessibleOrgId);
      // An access row for an org that is not in the org table is treated as a server error rather
      // than skipped.
      if (org == null)
      {
        throw new RestException("Found accessible LTA org with ID '" + accessibleOrgId + "' which does not "
                                  + "exist in server organizations.", 500);
      }

      result.put(accessibleOrgId.toString(), OrgResource.toOrgMap(org));
    }

    return result;
  }

  private final void updateLtaAccess(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    if (!hasDataRight("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update LTA access list.",
        403);
    }

    Map<String, Object> map = getParameters();
    // An empty post is refused with 400 before anything is written, including the short name.
    if (CollectionUtils.isEmptyMap(map))
    {
      throw new RestException("Cannot save LTA access mappings. Posted data is empty.",
        400);
    }

    // save lta short name if available
    if (map.containsKey("orgshortnamelta"))
    {
      // A null or empty name clears the stored attribute through setNullAttributes instead of
      // saving an empty string.
      String name = MapUtils.getStringValue(map, "orgshortnamelta");
      CertificateConf conf = new CertificateConf();

      if (StringUtil.isNullOrEmpty(name))
      {
        conf.setNullAttributes("orgShortNameLTA");
      }
      else
      {
        conf.setOrgShortName(name);
      }

      CertificateConfDao dao = DaoFactory.getDao(CertificateConfDao.class);
      // The short name is saved for the caller's org, independently of the per-org mappings
      // handled below.
      dao.saveConf(conf, getOrgId(), con);
    }

    OrgLTAAccessDao dao = DaoFactory.getDao(OrgLTAAccessDao.class);

    // are there any previous accesses stored?
    Map<Long, OrgLTAAccess> existingAccesses = dao.findAll(con).stream()
      .collect(Collectors.toMap(OrgLTAAccess::getOrgId, Function.identity()));

    // existingAccesses was built with Collectors.toMap, which throws IllegalStateException if two
    // rows share an org id. Every org id known to OrgDao is visited here, so an org left out of
    // the post loses its access row.
    Long[] orgIds = DaoFactory.getDao(OrgDao.class).getAllOrgIds(con);
    String availableLta;
    OrgLTAAccess searchBo;

    for (Long orgId : orgIds)
    {
      // Posted values are keyed by the org id's decimal string, e.g. key "12" for org 12; a
      // non-String value makes this cast fail.
      availableLta = (String) map.get(orgId.toString());

      if (StringUtil.isNullOrEmpty(availableLta))
      {
        // lta access for the given org is no longer available
        // remove it if it was previously set.

        searchBo = new OrgLTAAccess();
        searchBo.setOrgId(orgId);

        // Deleting where no row exists returns 0 and is only logged; more than one deleted row
        // aborts with a server error.
        long updates = dao.deleteAccess(searchBo, con);
        if (updates > 1)
        {
          throw serverError("Deleted " + updates + " entries LTA access database for org ID '"
            + orgId + "'. Must be exactly 1.");
        }

        Logger.logSevere("Delete " + updates + " entries in LTA access database for orgid '" + orgId + "'.");
      }
      else
      {
        // lta access has a value
        if (existingAccesses.get(orgId) == null)
        {
          // insert new entry
          searchBo = new OrgLTAAccess();
          searchBo.setOrgId(orgId);
          searchBo.setLtaAccess(availableLta);

          try
          {
            // An insert happens only when no row existed for this org when the rows were loaded
            // above.
            dao.insertAccess(searchBo, con);
          }
          catch (DatabaseException e)
          {
            throw serverErrorWithCause("Cannot insert LTA access entry", e);
          }

          Logger.logSevere("Inserted entry in LTA access database for orgid '" + orgId + "'.");
        }
        else
        {
          // update existing entry
          searchBo = new OrgLTAAccess();
          searchBo.setOrgId(orgId);

          OrgLTAAccess updateVals = new OrgLTAAccess();
          updateVals.setLtaAccess(availableLta);

          try
          {
            // Only the access value changes, matched by org id; an update that touches more than
            // one row aborts the request.
            long updates = dao.updateAccess(updateVals, searchBo, con);

            if (updates > 1)
            {
              throw serverError("Updated " + updates + " entries LTA access database for org ID '"
                + orgId + "'. Must be exactly 1.");
            }

            Logger.logSevere("Updated " + updates + " entries in LTA access database for orgid '" + orgId + "'.");
          }
          catch (DatabaseException e)
          {
            throw serverErrorWithCause("Cannot update LTA access entry", e);
          }
        }
      }
    }
  }

  private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> getAllowedMethods() { return allowedMethods; }
}
