/*
 * Reads, writes, copies and deletes workflow document rows, where each document's data, original
 * content and signature are held either as bytes on the entity or in a file named by a path field.
 * Queries are built as example objects: set fields become match conditions, and a select pattern
 * whose set fields name the columns decides what is loaded. The read helpers prefer a file path
 * over in-memory bytes, so documents loaded without data can still have their bytes read later.
 * The update methods write new bytes to a sibling file and then update the row. Portfolio deletion
 * removes store files and dependent rows before the document rows. The size helpers measure files
 * on disk where paths exist.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocMetadata;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Every query method builds a fresh WorkflDocument whose set fields act as the conditions, and
 * each runs on the Connection handed in by the caller.
 */
public class WorkflDocumentMapper extends BaseDao<welroren.workflow.bo.WorkflDocument>{
	public WorkflDocumentMapper(final RequestContext requestContext, final DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WorkflDocument newEntity() {
		return new WorkflDocument();
	}

	
	/**
	 * With withData the full row is loaded, then documentBytes and signatureBytes are refilled
	 * through the read helpers, which read the file when its path is set. Without withData only
	 * the default columns are selected, and null is returned when no row matches. Content bytes
	 * are filled in neither case.
	 */
	public WorkflDocument findById(final Long id, final boolean withData, final Connection connection)
			throws ServiceException, SQLException {
		if (id == null) {
			throw new ServiceException("Cannot get workflow document. WorkflowDocumentId is null.");
		}
		
		if (withData) {
			// prepareDataRead is called only when the connection is a CachedConnection; other
			// connection types go straight to the query.
			if (connection instanceof CachedConnection) {
				((CachedConnection) connection).prepareDataRead();
			}
			WorkflDocument workflDocument = findById(id, connection);
			try {
				workflDocument.setDocumentBytes(readDocumentBytes(workflDocument));
				workflDocument.setSignatureBytes(readSignatureBytes(workflDocument));
			} catch (ServiceException ex) {
				throw new ServiceException(ex.getErrorCode(), 
						"Could not read the workflow revision document or signature with ID " 
						+ workflDocument.getId() + ": " + ex.getMessage(), ex);
			}
			return workflDocument;
		} else {
			final WorkflDocument query = new WorkflDocument();
			query.setId(id);
			// buildDefaultPattern limits the select to non-data columns, so no document or
			// signature bytes come back.
			query.setSelectPattern(buildDefaultPattern());
			final List<WorkflDocument> list = findMatching(query, connection);
			if (list.isEmpty()) {
				return null;
			}
			// Several rows for one ID are an error (code 115) rather than a choice of the first.
			if (list.size() > 1) {
				throw new ServiceException(115,
						"Found " + list.size() + " instances of WorkflDocument in database for ID '" + id
								+ "'. Must bve exactly 1.");
			}
			return list.get(0);
		}
	}
	
	
	/** The document with the ID, see {@link #findById(Long, boolean, Connection)}. */
	public WorkflDocument findDocument(final Long id, final boolean withData, final Connection connection)
			throws ServiceException, SQLException {
		return findById(id, withData, connection);
	}


	/**
	 * The documents of all portfolios of the organisation by portfolio id, without their document
	 * and signature data.
	 */
	@NotNull
	public Map<Long, List<WorkflDocument>> findDocumentsByOrg(@NotNull final Long orgId, final Connection connection)
			throws SQLException {
		// A null orgId throws NullPointerException here, not ServiceException.
		Objects.requireNonNull(orgId, "Cannot retrieve WorkflDocuments of org. Given orgId must not be null.");
		final WorkflDocument query = new WorkflDocument();
		query.setOrgId(orgId);
		final List<String> selectAttributes = new ArrayList<>(Arrays.asList(query.defAttributes()));
		// Removing both byte attributes from the default attribute list keeps document and
		// signature data out of the select. The same filtering appears in listByPatternId and
		// getAttributesWithoutContent.
		selectAttributes.removeAll(Arrays.asList("documentBytes", "signatureBytes"));
		query.setSelectAttributes(selectAttributes.toArray(new String[0]));
		final Map<Long, List<WorkflDocument>> documents = new HashMap<>();
		for (final WorkflDocument document : findMatching(query, connection)) {
			// Documents are grouped by portfolio ID in row order. A portfolio with no documents
			// gets no key, and an organisation without documents yields an empty map.
			documents.computeIfAbsent(document.getPortfolioId(), k -> new ArrayList<>()).add(document);
		}
		return documents;
	}

	/**
	 * The summed document size of the documents; a null list, or a document without size, counts
	 * as 0.
	 */
	public static long getTotalSize(final List<WorkflDocument> documents) {
		// Example: stored sizes 100, null and 50 sum to 150. Only the size field is used and no
		// file is read.
		long size = 0L;
		if (documents != null) {
			for (final WorkflDocument document : documents) {
				if (document.getDocumentSize() != null) {
					size += document.getDocumentSize().longValue();
				}
			}
		}
		return size;
	}


	public List<WorkflDocument> listByPatternId(
			@NotNull
			final Long patternId, 
			final Connection connection)
			throws SQLException {
		// A null patternId throws NullPointerException. The ID is matched against contextId, and
		// rows come back without document and signature data.
		Objects.requireNonNull(patternId, "Cannot retrieve WorkflDocument. Given patternID must not be null.");
		final WorkflDocument query = new WorkflDocument();
		query.setContextId(patternId);
		final List<String> selectAttributes = new ArrayList<>(Arrays.asList(query.defAttributes()));
		selectAttributes.removeAll(Arrays.asList("documentBytes", "signatureBytes"));
		query.setSelectAttributes(selectAttributes.toArray(new String[0]));
		return findMatching(query, connection);
	}

	
	/**
	 * Reads the document data bytes from the appropriate file or the document in the doc object.
	 */
	public static byte[] readDocumentBytes(final SignDocument file) 
			throws ServiceException {
		// Integer.MAX_VALUE as the limit means the whole file is read when a path is set.
		return readDocumentBytes(file, Integer.MAX_VALUE);
	}
	
	
	public static byte[] readDocumentBytes(final SignDocument file, final int maxBytes) 
			throws ServiceException {
		// The documentPath file wins over documentBytes; see readBytes.
		return readBytes(file, file.getDocumentPath(), file.getDocumentBytes(), maxBytes);
	}
	
	
	/**
	 * Reads the original document bytes from the appropriate file or the content in the doc object.
	 */
	public static byte[] readContentBytes(final SignDocument file) 
			throws ServiceException {
		return readContentBytes(file, Integer.MAX_VALUE);
	}
	
	
	public static byte[] readContentBytes(final SignDocument file, final int maxBytes) 
			throws ServiceException {
		// Reads from origDocumentPath when set, else returns the content field.
		return readBytes(file, file.getOrigDocumentPath(), file.getContent(), maxBytes);
	}

	
	/**
	 * Reads the signature bytes from the appropriate file or the signature in the doc object.
	 */
	public static byte[] readSignatureBytes(final SignDocument file)
			throws ServiceException {
		return readSignatureBytes(file, Integer.MAX_VALUE);
	}


	public static byte[] readSignatureBytes(final SignDocument file, final int maxBytes)
			throws ServiceException {
		// Reads from signaturePath when set, else returns signatureBytes.
		return readBytes(file, file.getSignaturePath(), file.getSignatureBytes(), maxBytes);
	}
	
	
	/**
	 * Reads the data bytes from the appropriate file or the value in the doc object.
	 */
	private static byte[] readBytes(
			final SignDocument file, 
			final String filePath, 
			final byte[] dataBytes,
			final int maxBytes) 
			throws ServiceException {
		// With no path the in-memory bytes are returned unchanged, possibly null. With a path the
		// file contents always replace them, even when the entity already holds bytes.
		byte[] retBytes = dataBytes;
		if (null != filePath) {
			// The log text reflects the limit: maxBytes 10 gives "first 10 bytes of the data",
			// while Integer.MAX_VALUE gives "complete data".
			Logger.logSevere("Reading the " 
					+ (maxBytes == Integer.MAX_VALUE ? "complete" : "first " + maxBytes + " bytes of the")
					+ " data of workflow document with ID " + file.getDocumentId() 
					+ " from " + filePath + " into a byte array.");
			try {
				retBytes = FileUtil.readBytes(filePath, maxBytes);
			} catch (IOException ex) {
				// An IOException becomes ServiceException 4037, naming the document ID and the
				// path.
				throw new ServiceException(
						4037, 
						"Could not read the data of workflow document with ID " 
							+ file.getDocumentId() + " from " + filePath + ": " + ex.getMessage(), ex);
			}		
		}
		return retBytes;
	}

	
	/**
	 * Builds one unsaved copy per document of the portfolio from its original content. Both
	 * documentPath and origDocumentPath of the copy point to the source's origDocumentPath, and
	 * documentBytes and content both hold the bytes read from there. Nothing is written to the
	 * database here.
	 */
	@NotNull
	public List<WorkflDocument> copyByPortfolioId(final Long portfolioId, final Connection connection) 
			throws SQLException, ServiceException {
		if (portfolioId == null) {
			throw new ServiceException("Portfolio ID must not be null.");
		}
		final List<WorkflDocument> ret = new ArrayList<>();
		WorkflDocument workflDocument = new WorkflDocument();
		workflDocument.setPortfolioId(portfolioId);
		// No select pattern is set, so the full rows are loaded.
		List<WorkflDocument> workflDocuments = findMatching(workflDocument, connection);
		for (final WorkflDocument rd : workflDocuments) {
			final WorkflDocument doc = new WorkflDocument();
			// The copy's ID comes from getDocumentId of the source, not from its getId.
			doc.setId(rd.getDocumentId());
			doc.setPortfolioId(rd.getPortfolioId());
			// Whatever the source had, the copy always gets patternType 1, signing disabled and
			// active set to true.
			doc.setPatternType(1);
			doc.setOrgId(rd.getOrgId());
			doc.setStepId(rd.getStepId());
			doc.setDocumentPath(rd.getOrigDocumentPath());
			doc.setOrigDocumentPath(rd.getOrigDocumentPath());
			doc.setSignEnabled(false);
			doc.setActive(true);
			final byte[] bytes = readContentBytes(rd);
			doc.setDocumentBytes(bytes);
			doc.setContent(bytes);
			doc.setDocumentName(rd.getDocumentName());
			doc.setFileName(rd.getDocumentName());
			doc.setUpdateTime(rd.getCreateTime());
			doc.setModifiedDate(new Date());
			// readContentBytes returns null when the source has neither an original path nor
			// content. bytes.length then throws, and the catch leaves the size at 0.
			Long size = 0L;
			try {
				size = (long) bytes.length;
			} catch (final NullPointerException ex) {
				Logger.logStackTrace(ex);
			}
			doc.setDocumentSize(size);
			ret.add(doc);
		}
		return ret;
	}
	
	
	/**
	 * Updates the document data in the document with the given ID with 
	 * the given byte data.
	 */
	public void updateDocumentData(
			final Long id, 
			final byte[] documentBytes,
			final Connection connection) 
			throws ServiceException, IOException, SQLException {
		// Loads the stored row, clears its original and signature paths on that loaded copy, then
		// hands the new bytes and size to updateDocument. Example: with documentPath "d7.tmp" the
		// bytes go to "d7u.tmp" and the row gets that path. With no documentPath the bytes stay on
		// newDocument for the row update.
		if (id == null) {
			throw new ServiceException("Cannot update document data in workflow document. Workflow document ID is null.");
		}
		
		if (documentBytes == null) {
			throw new ServiceException("Cannot update document data in workflow document. Document data is null.");
		}
		// The loaded row only supplies the ID and the paths that updateDocument checks.
		WorkflDocument document = findById(id, connection);
		// Nulling the other two paths on the loaded copy stops updateDocument from rewriting the
		// original and signature files, since newDocument carries no data for them.
		document.setOrigDocumentPath(null);
		document.setSignaturePath(null);
		final WorkflDocument newDocument = new WorkflDocument();
		newDocument.setDocumentBytes(documentBytes);
		newDocument.setDocumentSize((long) documentBytes.length);
		updateDocument(newDocument, document, connection);
	}
	
	

	/**
	 * Updates the given document.
	 * For each file path set in the old document, the new data is written to a new 
	 * temporary file which replaces that path in the new document.
	 */
	public void updateDocument(
			@NotNull
			final WorkflDocument newDocument, 
			@NotNull
			final WorkflDocument oldDocument, 
			final Connection connection) 
			throws IOException, ServiceException {
		// For each path set on the old document, the matching bytes of newDocument go to a new
		// file. newDocument then gets the new path and its in-memory bytes cleared, so the row
		// stores the path instead of the data. Last, the single row with the old document's ID is
		// updated from newDocument.
		Objects.requireNonNull(oldDocument, "Old document must not be null.");
		Objects.requireNonNull(newDocument, "New document must not be null.");
		final List<String> updateFields = new ArrayList<>();
		if (oldDocument.getOrigDocumentPath() != null) {
			replaceFile(
					oldDocument.getOrigDocumentPath(),
					newDocument.getContent(),
					newDocument::setOrigDocumentPath,
					newDocument::setContent,
					updateFields,
					"documentBytes");
		}
		if (oldDocument.getDocumentPath() != null) {
			replaceFile(
					oldDocument.getDocumentPath(),
					newDocument.getDocumentBytes(),
					newDocument::setDocumentPath,
					newDocument::setDocumentBytes,
					updateFields,
					"documentBytes");
		}
		if (oldDocument.getSignaturePath() != null) {
			replaceFile(
					oldDocument.getSignaturePath(),
					newDocument.getSignatureBytes(),
					newDocument::setSignaturePath,
					newDocument::setSignatureBytes,
					updateFields,
					"signatureBytes");
		}
		// setNullAttributes receives the cleared byte fields only when at least one file was
		// rewritten.
		if (!updateFields.isEmpty()) {
			newDocument.setNullAttributes(updateFields.toArray(new String[0]));
		}
		try {
			final WorkflDocument id = new WorkflDocument();
			id.setId(oldDocument.getId());
			// The pattern holds only the old ID, so any count other than 1 fails, including 0 for
			// an ID with no row.
			final long count = updateMatching(newDocument, id, connection);
			if (count != 1) {
				throw new ServiceException(
						"Found " + count + " rows to update for document with ID " + oldDocument.getId() + ". Exactly one expected.");
			}
		} catch (DatabaseException | SQLException | ServiceException ex) {
			// The count check's own ServiceException is caught here as well and wrapped once more
			// with this message.
			throw new ServiceException("Could not update document in database: " + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Derives the new name by replacing ".tmp" with "u.tmp". Example: "/store/d42.tmp" becomes
	 * "/store/d42u.tmp", while a name without ".tmp" stays the same, so that file is overwritten
	 * in place. The old file is not deleted here.
	 */
	private final void replaceFile(
			@NotNull
			final String oldFileName,
			final byte[] content,
			final Consumer<String> fileNameSetter, 
			final Consumer<byte[]> contentSetter, 
			final List<String> updateFields,
			final String fieldName)
			throws IOException {
		Objects.requireNonNull(oldFileName, "Old file name must not be null.");
		
		// Creates a new temporary file path where the new content is stored.
		// The content itself is cleared in the document.
		final String newFileName = oldFileName.replace(".tmp", "u.tmp");
		// The file is written before any setter runs, so an IOException leaves the document and
		// updateFields unchanged.
		FileUtil.writeBytes(newFileName, content);
		fileNameSetter.accept(newFileName);
		contentSetter.accept(null);
		updateFields.add(fieldName);
	}
	
	
	/**
	 * Updates the signature data in the document with the given ID with 
	 * the given byte data.
	 */
	public void updateSignatureData(
			final Long id, 
			final byte[] signatureBytes,
			final Connection connection) 
			throws ServiceException, IOException, SQLException {
		// Same as updateDocumentData, but for the signature. Clearing origDocumentPath and
		// documentPath on the loaded row means only the signature file is rewritten, when
		// signaturePath is set, and signatureSize comes from the array length.
		if (id == null) {
			throw new ServiceException("Cannot update signature data in workflow document. Workflow document ID is null.");
		}
		
		if (signatureBytes == null) {
			throw new ServiceException("Cannot update signature data in workflow document. Signature data is null.");
		}
		
		WorkflDocument document = findById(id, connection);
		document.setOrigDocumentPath(null);
		document.setDocumentPath(null);
		
		final WorkflDocument newDocument = new WorkflDocument();
		newDocument.setSignatureBytes(signatureBytes);
		newDocument.setSignatureSize((long) signatureBytes.length);
		updateDocument(newDocument, document, connection);
	}

	
	public void deleteByPortfolioId(
			@NotNull
			final Long portfolioId,
			final Connection connection) 
			throws ServiceException, SQLException {
		// Deletes in a fixed order: store files, refuse entries, signature annotations, metadata,
		// access entries, check logs, checks, and last the document rows. A failure in any step
		// throws a ServiceException, and the later steps do not run.
		Objects.requireNonNull(portfolioId, "Cannot delete WorkflDocument entries. Portfolio ID is null.");
		final PortfolioSigAnnotDao portfolioSigAnnotDao = new PortfolioSigAnnotDao(requestContext, daoConfig);
		final DocAccessDao docAccessDao = new DocAccessDao(requestContext, daoConfig);
		final DocCheckDao docCheckDao = new DocCheckDao(requestContext, daoConfig);
		final DocumentCheckLogService docCheckLogService = 
				new DocumentCheckLogService(requestContext, daoConfig);
		// All dependent objects must be deleted relative to the select entries.
		
		// Restricts the selected attributes to the ID and the file paths.
		final WorkflDocument mask = new WorkflDocument();
		// Each field set on the mask marks a column to select; its value is never matched.
		mask.setId(1L);
		mask.setSignaturePath("");
		mask.setDocumentPath("");
		mask.setOrigDocumentPath("");

		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		query.setSelectPattern(mask);
		final List<WorkflDocument> list = findMatching(query, connection);
		// When the portfolio has no documents, only the final delete of the WorkflDocument rows
		// runs.
		if (!list.isEmpty()) {
			// The map's keys supply the document IDs for every dependent delete below, and its
			// values are handed to the store cleaner.
			final Map<Long, WorkflDocument> extra = toIdMap(list);
			long count;
			try {
				DocumentStoreCleaner.deleteDocuments(extra.values());
				// count starts at 0 here so it can sum the per-document refuse deletions below.
				count = 0L;
			} catch (final RestException ex) {
				throw new ServiceException("Cannot delete portfolio document in store: " + ex.getMessage(), ex);
			}
			try {
				// Deletes the WflPfRefuse entries of each document.
				final WorkflPfRefuseDao workflPfRefuseDao = new WorkflPfRefuseDao(requestContext, daoConfig);
				// Refuse entries are deleted one document at a time, and each returned count is
				// added to count.
				for (final Long workflowDocumentId : extra.keySet()) {
					count += workflPfRefuseDao.deleteByDocumentId(workflowDocumentId, connection);
				}
			} catch (final ContactDirectoryEntryException | SQLException | ServiceException ex) {
				throw new ServiceException("Cannot delete WflPfRefuse entries: " + ex.getMessage(), ex);
			}
			Logger.logSevere("Deleted " + count + " entries from WorkflPfDocSigAnno for portfolio ID "
					+ portfolioId + " for document ids " + extra.keySet());
			try {
				final WflPfDocSigAnnot pf = new WflPfDocSigAnnot();
				// This and the later dependent deletes each use one IN condition over the
				// collected document IDs, so each table needs one statement.
				pf.addCondition("workflDocumentId", Types.VARCHAR, extra.keySet());
				count = portfolioSigAnnotDao.delete(pf, connection);
			} catch (final DatabaseException | SQLException | ServiceException ex) {
				throw new ServiceException("Cannot delete WorkflPfDocSigAnno entries: " + ex.getMessage(), ex);
			}
			Logger.logSevere("Deleted " + count + " entries from WorkflPfDocSigAnno for portfolio ID "
					+ portfolioId + " for document ids " + extra.keySet());
			try {
				final WorkflDocMetadata workflDocMetadata = new WorkflDocMetadata();
				workflDocMetadata.addCondition("workflDocumentId", Types.VARCHAR, extra.keySet());
				count = DaoFactory.getDao(WorkflowDocMetadataDao.class).delete(workflDocMetadata, connection);
				Logger.logSevere("Deleted " + count + " entries from WorkflDocMetadata for portfolio ID "
						+ portfolioId + " for document ids " + extra.keySet());
			} catch (final DatabaseException | SQLException | ServiceException ex) {
				throw new ServiceException("Cannot delete WorkflDocMetadata entries: " + ex.getMessage(), ex);
			}
			try {
				final WorkflPfDocAccess pf = new WorkflPfDocAccess();
				pf.addCondition("workflDocumentId", Types.VARCHAR, extra.keySet());
				count = docAccessDao.delete(pf, connection);
				Logger.logSevere("Deleted " + count + " entries from WorkflPfDocAccess for portfolio ID "
						+ portfolioId + " for document ids " + extra.keySet());
			} catch (final DatabaseException | SQLException | ServiceException ex) {
				throw new ServiceException("Cannot delete WorkflPfDocAccess entries: " + ex.getMessage(), ex);
			}
			long logCount;
			try {
				final WorkflPfDocCheck workflPfDocCheck = new WorkflPfDocCheck();
				final WorkflPfDocCheck subQuery = new WorkflPfDocCheck();
				// The check subquery selects only the check IDs of the portfolio's documents, and
				// the explicit table name lets it be nested in the log condition.
				subQuery.setId(0L);
				workflPfDocCheck.setSelectPattern(subQuery);
				workflPfDocCheck.addCondition("documentId", Types.VARCHAR, extra.keySet());
				workflPfDocCheck.setTableName("WorkflPfDocCheck");
				final WorkflPfDocChLog workflPfDocCheckLog = new WorkflPfDocChLog();
				// Log rows are matched by check ID through this subquery, so they must be deleted
				// before the checks. Once the checks are gone, the subquery finds no IDs and the
				// log rows would stay.
				workflPfDocCheckLog.addCondition("workflPfDocCheckId", Types.VARCHAR, workflPfDocCheck);
				logCount = docCheckLogService.delete(workflPfDocCheckLog, connection);
				count = docCheckDao.delete(workflPfDocCheck, connection);
			} catch (final DatabaseException | SQLException | ServiceException ex) {
				throw new ServiceException("Cannot delete WorkflPfDocCheck and WorkflPfDocChLog entries: " + ex.getMessage(), ex);
			}
			Logger.logSevere("Deleted " + logCount + " entries from WorkflPfDocChLog for portfolio ID "
					+ portfolioId + " for document ids " + extra.keySet());
			Logger.logSevere("Deleted " + count + " entries from WorkflPfDocCheck for portfolio ID "
					+ portfolioId + " for document ids " + extra.keySet());
		}

		
		final WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolioId);
		// The document rows go last, by portfolio ID, after every row that refers to their IDs.
		final long count = delete(document, connection);
		Logger.logSevere("Deleted " + count + " entries from WorkflDocument for portfolio ID '" + portfolioId + "'.");
	}
	
	
	public void deleteById(
			@NotNull
			final Long id,
			final Connection connection) 
			throws ServiceException, SQLException {
		// Removes the one document's store files, its metadata rows and then its row, in that
		// order.
		Objects.requireNonNull(id, "Cannot delete workflow document by id. Workflow document id is null.");
		// The full row is loaded and passed to deleteDocument before any database row is deleted.
		final WorkflDocument workflDocument = findById(id, connection);
		try {
			DocumentStoreCleaner.deleteDocument(workflDocument);
		} catch (final RestException ex) {
			throw new ServiceException("Cannot delete portfolio document with ID '" + id + "' in store: " + ex.getMessage(), ex);
		}
		final WorkflDocMetadata workflDocMetadata = new WorkflDocMetadata();
		workflDocMetadata.setWorkflDocumentId(id);
		final long count = DaoFactory.getDao(WorkflowDocMetadataDao.class).delete(workflDocMetadata, connection);
		Logger.logSevere("Deleted " + count + " entries from WorkflDocMetadata for document " + id + ".");
		final WorkflDocument document = new WorkflDocument();
		document.setId(id);
		// The document row is deleted after its metadata rows.
		delete(document, connection);
	}
	

	final void deleteDocPattern(
			@NotNull
			final WorkflDocument file, 
			final Connection connection)
			throws SQLException, DatabaseException, ServiceException {
		// No row is deleted here. For every row matching the given pattern, contextId is cleared
		// and modifiedBy is set to the session user, with the update limited to the named
		// attribute.
		Objects.requireNonNull(file,
				"Cannot delete doc pattern in WorkflDocument. Given WorkflDocument must not be null.");
		final List<WorkflDocument> list = findMatching(file, connection);
		for (WorkflDocument e : list) {
			// A pattern holding only the row's ID restricts each update to that one row.
			WorkflDocument id = new WorkflDocument();
			id.setId(e.getId());
			e.setSelectedAttributes(new String[] { "workfldocpatternid" });
			e.setContextId(null);
			e.setModifiedBy(daoConfig.getSessionUserId());
			updateMatching(e, id, connection);
		}
	}
	

	@NotNull
	public List<WorkflDocument> findByPortfolioId(
			final Long portfolioId,
			final boolean withData,
			final Connection connection)
			throws ServiceException, SQLException {
		// Delegates with withAccess true, so access entries are always attached.
		return findByPortfolio(portfolioId, withData, true, connection);
	}

	
	@NotNull
	public List<WorkflDocument> findByPortfolio(
			final Long portfolioId,
			final boolean withData,
			final boolean withAccess,
			final Connection connection)
			throws ServiceException, SQLException {
		// Returns the portfolio's documents sorted by documentIndex. With withData all columns
		// load, and documentBytes, signatureBytes and content are then refilled from files where
		// paths are set. Without it the default pattern keeps data columns out.
		if (portfolioId == null) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
		}

		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		query.setOrderBy("documentIndex ASC");
		if (withData) {
			if (connection instanceof CachedConnection) {
				((CachedConnection) connection).prepareDataRead();
			}
		} else {
			query.setSelectPattern(buildDefaultPattern());
		}
		final List<WorkflDocument> retList = findMatching(query, connection);
		if (withAccess) {
			// Access rows are attached before the byte reads, and independently of withData.
			attachAccess(retList, portfolioId, connection);
		}
		// One unreadable file aborts the whole call, and no list is returned.
		if (withData && !retList.isEmpty()) {
			for (final WorkflDocument workflDocument : retList) {
				try {
					final int maxBytes = Integer.MAX_VALUE; // nothing is cut from the byte data.
					workflDocument.setDocumentBytes(readDocumentBytes(workflDocument, maxBytes));
					workflDocument.setSignatureBytes(readSignatureBytes(workflDocument, maxBytes));
					workflDocument.setContent(readContentBytes(workflDocument, maxBytes));
				} catch (ServiceException ex) {
					throw new ServiceException(ex.getErrorCode(),
							"Could not read the workflow document or signature with ID " 
								+ workflDocument.getId() + " for portfolio with ID " + portfolioId + " : "
									+ ex.getMessage(), 
							ex);
				}
			}
		}
		 
		return retList;
	}


	public void forEachInPortfolio(
			final Long portfolioId,
			final Consumer<WorkflDocument> consumer,
			final Connection connection)
			throws ServiceException, SQLException {
		// Each row is passed to the consumer as selectEach delivers it, instead of being collected
		// into a list. No order is requested and no data columns are selected.
		if (portfolioId == null) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
		}

		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		query.setSelectPattern(buildDefaultPattern());
		getDatabaseOperations().selectEach(query, consumer, connection);
	}

	
	public Map<Long, List<WorkflDocument>> findByPortfolioIds(
			final Collection<Long> portfolioIds,
			final boolean withData,
			final Connection connection)
			throws ServiceException, SQLException {
		if (CollectionUtils.isEmpty(portfolioIds)) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID set is null or empty.");
		}

		// Splitting keeps each query within the 1000-ID limit of findByPortfolioIdsChunk. For
		// 2,500 distinct IDs that means at least three queries, merged into one map.
		final List<Set<Long>> chunks = CollectionUtils.partition(portfolioIds, 1000);
		final Map<Long, List<WorkflDocument>> ret = new HashMap<>();
		for (final Set<Long> idChunk : chunks) {
			// A portfolio's documents come back only from the chunk holding its ID, so putAll
			// merges without mixing lists.
			ret.putAll(findByPortfolioIdsChunk(idChunk, withData, connection));
		}
		return ret;
	}
	
	
	public Map<Long, List<WorkflDocument>> findByPortfolioIdsChunk(
			final Collection<Long> portfolioIds, 
			final boolean withData,
			final Connection connection)
			throws ServiceException, SQLException {
		if (CollectionUtils.isEmpty(portfolioIds)) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID set is null or empty.");
		}
		
