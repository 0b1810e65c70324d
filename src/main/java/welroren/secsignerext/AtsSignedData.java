/*
 * Wraps a CMS SignedData structure in a ContentInfo and exposes its signers, certificates,
 * revocation data and attributes through the SignatureSource methods, mostly by passing a signer
 * index straight to the SignedData held in the signedData field. Both construction routes end in
 * initialize(), which decodes the ContentInfo, checks its content type and caches the SignedData
 * that every other method reads or changes. Signing happens in steps: createSignerInfo or
 * createSignerInfoFull builds a SignerInfo with an empty signature and stores the hash to be
 * signed, and addSignature later puts the signature bytes in and adds the signer.
 * validateAtsHashIndex and buildAtsHashIndex hash unsigned attribute values, revocation infos and
 * certificates to check or build an ATSHashIndexV3 index.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>This class represents a CMS signed data container with multiple signers
 * and timestamps, certificates, revocation information and attribute
 * certificates.</p>
 */
public class AtsSignedData extends ContentInfo implements SignatureSource
{
    /**
     * SignedData cached by initialize(); it is null until initialize() runs, so every forwarding
     * method relies on the constructors having called it.
     */
    protected SignedData signedData;

    /**
     * Builds a new container with no signers; a null contentType falls back to DATA, and null
     * content leaves the inner ContentInfo without an octet string.
     */
    public AtsSignedData(byte[] content, OidRegistry contentType) throws ParseException
    {
        // The outer ContentInfo gets the SIGNED_DATA type but no content here; the SignedData is
        // appended to elements a few steps below.
        super(OidRegistry.fromBytes(OidRegistry.SIGNED_DATA), null);
        if (null == contentType)
            contentType = OidRegistry.fromBytes(OidRegistry.DATA);

        ContentInfo contentInfo = new ContentInfo(contentType,
                (content != null) ? new Asn1OctetString(content)
                                  : null);

        // The digest algorithm set starts empty; createSignerInfoFull adds each hash algorithm a
        // new signer uses.
        AlgorithmIdentifierSet digestAlgs = new AlgorithmIdentifierSet();
        SignedData signedData = new SignedData(digestAlgs, contentInfo);
        // initialize() reads this SignedData back through getContent(), so it must be in elements
        // before that call.
        elements.add(new Asn1Element(signedData, 0, false));

        // Sets the signedData field; without this call every accessor would work on null.
        initialize();
    }

    /**
     * Parses an encoded ContentInfo; initialize() then throws a ParseException if its content type
     * is not SignedData.
     */
    public AtsSignedData(InputStream in) throws IOException, ParseException
    {
        super(in);
        initialize();
    }

    public AtsSignedData(byte[] rawSignedData) throws IOException, ParseException {
        this(new ByteArrayInputStream(rawSignedData));
    }

    /**
     * signerIndex is not used: the certificate goes into the certificate set shared by all
     * signers, and a null certificate is skipped.
     */
    @Override
    public void addSignerCertificate(AbstractCertificate cert, int signerIndex)
    throws ParseException
    {
        if (null != cert)
            signedData.add(cert);
    }

    @Override
    public void addCertificate(X509Cert cert) {
        signedData.add(cert);
    }

    /**
     * signerIndex is not used; the response is added to the SignedData as a whole, not to one
     * signer.
     */
    @Override
    public void addAttribute(OcspResponse attribute, int signerIndex)
    {
        signedData.add(attribute);
    }

    @Override
    public void addTimestamp(CrlResponse timestampBytes, int signerIndex)
    {
        signedData.add(timestampBytes);
    }

    /**
     * index is not used; SignedData.digestContent decides how the content is hashed.
     */
    @Override
    public byte[] computeDigest(byte[] content, int index)
    {
        return signedData.digestContent(content);
    }

    @Override
    public byte[][] getContentHashes(int index)
    {
        return signedData.getContentHashes();
    }

    /**
     * Returns the CRL responses of the whole SignedData, whatever index is given.
     */
    public CrlResponse[] getAttributes(int index)
    {
        return signedData.getCrlResponses();
    }

    public void addCrl(TimestampToken crl, int index) throws ParseException
    {
        signedData.addTimeStamp(crl, index);
    }

    /** Adds the evidence of a revocation source (a CRL or an OCSP response) to the revocation data. */
    public void addCrl(RevocationInfo info, int index) throws ParseException
    {
        // Tells the two kinds apart by their structure: a SEQUENCE whose first element is itself a
        // SEQUENCE (as a CRL's tbsCertList is) becomes a CrlResponse, and anything else, such as
        // an OCSP response that begins with its status, is added as an OcspResponse.
        final AsnObject evidence = Asn1Decoder.decode(info.getEncoded());
        if (evidence instanceof Asn1Sequence && ((Asn1Sequence) evidence).get(0) instanceof Asn1Sequence)
            signedData.add(new CrlResponse((Asn1Sequence) evidence));
        else
            signedData.add(new OcspResponse(info.getEncoded()));
    }

