/*
 * Wraps a signed PDF so each signature revision's CMS data can be read and validation material
 * (certificates, OCSP responses, CRLs) can be collected for the document security store. The
 * constructor parses a private copy of the bytes, requires at least one signature, and seeds the
 * OCSP map from the existing DSS without marking the editor modified. Most queries forward to the
 * PdfSignedRevision array by index. addCrl and removeCrl rewrite a revision's signature contents
 * in the working byte copy at once. addAttribute, addTimestamp and addSignerCertificate only queue
 * data, which saveDocument writes into a freshly parsed document when getPdfBytes or
 * signAtsHashIndex runs.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Allows editing the document security section of a PDF document.
 */
public class PdfDssEditor implements SignatureSource
{
	/**
	 * If the bytes don't parse, or they hold no signature, this fails with code -9. If the
	 * signatures can't be read, the error is logged and reported with code 0. Every failure path
	 * releases the parsed document before throwing.
	 */
	public PdfDssEditor(final byte [] inputDocumentBytes)
			throws ParseException, PdfSignatureException
	{
		// Later edits target this copy rather than the caller's array.
		pdfBytes = inputDocumentBytes.clone ();
		try
		{
			document = new PdfDocument ( inputDocumentBytes );
		}
		catch (ParseException | PdfException e)
		{
			throw new PdfSignatureException ( e.getMessage (), -9 );
		}
		if (document.getSignatureCount () < 1)
		{
			document.release ();
			document = null;
			throw new PdfSignatureException (
					"The PDF document does not contain a signature.",
					-9
			);
		}
		try
		{
			revisions = document.getSignatures ();
		}
		catch (final PdfParseException e)
		{
			Logger.logStackTrace ( e );
			document.release ();
			document = null;
			throw new PdfSignatureException ( e.getMessage (), 0 );
		}
		// A null or empty signature array releases the document before the requireNonEmpty check
		// runs.
		if (null == revisions || revisions.length == 0)
		{
			document.release ();
			document = null;
		}
		ArrayUtils.requireNonEmpty ( revisions );
		// currentRevision is assigned only here, so getCurrentRevision always returns the first
		// revision.
		currentRevision = 0;

		// Collect any preexisting DSS OCSP responses; they are copied to the new DSS only if a new revision
		// is added to the document.
		final OcspResponse [] existingOcspResponses = document.getDssOcsps ();
		if (null != existingOcspResponses)
		{
			// addAttribute keeps one response per certificate ID, the latest one, so the count
			// logged below can be smaller than the DSS array.
			for (final OcspResponse existingOcspResponse : existingOcspResponses)
				addAttribute ( existingOcspResponse, 0 );
			// addAttribute set modified; clearing it means the copied responses alone do not make
			// saveDocument rewrite the document.
			modified = false;
			Logger.logSevere ( ocspResponses.size () + " OCSP responses from the PDF's " +
					"current document security section (DSS) will be copied to the new DSS if a new version is " +
					"added to this PDF." );
		}
	}

	public PdfDocument getDocument()
	{
		return document;
	}

	public int getSignatureCount()
	{
		return document.getSignatureCount ();
	}

	public boolean verifySignatureWithPolicy(
			final int signatureIndex, final Date min, final ChainValidator validator,
			final boolean revocationsAvailable, final boolean trustAnchor,
			final List <ValidationMessage> messages
	) throws ParseException, SamlException
	{
		// The revision performs the policy check itself; any problems it finds are added to
		// messages.
		return revisions[signatureIndex].verifyWithPolicy (
				min, validator, revocationsAvailable, messages
		);
	}

	public boolean verifySignatureAt(
			final int signatureIndex, final byte [] digestMethod, final Date min,
			final boolean trustAnchor, final List <ValidationMessage> messages
	) throws IOException, ParseException, SamlException
	{
		// Always checks signer 0 of the revision's signed data.
		return revisions[signatureIndex].getSignedData ().verifySignatureAt (
				0, digestMethod, min, trustAnchor,
				messages
		);
	}

