/*
 * Records folder and document events as status rows. Each public record method builds the event's
 * date, acting user, event type, a detail text (a name, or note text cut at 150) and a changed
 * element id, then passes them to writeFolderStatus or writeDocumentStatus. Several document
 * events and folder moves also write an entry for the folder or folders involved. Each writer
 * keeps one current status row per folder or document through an update or an insert, and it
 * appends a history row copied from the same values. All writes share the injected connection and
 * run in the order of the calls, with the item's own entry written before any folder entry.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Records folder and document status changes and their history.
 */

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)

public class FolderStatusRecorder {

  /**
   * Every status write, history write and existence query of a call uses this connection. The
   * class opens, commits and closes nothing itself, so any transaction boundary lies with whoever
   * supplies the connection.
   */
  @Injected
  private Connection connection;

  /**
   * Used only to turn a document's folder id into the folder whose status entry is written
   * alongside the document's entry.
   */
  @Injected
  private PortalFolderService folderService;

  public void recordFolderCreated(@NotNull PortalFolder createdFolder, @NotNull Long creatorUserId) throws RestException {
    // The folder's created date is the event time. If that date is null, writeFolderStatus stamps
    // the current time instead.
    this.writeFolderStatus(createdFolder, createdFolder.getCreatedDate(), creatorUserId, PortalEventType.FOLDER_CREATED, createdFolder.getName(), createdFolder.getId());
  }

  public void recordFolderUpdated(@NotNull PortalFolder updatedFolder, @NotNull Long modifierUserId) throws RestException {
    // The folder's modified date is the event time, so the caller must set it before recording.
    this.writeFolderStatus(updatedFolder, updatedFolder.getModifiedDate(), modifierUserId, PortalEventType.UPDATED, updatedFolder.getName(), updatedFolder.getId());
  }

  public void recordFolderRenamed(@NotNull PortalFolder renamedFolder, @NotNull Date renameDate, @NotNull Long renamedByUserId) throws RestException {
    this.writeFolderStatus(renamedFolder, renameDate, renamedByUserId, PortalEventType.RENAMED, renamedFolder.getName(), renamedFolder.getId());
  }

  public void recordFolderLabelChanged(@NotNull PortalFolder portalFolder, @NotNull Date changeDate, @NotNull Long changedByUserId) throws RestException {
    this.writeFolderStatus(portalFolder, changeDate, changedByUserId, PortalEventType.LABEL_CHANGED, portalFolder.getName(), portalFolder.getId());
  }

  public void recordFolderDeleted(@NotNull PortalFolder deletedFolder, @NotNull Date deletionDate, @NotNull Long deletedByUserId) throws RestException {
    this.writeFolderStatus(deletedFolder, deletionDate, deletedByUserId, PortalEventType.DELETED, deletedFolder.getName(), deletedFolder.getId());
  }

  /**
   * Three entries are written, in this order: MOVED for the moved folder, then UPDATED for each
   * parent that is not null. A null previous parent, for example when a root folder is moved, or a
   * null new parent simply skips that entry. writeFolderStatus stores the moved folder's parent id
   * as it is on the object at call time, so the caller decides whether that is the old or the new
   * parent.
   */
  public void recordFolderMoved(@NotNull PortalFolder movedFolder, PortalFolder previousParentFolder, PortalFolder newParentFolder, @NotNull Date moveDate, @NotNull Long movedByUserId) throws RestException {
    this.writeFolderStatus(movedFolder, moveDate, movedByUserId, PortalEventType.MOVED, movedFolder.getName(), movedFolder.getId());
    if (previousParentFolder != null) {
      // Each parent's entry carries its own name as detail and the moved folder's id as
      // changedElemId. A parent's history therefore shows which child left or arrived.
      this.writeFolderStatus(previousParentFolder, moveDate, movedByUserId, PortalEventType.UPDATED, previousParentFolder.getName(), movedFolder.getId());
    }

    if (newParentFolder != null) {
      this.writeFolderStatus(newParentFolder, moveDate, movedByUserId, PortalEventType.UPDATED, newParentFolder.getName(), movedFolder.getId());
    }

  }