		// A direct call with 1001 IDs fails here, while findByPortfolioIds chunks for this limit.
		if (portfolioIds.size() > 1000) {
			throw new ServiceException("Cannot get entries from WorkflDocument. Portfolio ID set has more than 1000 items.");
		}

		final WorkflDocument query = new WorkflDocument();
		query.setOrderBy("documentIndex ASC");
		try {
			// All IDs go into one IN condition on PortfolioId.
			query.addCondition("PortfolioId", Types.VARCHAR, portfolioIds);
		} catch (DatabaseException ex) {
			throw new ServiceException("Cannot set QBE IN pattern for workflow step pattern: " + ex.getMessage(), ex);
		}
		if (withData) {
			if (connection instanceof CachedConnection) {
				((CachedConnection) connection).prepareDataRead();
			}
		} else {
			query.setSelectPattern(buildDefaultPattern());
		}

		// Rows arrive in documentIndex order, so each portfolio's list keeps that order after
		// grouping.
		final List<WorkflDocument> retList = findMatching(query, connection);
		final Map<Long, List<WorkflDocument>> ret = new HashMap<>();
		for (final WorkflDocument workflDocument : retList) {
			if (withData) {
				try {
					final int maxBytes = Integer.MAX_VALUE; // nothing is cut from the byte data.
					workflDocument.setDocumentBytes(readDocumentBytes(workflDocument, maxBytes));
					workflDocument.setSignatureBytes(readSignatureBytes(workflDocument, maxBytes));
					workflDocument.setContent(readContentBytes(workflDocument, maxBytes));
				} catch (ServiceException ex) {
					throw new ServiceException(ex.getErrorCode(),
							"Could not read the workflow document or signature with ID " 
								+ workflDocument.getId() + " for portfolio with ID " 
									+ workflDocument.getPortfolioId() + " : "
										+ ex.getMessage(), 
							ex);
				}
			}
			// Portfolios without documents get no key in the map.
			ret.computeIfAbsent(workflDocument.getPortfolioId(), portfolioId->new ArrayList<>()).add(workflDocument);
		}

