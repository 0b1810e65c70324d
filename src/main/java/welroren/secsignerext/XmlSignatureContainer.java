/*
 * Wraps a parsed XML document that holds one or more XML signatures and exposes them by index
 * through the SignatureSource interface. Construction either finds every Signature element in the
 * document and orders them newest signing time first, or builds a single signature from a given
 * node set expression. Most indexed methods forward to the XmlSignature at that position. A
 * Resolver rooted at the document and a CryptoProvider are shared by all signatures, and a
 * parallel array keeps one validation result per signature. reset releases the document and
 * signatures and nulls every field.
 */
package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * XML signature container.
 */
public class XmlSignatureContainer implements SignatureSource {
    /**
     * Ordered newest signing time first when filled by loadSignatures, so index 0 is the most
     * recent signature; every signerInfoIdx parameter indexes this array, and an index outside it
     * throws ArrayIndexOutOfBoundsException.
     */
    private XmlSignature[] signatures;
    /**
     * The whole envelope, not just the signature elements; getEncoded and toString serialize this.
     */
    private NodeBase document;
    /**
     * One resolver rooted at the envelope's root, handed to every XmlSignature created by this
     * container.
     */
    private Resolver namespaceContext;
    /**
     * Shared by all signatures and used directly by computeDigest and getContentHashes; reset sets
     * it to null.
     */
    private CryptoProvider cryptoProvider = new CryptoProvider();
    /**
     * One slot per signature, in the same order as signatures. It is allocated together with signatures.
     */
    private ValidationResult[] validationResults;
    /**
     * Only ever assigned 0 in this class, so getCurrentSignature and getCurrentSignerInfoBytes
     * refer to the newest signature, or to the single one built from an expression.
     */
    private int currentIndex;

    /**
     * Creates a signature container from a signed Xml envelope presented in binary form.
     *
     * @param signedXmlEnvelope the signed Xml document
     * @throws ParseException thrown if the signed Xml document could not be parsed
     */
    public XmlSignatureContainer(byte[] signedXmlEnvelope) throws ParseException {
        // Parsing happens first; the result is passed on with no node set expression, so all
        // signatures in the document are searched.
        this(XmlParser.parse(signedXmlEnvelope));
    }

    /**
     * Creates a signature container from a signed Xml envelope.
     *
     * @param signedXmlEnvelope the loaded signed Xml document
     * @throws ParseException thrown if the signed Xml document could not be parsed
     */
    public XmlSignatureContainer(XmlElement signedXmlEnvelope) throws ParseException {
        this(signedXmlEnvelope, null);
    }

    /**
     * Creates a signature container from a signed Xml envelope.
     *
     * @param signedXmlEnvelope      the loaded signed Xml document
     * @param signatureNodesetString can be null, then all signatures are searched in the document.
     * @throws ParseException thrown if the signed Xml document could not be parsed
     */
    public XmlSignatureContainer(XmlElement signedXmlEnvelope, String signatureNodesetString) throws ParseException {
        // The resolver is rooted before either branch runs, because both branches pass it into the
        // XmlSignature constructors.
        namespaceContext = new Resolver();
        namespaceContext.setRoot(signedXmlEnvelope.getRoot());
        if (null == signatureNodesetString) {
            loadSignatures(signedXmlEnvelope, false);
        } else {
            // With an explicit expression exactly one signature is built, so both arrays have
            // length 1 and currentIndex keeps its default of 0.
            signatures = new XmlSignature[1];
            validationResults = new ValidationResult[1];
            signatures[0] = new XmlSignature(signedXmlEnvelope, signatureNodesetString, namespaceContext, cryptoProvider);
            document = signedXmlEnvelope;
        }
    }

    /**
     * The arrays are created only after every XmlSignature was built, so if a signature fails to
     * load, signatures, validationResults and document stay unassigned.
     */
    private void loadSignatures(XmlElement signedXmlElement, boolean useXPath) throws ParseException {
        NodeSet signatureNodeSet = findSignatureNodes(signedXmlElement, useXPath);
        int signatureCount = signatureNodeSet.size();
        // An envelope without any Signature element is rejected instead of producing an empty
        // container.
        if (signatureCount < 1)
            throw new ParseException("There are no signature nodes in this XML document.", 0);
        List<XmlSignature> xmlSignatures = new ArrayList<>();
        for (int loop = 0; loop < signatureCount; loop++) {
            XmlElement signatureNode = (XmlElement) signatureNodeSet.get(loop);
            xmlSignatures.add(new XmlSignature(signatureNode, namespaceContext, cryptoProvider));
        }
        if (xmlSignatures.size() > 1) {
            // Sorts ascending by signing time; the loop below reverses it. Example: times 10, 30,
            // 20 sort to 10, 20, 30 and are stored as 30, 20, 10.
            xmlSignatures.sort(Comparator.comparing(XmlSignature::getSigningTime));
        }
        validationResults = new ValidationResult[signatureCount];
        signatures = new XmlSignature[signatureCount];
        // store the signatures in reverse order of their signing time
        for (int big = xmlSignatures.size() - 1, small = 0; big >= 0; big--, small++) {
            signatures[small] = xmlSignatures.get(big);
        }
        currentIndex = 0;
        document = signedXmlElement;
    }

