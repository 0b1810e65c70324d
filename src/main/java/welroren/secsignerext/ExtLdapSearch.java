/*
 * Searches an external LDAP directory for groups, users and organizational units, and returns the
 * matches as a list of maps under the key "result". Only the update handler does work: it checks a
 * data right, then builds a connector. The connector comes either from posted directory settings
 * via buildLdapDirectory or from a stored directory looked up by id. It then runs one query for
 * each type named in the comma-separated searchFor value. Read and delete requests are refused. If
 * searchFor is missing or empty, the handler stores an empty list instead of failing.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;

public class ExtLdapSearch
  extends RestRequest
{

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws RestException
  {
    // Searching is offered only through update methods, so a plain read is refused here.
    throw methodNotAllowed();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleUpdate(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    // The right is checked before any parameter is read, so a caller without it gets 403 before
    // any directory is contacted.
    if (!hasDataRight("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to search ext ldap directory.",
        403);
    }

    // Collects entries of every requested type in the fixed order group, user, ou, whatever order
    // searchFor lists them in.
    List<Map<String, Object>> users = new ArrayList<>();

    String searchTerm = getRequestParam("searchTerm");
    String searchFor = getRequestParam("searchFor");
    String searchWithMail = getRequestParam("searchWithMail");

    // useMail defaults to false, and Boolean.parseBoolean also gives false for any non-empty value
    // other than "true" in any letter case, e.g. "yes".
    boolean useMail = false;
    if (searchWithMail != null && !searchWithMail.isEmpty())
    {
      useMail = Boolean.parseBoolean(searchWithMail);
    }
    // search type is mandatory
    if (searchFor != null && !searchFor.isEmpty())
    {
      ExtLdapDirMetadata metadata = new ExtLdapDirMetadata(requestContext, getRequestContext());
      SecSignLdapConnector connector;

      // A posted url means the connection settings are taken from request parameters; without it
      // the stored directory with the posted id supplies them.
      if (getRequestParam("url") != null)
      {
        ExtLdapDir extLdapDir;
        if (getRequestParam("userpwd") == null && getRequestParam("id") != null)
        {
          // no password posted, use the stored one of the directory with the given id, only for its own url
          ExtLdapDir storedDir = metadata.findById(Long.valueOf(getRequestParam("id")), getOrgId(), con);
          // The stored password is passed on only when the posted url equals the stored one
          // exactly (case-sensitive String.equals); otherwise null is passed and the directory
          // gets no password.
          extLdapDir = buildLdapDirectory(null, requestContext, con,
            getRequestParam("url").equals(storedDir.getUrl()) ? storedDir.getPassword() : null);
        }
        else
        {
          // Reached when userpwd was posted or no id was given, so only a non-empty posted
          // password can be set.
          extLdapDir = buildLdapDirectory(null, requestContext, con, null);
        }
        connector = ExtLdapDirMetadata.toConnector(extLdapDir);
      }
      else
      {
        // Long.decode also accepts hex ("0x10" is 16) and leading-zero octal ("010" is 8); a
        // missing id makes decode throw.
        connector = metadata.findConnector(Long.decode(getRequestParam("id")), getOrgId(), true, con);
      }

      // Types are compared exactly, with no trimming or case folding, so "group, user" selects
      // groups but not users, because of the leading space.
      List<String> typeList = Arrays.asList(searchFor.split(","));

      // add all LDAP groups
      if (typeList.contains("group"))
      {
        // The first cn value of each group, decoded as UTF-8, is used both as its id and as its
        // display text.
        List<Map<String, List<byte[]>>> groups = connector.queryUserGroupsByPrefix(searchTerm);

        for (Map<String, List<byte[]>> group : groups)
        {
          Map<String, Object> user = new HashMap<>();
          user.put("id", new String(group.get("cn").get(0), StandardCharsets.UTF_8));
          user.put("type", "group");
          user.put("text", new String(group.get("cn").get(0), StandardCharsets.UTF_8));

          users.add(user);
        }
      }
      // add all ldap user names
      if (typeList.contains("user"))
      {
        // A ParseException from the user query is only logged, so groups and units found in the
        // same request are still returned.
        try
        {
          // get users of the ldap directory
          List<LdapEntry> ldapUsers = connector.queryUsers(searchTerm, useMail);

          for (LdapEntry ldapUser : ldapUsers)
          {
            Map<String, Object> user = new HashMap<>();
            user.put("type", "user");
            // User entries carry only type and the first cn value under name; unlike groups they
            // have no id or text key.
            user.put("name", ldapUser.getAttributes().get("cn").get(0));
            users.add(user);
          }
        }
        catch (ParseException e)
        {
          Logger.logSevere("ParseException on search Users in LDAP for searchTerm " + searchTerm);
        }
      }
      // add all LDAP organizational units
      if (typeList.contains("ou"))
      {
        List<Map<String, List<byte[]>>> units = connector.queryOrganizationalUnits(searchTerm);

        for (Map<String, List<byte[]>> unit : units)
        {
          Map<String, Object> user = new HashMap<>();
          user.put("type", "ou");
          // Each unit is named by its first ou value, decoded as UTF-8.
          user.put("name", new String(unit.get("ou").get(0), StandardCharsets.UTF_8));

          users.add(user);
        }
      }
    }

    // On every path that gets here, result holds the list, even when it is empty.
    result.put("result", users);
  }

  /**
   * Builds an unsaved directory object from request parameters alone, copying each value (null
   * when the parameter is absent) into the matching setter.
   */
  private final ExtLdapDir buildLdapDirectory(List<String> loginNames, RequestContext requestContext, Connection con,
                                              String defaultPassword)
  {
    // Find nested group max search depth
    final String nestedGroupsDepthParam = getRequestParam("nestedgroupsdepth");
    // A depth that can't be parsed is only logged and leaves the depth null, so the search still
    // goes ahead; e.g. "abc" logs an error, while "3" gives 3.
    Long nestedGroupDepth = null;
    try
    {
      nestedGroupDepth = (nestedGroupsDepthParam == null) ? null : Long.valueOf(nestedGroupsDepthParam);
    }
    catch (Exception ex)
    {
      Logger.logError("The LDAP parameter nestedgroupsdepth " + "'" + nestedGroupsDepthParam + "'"
        + " is no integer.");
    }

    // Create LDAP directory instance (unsaved) to build LDAP connector with
    ExtLdapDir directory = new ExtLdapDir();
    directory.setOrgId(getOrgId());
    directory.setUrl(getRequestParam("url"));
    directory.setLogin(getRequestParam("login"));
    directory.setUsersBaseDn(getRequestParam("usersbasedn"));
    directory.setUserGroupBaseDn(getRequestParam("usergroupbasedn"));
    directory.setUserClass(getRequestParam("objectclassuser"));
    directory.setSamAccountNameAttr(getRequestParam("attraccountname"));
    directory.setMemberOfAttr(getRequestParam("attrusermemberof"));
    directory.setGroupClass(getRequestParam("objectclassgroup".toString()));
    directory.setGroupClass(getRequestParam("objectclassgroup".toString()));
    directory.setUserGroupCnAttr(getRequestParam("attrgroupname"));
    directory.setMemberAttr(getRequestParam("attrgroupmember"));
    directory.setLookupNestedGroupsDepth(nestedGroupDepth);
    // Boolean.valueOf gives false for a missing value or anything other than "true", so
    // resolvename defaults to false.
    directory.setResolveName(Boolean.valueOf(getRequestParam("resolvename")));
    directory.setOuAttr(getRequestParam("attrouname"));
    directory.setOrganizationalUnitClass(getRequestParam("objectclassou"));

    // A non-empty posted password takes priority over defaultPassword; if neither is present, no
    // password is set on the directory.
    String newPwd = getRequestParam("userpwd");
    if (!StringUtil.isNullOrEmpty(newPwd))
    {
      directory.setPassword(newPwd);
    }
    else if (defaultPassword != null)
    {
      directory.setPassword(defaultPassword);
    }

    return directory;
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

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getInfoParamNames()
  {
    return null;
  }

  private static final Set<Integer> allowedMethods = UPDATE_METHODS;

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> getAllowedMethods() { return allowedMethods; }

}
