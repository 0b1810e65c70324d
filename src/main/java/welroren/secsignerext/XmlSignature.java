/*
 * Builds, completes, verifies and inspects one XML-DSig signature held as an XmlElement tree. A
 * created signature is built in a fixed order. The constructor lays out SignedInfo, an empty
 * SignatureValue and, with a signing time, the XAdES signed properties and their reference.
 * addReference adds references. toBytes(true) fills every DigestValue and returns the canonical
 * SignedInfo to sign, and setSignatureValue stores the value and KeyInfo. Verification resolves
 * each Reference by URI, runs its Transforms, canonicalizes with the private C14N writer and
 * digests; it then checks SignatureValue over the canonical SignedInfo with the key of the first
 * KeyInfo certificate. XAdES unsigned values (certificates, CRLs, OCSP responses) go into a
 * QualifyingProperties found or created on demand.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * One XML signature (XML-DSig with the XAdES signing time and unsigned validation data): either read from a
 * Signature element and verified, or created inside a document, digested and completed with its signature value.
 * References are resolved and transformed with the project's transforms; canonicalization (C14N 1.0, inclusive or
 * exclusive, without comments) is done here over the project's XML tree.
 */
public class XmlSignature {
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String DSIG_MORE_NS = "http://www.w3.org/2001/04/xmldsig-more#";
    private static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * Reference Type of the XAdES signed properties reference; documentReference skips references
     * of this type when it looks for the document reference.
     */
    private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
    /**
     * Exclusive C14N 1.0: created signatures name it as canonicalization method, and
     * getSignerInfoBytes switches to exclusive mode for any method URI containing exc-c14n.
     */
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

    /**
     * Every lookup and change of the signature goes through this element; release sets it to null.
     */
    private XmlElement signatureElement;
    /**
     * Prefix of every element this class creates in the signature: "ds" by default on creation,
     * and for a read signature the prefix of its Signature element, "" when unprefixed.
     */
    private final String prefix;
    /**
     * Handed to the transforms when references are resolved; the creating constructor leaves it
     * null.
     */
    private Resolver resolver;
    private CryptoProvider cryptoProvider;
    /**
     * Null for a read signature until getHashAlgorithm derives it from the document reference's
     * DigestMethod.
     */
    private HashAlgorithm hashAlgorithm;
    private Date signingTime;
    /** Creation only: the document reference id, whether KeyInfo and the certificate go in, the ids to reuse. */
    private String refId;
    /**
     * Set by any addReference call, after which toBytes adds no default enveloped reference.
     */
    private boolean documentReferenced;
    private boolean hasKeyInfo;
    private boolean signingCertIncluded;
    /**
     * Queues of preset ids keyed by id name ("signature-id", "xades-id"); nextId polls them, so
     * each preset id is used once.
     */
    private Map<String, Queue<String>> idMap;
    /** The outcome of the last verification, null when not verified or cleared. */
    private Boolean verified;

    /**
     * Creates a new signature. Ids are taken from idMap (by id name) when it holds one, else generated from the
     * signing time, so that a signature rebuilt with the same arguments yields the same bytes.
     *
     * @param namespacePrefix the XML-DSig prefix, null for "ds"
     * @param keyType         "rsa" or "ecdsa"
     */
    public XmlSignature(String namespacePrefix, String signatureId, String refId, HashAlgorithm hashAlg, boolean hasKeyInfo, String keyType, Date signingTime, Map<String, Queue<String>> idMap, boolean signingCertIncluded, boolean elementExistenceVerified) {
        this.prefix = null == namespacePrefix ? "ds" : namespacePrefix;
        this.refId = refId;
        this.hashAlgorithm = hashAlg;
        this.hasKeyInfo = hasKeyInfo;
        this.signingTime = signingTime;
        this.idMap = idMap;
        this.signingCertIncluded = signingCertIncluded;
        this.cryptoProvider = new CryptoProvider();
        signatureElement = element("Signature");
        signatureElement.declareNamespace(prefix, DSIG_NS);
        // Without a given id, one comes from idMap or from the signing time, e.g.
        // signature-id-<millis>.
        String sigId = StringUtil.isNullOrEmpty(signatureId) ? nextId("signature-id") : signatureId;
        signatureElement.setAttribute("Id", sigId);
        XmlElement signedInfo = element("SignedInfo");
        signatureElement.appendChild(signedInfo);
        signedInfo.appendChild(withAttribute(element("CanonicalizationMethod"), "Algorithm", EXC_C14N));
        // Key type plus hash name without dashes, lower-cased: key type RSA with a hash named
        // SHA-256 gives rsa-sha256.
        String sigAlg = keyType.toLowerCase() + "-" + hashAlg.getName().replace("-", "").toLowerCase();
        // Names ending in sha1 (rsa-sha1) belong to the XML-DSig namespace, all others to
        // xmldsig-more, e.g. ...xmldsig-more#rsa-sha256; jcaSignatureName maps this URI back to a
        // JCA name during verification.
        signedInfo.appendChild(withAttribute(element("SignatureMethod"), "Algorithm", (sigAlg.endsWith("sha1") ? DSIG_NS : DSIG_MORE_NS) + sigAlg));
        // Left empty here; setSignatureValue fills it once toBytes has given the bytes to sign.
        signatureElement.appendChild(element("SignatureValue"));
        if (null != signingTime) {
            // With true a new Object and QualifyingProperties are always made; the XAdES elements
            // below take the xades prefix from it.
            XmlElement props = qualifyingProperties(true);
            XmlElement signedProps = new XmlElement(props.getPrefix(), "SignedProperties");
            // Without idMap both ids share the same millisecond suffix from the signing time and
            // differ only by name.
            String propsId = nextId("xades-id");
            signedProps.setAttribute("Id", propsId);
            XmlElement sigProps = new XmlElement(props.getPrefix(), "SignedSignatureProperties");
            XmlElement time = new XmlElement(props.getPrefix(), "SigningTime");
            // Truncating to whole seconds gives text shaped yyyy-MM-ddTHH:mm:ssZ with no fraction,
            // so a rebuild from the same Date writes the same text and so the same digest.
            time.appendChild(new TextNode(DateTimeFormatter.ISO_INSTANT.format(signingTime.toInstant().truncatedTo(ChronoUnit.SECONDS)), true));
            sigProps.appendChild(time);
            signedProps.appendChild(sigProps);
            props.appendChild(signedProps);
            // This reference is the first in SignedInfo, ahead of any document reference; it is
            // neither enveloped nor filtered, so its only transform is the C14N one.
            appendReference("#" + propsId, null, SIGNED_PROPERTIES_TYPE, hashAlg, false, null);
        }
    }