    /**
     * Returns the encoded form of the signature with the specified index.
     *
     * @param signatureIdent the signature index
     * @throws ParseException if the signature could not be encoded
     */
    public byte[] getEncodedSignature(int signatureIdent) throws ParseException {
        return signatures[signatureIdent].getEncoded();
    }

    /**
     * Returns the current signature when there may be more than one signature in the given xml document.
     */
    public XmlSignature getCurrentSignature() {
        return signatures[currentIndex];
    }

    /**
     * Returns a node set with signature nodes of the specified signed xml document.
     * @param useXPath true to search the signatures by an XPath expression, false to traverse
     *                 the element tree if the given node is an element.
     */
    private static NodeSet findSignatureNodes(NodeBase signedXmlElement, boolean useXPath) throws ParseException {
        // The expression matches by local name only, so Signature elements in any namespace are
        // found, including ones nested inside another Signature; the prefix map only feeds the
        // evaluation context.
        if (useXPath) {
            String signatureXpath = "/descendant-or-self::*[local-name()='Signature']";
            XPathExpression path = XPathFactory.compile(signatureXpath);
            NamespaceMap namespaceContext = new NamespaceMap();
            namespaceContext.put("dsig", "http://www.w3.org/2000/09/xmldsig#");
            namespaceContext.put("xades", "http://uri.etsi.org/01903/v1.3.2#");
            XValue val = path.evaluate(new EvalContext(signedXmlElement, 1, 1, null, namespaceContext));
            // Guards the cast below; any other result type aborts loading with the type's class
            // name in the message.
            if (!(val instanceof NodeSet))
                throw new ParseException("The XPath \"" + signatureXpath + "\" did not evaluate to a node set but to type " + val.getClass().getName(), 0);
            return (NodeSet) val;
        }
        long timeVal = System.currentTimeMillis();
        NodeSet signatureNodeSet = new NodeSet();

        // Elements are walked directly; any other node falls back to the XPath branch by calling
        // this method again with useXPath set to true.
        if (signedXmlElement instanceof XmlElement) {
            Logger.info("Traversing xml document to find signatures. XPath /descendant-or-self::*[local-name()='Signature'] will not be executed.");
            collectSignatures((XmlElement) signedXmlElement, signatureNodeSet);
            Logger.debug("Traversing done in " + (System.currentTimeMillis() - timeVal) + "ms.");
        } else {
            Logger.info("Using XPath '/descendant-or-self::*[local-name()='Signature']' to find all signatures in xml document.");
            signatureNodeSet = findSignatureNodes(signedXmlElement, true);
            Logger.debug("Get signatures using XPath done in " + (System.currentTimeMillis() - timeVal) + "ms.");
        }

        return signatureNodeSet;
    }

    private static void collectSignatures(XmlElement element, NodeSet signatureNodeSet) {
        // A matching element is collected and not descended into, so this walk does not find a
        // Signature nested inside another Signature, unlike the XPath branch.
        if (element.getName().equals("Signature")) {
            signatureNodeSet.addNode((XmlNode) element);
        } else {
            // Child elements are gathered first and visited afterwards; text and other non-element
            // children are skipped, and results follow document order, depth first.
            List<XmlElement> elementList = new LinkedList<>();
            Iterator<?> childNodeIterator = element.getChildNodes();

            while (childNodeIterator.hasNext()) {
                Object childNode = childNodeIterator.next();
                if (childNode instanceof XmlElement) {
                    XmlElement child = (XmlElement) childNode;
                    elementList.add(child);
                }
            }

            for (XmlElement element1 : elementList) {
                // A Signature child is added here without a recursive call; any other child is
                // recursed into, where the name test on entry fails again and its own children are
                // visited.
                if (element1.getName().equals("Signature")) {
                    signatureNodeSet.addNode((XmlNode) element1);
                } else {
                    collectSignatures(element1, signatureNodeSet);
                }
            }
        }
    }