    public void removeCrl(TimestampToken crl, int index) throws ParseException
    {
        signedData.removeTimeStamp(crl, index);
    }

    /** Removes the CRL of a revocation source from the revocation data. */
    public void removeCrl(RevocationInfo info, int index)
    {
        // The entry to remove is matched by its encoded bytes; index is not used.
        signedData.remove(info.getEncoded());
    }

    @Override
	public X509Cert getCertificate(int index) throws ParseException {
		return signedData.getCertificate(index);
	}

	@Override
	public byte[] getSignerInfoBytes(int index) throws ParseException
	{
		// Returns the signature value stored in the signer's SignerInfo.
		return getSignerInfo(index).getSignatureValue();
	}

	@Override
	public HashAlgorithm getSignerDigest(int index) throws ParseException
	{
		return getSignerInfo(index).getHashAlgorithm();
	}

	public X509Cert getSignerCertificate(int index)
	throws ParseException
	{
		return signedData.getSignerCertificate(index);
	}

	@Override
	public byte[] getDigest(int index) {
		// Returns the message digest held in the SignerInfo at index.
		return signedData.getSignerInfo(index).getMessageDigest();
	}

	public SignerInfo getSignerInfo(int index) {
		return signedData.getSignerInfo(index);
	}

	@Override
	public int getSignerInfoCount()
	{
		return signedData.getSignerInfoCount();
	}

	@Override
	public Date getSigningTime(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getSigningTime();
	}

	@Override
	public String getSignerName(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getSignerName();
	}

	@Override
	public String getSignerSubject(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getSubject();
	}

	@Override
	public String getSignerIssuer(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getIssuer();
	}

	public byte[] getSignatureValue(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getSignatureValue();
	}

	@Override
	public String getSignerKeyId(int index) throws ParseException
	{
		return signedData.getSignerInfo(index).getKeyId();
	}

	@Override
	public String[] getAttributeStrings(int signerIndex)
	{
		// Combines messages from the certificate at signerIndex and the attribute certificates
		// that getCrlsFor matches to it; any exception is logged and turned into null, so null
		// means either failure or no messages.
		try {
			X509Cert signer = getCertificate(signerIndex);
			return getValidationMessages(signer, getCrlsFor(signer, signerIndex));
		} catch (Exception e)
		{
			Logger.logStackTrace(e);
			return null;
		}
	}

	/**
	 * Returns null only when neither the certificate nor any attribute certificate yields a
	 * message array; null entries from extractMessages are skipped.
	 */
	public static String[] getValidationMessages(X509Cert cert, List<AttributeCertificate> crls)
	{
		String[] certMessages = extractMessages(cert);
        if (null != crls)
        {
        	for (AttributeCertificate crl : crls)
        	{
        		String[] crlMessages = extractMessages(crl);
                if (null != crlMessages)
                {
                	// The first non-null array is taken as it is, and later ones are joined onto
                	// it with ArrayUtils.concat.
                	if (null == certMessages)
                		certMessages = crlMessages;
            		else
            			certMessages = ArrayUtils.concat(certMessages, crlMessages);
                }
        	}
        }
        return certMessages;
	}

	public static String[] extractMessages(AbstractCertificate cert)
	{
		// The result is null unless a set indicator flag or at least one message was found; an
		// exception partway through is logged and keeps the messages gathered so far.
		boolean styleCritical = false;
		List<String> messages = new ArrayList<String>();
		try
        {
			// Any indicator extension whose flag is set forces a non-null result even with no
			// messages; the cast expects each entry to be a FlagExtension, and a
			// ClassCastException lands in the catch below.
			Extension[] extension = cert.getExtensions(OidRegistry.fromBytes(OidRegistry.INDICATOR_EXTENSION));
	        if (null != extension) {
	        	for (Extension e : extension)
	        		styleCritical |= ((FlagExtension) e).isSet();
	        }

	        extension = cert.getExtensions(OidRegistry.fromBytes(OidRegistry.FIRST_MESSAGE_EXTENSION));
	        if (null != extension) {
	        	for (Extension e : extension)
	        		messages.add(e.toString());
	        }

	        extension = cert.getExtensions(OidRegistry.fromBytes(OidRegistry.SECOND_MESSAGE_EXTENSION));
	        if (null != extension) {
	        	for (Extension e : extension)
	        		messages.add(e.toString());
	        }

	        // Policy extensions are fetched with findExtensions rather than getExtensions, and
	        // only those with a non-null policy qualifier add a message.
	        extension = cert.findExtensions(OidRegistry.fromBytes(OidRegistry.POLICY_EXTENSION));
	        if (null != extension)
	        {
	        	for (Extension e : extension)
	        	{
	        		PolicyQualifier cps = ((PolicyExtension) e).getPolicyQualifier();
	        		if (null != cps)
	        			messages.add(cps.toString());
	        	}
	        }

	        extension = cert.getExtensions(OidRegistry.fromBytes(OidRegistry.THIRD_MESSAGE_EXTENSION));
	        if (null != extension) {
	        	for (Extension e : extension)
	        		messages.add(e.toString());
	        }
        } catch (Exception e)
        {
        	Logger.logStackTrace(e);
        }

		// Any message forces a result. Example: no messages and a set flag give an empty array; no
		// messages and no set flag give null.
		if (!messages.isEmpty())
			styleCritical = true;

		return styleCritical? messages.toArray(new String[0]) : null;
	}

