package welroren.secsignerext;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * An access token sign-me granted (accessTokenGrant node): the token, when it was granted, how
 * long it is valid and the authentication data of the next step (password salt or challenge,
 * Base64).
 */
public class AccessTokenGrant {

    private final String accessToken;
    private final long grantedAt;
    private final long validityMillis;
    private final String authenticationData;

    public AccessTokenGrant(XmlElement node) throws ParseException {
        accessToken = SignMeResult.text(node, "accessToken");
        if (null == accessToken) {
            throw new ParseException("The sign-me access token grant holds no accessToken.", 0);
        }
        final String granted = SignMeResult.text(node, "grantedAt");
        final String validity = SignMeResult.text(node, "validityPeriod");
        try {
            grantedAt = null == granted ? System.currentTimeMillis() : OffsetDateTime.parse(granted).toInstant().toEpochMilli();
            validityMillis = null == validity ? 0 : Long.parseLong(validity.trim());
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new ParseException("Invalid grantedAt '" + granted + "' or validityPeriod '" + validity + "' of a sign-me access token grant.", 0);
        }
        authenticationData = SignMeResult.text(node, "authenticationData");
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** When the token was granted, in milliseconds since 1970. */
    public long getGrantedAt() {
        return grantedAt;
    }

    public long getValidityMillis() {
        return validityMillis;
    }

    public String getAuthenticationData() {
        return authenticationData;
    }
}