  /**
   * The document entry is always written. The folder entry is skipped when getPortalFolderId() is null.
   */
  public void recordDocumentUploaded(PortalDocument portalDocument, @NotNull Long uploaderUserId) throws RestException {
    // The upload time is the document's created date, and the same date is reused for the folder
    // entry.
    this.writeDocumentStatus(portalDocument, portalDocument.getCreatedDate(), uploaderUserId, FolderEventType.UPLOADED, portalDocument.getName(), portalDocument.getId());
    if (portalDocument.getPortalFolderId() != null) {
      // getFolder resolves only folders owned by the current session user. A folder with another
      // owner fails with SharedAccessException after the document entry has already been written.
      this.writeFolderStatus(this.folderService.getFolder(portalDocument.getPortalFolderId()), portalDocument.getCreatedDate(), uploaderUserId, PortalEventType.DOC_UPLOADED, portalDocument.getName(), portalDocument.getId());
    }

  }

  public void recordDocumentDownloaded(PortalDocument portalDocument, @NotNull Date downloadDate, @NotNull Long downloadedByUserId) throws RestException {
    this.writeDocumentStatus(portalDocument, downloadDate, downloadedByUserId, FolderEventType.DOWNLOADED, portalDocument.getName(), portalDocument.getId());
  }

  public void recordDocumentRenamed(@NotNull PortalDocument renamedDocument, @NotNull Date renameDate, @NotNull Long renamedByUserId) throws RestException {
    this.writeDocumentStatus(renamedDocument, renameDate, renamedByUserId, FolderEventType.RENAMED, renamedDocument.getName(), renamedDocument.getId());
    // Here the folder id is not checked, unlike on upload. getFolder throws NullPointerException
    // for a null folder id, and by then the document entry has already been written.
    this.writeFolderStatus(this.folderService.getFolder(renamedDocument.getPortalFolderId()), renameDate, renamedByUserId, PortalEventType.DOC_RENAMED, renamedDocument.getName(), renamedDocument.getId());
  }

  public void recordDocumentLabelChanged(@NotNull PortalDocument portalDocument, @NotNull Date labelChangeDate, @NotNull Long changedByUserId) throws RestException {
    this.writeDocumentStatus(portalDocument, labelChangeDate, changedByUserId, FolderEventType.LABEL_CHANGED, portalDocument.getName(), portalDocument.getId());
  }

  public void recordDocumentNewVersion(@NotNull PortalDocument newDocVersion, @NotNull Date createdDate, @NotNull Long creatorUserId) throws RestException {
    this.writeDocumentStatus(newDocVersion, createdDate, creatorUserId, FolderEventType.NEW_VERSION, newDocVersion.getName(), newDocVersion.getId());
    // The containing folder gets DOC_NEW_VERSION, with the new version's id as the changed
    // element.
    this.writeFolderStatus(this.folderService.getFolder(newDocVersion.getPortalFolderId()), createdDate, creatorUserId, PortalEventType.DOC_NEW_VERSION, newDocVersion.getName(), newDocVersion.getId());
  }

  public void recordDocumentMoved(@NotNull PortalDocument movedDocument, PortalFolder sourceFolder, PortalFolder targetFolder, @NotNull Date moveDate, @NotNull Long movedByUserId) throws RestException {
    // The document entry is written first. A null source folder or a null target folder skips only
    // that folder's entry.
    this.writeDocumentStatus(movedDocument, moveDate, movedByUserId, FolderEventType.MOVED, movedDocument.getName(), movedDocument.getId());
    if (sourceFolder != null) {
      // Both folders get DOC_MOVED with the document id as changed element and their own name as
      // detail, so the move appears in the history of each side.
      this.writeFolderStatus(sourceFolder, moveDate, movedByUserId, PortalEventType.DOC_MOVED, sourceFolder.getName(), movedDocument.getId());
    }

    if (targetFolder != null) {
      this.writeFolderStatus(targetFolder, moveDate, movedByUserId, PortalEventType.DOC_MOVED, targetFolder.getName(), movedDocument.getId());
    }

  }

  public void recordDocumentDeleted(@NotNull PortalDocument deletedDocument, @NotNull Date deleteDate, @NotNull Long deletedByUserId) throws RestException {
    this.writeDocumentStatus(deletedDocument, deleteDate, deletedByUserId, FolderEventType.DELETED, deletedDocument.getName(), deletedDocument.getId());
    // A document deletion also updates the current status row of its folder. That row is not
    // removed, because the folder event is DOC_DELETED, not DELETED.
    this.writeFolderStatus(this.folderService.getFolder(deletedDocument.getPortalFolderId()), deleteDate, deletedByUserId, PortalEventType.DOC_DELETED, deletedDocument.getName(), deletedDocument.getId());
  }

