package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.SharedAccess;

/**
 * Facade of the SecSign ID Portal for its REST pages: folders, documents and notes of the session
 * user, and the shares other users gave the user. Every item is reached through the folders the user owns (PortalFolderService.getFolder),
 * so an item of another user is refused.
 */
@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalService {

	/** Documents kept in the database row itself, without an external store. */
	private static final Long DATABASE_STORAGE_TYPE_ID = 1L;

	@Injected
	private Connection connection;

	@Injected
	private SessionContext session;

	@Injected
	private PortalFolderService folderService;

	@Injected
	private PortalDocumentService documentService;

	@Injected
	private PortalItemCounts itemCounts;

	@Injected
	private SharedAccessManager sharedAccessManager;

	@Injected
	private FolderZipExporter zipExporter;

	private static PortalFolderDao getFolderDao() {
		return DaoFactory.getDao(PortalFolderDao.class);
	}

	private static PortalDocumentDao getDocumentDao() {
		return DaoFactory.getDao(PortalDocumentDao.class);
	}

	private static PortalNoteDao getNoteDao() {
		return DaoFactory.getDao(PortalNoteDao.class);
	}

	@NotNull
	private Long currentUserId() {
		return session.getUserId();
	}

	@NotNull
	private Long currentOrgId() {
		return ObjectUtils.defaultIfNull(session.getOrgId(), -1L);
	}

	// ---------------------------------------------------------------- folders

	/**
	 * The root folder ("Home") of the user in the session's org; it is created on first use.
	 */
	@NotNull
	public PortalFolder getRootFolder(@NotNull Long userId) throws ServiceException {
		return folderService.getRootFolder(userId, currentOrgId());
	}

	/**
	 * The folders directly inside the given folder, or inside the user's root folder when none is
	 * given. A null deleted flag lists deleted and kept folders alike.
	 */
	@NotNull
	public List<PortalFolder> listFolders(Long parentFolderId, Boolean deleted) throws ServiceException, SQLException {
		Long parentId = parentFolderId != null ? folderService.getFolder(parentFolderId).getId() : getRootFolder(currentUserId()).getId();
		PortalFolder example = new PortalFolder();
		example.setParentFolderId(parentId);
		example.setDeleted(deleted);
		return itemCounts.setFolderCounts(getFolderDao().findMatching(example, connection));
	}

	/**
	 * The user's folder of that name inside the given folder (at the top level when the parent is
	 * null), or null.
	 */
	public PortalFolder findFolderByName(String name, Long parentFolderId) throws SQLException {
		PortalFolder example = new PortalFolder();
		example.setOwner(currentUserId());
		example.setName(name);
		example.setDeleted(Boolean.FALSE);
		if (parentFolderId == null) {
			example.setNullAttributes("parentFolderId");
		} else {
			example.setParentFolderId(parentFolderId);
		}
		return getFolderDao().findFirstMatching(example, connection);
	}

	/**
	 * Creates a folder of the user inside the given folder, or inside the root folder.
	 *
	 * @return the id of the new folder
	 */
	@NotNull
	public Long createFolder(String name, Long parentFolderId, Integer labelTypeId) throws ServiceException, SQLException {
		if (!StringUtil.hasText(name)) {
			throw new ServiceException("Cannot create folder. No name given.");
		}
		PortalFolder parent = parentFolderId != null ? folderService.getFolder(parentFolderId) : getRootFolder(currentUserId());
		Date now = new Date();
		PortalFolder folder = new PortalFolder();
		folder.setName(name);
		folder.setOrgId(currentOrgId());
		folder.setOwner(currentUserId());
		folder.setParentFolderId(parent.getId());
		folder.setCreatedBy(currentUserId());
		folder.setDateCreated(now);
		folder.setModifiedBy(currentUserId());
		folder.setDateChanged(now);
		folder.setDeleted(Boolean.FALSE);
		folder.setSortTypeId(PortalFolderService.DEFAULT_SORT_TYPE_ID);
		folder.setLabelTypeId(ObjectUtils.defaultIfNull(labelTypeId, PortalFolderService.NO_LABEL_TYPE_ID));
		try {
			getFolderDao().insert(folder, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot create folder '" + name + "': " + e.getMessage(), e);
		}
		Logger.logInfo("Created portal folder " + folder + " for user '" + currentUserId() + "'.");
		return folder.getId();
	}

	/**
	 * Renames and labels a folder; a note with text is added to the folder's notes.
	 */
	public void updateFolder(@NotNull Long folderId, String name, Integer labelTypeId, String note) throws ServiceException, SQLException {
		PortalFolder folder = folderService.getFolder(folderId);
		PortalFolder values = new PortalFolder();
		if (StringUtil.hasText(name)) {
			values.setName(name);
		}
		values.setLabelTypeId(labelTypeId);
		saveFolderChange(folder, values);
		if (StringUtil.hasText(note)) {
			createFolderNote(folderId, note);
		}
	}

	/**
	 * Moves a folder into another folder of the user and/or gives it a label. A folder cannot move
	 * into itself or one of its sub-folders, and the root folder cannot move.
	 */
	public void moveFolder(@NotNull Long folderId, Long newParentFolderId, Integer labelTypeId) throws ServiceException, SQLException {
		PortalFolder folder = folderService.getFolder(folderId);
		PortalFolder values = new PortalFolder();
		if (newParentFolderId != null) {
			if (folder.getParentFolderId() == null) {
				throw new ServiceException("Cannot move the root folder '" + folderId + "'.");
			}
			PortalFolder newParent = folderService.getFolder(newParentFolderId);
			if (newParent.getId().equals(folderId) || containsFolder(folderService.getDescendantFolders(folderId), newParent.getId())) {
				throw new ServiceException("Cannot move folder '" + folderId + "' into itself or one of its sub-folders.");
			}
			values.setParentFolderId(newParent.getId());
		}
		values.setLabelTypeId(labelTypeId);
		saveFolderChange(folder, values);
	}

	private static boolean containsFolder(@NotNull List<PortalFolder> folders, @NotNull Long folderId) {
		for (PortalFolder folder : folders) {
			if (folderId.equals(folder.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The folder as stored now: PortalFolderService.getFolder checks the owner but keeps the folders
	 * it loaded for the thread, so changes made since are not in its copy.
	 */
	@NotNull
	private PortalFolder loadCurrentFolder(@NotNull Long folderId) throws ServiceException, SQLException {
		PortalFolder folder = getFolderDao().findById(folderService.getFolder(folderId).getId(), connection);
		if (folder == null) {
			throw new ServiceException("Folder '" + folderId + "' not found.");
		}
		return folder;
	}

	private void saveFolderChange(@NotNull PortalFolder folder, @NotNull PortalFolder values) throws ServiceException, SQLException {
		values.setModifiedBy(currentUserId());
		values.setDateChanged(new Date());
		PortalFolder filter = new PortalFolder();
		filter.setId(folder.getId());
		try {
			getFolderDao().updateMatching(values, filter, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update folder '" + folder.getId() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes a folder of the user with its sub-folders, documents, notes and shares. The root
	 * folder stays.
	 */
	public void deleteFolder(@NotNull Long folderId) throws ServiceException, SQLException {
		PortalFolder folder = folderService.getFolder(folderId);
		if (folder.getParentFolderId() == null) {
			throw new ServiceException("Cannot delete the root folder '" + folderId + "'.");
		}
		folderService.deleteFolder(folderId, currentOrgId());
	}

	/**
	 * The attributes of a folder by lower-case name, with its id and the number of its notes.
	 */
	@NotNull
	public Map<String, Object> getFolderMap(@NotNull PortalFolder folder) {
		Map<String, Object> map = BaseDao.toMap(folder);
		map.put("id", folder.getId());
		map.put("notecount", folder.getNoteCount());
		return map;
	}

	/**
	 * A folder of the user with its content: the sub-folders, documents and notes, or with
	 * contentInfoOnly just their numbers. Previews of the documents are not made here.
	 */
	@NotNull
	public Map<String, Object> getFolderInfoMap(@NotNull Long folderId, Boolean contentInfoOnly, Boolean includePreview) throws ServiceException, SQLException {
		PortalFolder folder = loadCurrentFolder(folderId);
		List<PortalFolder> subFolders = listFolders(folderId, Boolean.FALSE);
		List<PortalDocument> documents = documentService.listPortalDocumentsInFolder(folderId, Boolean.FALSE);
		List<PortalNote> notes = getNoteDao().findNotesInFolder(folderId, connection);
		folder.setNotes(notes);
		Map<String, Object> map = getFolderMap(folder);
		if (ObjectUtils.isTrue(contentInfoOnly)) {
			map.put("foldercount", subFolders.size());
			map.put("documentcount", documents.size());
			return map;
		}
		List<Map<String, Object>> folderMaps = new ArrayList<>();
		for (PortalFolder subFolder : subFolders) {
			folderMaps.add(getFolderMap(subFolder));
		}
		List<Map<String, Object>> documentMaps = new ArrayList<>();
		for (PortalDocument document : documents) {
			documentMaps.add(toDocumentMap(document));
		}
		map.put("folders", folderMaps);
		map.put("documents", documentMaps);
		map.put("notes", toNoteMaps(notes));
		return map;
	}

	/**
	 * The tree of the user's folders below the given folder (the root folder when null), each node
	 * with the folder's attributes, or only its id, and its "children".
	 */
	@NotNull
	public Map<String, Object> getFolderTreeMap(Long folderId, Boolean returnIdOnly) throws ServiceException, SQLException {
		PortalFolder top = folderId != null ? loadCurrentFolder(folderId) : getRootFolder(currentUserId());
		List<PortalFolder> folders = new ArrayList<>();
		PortalFolder treeRoot = BaseDao.copyAttributes(top, new PortalFolder());
		treeRoot.setId(top.getId());
		treeRoot.setParentFolderId(null);
		folders.add(treeRoot);
		folders.addAll(folderService.getDescendantFolders(top.getId()));
		return new PortalFolderTree(folders).buildTree(folder -> {
			if (ObjectUtils.isTrue(returnIdOnly)) {
				Map<String, Object> node = new java.util.LinkedHashMap<>();
				node.put("id", folder.getId());
				return node;
			}
			return getFolderMap(folder);
		});
	}

	/**
	 * A zip archive of a folder of the user with its documents and sub-folders, written when it is
	 * sent.
	 */
	@NotNull
	public StreamedFile getFolderArchive(@NotNull Long folderId) throws ServiceException, SQLException {
		return zipExporter.createZipDownload(loadCurrentFolder(folderId), true);
	}

	// ---------------------------------------------------------------- documents

	/**
	 * Stores an uploaded file as a document in a folder of the user: in the configured document
	 * store, or in the database when there is none.
	 *
	 * @return the id of the new document
	 */
	@NotNull
	public Long createDocument(@NotNull HttpContent content, @NotNull Long folderId) throws ServiceException, SQLException, RestException {
		PortalFolder folder = folderService.getFolder(folderId);
		boolean external = DocumentStorageService.isStoreAvailable();
		Date now = new Date();
		PortalDocument document = new PortalDocument();
		document.setOrgId(currentOrgId());
		document.setName(ObjectUtils.defaultIfNull(content.getFileName(), "document"));
		document.setPortalFolderId(folder.getId());
		document.setCreatedBy(currentUserId());
		document.setDateCreated(now);
		document.setModifiedBy(currentUserId());
		document.setDateChanged(now);
		document.setDeleted(Boolean.FALSE);
		document.setContentLength(content.getLength());
		document.setLabelTypeId(PortalFolderService.NO_LABEL_TYPE_ID);
		if (external) {
			document.setDocStorageTypeId(Long.valueOf(DocumentStorageService.getInstance().getStorageMode()));
		} else {
			document.setDocStorageTypeId(DATABASE_STORAGE_TYPE_ID);
			document.setDocument(content.getBytes());
		}
		try {
			getDocumentDao().insert(document, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store document '" + document.getName() + "': " + e.getMessage(), e);
		}
		if (external) {
			DocumentStorageService.getInstance().storeDocument(content, document);
		}
		return document.getId();
	}

	/**
	 * Stores several uploaded files as documents in a folder of the user.
	 *
	 * @return the ids of the new documents, in upload order
	 */
	@NotNull
	public List<Long> createDocuments(@NotNull List<HttpContent> contents, @NotNull Long folderId) throws ServiceException, SQLException, RestException {
		List<Long> ids = new ArrayList<>();
		for (HttpContent content : contents) {
			ids.add(createDocument(content, folderId));
		}
		return ids;
	}

	/**
	 * Renames a document of the user, gives it a label, adds a note and, when an upload is given,
	 * replaces its content by the upload. Null values leave the attribute as it is.
	 */
	public void updateDocument(@NotNull Long documentId, String name, Integer labelTypeId, String note, HttpContent content) throws ServiceException, SQLException, RestException {
		PortalDocument document = getDocument(documentId);
		PortalDocument values = new PortalDocument();
		values.setName(name);
		values.setLabelTypeId(labelTypeId);
		values.setModifiedBy(currentUserId());
		values.setDateChanged(new Date());
		if (content != null) {
			values.setContentLength(content.getLength());
			if (DATABASE_STORAGE_TYPE_ID.equals(document.getDocStorageTypeId())) {
				values.setDocument(content.getBytes());
			}
		}
		PortalDocument filter = new PortalDocument();
		filter.setId(document.getId());
		try {
			getDocumentDao().updateMatching(values, filter, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update document '" + documentId + "': " + e.getMessage(), e);
		}
		if (content != null && !DATABASE_STORAGE_TYPE_ID.equals(document.getDocStorageTypeId())) {
			DocumentStorageService.getInstance().storeDocument(content, document);
		}
		if (StringUtil.hasText(note)) {
			createDocumentNote(document.getId(), note);
		}
	}

	/**
	 * A document the user can reach through one of the user's folders.
	 */
	@NotNull
	private PortalDocument getDocument(@NotNull Long documentId) throws ServiceException, SQLException {
		PortalDocument document = documentService.loadPortalDocument(documentId);
		folderService.getFolder(document.getPortalFolderId());
		return document;
	}

	/**
	 * The content of a document of the user, for download.
	 */
	@NotNull
	public HttpContent downloadDocument(@NotNull Long documentId) throws ServiceException, SQLException, RestException {
		PortalDocument document = getDocument(documentId);
		if (DATABASE_STORAGE_TYPE_ID.equals(document.getDocStorageTypeId())) {
			return new HttpContent(ObjectUtils.defaultIfNull(document.getDocument(), new byte[0]), document.getName());
		}
		try {
			return DocumentStorageService.getInstance().getDocumentContent(document);
		} catch (java.io.IOException e) {
			throw new ServiceException("Cannot read document '" + documentId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Moves a document into another folder of the user and/or gives it a label.
	 */
	public void moveDocument(@NotNull Long documentId, Long folderId, Integer labelTypeId) throws ServiceException, SQLException {
		PortalDocument document = getDocument(documentId);
		PortalDocument values = new PortalDocument();
		if (folderId != null) {
			values.setPortalFolderId(folderService.getFolder(folderId).getId());
		}
		values.setLabelTypeId(labelTypeId);
		values.setModifiedBy(currentUserId());
		values.setDateChanged(new Date());
		PortalDocument filter = new PortalDocument();
		filter.setId(document.getId());
		try {
			getDocumentDao().updateMatching(values, filter, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update document '" + documentId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes a document of the user with its notes, metadata and shares.
	 */
	public void deleteDocument(@NotNull Long documentId) throws ServiceException, SQLException {
		PortalDocument document = getDocument(documentId);
		documentService.deletePortalDocument(document.getId(), document.getOrgId());
	}

	/**
	 * A document of the user: its attributes, without the content, and its notes; with
	 * contentInfoOnly the number of notes only. Previews are not made here.
	 */
	@NotNull
	public Map<String, Object> getDocumentInfoMap(@NotNull Long documentId, boolean contentInfoOnly, boolean includePreview) throws ServiceException, SQLException {
		PortalDocument document = getDocument(documentId);
		List<PortalNote> notes = getNoteDao().findNotesOnDocument(documentId, connection);
		document.setNotes(notes);
		Map<String, Object> map = toDocumentMap(document);
		if (!contentInfoOnly) {
			map.put("notes", toNoteMaps(notes));
		}
		return map;
	}

	/**
	 * The attributes of a document without its content.
	 */
	@NotNull
	private Map<String, Object> toDocumentMap(@NotNull PortalDocument document) {
		byte[] content = document.getDocument();
		document.setDocument(null);
		Map<String, Object> map = BaseDao.toMap(document);
		document.setDocument(content);
		map.put("id", document.getId());
		map.put("notecount", document.getNoteCount());
		return map;
	}

	// ---------------------------------------------------------------- notes

	/**
	 * Adds a note to a folder of the user.
	 *
	 * @return the id of the note
	 */
	@NotNull
	public Long createFolderNote(@NotNull Long folderId, String text) throws ServiceException, SQLException {
		PortalNote note = new PortalNote();
		note.setPortalFolderId(folderService.getFolder(folderId).getId());
		return insertNote(note, text);
	}

	/**
	 * Adds a note to a document of the user.
	 *
	 * @return the id of the note
	 */
	@NotNull
	public Long createDocumentNote(@NotNull Long documentId, String text) throws ServiceException, SQLException {
		PortalNote note = new PortalNote();
		note.setPortalDocumentId(getDocument(documentId).getId());
		return insertNote(note, text);
	}

	@NotNull
	private Long insertNote(@NotNull PortalNote note, String text) throws ServiceException, SQLException {
		if (!StringUtil.hasText(text)) {
			throw new ServiceException("Cannot create note. No text given.");
		}
		note.setNoteContent(text.getBytes(StandardCharsets.UTF_8));
		try {
			getNoteDao().insert(note, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store note: " + e.getMessage(), e);
		}
		return note.getId();
	}

	/**
	 * A note of one of the user's folders or documents.
	 */
	@NotNull
	private PortalNote getNote(@NotNull Long noteId) throws ServiceException, SQLException {
		PortalNote note = getNoteDao().findNote(noteId, connection);
		if (note == null) {
			throw new ServiceException("Note '" + noteId + "' not found.");
		}
		if (note.getPortalDocumentId() != null) {
			getDocument(note.getPortalDocumentId());
		} else {
			folderService.getFolder(note.getPortalFolderId());
		}
		return note;
	}

	/**
	 * Replaces the text of a note.
	 */
	public void updateNote(@NotNull Long noteId, String text) throws ServiceException, SQLException {
		if (!StringUtil.hasText(text)) {
			throw new ServiceException("Cannot update note '" + noteId + "'. No text given.");
		}
		PortalNote values = new PortalNote();
		values.setNoteContent(text.getBytes(StandardCharsets.UTF_8));
		PortalNote filter = new PortalNote();
		filter.setId(getNote(noteId).getId());
		try {
			getNoteDao().updateMatching(values, filter, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update note '" + noteId + "': " + e.getMessage(), e);
		}
	}

	public void deleteNote(@NotNull Long noteId) throws ServiceException, SQLException {
		getNoteDao().deleteNote(getNote(noteId).getId(), connection);
	}

	@NotNull
	private static List<Map<String, Object>> toNoteMaps(@NotNull List<PortalNote> notes) {
		List<Map<String, Object>> maps = new ArrayList<>();
		for (PortalNote note : notes) {
			Map<String, Object> map = BaseDao.toMap(note);
			map.put("id", note.getId());
			map.put("notecontent", note.getNoteContent() == null ? "" : new String(note.getNoteContent(), StandardCharsets.UTF_8));
			maps.add(map);
		}
		return maps;
	}

	// ---------------------------------------------------------------- shared access

	/**
	 * The shares addressed to the user (directly or through a group) that the user has not
	 * denied, in the session's org.
	 */
	@NotNull
	public List<SharedAccess> listSharedAccessForUser(@NotNull Long userId) throws ServiceException, SQLException, RestException {
		return sharedAccessManager.getAccessibleSharedAccesses(userId, currentOrgId());
	}

	/**
	 * The shares addressed to the user that the user has neither accepted nor denied yet.
	 */
	@NotNull
	public List<SharedAccess> listPendingSharedAccess(@NotNull Long userId) throws ServiceException, SQLException, RestException {
		List<SharedAccess> pending = new ArrayList<>();
		for (SharedAccess sharedAccess : listSharedAccessForUser(userId)) {
			if (sharedAccessManager.getSharingStatus(sharedAccess, userId) == SharingStatus.PENDING) {
				pending.add(sharedAccess);
			}
		}
		return pending;
	}

	/**
	 * A share addressed to the session user.
	 */
	@NotNull
	private SharedAccess getSharedAccessForUser(@NotNull Long sharedAccessId) throws ServiceException, SQLException, RestException {
		for (SharedAccess sharedAccess : listSharedAccessForUser(currentUserId())) {
			if (sharedAccessId.equals(sharedAccess.getId())) {
				return sharedAccess;
			}
		}
		throw new ServiceException("No shared access '" + sharedAccessId + "' for user '" + currentUserId() + "'.");
	}

	/**
	 * The session user accepts a share addressed to the user. Accepting is final.
	 */
	public void acceptSharedAccess(@NotNull Long sharedAccessId) throws ServiceException, SQLException, RestException {
		sharedAccessManager.acceptSharedAccess(getSharedAccessForUser(sharedAccessId).getId(), currentUserId());
	}

	/**
	 * The session user declines a share addressed to the user. Declining is final.
	 */
	public void declineSharedAccess(@NotNull Long sharedAccessId) throws ServiceException, SQLException, RestException {
		sharedAccessManager.denySharedAccess(getSharedAccessForUser(sharedAccessId).getId(), currentUserId());
	}

	/**
	 * The share behind an external link, found by the link's secret in the session's org.
	 */
	@NotNull
	public SharedAccess findSharedAccess(@NotNull String linkSecret) throws ServiceException, SQLException, RestException {
		SharedAccess sharedAccess = sharedAccessManager.getSharedAccessBySecret(linkSecret, currentOrgId());
		if (sharedAccess == null) {
			throw new ServiceException("No shared access for the given link.");
		}
		return sharedAccess;
	}

	/**
	 * The owner of a share withdraws it.
	 */
	public void deleteSharedAccess(@NotNull Long sharedAccessId) throws ServiceException, SQLException {
		sharedAccessManager.deleteSharedAccess(sharedAccessId, currentOrgId());
	}

	/**
	 * The attributes of a share by lower-case name, without its password hash, with its id and its
	 * status for the session user ("status": creator, pending, accepted or denied).
	 */
	@NotNull
	public Map<String, Object> getSharedAccessMap(@NotNull SharedAccess sharedAccess) {
		Map<String, Object> map = BaseDao.toMap(sharedAccess);
		map.remove("passwordhash");
		map.put("id", sharedAccess.getId());
		map.put("status", sharedAccessManager.getSharingStatus(sharedAccess, currentUserId()).name().toLowerCase());
		return map;
	}
}