    /** Reads the signature from its Signature element. */
    public XmlSignature(XmlElement signatureNode, Resolver resolver, CryptoProvider cryptoProvider) throws ParseException {
        // getChild compares local names, so SignedInfo and SignatureValue are found under any
        // prefix.
        if (null == signatureNode.getChild("SignedInfo") || null == signatureNode.getChild("SignatureValue"))
            throw new ParseException("The XML signature element " + signatureNode.getTagName() + " has no SignedInfo or SignatureValue.", 0);
        this.signatureElement = signatureNode;
        this.prefix = StringUtil.nullToEmpty(signatureNode.getPrefix());
        this.resolver = resolver;
        this.cryptoProvider = cryptoProvider;
        // The first SigningTime anywhere below the Signature is taken, matched by local name.
        XmlElement[] times = signatureNode.getElements("SigningTime");
        if (times.length > 0) {
            try {
                // OffsetDateTime.parse needs an explicit offset, so values ending in Z or +01:00
                // parse, while a time without offset throws and becomes a ParseException.
                signingTime = Date.from(OffsetDateTime.parse(times[0].getText().trim()).toInstant());
            } catch (RuntimeException e) {
                throw new ParseException("Invalid XAdES signing time " + times[0].getText(), 0);
            }
        }
    }

    /** Reads the signature at the first node the XPath (prefixes ds, dsig and xades) selects in the document. */
    public XmlSignature(XmlElement document, String signatureNodeset, Resolver resolver, CryptoProvider cryptoProvider) throws ParseException {
        this(findSignature(document, signatureNodeset), resolver, cryptoProvider);
    }

    private static XmlElement findSignature(XmlElement document, String xpath) throws ParseException {
        NamespaceMap namespaces = new NamespaceMap();
        namespaces.put("ds", DSIG_NS);
        namespaces.put("dsig", DSIG_NS);
        namespaces.put("xades", XADES_NS);
        // The XPath runs from the document root of the tree, whichever of its elements was passed,
        // as context node at position 1 of a set of size 1.
        NodeSet found = XPathFactory.compile(xpath).evaluate(new EvalContext(document.getRootNode(), 1, 1, null, namespaces)).toNodeSet();
        // Only the first selected node counts, and it has to be an element.
        if (found.isEmpty() || !(found.get(0) instanceof XmlElement))
            throw new ParseException("The XPath " + xpath + " selects no signature element.", 0);
        return (XmlElement) found.get(0);
    }

    /** An id from the prefix and the time, e.g. "ref-id-1700000000000". */
    public static String generateId(String prefix, Date time) {
        return prefix + "-" + time.getTime();
    }

    private String nextId(String name) {
        // A missing idMap, a missing queue and an empty queue all fall back to a generated id,
        // whose suffix is the signing time or else the current time.
        Queue<String> ids = null == idMap ? null : idMap.get(name);
        String id = null == ids ? null : ids.poll();
        return null != id ? id : generateId(name, null == signingTime ? new Date() : signingTime);
    }

    public XmlElement getSignatureElement() {
        return signatureElement;
    }