	public boolean verifySignature(
			final int signatureIndex, final byte [] data, final VerificationKey digest,
			final byte [] digestMethod, final Date min, final Date max, final boolean error,
			final List <ValidationMessage> messages
	) throws IOException, ParseException, SamlException
	{
		return revisions[signatureIndex].getSignedData ().verifySignature (
				0, data, digest, digestMethod, min, max,
				error, messages
		);
	}

	@Override
	public HashAlgorithm getSignerDigest(final int i) throws ParseException
	{
		return revisions[i].getHashAlgorithm ();
	}

	/**
	 * The message digest the signer of that revision signed (the message digest attribute of its
	 * CMS signer, which covers the revision's byte range).
	 */
	@Override
	public byte [] getDigest(final int signatureIndex) throws IOException, ParseException
	{
		return getRevisionDss ( signatureIndex ).getSignerInfo ( 0 ).getMessageDigest ();
	}

	public PdfSignedRevision getSignatureMetadata(final int signatureIndex) throws ParseException
	{
		return revisions[signatureIndex];
	}

	public PdfSignedRevision getSignatureInfo(final int signatureIndex)
	{
		return findSignatureInfo ( currentRevision, signatureIndex );
	}

	public PdfSignedRevision findSignatureInfo(final int revisionIndex, final int signatureIndex)
	{
		return getRevision ( signatureIndex );
	}

	@Override
	public int getSignerInfoCount()
	{
		// There is one signer info per revision, so this count equals the number of revisions.
		return revisions.length;
	}

	@Override
	public byte [] getSignerInfoBytes(final int signatureIndex) throws ParseException
	{
		return revisions[signatureIndex].getContents ();
	}

	public PdfSignedRevision getRevision(final int revisionIndex)
	{
		return revisions[revisionIndex];
	}

	public PdfSignedRevision getCurrentRevision()
	{
		return revisions[currentRevision];
	}

	/** The CMS signer of that revision's signature. */
	public SignerInfo getSignerInfo(final int revisionIndex)
	{
		return getRevisionDss ( revisionIndex ).getSignerInfo ( 0 );
	}

	public AtsSignedData getRevisionDss(final int revisionIndex)
	{
		return getRevision ( revisionIndex ).getSignedData ();
	}

	@Override
	public void addCertificate(final X509Cert signerCertificate)
	{
	}

	public X509Cert getSignerCertificate(final int revisionIndex) throws ParseException
	{
		return revisions[revisionIndex].getSignerCertificate ();
	}

	@Override
	public Date getSigningTime(final int revisionIndex)
	{
		return revisions[revisionIndex].getSigningTime ();
	}

	public String getLocation(final int revisionIndex)
	{
		// Reads the signature dictionary's Location entry, decoded as ISO-8859-1.
		return getRevision ( revisionIndex ).getEntry ( "Location", "ISO-8859-1" );
	}

	@Override
	public String getSignerName(final int revisionIndex) throws ParseException
	{
		return revisions[revisionIndex].getSignerName ();
	}

	@Override
	public String getSignerSubject(final int signerIndex) throws ParseException
	{
		return revisions[signerIndex].getSignerSubject ();
	}

	@Override
	public String getSignerIssuer(final int signerIndex) throws ParseException
	{
		return revisions[signerIndex].getSignerIssuer ();
	}

	@Override
	public String getSignerDescription(final int signerIndex) throws ParseException
	{
		return revisions[signerIndex].getSignerDescription ();
	}

	@Override
	public String getSignerKeyId(final int signerIndex) throws ParseException
	{
		return getRevisionDss ( signerIndex ).getSignerKeyId ( 0 );
	}

	@Override
	public X509Cert getCertificate(final int signerIndex) throws ParseException
	{
		return getRevisionDss ( signerIndex ).getCertificate ( 0 );
	}

	/**
	 * Checks that every revision's CMS signs plain data, as a PDF signature must.
	 */
	@Override
	public void setDefaultContentType() throws ParseException
	{
		for (final PdfSignedRevision revision : revisions)
			revision.getSignedData ().setDefaultContentType ();
	}