  public void recordFolderNoteAdded(@NotNull PortalFolder portalFolder, @NotNull PortalNote addedNote, @NotNull Long addedByUserId) throws RestException {
    // For note events the detail is the note text cut by StringUtil.substring at 150 rather than a
    // name, and changedElemId is the note id. The folder's history rows therefore point at the
    // note, not at the folder.
    this.writeFolderStatus(portalFolder, addedNote.getCreatedDate(), addedByUserId, PortalEventType.NOTE_ADDED, StringUtil.substring(addedNote.getNoteContent(), 0, 150), addedNote.getId());
  }

  public void recordFolderNoteUpdated(@NotNull PortalFolder portalFolder, @NotNull PortalNote updatedNote, @NotNull Date updateDate, @NotNull Long updatedByUser) throws RestException {
    this.writeFolderStatus(portalFolder, updateDate, updatedByUser, PortalEventType.NOTE_UPDATED, StringUtil.substring(updatedNote.getNoteContent(), 0, 150), updatedNote.getId());
  }

  public void recordFolderNoteDeleted(@NotNull PortalFolder portalFolder, @NotNull PortalNote updatedNote, @NotNull Date updateDate, @NotNull Long deletedByUser) throws RestException {
    this.writeFolderStatus(portalFolder, updateDate, deletedByUser, PortalEventType.NOTE_DELETED, StringUtil.substring(updatedNote.getNoteContent(), 0, 150), updatedNote.getId());
  }

  public void recordDocumentNoteAdded(@NotNull PortalDocument portalDocument, @NotNull PortalNote addedNote, @NotNull Long addedByUserId) throws RestException {
    // Same note handling as for folders, recorded on the document's own status row and history.
    this.writeDocumentStatus(portalDocument, addedNote.getCreatedDate(), addedByUserId, FolderEventType.NOTE_ADDED, StringUtil.substring(addedNote.getNoteContent(), 0, 150), addedNote.getId());
  }

  public void recordDocumentNoteUpdated(@NotNull PortalDocument portalDocument, @NotNull PortalNote updatedNote, @NotNull Date updateDate, @NotNull Long updatedByUser) throws RestException {
    this.writeDocumentStatus(portalDocument, updateDate, updatedByUser, FolderEventType.NOTE_UPDATED, StringUtil.substring(updatedNote.getNoteContent(), 0, 150), updatedNote.getId());
  }

  public void recordDocumentNoteDeleted(@NotNull PortalDocument portalDocument, @NotNull PortalNote updatedNote, @NotNull Date updateDate, @NotNull Long deletedByUser) throws RestException {
    this.writeDocumentStatus(portalDocument, updateDate, deletedByUser, FolderEventType.NOTE_DELETED, StringUtil.substring(updatedNote.getNoteContent(), 0, 150), updatedNote.getId());
  }

  public void recordFolderShared(@NotNull PortalFolder sharedFolder, @NotNull SharedAccess newSharedAccess, @NotNull Long creatorUserId) throws RestException {
    // The time the share was created is the event time. The share itself is not stored, only the
    // folder's name and id.
    this.writeFolderStatus(sharedFolder, newSharedAccess.getCreatedDate(), creatorUserId, PortalEventType.SHARED, sharedFolder.getName(), sharedFolder.getId());
  }

  public void recordDocumentShared(@NotNull PortalDocument sharedDocument, @NotNull SharedAccess newSharedAccess, @NotNull Long creatorUserId) throws RestException {
    this.writeDocumentStatus(sharedDocument, newSharedAccess.getCreatedDate(), creatorUserId, FolderEventType.SHARED, sharedDocument.getName(), sharedDocument.getId());
  }

  public void recordFolderSharingUpdated(@NotNull PortalFolder sharedFolder, SharedAccess updatedSharedAccess, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeFolderStatus(sharedFolder, updatedDate, updatedBy, PortalEventType.SHARING_UPDATED, sharedFolder.getName(), sharedFolder.getId());
  }

  public void recordDocumentSharingUpdated(@NotNull PortalDocument sharedDocument, SharedAccess updatedSharedAccess, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeDocumentStatus(sharedDocument, updatedDate, updatedBy, FolderEventType.SHARING_UPDATED, sharedDocument.getName(), sharedDocument.getId());
  }

  public void recordFolderSharingAccepted(@NotNull PortalFolder sharedFolder, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeFolderStatus(sharedFolder, updatedDate, updatedBy, PortalEventType.SHARING_ACCEPTED, sharedFolder.getName(), sharedFolder.getId());
  }

