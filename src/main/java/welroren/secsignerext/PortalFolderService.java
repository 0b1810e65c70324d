/*
 * Loads, finds, creates and deletes portal folders through example queries on the injected
 * connection. Lookups by id are scoped to the current session user as owner and cached per thread.
 * Reading the tree goes through querySubFolders, which drives getSubFolders, getDescendantFolders
 * and the recursive delete. deleteFolder relies on getDescendantFolders returning every folder
 * after its parent, so walking that list backwards removes children before parents. For each
 * folder, deleteFolderEntry clears counts, shares, documents, status and metadata before removing
 * the folder row itself.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.PortalNoteFlags;
import welroren.mobile.portal.bo.PortlFldrMetadata;

/**
 * Manages portal folders and sub-folders.
 */

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)

public class PortalFolderService {

  /**
   * Example queries skip null fields (listSubFolders relies on this for restricted), so "no
   * parent" has to be requested by field name through setNullAttributes.
   */
  private static final String[] parentFolderIdField = new String[]{"parentFolderId"};

  /** Sort type of new folders: the first entry of SortType. A folder requires one. */
  static final Long DEFAULT_SORT_TYPE_ID = 1L;

  /** Label type of folders without a label. A folder requires one. */
  static final Integer NO_LABEL_TYPE_ID = 0;

  @Injected
  private Connection connection;

  @Injected
  private SessionContext session;

  @Injected
  private PortalItemCounts folderMapper;

  @Injected
  private PortalDocumentService documentService;

  @Injected
  private SharedAccessManager sharedAccessService;

  /**
   * Returns -1 when the session has no org id, so callers always get a non-null value.
   */
  @NotNull
  private final Long currentOrgId() {
    return ObjectUtils.defaultIfNull(session.getOrgId(), -1L);
  }

  @NotNull
  private final Long currentUserId() {
    return session.getUserId();
  }

  private static PortalFolderDao getFolderDao() {
    return DaoFactory.getDao(PortalFolderDao.class);
  }

  @NotNull
  private final PortalFolder findUniqueFolder(@NotNull PortalFolder example) throws FolderLookupException, SQLException {
    List folders = getFolderDao().findMatching(example, this.connection);
    if (folders.isEmpty()) {
      throw new FolderLookupException("Folder with '" + example + "' could not be found.");
    }
    if (folders.size() > 1) {
      throw new FolderLookupException("Found " + folders.size() + "instances of a folder with '" + example + "'.");
    }
    return (PortalFolder)folders.get(0);
  }

  @NotNull
  final PortalFolder createFolder(String s, Long parentFolderId) throws FolderLookupException, SQLException {
    PortalFolder example = new PortalFolder();
    example.setOwner(this.currentUserId());
    example.setOrgId(this.currentOrgId());
    example.setName(s);
    example.setDeleted(Boolean.FALSE);
    if (parentFolderId == null) {
      example.setNullAttributes(parentFolderIdField);
    } else {
      example.setParentFolderId(parentFolderId);
    }

    return this.findUniqueFolder(example);
  }

  @NotNull
  public final PortalFolder getFolder(@NotNull final Long folderId) {
    if (folderId== null) {
      throw new NullPointerException("Cannot get folder. FolderId is null.");
    }
    return CacheManager.getInstance().getOrCreateThreadCache(this.getClass(), Long.class, PortalFolder.class).getOrCompute(folderId, () -> {
      try {
        return loadFolderByIdAndOwner(folderId, currentUserId());
      } catch (FolderLookupException | SQLException e) {
        throw new SharedAccessException(e.getMessage(), e);
      }
    });
  }

  @NotNull
  private final PortalFolder loadFolderByIdAndOwner(@NotNull Long folderId, @NotNull Long ownerId) throws FolderLookupException, SQLException {
    PortalFolder example = new PortalFolder();
    example.setId(folderId);
    example.setOwner(ownerId);
    example.setDeleted(Boolean.FALSE);
    return this.findUniqueFolder(example);
  }

