package welroren.secsignerext;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sign-me signature process as sign-me reports it: its ID, the URL the signer approves at, the
 * results per document and the validation data sign-me adds.
 */
public class SignMeResult {

    private final String processId;
    private final String url;
    private final Date validUntil;
    private final List<SignatureItemResult> results = new ArrayList<>();
    private final List<ByteContent> validationData = new ArrayList<>();
    private final String signSessionId;

    /**
     * @param node the signatureProcess node.
     * @param loginId the user name or identity ID the process was started for, or null to read the signer from the node.
     */
    public SignMeResult(XmlElement node, String loginId) throws ParseException {
        processId = text(node, "signatureProcessId");
        if (null == processId) {
            throw new ParseException("The sign-me signature process has no signatureProcessId: " + node, 0);
        }
        url = text(node, "signatureProcessURL");
        final String until = text(node, "validUntil");
        try {
            validUntil = null == until ? null : Date.from(OffsetDateTime.parse(until).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid validUntil '" + until + "' of sign-me signature process " + processId, 0);
        }
        for (XmlElement item : node.getChildren("itemProcessingResults")) {
            results.add(new SignatureItemResult(item));
        }
        for (XmlElement data : node.getChildren("validationData")) {
            validationData.add(new ByteContent(Base64Util.decode(data.getText())));
        }
        final String identityId = text(node, "signerIdentityId");
        signSessionId = null != loginId ? loginId : null != identityId ? identityId : text(node, "signerUsername");
    }

    static String text(XmlElement node, String child) throws ParseException {
        final XmlElement element = node.findChild(child);
        return null == element ? null : element.getText();
    }

    public String getProcessId() {
        return processId;
    }

    public String getUrl() {
        return url;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public List<SignatureItemResult> getResults() {
        return results;
    }

    /** The first validation data (OCSP response) sign-me returned, or null. */
    public ByteContent getPrimaryBlob() {
        return validationData.isEmpty() ? null : validationData.get(0);
    }

    /** The second validation data sign-me returned, or null. */
    public ByteContent getSecondaryBlob() {
        return validationData.size() < 2 ? null : validationData.get(1);
    }

    /** The user name or identity ID of the signer. */
    public String getSignSessionId() {
        return signSessionId;
    }

    @Override
    public String toString() {
        return processId;
    }
}