    /**
     * Adds a reference to the created signature.
     *
     * @param uri     "" for the whole document or "#id"
     * @param filters XPath Filter 2.0 steps applied after the enveloped signature transform; may be null
     */
    public void addReference(String uri, String id, String type, HashAlgorithm hashAlg, XmlTransforms.Kind kind, XPathTransformFilter[] filters) throws ParseException {
        // Only the enveloped signature kind adds the enveloped transform; any other kind gets just
        // the filters and C14N.
        appendReference(uri, id, type, hashAlg, kind == XmlTransforms.Kind.ENVELOPED_SIG, filters);
        documentReferenced = true;
    }

    private void appendReference(String uri, String id, String type, HashAlgorithm hashAlg, boolean enveloped, XPathTransformFilter[] filters) {
        XmlElement ref = element("Reference");
        if (!StringUtil.isNullOrEmpty(id))
            ref.setAttribute("Id", id);
        ref.setAttribute("URI", uri);
        if (!StringUtil.isNullOrEmpty(type))
            ref.setAttribute("Type", type);
        // The transforms are written in a fixed order: enveloped signature, then XPath Filter 2.0,
        // then C14N.
        XmlElement transforms = element("Transforms");
        try {
            if (enveloped)
                transforms.appendChild(new EnvelopedSignatureTransform(prefix).toXml());
            if (null != filters && filters.length > 0) {
                XPathFilter[] steps = new XPathFilter[filters.length];
                for (int i = 0; i < filters.length; i++) {
                    // Methods 1 to 3 map onto intersect, subtract and union, e.g. method 2 becomes
                    // a subtract step; any other number is refused.
                    int method = filters[i].getTransformMethod();
                    if (method < 1 || method > 3)
                        throw new IllegalArgumentException("Unknown XPath filter method " + method);
                    // The filter expressions may use the signature's own prefix, which is bound
                    // here to the XML-DSig namespace.
                    steps[i] = new XPathFilter(new String[] {"intersect", "subtract", "union"}[method - 1], filters[i].getXPathExpression(), Map.of(prefix, DSIG_NS));
                }
                transforms.appendChild(new XPathFilter2Transform(steps, prefix).toXml());
            }
            transforms.appendChild(new C14nTransform(false, prefix).toXml());
        } catch (ParseException e) {
            // The checked exception is rethrown unchecked because the creating constructor, which
            // calls this method, declares no exceptions.
            throw new IllegalArgumentException("Cannot build the transforms of reference " + uri + ": " + e.getMessage(), e);
        }
        ref.appendChild(transforms);
        ref.appendChild(withAttribute(element("DigestMethod"), "Algorithm", hashAlg.getUri()));
        ref.appendChild(element("DigestValue"));
        // SignedInfo has to exist already; references follow CanonicalizationMethod and
        // SignatureMethod in the order they are added.
        signatureElement.getChild("SignedInfo").appendChild(ref);
    }

    /**
     * The canonical SignedInfo, the bytes the signature value is computed over.
     *
     * @param computeDigests true to (re)compute the reference digests first; a created signature without a document
     *                       reference gets an enveloped reference to the whole document.
     */
    public byte[] toBytes(boolean computeDigests) throws ParseException {
        if (computeDigests) {
            // The default reference covers the whole document (URI "") with the enveloped
            // transform and refId as its Id; it is added at most once, since addReference sets
            // documentReferenced.
            if (null != refId && !documentReferenced)
                addReference("", refId, null, hashAlgorithm, XmlTransforms.Kind.ENVELOPED_SIG, null);
            // Every reference, the signed properties one included, gets its DigestValue replaced;
            // setText clears old content, so repeated calls do not pile up values.
            for (XmlElement ref : signatureElement.getChild("SignedInfo").getChildren("Reference"))
                setText(ref.getChild("DigestValue"), Base64.getEncoder().encodeToString(digestReference(ref)));
        }
        // The digests have to be filled before this, since they are part of SignedInfo and so of
        // the signed bytes.
        return getSignerInfoBytes();
    }

    /** Puts the signature value and, with KeyInfo, the signer's certificate (and chain) into the created signature. */
    public void setSignatureValue(byte[] signatureValue, X509Cert signerCert, X509Cert[] chain) {
        // The Base64 value replaces any earlier content of SignatureValue.
        setText(signatureElement.getChild("SignatureValue"), Base64.getEncoder().encodeToString(signatureValue));
        // Without KeyInfo wanted or without a signer certificate only the value is stored.
        if (!hasKeyInfo || null == signerCert)
            return;
        XmlElement data = element("X509Data");
        if (signingCertIncluded) {
            // Signer first, then the chain in the given order; getCertificate later takes the
            // first X509Certificate as the signer's.
            List<X509Cert> certs = new ArrayList<>(List.of(signerCert));
            if (null != chain)
                certs.addAll(List.of(chain));
            for (X509Cert cert : certs)
                data.appendChild(text(element("X509Certificate"), Base64.getEncoder().encodeToString(cert.getEncoded())));
        } else {
            // With certificates left out, only the subject name identifies the signer.
            data.appendChild(text(element("X509SubjectName"), String.valueOf(signerCert.getSubject())));
        }
        XmlElement keyInfo = element("KeyInfo");
        keyInfo.appendChild(data);
        // appendChild moves a node that already has a parent, so re-appending each Object takes it
        // out and puts it back at the end: SignedInfo, SignatureValue, Object, KeyInfo becomes
        // SignedInfo, SignatureValue, KeyInfo, Object.
        signatureElement.appendChild(keyInfo);
        // KeyInfo precedes the Object elements
        for (XmlElement object : signatureElement.getChildren("Object"))
            signatureElement.appendChild(object);
    }

