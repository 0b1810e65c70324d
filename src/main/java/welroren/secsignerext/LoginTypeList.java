/*
 * Lists every stored login type as a map holding its id and a description, keyed by the id as a
 * string. Only reads are allowed; updates and deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;

public class LoginTypeList
  extends RestRequest
{

  private static final Set<Integer> readOnlyMethods = READ_METHODS;

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> getAllowedMethods() { return readOnlyMethods; }

  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws SQLException
  {
    LoginTypeDao ltDao = new LoginTypeDao(requestContext, getRequestContext());
    List<LoginType> loginTypes = ltDao.findAll(con);

    for (LoginType loginType : loginTypes)
    {
      // Entries that are null or have no id are logged and skipped, so one bad row does not fail
      // the whole response.
      if (loginType != null && loginType.getId() != null)
      {
        Map<String, Object> loginTypeMap = new HashMap<>();
        loginTypeMap.put("logintypeid", loginType.getId());
        // The description comes from a static lookup on LoginType by the id's int value, not from
        // the stored row itself.
        loginTypeMap.put("description", LoginType.getDescription(loginType.getId().intValue()));

        // Keying by the id string means two entries with equal ids collapse into one.
        result.put(loginType.getId().toString(), loginTypeMap);
      }
      else
      {
        Logger.logSevere("The loginType (" + loginType + ") is null or does not have an ID!");
      }
    }
  }

  @Override
  protected void handleUpdate(RequestContext requestContext, Connection con)
    throws RestException
  {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection con)
    throws RestException
  {
    throw methodNotAllowed();
  }

}
