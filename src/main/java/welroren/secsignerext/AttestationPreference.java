package welroren.secsignerext;

/**
 * How a FIDO relying party asks authenticators to convey attestation (WebAuthn
 * AttestationConveyancePreference); the value is the string sent to the browser.
 */
public enum AttestationPreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct"),
    ENTERPRISE("enterprise");

    private final String value;

    AttestationPreference(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