		return ret;
	}
	

	public Map<Long, List<WorkflDocument>> findByOrgId(
			@NotNull
			final Long orgId,
			final Connection connection)
			throws ServiceException, SQLException {
		Objects.requireNonNull(orgId, "Cannot get entries from WorkflDocument for portfolios in org. OrgId is null.");

		// A subquery selecting only the IDs of the organisation's portfolios feeds the IN
		// condition. The documents of all its portfolios therefore come back in one query, without
		// data columns, grouped by portfolio.
		final WorkflPortfolio subQuery = new WorkflPortfolio();
		subQuery.setId(1L); // no data
		final WorkflPortfolio workflPortfolio = new WorkflPortfolio();
		workflPortfolio.setOrgId(orgId);
		workflPortfolio.setSelectPattern(subQuery);
		workflPortfolio.setTableName("WorkflPortfolio");

		final WorkflDocument query = new WorkflDocument();
		query.setOrderBy("documentIndex ASC");
		query.setSelectPattern(buildDefaultPattern());
		try {
			query.addCondition("PortfolioId", Types.VARCHAR, workflPortfolio);
		} catch (DatabaseException ex) {
			throw new ServiceException("Cannot set QBE IN pattern for workflow step pattern: " + ex.getMessage(), ex);
		}
		final List<WorkflDocument> retList = findMatching(query, connection);
		final Map<Long, List<WorkflDocument>> ret = new HashMap<>();
		for (final WorkflDocument workflDocument : retList) {
			ret.computeIfAbsent(workflDocument.getPortfolioId(), key -> new ArrayList<>()).add(workflDocument);
		}
		return ret;
	}


	private final void attachAccess(
			final List<WorkflDocument> list,
			@NotNull
			final Long portfolioId,
			final Connection connection)
			throws ServiceException, SQLException {
		// An empty or null list skips the query. Otherwise all access rows are loaded in one query
		// and each is added to its document by ID.
		if (!CollectionUtils.isEmpty(list)) {
			final Map<Long, WorkflDocument> findMap = new HashMap<>();
			for (final WorkflDocument workflDocument : list) {
				findMap.put(workflDocument.getId(), workflDocument);
			}
			final WorkflDocument workflDocuments = buildPortfolioPattern(portfolioId);
			final WorkflPfDocAccess query = new WorkflPfDocAccess();
			try {
				// buildPortfolioPattern covers every document of the portfolio, not only those in
				// list. Access rows whose document is not in findMap are dropped.
				query.addCondition("WorkflDocumentId", Types.VARCHAR, workflDocuments);
			} catch (DatabaseException ex) {
				throw new ServiceException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + ex.getMessage(), ex);
			}
			final DocAccessDao articleDao = new DocAccessDao(requestContext, daoConfig);
			final List<WorkflPfDocAccess> accessList = articleDao.find(query, connection);
			for (final WorkflPfDocAccess a : accessList) {
				final WorkflDocument r = findMap.get(a.getWorkflDocumentId());
				if (r != null) {
					r.addAccess(a);
				}
			}
		}
	}

	
	@NotNull
	public static WorkflDocument buildPortfolioPattern(@NotNull final Long portfolioId) {
		Objects.requireNonNull(portfolioId, "Given portfolioId must not be null.");
		final WorkflDocument subQuery = new WorkflDocument();
		subQuery.setId(1L); // no data
		final WorkflDocument workflDocument = new WorkflDocument();
		workflDocument.setSelectPattern(subQuery);
		workflDocument.setTableName("WorkflDocument");
		workflDocument.setPortfolioId(portfolioId);
		return workflDocument;
	}
	
	
	public Set<Long> findIdsByPortfolio(
			final Long portfolioId,
			final Connection connection) 
			throws ServiceException, SQLException {
		if (portfolioId == null) {
			throw new ServiceException("Cannot get workflow document ids from WorkflDocument. Portfolio ID is null.");
		}
		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		final WorkflDocument subQuery = new WorkflDocument();
		subQuery.setId(1L); // no data
		// Only the ID column is selected. The set holds each ID once and is empty for a portfolio
		// without documents.
		query.setSelectPattern(subQuery);
		return new HashSet<>(collectIds(findMatching(query, connection)));
	}
	
	
	public long countByPortfolio(
			final Long portfolioId,
			final Connection connection) 
			throws ServiceException, SQLException {
		if (portfolioId == null) {
			throw new ServiceException("Cannot get number of from WorkflDocument in WorkflowPortfolio. Portfolio ID is null.");
		}
		final WorkflDocument subQuery = new WorkflDocument();
		subQuery.setId(1L); // no data
		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		query.setSelectPattern(subQuery);
		// Counts the rows with that portfolio ID, with the select limited to the ID column.
		return countMatching(query, connection);
	}
	
	
	/**
	 * Meant for use as a select pattern: each field set here marks a column to load, whatever its
	 * value. documentBytes, signatureBytes, content and origDocumentPath stay unset, so they are
	 * not loaded. A new object is built on every call.
	 */
	public static WorkflDocument buildDefaultPattern() {
		final Date date = new Date();
		final WorkflDocument query = new WorkflDocument();
		query.setId(1L);
		query.setContextId(1L);
		query.setDocumentIndex(1);
		query.setPortfolioId(1L);
		query.setOwnerId(1L);
		query.setPatternType(1);
		query.setDocumentName("");
		query.setDescription("");
		query.setFileName("");
		query.setDocumentName("");
		query.setDocumentPath("");
		query.setDocumentSize(1L);
		query.setNote("");
		query.setSignaturePath("");
		query.setSignatureSize(1L);
		query.setDescription("");
		query.setActive(true);
		query.setCreatedDate(date);
		query.setModifiedDate(date);
		query.setModifiedBy(1L);
		query.setSignEnabled(true);
		query.setSignDate(date);
		query.setFinishedDate(date);
		query.setOwnerName("");
		query.setFlags(1L);
		return query;
	}
	
	
	/**
	 * The IDs of the portfolio's documents, each mapped to itself: the document map of steps made
	 * in the portfolio itself, whose document references are already the portfolio's document IDs.
	 */
	public Map<Long, Long> getDocumentMapByPortfolio(final Long portfolioId, final Connection connection) 
			throws ServiceException, SQLException {
		// Example: documents 5 and 9 give {5=5, 9=9}. A null portfolio ID throws from
		// findIdsByPortfolio.
		final Map<Long, Long> documentIdMap = new HashMap<>();
		for (final Long id : findIdsByPortfolio(portfolioId, connection)) {
			documentIdMap.put(id, id);
		}
		return documentIdMap;
	}
	
	
	/**
	 * Appends the pages of the portfolio protocol to the PDF documents of the finished portfolio:
	 * to every one with addToAll, else with addToSimpleSigned to those with simple signatures only
	 * (no cryptographic signature). The signed document is extended when there is one, else the
	 * document, and stored again.
	 */
	public void addProtocol(final List<WorkflDocument> documents, final ProtocolDocument protocol,
			final boolean addToSimpleSigned, final boolean addToAll, final Connection connection)
			throws ServiceException, SQLException {
		// Nothing happens when protocol or documents is null, or when both flags are false.
		if (protocol == null || documents == null || !(addToSimpleSigned || addToAll)) {
			return;
		}
		for (final WorkflDocument document : documents) {
			// Signature bytes are read from signaturePath when set, so documents loaded without
			// data still work. An empty signature counts as unsigned.
			final byte[] signature = readSignatureBytes(document);
			final boolean signed = signature != null && signature.length > 0;
			final byte[] current = signed ? signature : readDocumentBytes(document);
			// Non-PDF documents are skipped without error.
			if (!StringUtil.isPdf(current)) {
				continue;
			}
			try {
				final PdfDocument pdf = new PdfDocument(current);
				// Example: with addToAll false, a PDF with 0 signatures and 2 simple signatures
				// gets the protocol. One with 1 signature, or with no signatures of either kind,
				// is skipped.
				final boolean simpleSigned = pdf.getSignatureCount() == 0 && pdf.getSimpleSignatureCount() > 0;
				if (!addToAll && !simpleSigned) {
					continue;
				}
				pdf.append(protocol.getContent());
				if (signed) {
					// The PDF is stored through updateSignatureData or updateDocumentData, which
					// write to a new file when a path is set. The document object in the list
					// keeps its old bytes.
					updateSignatureData(document.getId(), pdf.toBytes(), connection);
				} else {
					updateDocumentData(document.getId(), pdf.toBytes(), connection);
				}
			} catch (final ParseException | PdfException | IOException e) {
				throw new ServiceException("Cannot add the protocol " + protocol.getFileName() + " to workflow document "
						+ document.getId() + ": " + e.getMessage(), e);
			}
		}
	}
	
	
	public Map<String, Long> findNameMapByPortfolio(final Long portfolioId, final Connection connection) 
			throws ServiceException, SQLException {
		// Maps document names to IDs without loading data or access rows. On a duplicate name the
		// first ID in documentIndex order is kept and a warning is logged: A→3 then A→8 yields
		// A→3. A portfolio without documents yields null, not an empty map.
		final List<WorkflDocument> list = findByPortfolio(portfolioId, false, false, connection);
		if (!list.isEmpty()) {
			return list.stream().collect(Collectors.toMap(WorkflDocument::getDocumentName, BusinessObject::getId,
				(v1, v2) -> {
					Logger.logWarning(
						"Duplicate document name in portfolio with ID '" + portfolioId + "' found: " + v1);
					return v1;
			}));
		}
		return null;
	}
	
	
	public Long saveAndGetId(final WorkflDocument document, final Connection connection) 
			throws DatabaseException, ServiceException, SQLException {
		if (document == null) {
			throw new DatabaseException("Document must not be null.");
		}
		// The ID before save is kept to tell whether save assigned a new one. A new document saved
		// as 12 returns 12, while one that already had ID 7 still has 7 and gets null.
		final Long oldId = document.getId();
		save(document, connection);
		if (document.getId() == null || document.getId().equals(oldId)) {
			Logger.logWarning("Could not safely return the new ID.");
			return null;
		}
		return document.getId();
	}
	
	
	public void updatePortfolioRefs(final Long oldId, final Long newId, final Connection connection) 
			throws DatabaseException, ServiceException, SQLException, MaxLengthException {
		// Matches the row whose ID equals oldId and sets its ownerId to newId.
		final WorkflDocument pattern = new WorkflDocument();
		pattern.setId(oldId);
		final WorkflDocument doc = new WorkflDocument();
		doc.setOwnerId(newId);
		updateMatching(doc, pattern, connection);
	}
	
	
	public List<WorkflDocument> findByStepType(final Long stepId, final Connection connection) 
			throws SQLException {
		final WorkflDocument query = new WorkflDocument();
		// Matches rows with patternType 3 whose ownerId is the step ID. No select pattern is set.
		query.setPatternType(3);
		query.setOwnerId(stepId);
		final List<WorkflDocument> list = findMatching(query, connection);
		return list;
	}
	
	public static long sumSizes(final List<? extends SignDocument> files) {
		
		// Adds documentSize for each entry, so files with paths are measured on disk. A null list
		// sums to 0.
		long sum = 0;
		if (files != null) {
			for (SignDocument document : files) {
				final long size = documentSize(document);
				sum += size;
			}
		}
		return sum;
	}
	
	/**
	 * Retrieves the size of the document in the system after it has been processed:
	 * the signature data if it is a PDF, otherwise the document data.
	 */
	public static long documentSize(final SignDocument document) {

		byte[] data = null;
		final String sigFilePath = document.getSignaturePath();
		if (null != sigFilePath) {
			try {
				// Only the first 10 bytes of the signature file are read, and the type check uses
				// only those.
				data = FileUtil.readBytes(sigFilePath, 10);
			} catch (IOException ex) {
				// A failed read is logged, and data stays null for the PDF check below.
				Logger.logStackTrace(ex);
				Logger.logError("Could not read the workflow document with ID " + document.getDocumentId() 
					+ " from " + sigFilePath	+ " to recognize its file type and to sum up its size: "
					+ ex.getMessage());
			}
		} else {
			data = document.getSignatureBytes();
		}
		// Example: a signature file that passes isPdf returns that file's full length. Otherwise
		// the document path, bytes or stored size is used, in that order. File.length gives 0 for
		// a file that does not exist.
		if (StringUtil.isPdf(data)) {
			if (null != sigFilePath) {
				File sigFile = new File(sigFilePath);
				return sigFile.length();
			}
			if (document.getSignatureBytes() != null) {
				return document.getSignatureBytes().length;
			}
			if (document.getSignatureSize() != null) {
				return document.getSignatureSize().intValue();
			}
			
		} else {
			final String path = document.getDocumentPath();
			if (null != path) {
				File file = new File(path);
				return file.length();
			}
			if (document.getDocumentBytes() != null) {
				return document.getDocumentBytes().length;
			}
			if (document.getDocumentSize() != null) {
				return document.getDocumentSize().intValue();
			}
		}
		// Reached when the chosen branch has no path, no bytes and no stored size.
		return 0;
	}

	public static Pair<Long,Long> sizePair(final SignDocument document) {
		long input = 0;
		
		// The first value is the input size: the origDocumentPath file's length, else the content
		// length, else documentSize. The second is the processed size from documentSize. An
		// original of 1,000 bytes with a PDF signature file of 1,400 bytes gives (1000, 1400).
		final String filePath = document.getOrigDocumentPath();
		if (null != filePath) {
			final File file = new File(filePath);
			input = file.length();
		} else if (document.getContent() != null) {
			input = document.getContent().length;
		} else if (document.getDocumentSize() != null) {
			input = document.getDocumentSize();
		}
		
		long output = documentSize(document);
		return Pair.of(input, output);
	}

	/**
	 * Processes the PDF documents of the given list with the given document info
	 * and stores the resulting data.
	 */
	public void processSignatures(
			final List<WorkflDocument> docs,
			final DocumentInfo doInfo, 
			final boolean asCms, 
			final boolean signAll,
			final Connection connection) {
		// Uses only the bytes already on each document object, never file paths, so documents need
		// to have been loaded with data. With signAll every PDF is rewritten with doInfo's name
		// and stored. Otherwise, with asCms, only signature PDFs with annotations but no
		// signatures are. A null list throws before the loop.
		for (final WorkflDocument workflDocument : docs) {
			// Any non-null signature array counts as signed here, even an empty one, unlike in
			// addProtocol.
			final boolean hasSig = workflDocument.getSignatureBytes() != null;
			final byte[] bytes = hasSig ? workflDocument.getSignatureBytes() : workflDocument.getDocumentBytes();
			if (StringUtil.isPdf(bytes)) {
				try {
					final PdfDocument pdf = new PdfDocument(bytes);
					if (signAll) {
						// all documents, regardless of existing signatures
						pdf.setFileName(doInfo.getName());
						final byte[] signedPdf = pdf.toBytes();
						if (hasSig) {
							updateSignatureData(workflDocument.getId(), signedPdf, connection);
							// The in-memory bytes are replaced after storing, so the list passed
							// in matches what was written.
							workflDocument.setSignatureBytes(signedPdf);
						} else {
							updateDocumentData(workflDocument.getId(), signedPdf, connection);
							workflDocument.setDocumentBytes(signedPdf);
						}
					} else if (asCms && hasSig) {
						// only if there are no signatures yet but signature annotations
						if (pdf.getSignatureCount() < 1 && pdf.getSignatureAnnotationCount() > 0) {
							pdf.setFileName(doInfo.getName());
							final byte[] signedPdf = pdf.toBytes();
							updateSignatureData(workflDocument.getId(), signedPdf, connection);
							workflDocument.setSignatureBytes(signedPdf);
						}
					}
				} catch (Exception ex) {
					Logger.logStackTrace(ex);
				}
			}
		}
	}


	public long countWithSealAnnotation(final Long portfolioId, final Connection connection) 
			throws SQLException {
		Objects.requireNonNull(portfolioId, "Cannot check number of document with seal position in the portfolio. PortfolioId is null.");
		final WorkflDocument query = new WorkflDocument();
		query.setPortfolioId(portfolioId);
		// Counts the portfolio's rows with the query grouped on sealSigAnnotation. No select
		// pattern is set.
		query.setGroupAttributes(new String[] { "sealSigAnnotation" });
		return countMatching(query, connection);
	}


	public static WorkflDocument buildTypeFourPattern(final HttpContent docInfo) {
		final WorkflDocument query = new WorkflDocument();
		// Builds an unsaved document from the HTTP content, with name and file name both taken
		// from the upload's file name and patternType 4. A null docInfo throws
		// NullPointerException.
		query.setDocumentBytes(docInfo.getData());
		query.setDocumentSize(Long.valueOf(docInfo.getSize()));
		query.setDocumentName(docInfo.getFileName());
		query.setFileName(docInfo.getFileName());
		query.setPatternType(4);
		return query;
	}


	public static WorkflDocument buildTypeFivePattern(HttpContent docInfo) {
		final WorkflDocument query = new WorkflDocument();
		query.setDocumentBytes(docInfo.getData());
		query.setDocumentSize(Long.valueOf(docInfo.getSize()));
		query.setDocumentName(docInfo.getFileName());
		query.setFileName(docInfo.getFileName());
		// Differs from buildTypeFourPattern only in patternType 5.
		query.setPatternType(5);
		return query;
	}


	/**
	 * The attributes of a document without its content columns (document and signature data), to
	 * load documents without their data.
	 */
	public static String[] getAttributesWithoutContent() {
		// A fresh WorkflDocument is built only to read its default attribute list. The result
		// equals the select list used in findDocumentsByOrg and listByPatternId.
		final List<String> selectAttributes = new ArrayList<>(Arrays.asList(new WorkflDocument().defAttributes()));
		selectAttributes.removeAll(Arrays.asList("documentBytes", "signatureBytes"));
		return selectAttributes.toArray(new String[0]);
	}
}