    /** Verifies the signature value and, with checkDigests, the reference digests; the certificate must be valid at the time. */
    public boolean verifySignatureAt(Date validationTime, boolean checkDigests, List<ValidationMessage> messages) throws ParseException {
        // Checks do not stop at the first failure: each failed check adds a message and clears ok,
        // so the list reports every problem found.
        boolean ok = true;
        if (checkDigests) {
            for (XmlElement ref : signatureElement.getChild("SignedInfo").getChildren("Reference")) {
                XmlElement value = ref.getChild("DigestValue");
                // A missing DigestValue or text that is not Base64 (decoded to null) fails,
                // because MessageDigest.isEqual returns false when either array is null.
                if (null == value || !MessageDigest.isEqual(decodeBase64OrNull(value.getText().trim()), digestReference(ref))) {
                    note(messages, "The digest of the reference \"" + ref.getAttribute("URI") + "\" does not match the referenced content.");
                    ok = false;
                }
            }
        }
        // A signature without a signer certificate throws here instead of returning false; only
        // the first KeyInfo certificate is used.
        X509Cert cert = getSignerCertificate();
        try {
            // The SignatureMethod URI selects the JCA algorithm; an unknown method throws a
            // ParseException instead of being noted.
            Signature verifier = Signature.getInstance(jcaSignatureName(signatureElement.getChild("SignedInfo").getChild("SignatureMethod").getAttribute("Algorithm")));
            verifier.initVerify(cert.getPublicKey());
            // The signed bytes are recomputed from the current SignedInfo through its own
            // CanonicalizationMethod.
            verifier.update(getSignerInfoBytes());
            if (!verifier.verify(getSignatureBytes())) {
                note(messages, "The signature value does not match the signed info.");
                ok = false;
            }
        } catch (GeneralSecurityException e) {
            note(messages, "The signature value cannot be verified: " + e.getMessage());
            ok = false;
        }
        // The validity period is checked only when a time is given; the bounds themselves pass,
        // since only a time before notBefore or after notAfter fails.
        if (null != validationTime && (validationTime.before(cert.getNotBefore()) || validationTime.after(cert.getNotAfter()))) {
            note(messages, "The signer's certificate is not valid at " + validationTime + ".");
            ok = false;
        }
        // Kept for getSignerDescription until clearResult.
        verified = ok;
        return ok;
    }

    /** Verifies as verifySignatureAt, with the certificate checked at the signing time. */
    public boolean verifySignature(Date signingTime, boolean checkDigests, List<ValidationMessage> messages) throws ParseException {
        // The given date becomes the validation time, so null skips the validity period check.
        return verifySignatureAt(signingTime, checkDigests, messages);
    }

    private static void note(List<ValidationMessage> messages, String text) {
        // Each problem is logged as a warning even when the caller passes no message list.
        Logger.logWarning(text);
        if (null != messages)
            messages.add(new ValidationMessage(text));
    }

    private static byte[] decodeBase64OrNull(String text) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped values decode; bad padding still throws and yields null.
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String jcaSignatureName(String uri) throws ParseException {
        // The part after '#' names the method, e.g. ...xmldsig-more#rsa-sha256 gives rsa-sha256;
        // without '#' indexOf is -1 and the whole URI is used, and null gives "", which matches no
        // method below.
        String name = null == uri ? "" : uri.substring(uri.indexOf('#') + 1).toLowerCase();
        int dash = name.indexOf('-');
        // The text after the first dash, upper-cased, is the hash: rsa-sha256 gives SHA256 and so
        // SHA256withRSA.
        String hash = name.substring(dash + 1).toUpperCase();
        if (name.startsWith("rsa-"))
            return hash + "withRSA";
        // XML-DSig ECDSA values are r and s concatenated rather than DER, hence the P1363 variant,
        // e.g. ecdsa-sha384 gives SHA384withECDSAinP1363Format.
        if (name.startsWith("ecdsa-"))
            return hash + "withECDSAinP1363Format";
        throw new ParseException("Unsupported XML signature method " + uri, 0);
    }

