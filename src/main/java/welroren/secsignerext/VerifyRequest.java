/*
 * Parses and validates an eCard VerifyRequest, accepting only the form in which one XAIP container
 * is given inline. The constructor checks in a fixed order. OptionalInputs must name the XAIP
 * verification signature policy. InputDocuments may hold at most one Document, whose InlineXML
 * carries the XAIP. Other document forms and SignatureObject are refused, and a final check
 * demands that a container was found. Each rejection throws RequestException with major 1, minor 5
 * and a message. createResponse builds a VerifyResponse with neither container nor signature
 * count.
 */
package welroren.secsignerext;

/**
 * Internal model for an eCard VerifyRequest.
 */
public class VerifyRequest extends ArchiSafeRequest {

    /**
     * Set only when an InlineXML XAIP of version 1.1 or 1.2 is found; the constructor throws if it
     * is still null at the end.
     */
    private XaipContainer xaipContainer;

    /**
     * Constructor.
     *
     * @param requestNode   the eCard VerifyRequest node.
     * @throws RequestException thrown in case of any error
     */
    public VerifyRequest(XmlElement requestNode) throws RequestException {
        // The parent receives false as the version flag; the XAIP version is only determined
        // later, from the container's namespace.
        super(false, requestNode, true);


        // Appended to each policy-related error message; it names the one option path and policy
        // value that the checks below accept.
        final String noteHint = "This implementation of the VerifyRequests only supports XAIP containers. Therefore a node OptionalInputs/DefaultPolicy/SignaturePolicyIdentifier with the value "
        +
        "http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip" +
        " is required.";
        {
            XmlElement optionalInputs = getOptionalInputs();
            // Unlike in ArchiveSubmissionRequest, OptionalInputs are mandatory here, because the
            // required signature policy sits inside them.
            if (null == optionalInputs) {
                throw new RequestException(
                    1,
                    5,
                    "Missing OptionalInputs in VerifyRequest." + noteHint
                );
            }
            else {
                XmlElement[] verifyUnderSignaturePolicyNodeArray = optionalInputs.getChildrenByName("VerifyUnderSignaturePolicy");
                int c = null == verifyUnderSignaturePolicyNodeArray ? 0 : verifyUnderSignaturePolicyNodeArray.length;
                // Exactly one VerifyUnderSignaturePolicy is required; zero and two both produce
                // the same 'Missing' message.
                if (c != 1) {
                    throw new RequestException(
                        1,
                        5,
                        "Missing VerifyUnderSignaturePolicy in VerifyRequest." + noteHint
                    );
                }
                else {
                    XmlElement verifyUnderSignaturePolicyNode = verifyUnderSignaturePolicyNodeArray[0];
                    XmlElement[] defaultPolicyNodeArray = verifyUnderSignaturePolicyNode.getChildrenByName("DefaultPolicy");
                    c = null == defaultPolicyNodeArray ? 0 : defaultPolicyNodeArray.length;
                    // The counter c is reused for each level; again, exactly one DefaultPolicy is
                    // required.
                    if (c != 1) {
                        throw new RequestException(
                            1,
                            5,
                            "Missing DefaultPolicy in VerifyRequest." + noteHint
                        );
                    }
                    else {
                        XmlElement defaultPolicyNode = defaultPolicyNodeArray[0];
                        XmlElement[] signaturePolicyIdentifierNodeArray = defaultPolicyNode.getChildrenByName("SignaturePolicyIdentifier");
                        c = null == signaturePolicyIdentifierNodeArray ? 0 : signaturePolicyIdentifierNodeArray.length;
                        // Exactly one SignaturePolicyIdentifier under DefaultPolicy; zero or
                        // several are reported as missing.
                        if (c != 1) {
                            throw new RequestException(
                                1,
                                5,
                                "Missing SignaturePolicyIdentifier in VerifyRequest." + noteHint
                            );
                        }
                        else {
                            XmlElement signaturePolicyIdentifierNode = signaturePolicyIdentifierNodeArray[0];
                            String signaturePolicy = signaturePolicyIdentifierNode.getTextValue();
                            // The constant is on the left of equals, so a null text value fails
                            // the comparison instead of throwing NullPointerException.
                            if (!"http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip".equals(signaturePolicy)) {
                                throw new RequestException(
                                    1,
                                    5,
                                    "Unsupported signature policy URL in SignaturePolicyIdentifier in VerifyRequest." + noteHint
                                );
                            }
                        }
                    }
                }
            }
        }

        {
            XmlElement[] inputDocumentNodeArray = requestNode.getChildrenByName("InputDocuments");
            int c = null == inputDocumentNodeArray ? 0 : inputDocumentNodeArray.length;
            // InputDocuments is optional. With zero nodes the whole document block is skipped, and
            // only the final null check rejects the request.
            if (c > 1) {
                throw new RequestException(
                    1,
                    5,
                    "VerifyRequest contains " + c + " InputDocuments nodes. It may contain at most 1."
                );
            }
            else {
                if (c > 0) {
                    XmlElement inputDocumentsNode = inputDocumentNodeArray[0];
                    {
                        XmlElement[] documentNodeArray = inputDocumentsNode.getChildrenByName("Document");
                        c = null == documentNodeArray ? 0 : documentNodeArray.length;
                        // At most one Document; with none, only the TransformedData, DocumentHash
                        // and Other checks below still apply.
                        if (c > 1) {
                            throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains " + c + " InputDocuments.Document nodes. It may contain at most 1."
                            );
                        }
                        else {
                            if (c > 0) {
                                XmlElement documentNode = documentNodeArray[0];
                                // Removes the ID attribute from this Document element before its
                                // content forms are checked.
                                documentNode.removeAttribute("ID");
                                // Remembers whether InlineXML was seen, so the Base64XML check can
                                // lower its limit to zero.
                                String seenNodeName = null;
                                // Either a single InlineXML node or none at all:
                                {
                                    XmlElement[] InlineXmlNodeArray = documentNode.getChildrenByName("InlineXML");
                                    c = null == InlineXmlNodeArray ? 0 : InlineXmlNodeArray.length;
                                    if (c > 1) {
                                        throw new RequestException(
                                            1,
                                            5,
                                            "VerifyRequest contains " + c + " InputDocuments.Document.InlineXML nodes. It may contain at most 1."
                                        );
                                    }
                                    else {
                                        if (c > 0) {
                                            seenNodeName = "InlineXML";
                                            XmlElement inlineXmlNode = InlineXmlNodeArray[0];
                                            // The lookup with a null name is what gets counted as
                                            // the InlineXML children. Exactly one is required, so
                                            // an empty InlineXML or one with several children is
                                            // rejected.
                                            XmlElement[] childArray = inlineXmlNode.getChildrenByName(null);
                                            if (null == childArray || childArray.length < 1) {
                                                throw new RequestException(
                                                    1,
                                                    5,
                                                    "VerifyRequest contains an empty InputDocuments.Document.InlineXML node."
                                                );
                                            }
                                            else {
                                                if (childArray.length > 1) {
                                                    throw new RequestException(
                                                        1,
                                                        5,
                                                        "VerifyRequest contains an InputDocuments.Document.InlineXML node with " + childArray.length + " child element nodes."
                                                    );
                                                }
                                                else {
                                                    // Version check:
                                                    {
                                                        // The single child must be an XAIP element; any
                                                        // other element leaves this lookup empty and throws.
                                                        XmlElement[] xaipNodeArray = inlineXmlNode.getChildrenByName("XAIP");
                                                        if ((null == xaipNodeArray ? 0 : xaipNodeArray.length) != 1) {
                                                            throw new RequestException(
                                                                1,
                                                                5,
                                                                "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node."
                                                            );
                                                        }
                                                        else {
                                                            XmlElement xaipNode = xaipNodeArray[0];
                                                            // The version is decided by the namespace bound to
                                                            // the XAIP element's own prefix.
                                                            String getNamespaceUri = xaipNode.getNamespaceUri(xaipNode.getPrefix());
                                                            boolean v12 = "http://www.bsi.bund.de/tr-esor/xaip/1.2".equals(getNamespaceUri);
                                                            // The two flags are exclusive: v11 is only tested
                                                            // when v12 is false. Example: a 1.1 namespace gives
                                                            // v12 false and v11 true; an unknown one gives both
                                                            // false and throws.
                                                            boolean v11 = !v12 && "http://bsi.bund.de/tr-esor/xaip/1.1".equals(getNamespaceUri);
                                                            if (!v12 && !v11) {
                                                                throw new RequestException(
                                                                    1,
                                                                    5,
                                                                    "A received XAIP container found in an eCard VerifyRequest is neither version 1.1 nor 1.2. It has the unsupported name space URI: " +
                                                                    getNamespaceUri
                                                                );
                                                            }
                                                            // Save a reference to the XAIP container:
                                                            else {
                                                                // The last argument is false, whereas
                                                                // ArchiveSubmissionRequest passes its
                                                                // ImportEvidenceData flag in that place.
                                                                xaipContainer = new XaipContainer(v12, xaipNode, "VerifyRequest", false);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Either a single Base64XML node or none at all:
                                {
                                    XmlElement[] base64XmlNodeArray = documentNode.getChildrenByName("Base64XML");
                                    if (null == base64XmlNodeArray) {
                                        c = 0;
                                    }
                                    else {
                                        c = base64XmlNodeArray.length;
                                    }
                                    // The limit is one when no InlineXML was seen and zero after
                                    // InlineXML. Example: InlineXML plus one Base64XML gives c=1 >
                                    // 0 and the 'must not contain any' message. Base64XML alone
                                    // gives 1 > 1 false and is refused just below.
                                    if (c > (null == seenNodeName ? 1 : 0)) {
                                        throw new RequestException(
                                            1,
                                            5,
                                            "VerifyRequest contains " +
                                            c +
                                            " InputDocuments.Document.Base64XML nodes. " +
                                            (null == seenNodeName ? "It may contain at most one." : "It must not contain any, since it contains a " + seenNodeName + " already.")
                                        );
                                    }
                                    else {
                                        // Any Base64XML that passed the count check is refused
                                        // here as unsupported.
                                        if (c > 0) {
                                            throw new RequestException(
                                                1,
                                                5,
                                                "VerifyRequest contains " + c + " InputDocuments.Document.Base64XML nodes. They are not supported."
                                            );
                                        }
                                    }
                                }
                                // Either a single EscapedXml node or none at all:
                                {
                                    XmlElement[] EscapedXmlNodeArray = documentNode.getChildrenByName("EscapedXML");
                                    c = null == EscapedXmlNodeArray ? 0 : EscapedXmlNodeArray.length;
                                    // Only a count above one throws here; a single EscapedXML node
                                    // passes this check.
                                    if (c > 1) {
                                        throw new RequestException(
                                            1,
                                            5,
                                            "VerifyRequest contains " + c + " InputDocuments.Document.EscapedXML nodes. They are not supported."
                                        );
                                    }
                                }
                                // Either a single Base64Data node or none at all:
                                {
                                    XmlElement[] EscapedXmlNodeArray = documentNode.getChildrenByName("Base64Data");
                                    c = null == EscapedXmlNodeArray ? 0 : EscapedXmlNodeArray.length;
                                    // Same rule as for EscapedXML: only more than one Base64Data
                                    // node throws.
                                    if (c > 1) {
                                        throw new RequestException(
                                            1,
                                            5,
                                            "VerifyRequest contains " + c + " InputDocuments.Document.Base64Data nodes. They are not supported."
                                        );
                                    }
                                }
                                // Either a single AttachmentReference node or none at all:
                                {
                                    XmlElement[] EscapedXmlNodeArray = documentNode.getChildrenByName("AttachmentReference");
                                    c = null == EscapedXmlNodeArray ? 0 : EscapedXmlNodeArray.length;
                                    // Same rule again for AttachmentReference: only more than one
                                    // node throws.
                                    if (c > 1) {
                                        throw new RequestException(
                                            1,
                                            5,
                                            "VerifyRequest contains " + c + " InputDocuments.Document.AttachmentReference nodes. They are not supported."
                                        );
                                    }
                                }
                            }
                        }
                    }
                    // No TransformedData:
                    {
                        XmlElement[] transformedDataNodeArray = inputDocumentsNode.getChildrenByName("TransformedData");
                        c = null == transformedDataNodeArray ? 0 : transformedDataNodeArray.length;
                        // These checks run whenever InputDocuments exists, even without a
                        // Document; any TransformedData is refused.
                        if (c > 0) {
                            throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains " + c + " InputDocuments.TransformedData nodes. They are not supported."
                            );
                        }
                    }
                    // No DocumentHash:
                    {
                        XmlElement[] documentHashNodeArray = inputDocumentsNode.getChildrenByName("DocumentHash");
                        c = null == documentHashNodeArray ? 0 : documentHashNodeArray.length;
                        // Any DocumentHash under InputDocuments is refused.
                        if (c > 0) {
                            throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains " + c + " InputDocuments.DocumentHash nodes. They are not supported."
                            );
                        }
                    }
                    // No Other node:
                    {
                        XmlElement[] otherNodeArray = inputDocumentsNode.getChildrenByName("Other");
                        c = null == otherNodeArray ? 0 : otherNodeArray.length;
                        // Any Other node under InputDocuments is refused.
                        if (c > 0) {
                            throw new RequestException(
                                1,
                                5,
                                "VerifyRequest contains " + c + " InputDocuments.Other nodes. They are not supported."
                            );
                        }
                    }
                }
            }
        }

        // No SignatureObject nodes:
        {
            XmlElement[] signatureObjectNodeArray = requestNode.getChildrenByName("SignatureObject");
            int c = null == signatureObjectNodeArray ? 0 : signatureObjectNodeArray.length;
            // SignatureObject at request level is always refused; signatures are read only from
            // the inline XAIP.
            if (c > 0) {
                throw new RequestException(
                    1,
                    5,
                    "VerifyRequest contains " +
                    c +
                    " SignatureObject nodes. It must not contain any. Signatures are only expected in an XAIP node in an InputDocuments.Document.InlineXML node."
                );
            }
        }

        // Catches every path that passed the checks without a container: no InputDocuments, no
        // Document, or a Document without InlineXML.
        if (null == xaipContainer) {
            throw new RequestException(
                1,
                5,
                "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node which is the only supported option of the VerifyRequest.."
            );
        }
    }

    /**
     * The fully qualified name of the method that handles this type of request.
     */
    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processECardVerifyRequest";
    }

    @Override
    public ArchiSafeResponse createResponse(String minorText, int responseMinor) {
        // Used for error and status replies: major 1 with the given minor code and text. Container
        // and count are null, so buildResponse adds only the common elements and the signature
        // policy identifier.
        return new VerifyResponse(
            getRequestId(),
            getProfile(),
            1,
            responseMinor,
            minorText,
            null,
            null
        );
    }
}
