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
        final String until = SignMeResult.text(node, "validUntil");
        try {
            validUntil = null == until ? null : Date.from(OffsetDateTime.parse(until).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid validUntil '" + until + "' of a sign-me signer status.", 0);
        }
    }

    public Map<String, Object> getStatusMap() {
        return statusMap;
    }

    public VerificationStatus getVerificationLevel() {
        return verificationLevel;
    }

    /** Until when the identity is verified, or null. */
    public Date getValidUntil() {
        return validUntil;
    }
}
