/*
 * Reads a user's procure patterns, ID profile and signature images over the injected connection
 * and turns the records into maps for callers. Procure patterns are found in two stages. First the
 * user's directory group ids are collected, then patterns of the session's organization are
 * queried whose id lies in a subquery over matching procure groups. Profile data pairs the ID
 * profile of the user's SecSignID with only the default signature image. getSignatureImages
 * instead returns every image of the user, keyed by id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ProfileDataProviderImpl implements ProfileDataProvider {
  @Injected
  private Connection connection;
  @Injected
  private SessionContext sessionContext;
  @Injected
  private ClientInfo directoryService;
  @Injected
  private SecSignIdProvider secSignIdService;
  @Injected
  private IdProfileStore idProfileService;

  @Override
  public Map<String, Object> getProcurePatternData(Long userId) throws ServiceException, RestException, SQLException {
    Map<String, Object> procurePatterns = new HashMap();
    // A null user gives an empty, still mutable map rather than an error.
    if(userId == null) return procurePatterns;

    // Collects ids of groups the user belongs to, limited to the session organization's LDAP,
    // Azure AD and SecSignID server directories.
    var directories =
             DirectoryServices.create(sessionContext, directoryService, sessionContext.getOrgId())
                    .filterByType(DirectoryType.LDAP, 14)
                    .filterByType(DirectoryType.AZUREAD)
                    .filterByType(DirectoryType.SECSIGNIDSERVER)
                    .findGroupIdsForUser(userId, connection, false);

    // Without any group no pattern can match, so both queries are skipped.
    if (directories.isEmpty())
      return procurePatterns;

    // Only wflProcurePttrnId is set on this select pattern. The group filter that carries it
    // becomes the subquery of the IN condition built further down, as the error texts state.
    WflProcureGrps procureGrpsParent = new WflProcureGrps();
    procureGrpsParent.setWflProcurePttrnId(1L);
    WflProcureGrps procureGrpsFilter = new WflProcureGrps();
    procureGrpsFilter.setTableName("WflProcureGrps");
    try {
      // The condition matches procure groups whose genericUserGroupId is among the collected group
      // ids.
      procureGrpsFilter.addCondition("genericUserGroupId", 12, directories);
    } catch (DatabaseException e) {
      throw new RestException("Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", e);
    }
    procureGrpsFilter.setSelectPattern(procureGrpsParent);


    WflProcurePttrn filter = new WflProcurePttrn();
    filter.setOrgId(sessionContext.getOrgId());
    filter.setOrderBy("procurePttrnIndex ASC");
    filter.setTableName("WflProcurePttrn");
    try {
      // This nests the group query, so one database call returns the patterns linked to any of the
      // user's groups.
      filter.addCondition("wflProcurePttrnId", 12, procureGrpsFilter);
    } catch (DatabaseException e) {
      throw new RestException("Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", e);
    }

    var patterns = DaoFactory.getDao(ProcurePatternDao.class).findMatching(filter, connection);
    for(var pttrn : patterns)
      procurePatterns.put(pttrn.getId().toString(), BaseDao.toMap(pttrn));

    return procurePatterns;
  }

  @Override
  public Map<String, Object> getProfileData(Long userId) throws ServiceException, RestException, SQLException {
    // The ID profile is reached through the user's SecSignID in the session organization, so this
    // lookup must succeed before any map is built.
    SecSignID secSignID = secSignIdService.getSecSignIdForUser(userId, sessionContext.getOrgId());
    IdProfile userProfile = idProfileService.getIdProfile(secSignID);
    Map<String, Object> profileData = new HashMap();
    profileData.put("idprofile", IdProfileDao.toMap(userProfile));
    // Only the default image goes under "sigimglist". The map is empty when the user has no
    // default image.
    Map<String, Object> imageData = getSignatureImageMap(userId);
    profileData.put("sigimglist" , imageData);
    return profileData;
  }

  @Override
  public Map<String, Object> getSignatureImages(Long userId) throws ServiceException, SQLException {
    return BaseDao.toIdMap(DaoFactory.getDao(SigImgMapper.class).findByUser(userId, connection), SigImgMapper::toMap);
  }

  public Map<String, Object> getSignatureImageMap(Long userId) throws ServiceException, SQLException {
    SigImg defaultSigImg = DaoFactory.getDao(SigImgMapper.class).findDefault(userId, connection);
    // With no default image this returns an immutable empty map. Otherwise it returns an immutable
    // one-entry map keyed by the image id's string form.
    if(defaultSigImg == null) return Collections.emptyMap();

    return Collections.singletonMap(defaultSigImg.getId().toString(), SigImgMapper.toMap(defaultSigImg));
  }

}
