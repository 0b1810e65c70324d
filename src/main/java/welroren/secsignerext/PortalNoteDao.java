/*
 * Queries and deletes PortalNote rows by note id, folder id or document id. Each method builds a
 * blank PortalNote with just that one attribute set as the pattern and hands it to BaseDao's find,
 * count or delete methods.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalNote;

public class PortalNoteDao extends BaseDao<PortalNote> {

	public PortalNoteDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected PortalNote newEntity() {
		return new PortalNote();
	}

	/**
	 * Unlike the other methods it has no null check of its own; noteId goes straight to findById.
	 */
	public PortalNote findNote(Long noteId, Connection conn) throws SQLException, ServiceException {
		return findById(noteId, conn);
	}

	public List<PortalNote> findNotesInFolder(Long folderId, Connection conn) throws SQLException {
		Objects.requireNonNull(folderId, "Cannot get notes of folder. The folder id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalFolderId(folderId);

		// The matches pass through returnNotes, which hands the list back unchanged.
		return this.returnNotes(findMatching(notePattern, conn), conn);
	}

	/**
	 * Counts with the same folder pattern findNotesInFolder uses, without loading the notes.
	 */
	public long countNotesInFolder(Long folderId, Connection conn) throws SQLException {
		Objects.requireNonNull(folderId, "Cannot get number of notes of folder. The folder id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalFolderId(folderId);
		
		return countMatching(notePattern, conn);
	}

	public List<PortalNote> findNotesOnDocument(Long documentId, Connection conn) throws SQLException {
		Objects.requireNonNull(documentId, "Cannot get notes of document. The document id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalDocumentId(documentId);

		return this.returnNotes(findMatching(notePattern, conn), conn);
	}

	/**
	 * Counts with the same document pattern findNotesOnDocument uses, without loading the notes.
	 */
	public long countNotesOnDocument(Long documentId, Connection conn) throws SQLException {
		Objects.requireNonNull(documentId, "Cannot get number of notes of document. The document id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalDocumentId(documentId);
		
		return countMatching(notePattern, conn);
	}

	/**
	 * Returns the list it is given as is; it makes no query and does not use conn.
	 */
	private final List<PortalNote> returnNotes(@NotNull List<PortalNote> notes, Connection conn) {
		return notes;
	}

	public void deleteNote(Long noteId, Connection conn) throws MaxLengthException, ServiceException, SQLException {
		Objects.requireNonNull(noteId, "Cannot delete note. The note id is null.");

		// The pattern carries only the id before being passed to delete.
		PortalNote pattern = new PortalNote();
		pattern.setId(noteId);

		delete(pattern, conn);
	}

	public void deleteNotesOnDocument(Long documentId, Connection conn) throws ServiceException, SQLException {
		Objects.requireNonNull(documentId, "Cannot delete notes on document. The document id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalDocumentId(documentId);

		// The deleted count is used only in the log line. Nothing is returned to the caller, so
		// zero deleted notes is not treated as an error.
		long deletedNotes = deleteMatching(notePattern, conn);

		Logger.logInfo("Deleted " + deletedNotes + " notes on document with ID " + documentId + ".");
	}

	public void deleteNotesInFolder(Long folderId, Connection conn) throws ServiceException, SQLException {
		Objects.requireNonNull(folderId, "Cannot delete notes on folder. The folder id is null.");

		PortalNote notePattern = new PortalNote();
		notePattern.setPortalFolderId(folderId);

		// Same bulk delete as for documents, keyed on the folder id; the count is only logged.
		long deletedNotes = deleteMatching(notePattern, conn);

		Logger.logInfo("Deleted " + deletedNotes + " notes on folder with ID " + folderId + ".");
	}

}