	@Override
	public String [] getAttributeStrings(final int revisionIndex)
	{
		return revisions[revisionIndex].getAttributeStrings ();
	}

	public List <AttributeCertificate> getValidationMessages(final X509Cert certificate, final int revisionIndex)
			throws ParseException
	{
		return revisions[revisionIndex].getValidationMessages ( certificate );
	}

	@Override
	public X509Cert [] getCertificates(final int revisionIndex)
	{
		return revisions[revisionIndex].getCertificates ();
	}

	@Override
	public void addSignerCertificate(final AbstractCertificate certificate, final int revisionIndex)
	{
		// Certificates already embedded in that revision's CMS are not queued; the set gives a
		// hash-based membership test.
		final Set <X509Cert> knownCertificates = new HashSet <> (
				Arrays.asList ( revisions[revisionIndex].getCertificates () ) );
		if (!knownCertificates.contains ( certificate ))
			pendingCertificates.add ( certificate );
	}

	@Override
	public byte [] getContentBytes()
	{
		// Returns the content of revision 0.
		return getEncodedContent ( 0 );
	}

	@Override
	public byte [] getEncodedContent(final int revisionIndex)
	{
		return revisions[revisionIndex].getEncodedContent ();
	}

	@Override
	public byte [] getSignatureBytes(final int signerIndex) throws IOException, ParseException
	{
		return revisions[signerIndex].getSignatureValue ();
	}

	@Override
	public byte [] getTimestampBytes(final int revisionIndex)
	{
		return revisions[revisionIndex].getTimestamp ();
	}

	@Override
	public byte [] getEncoded(final int timeStampId)
	{
		return getRevisionDss ( timeStampId ).getEncodedSignedData ();
	}

	@Override
	public boolean hasCertificates()
	{
		return true;
	}

	@Override
	public boolean isTimestampPresent(final int signerIndex)
	{
		return false;
	}

	@Override
	public Date getTimestampTime(final int timeStampInfoIndex)
	{
		return null;
	}

	public RevocationInfo [] getRevocationInfo(final int timeStampIndex)
	{
		return revisions[timeStampIndex].getRevocationInfo ();
	}

	public void addCrl(final RevocationInfo responseInfo, final int revisionIndex) throws ParseException
	{
		final PdfSignedRevision pdfSignedRevision = revisions[revisionIndex];
		final AtsSignedData signedData = pdfSignedRevision.getSignedData ();
		// The CRL is added to signer 0 of the revision's CMS. The CMS is then re-encoded and
		// written over that revision's Contents region in pdfBytes, found by its offset, length
		// and end.
		signedData.addCrl ( responseInfo, 0 );
		final byte [] documentSignature = signedData.getEncodedSignedData ();
		try
		{
			PdfDocument.insertSignature (
					pdfBytes, documentSignature, pdfSignedRevision.getContentsOffset (), pdfSignedRevision.getContentsLength (),
					pdfSignedRevision.getContentsEnd ()
			);
		}
		catch (final PdfException e)
		{
			// The PdfException becomes a ParseException that carries the same error code.
			throw new ParseException ( e.getMessage (), e.getCode () );
		}
	}

	public RevocationInfo [] getCrlEntries(final int timeStampInfoIndex)
	{
		return revisions[timeStampInfoIndex].getCrlEntries ();
	}

	public void removeCrl(final RevocationInfo responseInfo, final int timeStampInfoIndex)
			throws ParseException
	{
		// Removes the CRL from the revision's signed data and writes the new encoding into pdfBytes,
		// as addCrl does.
		final PdfSignedRevision pdfSignedRevision = revisions[timeStampInfoIndex];
		final AtsSignedData signedData = pdfSignedRevision.getSignedData ();
		signedData.removeCrl ( responseInfo, 0 );
		final byte [] encodedSignature = signedData.getEncodedSignedData ();
		try
		{
			PdfDocument.insertSignature (
					pdfBytes, encodedSignature, pdfSignedRevision.getContentsOffset (), pdfSignedRevision.getContentsLength (),
					pdfSignedRevision.getContentsEnd ()
			);
		}
		catch (final PdfException e)
		{
			throw new ParseException ( e.getMessage (), e.getCode () );
		}
	}