  public void recordDocumentSharingAccepted(@NotNull PortalDocument sharedDocument, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeDocumentStatus(sharedDocument, updatedDate, updatedBy, FolderEventType.SHARING_ACCEPTED, sharedDocument.getName(), sharedDocument.getId());
  }

  public void recordFolderSharingDenied(@NotNull PortalFolder sharedFolder, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeFolderStatus(sharedFolder, updatedDate, updatedBy, PortalEventType.SHARING_DENIED, sharedFolder.getName(), sharedFolder.getId());
  }

  public void recordDocumentSharingDenied(@NotNull PortalDocument sharedDocument, @NotNull Date updatedDate, @NotNull Long updatedBy) throws RestException {
    this.writeDocumentStatus(sharedDocument, updatedDate, updatedBy, FolderEventType.SHARING_DENIED, sharedDocument.getName(), sharedDocument.getId());
  }

  /**
   * Writes one folder event. It fills a FolderStatus snapshot from the folder and the event, then
   * updates or inserts the folder's single current status row unless the event is DELETED. In
   * every case it then inserts a history copy of that snapshot. Failures of the current row raise
   * RestException, while failures of the history insert are only logged.
   */
  private final void writeFolderStatus(@NotNull PortalFolder folderChanged, Date statusChange, @NotNull Long statusChangeUserId, PortalEventType eventType, String eventDesc, Long changedElId) throws RestException {
    // @NotNull does not stop null at runtime, so these checks fail fast with NullPointerException
    // before any database access.
    if (folderChanged == null) {
      throw new NullPointerException("Cannot write folder status history. Folder is null.");
    }
    if (statusChangeUserId == null) {
      throw new NullPointerException("Cannot write folder status history. StatusChangeUserId is null.");
    }
    if (eventType == null) {
      throw new NullPointerException("Cannot write document status history. FolderStatusChangeType is null.");
    }
    FolderStatus folderStatus = new FolderStatus();
    folderStatus.setPortalFolderId(folderChanged.getId());
    folderStatus.setParentFolderId(folderChanged.getParentFolderId());
    folderStatus.setName(folderChanged.getName());
    // A null date becomes the current time. For example, a folder created with no created date is
    // stamped with the time of the call.
    folderStatus.setStatusChangeDate(ObjectUtils.defaultIfNullGet(statusChange, Date::new));
    folderStatus.setStatusChangeBy(statusChangeUserId);
    folderStatus.setChangeTypeId(eventType.getEventId());
    folderStatus.setChangeDetail(eventDesc);
    folderStatus.setChangedElemId(changedElId);
    // A deleted folder keeps no current status, only the history entry
    if (eventType != PortalEventType.DELETED) {
      long count;
      // Existence is checked first because updateMatching on a missing row would return 0 and trip
      // the exactly-one check below.
      if (this.folderStatusExists(folderChanged.getId())) {
        FolderStatus example = new FolderStatus();
        example.setPortalFolderId(folderChanged.getId());

        try {
          count = DaoFactory.getDao(FolderStatusRepository.class).updateMatching(folderStatus, example, this.connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
          throw new RestException("Cannot update folder status: " + e.getMessage(), e);
        }

        // The rule is exactly one current row per folder. A count of 0 or 2 raises RestException
        // with status 500, and in that case the update has already run.
        if (1L != count) {
          throw new RestException("The database updated " + count + " folder status entries for folder '" + folderChanged.getId() + "' although there should be exactly one with ID " + folderChanged.getId() + ".", 500);
        }
      } else {
        try {
          DaoFactory.getDao(FolderStatusRepository.class).insert(folderStatus, this.connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
          throw new RestException("Cannot insert folder status: " + e.getMessage(), e);
        }
      }
    }

    // The history row is copied from the same snapshot, so it holds the values just written. For
    // DELETED it is the only row written.
    FolderStatusHstry duplicateStatus = BaseDao.copyAttributes(folderStatus, new FolderStatusHstry());

    try {
      DaoFactory.getDao(FolderStatusHstryRepository.class).insert(duplicateStatus, this.connection);
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Could not insert folder status change of folder '" + folderChanged.getId() + "' into history.");
    }

  }

  /**
   * Any positive count returns true, not only a count of one. The exactly-one rule is enforced
   * later, on the update path.
   */
  private final boolean folderStatusExists(Long folderId) throws RestException {
    FolderStatus example = new FolderStatus();
    example.setPortalFolderId(folderId);
    try {
      return DaoFactory.getDao(FolderStatusRepository.class).countMatching(example, this.connection) > 0L;
    } catch (SQLException e) {
      throw new RestException(e.getMessage(), e);
    }
  }

  /**
   * Does for documents what writeFolderStatus does for folders, with the same null checks and
   * current-time fallback. It updates or inserts the single current DocStatus row keyed by
   * document id, skips that row for DELETED, and inserts a history copy whose failure is only
   * logged.
   */
  private final void writeDocumentStatus(@NotNull PortalDocument documentChanged, Date statusChange, @NotNull Long statusChangeUserId, @NotNull FolderEventType eventType, String eventDesc, Long changedElId) throws RestException {
    if (documentChanged == null) {
      throw new NullPointerException("Cannot write document status history. Document is null.");
    }
    if (statusChangeUserId == null) {
      throw new NullPointerException("Cannot write document status history. StatusChangeUserId is null.");
    }
    if (eventType == null) {
      throw new NullPointerException("Cannot write document status history. DocStatusChangeType is null.");
    }
    DocStatus docStatus = new DocStatus();
    docStatus.setPortalDocumentId(documentChanged.getId());
    docStatus.setName(documentChanged.getName());
    // Besides name and id, the snapshot stores the base document id, the folder id and the content
    // length. Each history row thus records where the document sat and its size at that event.
    docStatus.setBasePortalDocId(documentChanged.getBasePortalDocId());
    docStatus.setPortalFolderId(documentChanged.getPortalFolderId());
    docStatus.setContentLength(documentChanged.getContentLength());
    docStatus.setStatusChangeDate(ObjectUtils.defaultIfNullGet(statusChange, Date::new));
    docStatus.setStatusChangeBy(statusChangeUserId);
    docStatus.setChangeTypeId(eventType.getEventId());
    docStatus.setChangeDetail(eventDesc);
    docStatus.setChangedElemId(changedElId);
    // A deleted document keeps no current status, only the history entry
    if (eventType != FolderEventType.DELETED) {
      long count;
      if (this.documentStatusExists(documentChanged.getId())) {
        DocStatus example = new DocStatus();
        example.setPortalDocumentId(documentChanged.getId());

        try {
          count = DaoFactory.getDao(DocStatusRepository.class).updateMatching(docStatus, example, this.connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
          throw new RestException("Cannot update document status: " + e.getMessage(), e);
        }

        // An update that matched 0 or several rows raises RestException with status 500, just as
        // for folders.
        if (1L != count) {
          throw new RestException("The database updated " + count + " document status entries for document '" + documentChanged.getId() + "' although there should be exactly one with ID " + documentChanged.getId() + ".", 500);
        }
      } else {
        try {
          DaoFactory.getDao(DocStatusRepository.class).insert(docStatus, this.connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
          throw new RestException("Cannot insert document status: " + e.getMessage(), e);
        }
      }
    }

    DocStatusHstry dscHstry = BaseDao.copyAttributes(docStatus, new DocStatusHstry());

    try {
      // The history insert runs even when no current row was written, as for DELETED.
      DaoFactory.getDao(DocStatusHstryRepository.class).insert(dscHstry, this.connection);
    } catch (Exception e) {
      Logger.logStackTraceWithMessage(e, "Could not insert document status change of folder '" + documentChanged.getId() + "' into history.");
    }

  }

  /**
   * Any positive count of status rows for the document id returns true.
   */
  private final boolean documentStatusExists(Long documentId) throws RestException {
    DocStatus example = new DocStatus();
    example.setPortalDocumentId(documentId);
    try {
      return DaoFactory.getDao(DocStatusRepository.class).countMatching(example, this.connection) > 0L;
    } catch (SQLException e) {
      throw new RestException(e.getMessage(), e);
    }
  }

  @NotNull
  public List<FolderStatusHstry> getFolderStatusHistory(@NotNull Long folderId) throws SQLException {
    // Returns the history rows in whatever order the repository gives them. SQLException is passed
    // through unwrapped here, while the write paths wrap it in RestException.
    return DaoFactory.getDao(FolderStatusHstryRepository.class).findHistoryByFolderId(folderId, this.connection);
  }

  @NotNull
  public List<DocStatusHstry> getDocumentStatusHistory(@NotNull Long documentId) throws SQLException {
    return DaoFactory.getDao(DocStatusHstryRepository.class).findHistoryByDocumentId(documentId, this.connection);
  }
}