    private static HashAlgorithm hashOf(XmlElement ref) throws ParseException {
        XmlElement method = ref.getChild("DigestMethod");
        String uri = null == method ? null : method.getAttribute("Algorithm");
        try {
            // The registry gets the fragment after '#', e.g. ...xmlenc#sha256 gives sha256; an
            // unknown name becomes a ParseException.
            return HashAlgorithmRegistry.lookupHashAlgorithm(null == uri ? null : uri.substring(uri.indexOf('#') + 1));
        } catch (NoSuchAlgorithmException e) {
            throw new ParseException("Unsupported XML digest method " + uri, 0);
        }
    }

    private byte[] digestReference(XmlElement ref) throws ParseException {
        // Each reference is digested with the hash of its own DigestMethod, not with the
        // signature's hashAlgorithm.
        return cryptoProvider.digest(referencedContent(ref), hashOf(ref));
    }

    /** The referenced content after the reference's transforms, canonicalized. */
    private byte[] referencedContent(XmlElement ref) throws ParseException {
        // A missing URI counts as "", the whole document.
        String uri = StringUtil.nullToEmpty(ref.getAttribute("URI"));
        // References are resolved in the tree the Signature belongs to, from its topmost element.
        XmlElement docRoot = signatureElement.getRoot();
        XmlElement start = docRoot;
        if (uri.startsWith("#")) {
            // Same-document fragments are looked up by their Id, ID or id attribute.
            start = findById(docRoot, uri.substring(1));
            if (null == start)
                throw new ParseException("The element \"" + uri + "\" of the XML signature reference is missing.", 0);
        } else if (!uri.isEmpty()) {
            // A URI that is neither empty nor a fragment, such as a file name, is refused.
            throw new ParseException("Unsupported XML signature reference URI " + uri, 0);
        }
        WrappedNode root = signatureElement.getRootNode();
        // The node set starts as the start element and everything below it; each transform narrows
        // or replaces it.
        NodeSet nodes = start.getDescendants();
        boolean exclusive = false;
        XmlElement transforms = ref.getChild("Transforms");
        if (null != transforms) {
            for (XmlElement transformElem : transforms.getChildren("Transform")) {
                // Transforms run in the order written; the enveloped signature transform is given
                // the Signature element so that it can leave it out.
                Transform transform = Transform.create(transformElem, prefix);
                // A C14N transform leaves the nodes as they are and only picks exclusive or
                // inclusive output, the last one winning; with no Transforms output is inclusive
                // over the whole subtree.
                if (transform instanceof C14nTransform)
                    exclusive = !((C14nTransform) transform).isInclusive();
                else if (transform instanceof EnvelopedSignatureTransform)
                    nodes = ((EnvelopedSignatureTransform) transform).applyToNode(root, signatureElement, nodes, resolver);
                else
                    nodes = transform.apply(root, nodes, resolver);
            }
        }
        // Output starts at start, so nothing above that element is written even when the set holds
        // it.
        return canonicalize(start, nodes, exclusive);
    }

    private static XmlElement findById(XmlElement docRoot, String id) {
        // The root is checked before its descendants, which follow in document order, so with
        // duplicate ids the first in document order wins.
        List<XmlElement> all = new ArrayList<>(List.of(docRoot));
        all.addAll(List.of(docRoot.getElements(null)));
        // For each element Id is tried before ID and id.
        for (XmlElement e : all) {
            if (id.equals(e.getAttribute("Id")) || id.equals(e.getAttribute("ID")) || id.equals(e.getAttribute("id")))
                return e;
        }
        return null;
    }

