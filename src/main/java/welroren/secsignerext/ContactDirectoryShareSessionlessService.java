package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

/**
 * Defines the service that implements the logic of sharing contact directories between users in the same or other orgs.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ContactDirectoryShareSessionlessService {

  @Injected
  private ContactDirShareRepository shareDao;


  /**
   * Create a new org contact directory share.
   *
   * @param targetOrgId        The id of the org to share with.
   * @param contactDirectoryId The id of the directory to share.
   * @throws RestException if the share could not be saved
   */
  public void createOrgShare(@NotNull Long targetOrgId, @NotNull Long contactDirectoryId) throws RestException {
    Objects.requireNonNull(targetOrgId, "Cannot createOrgShare for null orgId");
    Objects.requireNonNull(contactDirectoryId, "Cannot createOrgShare for null contactDirectoryId");

    ContactDirShare share = new ContactDirShare();
    share.setSharedWithOrgId(targetOrgId);
    share.setContactDirectoryId(contactDirectoryId);

    //Org members can add and edit by default in directories shared with org
    share.setAllowAdd(Boolean.TRUE);
    share.setAllowEdit(Boolean.TRUE);

    try {
      shareDao.save(share);

    } catch (DaoException e) {
      throw new RestException("ContactDirectoryShareSessionlessService: Error while sharing contact directory " + contactDirectoryId + " with orgId " + targetOrgId + ": " + e.getMessage(), e);
    }
  }
}
