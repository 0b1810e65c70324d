package welroren.secsignerext;

public enum ApplicationType {

    /**
     * Servers with web application ID Server
     */
    IDSERVER,
    SIGNATURE_PORTAL,
    PORTAL;
}