    /** C14N 1.0 without comments of the nodes of the set (all when null) from start down. */
    static byte[] canonicalize(XmlElement start, NodeSet nodes, boolean exclusive) {
        StringBuilder sb = new StringBuilder();
        // The rendered map starts empty, so the first visible element declares every namespace it
        // needs, even those declared above it in the document.
        canonicalize(start, nodes, exclusive, new HashMap<>(), sb);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void canonicalize(NodeBase node, NodeSet nodes, boolean exclusive, Map<String, String> rendered, StringBuilder sb) {
        // A null set makes every node visible; otherwise only members of the set are written.
        boolean visible = null == nodes || nodes.contains(node);
        if (node instanceof TextNode) {
            if (visible)
                escape(((TextNode) node).getText(), false, sb);
            return;
        }
        // Nodes other than elements and text produce no output.
        if (!(node instanceof XmlElement))
            return;
        XmlElement e = (XmlElement) node;
        // An invisible element writes no tags and passes its parent's rendered map on, yet its
        // children are still visited, so visible descendants of a left-out element still appear.
        Map<String, String> inner = rendered;
        if (visible) {
            // Each visible element works on its own copy, so declarations it adds reach only its
            // descendants.
            inner = new HashMap<>(rendered);
            Map<String, String> scope = e.getNamespaces();
            Set<String> prefixes = new LinkedHashSet<>();
            // Exclusive mode counts as used only the element's own prefix ("" for none) and the
            // prefixes of its attribute names; inclusive mode takes every key of the namespace
            // map.
            if (exclusive) {
                prefixes.add(StringUtil.nullToEmpty(e.getPrefix()));
                for (String name : e.getAttributeNames()) {
                    if (name.indexOf(':') > 0)
                        prefixes.add(name.substring(0, name.indexOf(':')));
                }
            } else {
                prefixes.addAll(scope.keySet());
            }
            // The TreeMap writes the default namespace (key "") first, then the prefixes in
            // alphabetical order.
            TreeMap<String, String> declarations = new TreeMap<>();
            for (String p : prefixes) {
                // A prefix not in the map resolves to "": in exclusive mode an unprefixed element
                // with no default namespace, below one rendered with xmlns="urn:a", gets xmlns="",
                // while at top level "" matches nothing rendered and nothing is written.
                String uri = StringUtil.nullToEmpty(scope.get(p));
                // The xml prefix is never declared, and a prefix a visible ancestor already
                // rendered with the same URI is not repeated, e.g. ds:SignedInfo under a rendered
                // ds:Signature writes no xmlns:ds.
                if (!"xml".equals(p) && !uri.equals(StringUtil.nullToEmpty(rendered.get(p)))) {
                    declarations.put(p, uri);
                    inner.put(p, uri);
                }
            }
            sb.append('<').append(e.getTagName());
            for (Map.Entry<String, String> d : declarations.entrySet()) {
                sb.append(" xmlns").append(d.getKey().isEmpty() ? "" : ":" + d.getKey()).append("=\"");
                escape(d.getValue(), true, sb);
                sb.append('"');
            }
            // getAttributeNames returns a new list, so sorting it leaves the element's own
            // attribute order alone.
            List<String> names = e.getAttributeNames();
            // Attributes sort by namespace URI, "" for unprefixed ones so they come first, then by
            // local name in String order, e.g. Id, URI and Type come out as Id, Type, URI.
            names.sort(Comparator.comparing((String n) -> n.indexOf(':') < 0 ? "" : StringUtil.nullToEmpty(e.getNamespaceUri(n.substring(0, n.indexOf(':')))))
                .thenComparing(n -> n.substring(n.indexOf(':') + 1)));
            for (String name : names) {
                sb.append(' ').append(name).append("=\"");
                escape(StringUtil.nullToEmpty(e.getAttribute(name)), true, sb);
                sb.append('"');
            }
            sb.append('>');
        }
        // Children get the inner map, which is the parent's own map when this element is
        // invisible.
        for (NodeBase child : e.childList())
            canonicalize(child, nodes, exclusive, inner, sb);
        if (visible)
            sb.append("</").append(e.getTagName()).append('>');
    }

    /**
     * Text escapes &, <, > and CR; attribute values escape &, <, ", tab, LF and CR but keep >, so
     * a"b<c stays a"b&lt;c in text and becomes a&quot;b&lt;c in an attribute.
     */
    private static void escape(String s, boolean attribute, StringBuilder sb) {
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append(attribute ? ">" : "&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\t': sb.append(attribute ? "&#x9;" : "\t"); break;
                case '\n': sb.append(attribute ? "&#xA;" : "\n"); break;
                case '\r': sb.append("&#xD;"); break;
                default: sb.append(c);
            }
        }
    }

    /** The canonical SignedInfo as its CanonicalizationMethod gives it. */
    public byte[] getSignerInfoBytes() {
        XmlElement signedInfo = signatureElement.getChild("SignedInfo");
        XmlElement method = signedInfo.getChild("CanonicalizationMethod");
        String algorithm = null == method ? null : method.getAttribute("Algorithm");
        // The whole SignedInfo is visible; any method URI containing exc-c14n selects exclusive
        // mode, and a missing method gives inclusive output.
        return canonicalize(signedInfo, null, null != algorithm && algorithm.contains("exc-c14n"));
    }

    /** The digest algorithm of the document reference (of the created signature: the one it was created with). */
    public HashAlgorithm getHashAlgorithm() throws ParseException {
        // Filled on first use for a read signature; a created one keeps the hash it was built
        // with.
        if (null == hashAlgorithm)
            hashAlgorithm = hashOf(documentReference());
        return hashAlgorithm;
    }

    public HashAlgorithm getDigestAlgorithm() throws ParseException {
        return getHashAlgorithm();
    }

    /** The first reference that is not the XAdES signed properties. */
    private XmlElement documentReference() throws ParseException {
        // Order matters only in skipping the signed properties reference, which the creating
        // constructor places first.
        for (XmlElement ref : signatureElement.getChild("SignedInfo").getChildren("Reference")) {
            if (!SIGNED_PROPERTIES_TYPE.equals(ref.getAttribute("Type")))
                return ref;
        }
        throw new ParseException("The XML signature has no document reference.", 0);
    }