    @Override
    public String getSignerDescription(int index) throws ParseException
    {
    	return signedData.getSignerInfo(index).getDescription();
    }

    @Override
    public byte[] getContentBytes() throws IOException {
        // Returns the octets of the encapsulated content; no signer index is involved.
        return signedData.getEncapsulatedContentInfo().getContentOctets();
    }

   @Override
   public byte[] getEncodedContent(int index) throws IOException {
       // Gives the same content bytes for every index.
       return getContentBytes();
   }

    @Override
    public byte[] getSignatureBytes(int index) throws IOException, ParseException {
        return signedData.getSignerInfo(index).getSignatureBytes();
    }

    @Override
    public byte[] getTimestampBytes(int index) throws IOException
    {
    	// Returns the encapsulated content bytes, the same as getEncodedContent.
    	return getEncodedContent(index);
    }

    @Override
    public boolean hasCertificates() {
    	// Answers from whether the encapsulated content field is non-null, not from the
    	// certificate set.
    	return null != signedData.getEncapsulatedContentInfo().getContentField();
    }

	@Override
	public boolean isTimestampPresent(int index) {
		return signedData.getSignerInfo(index).isTimestampPresent();
	}

	@Override
	public Date getTimestampTime(int index) {
		return signedData.getSignerInfo(index).getTimestampTime();
	}

	public TimestampToken[] getSignerCerts(int index) {
		return signedData.getSignerInfo(index).getSignerCerts();
	}

	public TimestampToken[] getCertificateChain(int index) {
		return signedData.getSignerInfo(index).getCertificateChain();
	}

	private final ArchiveTimeStamp[] getAttributeSet(int index)
	{
		return signedData.getSignerInfo(index).getAttributeSet();
	}

	public TimestampToken[] getAttributeCertificates(int index)
	{
		// Maps each ArchiveTimeStamp to its token at the same position; null when the signer has
		// no attribute set.
		final ArchiveTimeStamp[] attrSet = getAttributeSet(index);
		if (null == attrSet)
			return null;
		final TimestampToken[] attrCertSet = new TimestampToken[attrSet.length];
		for (int j = 0; j < attrSet.length; j++)
			attrCertSet[j] = attrSet[j].getToken();
		return attrCertSet;
	}