  /**
   * An empty collection returns an empty list without a query. A single id goes through
   * loadFolderById, which filters only on id and deleted, while several ids load in one query that
   * also filters on restricted. In both cases the item counts are attached through folderMapper.
   */
  public List<PortalFolder> getFoldersByIds(Collection<Long> folderIds, Boolean restricted) throws SQLException, ServiceException {
    if (folderIds == null) {
      throw new NullPointerException("Cannot load the portal folder for id collection. Collection is null.");
    }
    if (folderIds.isEmpty()) {
      return Collections.emptyList();
    }
    if (folderIds.size() ==  1 ) {
      return this.folderMapper.setFolderCounts(Collections.singletonList(this.loadFolderById(CollectionUtils.getFirst(folderIds))));
    }
    PortalFolder example = new PortalFolder();
    try {
      example.addCondition("PortalFolderId", 12, folderIds);
    } catch (DatabaseException e) {
      throw  new ServiceException("Cannot set QBE pattern for folder ids: " + e.getMessage(),  e);
    }

    example.setRestricted(restricted);
    example.setDeleted(Boolean.FALSE);
    return this.folderMapper.setFolderCounts(getFolderDao().findMatching(example, this.connection));
  }

  @NotNull
  public List<PortalFolder> getUserFolders(@NotNull Long ownerId, Boolean restricted) throws SQLException {

    if (ownerId == null) {
      throw new NullPointerException("Cannot get portal folder of user. Owner useridid is null.");
    }
    PortalFolder example = new PortalFolder();
    example.setOwner(ownerId);
    example.setRestricted(restricted);
    example.setDeleted(Boolean.FALSE);
    return getFolderDao().findMatching(example, this.connection);
  }

  @NotNull
  final List<PortalFolder> getSubFolders(Long parentFolderId, Boolean restricted) throws SQLException {

    return this.folderMapper.setFolderCounts(this.querySubFolders(parentFolderId, restricted));
  }

  @NotNull
  private final List<PortalFolder> listSubFolders(Long parentFolderId) throws SQLException {
    return this.querySubFolders(parentFolderId, null);
  }

  @NotNull
  private final List<PortalFolder> querySubFolders(Long parentFolderId, Boolean restricted) throws SQLException {
    if (parentFolderId== null) {
      throw new NullPointerException("Cannot get sub folder of user. Parent folder id is null.");
    }
    PortalFolder example = new PortalFolder();
    example.setParentFolderId(parentFolderId);
    example.setDeleted(Boolean.FALSE);
    example.setRestricted(restricted);
    return getFolderDao().findMatching(example, this.connection);
  }

