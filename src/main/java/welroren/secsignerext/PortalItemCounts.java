package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

/**
 * Service class to count and delete the notes of portal documents and folders.
 */
@ServiceComponent(
	type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalItemCounts
{
	@Injected
	private Connection connection;


	private final PortalNoteDao portalItemDao()
	{
		return DaoFactory.getDao(PortalNoteDao.class);
	}

	/**
	 * Counts for each of the given folders the PortalNotes assigned to them and sets the results
	 * to the folders' attribute 'noteCount'.
	 *
	 * @param folders The PortalFolders to be set the count result.
	 *
	 * @return the input list after it has been updated with the count results.
	 */
	@NotNull
	final List<PortalFolder> setFolderCounts(@NotNull final List<PortalFolder> folders)
		throws SQLException
	{
		// One count query per folder; an empty list returns unchanged without any query. The list
		// and its elements are updated in place.
		for (PortalFolder folder : folders)
		{
			// The long count is narrowed to int, keeping only the low 32 bits; a count of
			// 2147483648 would become -2147483648.
			folder.setNoteCount(
				(int) portalItemDao().countNotesInFolder(folder.getId(), connection));
		}

		return folders;
	}


	/**
	 * Counts for each of the given documents the PortalNotes assigned to them and sets the results
	 * to the documents' attribute 'noteCount'.
	 *
	 * @param documents The PortalDocuments to be set the count result.
	 *
	 * @return the input list after it has been updated with the count results.
	 */
	@NotNull
	final List<PortalDocument> setDocumentCounts(
		@NotNull final List<PortalDocument> documents)
		throws SQLException
	{
		// Same per-item query and int narrowing as setFolderCounts.
		for (PortalDocument document : documents)
		{
			document.setNoteCount(
				(int) portalItemDao().countNotesOnDocument(document.getId(), connection));
		}

		return documents;
	}


	/**
	 * Deletes all PortalNotes of the given folder.
	 *
	 * @param folderId The id of the folder.
	 */
	public void clearFolderCounts(@NotNull final Long folderId)
		throws ServiceException, SQLException
	{
		// Despite the name, this deletes the notes themselves, not only a counter.
		portalItemDao().deleteNotesInFolder(folderId, connection);
	}


	/**
	 * Deletes all PortalNotes of the given document.
	 *
	 * @param documentId The id of the document.
	 */
	public void clearDocumentCounts(@NotNull final Long documentId)
		throws ServiceException, SQLException
	{
		DaoFactory.getDao(PortalNoteDao.class).deleteNotesOnDocument(documentId, connection);
	}
}