	@Override
	public boolean validateAtsHashIndex(int signerIndex, int attrCertIndex)
	throws ParseException
	{
		// Checks three groups in turn (unsigned attribute values, revocation infos, certificates).
		// For each, every hash listed in the index must match an object in the SignedData;
		// unprotected objects only log a warning, while a listed hash with no matching object
		// returns false at once, so later groups are then not checked.
		final SignerInfo signerInfo = signedData.getSignerInfo(signerIndex);
		final AtsHashIndex hashIndex = signerInfo.getAtsHashIndex(attrCertIndex);
		// A missing index throws instead of returning false.
		if (null == hashIndex)
			throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
		// The signer's attribute set must be non-null and attrCertIndex within its range, or this
		// line throws a runtime exception.
		final ArchiveTimeStamp attrCert = getAttributeSet(signerIndex)[attrCertIndex];
		// All hashes are computed with the algorithm the index names, so they can be compared with
		// its stored hashes.
		final HashAlgorithm md = hashIndex.getHashAlgorithmIdentifier().createHashAlgorithm();
		final byte[][] valueHashes = hashIndex.getUnsignedAttrValueHashes();
		// Hashes are wrapped in CertFingerprint so that each match can be found and removed from
		// the set; equal hashes listed twice collapse into one entry.
		final Set<CertFingerprint> valueHashSet = new HashSet<CertFingerprint>();
		for (byte[] valueHash : valueHashes) {
			valueHashSet.add(new CertFingerprint(valueHash));
		}
		final int attrCertAttrIndex = attrCert.getAttributeIndex();
		final Attributes unsignedAttrs = signerInfo.getUnsignedAttributes();
		if (null != unsignedAttrs) {
			final int unsignedAttrsCount = unsignedAttrs.size();
			for (int j = 0; j < unsignedAttrsCount; j++) {
				if (j == attrCertAttrIndex)
					continue; // Do not check the ATSHashIndexV3 attribute itself.
				final Attribute unsignedAttr = unsignedAttrs.get(j);
				byte[][] values;
				// When the index hashes each value, every value encoding is hashed on its own;
				// otherwise the whole encoded attribute is hashed once.
				if (hashIndex.hashesEachValue())
					values = unsignedAttr.getValueEncodings();
				else {
					values = new byte[1][];
					values[0] = unsignedAttr.encode();
				}
				for (byte[] attrVal : values) {
					// Reset so that each hash covers only this value.
					md.reset();
					md.update(attrVal);
					final byte[] valueHash = md.digest();
					final CertFingerprint valueHashFp = new CertFingerprint(valueHash);
					// remove succeeds only for the first object with a given hash; a second object
					// with the same hash then goes to the warning branch.
					if (valueHashSet.remove(valueHashFp)) {
						Logger.logSevere("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
					} else {
						Logger.logWarning("ATSHashIndexV3 does not protect a certain value of the unsigned attribute " + unsignedAttr);
					}
				}
			}
		}
		// Leftover hashes mean the index protects values that are not there. Example: the index
		// lists 3 value hashes and 2 match, so 1 remains, is logged, and the result is false.
		if (!valueHashSet.isEmpty()) {
			for (CertFingerprint valueHashFp : valueHashSet) {
				Logger.logError("ATSHashIndexV3 contains the unsigned attribute value hash "
						+ DeviceHashCodec.encode(valueHashFp.getBytes()) + " for which the unsigned attribute value "
						+ "is missing in the SignedData.");
			}
			// Invalid ATSHashIndexV3.
			return false;
		}
		final byte[][] revocationHashes = hashIndex.getRevocationInfoHashes();
		final Set<CertFingerprint> revocationHashSet = new HashSet<CertFingerprint>();
		for (byte[] revocationHash : revocationHashes) {
			revocationHashSet.add(new CertFingerprint(revocationHash));
		}
		final AsnObject[] revocationInfos = signedData.getRevocationInfos();
		if (null != revocationInfos) {
			for (AsnObject revInfo : revocationInfos) {
				md.reset();
				// Each revocation info is hashed over its full encoding.
				md.update(revInfo.encode());
				final byte[] revocationHash = md.digest();
				final CertFingerprint revocationHashFp = new CertFingerprint(revocationHash);
				if (revocationHashSet.remove(revocationHashFp)) {
					Logger.logSevere("ATSHashIndexV3 protects a piece of revocation information.");
				} else {
					Logger.logWarning("ATSHashIndexV3 does not protect the revocation information " + revInfo);
				}
			}
		}
		if (!revocationHashSet.isEmpty()) {
			for (CertFingerprint revocationHashFp : revocationHashSet) {
				Logger.logError("ATSHashIndexV3 contains the revocation info hash "
						+ DeviceHashCodec.encode(revocationHashFp.getBytes()) + " for which the CRL or OCSP response "
						+ "is missing in the SignedData.");
			}
			// Invalid ATSHashIndexV3.
			return false;
		}
		final byte[][] certHashes = hashIndex.getCertificateHashes();
		final Set<CertFingerprint> certHashSet = new HashSet<CertFingerprint>();
		for (byte[] certHash : certHashes) {
			certHashSet.add(new CertFingerprint(certHash));
		}
		// Every entry of the certificate set is hashed, attribute certificates included, since get
		// returns AbstractCertificate.
		final CertificateSet certs = signedData.getCertificates();
		if (null != certs) {
			final int certCount = certs.size();
			for (int j = 0; j < certCount; j++) {
				md.reset();
				final AbstractCertificate cert = certs.get(j);
				md.update(cert.encode());
				byte[] certHash = md.digest();
				final CertFingerprint certHashFp = new CertFingerprint(certHash);
				if (certHashSet.remove(certHashFp)) {
					Logger.logSevere("ATSHashIndexV3 protects the certificate issued by " + cert.getIssuer().getName()
							+ " with SN=" + cert.getSerialNumber());
				} else {
					Logger.logWarning("ATSHashIndexV3 does not protect the certificate issued by "
							+ cert.getIssuer().getName() + " with SN=" + cert.getSerialNumber());
				}
			}
		}
		if (!certHashSet.isEmpty()) {
			for (CertFingerprint certHashFp : certHashSet) {
				Logger.logError("ATSHashIndexV3 contains the certificate hash "
						+ DeviceHashCodec.encode(certHashFp.getBytes()) + " for which the certificate "
						+ "is missing in the SignedData.");
			}
			// Invalid ATSHashIndexV3.
			return false;
		}
		// Reached only when every hash in all three groups matched; unprotected extra objects do
		// not make the result false.
		return true;
	}

	public AtsHashIndex buildAtsHashIndex()
	throws ParseException
	{
		// Only signer 0 is used, and the hash algorithm is always a new HashUtils.
		final SignerInfo signerInfo = signedData.getSignerInfo(0);
		final HashAlgorithm md = new HashUtils();
		// byte[] keys compare by identity, so equal hashes are not merged, and HashSet gives the
		// arrays in no fixed order.
		final Set<byte[]> valueHashes = new HashSet<byte[]>();
		final Attributes unsignedAttrs = signerInfo.getUnsignedAttributes();
		if (null != unsignedAttrs) {
			final int unsignedAttrsCount = unsignedAttrs.size();
			for (int j = 0; j < unsignedAttrsCount; j++) {
				final Attribute unsignedAttr = unsignedAttrs.get(j);
				// Each value encoding is hashed separately, for every unsigned attribute, with
				// none skipped.
				final byte[][] values = unsignedAttr.getValueEncodings();
				for (byte[] value : values) {
					md.reset();
					md.update(value);
					final byte[] valueHash = md.digest();
					valueHashes.add(valueHash);
				}
			}
		}
		final byte[][] unsignedAttrValueHashes = valueHashes.toArray(new byte[0][]);

		final Set<byte[]> revocationHashes = new HashSet<byte[]>();
		final AsnObject[] revocationInfos = signedData.getRevocationInfos();
		if (null != revocationInfos) {
			for (AsnObject revInfo : revocationInfos) {
				md.reset();
				md.update(revInfo.encode());
				final byte[] revocationHash = md.digest();
				revocationHashes.add(revocationHash);
			}
		}
		final byte[][] revocationInfoHashes = revocationHashes.toArray(new byte[0][]);

		final Set<byte[]> certHashes = new HashSet<byte[]>();
		final CertificateSet certs = signedData.getCertificates();
		if (null != certs) {
			final int certCount = certs.size();
			for (int j = 0; j < certCount; j++) {
				md.reset();
				final AbstractCertificate cert = certs.get(j);
				md.update(cert.encode());
				final byte[] certHash = md.digest();
				certHashes.add(certHash);
			}
		}
		final byte[][] certHashes2 = certHashes.toArray(new byte[0][]);

		// The same md instance used for hashing is handed to the new index as its algorithm.
		return new AtsHashIndex(md, certHashes2, revocationInfoHashes, unsignedAttrValueHashes);
	}

	@Override
	public byte[] computeSignature(int signatureOrdinal, byte[] digest, int signerIndex)
	throws ParseException
	{
		// The encapsulated content type, held in digestAlgorithm, is passed with the ordinal and
		// digest to the signer's computeSignature.
		final OidRegistry digestAlgorithm = signedData.getEncapsulatedContentInfo().getContentType();

		return signedData.getSignerInfo(signerIndex).computeSignature(
				signatureOrdinal, digestAlgorithm, digest);
	}

	public byte[] signAtsHashIndex(AtsHashIndex hashIndex, byte[] digest, int signerIndex)
	{
		final OidRegistry digestAlgorithm = signedData.getEncapsulatedContentInfo().getContentType();

		return signedData.getSignerInfo(signerIndex).signAtsHashIndex(
				hashIndex, digestAlgorithm, digest);
	}

	@Override
	public boolean hasAtsHash(int signerIndex)
	{
		// Returns false for every signerIndex.
		return false;
	}

	@Override
	public void setDefaultContentType()
	throws ParseException
	{
		// Does not set anything: throws a ParseException unless the encapsulated content type is
		// DATA.
		checkContentType(OidRegistry.DATA);
	}

	protected void checkContentType(byte[] contentType)
	throws ParseException
	{
		final OidRegistry oid = signedData.getEncapsulatedContentInfo().getContentType();
		if (!oid.matches(contentType)) {
			// The message is the catalog text for this code followed by the actual OID.
			throw new ParseException(ErrorCatalog
					.getMessage(90000112) + oid, 0);
		}
	}

	public SignerInfo createSignerInfo(boolean addSignedAttributes,
			byte[] messageDigest, HashAlgorithm hashAlgorithm,
			boolean hasSigAlgorithmParams, X509Cert signerCert, Date timeOfSigning,
			AttributeCertificate[] counterSigningCrl, String role, String action)
	throws IOException, ParseException
	{
		// Fixed choices: the signer certificate is always included, no capabilities attribute, no
		// signing-certificate reference, and commenter null, so no annotation attribute is added
		// on this path.
		return createSignerInfoFull(addSignedAttributes, messageDigest,
				hashAlgorithm, hasSigAlgorithmParams, signerCert, true,
				timeOfSigning, counterSigningCrl, role, false,
				null, action, null);
	}

	public SignerInfo createSignerInfoFull(boolean addSignedAttributes,
			byte[] messageDigest, HashAlgorithm hashAlgorithm,
			boolean hasSigAlgorithmParams, X509Cert signerCert,
			boolean includeCert, Date timeOfSigning, AttributeCertificate[] counterSigningCrl,
			String role, boolean addCertHash, X509Cert signingCert, String action,
			String commenter)
	throws IOException, ParseException
	{
        // A signer certificate is required for the issuer and serial number that identify the
        // signer.
        if (null == signerCert)
        {
            throw new IOException("Subject missing.");
        }

		final byte[] contentBytes = getContentBytes();
		// A supplied digest is allowed only when there is no content; otherwise the digest is
		// computed from the content bytes.
		if (messageDigest != null)
		{
			if (contentBytes != null)
				throw new ParseException(
						"Do not set messageHash if digested data are set.", 0);
		} else
		{
			messageDigest = SignedData.computeHash(hashAlgorithm, contentBytes, null);
		}

		// Adds the signer certificate to the shared certificate set before the SignerInfo exists.
		if (includeCert)
			signedData.add((AbstractCertificate) signerCert);

		final IssuerAndSerialNumber signerId = new IssuerAndSerialNumber(signerCert.getIssuer(), signerCert.getSerialNumber());
		// The digest algorithm identifier always carries NULL parameters.
		final Asn1AlgorithmIdentifier digestAlgorithm = new Asn1AlgorithmIdentifier(
				hashAlgorithm.getOid(), Asn1Null.INSTANCE);

		final AlgorithmIdentifierSet digestAlgIds = signedData.getDigestAlgorithms();
		boolean digestPresent = false;
		// Adds the identifier only when no equal entry is present, so signers that use the same
		// hash share one entry.
		for (int j = 0; j < digestAlgIds.size(); j++) {
			if (digestAlgIds.get(j).equals(digestAlgorithm)) {
				digestPresent = true;
				break;
			}
		}
		if (!digestPresent)
			digestAlgIds.add(digestAlgorithm);

		final byte[] dataHash;
		Attributes signedAttrs = null;
		if (addSignedAttributes)
		{
			// The content-type attribute always holds DATA, whatever the encapsulated content type
			// is.
			signedAttrs = new Attributes();
			Asn1Sequence values = new Asn1Sequence(false);
			values.add(OidRegistry.fromBytes(OidRegistry.DATA));
			signedAttrs.add(new Attribute(
					OidRegistry.fromBytes(OidRegistry.CONTENT_TYPE_ATTRIBUTE), values));
			values = new Asn1Sequence(false);
			values.add(new Asn1OctetString(messageDigest));
			signedAttrs.add(new Attribute(
					OidRegistry.fromBytes(OidRegistry.MESSAGE_DIGEST_ATTRIBUTE), values));
			if (null != timeOfSigning) {
				values = new Asn1Sequence(false);
				values.add(new Asn1Time(timeOfSigning, false));
				signedAttrs.add(new Attribute(
						OidRegistry.fromBytes(OidRegistry.SIGNING_TIME_ATTRIBUTE), values));
			}

			// The signing-certificates attribute is always added when signed attributes are used.
			signedAttrs.add(new SigningCertificatesAttribute(new AbstractCertificate[]{signerCert}));

			if (null != counterSigningCrl && counterSigningCrl.length > 0) {
				signedAttrs.add(new AttributeCertificatesAttribute(counterSigningCrl));
			}

			// addCertHash adds a capabilities attribute that lists the primary and secondary
			// capability OIDs.
			if (addCertHash) {
				values = new Asn1Sequence(false);
				final Asn1Sequence signingCertV2 = new Asn1Sequence(true);
				values.add(signingCertV2);
				Asn1Sequence elem = new Asn1Sequence(true);
				elem.add(OidRegistry.fromBytes(OidRegistry.CAPABILITY_PRIMARY));
				signingCertV2.add(elem);
				elem = new Asn1Sequence(true);
				elem.add(OidRegistry.fromBytes(OidRegistry.CAPABILITY_SECONDARY));
				signingCertV2.add(elem);
				signedAttrs.add(new Attribute(
						OidRegistry.fromBytes(OidRegistry.CAPABILITIES_ATTRIBUTE), values));
			}

			// A referenced signing certificate adds a reference attribute and also puts that
			// certificate into the shared set.
			if (null != signingCert) {
				values = new Asn1Sequence(false);
				final IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
						signingCert.getIssuer(), signingCert.getSerialNumber());
				final Asn1Element e = new Asn1Element(
						issuerAndSerialNumber, 0, true);
				values.add(e);
				signedAttrs.add(new Attribute(
						OidRegistry.fromBytes(OidRegistry.CERTIFICATE_REFERENCE_ATTRIBUTE), values));
				signedData.add((AbstractCertificate) signingCert);
			}

			if (null != role) {
				values = new Asn1Sequence(false);
				values.add(new Asn1Utf8String(role));
				signedAttrs.add(new Attribute(
						OidRegistry.fromBytes(OidRegistry.ROLE_ATTRIBUTE), values));
			}

			// The annotation attribute needs both action and commenter to be non-null.
			if (null != action && null != commenter)
				signedAttrs.add(new AnnotationAttribute(action, commenter));

			// dataHash holds the DER encoding of the signed attributes at this point; it is hashed
			// further below.
			dataHash = signedAttrs.encode();
		} else
		{
			// Without signed attributes the raw content bytes are hashed instead.
			dataHash = contentBytes;
		}

		final byte[] signatureAlgId;
		final AsnObject signatureParams;
		// A key with EC key agreement gets the ECDSA algorithm that matches the hash, with the
		// curve OID as parameter; otherwise an RSA identifier with NULL parameters is used.
		EcdhAgreement keyAgreement = signerCert.getKeyAgreement();
		if (null != keyAgreement)
		{
			signatureAlgId = hashAlgorithm.getEcdsaAlgorithm().getOidBytes();
			signatureParams = OidRegistry.fromBytes(keyAgreement.getCurve().getEncodedOid());
		} else
		{
			// A HashUtils hash selects SHA_RSA_OID; every other case selects RSA_ENCRYPTION.
			if (hashAlgorithm instanceof HashUtils)
			{
				signatureAlgId = OidRegistry.SHA_RSA_OID;
			} else if (hashAlgorithm instanceof HashAlgorithm)
			{
				signatureAlgId = OidRegistry.RSA_ENCRYPTION;
			} else
			{
				signatureAlgId = OidRegistry.RSA_ENCRYPTION;
			}
			signatureParams = Asn1Null.INSTANCE;
		}

		final Asn1AlgorithmIdentifier signatureAlgorithm;
		if (hasSigAlgorithmParams)
		{
			// PSS replaces the choice above, and the salt length equals the digest length; a
			// 32-byte digest, for example, gives a 32-byte salt.
			final int saltLength = hashAlgorithm.getDigestLength();
			signatureAlgorithm = new Asn1AlgorithmIdentifier(
					OidRegistry.fromBytes(OidRegistry.RSASSA_PSS),
					new PssParameters(hashAlgorithm.getOid(), saltLength));
		} else
			signatureAlgorithm = new Asn1AlgorithmIdentifier(
					OidRegistry.fromBytes(signatureAlgId), signatureParams);
		// Version 1, identified by issuer and serial; the empty signature stays in place until
		// addSignature replaces it.
		final SignerInfo signerInfo = new SignerInfo(
				1, signerId, digestAlgorithm, signedAttrs,
				signatureAlgorithm,
				new Asn1OctetString(new byte[0]), // empty signature
				null);

		// The hash of dataHash is stored on the SignerInfo as the value to be signed.
		final byte[] messageHash = SignedData.computeHash(hashAlgorithm, dataHash, null);
		signerInfo.setDataHash(messageHash);
		return signerInfo;
	}

