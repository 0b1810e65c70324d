package welroren.secsignerext;

/**
 * Answers the PKI API paths: SecPkiApi and SecSignAppApi (serialized Java objects) and SOAP
 * (SOAP messages, or the WSDL for ?wsdl).
 */
public class SecPkiApiRequestHandler extends SecPKIApiHandler {

    protected SecPkiApiRequestHandler(WebServerConnection con, IncomingHttpRequest request, RequestPath path, Long orgId, ServerSession session) {
        super(con, request, path, orgId, session);
    }

    @Override
    protected void dispatch() {
        processRequest(getRequestPath().isSoap());
    }
}