    public boolean verifySignatureWithPolicy(int signerInfoIdx, Date initialTime, ChainValidator vc, boolean digestVerify, boolean chainVerify, List<ValidationMessage> messages) throws ParseException, SamlException {
        return this.signatures[signerInfoIdx].verifySignatureAt(initialTime, digestVerify, messages);
    }

    public boolean verifySignatureAt(int signerInfoIdx, byte[] contentToVerify, Date validationTime, boolean chainVerify, List<ValidationMessage> messages) throws ParseException, SamlException {
        return this.signatures[signerInfoIdx].verifySignatureAt(validationTime, chainVerify, messages);
    }

    public boolean verifySignature(int signerInfoIdx, byte[] contentToVerify, VerificationKey digestToVerify, byte[] digestValue, Date validationTime, Date signingTime, boolean chainVerify, List<ValidationMessage> messages) throws ParseException, SamlException {
        return signatures[signerInfoIdx].verifySignature(signingTime, chainVerify, messages);
    }

    public X509Cert getSignerCertificate(int signerInfoIdx) throws ParseException {
        return this.signatures[signerInfoIdx].getSignerCertificate();
    }

    @Override
    public int getSignerInfoCount() {
        return signatures.length;
    }

    @Override
    public void addCertificate(X509Cert certificate) {
    }

    @Override
    public Date getSigningTime(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getSigningTime();
    }

    @Override
    public String getSignerName(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getSignerName();
    }

    @Override
    public String getSignerSubject(int signerInfoIdx) {
        return null;
    }

    @Override
    public String getSignerIssuer(int signerInfoIdx) {
        return null;
    }

    @Override
    public String getSignerKeyId(int signerInfoIdx) {
        return null;
    }

