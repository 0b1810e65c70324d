/*
 * Reads and sets an organization's global login identity provider, which is either an OIDC or a
 * SAML provider. A read returns a map with the provider's name under idpName, built by
 * buildLoginSettings from the first stored setting of the org. An update that carries
 * identityProvId either clears the setting (the value "none") or replaces it so it points at the
 * chosen provider. Replacement deletes the org's first stored setting and then saves a new record
 * with exactly one of the two provider ids set. Deletes are refused. getEmptyHtml fills an HTML
 * pattern from the same result map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;

public class GlobalLoginConfig
  extends RestRequest
{

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    // The resource takes no path parameters, so any extra segment is reported as a wrong parameter
    // count.
    if (!hasUrlParams())
    {
      result = buildLoginSettings(requestContext, con);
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
    throws RestException
  {
    if (!hasUrlParams())
    {
      // An update without identityProvId changes nothing and finishes without error.
      if (hasRequestParam("identityProvId"))
      {
        saveIdentityProvider(requestContext, con);
      }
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
  protected void handleDelete(RequestContext requestContext, Connection con)
    throws RestException
  {
    throw methodNotAllowed();

  }

  /**
   * Holding either read right passes the first check. The name is then filled only for the
   * protocol the caller holds a right for; otherwise idpName is an empty string.
   */
  private final Map<String, Object> buildLoginSettings(RequestContext requestContext, Connection con)
          throws RestException, SQLException, ServiceException
  {
    if (!hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName") &&
            !hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get SAML and OIDC login configuration.",
              403);
    }

    GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(requestContext, getRequestContext());
    Map<String, Object> loginSettings = new HashMap<>();
    Long idpId = null;
    String idpName = null;
    boolean isOIDCLogin = false;
    boolean isSAMLLogin = false;
    // Only the first setting is used, and a non-null OIDC id in it takes precedence over any SAML
    // id.
    List<GlobLoginSetting> globLoginSettings = globLoginSettingDao.findByOrgId(getOrgId(),con);

    if (!globLoginSettings.isEmpty())
    {
      idpId = globLoginSettings.get(0).getOidcIdentityProvId();

      // OIDC id is retrieved from the glob login settings bo.
      // If that id has a value we refer to OIDC
      if (idpId == null)
      {
        // otherwise the setting refers to a SAML identity provider
        isSAMLLogin = true;
        idpId = globLoginSettings.get(0).getSamlIdentityProvId();
      }
      else
      {
        isOIDCLogin = true;
      }

      if (isSAMLLogin)
      {
        if (hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName"))
        {
          // retrieve the name of the Saml Identity Provider with the given id that is
          // currently set as global login
          SamlIdentityProvDao samlIdentityProvDao = new SamlIdentityProvDao(requestContext, getRequestContext());
          SamlIdentityProv samlIdentityProv = samlIdentityProvDao.findById(idpId, con);
          // If the stored SAML id no longer resolves to a provider, idpName is left out of the map
          // rather than set to an empty string.
          if (samlIdentityProv != null)
          {
            idpName = samlIdentityProv.getName();
            loginSettings.put("idpName", idpName);
          }
        }
        else
        {
          // Without the SAML right the caller gets an empty name rather than a 403, because the
          // combined check above already let them through.
          loginSettings.put("idpName", "");
        }
      }
      else
      {
        if (isOIDCLogin)
        {
          if (hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName"))
          {
            // retrieve the name of the OIDC Identity Provider with the given id that is
            // currently set as global login
            OidcIdentityProvDao oidcIdentityProvDao = DaoFactory.getDao(OidcIdentityProvDao.class);
            // The OIDC lookup is limited to the caller's org, whereas the SAML lookup above goes
            // by id alone; a missing provider again leaves idpName unset.
            OidcIdentityProv oidcIdentityProv = oidcIdentityProvDao.findIdentityProvider(idpId, getOrgId(), con);
            if (oidcIdentityProv != null)
            {
              idpName = oidcIdentityProv.getName();
              loginSettings.put("idpName", idpName);
            }
          }
          else
          {
            loginSettings.put("idpName", "");
          }
        }
      }
    }
    else
    {
      // no saved global login setting in the db, return an empty name
      loginSettings.put("idpName", "");
    }

    return loginSettings;
  }

  /**
   * Dispatches on identityProvId and protocol. handleUpdate has already ensured identityProvId is
   * present, but protocol is compared without a null check, so it must be posted unless the id is
   * "none".
   */
  private final void saveIdentityProvider(RequestContext requestContext, Connection con)
      throws RestException
  {
    String idpId = getRequestParam("identityProvId");
    String protocol = getRequestParam("protocol");

    // The literal "none" clears the global login and ignores protocol entirely.
    if (idpId.equals("none"))
    {
      deleteLoginSettings(requestContext, con);
      return;
    }
    else
    {
      // Protocol is matched case-insensitively, so "oidc" and "OIDC" both take this branch.
      if (protocol.equalsIgnoreCase("OIDC"))
      {
        OidcIdentityProv idProv = null;

        // check if the rights allows up to get the OIDC config details
        if (!hasDataRight("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails"))
        {
          throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get login settings info.",
                  403);
        }
        // A non-numeric id makes Long.valueOf throw, which is reported as 404 like a missing
        // provider; e.g. "abc" gives 404.
        try
        {
          OidcIdentityProvDao idProvDao = DaoFactory.getDao(OidcIdentityProvDao.class);
          idProv = idProvDao.findIdentityProvider(Long.valueOf(idpId), getOrgId(), con);
        }
        catch (Exception e)
        {
          throw new RestException("Could not found OIDC Identity Provider for the given ID '"
                  + getRequestParam("identityProvId") + "'.", 404, e);
        }

        // A numeric id that matches no OIDC provider of this org also gives 404. The write right
        // is checked only after this, so an unknown id gets 404 before any 403 for the write
        // right.
        if (idProv == null)
        {
          throw new RestException("Could not found OIDC Identity Provider for the given ID '" + idpId + "'.",
                  404);
        }

        // check if the OIDC right allows up to save the global login config
        if (!hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin"))
        {
          throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update OIDC login configuration.",
                  403);
        }

        // The replacement runs on the given connection: first the first existing setting is
        // deleted, then a record is saved. A failure in either step is reported as 500.
        GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(requestContext, getRequestContext());
        List<GlobLoginSetting> glbLoginSettings;

        try
        {
          glbLoginSettings = globLoginSettingDao.findByOrgId(getOrgId(),con);
          if (!glbLoginSettings.isEmpty())
          {
            globLoginSettingDao.delete(glbLoginSettings.get(0), con);
          }

          GlobLoginSetting globLoginSetting = new GlobLoginSetting();
          globLoginSetting.setOrgId(getOrgId());
          globLoginSetting.setOidcIdentityProvId(idProv.getId());
          // The SAML id is set to null explicitly so the record points only at OIDC;
          // buildLoginSettings treats a non-null OIDC id as an OIDC login.
          globLoginSetting.setSamlIdentityProvId((Long) null);

          globLoginSettingDao.save(globLoginSetting, con);
        }
        catch (Exception e)
        {
          throw new RestException("Could not insert Login Settings for the OIDC Identity Provider with given ID '" + idpId + "'.",
                  500, e);
        }
      }
      else
      {
        if (protocol.equalsIgnoreCase("SAML"))
        {

          SamlIdentityProv idProv = null;

          // check if the rights allows up to get the saml config details
          if (!hasDataRight("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails"))
          {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get login settings info.",
                    403);
          }
          try
          {
            SamlIdentityProvDao idProvDao = new SamlIdentityProvDao(requestContext, getRequestContext());
            // The SAML provider is found by id alone, with no org filter, and a non-numeric id is
            // reported as 404.
            idProv = idProvDao.findById(Long.valueOf(idpId), con);
          }
          catch (Exception e)
          {
            throw new RestException("Could not found SAML Identity Provider for the given ID '"
                    + getRequestParam("identityProvId") + "'.", 404, e);
          }

          if (idProv == null)
          {
            throw new RestException("Could not found SAML Identity Provider for the given ID '" + idpId + "'.",
                    500);
          }

          // check if the saml right allows up to save the global login config
          if (!hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin"))
          {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update SAML login configuration.",
                    403);
          }

          // Same delete-then-save sequence as the OIDC branch, with the roles of the two id fields
          // swapped.
          GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(requestContext, getRequestContext());
          List<GlobLoginSetting> glbLoginSettings;

          try
          {
            glbLoginSettings = globLoginSettingDao.findByOrgId(getOrgId(), con);

            if (!glbLoginSettings.isEmpty())
            {
              globLoginSettingDao.delete(glbLoginSettings.get(0), con);
            }

            GlobLoginSetting globLoginSetting = new GlobLoginSetting();
            globLoginSetting.setOrgId(getOrgId());
            globLoginSetting.setSamlIdentityProvId(idProv.getId());
            // Clearing the OIDC id matters because buildLoginSettings would otherwise treat the
            // record as an OIDC login.
            globLoginSetting.setOidcIdentityProvId((Long) null);

            globLoginSettingDao.save(globLoginSetting, con);
          }
          catch (Exception e)
          {
            throw new RestException("Could not insert Login Settings for the SAML Identity Provider with given ID '" + idpId + "'.",
                    500, e);
          }
        }
        else
        {
          // Any protocol other than OIDC or SAML is rejected with status 500.
          throw new RestException("Protocol not supported.", 500);
        }
      }
    }
  }


  /**
   * Removes the org's first global login setting, if there is one. Either delete right is enough,
   * and an org with no setting succeeds with nothing deleted.
   */
  private final void deleteLoginSettings(RequestContext requestContext, Connection con)
      throws RestException
  {
    // check if the OIDC right allows up to delete the global login config
    if (!hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.deleteOidcIdentityProviderGlobalLogin") &&
            !hasDataRight("welroren.secsignid.rest.v1.LoginConfiguration.deleteSAMLIdentityProviderGlobalLogin"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete OIDC login configuration.",
              403);
    }

    GlobLoginSettingDao globLoginSettingDao = new GlobLoginSettingDao(requestContext, getRequestContext());
    List<GlobLoginSetting> glbLoginSettings;

    try
    {
      glbLoginSettings = globLoginSettingDao.findByOrgId(getOrgId(),con);

      if (!glbLoginSettings.isEmpty())
      {
        globLoginSettingDao.delete(glbLoginSettings.get(0), con);
      }
    }
    catch (Exception e)
    {
      // Any failure in the lookup or the delete is reported as 500, with the cause attached.
      throw new RestException("Could not delete Login Settings for the OIDC Identity Provider.",
              500, e);
    }
  }

  private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> getAllowedMethods() { return allowedMethods; }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder getEmptyHtml()
  {
    // The template is filled from result as converted by toStringMap, so the page reflects
    // whatever the request handler stored there.
    StringBuilder template = getPattern("pattern/pattern_loginconfiguration.html");
    StringUtil.replacePatterns(template, toStringMap(result));

    return template;
  }
}
