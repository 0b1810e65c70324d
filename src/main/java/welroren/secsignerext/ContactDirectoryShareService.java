package welroren.secsignerext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;

/**
 * Defines the service that implements the logic of sharing contact directories between users in the same or other orgs.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirectoryShareService {

  @Injected
  private ContactDirectoryRepository directoryDao;

  @Injected
  private ContactDirShareRepository shareDao;

  @Injected
  private ContactDirEntryRepository entryDao;

  @Injected
  private IdProfileService profileService;

  @Injected
  private SecSignIdProvider userService;

  /**
   * Collects all contact directories for which user is either owner or has a share.
   *
   * @param orgId    The org identifier.
   * @param userIdId The user identifier.
   * @return The contact directories the user may access.
   * @throws RestException if the directories or shares could not be read
   */

  @NotNull
  public List<ContactCategoryTO> getAllContactDirectoriesForUser(@NotNull Long orgId, @NotNull Long userIdId) throws RestException {

    Objects.requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
    Objects.requireNonNull(userIdId, "Cannot getAllAddressbooksForUser: userIdId is null");

    try {

      List<ContactDirShare> shares = getSharedWithUser(orgId, userIdId);

      return directoryDao.readAllOfOrg(orgId).stream().filter(directory -> (userIdId.equals(directory.getOwnerId())
          || shares.stream().anyMatch(share -> directory.getId().equals(share.getContactDirectoryId())))).map(contactDirectory -> BaseTransferObject.copyFromBusinessObject(contactDirectory, new ContactCategoryTO())).collect(Collectors.toList());

    } catch (DaoException ex) {
      throw new RestException("Error while getting all contact directories for userIdId " + userIdId + " Reason: " + ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Returns the contact directory with the specified id if it belongs to the orgId and user is either owner or has share.
   *
   * @param orgId              The org identifier.
   * @param userIdId           The user identifier.
   * @param contactDirectoryId identifier of the directory to get.
   * @return The contact directory.
   * @throws RestException if there is DaoException
   */
  @NotNull
  public ContactCategoryTO getSingleContactDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws RestException {

    Objects.requireNonNull(orgId, "Cannot getSingleContactDirectory: orgId is null");
    Objects.requireNonNull(userIdId, "Cannot getSingleContactDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "Cannot getSingleContactDirectory: contactDirectoryId is null");

    Logger.logSevere("ContactDirectoryShareService: : User " + userIdId + " tries to get ContactDirectory " + contactDirectoryId);

    ContactDirectory contactDirectory;

    // first get the directory
    try {
      contactDirectory = directoryDao.findById(contactDirectoryId);

      if (contactDirectory == null) {
        throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userIdId + " - No directory with this id exists");
      }

    } catch (DaoException ex) {
      throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userIdId, ex);
    }

    // then check if user is owner
    if (contactDirectory.getOwnerId().equals(userIdId)) {
      Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId + " - User is owner and allowed to get it");
      return BaseTransferObject.copyFromBusinessObject(contactDirectory, new ContactCategoryTO());
    } else {

      // if user is not owner try to get by share
      Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId + " - but user is not owner, checking if they can get it via a share.");

      List<ContactDirShare> shares = getSharesForDirectory(orgId, userIdId, contactDirectoryId);

      if (shares.isEmpty()) {
        Logger.logWarning("ContactDirectoryShareService: : User " + userIdId + " tried to get contactDirectory " + contactDirectoryId + " but has no share which allows them to get it");
        throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userIdId + " - No directory with this id exists");
      } else {
        Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId + " - At least one share exists that allows the user to see it");
        return BaseTransferObject.copyFromBusinessObject(contactDirectory, new ContactCategoryTO());
      }
    }
  }


  /**
   * Retrieves the contact directory for a contact direntry if the directory belongs to the orgId and user is either owner or has share.
   *
   * @param orgId             The org identifier.
   * @param userIdId          The user identifier.
   * @param contactDirEntryId The id of the contact direntry
   * @return The contact directory of the entry.
   * @throws RestException if there is DaoException
   */
  @NotNull
  public ContactCategoryTO getSingleContactDirectoryForEntry(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirEntryId) throws RestException {

    Objects.requireNonNull(orgId, "Cannot getSingleContactDirectoryForEntry: orgId is null");
    Objects.requireNonNull(userIdId, "Cannot getSingleContactDirectoryForEntry: userIdId is null");
    Objects.requireNonNull(contactDirEntryId, "Cannot getSingleContactDirectoryForEntry: contactDirEntryId is null");

    Logger.logSevere("ContactDirectoryShareService: : User " + userIdId + " tries to get ContactDirectory for contactDirEntryId " + contactDirEntryId);

    ContactDirEntry entry;
    ContactDirectory directory;

    // first get the entry
    try {
      entry = entryDao.findById(contactDirEntryId);
      if (entry == null) {
        throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userIdId + " - No entry with this id exists");
      }
    } catch (DaoException ex) {
      throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userIdId, ex);
    }

    // get the directory
    try {
      directory = directoryDao.findById(entry.getContactDirectoryId());
      if (directory == null) {
        throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userIdId + " ContactDirEntry returned directory id " + entry.getContactDirectoryId() + " but no directory with this id exists");
      }
    } catch (DaoException ex) {
      throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userIdId + " ContactDirEntry returned directory id " + entry.getContactDirectoryId(), ex);
    }

    // then check if user is owner
    if (directory.getOwnerId().equals(userIdId)) {
      Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + directory.getId() + " for userIdId " + userIdId + " and contactDirEntryId " + contactDirEntryId + " - User is owner and allowed to get it");
      return BaseTransferObject.copyFromBusinessObject(directory, new ContactCategoryTO());
    } else {

      // if user is not owner try to get by share
      Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + directory.getId() + " for userIdId " + userIdId + " and contactDirEntryId " + contactDirEntryId + " - but user is not owner, checking if they can get it via a share.");

      List<ContactDirShare> shares = getSharesForDirectory(orgId, userIdId, directory.getId());

      if (shares.isEmpty()) {
        Logger.logWarning("ContactDirectoryShareService: : User " + userIdId + " tried to get contactDirectory " + directory.getId() + " but has no share which allows them to get it");
        throw new RestException("ContactDirectoryShareService: : Error while trying to get contact directory " + directory.getId() + " for userIdId " + userIdId + " - No directory with this id exists");
      } else {
        Logger.logSevere("ContactDirectoryShareService: : Found ContactDirectory: " + directory.getId() + " for userIdId " + userIdId + " and contactDirEntryId " + contactDirEntryId + " - At least one share exists that allows the user to see it");
        return BaseTransferObject.copyFromBusinessObject(directory, new ContactCategoryTO());
      }
    }
  }

  /**
   * Gets all {@link ContactDirShare} which the given user has obtained either from other users or other organizations.
   *
   * @param orgId    the user's org id.
   * @param userIdId The user id
   * @return a list holding the ContactDirShares to the user.
   * @throws RestException if an error occured
   */
  @NotNull
  public List<ContactDirShare> getSharedWithUser(@NotNull Long orgId, @NotNull Long userIdId) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: getSharedWithUser: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: getSharedWithUser: userIdId is null");

    try {
      return shareDao.findSharedWithUser(orgId, userIdId);

    } catch (DaoException e) {
      throw new RestException("Error while getting contact directory share for orgId " + orgId + " userIdId " + userIdId, e);
    }
  }

  /**
   * Retrieves all {@link ContactOwnerTO} entities that are shared for the specified {@link ContactDirectory}.
   *
   * @param orgId              The user's org id.
   * @param userIdId           The current user's id.
   * @param contactDirectoryId The id of the contactDirectory.
   * @return The ContactOwners for the contactDirectory.
   */
  @NotNull
  public List<ContactOwnerTO> getAllSharesForContactDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: contactDirectoryId is null");

    try {
      List<ContactOwnerTO> shares = new ArrayList<>();

      for (ContactDirShare share : shareDao.getAllForContactDirectory(userIdId, contactDirectoryId)) {
        ContactOwnerTO tmpShare = BaseTransferObject.copyFromBusinessObject(share, new ContactOwnerTO());

        // if a contact id is set, replace it with the user id resolved by the user service
        if (tmpShare.getContactId() != null) {

          tmpShare.setContactId(userService.getSecSignIdForUser(tmpShare.getContactId(), orgId).getUserId());
        }

        shares.add(tmpShare);
      }

      return shares;

    } catch (DaoException | SQLException e) {
      throw new RestException("Error while getting shares for address book " + contactDirectoryId, e);
    }
  }

  /**
   * Checks the contact directory shares of the specified user for one that allows adding and specifies the contact directory id
   *
   * @param orgId              The org identifier.
   * @param userIdId           The user identifier.
   * @param contactDirectoryId The id of the directory to check shares for
   * @return true if add to this directory is allowed.
   */
  public boolean isCreateAllowed(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: isCreateAllowed: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isCreateAllowed: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isCreateAllowed: contactDirectoryId is null");

    try {
      // if user is owner or has a share on the specified directory that allows adding - give them create access
      return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId) || getSharesForDirectory(orgId, userIdId, contactDirectoryId).stream().anyMatch((ContactDirShare share) -> share.getAllowAdd().equals(Boolean.TRUE));
    } catch (RestException ex) {
      Logger.logWarning(ex.getMessage());
      return false;
    }
  }

  /**
   * Checks the contact directory shares of the specified user for one that allows editing and specifies the contact directory id
   *
   * @param orgId              The org identifier.
   * @param userIdId           The user identifier.
   * @param contactDirectoryId The id of the directory to check shares for
   * @return true if edit to this directory is allowed.
   */
  public boolean isEditAllowed(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: isEditAllowed: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isEditAllowed: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isEditAllowed: contactDirectoryId is null");

    try {
      // if user is owner or has a share on the specified directory that allows editing - give them edit access
      return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId) || getSharesForDirectory(orgId, userIdId, contactDirectoryId).stream().anyMatch((ContactDirShare share) -> share.getAllowEdit().equals(Boolean.TRUE));
    } catch (RestException ex) {
      Logger.logWarning(ex.getMessage());
      return false;
    }
  }

  /**
   * Checks the contact directory shares of the specified user. If user is owner or has a share on this directory return TRUE
   *
   * @param orgId              The org identifier.
   * @param userIdId           The user identifier.
   * @param contactDirectoryId The id of the directory to check shares for
   * @return true if viewing this directory is allowed.
   */
  public boolean isViewAllowed(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: isViewAllowed: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isViewAllowed: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isViewAllowed: contactDirectoryId is null");

    try {
      return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId) || !getSharesForDirectory(orgId, userIdId, contactDirectoryId).isEmpty();

    } catch (RestException ex) {
      Logger.logWarning(ex.getMessage());
      return false;
    }
  }

  /**
   * Retrieves all shares for a contact directory specified by id.
   *
   * @param orgId              The org identifier.
   * @param userIdId           The user identifier.
   * @param contactDirectoryId The id of the directory to get shares for
   * @return List of the user's shares for the directory
   */
  private final List<ContactDirShare> getSharesForDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: hasShareForDirectory: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: hasShareForDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: hasShareForDirectory: contactDirectoryId is null");

    try {
      return shareDao.findSharedWithUserInDirectory(orgId, userIdId, contactDirectoryId);

    } catch (DaoException ex) {
      throw new RestException("ContactDirectoryShareService: Could not get shares for contact directory id " + contactDirectoryId + " for orgId " + orgId + "; userIdId " + userIdId, ex);
    }
  }

  /**
   * Checks if a user is the owner of a contact directory.
   *
   * @param userIdId           user identifier.
   * @param contactDirectoryId The id of the contact directory.
   * @return true if userIdId is owner, false otherwise.
   * @throws RestException if there is DaoException
   */
  public boolean isUserOwnerOfContactDirectory(@NotNull Long userIdId, @NotNull Long contactDirectoryId) throws RestException {
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: contactDirectoryId is null");

    try {
      ContactDirectory directory = directoryDao.findById(contactDirectoryId);
      // a directory that does not exist has no owner
      return directory != null && directory.getOwnerId().equals(userIdId);

    } catch (DaoException e) {
      throw new RestException("ContactDirectoryShareService: Could not check if userIdId + " + userIdId + " is owner of contact directory id " + contactDirectoryId, e);
    }
  }

  /**
   * Deletes the existing shares of the directory and saves the given ones instead.
   *
   * @param orgId              user's org id
   * @param userIdId           user id
   * @param contactDirectoryId contact directory id
   * @param contactOwners      the contact owners to update
   * @throws RestException if an error occured
   */
  public void updateContactDirectoryShares(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId, @NotNull List<ContactOwnerTO> contactOwners) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Cannot update contact directory share: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot update contact directory share: contactDirectoryId is null");
    Objects.requireNonNull(contactOwners, "ContactDirectoryShareService: Cannot update contact directory share: shares is null");

    // only the owner can set shares
    if (!isUserOwnerOfContactDirectory(userIdId, contactDirectoryId)) {
      Logger.logWarning("ContactDirectoryShareService: User " + userIdId + " tried to manipulate contact directory entries of directory " + contactDirectoryId + " but is not allowed to.");
      throw new RestException("Could not update contact directory shares: Not allowed");
    }

    List<ContactDirShare> shares = toShareEntities(orgId, userIdId, contactOwners, contactDirectoryId);

    try {
      deleteSharesForDirectory(orgId, userIdId, contactDirectoryId);

      shareDao.saveAll(shares);

    } catch (DaoException e) {
      throw new RestException("Could not update contact directory shares " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Deletes all contact directory shares for the given user.
   *
   * @param userIdId user id
   * @throws DaoException if an error occurs
   */
  public void deleteAllContactDirSharesForUser(@NotNull Long userIdId) throws DaoException {

    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: deleteAllContactDirSharesForUser userIdId cannot be null");

    ContactDirShare contactDirShare = new ContactDirShare();
    contactDirShare.setSharedWithUserIdId(userIdId);

    shareDao.deleteMatching(contactDirShare);
  }

  /**
   * Deletes the shares of the user on the contact directory.
   *
   * @param orgId              user's org id
   * @param userIdId           user id
   * @param contactDirectoryId contact directory id
   * @throws RestException if an error occurs
   */
  public void deleteSharesForDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");
    Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Cannot update contact directory share: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot update contact directory share: contactDirectoryId is null");

    try {
      long nRow = shareDao.deleteAllSharesOfDirectory(userIdId, contactDirectoryId);

      Logger.logSevere("ContactDirectoryShareService: Deleted " + nRow + " contact directory shares for userIdId: " + userIdId + " orgId: " + orgId + " contactDirectoryId: " + contactDirectoryId);

    } catch (DaoException e) {
      throw new RestException("Could not update delete directory shares " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Deletes the shares for the org specified by orgId.
   *
   * @param orgId The org identifier.
   * @return number of ContactDirShare entries that were deleted.
   * @throws RestException if the shares could not be deleted
   */
  public long deleteSharesForOrg(@NotNull Long orgId) throws RestException {

    Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");

    ContactDirShare bo = new ContactDirShare();
    bo.setSharedWithOrgId(orgId);

    try {
      return shareDao.deleteMatching(bo);

    } catch (DaoException e) {
      throw new RestException("Could not deleteObjectsForOrg " + orgId, e);
    }
  }


  /**
   * Transforms ContactOwnerTO objects to ContactDirShare objects.
   *
   * @param orgId              The org identifier.
   * @param userIdId           current user id
   * @param contactOwners      the contact owners to transform
   * @param contactDirectoryId id of the contact directory for the shares.
   * @return a list of [ContactDirShare] objects to save.
   * @throws RestException if an email is not a valid SecSignId
   */
  @NotNull
  private final List<ContactDirShare> toShareEntities(Long orgId, Long userIdId, List<ContactOwnerTO> contactOwners, Long contactDirectoryId) throws RestException {

    List<ContactDirShare> shares = new ArrayList<>();

    if (contactOwners.isEmpty()) {
      return shares;
    }

    for (ContactOwnerTO contactOwnerTO : contactOwners) {

      // if an email is given, look up its id profile and use its user id as contact id
      if (contactOwnerTO.getEmail() != null) {

        IdProfile profile = profileService.getIdProfileForUser(contactOwnerTO.getEmail(), orgId);

        if (profile == null || profile.getUserIdId() == null) {
          throw new RestException("ContactDirectoryShareService: : Could not update contact directory shares: " + contactOwnerTO.getEmail() + " is not a valid SecSignId");
        }
        contactOwnerTO.setContactId(profile.getUserIdId());
      }

      ContactDirShare share = BaseTransferObject.toBusinessObject(contactOwnerTO, new ContactDirShare());
      share.setContactDirectoryId(contactDirectoryId);
      share.setCreatedBy(userIdId);

      shares.add(share);
    }

    return shares;
  }
}