	public RevocationInfo [] getAttributeCertificates(final int timeStampInfoIndex)
	{
		return null;
	}

	@Override
	public boolean validateAtsHashIndex(final int timeStampInfoIndex, final int revisionIndex)
	{
		return false;
	}

	public AtsHashIndex getSignatureAlgorithm()
	{
		return null;
	}

	@Override
	public byte [] computeSignature(final int timeStampInfoIndex, final byte [] digestMethod,
			final int revisionIndex)
	{
		return null;
	}

	public byte [] signAtsHashIndex(final AtsHashIndex signatureAlgorithm, final byte [] digestMethod,
			final int atsHashIndex) throws ParseException, IOException
	{
		final byte [] documentBytes;
		try
		{
			// Passing true makes saveDocument rebuild the document and sign it together with all
			// queued validation data. The bytes it returns are hashed below.
			documentBytes = saveDocument ( true );
		}
		catch (final PdfException e)
		{
			throw new ParseException ( e.getMessage (), e.getCode () );
		}
		// The digest covers every byte of the saved document.
		final HashUtils hashAlgorithm = new HashUtils ();
		hashAlgorithm.update ( documentBytes );
		return hashAlgorithm.digest ();
	}

	@Override
	public boolean hasAtsHash(final int revisionIndex)
	{
		return revisions[revisionIndex].hasAtsHash ();
	}

	@Override
	public void addTimestamp(final CrlResponse signature, final int i)
	{
		final CrlTbs tbs = signature.getTbs ();
		final DistinguishedName issuer = tbs.getIssuer ();
		final Date thisUpdate = tbs.getThisUpdate ();
		// One CRL is kept per issuer, compared by thisUpdate. Example: if the stored CRL is from
		// 10:00, a CRL from 09:00 or from 10:00 is ignored and one from 11:00 replaces it.
		final CrlResponse oldEntry = crls.get ( issuer );
		if (null != oldEntry)
		{
			// Keep only the latest CRL per issuer.
			final Date oldThisUpdate = oldEntry.getTbs ().getThisUpdate ();
			if (oldThisUpdate.after ( thisUpdate ))
			{
				Logger.logSevere ( "Ignoring the supplied CRL produced at " + thisUpdate +
						" since the PDF already contains a CRL produced at " + oldThisUpdate +
						" by the same issuer '" + issuer.getDisplayName () + "'." );
				return;
			}
			if (!oldThisUpdate.before ( thisUpdate ))
			{
				Logger.logTrace ( "Ignoring the supplied CRL produced at " + thisUpdate +
						" since the PDF already contains a CRL produced at the same time by the same " +
						"issuer '" + issuer.getDisplayName () + "'." );
				return;
			}
			Logger.logSevere ( "The supplied CRL produced at " + thisUpdate +
					" replaces the previous CRL contained in the PDF. It had been produced at " +
					oldThisUpdate + " by the same issuer '" + issuer.getDisplayName () + "'." );
		}
		else
		{
			Logger.logSevere ( "Adding the CRL produced at " + thisUpdate +
					" by the same issuer '" + issuer.getDisplayName () + "' to the PDF." );
		}
		// Storing the CRL marks the editor modified, so the next save writes the CRLs.
		crls.put ( issuer, signature );
		modified = true;
	}

	@Override
	public byte [] computeDigest(final byte [] data, final int timeStampInfoIndex)
	{
		return revisions[timeStampInfoIndex].computeDigest ( data, 0 );
	}

	@Override
	public byte [][] getContentHashes(final int revisionIndex)
	{
		return revisions[revisionIndex].getOcspResponseBytes ( 0 );
	}

