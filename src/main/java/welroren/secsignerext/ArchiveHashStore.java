/*
 * Keeps a long-term archive of signature hashes in the database and turns it back into evidence
 * records. Store methods write one SignedDocHash row per signature, holding its signature hash,
 * document hash, optional timestamp hash and optional SigRelatedHash rows. Later, SigDocOverHash
 * rows group those rows into a tree, and SigDocOverSig rows hold archive timestamps over tree
 * roots, linked to the timestamps that renew them. Reads start at the matching rows, rebuild a
 * reduced hash tree up to the root, and follow the timestamp chain and any archived entry for the
 * last timestamp. Counting sums cached overhash counts and walks timestamp chains, and the import
 * writes imported trees and timestamps into the same tables.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Org;
import welroren.common.GeneralOptions;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;

@WorkflowExtension
public class ArchiveHashStore extends BaseDao {

	/**
	 * Evaluated once at class load from a fresh HashUtils, so every instance shares the same
	 * value.
	 */
	private static final int archiveVersion = new HashUtils().getAlgorithmId();
	private static Object lock = new Object();

	/**
	 * All DAOs created below get the same request context and DAO config that is passed here.
	 */
	public ArchiveHashStore(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected BusinessObject newEntity() {
		return null;
	}

	/**
	 * Shortcut for a bare signature hash with no document hash, timestamp hash, related hashes or
	 * overhash. Duplicates are logged and left as they are.
	 */
	public void storeHash(byte[] sigHash, Long ownerId, long dateAndTimeInMillis, Connection connection) throws ServiceException {

		storeHash(sigHash, (byte[][]) null, ownerId, dateAndTimeInMillis, connection);
	}

	/**
	 * Like the shorter overload, but the related hashes are written as SigRelatedHash rows linked
	 * to the new row. On a duplicate nothing is written, including the related hashes.
	 */
	public void storeHash(byte[] sigHash, byte[][] relatedHashes, Long ownerId, long dateAndTimeInMillis, Connection connection) throws ServiceException {

		storeSignedDocHash(sigHash, null, null, relatedHashes, ownerId, dateAndTimeInMillis, false, false, null, connection);
	}

	/**
	 * Stores a signature and document hash pair. An existing equal row is skipped quietly instead
	 * of raising error 4040.
	 */
	public void storeSignature(byte[] sigHash, byte[] docHash, Long ownerId, long dateAndTimeInMillis, Connection connection) throws ServiceException {

		storeSignature(sigHash, docHash, ownerId, dateAndTimeInMillis, false, connection);
	}

	public void storeSignature(byte[] sigHash, byte[] docHash, Long ownerId, long dateAndTimeInMillis, boolean throwInUniqueViolation, Connection connection) throws ServiceException {

		storeSignature(sigHash, docHash, ownerId, dateAndTimeInMillis, throwInUniqueViolation, false, null, connection);
	}

	/**
	 * When backupDoublette is set, a duplicate is stored again under the next duplicate number
	 * instead of being skipped. secpOverhashId, when given, attaches the row directly to an
	 * overhash, as the hash tree import does.
	 */
	public void storeSignature(byte[] sigHash, byte[] docHash, Long ownerId, long dateAndTimeInMillis, boolean throwInUniqueViolation,

			boolean backupDoublette, Long secpOverhashId, Connection connection) throws ServiceException {

		storeSignedDocHash(sigHash, docHash, null, (byte[][]) null, ownerId, dateAndTimeInMillis, throwInUniqueViolation, backupDoublette, secpOverhashId, connection);
	}

	/**
	 * Builds one SignedDocHash row and inserts it, retrying on unique violations according to the
	 * two flags. Returns the new row's ID, or null when a duplicate was left unchanged. Related
	 * hashes are linked to that ID only after the insert has succeeded.
	 */
	public Long storeSignedDocHash(byte[] sigHash, byte[] docHash, byte[] timestampHash, byte[][] relatedHashes, Long ownerId, long dateAndTimeInMillis, boolean throwInUniqueViolation,

			boolean backupDoublette, Long secpOverhashId, Connection connection) throws ServiceException {

		// sigHash is the one required field. Its length also selects the algorithm marker further
		// down.
		if (null == sigHash)
			throw new ServiceException("sigHash to be stored must not be null");

		SignedDocHash docHashEntity = new SignedDocHash();
		docHashEntity.setSigHash(new CertFingerprint(sigHash));
		docHashEntity.setDocHash((null == docHash) ? null : new CertFingerprint(docHash));
		docHashEntity.setTspHash((null == timestampHash) ? null : new CertFingerprint(timestampHash));
		docHashEntity.setOwnerId(ownerId);
		// The value passed as dateAndTimeInMillis is written as the entry type. importHashTreeNode
		// passes the leaf's entry type here, with 1 as default, and storeSignatures writes 1 or 9
		// directly.
		docHashEntity.setEntryType(Long.valueOf(dateAndTimeInMillis));
		// Rows not yet placed in an overhash tree carry the NULL_SIGDOCOVERHASHID marker instead
		// of a database null. The read paths check for that marker.
		docHashEntity.setOverHashId((null == secpOverhashId) ? Long.valueOf(SigDocOverHash.NULL_SIGDOCOVERHASHID) : secpOverhashId);

		SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);
		// Only the length of sigHash is checked: 20 bytes gives the SHA-1 marker, and any other
		// length, such as 32, gives SHA-256.
		docHashEntity.setHashAlgorithm((sigHash.length == 20) ? EvidenceRecord.HASH_ALG_SHA1 : EvidenceRecord.HASH_ALG_SHA256);

		Logger.trace("Hash tree entry: sigHash=" + DeviceHashCodec.encode(sigHash) + ", docHash=" + DeviceHashCodec.encode(docHash) + ", tspHash=" + DeviceHashCodec.encode(timestampHash));

		// The duplicate number is part of what makes a row unique. Raising it after each violation
		// lets a backup copy land in the next free slot.
		boolean again = true;
		int attempt = 0;
		while (again) {

			again = false;
			// Example: rows with duplicate numbers 0 and 1 already exist. The first two attempts
			// violate the unique index, and the third attempt stores the row with 2.
			docHashEntity.setDuplicateNo(Integer.valueOf(attempt));
			try {
				signedDocHashDao.insert(docHashEntity, connection);
			} catch (Exception exSql) {
				// Any failure other than a unique violation is fatal and is reported as error 115.
				if (!isUniqueViolation(exSql))
					throw new ServiceException(115, "Der Hash kann nicht im Hashwert-Archiv gespeichert werden: " + exSql.getMessage(), exSql);
				// The strict mode is checked before backupDoublette, so a caller that sets both
				// still gets error 4040 on the first duplicate.
				if (throwInUniqueViolation)
					throw new ServiceException(4040, "Den Hash gibt es bereits im Hashwert-Archiv.", exSql);
				if (backupDoublette) {
					Logger.info("Hash already exists " + (attempt + 1) + " times in long term archive. Will try to duplicate hash.");
					again = true;
					attempt++;
				} else {
					// Returning here skips storeRelatedHashes, so related hashes of a duplicate
					// are not added to the existing row.
					Logger.info("Hash already exists in long term archive. Leaving it unchanged.");
					return null;
				}
			}

		}

		// The ID is read from the entity after the insert, which is expected to fill it in. The
		// loop only ends normally after a successful insert.
		Long returnId = docHashEntity.getId();
		if (null != relatedHashes)
			storeRelatedHashes(relatedHashes, returnId, connection);

		return returnId;
	}

	/**
	 * Parses a signature container and stores one row per signature it holds. The signature hash
	 * comes from the signature data, and the document hash comes from the signed message digest,
	 * unless onlyThisDocHash is given. Rows go in one by one or as a bulk insert. Returns the IDs
	 * in signature order when requested or when related hashes must be linked; otherwise it
	 * returns null.
	 */
	public long[] storeSignatures(byte[] sigOrContentBinary, boolean limitToOneSignerInfo, byte[] onlyThisDocHash, byte[][] relatedHashes, byte[] timestampHash, boolean throwInUniqueViolation, Long ownerId, boolean returnIdsOfNewEntries, Connection connection, boolean bulkAllowed) throws ServiceException {

		// without signature data, the timestamp hash is stored in place of
		// the signature
		boolean storeExtraHashValuesWithoutSig = null == sigOrContentBinary && timestampHash != null;
		// sigSource decides how many signatures there are and where the signature bytes and
		// digests are read from.
		SignatureSource sigSource;
		byte[] docHash = null;
		// Records whether the digest found in the signature is SHA-256. It only matters when that
		// digest is used as the document hash.
		boolean docHashIsSha256 = false;
		// Containers other than XML count as one signature, even when they hold more, because only
		// signer info 0 is read.
		int nSig = 1;
		// Stays true when the caller supplies onlyThisDocHash, so rows with a caller-given
		// document hash are marked SHA-256.
		boolean docHashForEntryIsSha256 = true;

		try {
			// A parse failure is reported as format error 2005 before anything is stored.
			sigSource = SignatureSourceFactory.create(sigOrContentBinary, null, limitToOneSignerInfo);
		} catch (Exception e) {
			throw new ServiceException(2005, "Die Signatur hat ein ungültiges Format und kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
		}

		try {
			if (sigSource instanceof XmlSignatureContainer) {

				// For XML the document hash and its algorithm are taken from the container and
				// from signer digest 0. All signatures in it share that document hash.
				nSig = sigSource.getSignatureCount();
				docHash = ((XmlSignatureContainer) sigSource).getDocumentHash();
				docHashIsSha256 = sigSource.getSignerDigest(0).getOid()  // digest alg
					.equals(OidRegistry.fromBytes(OidRegistry.SHA256));

			} else {

				// Only AtsSignedData and PdfDssEditor supply a signer info. For any other source,
				// docHash stays null.
				SignerInfo sig = null;
				if (sigSource instanceof AtsSignedData)
					sig = ((AtsSignedData) sigSource).getSignerInfo(0);
				else if (sigSource instanceof PdfDssEditor)
					sig = ((PdfDssEditor) sigSource).getSignerInfo(0);
				if (null != sig) {

					docHash = sig.getMessageDigest();
					docHashIsSha256 = sig.getDigestAlgorithm().getOid()
							.equals(OidRegistry.fromBytes(OidRegistry.SHA256));

				}

			}
		} catch (Exception e) {
			throw new ServiceException(2005, "Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ihr authentifizierter Nachrichten-Hashwert nicht extrahiert werden kann: " + e.getMessage(), e);
		}

		// A missing digest is only logged, not thrown. When the timestamp hash stands in for the
		// signature, the missing digest is expected and nothing is logged.
		if (null == docHash) {

			if (!storeExtraHashValuesWithoutSig)
				Logger.error("Die Signatur für das Hashwert-Archiv enthält keinen authentifizierten Nachrichten-Hashwert.");

		} else if (null == onlyThisDocHash) {
			// The signed digest becomes the document hash only when the caller gave none. A
			// caller-given hash always wins.
			onlyThisDocHash = docHash;
			docHashForEntryIsSha256 = docHashIsSha256;

			Logger.info("Complete document not supplied. Will store the document's hash from SignerInfo in the archive. SHA256=" + docHashIsSha256);

		}

		// An empty related-hash array counts as no related hashes, so it neither forces ID
		// collection nor disables bulk insert.
		boolean hasRelatedHashes = relatedHashes != null && relatedHashes.length > 0;
		// IDs are also collected when related hashes exist, because each SigRelatedHash row needs
		// the ID of its SignedDocHash row.
		long[] ids = returnIdsOfNewEntries || hasRelatedHashes ? new long[nSig] : null;

		byte[] docHashForEntry = onlyThisDocHash;
		byte[] sigDataBinary;
		// In the timestamp-only case the timestamp hash is hashed again below to form the
		// signature hash.
		if (storeExtraHashValuesWithoutSig)
			sigDataBinary = timestampHash;
		else {

			sigDataBinary = sigOrContentBinary;

		}

		// Without a request context, bulk insert counts as enabled. Otherwise the server
		// configuration decides.
		boolean bulk = null == requestContext || requestContext.getServerConfig().isBulkInsertEnabled();
		// Bulk insert hands out no IDs, so it is used only when no caller needs them and no
		// related hashes must be linked.
		boolean useBulkInsert = !returnIdsOfNewEntries &&
			!hasRelatedHashes &&
			bulkAllowed &&
			bulk;

		SignedDocHash curEntity;
		List<SignedDocHash> entities = new ArrayList<>();
		for (int n = 0; n < nSig; n++) {

			// For XML and PDF sources, each row gets the hash of that signature's own bytes as its
			// document hash, replacing the one picked above.
			if ((sigSource instanceof XmlSignatureContainer) ||
			(sigSource instanceof PdfDssEditor)) try {
				// For XML only the n-th signature's data is hashed into the signature hash. A PDF
				// keeps hashing the whole input binary for every n.
				if (sigSource instanceof XmlSignatureContainer)
					
					// just use the signature of the given index in XML
					// documents
					sigDataBinary = ((XmlSignatureContainer) sigSource).getSignatureData(n);
				HashUtils hu = new HashUtils();
				hu.update(sigSource.getSignatureBytes(n));
				docHashForEntry = hu.digest();
			} catch (Exception e) {
				throw new ServiceException(303, "Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
			}
			// The signature hash is always computed here with HashUtils from the chosen data,
			// whatever digest algorithm the signature itself uses.
			HashUtils hu = new HashUtils();
			hu.update(sigDataBinary);
			byte[] sigHash = hu.digest();

			curEntity = new SignedDocHash();
			curEntity.setOwnerId(ownerId);
			curEntity.setSigHash(new CertFingerprint(sigHash));
			curEntity.setOverHashId(Long.valueOf(SigDocOverHash.NULL_SIGDOCOVERHASHID));
			curEntity.setDuplicateNo(Integer.valueOf(0));
			// Entry type 9 marks rows whose signature hash was derived from the timestamp hash,
			// and 1 marks normal signatures. computeOverHashValue counts only types 1 and 2.
			curEntity.setEntryType(Long.valueOf(storeExtraHashValuesWithoutSig ? 9L : 1L));
			SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);

			curEntity.setDocHash(new CertFingerprint(docHashForEntry));
			if (null != timestampHash)
				curEntity.setTspHash(new CertFingerprint(timestampHash));
			// The algorithm marker follows the flag set earlier, not the hash algorithm used for
			// sigHash.
			curEntity.setHashAlgorithm(docHashForEntryIsSha256 ? EvidenceRecord.HASH_ALG_SHA256 : EvidenceRecord.HASH_ALG_SHA1);

			Logger.trace("Hash tree entry: sighash=" + DeviceHashCodec.encode(sigHash) + ", docHash=" + DeviceHashCodec.encode(docHashForEntry) + ", timestampHash=" + DeviceHashCodec.encode(timestampHash));

			// In bulk mode rows are only collected here and written after the loop.
			if (useBulkInsert)
				entities.add(curEntity);
			else {

				// Tracks whether this row already existed, so that related hashes are only added
				// to rows inserted by this call.
				boolean uniqueViolation = false;
				try {

					signedDocHashDao.insert(curEntity, connection);
					if (returnIdsOfNewEntries || hasRelatedHashes)
						ids[n] = curEntity.getId().longValue();

				} catch (Exception e) {
					// Set before the cause is checked. The flag only matters when the exception
					// below is not thrown.
					uniqueViolation = true;

					if (!isUniqueViolation(e))
						throw new ServiceException(115, "Die Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);

					if (throwInUniqueViolation)
						throw new ServiceException(4040, "Die Signatur gibt es bereits im Hashwert-Archiv. Hash='" + DeviceHashCodec.encode(sigHash) + "'.", e);

					Logger.info("Signature already exists in long term archive. Leaving it unchanged.");

					// The existing row's ID is looked up only when the caller asked for IDs. With
					// related hashes alone, ids[n] keeps its default 0 for this row.
					if (returnIdsOfNewEntries)
						ids[n] = findExistingSignatureId(signedDocHashDao, sigHash, docHashForEntry, ownerId, connection);

				}

				// Related hashes are linked only to rows that this call inserted. Existing rows
				// keep the links they already have.
				if (!uniqueViolation) {

					if (hasRelatedHashes)
						storeRelatedHashes(relatedHashes, Long.valueOf(ids[n]), connection);

				}

			}

		}

		// All rows collected above are inserted in one go, in the connection's transaction.
		if (useBulkInsert) try {

			curEntity = new SignedDocHash();
			// The fresh entity is only a template argument; the collected rows carry all the data.
			insertBulk(curEntity, entities.iterator(), false, 100, connection, true);

		} catch (Exception e) {

			// A unique violation in bulk mode cannot show which row clashed. Unless strict mode is
			// set, the whole call is repeated without bulk so each row's violation is handled on
			// its own.
			if (!isUniqueViolation(e))
				throw new ServiceException(115, "Eine Signatur kann nicht im Hashwert-Archiv gespeichert werden: " + e.getMessage(), e);
			else if (throwInUniqueViolation)
				throw new ServiceException(4040, "Eine Signatur gibt es bereits im Hashwert-Archiv.", e);

			// retry without bulk insert

			ids = storeSignatures(sigOrContentBinary, limitToOneSignerInfo, onlyThisDocHash, relatedHashes, timestampHash, throwInUniqueViolation, ownerId, returnIdsOfNewEntries, connection, false);

		}

		// A request for IDs must yield an array. This check catches a container that produced no
		// signatures.
		if (returnIdsOfNewEntries && (null == ids || ids.length == 0))
			throw new ServiceException("SignedDocHashID is still null.");

		return ids;
	}

	/**
	 * Looks up a hash among the related hashes and returns the ID of the SignedDocHash row it
	 * belongs to, or null when it is unknown. With several matches the first one found is used and
	 * a warning is logged.
	 */
	private final Long findRelatedHashId(byte docHash[], Connection connection) throws ServiceException {

		SigRelatedHashDao sigRelatedHashDao = new SigRelatedHashDao(requestContext, daoConfig);
		SigRelatedHash sigRelatedHash;
		sigRelatedHash = new SigRelatedHash();
		sigRelatedHash.setHash(new CertFingerprint(docHash));
		List<SigRelatedHash> relateds;
		try {
			relateds = sigRelatedHashDao.findMatching(sigRelatedHash, connection);
		} catch (Exception e) {
			throw new ServiceException(115, "Could not retrieve the signature related hash " + DeviceHashCodec.encode(docHash) + " from the database: " + e.getMessage(), e);
		}
		// Example: two matching rows give a warning, and the first row's owner ID decides the
		// result.
		int nRelated = relateds.size();
		if (0 == nRelated)
			return null;
		else if (1 != nRelated)
			Logger.logWarning("Found " + nRelated + " rows in the database for the signature related hash " + DeviceHashCodec.encode(docHash) + ". Will select the first of them to create the evidence record.");
		sigRelatedHash = relateds.get(0);

		return sigRelatedHash.getSignedDocHashId();

	}

	/**
	 * Inserts one SigRelatedHash row per array element, in array order, all pointing at docHashId.
	 * The first failure stops the loop with error 115, and rows inserted before it stay in the
	 * transaction.
	 */
	private final void storeRelatedHashes(byte[][] relatedHashes, Long docHashId, Connection connection) throws ServiceException {

		SigRelatedHashDao sigRelatedHashDao = new SigRelatedHashDao(requestContext, daoConfig);
		SigRelatedHash sigRelatedHash;
		for (byte[] relatedHash : relatedHashes) {

			Logger.trace("Hash tree entry: related hash=" + DeviceHashCodec.encode(relatedHash));
			sigRelatedHash = new SigRelatedHash();
			sigRelatedHash.setHash(new CertFingerprint(relatedHash));
			sigRelatedHash.setSignedDocHashId(docHashId);
			try {
				sigRelatedHashDao.insert(sigRelatedHash, connection);
			} catch (Exception e) {
				throw new ServiceException(115, "Could not store the signature related hashes in the hash tree archive: " + e.getMessage(), e);
			}

		}

	}

	/**
	 * Resolves the ID of the row that caused a unique violation. The row must be found exactly
	 * once by owner, signature hash and duplicate number 0, and must carry the same document hash.
	 * Otherwise one of the errors below is raised.
	 */
	private static long findExistingSignatureId(SignedDocHashDao signedDocHashDao, byte[] sigHash, byte[] docHash, Long ownerId, Connection connection) throws ServiceException {

		SignedDocHash hashEntity = new SignedDocHash();
		hashEntity.setOwnerId(ownerId);
		hashEntity.setSigHash(new CertFingerprint(sigHash));
		// Only duplicate number 0 is searched, which is the slot that storeSignatures inserts
		// into.
		hashEntity.setDuplicateNo(Integer.valueOf(0));
		List<SignedDocHash> list;
		try {
			list = signedDocHashDao.findMatching(hashEntity, connection);
		} catch (Exception e) {
			throw new ServiceException(115, "Die Signatur kann nicht im Hashwert-Archiv gespeichert werden, da ein Fehler bei der Suche nach Kollisionen aufgetreten ist: " + e.getMessage(), e);
		}

		// An empty result right after a unique violation means the row that clashed is not visible
		// under this owner and hash.
		if (list.isEmpty())
			throw new ServiceException(115, "Old signature could not be found, although it caused a unique-index-violation before. Sighash= " + DeviceHashCodec.encode(sigHash));

		if (list.size() != 1)
			throw new ServiceException(115, "Old signature found " + list.size() + " times. Sighash= " + DeviceHashCodec.encode(sigHash));

		hashEntity = list.get(0);
		CertFingerprint storedDocHash = hashEntity.getDocHash();
		byte[] oldDocHash = null;
		if (null != storedDocHash)
			oldDocHash = storedDocHash.getBytes();
		// Arrays.equals treats two nulls as equal, so a stored row without a document hash matches
		// a request without one.
		if (Arrays.equals(hashEntity.getSigHash().getBytes(), sigHash) &&
				Arrays.equals(oldDocHash, docHash))

			return hashEntity.getId();

		// The same signature hash stored for another document is reported as error 4040, with both
		// pairs of hashes in the message.
		throw new ServiceException(4040, "Der Signatur-Hashwert existiert schon im " +
				"Hasharchiv, aber für ein anderes Dokument. Alter sigHash " + DeviceHashCodec.encode(hashEntity.getSigHash().getBytes()) +
				", neuer sigHash " + DeviceHashCodec.encode(sigHash) + ", old docHash " +
				((hashEntity.getDocHash() == null) ? "is null" : DeviceHashCodec.encode(hashEntity.getDocHash().getBytes())) + ", new docHash " +
				DeviceHashCodec.encode(docHash));
	}

	/**
	 * Returns how many signature entries lie under an overhash, caching the value in its HashCount
	 * column. A cached value is returned as it is. Otherwise level 0 counts SignedDocHash rows of
	 * entry types 1 and 2, and higher levels sum their direct children.
	 */
	private final long computeOverHashValue(SigDocOverHash sigDocOverHash, Connection connection) throws ServiceException, SQLException, DatabaseException {

		long computedOverHashValue = 0;

		Long overHashValue = sigDocOverHash.getHashCount();
		if (null == overHashValue) {
			// Example: an uncounted level-0 overhash with three type-1 rows and two type-2 rows
			// gets 5 stored and returned. Rows of type 9 are not included.
			if (sigDocOverHash.getLevel().intValue() == 0) {

				// lowest level, count the signature entries
				SignedDocHash docHash = new SignedDocHash();
				docHash.setOverHashId(sigDocOverHash.getId());
				docHash.setEntryType(Long.valueOf(1L));
				computedOverHashValue = countMatching(docHash, connection);
				docHash.setEntryType(Long.valueOf(2L));
				computedOverHashValue += countMatching(docHash, connection);

			} else {

				// higher level, sum up the values of the child overhashes
				SigDocOverHash childNode = new SigDocOverHash();
				childNode.setParentId(sigDocOverHash.getId());
				// Children are loaded by parent ID. A child with a cached count contributes that
				// count unchanged.
				List<SigDocOverHash> list = findMatching(childNode, connection);
				SignedDocHash docHash;
				for (SigDocOverHash elem : list) {

					overHashValue = elem.getHashCount();
					// An uncounted child is counted by its own SignedDocHash rows of types 1 and
					// 2, whatever its level, and that count is written to the child before it is
					// added.
					if (null == overHashValue) {

						docHash = new SignedDocHash();
						docHash.setOverHashId(elem.getId());
						docHash.setEntryType(Long.valueOf(1L));
						overHashValue = countMatching(docHash, connection);
						docHash.setEntryType(Long.valueOf(2L));
						overHashValue += countMatching(docHash, connection);

						// so selects the row to update by ID, and si carries only the new
						// HashCount value.
						SigDocOverHash so = new SigDocOverHash();
						so.setId(elem.getId());
						SigDocOverHash si = new SigDocOverHash();
						si.setHashCount(overHashValue);
						updateMatching(si, so, connection);

					}

					computedOverHashValue += overHashValue;

				}

			}

			// store overhash value in database
			SigDocOverHash so = new SigDocOverHash();
			// The computed total is written back even when it is 0, so later calls take the cached
			// branch.
			so.setId(sigDocOverHash.getId());
			SigDocOverHash si = new SigDocOverHash();
			si.setHashCount(computedOverHashValue);
			updateMatching(si, so, connection);

		} else
			computedOverHashValue = overHashValue.longValue();

		return computedOverHashValue;

	}

	/**
	 * Sums the signature hash counts of every organisation over the year before now and reports
	 * now as the response date.
	 */
	public HashCountResponse countOrgSignatures(Connection connection) throws SQLException, ServiceException, ConfigParseException, ContactDirectoryEntryException, DatabaseException {

		Date toTime = new Date();
		Calendar cal = new GregorianCalendar();
		cal.setTime(toTime);
		// fromTime is set one year before the current time and passed as the start of the window.
		cal.add(Calendar.YEAR, -1);
		Date fromTime = cal.getTime();

		OrgDao orgDao = DaoFactory.getDao(OrgDao.class);
		List<Org> orgs = orgDao.findAll(connection);
		int signatureCount = 0;
		// Each organisation gets its own request with Boolean.FALSE as the last argument. The sum
		// is kept in an int and widened into the Long of the response.
		for (Org curOrg : orgs) {

			HashCountResponse count = countOrgSignatureHashes(connection, new OrgSignatureCountRequest(curOrg.getId(), fromTime, toTime, Boolean.FALSE));
			signatureCount += count.getSigHashCount().longValue();

		}
		HashCountResponse hashCountResponse = new HashCountResponse();
		hashCountResponse.setSigHashCount(Long.valueOf(signatureCount));
		hashCountResponse.setDate(toTime);
		hashCountResponse.setStatusCode(0);
		hashCountResponse.setStatusMsg("OK");
		return hashCountResponse;
	}

	/**
	 * Finds the archived row for raw signature data and returns its overhash ID. The input is
	 * hashed with HashUtils first, and the lookup uses that hash together with the owner. Returns
	 * null when nothing matches, and an array with zero or one element otherwise.
	 */
	public Long[] getSignedDocHashOverIds(byte[] sigHash, Long ownerId, Connection connection) throws ServiceException, SQLException {

		if (null == sigHash)
			throw new ServiceException("No signature data submitted");

		HashUtils hu = new HashUtils();
		hu.update(sigHash);
		byte[] hashValue = hu.digest();
		SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);
		SignedDocHash signedDocHash = new SignedDocHash();
		signedDocHash.setOwnerId(ownerId);
		signedDocHash.setSigHash(new CertFingerprint(hashValue));
		List<SignedDocHash> list = signedDocHashDao.findMatching(signedDocHash, connection);
		// A signature stored under several duplicate numbers gives several rows, which ends in the
		// exception below rather than in a longer array.
		int se = list.size();
		if (se == 0)
			return null;

		if (se > 1)
			throw new ServiceException("No signature data submitted");

		LinkedList<Long> overHashes = new LinkedList<Long>();
		for (SignedDocHash curDocHash : list) {

			Long overHashId = curDocHash.getOverHashId();
			long oh;
			// A database null is treated like the NULL marker after a warning, so such rows add no
			// ID.
			if (null == overHashId) {
				Logger.logWarning("OverhashID of signedDocHash " + curDocHash.getId() +
						" is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				oh = SigDocOverHash.NULL_SIGDOCOVERHASHID;
			} else
				oh = overHashId.longValue();
			if (oh != SigDocOverHash.NULL_SIGDOCOVERHASHID)
				overHashes.add(overHashId);

		}
		return overHashes.toArray(new Long[0]);
	}

	/**
	 * Wraps findArchiveTimeStampChains for service callers and turns errors into status codes
	 * instead of exceptions. A missing request or a request with no hash gets 105, and a
	 * ServiceException passes its own code and message on.
	 */
	public OverSignatureResponse getOverSignatures(OverSignaturesRequest overSignaturesRequest, Long ownerId, Connection connection) throws SQLException {

		OverSignatureResponse response = new OverSignatureResponse();
		String errorMsg;
		if (null == overSignaturesRequest) {

			errorMsg = "missing 'welroren.secpki.bo.reqGetOverSignaturesForDocument' in request";
			Logger.error(errorMsg);
			response.setStatusCode(105);
			response.setStatusMsg(errorMsg);
			return response;

		}

		byte[] sigHash = overSignaturesRequest.getSigHash();
		byte[] docHash = overSignaturesRequest.getDocHash();
		byte[] tspHash = overSignaturesRequest.getTspHash();
		// At least one of the three hashes must be set. Any of them can narrow the search.
		if (null == sigHash && null == docHash && null == tspHash) {

			errorMsg = "Signature hash, document hash or timestamp hash has to be set in the request.";
			Logger.error(errorMsg);
			response.setStatusCode(105);
			response.setStatusMsg(errorMsg);
			return response;

		}

		// records and overHashIds are filled in the same loop, so index i in one belongs to index
		// i in the other.
		ArrayList<byte[]> records = new ArrayList<byte[]>();
		ArrayList<Long> overHashIds = new ArrayList<Long>();
		Map<Long, List<ArchiveTimeStampEntry>> chains;
		try {
			chains = findArchiveTimeStampChains(sigHash, docHash, tspHash, ownerId, connection);

			for (Map.Entry<Long, List<ArchiveTimeStampEntry>> cur : chains.entrySet()) {

				overHashIds.add(cur.getKey());
				List<ArchiveTimeStampEntry> list = cur.getValue();

				// Each chain becomes one evidence record, with its timestamp entries in chain
				// order.
				EvidenceRecord record = new EvidenceRecord(list.toArray(new ArchiveTimeStampEntry[0]));
				try {
					records.add(record.getEncoded());
				} catch (Exception e) {
					throw new ServiceException(2005, "Could not encode the hash tree for the given signature hash: " + e.getMessage(), e);
				}

			}
		} catch (ServiceException ex) {

			// Encoding failures are thrown inside the try and land here too, so they come back as
			// status 2005 rather than propagating.
			Logger.error(ex.getMessage());
			response.setStatusCode(ex.getErrorCode());
			response.setStatusMsg(ex.getMessage());
			return response;

		}

		Logger.info("Preparing the response containing " + records.size() + " evidence records.");
		response.setEvidenceRecords(records.toArray(new byte[0][]));
		response.setOverHashIds(overHashIds.toArray(new Long[0]));
		response.setStatusCode(0);
		response.setStatusMsg("OK");
		return response;
	}

	/**
	 * Looks up archived rows by owner and whichever hashes are given, and builds one timestamp
	 * chain per row that sits in an overhash tree. The chains are keyed by overhash ID. When no
	 * row matches, the signature hash is tried as a related hash instead.
	 */
	private final Map<Long, List<ArchiveTimeStampEntry>> findArchiveTimeStampChains(byte[] sigHash, byte[] docHash, byte[] tspHash, Long ownerId, Connection connection) throws ServiceException, SQLException {

		SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);
		SignedDocHash queryObj = new SignedDocHash();

		queryObj.setOwnerId(ownerId);
		// Each hash that is not null is set on the same query object, so a row must match all
		// given hashes at once.
		if (null != sigHash) {

			Logger.info("Looking for signature hash " + DeviceHashCodec.encode(sigHash));

			queryObj.setSigHash(new CertFingerprint(sigHash));

		}
		if (null != docHash) {

			Logger.info("Looking for document hash " + DeviceHashCodec.encode(docHash));
			queryObj.setDocHash(new CertFingerprint(docHash));

		}
		if (null != tspHash) {

			Logger.info("Looking for timestamp hash " + DeviceHashCodec.encode(tspHash));
			queryObj.setTspHash(new CertFingerprint(tspHash));

		}

		List<SignedDocHash> docHashes = signedDocHashDao.findMatching(queryObj, connection);
		int docHashCount = docHashes.size();
		if (0 == docHashCount) {
			// The fallback only runs with a signature hash. A query using only document or
			// timestamp hashes that finds nothing fails with 4037 right away.
			Long relatedHashId = null == sigHash ? null : findRelatedHashId(sigHash, connection);
			if (null == relatedHashId)
				throw new ServiceException(4037, "The searched hash could not be found in the hash tree archive.");

			// to follow the references to the parent node with
			// relatedHashId, we need to find the SignedDocHashID where
			// this was stored
			queryObj = new SignedDocHash();
			// The related hash row only stores the owning SignedDocHash ID, so that row is loaded
			// by ID to continue as if it had matched directly.
			queryObj.setId(relatedHashId);

			docHashes = signedDocHashDao.findMatching(queryObj, connection);
			docHashCount = docHashes.size();

			// a SigRelatedHash entry references exactly one SignedDocHash
			// entry, so there must be exactly one SignedDocHash entry at
			// this place.

			if (docHashCount != 1)
				throw new ServiceException("There is no SignedDocHash with ID " + relatedHashId + " although there is an entry in SigRelatedHash referencing it.");
		}

		// On normal return the map has at least one entry, because the last row either adds its
		// chain or throws.
		Map<Long, List<ArchiveTimeStampEntry>> resultingChains = new HashMap<Long, List<ArchiveTimeStampEntry>>();

		// the last result determines whether or not an exception must be
		// thrown, so we have to prepare for errors in all but the last result
		for (int i = 0; i < docHashCount; i++) {

			// Rows before the last one may fail and are skipped. The last row's failure is thrown,
			// so a caller only sees an error when the last match fails.
			boolean lastEntry = i + 1 == docHashCount;
			SignedDocHash curDocHash = docHashes.get(i);
			Long overHashId = curDocHash.getOverHashId();

			long oh;
			if (null == overHashId) {

				Logger.logWarning("OverhashID of signedDocHash " + curDocHash.getId() + " is null. Should be SigDocOverHash.NULL_SIGDOCOVERHASHID.");
				oh = SigDocOverHash.NULL_SIGDOCOVERHASHID;

			} else

				oh = overHashId.longValue();

			// A row still marked with NULL_SIGDOCOVERHASHID is not yet under any overhash, so it
			// has no timestamp.
			if (oh == SigDocOverHash.NULL_SIGDOCOVERHASHID) {

				String docHashNotFound = "Der gesuchte Hashwert wurde im Hashwert-Archiv " + ((docHashCount > 1) ? docHashCount + " mal " : "") + "gefunden"
						+ ", aber es gibt" + ((docHashCount > 1) ? " für die Fundstelle " + i : "") + " noch keinen Überhashwert und damit auch keine Übersignatur (Zeitstempel).";
				// Example: three matches where only the last has no overhash end in 4048, with "3
				// mal" and "Fundstelle 2" in the message.
				if (lastEntry)
					throw new ServiceException(4048, docHashNotFound);
				continue;

			}

			List<ArchiveTimeStampEntry> arcChainEntries;

			Logger.info("Getting the archive timestamp sequence for overhash ID " + oh);
			try {
				// Chain failures are logged with their stack trace. For the last row, a
				// ServiceException keeps its own code, and other errors become 115.
				arcChainEntries = buildArchiveTimeStampChain(oh, signedDocHashDao, ownerId, connection);
			} catch (Exception ex2) {

				String errMsg = "Could not build the archive timestamp sequence for overhash ID " + oh + ": " + ex2.getMessage();

				Logger.logStackTraceWithMessage(ex2, errMsg);
				if (lastEntry) {

					if (ex2 instanceof ServiceException)
						throw (ServiceException) ex2;
					else
						throw new ServiceException(115, errMsg, ex2);

				}
				continue;

			}

			// Rows under the same overhash share one key, so a later row replaces an earlier row's
			// chain with the chain of that same overhash.
			resultingChains.put(overHashId, arcChainEntries);

		}

		return resultingChains;
	}

	/**
	 * Builds the timestamp chain for one level-0 overhash. It rebuilds the reduced hash tree up to
	 * the root, finds the single timestamp over that root, follows it to the timestamps that renew
	 * it, and then appends the chain of any archived row whose signature hash equals the hash of
	 * the last timestamp.
	 */
	private final List<ArchiveTimeStampEntry> buildArchiveTimeStampChain(long oh, SignedDocHashDao signedDocHashDao, Long ownerId, Connection connection) throws ServiceException, SQLException {

		ArchiveTimeStamp curTimestamp;
		byte[] tspBinary;
		HashTreeBranch rootNode;
		try {

			// build the hash tree from the leaf rows up to the root
			HashTreeBranch lowestLevel = buildHashTree(oh, signedDocHashDao, connection);
			// Any failure while rebuilding the tree is reported as an inconsistent database with
			// error 115.
			rootNode = buildOverHashTree(oh, lowestLevel, signedDocHashDao, connection);

		} catch (Exception e) {
			throw new ServiceException(115, "Database inconsistent: " + e.getMessage(), e);
		}

		SigDocOverSigDao sigDocOverSigDao = new SigDocOverSigDao(requestContext, daoConfig);
		SigDocOverSig queryObj = new SigDocOverSig();
		// The root node carries the overhash ID that buildOverHashTree set on it, and that ID is
		// the key for the timestamp over the root.
		queryObj.setOverHashId(rootNode.getOverHashId());
		List<SigDocOverSig> SigDocOverSigDaos = sigDocOverSigDao.findMatching(queryObj, connection);
		int timestampCount = SigDocOverSigDaos.size();

		// Code 4037 means not yet timestamped. findArchiveTimeStampChains passes it on, and the
		// recursive call below treats it as the end of the chain.
		if (timestampCount < 1)
			throw new ServiceException(4037, "There is no archive time stamp for the searched hash value in the hash tree archive yet.");

		if (timestampCount > 1)
			throw new ServiceException(115, "There are " + timestampCount + " archive time stamps for the searched hash value in the hash tree archive yet.");

		List<SigDocOverSig> sigDocOverSigChain;
		try {
			// The first timestamp covers the root hash. The rest of the list are renewals over it.
			sigDocOverSigChain = getParentChain(SigDocOverSigDaos.get(0), connection);
		} catch (Exception e) {
			throw new ServiceException(115, "Archive time stamp chain could not be retrieved: " + e.getMessage(), e);
		}

		int chainLength = sigDocOverSigChain.size();
		List<ArchiveTimeStampEntry> arcChainEntries = new ArrayList<ArchiveTimeStampEntry>();
		byte[] sha256OfLastTsp = null;
		for (int i = 0; i < chainLength; i++) {

			// Only the first entry carries the hash tree. Later timestamps are checked against the
			// timestamp before them, so they get null.
			rootNode = i == 0 ? rootNode : null;
			tspBinary = sigDocOverSigChain.get(i).getData();
			try {
				curTimestamp = new ArchiveTimeStamp(new ByteArrayInputStream(tspBinary));
			} catch (Exception e) {
				throw new ServiceException(2016, "Cound not parse a time stamp over the hash tree for the given signature hash: " + e.getMessage(), e);
			}

			// Only the last timestamp's bytes are hashed, because a renewal stored as a normal
			// archive row would be found under that hash.
			if (i == chainLength - 1) {

				// get SHA-256 hash over the last timestamp blob to find
				// the hash tree entry for it

				HashUtils hashUtil = new HashUtils();
				hashUtil.update(tspBinary);
				sha256OfLastTsp = hashUtil.digest();

			}

			arcChainEntries.add(new ArchiveTimeStampEntry(rootNode, curTimestamp));

		}

		Map<Long, List<ArchiveTimeStampEntry>> relatedChains;

		Logger.info("Looking for a hash tree entry for the timestamp with SHA-256 hash " + DeviceHashCodec.encode(sha256OfLastTsp) + ".");

		try {
			// Recursion: the hash of the last timestamp is searched as a signature hash of the
			// same owner. That row's own chain continues this one.
			relatedChains = findArchiveTimeStampChains(sha256OfLastTsp, null, null, ownerId, connection);
		} catch (ServiceException ex3) {
	
			// 4037 only means the chain ends here. Every other error, including 4048, is passed
			// on.
			if (ex3.getErrorCode() == 4037) {

				Logger.info("There is no ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash " + DeviceHashCodec.encode(sha256OfLastTsp) + ".");
				relatedChains = null;
	
			} else
				throw ex3;

		}

		int nRelated = null == relatedChains ? 0 : relatedChains.size();
		if (nRelated > 0) {

			// The continuation must be unique. Two chains for one timestamp hash cannot both be
			// appended.
			if (nRelated > 1)
				throw new ServiceException("There are " + nRelated + " ArchiveTimeStampChains for the hash tree entry for the timestamp with SHA-256 hash " + DeviceHashCodec.encode(sha256OfLastTsp) + ".");

			// The continuation's entries already carry their own hash tree in the first entry, so
			// they are appended unchanged.
			List<ArchiveTimeStampEntry> relChain = relatedChains.values().iterator().next();
			// add the relChain at the end of arcChainEntries
			arcChainEntries.addAll(relChain);

			Logger.debug("Added " + relChain.size() + " ArchiveTimeStamps for the hash tree entry of the timestamp with SHA-256 hash " + DeviceHashCodec.encode(sha256OfLastTsp) + ".");
		}
		return arcChainEntries;
	}

	/**
	 * Follows ParentSigId links from the given timestamp and returns it together with every
	 * timestamp reached, in link order. importHashTree sets ParentSigId on an older timestamp to
	 * the ID of the one that renews it. Each link must match exactly one row.
	 */
	private final List<SigDocOverSig> getParentChain(SigDocOverSig firstElement, Connection connection) throws SQLException, ServiceException {

		SigDocOverSigDao sigDocOverSigDao = new SigDocOverSigDao(requestContext, daoConfig);
		List<SigDocOverSig> chain = new ArrayList<SigDocOverSig>();
		SigDocOverSig curElement = firstElement;
		SigDocOverSig queryObj;
		List<SigDocOverSig> res;
		Long parentId;
		chain.add(curElement);
		while (null != (parentId = curElement.getParentSigId())) {

			queryObj = new SigDocOverSig();
			queryObj.setId(parentId);
			res = sigDocOverSigDao.findMatching(queryObj, connection);
			if (res.isEmpty())
				throw new ServiceException("Referenced parent over-signature not found in the long term hash archive. ID=" + parentId);
			if (res.size() > 1)
				throw new ServiceException("Referenced parent over-signature found several times in the long term hash archive. ID=" + parentId);
			curElement = res.get(0);
			chain.add(curElement);
		}

		return chain;
	}

	/**
	 * Builds the lowest tree branch for one overhash from all its SignedDocHash rows in ascending
	 * ID order. Each row adds its signature hash, then its document hash, its related hashes and
	 * its timestamp hash as leaves, skipping parts that are null.
	 */
	private final HashTreeBranch buildHashTree(long overHashId, SignedDocHashDao signedDocHashDao, Connection connection) throws ServiceException, SQLException, DatabaseException {

		SignedDocHash queryObj = new SignedDocHash();
		queryObj.setOverHashId(Long.valueOf(overHashId));
		// Leaf order follows the row IDs, so the database must return them sorted. The loop below
		// checks this.
		queryObj.setOrderBy("SignedDocHashID ASC");
		List<SignedDocHash> hashes = signedDocHashDao.findMatching(queryObj, connection);

		if (hashes.isEmpty())
			throw new ServiceException("No SignedDocHashes found with overHashId " + overHashId + " in the long term hash archive.");

		List<HashTreeNode> leafNodes = Collections.synchronizedList(new LinkedList<HashTreeNode>());
		SigRelatedHashDao sigRelatedHashDao = new SigRelatedHashDao(requestContext, daoConfig);

		// Related hashes are preloaded in one range query when possible. A null map means each row
		// fetches its own list below.
		Map<Long, LinkedList<SigRelatedHash>> relatedHashesMap = fetchRelatedHashes(hashes, sigRelatedHashDao, connection);
		Long lastSignedDocHashId = null;

		for (SignedDocHash curDoc : hashes) {

			Long signedDocHashId = curDoc.getId();
			// Example: IDs 10, 12, 11 fail at 11, and a repeated ID fails too, since the check
			// requires strictly rising IDs.
			if (null != lastSignedDocHashId && null != signedDocHashId && lastSignedDocHashId.intValue() >= signedDocHashId.intValue())
				throw new ServiceException("The hash tree cannot be exported, because the signature hashes delivered by the database are not in ascending order. " + "ID " + signedDocHashId + " followed after ID " + lastSignedDocHashId + ". Maybe a SignedDocHash was removed from the database or the orderby did not work.");

			lastSignedDocHashId = signedDocHashId;

			// Example: a row with a document hash, two related hashes and no timestamp hash adds
			// four leaves: signature, document, related, related.
			leafNodes.add(new HashTreeLeaf(curDoc.getSigHash().getBytes(), null, OidRegistry.fromBytes(OidRegistry.SHA256)));
			byte hash[];
			CertFingerprint dochash = curDoc.getDocHash();
			if (null != dochash) {

				hash = dochash.getBytes();
				leafNodes.add(new HashTreeLeaf(hash, null, OidRegistry.fromBytes(OidRegistry.SHA256)));

			}

			Collection<SigRelatedHash> rh;
			if (null == relatedHashesMap)
				rh = sigRelatedHashDao.findAllSorted(curDoc.getId(), connection);

			else
				rh = relatedHashesMap.get(curDoc.getId());

			if (null != rh)
				for (SigRelatedHash cur : rh)
					leafNodes.add(new HashTreeLeaf(cur.getHash().getBytes(), null, OidRegistry.fromBytes(OidRegistry.SHA256)));

			CertFingerprint tsphash = curDoc.getTspHash();
			if (null != tsphash) {

				hash = tsphash.getBytes();
				leafNodes.add(new HashTreeLeaf(hash, null, OidRegistry.fromBytes(OidRegistry.SHA256)));

			}

		}

		// All leaves of all rows sit side by side under one branch.
		return new HashTreeBranch(leafNodes, null, OidRegistry.fromBytes(OidRegistry.SHA256));
	}

	/**
	 * Climbs from a level-0 overhash to the root and wraps the subtree built so far at each level.
	 * Siblings appear as leaves holding their stored hashes, so the result is a reduced tree along
	 * one path with the given overhash ID on its top node.
	 */
	private final HashTreeBranch buildOverHashTree(long overHashId, HashTreeBranch startBranch, SignedDocHashDao signedDocHashDao, Connection connection) throws SQLException, ServiceException {

		SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao(requestContext, daoConfig);

		HashTreeBranch curNode = startBranch;
		Long curId = Long.valueOf(overHashId);
		Long parentId;
		List<SigDocOverHash> openHashesList;
		Long lastSigDocOverHashId;
		HashTreeNode curHtNode;

		do {

			SigDocOverHash queryObj = new SigDocOverHash();
			queryObj.setId(curId);
			Logger.info("Retrieving overhash " + curId);
			List<SigDocOverHash> results = sigDocOverHashDao.findMatching(queryObj, connection);

			if (results.isEmpty())
				throw new ServiceException("Referenced over-hash not found in the long term hash archive. ID=" + curId);
			if (results.size() > 1)
				throw new ServiceException("Referenced over-hash found several times in the long term hash archive. ID=" + curId);

			SigDocOverHash parent = results.get(0);
			// A row without a parent is the root, and curNode is tagged with its ID for the
			// timestamp lookup.
			parentId = parent.getParentId();
			if (null == parentId) {

				// curNode is the root node now

				openHashesList = new ArrayList<SigDocOverHash>();
				openHashesList.add(parent);
				curNode.setOverHashId(curId);

				break;

			}

			// all child rows for the retrieved parent row

			queryObj = new SigDocOverHash();
			// All children of the parent are loaded in ascending ID order. That order fixes where
			// each sibling sits in the new branch.
			queryObj.setParentId(parentId);
			queryObj.setOrderBy("SigDocOverHashID ASC");

			openHashesList = sigDocOverHashDao.findMatching(queryObj, connection);
			if (openHashesList.isEmpty())
				throw new ServiceException("Signature over-hash " + curId + " just disappeared from the long term hash archive.");

			LinkedList<HashTreeNode> inNodes = new LinkedList<HashTreeNode>();
			SigDocOverHash curElem;

			lastSigDocOverHashId = null;
			for (int i = 0; i < openHashesList.size(); i++) {

				curElem = openHashesList.get(i);
				Long curSigDocOverHashId = curElem.getId();
				if (null != lastSigDocOverHashId && null != curSigDocOverHashId)
					if (lastSigDocOverHashId.intValue() >= curSigDocOverHashId.intValue())
						throw new ServiceException("The hash tree cannot be exported, because the overhashes delivered by the database are not in ascending order. " + "ID " + curSigDocOverHashId + " followed after ID " + lastSigDocOverHashId + ". Maybe an OverHash was removed from the database or the orderby did not work.");
					else
						Logger.trace("Order of SigDocOverHash is correct, " + lastSigDocOverHashId + " followed by " + curSigDocOverHashId);
				lastSigDocOverHashId = curSigDocOverHashId;

				// The child on the path is replaced by the subtree built so far. Example: siblings
				// 5, 7 and 9 with curId 7 give the branch leaf 5, subtree, leaf 9.
				if (curSigDocOverHashId.intValue() == curId.intValue())
					curHtNode = curNode;

				else
					curHtNode = new HashTreeLeaf(curElem.getHash().getBytes(), null, OidRegistry.fromBytes(OidRegistry.SHA256));

				inNodes.add(curHtNode);

			}

			// The new branch becomes the subtree for the next level up, and the loop only ends at
			// the root.
			curNode = new HashTreeBranch(inNodes, null, OidRegistry.fromBytes(OidRegistry.SHA256));
			curId = parentId;

		} while (true);
		return curNode;
	}

	/**
	 * Decides whether the related hashes of a set of rows can be loaded in one range query. The
	 * range is the span from the smallest to the largest row ID. A span over 50000 returns null,
	 * which tells buildHashTree to query each row separately.
	 */
	private static Map<Long, LinkedList<SigRelatedHash>> fetchRelatedHashes(Collection<SignedDocHash> res, SigRelatedHashDao sigRelatedHashDao, Connection connection) throws SQLException, DatabaseException, ConfigParseException, ContactDirectoryEntryException {

		// Starts at Integer.MAX_VALUE so the first ID read replaces it. Every ID must be non-null
		// for the loop to run.
		long minSigDocId = Integer.MAX_VALUE;
		long maxSigDocId = 0;
		for (SignedDocHash curDoc : res) {

			long id = curDoc.getId().longValue();
			if (id < minSigDocId)
				minSigDocId = id;
			if (id > maxSigDocId)
				maxSigDocId = id;

		}

		Map<Long, LinkedList<SigRelatedHash>> map;
		String errMsg = "The SigRelatedHash entries for the SignedDocHashes in the range from " + minSigDocId + " to " + maxSigDocId + " will ";
		// Example: IDs 100 and 60200 span 60100, which is over the limit, so the result is null.
		if (maxSigDocId - minSigDocId > 50000) {

			Logger.info(errMsg + "not be selected at once, " + "since the range is too large. Instead, " + "selects for single values will follow.");
			map = null;

		} else {

			Logger.info(errMsg + "be selected at once.");
			map = sigRelatedHashDao.groupByDocHashIdRange(minSigDocId, maxSigDocId, connection);
			Logger.info("Retrieved " + map.size() + " SigRelatedHash entries.");

		}

		return map;
	}

	/**
	 * Counts, for one organisation and date range, the signature entries under its level-1
	 * overhashes and optionally the timestamps whose chains end at a root hash it owns. Missing
	 * input gives status 105, and success gives status 0.
	 */
	public HashCountResponse countOrgSignatureHashes(Connection connection, OrgSignatureCountRequest reqGetNumberOfSigHashesForOrg) throws ConfigParseException, ContactDirectoryEntryException, DatabaseException, ServiceException, SQLException {

		HashCountResponse ret = new HashCountResponse();
		if (null == reqGetNumberOfSigHashesForOrg) {

			ret.setStatusCode(105);
			ret.setStatusMsg("missing object welroren.secpki.bo.ReqGetOrgSigHashCount in request");
			return ret;

		}

		Long orgId = reqGetNumberOfSigHashesForOrg.getOrgId();
		if (null == orgId) {

			ret.setStatusCode(105);
			ret.setStatusMsg("missing org ID in request object");
			return ret;

		}

		long userOrgId = orgId.longValue();
		// The window is built from the start date and from the end date after DateUtils.add with
		// 1, and the range condition below uses them in that order.
		Date fromTime = DateUtils.add(reqGetNumberOfSigHashesForOrg.getEndDate(), 1);
		Date toTime = reqGetNumberOfSigHashesForOrg.getStartDate();

		SigDocOverHashDao overHashDao = new SigDocOverHashDao(requestContext, daoConfig);

		int nOverSignature = 0;
		long nOverHash = 0;
		List<SigDocOverHash> resultOverHashes;

		SigDocOverHash queryOverHash = new SigDocOverHash(); // condition object
		queryOverHash.setOwnerId(Long.valueOf(userOrgId));
		queryOverHash.setLevel(Integer.valueOf(1));
		queryOverHash.addBetweenCondition("datecreated", 10, toTime, fromTime);
		resultOverHashes = overHashDao.findMatching(queryOverHash, connection);
		// Counts come from computeOverHashValue, which also caches them in the overhash rows
		// during this read.
		for (SigDocOverHash curOverHash : resultOverHashes)

			nOverHash += computeOverHashValue(curOverHash, connection);

		if (reqGetNumberOfSigHashesForOrg.isCountOverSignatures()) {

			SigDocOverSigDao overSigDao = new SigDocOverSigDao(requestContext, daoConfig);
			SigDocOverSig queryOverSigEntity = new SigDocOverSig();
			queryOverSigEntity.addCondition("datecreated", 6, toTime);
			queryOverSigEntity.addCondition("datecreated", 8, fromTime);
			// The pattern object has only ID, ParentSigId and OverHashId set, which are the only
			// fields the chain walk below reads.
			SigDocOverSig predeccesors = new SigDocOverSig();
			predeccesors.setId(Long.valueOf(1L));
			predeccesors.setParentSigId(Long.valueOf(1L));
			predeccesors.setOverHashId(Long.valueOf(1L));

			queryOverSigEntity.setSelectPattern(predeccesors);
			List<SigDocOverSig> queryResult = overSigDao.findMatching(queryOverSigEntity, connection);
			if (!queryResult.isEmpty()) {

				// compute timestamp chains
				HashMap<Long, SigDocOverSig> overSigs = new HashMap<Long, SigDocOverSig>(queryResult.size());
				// index the over signatures by the ID of the over signature
				// they refer to

				for (SigDocOverSig parent : queryResult) {
					// The map is keyed by ParentSigId, so the value is the older timestamp that
					// the key's timestamp renews.
					Long predecessorId = parent.getParentSigId();
					if (null != predecessorId)
						overSigs.put(predecessorId, parent);
				}

				int chainLength;
				Long rootOverHashId;
				SigDocOverSig successor;
				// Each timestamp in the result is counted once when its chain reaches a root owned
				// by the organisation, so a root with two renewals can count three times.
				for (SigDocOverSig timestampLeaf : queryResult) {

					chainLength = 1;
					// Only the timestamp over a root has an overhash ID. Renewals step back
					// through the map to the timestamp they renew.
					while (null == (rootOverHashId = timestampLeaf.getOverHashId())) {

						// Example: A over overhash 5 with ParentSigId B, and B with ParentSigId C,
						// gives the map B to A and C to B. C then walks to B and to A in two
						// steps.
						successor = overSigs.get(timestampLeaf.getId());
						if (null == successor)
							throw new SQLException("An inconsistent time stamp chain has been found: over signature " + timestampLeaf.getId() + " does not refer to a root overhash but is not the " + "oversignature for any other oversignature.");

						// Walks longer than 100 steps are treated as a loop and reported as
						// inconsistent.
						if (++chainLength > 100)
							throw new SQLException("An inconsistent time stamp chain has been found. It " + "contains a loop. Over signature " + timestampLeaf.getId() + " points to the successor with ID " + timestampLeaf.getParentSigId() + ".");

						timestampLeaf = successor;
					}

					queryOverHash = new SigDocOverHash();
					queryOverHash.setId(rootOverHashId);
					List<SigDocOverHash> rootDocs = overHashDao.findMatching(queryOverHash, connection);

					int nRoots = rootDocs.size();
					if (1 != nRoots)
						throw new SQLException("A time stamp references the root hash " + rootOverHashId + ", but this hash was found " + nRoots + " in SecPKI's database.");

					queryOverHash = rootDocs.get(0);
					// The owner of the root overhash decides whether this timestamp counts for the
					// requested organisation.
					if (queryOverHash.getOwnerId().longValue() == userOrgId)

						nOverSignature++;
				}

			}
		}

		ret.setOverSignatureCount(Integer.valueOf(nOverSignature));
		ret.setSigHashCount(Long.valueOf(nOverHash));
		ret.setStatusCode(0);
		ret.setStatusMsg("OK");
		return ret;
	}

	/**
	 * Imports the archive timestamps of an evidence record in their given order. Each timestamp is
	 * verified, its hash tree is stored when it has one, and the timestamp is inserted unless its
	 * hash is already known. A renewal is linked to the earlier timestamp whose hash matches its
	 * message imprint.
	 */
	public void importHashTree(EvidenceRecordImport importer, Connection connection) throws ServiceException, DatabaseException, SQLException, ParseException {

		Long ownerId = daoConfig.getOriginHost();
		SigDocOverSigDao overSigDao = new SigDocOverSigDao(requestContext, daoConfig);
		// All existing timestamps are loaded and indexed by the HashUtils hash of their data, so
		// duplicates and renewal targets are found without more queries.
		List<SigDocOverSig> results = overSigDao.findMatching(new SigDocOverSig(), connection);
		SigDocOverSig curObj;
		int nElems = results.size();
		HashMap<CertFingerprint, SigDocOverSig> currentArcStamps = new HashMap<CertFingerprint, SigDocOverSig>(nElems);
		for (int i = 0; i < nElems; i++) {

			curObj = results.get(i);

			HashUtils hu = new HashUtils();
			hu.update(curObj.getData());
			CertFingerprint fp = new CertFingerprint(hu.digest());
			currentArcStamps.put(fp, curObj);

		}

		// Timestamps are verified with the chain validator that the contact directory gives for
		// this host's owner ID.
		ProcessorProvider cdProv = requestContext.getContactDirectory(connection);
		ChainValidator chainValidator = cdProv.getProcessor(ownerId, connection);
		int tolerateFutureMinutes = requestContext.getServerConfig().getOversigTSPServerFutureTimetolerance();
		ArchiveTimeStampEntry[] newArchiveTimeStampEntries = importer.getArchiveTimeStamps();

		int nEntries = null == newArchiveTimeStampEntries ? 0 : newArchiveTimeStampEntries.length;
		// verify each archive time stamp before importing it
		Long merkleId;
		ArchiveTimeStamp arcStamp;
		for (int ae = 0; ae < nEntries; ae++) {

			// Verification runs first, so an invalid timestamp stops the import before anything
			// for it is written.
			importer.verify(ae, chainValidator, tolerateFutureMinutes);

			ArchiveTimeStampEntry cur = newArchiveTimeStampEntries[ae];
			HashTreeNode node = cur.getHashTree();

			// Without a hash tree, this entry is a renewal over a previous timestamp rather than a
			// timestamp over a root hash.
			if (null == node) {

				Logger.info("The ArchiveTimeStamp  " + ae + " from imported evidence record does not contain a reduced hash tree.");
				merkleId = null;

			} else {

				Logger.info("Get over hashes from imported hash tree with root hash at ArchiveTimeStamp " + ae + ".");
				Integer batchId = importer.getBatchNo();
				// The root is stored at level depth minus 2, and each step down lowers the level
				// by one. Example: depth 4 gives overhash levels 2, 1 and 0, and the leaves below
				// level 0 become SignedDocHash rows.
				merkleId = importHashTreeNode(node, node.getDepth() - 2, ownerId, batchId,
						null, connection);

			}

			arcStamp = cur.getTimeStamp();
			if (null == arcStamp)
				throw new ServiceException("Archive time stamp from imported hash tree has no time stamp data.");

			byte[] rawTimestamp = arcStamp.getEncoded();
			if (null == rawTimestamp)
				throw new ServiceException("Archive time stamp from imported hash tree has no encoded data.");

			HashUtils hu = new HashUtils();
			hu.update(rawTimestamp);
			byte[] timestampHash = hu.digest();
			// The lookup uses the same HashUtils hash that built the map, so a timestamp imported
			// twice is only logged.
			SigDocOverSig currentTimestamp = currentArcStamps.get(new CertFingerprint(timestampHash));

			if (null != currentTimestamp) {

				Logger.info("Archive time stamp " + ae + " from imported hash tree already exists in the database.");

			} else {

				Integer algorithmID = null;
				arcStamp = cur.getTimeStamp();
				if (null == arcStamp)
					throw new ServiceException("Archive time stamp " + ae + " from imported hash tree has no time stamp data.");

				// The timestamp's own digest algorithm is preferred, and the entry's algorithm is
				// the fallback.
				Asn1AlgorithmIdentifier algId = arcStamp.getDigestAlgorithm();
				if (null == algId)
					algId = cur.getDigestAlgorithm();
				if (null == algId)
					throw new ServiceException("Archive time stamp " + ae + " from evidence record has no algorithm identifier.");

				// Only SHA-256 and SHA-1 with explicit NULL parameters are recognised. Any other
				// identifier stops the import.
				if (algId.equals(new Asn1AlgorithmIdentifier(OidRegistry.fromBytes(OidRegistry.SHA256), Asn1Null.INSTANCE)))
					algorithmID = EvidenceRecord.TS_ALG_SHA256;
				else if (algId.equals(new Asn1AlgorithmIdentifier(OidRegistry.fromBytes(OidRegistry.SHA1), Asn1Null.INSTANCE)))
					algorithmID = EvidenceRecord.TS_ALG_SHA1;
				else
					throw new ServiceException("Algorithm identifier " + algorithmID + " from archive time stamp " + ae + " is not supported.");

				currentTimestamp = null;
				// A renewal must come after the timestamp it covers, either in the database or
				// earlier in this import, because its message imprint is looked up in the map.
				if (null == merkleId) {

					OidRegistry algorithmOid = arcStamp.getHashAlgorithm().getOid();
					if (algorithmOid.matches(OidRegistry.SHA256) || algorithmOid.matches(OidRegistry.SHA384) || algorithmOid.matches(OidRegistry.SHA512) || algorithmOid.matches(OidRegistry.SHA3_256) || algorithmOid.matches(OidRegistry.SHA3_384) || algorithmOid.matches(OidRegistry.SHA3_512)) {

						currentTimestamp = currentArcStamps.get(new CertFingerprint(arcStamp.getMessageImprint()));
						if (null == currentTimestamp)
							throw new ServiceException("The archive time stamp " + ae + " from the imported hash tree refers to a previous archive time stamp " + "having the hashed message " + DeviceHashCodec.encode(arcStamp.getMessageImprint()) + ". However, no such timestamp could " + "be found in SecPKI's database.");

					} else
						throw new ServiceException("The hash tree import only supports SHA-256, SHA-384, " + "SHA-512, SHA3-256, SHA3-384 and SHA3-512 timestamps, not " + arcStamp.getHashAlgorithm());

				}

				SigDocOverSig sigDocOverSig;
				sigDocOverSig = new SigDocOverSig();
				sigDocOverSig.setAlgorithm(algorithmID);
				sigDocOverSig.setOverHashId(merkleId);
				sigDocOverSig.setData(rawTimestamp);
				sigDocOverSig.setDateCreated(arcStamp.getGenerationTime());
				// A renewal is stored with a null overhash ID. countOrgSignatureHashes relies on
				// this when it walks back to the root timestamp.
				overSigDao.insert(sigDocOverSig, connection);

				Long newSigId = sigDocOverSig.getId();

				Logger.info("Imported archive time stamp " + ae + " created at " + arcStamp.getGenerationTime() + " from hash tree for " + ((null != currentTimestamp) ? "over sig " + currentTimestamp.getId() : "root hash " + merkleId) + " and assigned ID " + newSigId + ". The SHA-256 hash over " + "this timestamp is " + DeviceHashCodec.encode(timestampHash) + ".");

				// Added to the map so later entries of the same record can refer to this
				// timestamp.
				currentArcStamps.put(new CertFingerprint(timestampHash), sigDocOverSig);

				// link new timestamp with timestamp found in database
				if (null != currentTimestamp) {

					// The older timestamp's ParentSigId is pointed at the new one, which is the
					// link that getParentChain follows.
					SigDocOverSig so = new SigDocOverSig();
					so.setId(currentTimestamp.getId());
					SigDocOverSig si = new SigDocOverSig();
					si.setParentSigId(newSigId);

					long m = overSigDao.updateMatching(si, so, connection);
					// The update is matched by ID, so anything other than exactly one changed row
					// is treated as an error.
					if (1l != m)
						throw new ServiceException("The SQL update of SigDocOverSig " + currentTimestamp.getId() + " to set a reference to SigDocOverSig " + newSigId + " should have changed exactly one row but it has changed " + m + " rows instead.");

				}
			}
		}

	}

	/**
	 * Recursively stores an imported tree node as an overhash row at level moveToLeaf under
	 * currentSigDocOverHashId and returns its ID. Once moveToLeaf drops below 0, leaves are stored
	 * as SignedDocHash rows and null is returned. An existing equal overhash is reused, and its
	 * subtree is skipped when an existing level-0 overhash already has rows.
	 */
	private final Long importHashTreeNode(HashTreeNode curNode, int moveToLeaf, Long ownerId, Integer batchNr, Long currentSigDocOverHashId, Connection connection) throws DatabaseException, ServiceException, SQLException {

		Long oh;
		byte hash[];

		// Below level 0 the node must be a leaf under an overhash. Only SignedDocHash leaves are
		// stored, and all other leaves are ignored.
		if (moveToLeaf < 0) {

			Objects.requireNonNull(currentSigDocOverHashId, "SignedDocHash entries cannot be inserted without an overhashId during the hash tree import.");

			HashTreeLeaf leaf = (HashTreeLeaf) curNode;
			if (leaf.isSignedDocHashLeaf()) { // it is a SignedDocHash leaf -> if not, is an OverHash node

				byte[] sigHash = leaf.getHash();
				byte[] docHash_1 = leaf.getDocHash();
				byte[] docHash_2 = leaf.getTspHash();
				byte[][] relatedHashes = leaf.getRelatedHashes();
				Integer sequenceNo = leaf.getEntryType();
				// backupDoublette is true here, so a signature already in the archive is stored
				// again with the next duplicate number under the imported overhash.
				storeSignedDocHash(sigHash, docHash_1, docHash_2, relatedHashes,
						ownerId, sequenceNo == null ? 1l : sequenceNo.intValue(),
						false, true, currentSigDocOverHashId, connection);

			}

			return null;

		} else if (curNode instanceof HashTreeBranch)

			hash = ((HashTreeBranch) curNode).getRootHash();
		else
			hash = ((HashTreeLeaf) curNode).getHash();
		SigDocOverHashDao overHashDao = new SigDocOverHashDao(requestContext, daoConfig);

		SigDocOverHash insertObj;

		// The child count decides whether several existing matches make the import ambiguous and
		// whether any children are walked below.
		int nChildren = curNode.getChildCount();
		List<SigDocOverHash> queryResult;
		// Existing overhashes must match on hash, parent, level, batch and owner, so the same hash
		// elsewhere in the tree is not reused.
		SigDocOverHash queryOverHash = new SigDocOverHash();
		queryOverHash.setHash(new CertFingerprint(hash));
		queryOverHash.setParentId(currentSigDocOverHashId);
		queryOverHash.setLevel(Integer.valueOf(moveToLeaf));
		queryOverHash.setBatchNo(batchNr);
		queryOverHash.setOwnerId(ownerId);
		queryResult = overHashDao.findMatching(queryOverHash, connection);
		int nExisting = queryResult.size();
		boolean overHashExists = false;
		if (nExisting == 1) {

			Logger.info("There are 1 instances of the overhash " + DeviceHashCodec.encode(hash) + " from the imported hash tree in database already. Skipping the import of this overhash.");

			insertObj = queryResult.get(0);
			oh = insertObj.getId();
			overHashExists = true;

		} else {

			// Several matches only matter when children must be attached. For a node without
			// children a new row is inserted anyway.
			if (nExisting > 1 && 0 < nChildren)
				throw new ServiceException("There are " + nExisting + " instances of the overhash " + DeviceHashCodec.encode(hash) + " from the imported hash tree in database already. It is unclear " + "to which of them the imported subtree should be assigned.");

			insertObj = new SigDocOverHash();
			insertObj.setOwnerId(ownerId);
			insertObj.setBatchNo(batchNr);
			insertObj.setLevel(Integer.valueOf(moveToLeaf));
			insertObj.setParentId(currentSigDocOverHashId);
			insertObj.setHash(new CertFingerprint(hash));
			overHashDao.insert(insertObj, connection);

			oh = insertObj.getId();

			if (null == oh)
				throw new ServiceException("Over hash has been inserted into database without an ID.");

			Logger.info("Inserted over hash " + DeviceHashCodec.encode(hash) + " for parent overhash " + currentSigDocOverHashId + " and assigned ID " + oh + ".");

		}

		// Children are imported with the new or reused ID as their parent and with the level
		// lowered by one.
		if (0 < nChildren) { // descend into the hash tree and import the child nodes

			boolean relatedDocsStem = false;
			// Only a reused level-0 overhash is checked for existing SignedDocHash rows. Higher
			// reused levels always walk their children.
			if (overHashExists && moveToLeaf == 0) {

				// an existing lowest-level over hash may still lack its
				// SignedDocHash entries, so check for them

				SignedDocHash queryDocHash = new SignedDocHash();
				queryDocHash.setOverHashId(oh);
				SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);
				long nDocHashes = signedDocHashDao.countMatching(queryDocHash, connection);
				if (nDocHashes > 0) {

					relatedDocsStem = true;
					Logger.info("The " + nDocHashes + " SignedDocHash entries for overhash " + oh + " already exist in the database. Skipping their import.");

				}
			}

			if (!relatedDocsStem) {

				HashTreeNode childRow;
				// Children are walked in enumeration order, so sibling overhashes get rising IDs
				// in that order, and buildOverHashTree reads them back in the same order.
				for (Enumeration childEnum = curNode.children(); childEnum.hasMoreElements();) {

					childRow = (HashTreeNode) childEnum.nextElement();
					importHashTreeNode(childRow, moveToLeaf - 1, ownerId, batchNr, oh, connection);

				}

				Logger.info("Inserted or skipped " + nChildren + " hashes corresponding to over hash " + oh + ".");

			}
		}

		return oh;
	}

	/**
	 * Inserts the rows in the connection's transaction, so a unique violation of any row leaves
	 * none stored once the caller rolls back. The rows are written one by one; batchSize and
	 * stopOnError are kept for the callers and have no further effect.
	 */
	private void insertBulk(SignedDocHash template, Iterator<SignedDocHash> rows, boolean versioning, int batchSize, Connection connection, boolean stopOnError) throws DatabaseException, ServiceException, SQLException {
		SignedDocHashDao signedDocHashDao = new SignedDocHashDao(requestContext, daoConfig);
		while (rows.hasNext())
			signedDocHashDao.insert(rows.next(), connection, versioning);
	}

	class Marker {
	}

	private class Placeholder {
	}

	/**
	 * Gives SoftKeySigner the key and certificate file names configured for one oversignature
	 * timestamp server, picked by serverIndex.
	 */
	public static class CertFileProvider implements SoftKeySigner.KeyFileSource {

		private GeneralOptions options;
		private int serverIndex;

		public CertFileProvider(GeneralOptions options, int serverIndex) {
			this.options = options;
			this.serverIndex = serverIndex;
		}

		@Override
		public String getKeyFileName(int index) {

			// Only index 0 has a key file. Every other index gets null.
			if (index == 0)
				return options.getOversigTimeStampServerKeyFilename(serverIndex);
			else
				return null;

		}

		@Override
		public String getCertFileName(int index) {

			// Like the key file, only index 0 maps to the configured certificate file, and every
			// other index gets null.
			if (index == 0)
				return options.getOversigTimeStampServerCertFilename(serverIndex);
			else
				return null;

		}

	}

}