	public void addSignature(SignerInfo signerInfo, byte[] signature)
	throws ParseException
	{
		// ECDSA signatures must be DER-encoded before being stored; others pass through unchanged.
		signature = convertEcdsaSignature(signerInfo, signature);

		signerInfo.setSignature(new Asn1OctetString(signature));

		signedData.add(signerInfo);

		// signedData is wrapped in a new element and stored in elements again after the signer is
		// added.
		final Asn1Element element = new Asn1Element(
				signedData, 0, false);
		elements.set(element, 1);
	}

	public void addSignerInfo(SignerInfo signerInfo)
	throws ParseException
	{
		// Adds the SignerInfo as it is, with no signature conversion and no update of elements.
		signedData.add(signerInfo);
	}

	public static byte[] convertEcdsaSignature(SignerInfo signerInfo, byte[] signature)
	throws ParseException
	{
		// Only the listed ECDSA OIDs are converted; any other algorithm returns the input
		// unchanged.
		final OidRegistry sa = signerInfo.getSignatureAlgorithm().getAlgorithm();
		if (sa.matches(OidRegistry.ECDSA_SHA1) ||
			sa.matches(OidRegistry.ECDSA_SHA224) ||
			sa.matches(OidRegistry.ECDSA_SHA256) ||
			sa.matches(OidRegistry.ECDSA_SHA384) ||
			sa.matches(OidRegistry.ECDSA_SHA512) ||
			sa.matches(OidRegistry.ECDSA_SHA3_256) ||
			sa.matches(OidRegistry.ECDSA_SHA3_384) ||
			sa.matches(OidRegistry.ECDSA_SHA3_512) ||
			sa.matches(OidRegistry.ECDSA_SHA2)) {
			// Split the plain r || s value and DER-encode it.
			int length = signature.length;
			// Integer division splits the bytes in half: 64 bytes give r = bytes 0 to 31 and s =
			// bytes 32 to 63, and with 65 bytes the last byte is dropped.
			length /= 2;
			byte[] r = new byte[length];
			System.arraycopy(signature, 0, r, 0, length);
			byte[] s = new byte[length];
			System.arraycopy(signature, length, s, 0, length);
			final Asn1Sequence value = new Asn1Sequence(true); // SEQUENCE
			// Signum 1 reads each half as a positive number, so a high first bit does not make the
			// INTEGER negative.
			value.add(new Asn1Int(new BigInteger(1, r))); // INTEGER
			value.add(new Asn1Int(new BigInteger(1, s))); // INTEGER
			signature = value.encode();
		}
		return signature;
	}

