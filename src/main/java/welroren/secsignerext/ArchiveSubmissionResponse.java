package welroren.secsignerext;

/**
 * Internal model for an ArchiSafe ArchiveSubmissionResponse.
 */
public class ArchiveSubmissionResponse extends ArchiSafeResponse {

    private String aoid;
    /**
     * When null, no OptionalOutputs element is written at all.
     */
    private Integer validatedSignaturesCount;

    /**
     * Constructor.
     *
     * @param v11 the ArchiSafe version: <code>true</code> if version 1.2,
     *            or <code>false</code> if version 1.1 shall be supported.
     * @param requestID               the request ID from the original request or null
     * @param profile                 a space separated string list of supported profile URLs.
     * @param majorCode               the result major code.
     * @param minorCode               the result minor code.
     * @param minorText               the optional result minor text or null.
     * @param aoid                    the stored document's AOID.
     * @param validatedSignaturesCount the optional number of validated signatures in case of a mixed result.
     */
    public ArchiveSubmissionResponse(
        boolean v11,
        String requestID,
        String profile,
        int majorCode,
        Integer minorCode,
        String minorText,
        String aoid,
        Integer validatedSignaturesCount
    ) {
        super(v11, requestID, profile, majorCode, minorCode, minorText);
        this.aoid                    = aoid;
        this.validatedSignaturesCount = validatedSignaturesCount;
    }

    @Override
    public XmlElement buildResponse() {
        XmlElement response = new XmlElement("tresor", "ArchiveSubmissionResponse");
        XmlElement optionalOutputs = null;
        // OptionalOutputs exists only when a signature count was given. Otherwise null is passed
        // to appendCommonElements.
        if (null != validatedSignaturesCount) {
            optionalOutputs = new XmlElement("dss", "OptionalOutputs");
            XmlElement validatedSignaturesCountNode = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(validatedSignaturesCountNode);
            validatedSignaturesCountNode.addChild(new TextNode(validatedSignaturesCount.toString()));
        }
        appendCommonElements(response, optionalOutputs);
        // Finally append the AOID, if any:
        if (null != aoid) {
            XmlElement aoidNode = new XmlElement("tresor", "AOID");
            response.addChild(aoidNode);
            aoidNode.addChild(new TextNode(aoid));
        }
        return response;
    }

}