  private final PortalFolder loadFolderById(Long folderId) throws SQLException, ServiceException {
    if (folderId== null) {
      throw new NullPointerException("Cannot load the portal folder. FolderId is null.");
    }
    PortalFolder example = new PortalFolder();
    example.setId(folderId);
    example.setDeleted(Boolean.FALSE);
    try {
      return BaseDao.getSingleResult(getFolderDao().findMatching(example, this.connection), "PortalFolder", folderId, false);
    } catch (RestException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  /**
   * Deletes the folder and every descendant. Each folder goes through deleteFolderEntry, so its
   * documents, shares, status and metadata are removed before its row.
   */
  public void deleteFolder(@NotNull Long folderId, @NotNull Long ownerId) throws ServiceException, SQLException {

    if (folderId== null) {
      throw new NullPointerException("Cannot delete folder and its content. FolderId is null.");
    }
    if (folderId== null) {
      throw new NullPointerException("Cannot delete folder and its content. OrgId is null.");
    }
    // For example, root R with children A and B, where A has A1, gives [A, B, A1]. Walking it
    // backwards deletes A1, B and A, then R.
    List descendants = this.getDescendantFolders(folderId);
    // Delete the deepest descendants first
    for (ListIterator iterator = descendants.listIterator(descendants.size()); iterator.hasPrevious(); ) {
      this.deleteFolderEntry(((PortalFolder) iterator.previous()).getId(), ownerId);
    }
    this.deleteFolderEntry(folderId, ownerId);
  }

  /**
   * The steps run in this order so that the rows referring to the folder are removed before the
   * folder row is deleted last.
   */
  private final void deleteFolderEntry(@NotNull Long folderId, @NotNull Long ownerId) throws ServiceException, SQLException {
    this.folderMapper.clearFolderCounts(folderId);
    this.sharedAccessService.deleteForFolder(folderId, ownerId);
    this.documentService.deletePortalDocumentsInFolder(folderId, ownerId);
    DaoFactory.getDao(FolderStatusRepository.class).deleteByFolderId(folderId, this.connection);
    PortlFldrMetadata example = new PortlFldrMetadata();
    example.setPortalFolderId(folderId);
    long deletedMetas = DaoFactory.getDao(PortlFldrMetadataDao.class).deleteMatching(example, this.connection);
    Logger.logInfo("Deleted " + deletedMetas + " entries in PortlFldrMetadata for folder '" + folderId + ".");
    PortalFolder folderExample = new PortalFolder();
    folderExample.setId(folderId);
    getFolderDao().delete(folderExample, this.connection);
  }

  @NotNull
  public final List<PortalFolder> getDescendantFolders(@NotNull Long folderId) throws SQLException {
    ArrayList result = new ArrayList();
    List children = this.listSubFolders(folderId);
    result.addAll(children);
    Iterator iterator = children.iterator();

    while (iterator.hasNext()) {
      PortalFolder child = (PortalFolder) iterator.next();
      result.addAll(this.getDescendantFolders(child.getId()));
    }
    return result;
  }

  /**
   * A folder counts as its own child. Otherwise the method climbs the parent ids through getFolder
   * until it reaches null. For example, if 5 has parent 3 and 3 has parent 1, then isChildOf(5, 1)
   * visits 3 and then 1 and returns true. Every ancestor is loaded through getFolder, so it must
   * be owned by the current session user.
   */
  public final boolean isChildOf(@NotNull Long childFolderId, @NotNull Long parentFolderId) {
    if (childFolderId== null) {
      throw new NullPointerException("Cannot check folder to be child of parent. Child folder id is null.");
    }
    if (parentFolderId== null) {
      throw new NullPointerException("Cannot check folder to be child of parent. Parent folder id is null.");
    }
    if (childFolderId.equals(parentFolderId)) {
      return true;
    }
    for (Long current = this.getFolder(childFolderId).getParentFolderId(); current != null; current = this.getFolder(current).getParentFolderId()) {
      if (current.equals(parentFolderId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the owner's non-deleted folder named Home with no parent in the org. If none exists it
   * creates one, and if two or more exist it raises ServiceException.
   */
  public PortalFolder getRootFolder(@NotNull Long ownerId, @NotNull Long orgId) throws ServiceException {
    if (ownerId == null) {
      throw new NullPointerException("Cannot get root folder of user. Owner useridid is null.");
    }

    if (orgId== null) {
      throw new NullPointerException("Cannot get root folder of user. OrgId is null.");
    }
    PortalFolder example = new PortalFolder();
    example.setOwner(ownerId);
    example.setOrgId(orgId);
    example.setNullAttributes(parentFolderIdField);
    example.setName("Home");
    example.setDeleted(Boolean.FALSE);
    List folders;
    try {
      folders = getFolderDao().findMatching(example, this.connection);
    } catch (Exception e) {
      throw new ServiceException("Could not retrieve the root folder of user '" + ownerId + "': " + e.getMessage(), e);
    }

    // A new root takes the owner as creator, modifier and owner, uses one timestamp for both
    // dates, and gets the default sort type and no label, both of which a folder requires.
    if (folders.isEmpty()) {
      Date now = new Date();
      PortalFolder newRoot = new PortalFolder();
      newRoot.setOrgId(orgId);
      newRoot.setCreatedBy(ownerId);
      newRoot.setCreatedDate(now);
      newRoot.setModifiedBy(ownerId);
      newRoot.setModifiedDate(now);
      newRoot.setOwner(ownerId);
      newRoot.setName("Home");
      newRoot.setParentFolderId(null);
      newRoot.setDeleted(Boolean.FALSE);
      newRoot.setFolderType(4L);
      newRoot.setAccessLevel(2L);
      newRoot.setVersion(1);
      newRoot.setSortTypeId(DEFAULT_SORT_TYPE_ID);
      newRoot.setLabelTypeId(NO_LABEL_TYPE_ID);
      try {
        DaoFactory.getDao(PortalFolderDao.class).insert(newRoot, this.connection);
        return newRoot;
      } catch (Exception e) {
        throw new ServiceException("Could not create the root folder 'Home' by user '" + ownerId + "': " + e.getMessage(), e);
      }
    } else if (folders.size() == 1) {
      return (PortalFolder)folders.get(0);
    } else {
      throw new ServiceException("Found " + folders.size() + " instances of the root folder the user '" + ownerId + "' in the database.");
    }
  }

  /**
   * getRootFolder may first create an empty Home folder when none exists, just before it is
   * deleted.
   */
  public void deleteUserFolders(@NotNull Long ownerId, @NotNull Long orgId) throws ServiceException, SQLException {
    PortalFolder rootFolder = this.getRootFolder(ownerId, orgId);
    deleteFolder(rootFolder.getId(), orgId);
  }

  /**
   * Removes the org's folder metadata, then the note flags and notes of the org's folders, then
   * the org's folder rows. Each step is a delete by matching condition.
   */
  public void deleteOrgFolderData(@NotNull Long orgId) throws ServiceException, SQLException, DatabaseException {

    if (orgId== null) {
      throw new NullPointerException("Cannot delete portal folder data for org.");
    }
    PortlFldrMetadata portlFldrMetadata = new PortlFldrMetadata();
    portlFldrMetadata.setOrgId(orgId);
    long deletedPortlFldrMetadatas = DaoFactory.getDao(PortlFldrMetadataDao.class).deleteMatching(portlFldrMetadata, this.connection);
    Logger.logInfo("Deleted " + deletedPortlFldrMetadatas + " entries in PortlFldrMetadata for org '" + orgId + ".");
    // Sub-selects: notes of the org's folders, then the flags of those notes
    PortalFolder folder = new PortalFolder();
    folder.setId(Long.valueOf(1));
    PortalFolder conditionA = new PortalFolder();
    conditionA.setOrgId(orgId);
    conditionA.setSelectPattern(folder);
    conditionA.setTableName("PortalFolder");
    PortalNote note = new PortalNote();
    note.setId(Long.valueOf(1));
    PortalNote conditionB = new PortalNote();
    // The note condition matches notes whose folder id is selected by conditionA, that is, the
    // folders of this org.
    conditionB.addCondition("portalFolderId", 12, conditionA);
    conditionB.setTableName("PortalNote");
    conditionB.setSelectPattern(note);
    PortalNoteFlags conditionC = new PortalNoteFlags();
    conditionC.addCondition("portalNoteId", 12, conditionB);
    // Flags are deleted before notes and notes before folders, because each sub-select finds its
    // rows through the rows deleted in the next step. Any other order would leave the earlier rows
    // unmatched.
    DaoFactory.getDao(PortalNoteFlagsDao.class).deleteMatching(conditionC, this.connection);
    DaoFactory.getDao(PortalNoteDao.class).deleteMatching(conditionB, this.connection);
    PortalFolder orgPortalFolderCondition = new PortalFolder();
    orgPortalFolderCondition.setOrgId(orgId);
    // The folder rows of the org go last, after the notes that the sub-selects reached through
    // them.
    long deletedPortalFolders = DaoFactory.getDao(PortalFolderDao.class).deleteMatching(orgPortalFolderCondition, this.connection);
    Logger.logInfo("Deleted " + deletedPortalFolders + " entries in PortalFolder for org '" + orgId + ".");
  }

}