	public boolean verifySignature(int signatureOrdinal, byte[] signature,
			VerificationKey key, byte[] digest, Date earliest, Date latest,
			boolean isCompliant, List<ValidationMessage> issues)
	throws IOException, ParseException, SamlException
	{
		// All arguments are passed on to SignedData.verify.
		return signedData.verify( signatureOrdinal,
                signature, key, digest, earliest, latest,
                isCompliant, issues);
	}

	public boolean verifySignatureAt(int signatureOrdinal, byte[] digest,
			Date earliest, boolean isCompliant, List<ValidationMessage> issues)
	throws IOException, ParseException, SamlException
	{
		// Passes null and false in fixed positions of the SignedData.verify overload.
		return signedData.verify( signatureOrdinal,
                digest, null, earliest, isCompliant, false, issues);
	}

	public boolean verifySignatureWithPolicy(int signatureOrdinal,
			Date earliest, ChainValidator verifier, boolean isCompliant,
			boolean hashCheckOnly, List<ValidationMessage> issues)
	throws IOException, ParseException, SamlException
	{
		return signedData.verify(signatureOrdinal,
				verifier, earliest, isCompliant, hashCheckOnly, issues);
	}

	protected void initialize()
	throws ParseException
	{
		// Runs once from each constructor; the cast below throws a ClassCastException if the
		// decoded content is not a SignedData.
		decode();
		if (!getContentType().matches(OidRegistry.SIGNED_DATA)) {
			throw new ParseException("Content type of Signed Data must be signed data.", 0);
		}

		signedData = (SignedData) getContent();
	}

