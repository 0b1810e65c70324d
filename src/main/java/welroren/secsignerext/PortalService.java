package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatFlags;
import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignid.service.portal.PortalAccessService;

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

	@Injected
	private ChatMessageService chatMessageService;

	@Injected
	private PortalAccessService portalAccessService;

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
	 * The information of a document of the user as the document information service gives it
	 * (file type; for a PDF its pages, signatures and form fields) with a preview of the given page
	 * at the given scale. A portal document carries no separate signature.
	 */
	@NotNull
	public Map<String, Object> getDocumentStatistics(@NotNull Long documentId, Integer pageNo, Float scaleFactor) throws ServiceException, SQLException, RestException {
		final HttpContent content = downloadDocument(documentId);
		final BaseDocument document = new BaseDocument() {
			@Override
			public Long getId() {
				return documentId;
			}

			@Override
			public String getDocumentName() {
				return content.getFileName();
			}

			@Override
			public byte[] getDocumentBytes() {
				return content.getBytes();
			}

			@Override
			public String getSignatureName() {
				return null;
			}

			@Override
			public byte[] getSignatureBytes() {
				return null;
			}

			@Override
			public String getDocStoredFileName() {
				return null;
			}

			@Override
			public Long getFormId() {
				return null;
			}
		};
		return ServiceLocator.getInstance().getService(DocumentInfoService.class).getDocumentInfo(document, pageNo, scaleFactor);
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

	// ---------------------------------------------------------------- messages

	/**
	 * A message the session user sent or received, with its attachments. A message of other users
	 * is refused.
	 */
	@NotNull
	public Message getMessage(@NotNull Long messageId) throws ServiceException, SQLException {
		if (!chatMessageService.isMessageVisibleTo(messageId, currentUserId())) {
			throw new ServiceException("Message " + messageId + " is not a message of the user.");
		}
		return chatMessageService.loadMessage(messageId, true);
	}

	/**
	 * The messages the session user sent or received; includeDetails also creates the previews of
	 * their attachments.
	 */
	@NotNull
	public List<Message> listMessages(boolean includeDetails) throws ServiceException, SQLException {
		return chatMessageService.loadUserMessages(includeDetails);
	}

	/** A message as the client gets it, seen by the session user. */
	@NotNull
	public Map<String, Object> getMessageMap(@NotNull Message message) {
		return BaseTransferObject.toMap(PortalMessageTo.fromMessage(message, currentUserId()));
	}

	/**
	 * Posts a message of the session user to a chat the user is member of: every member receives
	 * it, and the uploaded files are stored as its attachments. The message keeps no forward
	 * reference (its forward column holds the key id of an encrypted message); forwarding an
	 * existing message is forwardMessage's work.
	 *
	 * @return the id of the new message
	 */
	@NotNull
	public Long createMessage(@NotNull Long chatId, String subject, @NotNull String content, MessageEncryptionTo encryption,
			List<HttpContent> attachments, Long inReplyToId, Long forwardId) throws ServiceException, SQLException, RestException {
		if (!chatMessageService.isUserInChat(chatId, currentUserId())) {
			throw new ServiceException("The user is not a member of chat " + chatId + ".");
		}
		List<ChatMember> members = DaoFactory.getDao(ChatMemberRepository.class).findByChatId(chatId, connection);
		List<Attachment> files = new ArrayList<>();
		if (attachments != null) {
			for (HttpContent content2 : attachments) {
				files.add(new Attachment(content2.getBytes(), content2.getFileName()));
			}
		}
		Long messageId = DaoFactory.getDao(MessageDao.class).createMessage(chatId, members, subject, content, files,
				encryption, currentUserId(), null, null, inReplyToId, currentOrgId(), connection);
		for (Attachment file : files) {
			storeMessageAttachment(file, messageId);
		}
		return messageId;
	}

	/** Stores an attachment of a message as a portal document of that message. */
	private void storeMessageAttachment(@NotNull HttpContent content, @NotNull Long messageId) throws ServiceException, SQLException, RestException {
		boolean external = DocumentStorageService.isStoreAvailable();
		Date now = new Date();
		PortalDocument document = new PortalDocument();
		document.setOrgId(currentOrgId());
		document.setName(ObjectUtils.defaultIfNull(content.getFileName(), "document"));
		document.setMessageId(messageId);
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
			throw new ServiceException("Cannot store attachment '" + document.getName() + "': " + e.getMessage(), e);
		}
		if (external) {
			DocumentStorageService.getInstance().storeDocument(content, document);
		}
	}

	// ---------------------------------------------------------------- chats

	/** Refuses a chat the session user is not a member of. */
	private void requireChatMember(@NotNull Long chatId) throws ServiceException {
		if (!chatMessageService.isUserInChat(chatId, currentUserId())) {
			throw new ServiceException("The user is not a member of chat " + chatId + ".");
		}
	}

	/** A chat of the session user with its members and all its messages. */
	@NotNull
	public Chat getChatWithMessages(@NotNull Long chatId, boolean includePreview) throws ServiceException, SQLException {
		requireChatMember(chatId);
		return chatMessageService.loadChatById(chatId, true, true, includePreview);
	}

	/**
	 * A chat of the session user; initialize also loads its members and its latest message.
	 */
	@NotNull
	public Chat getChat(@NotNull Long chatId, boolean initialize, boolean includePreview) throws ServiceException, SQLException {
		requireChatMember(chatId);
		return chatMessageService.loadChatById(chatId, initialize, false, includePreview);
	}

	/** The chats the session user is a member of, each with its members and latest message. */
	@NotNull
	public List<Chat> listChats() throws ServiceException, SQLException {
		ChatMember pattern = new ChatMember();
		pattern.setUserIdId(currentUserId());
		List<Chat> chats = new ArrayList<>();
		for (ChatMember membership : DaoFactory.getDao(ChatMemberRepository.class).findMatching(pattern, connection)) {
			chats.add(chatMessageService.loadChatById(membership.getChatId(), true, false, false));
		}
		return chats;
	}

	/**
	 * A chat as the client gets it: its attributes by lower-case name, its id, the flags the
	 * session user set on it and, when loaded, its members and messages.
	 */
	@NotNull
	public Map<String, Object> getChatMap(@NotNull Chat chat) throws SQLException {
		Map<String, Object> map = BaseDao.toMap(chat);
		map.put("id", chat.getId());
		map.put("datechanged", chat.getDateChanged());
		ChatFlags flags = findChatFlags(chat.getId());
		map.put("pinned", flags != null && Boolean.TRUE.equals(flags.getPinned()));
		map.put("labeltypeid", flags == null ? PortalFolderService.NO_LABEL_TYPE_ID : flags.getLabelTypeId());
		if (chat.getMembers() != null) {
			List<Long> userIds = new ArrayList<>();
			List<Long> chatbotIds = new ArrayList<>();
			for (ChatMember member : chat.getMembers()) {
				if (member.getUserIdId() != null) {
					userIds.add(member.getUserIdId());
				}
				if (member.getChatbotId() != null) {
					chatbotIds.add(member.getChatbotId());
				}
			}
			map.put("userids", userIds);
			map.put("chatbotids", chatbotIds);
		}
		if (chat.getMessages() != null) {
			Map<String, Object> messages = new LinkedHashMap<>();
			for (Message message : chat.getMessages()) {
				messages.put(message.getId().toString(), getMessageMap(message));
			}
			map.put("messages", messages);
		}
		return map;
	}

	private ChatFlags findChatFlags(@NotNull Long chatId) throws SQLException {
		ChatFlags pattern = new ChatFlags();
		pattern.setChatId(chatId);
		pattern.setUserIdId(currentUserId());
		return DaoFactory.getDao(ChatFlagsRepository.class).findFirstMatching(pattern, connection);
	}

	/** The flags of the session user on the chat, new ones (unpinned, no label) when none are stored. */
	@NotNull
	private ChatFlags loadOrCreateChatFlags(@NotNull Long chatId) throws SQLException {
		ChatFlags flags = findChatFlags(chatId);
		if (flags == null) {
			flags = new ChatFlags();
			flags.setChatId(chatId);
			flags.setUserIdId(currentUserId());
			flags.setPinned(Boolean.FALSE);
			flags.setPinnedIndex(Integer.valueOf(0));
			flags.setLabelTypeId(PortalFolderService.NO_LABEL_TYPE_ID);
		}
		return flags;
	}

	private void saveChatFlags(@NotNull ChatFlags flags) throws ServiceException, SQLException {
		try {
			DaoFactory.getDao(ChatFlagsRepository.class).save(flags, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store the flags of chat " + flags.getChatId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Pins a chat for the session user, or unpins it. A newly pinned chat goes after the chats
	 * already pinned.
	 */
	public void pinChat(@NotNull Long chatId, Boolean pinned) throws ServiceException, SQLException {
		requireChatMember(chatId);
		ChatFlags flags = loadOrCreateChatFlags(chatId);
		boolean pin = Boolean.TRUE.equals(pinned);
		if (pin && !Boolean.TRUE.equals(flags.getPinned())) {
			ChatFlags pinnedPattern = new ChatFlags();
			pinnedPattern.setUserIdId(currentUserId());
			pinnedPattern.setPinned(Boolean.TRUE);
			flags.setPinnedIndex(Integer.valueOf((int) DaoFactory.getDao(ChatFlagsRepository.class).countMatching(pinnedPattern, connection)));
		} else if (!pin) {
			flags.setPinnedIndex(Integer.valueOf(0));
		}
		flags.setPinned(Boolean.valueOf(pin));
		saveChatFlags(flags);
	}

	/** Gives a chat a label for the session user. */
	public void labelChat(@NotNull Long chatId, Integer labelTypeId) throws ServiceException, SQLException {
		requireChatMember(chatId);
		ChatFlags flags = loadOrCreateChatFlags(chatId);
		flags.setLabelTypeId(ObjectUtils.defaultIfNull(labelTypeId, PortalFolderService.NO_LABEL_TYPE_ID));
		saveChatFlags(flags);
	}

	/** Renames a chat of the session user; a null description leaves the description as it is. */
	public void renameChat(@NotNull Long chatId, @NotNull String name, String description) throws ServiceException, SQLException {
		requireChatMember(chatId);
		Chat values = new Chat();
		values.setName(name);
		if (description != null) {
			values.setDescription(description);
		}
		values.setDateChanged(new Date());
		Chat filter = new Chat();
		filter.setId(chatId);
		try {
			DaoFactory.getDao(ChatRepository.class).updateMatching(values, filter, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot rename chat " + chatId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a chat of the session user with the given members (by user id, by SecSign ID name
	 * and chatbots); the session user is always a member.
	 *
	 * @return the id of the new chat
	 */
	@NotNull
	public Long createChat(@NotNull String name, String description, List<String> secsignIds, List<Long> userIds,
			List<Long> chatbotIds) throws ServiceException, SQLException {
		Date now = new Date();
		Chat chat = new Chat();
		chat.setOrgId(currentOrgId());
		chat.setName(name);
		chat.setDescription(description);
		chat.setRefId(currentUserId());
		chat.setCreatedDate(now);
		chat.setDateChanged(now);
		try {
			DaoFactory.getDao(ChatRepository.class).insert(chat, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot create chat '" + name + "': " + e.getMessage(), e);
		}
		List<Long> members = new ArrayList<>();
		members.add(currentUserId());
		if (userIds != null) {
			members.addAll(userIds);
		}
		if (secsignIds != null) {
			PasswordService secSignIds = DaoFactory.getDao(PasswordService.class);
			for (String secSignIdName : secsignIds) {
				members.add(secSignIds.findByUsernameOrPriorityCode(secSignIdName, currentOrgId(), true, connection).getUserIdId());
			}
		}
		insertChatMembers(chat.getId(), members, chatbotIds);
		return chat.getId();
	}

	/** Adds users and chatbots to a chat of the session user; present members are skipped. */
	public void addChatMembers(@NotNull Long chatId, List<Long> userIds, List<Long> chatbotIds) throws ServiceException, SQLException {
		requireChatMember(chatId);
		insertChatMembers(chatId, userIds, chatbotIds);
	}

	private void insertChatMembers(@NotNull Long chatId, List<Long> userIds, List<Long> chatbotIds) throws ServiceException, SQLException {
		ChatMemberRepository memberDao = DaoFactory.getDao(ChatMemberRepository.class);
		List<ChatMember> toAdd = new ArrayList<>();
		if (userIds != null) {
			for (Long userId : userIds) {
				if (userId != null && !memberDao.isMember(chatId, userId, connection)) {
					ChatMember member = new ChatMember();
					member.setChatId(chatId);
					member.setUserIdId(userId);
					toAdd.add(member);
				}
			}
		}
		if (chatbotIds != null) {
			for (Long chatbotId : chatbotIds) {
				ChatMember pattern = new ChatMember();
				pattern.setChatId(chatId);
				pattern.setChatbotId(chatbotId);
				if (chatbotId != null && memberDao.countMatching(pattern, connection) == 0L) {
					toAdd.add(pattern);
				}
			}
		}
		for (ChatMember member : toAdd) {
			try {
				memberDao.insert(member, connection);
			} catch (DatabaseException e) {
				throw new ServiceException("Cannot add member to chat " + chatId + ": " + e.getMessage(), e);
			}
		}
	}

	/** Removes users from a chat of the session user. */
	public void removeChatMembers(@NotNull Long chatId, List<Long> userIds) throws ServiceException, SQLException {
		requireChatMember(chatId);
		if (userIds == null) {
			return;
		}
		ChatMemberRepository memberDao = DaoFactory.getDao(ChatMemberRepository.class);
		for (Long userId : userIds) {
			ChatMember pattern = new ChatMember();
			pattern.setChatId(chatId);
			pattern.setUserIdId(userId);
			memberDao.deleteMatching(pattern, connection);
		}
	}

	/**
	 * Forwards a message the session user can see from a chat of the user to other chats of the
	 * user: each target chat gets a copy of its subject, body and attachments, sent by the session
	 * user. withQuote keeps the encrypted payload of the original.
	 */
	public void forwardMessage(@NotNull Long chatId, @NotNull Long messageId, List<Long> targetChatIds, boolean withQuote)
			throws ServiceException, SQLException, RestException {
		requireChatMember(chatId);
		Message original = getMessage(messageId);
		if (targetChatIds == null) {
			return;
		}
		String body = original.getMessageBody() == null ? "" : new String(original.getMessageBody(), StandardCharsets.UTF_8);
		List<HttpContent> files = new ArrayList<>();
		if (original.getAttachments() != null) {
			for (PortalDocument attachment : original.getAttachments()) {
				files.add(attachmentContent(attachment));
			}
		}
		for (Long targetChatId : targetChatIds) {
			createMessage(targetChatId, original.getSubject(), body,
					withQuote ? MessageEncryptionTo.fromMessage(original) : null, files, null, messageId);
		}
	}

	/** The content of a message attachment, from the database row or the document store. */
	@NotNull
	private static HttpContent attachmentContent(@NotNull PortalDocument attachment) throws ServiceException, RestException {
		if (DATABASE_STORAGE_TYPE_ID.equals(attachment.getDocStorageTypeId())) {
			return new HttpContent(ObjectUtils.defaultIfNull(attachment.getDocument(), new byte[0]), attachment.getName());
		}
		try {
			return DocumentStorageService.getInstance().getDocumentContent(attachment);
		} catch (java.io.IOException e) {
			throw new ServiceException("Cannot read attachment '" + attachment.getId() + "': " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- sharing

	/** Shares a folder or document of the session user with a user, named by the SecSign ID. */
	@NotNull
	public SharedAccess shareWithUser(@NotNull String secSignIdName, @NotNull SharedItem item) throws ServiceException, SQLException, RestException {
		SharedAccess access = newSharedAccess(item);
		access.setUserId(DaoFactory.getDao(PasswordService.class)
				.findByUsernameOrPriorityCode(secSignIdName, currentOrgId(), true, connection).getUserIdId());
		return insertSharedAccess(access);
	}

	/** Shares a folder or document of the session user with a user group of the org, named by its name. */
	@NotNull
	public SharedAccess shareWithUserGroup(@NotNull String groupName, @NotNull SharedItem item) throws ServiceException, SQLException, RestException {
		SharedAccess access = newSharedAccess(item);
		for (GenericUserGroup group : DaoFactory.getDao(GenericUserGroupDao.class).findByOrgId(currentOrgId(), connection)) {
			if (groupName.equals(group.getName())) {
				access.setGenericUserGroupId(group.getId());
				return insertSharedAccess(access);
			}
		}
		throw new ServiceException("Cannot share. There is no user group '" + groupName + "'.");
	}

	/** Shares a folder or document of the session user by a link with a new random secret. */
	@NotNull
	public SharedAccess createSharedAccessLink(@NotNull SharedItem item) throws ServiceException, SQLException, RestException {
		SharedAccess access = newSharedAccess(item);
		String secret = Base64Util.encodeUrlSafe(RequestContext.getSecureRandom().randomBytes(24));
		access.setSecret(secret);
		access.setLink(secret);
		return insertSharedAccess(access);
	}

	/**
	 * A new share of the item's folder or document, which must be the session user's, with the
	 * item's settings; a share with a password is password protected (access type 5).
	 */
	@NotNull
	private SharedAccess newSharedAccess(@NotNull SharedItem item) throws ServiceException, SQLException {
		SharedAccess access = new SharedAccess();
		access.setOrgId(currentOrgId());
		access.setCreatedBy(currentUserId());
		if (item.getFolderId() != null) {
			access.setPortalFolderId(folderService.getFolder(item.getFolderId()).getId());
		} else if (item.getDocumentId() != null) {
			access.setPortalDocumentId(getDocument(item.getDocumentId()).getId());
		} else {
			throw new ServiceException("Cannot share. Neither a folder nor a document is given.");
		}
		applyAccessInfo(access, item.getAccessInfo());
		access.setAccessTypeId(Integer.valueOf(access.getPasswordHash() == null ? 1 : 5));
		return access;
	}

	/** Copies the posted settings that are given into the share. */
	private void applyAccessInfo(@NotNull SharedAccess access, SharedAccessInfo info) {
		if (info == null) {
			return;
		}
		AccessRights rights = info.getRights();
		if (rights != null) {
			access.setCanRead(rights.getCanRead());
			access.setCanWrite(rights.getCanWrite());
			access.setCanDelete(rights.getCanDelete());
			access.setCanUpload(rights.getCanUpload());
			access.setCanDownload(rights.getCanDownload());
			access.setCanInvite(rights.getCanInvite());
		}
		if (StringUtil.hasText(info.getPassword())) {
			access.setPasswordHash(portalAccessService.hashPassword(info.getPassword()));
		}
		if (info.getEmailAddress() != null) {
			access.setEmailAddress(info.getEmailAddress());
		}
		if (info.getRetentionPeriod() != null) {
			access.setRetentionPeriod(info.getRetentionPeriod());
		}
	}

	@NotNull
	private SharedAccess insertSharedAccess(@NotNull SharedAccess access) throws ServiceException, SQLException {
		try {
			DaoFactory.getDao(SharedAccessDao.class).insert(access, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store shared access: " + e.getMessage(), e);
		}
		return access;
	}

	/** The owner of a share changes its settings; settings not posted stay as they are. */
	public void updateSharedAccess(@NotNull Long sharedAccessId, @NotNull SharedItem item) throws ServiceException, SQLException {
		SharedAccess stored = sharedAccessManager.getSharedAccess(sharedAccessId, currentOrgId());
		if (!SharedAccessManager.isOwner(stored, currentUserId())) {
			throw new SharedAccessDeniedException("Only the owner may change shared access object with ID '" + sharedAccessId + "'.");
		}
		SharedAccess values = new SharedAccess();
		values.setId(stored.getId());
		applyAccessInfo(values, item.getAccessInfo());
		if (values.getPasswordHash() != null) {
			values.setAccessTypeId(Integer.valueOf(5));
		}
		try {
			DaoFactory.getDao(SharedAccessDao.class).update(values, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update shared access '" + sharedAccessId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * A share the session user may see, as the client gets it, with whether it still asks for
	 * authentication.
	 */
	@NotNull
	public Map<String, Object> getSharedAccessInfo(@NotNull Long sharedAccessId) {
		SharedAccess access = portalAccessService.getSharedAccessById(sharedAccessId);
		Map<String, Object> map = getSharedAccessMap(access);
		map.put("requiresauthentication", portalAccessService.requiresAuthentication(access));
		return map;
	}

	/** The share behind an external link, as the client gets it, with whether it asks for authentication. */
	@NotNull
	public Map<String, Object> getSharedAccessInfoByLink(@NotNull String link) throws ServiceException, SQLException, RestException {
		SharedAccess access = findSharedAccess(link);
		Map<String, Object> map = getSharedAccessMap(access);
		map.put("requiresauthentication", portalAccessService.requiresAuthentication(access));
		return map;
	}

	/** Authenticates the session for a password protected share; a wrong password is refused. */
	@NotNull
	public Map<String, Object> getSharedAccessMapForUser(@NotNull Long sharedAccessId, @NotNull String password) {
		return authenticatedSharedAccessMap(portalAccessService.getSharedAccessById(sharedAccessId), password);
	}

	/** Authenticates the session for the password protected share behind a link; a wrong password is refused. */
	@NotNull
	public Map<String, Object> getSharedAccessMapByLink(@NotNull String link, @NotNull String password) throws ServiceException, SQLException, RestException {
		return authenticatedSharedAccessMap(findSharedAccess(link), password);
	}

	@NotNull
	private Map<String, Object> authenticatedSharedAccessMap(@NotNull SharedAccess access, @NotNull String password) {
		if (!portalAccessService.checkPassword(access, password)) {
			throw new InsufficientRightsException("Wrong password for shared access object with ID '" + access.getId() + "'.");
		}
		return getSharedAccessMap(access);
	}
}
