package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

public class SignerDataHandler extends WorkflowSignatureBase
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
    // Expects exactly four path parameters, Portfolio/<id>/WorkflowStep/<id>.
    if(getParamCount() != 4)
      throw wrongParameterCount();

    Long portfId = getLongParamByName("Portfolio");
    Long stepId = getLongParamByName("WorkflowStep");
    if(portfId == null || stepId == null)
      throw unknownParameter();

    // The step is loaded first because the signer check needs it.
    WorkflPfStep step = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getPortfolioStep(portfId, stepId);

    //check that the user is signer in the portfolio at this step
    WorkflowPortfolioStepService srv = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class);
    // Only a signer of this portfolio at this step may read the data; anyone else gets 403.
    if(!srv.canActOnStep(getPortfolio(portfId), getSessionUserId(), step))
      throw new RestException("The user is not signer in the portfolio '" + portfId + "' at workflow portfolio step '" + stepId + "'.", 403);

    //START Get the RemoteSignatureProfile
    long startTime = System.currentTimeMillis();
    // This action type ID selects both the remote signature identity and the per-action annotation
    // setting further down.
    Long workflStepSigActionTypeId = DaoFactory.getDao(WorkflowActionDao.class).findActionTypeId(step.getWorkflowStepId(), conn);
    Map<String, Object> remoteSigProfile = ServiceLocator.getInstance().getService(RemoteSigProvSessionService.class).getSignatureState(workflStepSigActionTypeId);
    result.put("remotesigidentity", remoteSigProfile);
    // Each section resets startTime, so every logged duration covers only that section.
    Logger.logSevere("Getting remote signature identity took: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the RemoteSignatureProfile

    //START Get the ProcurationData
    startTime = System.currentTimeMillis();
    // Procuration data and the signer profile are keyed by the current user, not by portfolio
    // or step.
    Map<String, Object> procMap = ServiceLocator.getInstance().getService(ProfileDataProvider.class).getProcurePatternData(getSessionUserId());
    result.put("procurationabbrv", procMap);
    Logger.logSevere("Getting procuration abbreviations took: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the ProcurationData

    //START Get the MetadataTypes including existing values
    startTime = System.currentTimeMillis();
    String location = getRequestParam("location");
    // location is passed through as given and may be null.
    Map<String, Object> metaTypes = ServiceLocator.getInstance().getService(MetaDataTypeService.class).loadByLocation(location);
    result.put("metadatatypes", metaTypes);
    Logger.logSevere("Getting metadata types took: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the MetadataTypes including existing values

    //START Get the Annotations
    startTime = System.currentTimeMillis();
    Map<String, Object> sigAnnotMap = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationList(portfId, stepId);
    result.put("annotations", sigAnnotMap);
    Logger.logSevere("Getting signature annotations for portfolio and portfolio step: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the Annotations

    //START Get the SignatureAnnotation settings
    //get the signature annotation settings for this user and step
    startTime = System.currentTimeMillis();
    WorkflowContext wflCtx = loadContextFromParam(reqCtx, conn);
    // Boolean.parseBoolean gives false for an absent or non-"true" includeicons, so icons are left
    // out by default.
    Map<String, Object> sigAnnotSetMap = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getActionAnnotations(wflCtx, Boolean.parseBoolean(getRequestParam("includeicons")), false, getOrgId());
    result.put("sigannotsettings", sigAnnotSetMap);
    Logger.logSevere("Getting all signature annotation settings: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the SignatureAnnotation settings
    //
    //START Get the SignatureAnnotation setting for the workflow step
    startTime = System.currentTimeMillis();
    Map<String, Object> sigAnnotSet = ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotationDetails(workflStepSigActionTypeId, Boolean.parseBoolean(getRequestParam("includeicons")), false, getOrgId());
    result.put("sigannotsetting", sigAnnotSet);
    Logger.logSevere("Getting signature annotation setting for user and workflow action: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the SignatureAnnotation setting for the workflow step

    //START Get the signer profile
    startTime = System.currentTimeMillis();
    Map<String, Object> profileData = ServiceLocator.getInstance().getService(ProfileDataProvider.class).getProfileData(getSessionUserId());
    result.put("signerprofiledata", profileData);
    Logger.logSevere("Getting signer profile data took: " + (System.currentTimeMillis() - startTime) + "ms.");
    //END Get the signer profile


    return;
  }

  @Override
  protected void handleUpdate(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    throw methodNotAllowed();
  }

  @Override
  protected void handleDelete(RequestContext reqCtx, Connection conn) throws SQLException, ServiceException, RestException
  {
    throw methodNotAllowed();
  }
}