	@Override
	public Integer getVersion()
	{
		// Returns the constant 7, whatever the content.
		return 7;
	}

	@Override
	public X509Cert[] getCertificates(int signerIndex)
	throws ParseException
	{
		// Keeps only the X509Cert entries of the shared set; signerIndex is not used, and an empty
		// array comes back when there are none.
		List<X509Cert> certList = new LinkedList<X509Cert>();
		final CertificateSet certs = signedData.getCertificates();
		if (null != certs)
		{
			final int certCount = certs.size();
			for (int j = 0; j < certCount; j++)
			{
				AbstractCertificate cert = certs.get(j);
				if (cert instanceof X509Cert)
					certList.add((X509Cert) cert);
			}
		}
		return certList.toArray(new X509Cert[0]);
	}

	public List<AttributeCertificate> getCrlsFor(X509Cert cert, int signerIndex)
	throws ParseException
	{
		// Attribute certificates are matched by holder serial number alone, with no issuer check;
		// the signer's own attribute certificates are appended after them, so an entry in both
		// places appears twice.
		List<AttributeCertificate> crlList = new ArrayList<AttributeCertificate>();
		final CertificateSet certs = signedData.getCertificates();
		if (null != certs)
		{
			final int certCount = certs.size();
			for (int j = 0; j < certCount; j++)
			{
				AbstractCertificate rc = certs.get(j);
				if (rc instanceof AttributeCertificate)
				{
					AttributeCertificate crl = (AttributeCertificate) rc;
					if (crl.getHolderSerialNumber().equals(cert.getSerialNumber()))
					{
						crlList.add(crl);
					}
				}
			}
		}
		final AttributeCertificate[] contentCrlList = signedData.getAttributeCertificates(signerIndex);
		if (null != contentCrlList) {
			crlList.addAll(Arrays.asList(contentCrlList));
		}
		return crlList;
	}

	/** The DER encoding of the whole container. */
	public byte[] getEncodedSignedData() {
		// Encodes the whole ContentInfo, not only the SignedData.
		return encode();
	}

	@Override
	public byte[] getEncoded(int signerIndex) {
		// Gives the same encoding for every signerIndex.
		return encode();
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void reset() {
	}
}
