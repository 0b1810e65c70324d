package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;

public class UserProfileHandler extends WorkflowSignatureBase
{
  private static final Set<Integer> readOnlyMethods = READ_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return readOnlyMethods;
  }

  @Override
  protected void handleRequest(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    // Takes no path parameters. External signers get the signer data of their portfolio step;
    // other sessions get the profile of their login identifier.
    if (getParamCount() == 0)
    {
      if (serverSession instanceof ExternalSignatureSession)
      {
        result = getSignerProfile(reqCtx, conn);
      }
      else
      {
        result = getUserProfile(serverSession.getLoginIdentifier(), reqCtx, conn);
      }
    }
    else
      throw unknownParameter();
  }

  /**
   * Return profile data for the current external signer.
   */
  private final Map<String, Object> getSignerProfile(RequestContext reqCtx, Connection conn) throws RestException, ServiceException, SQLException
  {
    if(!(serverSession instanceof ExternalSignatureSession))
      throw new RestException("Cannot get profile data of an external signer. The session is of type " + serverSession.getSessionTypeName());
    ExternalSignatureSession esess = (ExternalSignatureSession) serverSession;
    // Portfolio and step come from the session, not from the request.
    WorkflStepSigner sig = findStepSigner(getPortfolio(esess.getPortfolioId()),
            getPfStep(esess.getStepId()), true, reqCtx, conn);
    IdProfile profile = new IdProfile();
    profile.setTitle(sig.getTitle());
    profile.setFirstName(sig.getFirstName());
    profile.setLastName(sig.getLastName());
    profile.setMobilPhoneNr(sig.getMobilePhoneNr());
    profile.setEmailAddress(sig.getEmailAddress());
    return IdProfileDao.toMap(profile);
  }

  /**
   * Return profile data for a user.
   * <p/>
   * There are several quite different options to get profile data. Depending on what we got, this is checked
   * and if we have the right to access that data, it is returned.
   */
  private final Map<String, Object> getUserProfile(String name, RequestContext reqCtx, Connection conn)
  throws RestException, ServiceException, SQLException
  {
    // With portfolioid, the right is checked on the portfolio and step pair. Without it, a
    // caller's own SecSignID needs no further right, and any other name needs the data right.
    if(hasRequestParam("portfolioid"))
    {
      //we need both params (validation is in the right check)
      Long portfId = getLongFirst("portfolioid");
      Long stepId = getLongFirst("workflowstepid");
      requireRightForPair(portfId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile");
    }
    else if(!StringUtil.equalsIgnoreCaseNullable(serverSession.getLoginIdentifier(), name))
    {
      assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile");
    }
    return buildUserProfileMap(name, reqCtx, conn);
  }

  /**
   * Return a map of profile data from SecSignId.
   *
   * @param name SecSignId of the user
   * @return map of user (or SecSignId) profile data
   */
  private final Map<String, Object> buildUserProfileMap(String name, RequestContext reqCtx, Connection conn)
  throws RestException, ServiceException
  {
    Map<String, Object> m = new HashMap<>();
    // A null name gives an empty map and skips the profile lookup.
    if (name == null)
      return m;

    IdProfile prof = loadIdProfile(name, false, reqCtx, conn);
    return IdProfileDao.toMap(prof);
  }

  @Override
  protected void handleUpdate(RequestContext reqCtx, Connection conn) throws RestException
  {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(RequestContext reqCtx, Connection conn) throws RestException
  {
    throw methodNotAllowed();
  }
}