    /** The digest value of the document reference. */
    public byte[] getDocumentHash() throws ParseException {
        // The stored DigestValue is returned, not recomputed; on a created signature toBytes(true)
        // fills it.
        return Base64.getMimeDecoder().decode(documentReference().getChild("DigestValue").getText().trim());
    }

    /** The transformed, canonical content of the document reference; null (logged) when it cannot be resolved. */
    public byte[] getEncodedContent() {
        try {
            // Resolution and transforms follow the same path as digesting, so these are the bytes
            // the document digest covers.
            return referencedContent(documentReference());
        } catch (ParseException e) {
            Logger.error(e);
            return null;
        }
    }

    /** The Signature element as XML text in UTF-8. */
    public byte[] getEncoded() throws ParseException {
        return signatureElement.serialize().getBytes(StandardCharsets.UTF_8);
    }

    public String getSignatureString() {
        // Only surrounding whitespace is trimmed; inner line breaks are left for the MIME decoder.
        return signatureElement.getChild("SignatureValue").getText().trim();
    }

    public byte[] getSignatureBytes() throws ParseException {
        try {
            return Base64.getMimeDecoder().decode(getSignatureString());
        } catch (IllegalArgumentException e) {
            throw new ParseException("The XML signature value is not Base64: " + e.getMessage(), 0);
        }
    }

    public Date getSigningTime() {
        return signingTime;
    }

    /** The certificates of KeyInfo and of the XAdES certificate values; undecodable ones are logged and left out. */
    public X509Cert[] getCertificates() {
        List<X509Cert> certs = new ArrayList<>();
        // Both kinds are matched by local name anywhere below the Signature; KeyInfo certificates
        // come before XAdES ones, and a certificate held in both places appears twice.
        List<XmlElement> elements = new ArrayList<>(List.of(signatureElement.getElements("X509Certificate")));
        elements.addAll(List.of(signatureElement.getElements("EncapsulatedX509Certificate")));
        for (XmlElement e : elements) {
            try {
                certs.add(new X509Cert(Base64.getMimeDecoder().decode(e.getText().trim())));
            } catch (ParseException | IllegalArgumentException ex) {
                Logger.logWarning("Skipping an undecodable certificate of an XML signature: " + ex.getMessage());
            }
        }
        return certs.toArray(new X509Cert[0]);
    }

    /** The first KeyInfo certificate (the signer's), null when there is none. */
    public X509Cert getCertificate() {
        XmlElement keyInfo = signatureElement.getChild("KeyInfo");
        // Only KeyInfo is searched; a certificate held only in the XAdES CertificateValues is not
        // taken as the signer's here.
        XmlElement[] certs = null == keyInfo ? new XmlElement[0] : keyInfo.getElements("X509Certificate");
        try {
            return certs.length == 0 ? null : new X509Cert(Base64.getMimeDecoder().decode(certs[0].getText().trim()));
        } catch (ParseException | IllegalArgumentException e) {
            Logger.logWarning("The signer certificate of an XML signature cannot be decoded: " + e.getMessage());
            return null;
        }
    }

    public X509Cert getSignerCertificate() throws ParseException {
        X509Cert cert = getCertificate();
        if (null == cert)
            throw new ParseException("The XML signature contains no signer certificate.", 0);
        return cert;
    }

    public String getSignerName() {
        X509Cert cert = getCertificate();
        return null == cert ? null : cert.getDisplayName();
    }

    public String getSignerDescription() {
        // Gives e.g. "XML signature sig-1 by <name> at <time>, verified"; the status part follows
        // the last verification and is left out when none ran or after clearResult.
        return "XML signature " + StringUtil.nullToEmpty(signatureElement.getAttribute("Id")) + " by " + getSignerName()
            + (null == signingTime ? "" : " at " + signingTime) + (null == verified ? "" : verified ? ", verified" : ", invalid");
    }

    /** The XAdES certified roles (attribute certificates) held for the certificate, all when it is null. */
    public List<AttributeCertificate> getValidationMessages(X509Cert certificate) {
        List<AttributeCertificate> roles = new ArrayList<>();
        List<XmlElement> elements = new ArrayList<>(List.of(signatureElement.getElements("CertifiedRole")));
        elements.addAll(List.of(signatureElement.getElements("EncapsulatedX509CertifiedRole")));
        for (XmlElement e : elements) {
            try {
                AttributeCertificate role = new AttributeCertificate(Base64.getMimeDecoder().decode(e.getText().trim()));
                // A role is kept when its holder serial number equals the certificate's serial
                // number.
                if (null == certificate || certificate.getSerialNumber().equals(role.getHolderSerialNumber()))
                    roles.add(role);
            } catch (ParseException | IllegalArgumentException ex) {
                Logger.logWarning("Skipping an undecodable certified role of an XML signature: " + ex.getMessage());
            }
        }
        return roles;
    }

