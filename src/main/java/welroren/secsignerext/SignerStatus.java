package welroren.secsignerext;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status of a sign-me signer (signerStatus node): every value of the node by element name,
 * with the verification level read as a {@link VerificationStatus}.
 */
public class SignerStatus {

    private final Map<String, Object> statusMap = new LinkedHashMap<>();
    private final VerificationStatus verificationLevel;
    private final Date validUntil;
    private final Date verificationDate;

    /**
     * @throws InvalidInputException when the verification level is not one sign-me defines.
     */
    public SignerStatus(XmlElement node) throws ParseException, InvalidInputException {
        for (XmlElement child : node.getChildren()) {
            statusMap.put(child.getLocalName(), child.getText());
        }
        final String level = SignMeResult.text(node, "verificationLevel");
        try {
            // Levels below lawfully verified have no constant.
            verificationLevel = null == level || !level.startsWith("LAWFULLY_VERIFIED") ? null : VerificationStatus.valueOf(level);
        } catch (IllegalArgumentException e) {
            throw new InvalidInputException("Unknown sign-me verification level '" + level + "'.");
        }
        validUntil = date(node, "validUntil");
        verificationDate = date(node, "verificationDate");
    }

    private static Date date(XmlElement node, String child) throws ParseException {
        final String text = SignMeResult.text(node, child);
        try {
            return null == text ? null : Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid " + child + " '" + text + "' of a sign-me signer status.", 0);
        }
    }

    public Map<String, Object> getStatusMap() {
        return statusMap;
    }

    public VerificationStatus getVerificationLevel() {
        return verificationLevel;
    }

    public String getIdentityId() {
        return (String) statusMap.get("identityId");
    }

    public String getSignerNumber() {
        return (String) statusMap.get("signerNumber");
    }

    /** The URL template the signer verifies the identity at, or null. */
    public String getRedirectUrlTemplate() {
        return (String) statusMap.get("redirectURLTemplate");
    }

    /** The ID of the identity verification process running for the signer, or null. */
    public String getVerificationProcessId() {
        return (String) statusMap.get("identityVerificationProcessId");
    }

    public Date getVerificationDate() {
        return verificationDate;
    }

    /** Whether the identity is lawfully verified. */
    public boolean isIdentityVerified() {
        return null != verificationLevel;
    }

    /** Whether the signer can sign now. */
    public boolean isVerified() {
        return Boolean.parseBoolean((String) statusMap.get("signingPossible"));
    }

    /** Until when the identity is verified, or null. */
    public Date getValidUntil() {
        return validUntil;
    }
}