	@Override
	public void addAttribute(final OcspResponse signature, final int revisionIndex)
	{
		// Responses are keyed only by the certificate ID of their first single response.
		final CertId certId = signature.getSingleResponses ()[0].getCertId ();
		// Same rule as the CRLs, but by producedAt: a response that is older than the stored one
		// or equal to it is dropped, and a newer one replaces it.
		final OcspResponse oldEntry = ocspResponses.get ( certId );
		if (null != oldEntry)
		{
			// Keep only the latest OCSP response per certificate.
			if (oldEntry.getProducedAt ().after ( signature.getProducedAt () ))
			{
				Logger.logSevere ( "Ignoring the supplied OCSP response produced at " +
						signature.getProducedAt () + " since the PDF already contains an OCSP " +
						"response produced at " + oldEntry.getProducedAt () +
						" for the same certificate with SN=" + certId.getSerialNumber () + "." );
				return;
			}
			if (!oldEntry.getProducedAt ().before ( signature.getProducedAt () ))
			{
				Logger.logTrace ( "Ignoring the supplied OCSP response produced at " +
						signature.getProducedAt () + " since the PDF already contains an OCSP " +
						"response produced at the same time for the same certificate with SN=" +
						certId.getSerialNumber () + "." );
				return;
			}
			Logger.logSevere ( "The supplied OCSP response produced at " +
					signature.getProducedAt () + " replaces the previous OCSP response contained " +
					"in the PDF. It had been produced at " + oldEntry.getProducedAt () +
					" for the same certificate with SN=" + certId.getSerialNumber () + "." );
		}
		else
		{
			Logger.logSevere ( "Adding the OCSP response produced at " + signature.getProducedAt () +
					" for the certificate with SN=" + signature.getSingleResponses ()[0].getCertId ().getSerialNumber () +
					" to the PDF." );
		}
		ocspResponses.put ( certId, signature );
		// The flag makes the next saveDocument call rewrite the document with the queued
		// responses.
		modified = true;
	}

	public CrlResponse [] getCrlResponses(final int revisionIndex)
	{
		return revisions[revisionIndex].getCrlResponses ( 0 );
	}

	@Override
	public void reset()
	{
	}

	public byte [] getPdfBytes() throws IOException, ParseException
	{
		try
		{
			// Writes any queued data into updatedDocument. If nothing is queued and no earlier
			// save is pending, pdfBytes comes back as it is, including any addCrl or removeCrl
			// edits.
			saveDocument ( false );
		}
		catch (final PdfException e)
		{
			throw new ParseException ( e.getMessage (), e.getCode () );
		}
		// updatedDocument exists only after a rewrite. Serializing it into pdfBytes makes later
		// saves build on the updated bytes, and the parsed copy is then released.
		if (null != updatedDocument)
		{
			pdfBytes = updatedDocument.toBytes ();
			updatedDocument.release ();
			updatedDocument = null;
		}
		// The field itself is returned, so callers share this array with the editor.
		return pdfBytes;
	}

	/**
	 * Saves the PDF document with the currently modified document security section (DSS).
	 *
	 * @param atsHashIndexTimestamp Specifies whether an ATSv3 hash index time stamp token is to be added.
	 *
	 * @return The encoded PDF document with the modified DSS if atsHashIndexTimestamp is true. Otherwise null.
	 *
	 * @throws ParseException If the PDF document's DSS could not be modified.
	 */
	private byte [] saveDocument(final boolean atsHashIndexTimestamp) throws ParseException, IOException, PdfException
	{
		byte [] pdfDataWithAtsHashIndexBytes = null;
		// If no timestamp is requested, nothing is queued and nothing is modified, the document is
		// not rebuilt and the method returns null.
		if (atsHashIndexTimestamp || modified || !pendingCertificates.isEmpty ())
		{
			// A document from an earlier save that getPdfBytes has not collected is released and
			// replaced by a fresh parse of pdfBytes.
			if (null != updatedDocument)
				updatedDocument.release ();
			updatedDocument = new PdfDocument ( pdfBytes );
			if (atsHashIndexTimestamp)
				pdfDataWithAtsHashIndexBytes = updatedDocument.signWithValidationInfo (
						5000,
						pendingCertificates.toArray ( new AbstractCertificate[0] ), ocspResponses.values ().toArray (
								new OcspResponse[0] ), crls.values ().toArray ( new CrlResponse[0] ),
						null, false
				);
			else
				try
				{
					updatedDocument.addValidationInfo ( pendingCertificates.
									toArray ( new AbstractCertificate[0] ), ocspResponses.values ().toArray (
									new OcspResponse[0] ), crls.values ().toArray ( new CrlResponse[0] )
					);
				}
				catch (final PdfException e)
				{
					throw new ParseException ( e.getMessage (), e.getCode () );
				}
			// The queues are emptied so the same data is not written again. pdfBytes itself
			// changes only in getPdfBytes.
			modified = false;
			ocspResponses.clear ();
			crls.clear ();
			pendingCertificates.clear ();
		}
		return pdfDataWithAtsHashIndexBytes;
	}