    /** The CRLs and OCSP responses of the XAdES revocation values (status unknown). */
    public RevocationInfo[] getCrls() {
        List<RevocationInfo> infos = new ArrayList<>();
        List<XmlElement> elements = new ArrayList<>(List.of(signatureElement.getElements("EncapsulatedCRLValue")));
        elements.addAll(List.of(signatureElement.getElements("EncapsulatedOCSPValue")));
        // CRLs come first, then OCSP responses, each decoded from Base64 and wrapped as it is.
        for (XmlElement e : elements)
            infos.add(new RevocationInfo(2, null, null, Base64.getMimeDecoder().decode(e.getText().trim())));
        return infos.toArray(new RevocationInfo[0]);
    }

    /** Adds the evidence (a CRL or an OCSP response) to the XAdES revocation values. */
    public void addCrl(RevocationInfo info) throws ParseException {
        AsnObject evidence = Asn1Decoder.decode(info.getEncoded());
        // A CRL is a SEQUENCE whose first element is the TBSCertList SEQUENCE, while an
        // OCSPResponse starts with an ENUMERATED status, so the type of the first element tells
        // them apart.
        boolean crl = evidence instanceof Asn1Sequence && ((Asn1Sequence) evidence).get(0) instanceof Asn1Sequence;
        addRevocationValue(crl ? "CRLValues" : "OCSPValues", crl ? "EncapsulatedCRLValue" : "EncapsulatedOCSPValue", info.getEncoded());
    }

    public void addTimestamp(CrlResponse crl) {
        try {
            // The IOException is rethrown unchecked because this method declares no exceptions.
            addRevocationValue("CRLValues", "EncapsulatedCRLValue", crl.getEncoded());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("The CRL cannot be encoded: " + e.getMessage(), e);
        }
    }

    public void addAttribute(OcspResponse response) {
        addRevocationValue("OCSPValues", "EncapsulatedOCSPValue", response.getEncoded());
    }

    public void addSignerCertificate(AbstractCertificate cert) {
        // CertificateValues is created on first use; certificates are appended in call order.
        XmlElement values = childOf(unsignedSignatureProperties(), "CertificateValues");
        values.appendChild(text(new XmlElement(values.getPrefix(), "EncapsulatedX509Certificate"), Base64.getEncoder().encodeToString(cert.getEncoded())));
    }

    private void addRevocationValue(String group, String item, byte[] encoded) {
        // RevocationValues and its CRLValues or OCSPValues group are created as needed, and later
        // values join the existing group.
        XmlElement values = childOf(childOf(unsignedSignatureProperties(), "RevocationValues"), group);
        values.appendChild(text(new XmlElement(values.getPrefix(), item), Base64.getEncoder().encodeToString(encoded)));
    }

    private XmlElement unsignedSignatureProperties() {
        // Passing false reuses the first QualifyingProperties, e.g. the one holding the signing
        // time, so signed and unsigned properties share one Object.
        return childOf(childOf(qualifyingProperties(false), "UnsignedProperties"), "UnsignedSignatureProperties");
    }

    /** The XAdES QualifyingProperties, created in a new Object when missing. */
    private XmlElement qualifyingProperties(boolean create) {
        XmlElement[] found = signatureElement.getElements("QualifyingProperties");
        // With create set, a new one is made even when one exists.
        if (!create && found.length > 0)
            return found[0];
        // The xades prefix is fixed and declared on the element itself, whatever prefix the
        // signature uses.
        XmlElement props = new XmlElement("xades", "QualifyingProperties");
        props.declareNamespace("xades", XADES_NS);
        // Target points back at this signature through its Id attribute.
        props.setAttribute("Target", "#" + signatureElement.getAttribute("Id"));
        XmlElement object = element("Object");
        object.appendChild(props);
        // The new Object goes last among the Signature's children.
        signatureElement.appendChild(object);
        return props;
    }

    /** The child of that name in the parent's prefix, appended when missing. */
    private static XmlElement childOf(XmlElement parent, String name) {
        // The child is matched by local name, and a new one takes the parent's prefix.
        XmlElement child = parent.getChild(name);
        if (null == child) {
            child = new XmlElement(parent.getPrefix(), name);
            parent.appendChild(child);
        }
        return child;
    }

    public void clearResult() {
        verified = null;
    }

    public void release() {
        // After release the object no longer holds its tree, resolver, provider or ids; the
        // signing time and the last result stay.
        signatureElement = null;
        resolver = null;
        cryptoProvider = null;
        idMap = null;
    }

    private XmlElement element(String name) {
        // With a read signature's empty prefix the new element is unprefixed.
        return new XmlElement(prefix, name);
    }

    private static XmlElement withAttribute(XmlElement e, String name, String value) {
        e.setAttribute(name, value);
        return e;
    }

    private static XmlElement text(XmlElement e, String value) {
        e.appendChild(new TextNode(value, true));
        return e;
    }

    private static void setText(XmlElement e, String value) {
        // Clearing the child list first leaves the element with only the new text node.
        e.childList().clear();
        text(e, value);
    }
}
