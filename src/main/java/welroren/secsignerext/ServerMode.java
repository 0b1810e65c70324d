package welroren.secsignerext;

/**
 * Server-wide switches of the running server.
 */
public final class ServerMode {

    private ServerMode() {
    }

    /** Whether the SOAP endpoints withhold their WSDL (setting wsdlDisabled). */
    public static boolean isWsdlDisabled() {
        return RequestContext.current().getServerConfig().isWsdlDisabled();
    }
}