    @Override
    public String[] getAttributeStrings(int signerInfoIdx) {
        try {
            // Any failure while reading the certificate or its attribute certificates is logged,
            // and the method then returns null instead of throwing.
            X509Cert cert = getCertificate(signerInfoIdx);
            List<AttributeCertificate> messages = getValidationMessages(cert, signerInfoIdx);
            return AtsSignedData.getValidationMessages(cert, messages);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }

    @Override
    public String getSignerDescription(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getSignerDescription();
    }

    public List<AttributeCertificate> getValidationMessages(X509Cert certificate, int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getValidationMessages(certificate);
    }

    @Override
    public X509Cert[] getCertificates(int signerInfoIdx) {
        // Certificates come from every signature in array order, not only the one at
        // signerInfoIdx; duplicates are kept and a signature returning null adds nothing.
        List<X509Cert> certificates = new LinkedList<>();
        for (XmlSignature actualSignature : signatures) {
            X509Cert[] map = actualSignature.getCertificates();
            if (null != map) {
                certificates.addAll(Arrays.asList(map));
            }
        }
        return certificates.toArray(new X509Cert[0]);
    }

    @Override
    public void addSignerCertificate(AbstractCertificate cert, int signerInfoIdx) throws ParseException {
        this.signatures[signerInfoIdx].addSignerCertificate(cert);
    }

    public byte[] getEncoded() throws IOException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            BufferedWriter bufOut = new BufferedWriter(new OutputStreamWriter(bout, StandardCharsets.UTF_8));
            // The declaration names UTF-8 to match the writer's charset, and is written before the
            // document.
            bufOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            document.write(bufOut);
            // Closing flushes the buffered writer into bout; reading toByteArray before this could
            // return truncated output.
            bufOut.close();
            return bout.toByteArray();
        } catch (ParseException PE) {
            // Parse errors from serialization reach callers as IOException, with the original
            // exception kept as cause.
            throw new IOException("Signature encoding failed with parse error: " + PE.getMessage(), PE);
        }
    }

    @Override
    public byte[] getContentBytes() {
        // Uses signature 0, which after loadSignatures is the one with the latest signing time.
        return this.getEncodedContent(0);
    }

    @Override
    public byte[] getEncodedContent(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getEncodedContent();
    }

    public byte[] getSignatureData(int signerInfoIdx) throws ParseException {
        return this.signatures[signerInfoIdx].getSignatureBytes();
    }

    @Override
    public byte[] getSignatureBytes(int signerInfoIdx) throws ParseException {
        return getSignatureData(signerInfoIdx);
    }

    @Override
    public byte[] getDigest(int signerInfoIdx) throws ParseException {
        return signatures[signerInfoIdx].getDocumentHash();
    }

    /** The document hash of the newest signature. */
    public byte[] getDocumentHash() throws ParseException {
        // Index 0 is the newest signature because loadSignatures stores them in descending signing
        // time.
        return getDigest(0);
    }

    @Override
    public byte[] getTimestampBytes(int signerInfoIdx) {
        return this.getEncodedContent(signerInfoIdx);
    }

    @Override
    public byte[] getEncoded(int signerInfoIdx) throws ParseException {
        return getEncodedSignature(signerInfoIdx);
    }

    @Override
    public boolean hasCertificates() {
        return true;
    }

    @Override
    public void setDefaultContentType() {
    }

    @Override
    public boolean isTimestampPresent(int signerInfoIdx) {
        return false;
    }

    @Override
    public Date getTimestampTime(int signerInfoIdx) {
        return null;
    }

    public RevocationInfo[] getCrls(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getCrls();
    }

    public void addCrl(RevocationInfo crl, int signerInfoIdx) throws ParseException {
        this.signatures[signerInfoIdx].addCrl(crl);
    }

    public RevocationInfo[] getCrlsForSigner(int signerInfoIdx) {
        return null;
    }

    public void removeCrl(RevocationInfo crl, int signerInfoIdx) {
    }

    public RevocationInfo[] getAttributeCertificates(int signerInfoIdx) {
        return null;
    }

    @Override
    public boolean validateAtsHashIndex(int signerInfoIdx, int tsIndex) {
        return false;
    }

    public AtsHashIndex buildAtsHashIndex() {
        return null;
    }

    @Override
    public byte[] computeSignature(int signerInfoIdx, byte[] atsEncoded, int atsAttrBase) {
        return null;
    }

    public byte[] signAtsHashIndex(AtsHashIndex atsHashIndex, byte[] signedBy, int tsIndex) {
        return null;
    }

    @Override
    public boolean hasAtsHash(int signerInfoIdx) {
        return false;
    }

    @Override
    public void addAttribute(OcspResponse attribute, int signerInfoIdx) throws ParseException {
        this.signatures[signerInfoIdx].addAttribute(attribute);
    }

    @Override
    public void addTimestamp(CrlResponse atsResponse, int signerInfoIdx) {
        this.signatures[signerInfoIdx].addTimestamp(atsResponse);
    }

    @Override
    public byte[] computeDigest(byte[] text, int signerInfoIdx) {
        // Uses the shared provider; signerInfoIdx plays no part in choosing it.
        return this.cryptoProvider.digest(text);
    }

    @Override
    public byte[][] getContentHashes(int signerInfoIdx) {
        return this.cryptoProvider.getHashes();
    }

    public CrlResponse[] getTimestamps(int signerInfoIdx) {
        return null;
    }

    @Override
    public X509Cert getCertificate(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getCertificate();
    }

    @Override
    public HashAlgorithm getSignerDigest(int signerInfoIdx) throws ParseException {
        return this.signatures[signerInfoIdx].getDigestAlgorithm();
    }

    public byte[] getCurrentSignerInfoBytes() {
        return this.signatures[this.currentIndex].getSignerInfoBytes();
    }

    @Override
    public byte[] getSignerInfoBytes(int signerInfoIdx) {
        return this.signatures[signerInfoIdx].getSignerInfoBytes();
    }

    public String getSignatureString(int idx) {
        return signatures[idx].getSignatureString();
    }

    public void setValidationResult(int signatureIdent, ValidationResult adESValidationResult) {
        // validationResults has one slot per signature, so signatureIdent has the same range as
        // signerInfoIdx; a stored value stays until clearValidationResult or reset replaces it.
        validationResults[signatureIdent] = adESValidationResult;
    }

    public ValidationResult getValidationResult(int signatureNbr) {
        return validationResults[signatureNbr];
    }

    public void clearValidationResult(int signatureIdent) {
        validationResults[signatureIdent] = null;
        // The signature's own result is cleared too, so the container slot and the signature agree
        // after the call.
        signatures[signatureIdent].clearResult();
    }

    @Override
    public String toString() {
        try {
            // Serializes the whole document; a failure is logged and turned into an explanatory
            // string instead of propagating.
            return document.serialize();
        } catch (ParseException ex) {
            Logger.error(ex);
            return "Could not convert this signed XML element to a string: " + ex;
        }
    }

    @Override
    public void reset() {
        // The null checks let reset run on a container whose fields were already cleared by an
        // earlier reset.
        if (document != null) {
            document.release();
        }
        if (this.signatures != null) {
            for (XmlSignature signature : signatures) signature.release();
        }
        // After this every field is null, so indexed accessors, getEncoded and toString then fail
        // with NullPointerException.
        document = null;
        signatures = null;
        cryptoProvider = null;
        namespaceContext = null;
        validationResults = null;
    }

    @Override
    public Integer getVersion() {
        return 8;
    }
}