	@Override
	public Integer getVersion()
	{
		return 9;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder ();
		// Concatenates each revision's text with no separator.
		for (final PdfSignedRevision revision2 : revisions)
			builder.append ( revision2.toString () );
		return builder.toString ();
	}

	public void release()
	{
		// After this, revisions is null, so every method that indexes it fails; the editor cannot
		// be reused.
		if (null != updatedDocument)
			updatedDocument.release ();
		if (null != document)
			document.release ();
		document = null;
		if (null != revisions)
			for (final PdfSignedRevision revision : revisions)
				revision.release ();
		revisions = null;
		updatedDocument = null;
		pdfBytes = null;
		pendingCertificates.clear ();
		ocspResponses.clear ();
		modified = false;
	}

	/**
	 * Walks revisions counted from the end, from signatureIndex - 1 down to 0, and reports whether
	 * any of them has visible changes. With signatureIndex 2 it checks revisions 1 and 0 from the
	 * end. It returns false after release, for an index at or past the revision count, and for
	 * index 0, where the loop does not run.
	 */
	public boolean hasSignatureAfter(final int signatureIndex) throws ParseException
	{
		if (null == document)
			return false;
		final PdfRevisionList xref = document.xrefTable;
		final int revisionCount = xref.getRevisionCount ();
		if (signatureIndex >= revisionCount)
			return false;
		for (int i = signatureIndex - 1; i >= 0; --i)
		{
			final PdfRevision revision = xref.getRevisionFromEnd ( i );
			if (null != revision && revision.hasVisibleChanges ())
				return true;
		}
		return false;
	}

	/**
	 * Working copy of the PDF. addCrl and removeCrl write into it, and getPdfBytes replaces it
	 * with the saved document.
	 */
	private byte [] pdfBytes;
	private int currentRevision;
	/**
	 * Parsed form of the bytes given to the constructor; it is not parsed again after edits.
	 */
	private PdfDocument document;
	private PdfSignedRevision [] revisions;
	/**
	 * Result of the last rewrite in saveDocument, held until getPdfBytes serializes it or release
	 * frees it.
	 */
	private PdfDocument updatedDocument;

	/**
	 * The certificate to be added to the DSS which are not yet present.
	 */
	private final LinkedList <AbstractCertificate> pendingCertificates = new LinkedList <> ();

	/**
	 * The unique OCSP response to be added to the DSS which are not yet present.
	 */
	private final HashMap <CertId, OcspResponse> ocspResponses = new HashMap <> ();

	/**
	 * The unique CRL, one per source to be added to the DSS that are not yet present. <br>
	 * Key: The issuer of the CRL.<br>
	 * Value: The latest CRL fetched from every unique issuer.
	 * */
	private final HashMap <DistinguishedName, CrlResponse> crls = new HashMap <> ();

	/**
	 * Set when addAttribute or addTimestamp stores new data. saveDocument clears it after a
	 * rewrite, and the constructor clears it after copying the existing OCSP responses.
	 */
	private boolean modified;
}
