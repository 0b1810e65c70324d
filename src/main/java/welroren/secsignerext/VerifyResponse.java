package welroren.secsignerext;

import java.util.HashMap;

/**
 * Internal model for an ArchiSafe VerifyResponse.
 */
public class VerifyResponse extends ArchiSafeResponse {

    /**
     * When null, or when its serialisation fails, the Document output is left out.
     */
    private XaipContainer xaipContainer;
    private Integer validatedSignaturesCount;

    /**
     * Constructor.
     *
     * @param requestID               the request ID from the original request or null
     * @param profile                 a space separated string list of supported profile URLs.
     * @param majorCode               the result major code.
     * @param minorCode               the result minor code.
     * @param minorText               the optional result minor text or null.
     * @param xaipContainer            the original XAIP container - with updated hash tree - or null
     * @param validatedSignaturesCount the optional number of validated signatures in case of a mixed result.
     */
    public VerifyResponse(
        String requestID,
        String profile,
        int majorCode,
        Integer minorCode,
        String minorText,
        XaipContainer xaipContainer,
        Integer validatedSignaturesCount
    ) {
        super(false, requestID, profile, majorCode, minorCode, minorText);
        this.xaipContainer                         = xaipContainer;
        this.validatedSignaturesCount           = validatedSignaturesCount;
    }

    @Override
    public XmlElement buildResponse() {
		XmlElement response = new XmlElement("dss", "VerifyResponse");
        // OptionalOutputs is always created, because the accepted signature policy is always
        // echoed.
        XmlElement optionalOutputs = new XmlElement("dss", "OptionalOutputs");
        appendCommonElements(response, optionalOutputs);

        {
            XmlElement verifiedUnderSignaturePolicyNode = new XmlElement("dss", "VerifiedUnderSignaturePolicy");
            optionalOutputs.addChild(verifiedUnderSignaturePolicyNode);
            XmlElement defaultPolicyNode = new XmlElement("dss", "DefaultPolicy");
            verifiedUnderSignaturePolicyNode.addChild(defaultPolicyNode);
            XmlElement signaturePolicyIdentifierNode = new XmlElement("dss", "SignaturePolicyIdentifier");
            defaultPolicyNode.addChild(signaturePolicyIdentifierNode);
            // Echoes the only policy URL that VerifyRequest accepts.
            signaturePolicyIdentifierNode.addChild(new TextNode("http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip"));
        }


        XmlElement signedXaip = null;
        if (null != xaipContainer) {
            // The container is serialised and parsed back into a new element before being
            // attached. If that throws, the error is logged and the response is still returned
            // without the Document.
            XmlElement xmlElement = xaipContainer.toXmlElement();
            try {
                signedXaip = XmlParser.parse(
                    xmlElement.serialize(null, new HashMap<String, String>(), 3).getBytes("UTF-8"), null, false
                );
            }
            catch (Exception ex) {
                Logger.logStackTraceWithMessage(ex, "Cannot add the updated XAIP container to the VerifyResponse");
            }
        }
        if (null != signedXaip) {
            XmlElement documentNode = new XmlElement("dss", "Document");
            optionalOutputs.addChild(documentNode);
            XmlElement inlineXmlNode = new XmlElement("dss", "InlineXML");
            documentNode.addChild(inlineXmlNode);
            inlineXmlNode.addChild(signedXaip);
        }

        // The count is written only when given, after the policy and the Document.
        if (null != validatedSignaturesCount) {
            XmlElement validatedSignaturesCountNode = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(validatedSignaturesCountNode);
            validatedSignaturesCountNode.addChild(new TextNode(validatedSignaturesCount.toString()));
        }
        return response;
    }

}
