/*
 * Parses an incoming SAML 2.0 authentication request and resolves the configured service provider
 * by its Issuer within one organisation. It records the request ID and the configured assertion
 * consumer URL. parseRequest must run before fillResponseParams, which checks that the user may
 * log in at that provider and then fills the response URL, relay state and signature. Both a
 * base64 raw-deflated form and a base64 uncompressed form of the request are kept, and equals
 * compares them.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import welroren.mobile.bo.SamlServiceProv;

public class SamlRequestHandler
{
    public static String extLdapUserName = "Ext LDAP user";

    private ServerConfig serverConfig;
    /**
     * Starts as an empty object so that equals, which calls serviceProvider.equals, works before
     * parseRequest has run.
     */
    private SamlServiceProv serviceProvider = new SamlServiceProv();

    private String issuer;

    private String assertionConsumerUrl;

    private String requestId;

    private String relayState;

    /**
     * Created once; fillResponseParams fills it, and getResponseParams returns this same instance.
     */
    private ResponseParams responseParams = new ResponseParams();

    private String encodedRequest;
    private String rawRequest;

    public SamlRequestHandler(RequestContext requestContext){
        this.serverConfig = requestContext.getServerConfig();
    }

    /**
     * A null orgId or a null request is rejected. Fields are assigned as parsing proceeds, so a
     * failure partway leaves the earlier ones set. In either branch rawRequest ends as base64 of
     * the uncompressed XML and encodedRequest as base64 of raw-deflated bytes.
     */
    public void parseRequest(String samlRequest, boolean deflatedMode, Long orgId, Connection con)
       throws ServiceAccessException
    {

       if (orgId == null) 
       {
          throw new ServiceAccessException("No OrgID provided!");
       }

       String samlRequestXml;
       XmlElement authnRequest;
       XmlElement issuerXml;

       if (null != samlRequest) {
          try {
             byte[] decoded = Base64Util.decode(samlRequest);

             byte[] requestBytes;

             if (deflatedMode)
             {
                // The decoded request is uncompressed; the encoded form is built by deflating it.
                requestBytes = decoded;
                rawRequest = samlRequest;

                // nowrap=true writes raw DEFLATE without the zlib header, the format the
                // HTTP-Redirect binding uses.
                Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DeflaterOutputStream deflateOutput = new DeflaterOutputStream(bytesOut, deflater);

                deflateOutput.write(decoded);
                // close flushes the last compressed block before the bytes are read, and end
                // releases the deflater's native memory.
                deflateOutput.close();
                deflater.end();
                byte[] deflated = bytesOut.toByteArray();

                encodedRequest = Base64Util.encode(deflated);

             } else {
                encodedRequest = samlRequest;
                // remove newlines
                encodedRequest = encodedRequest.replaceAll("\\r", "");
                encodedRequest = encodedRequest.replaceAll("\\n", "");

                // nowrap=true matches the raw DEFLATE input; zlib-wrapped input would fail to
                // inflate and end in the catch below.
                Inflater decompresser = new Inflater(true);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                InflaterOutputStream inflaterOutput = new InflaterOutputStream(os, decompresser);
                inflaterOutput.write(decoded);
                inflaterOutput.close();
                decompresser.end();

                requestBytes = os.toByteArray();

                rawRequest = Base64Util.encode(requestBytes);
             }

             samlRequestXml = new String(requestBytes, StandardCharsets.UTF_8);

             // Debug dumps never stop parsing; a write failure is only logged.
             if (serverConfig.isDebugEnabled()) {
                String debugFolderPath = serverConfig.getDebugFolder();

                if (null == debugFolderPath) {
                   Logger.logWarning("Cannot write the received SAML request to the debug folder since no such folder was specified in the properties file.");
                } else {
                   // The millisecond timestamp in the name keeps dumps taken in different
                   // milliseconds from overwriting each other.
                   SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                   File debugFolder = new File(debugFolderPath);
                   File debugFile = new File(debugFolder, "SAMLRequest-" + timestampFormat.format(new Date()) + ".xml");

                   try {
                      FileUtil.writeBytes(debugFile, requestBytes);
                   } catch (Exception e) {
                      Logger.logError(
                         "Could not write the received SAML request to the debug directory: " + e.getMessage());
                   }
                }
             }

             authnRequest = XmlParser.parse(samlRequestXml.getBytes(StandardCharsets.UTF_8), null, false);

             issuerXml = authnRequest.getChild("Issuer");
          } catch (Exception e) {
             throw new ServiceAccessException(
                "Could not parse the received SAML 2.0 authentication request", e);
          }

          issuer = null == issuerXml ? null : issuerXml.getText();
          Logger.logNotice("SAML request received with issuer '" + issuer + "'.");

          // Check if Issuer exists
          if (null == issuer) {
             throw new ServiceAccessException(
                "Did not find an Issuer in the received SAML 2.0 authentication request.");
          }

          // Look up the SAML service provider by its issuer
          try {
             // The lookup is by Issuer within the given organisation; its error message points to
             // IdP-initiated login as an alternative.
             serviceProvider = ServiceLocator.getInstance().getSamlServiceProvDao()
                .findServiceProvider(issuer, orgId);
          } catch (Exception e) {
             throw new ServiceAccessException(
                "Failed to retrieve the SAML service provider having issuer '" + issuer
                   + "' from the database for SP initiated SAML log-in: " + e.getMessage()
                   + ". However, IdP initiated log-in might work for this SP.", e);
          }

          assertionConsumerUrl = serviceProvider.getAssertConsumerUrl();

          // A provider without a configured consumer URL counts as not configured for this issuer.
          if (null == assertionConsumerUrl) {
             throw new ServiceAccessException("SAML request from issuer '" + issuer
                + "' not accepted since this issuer has not been configured.");
          }

          Logger.logNotice("Received a SAML request from issuer '" + issuer
                + "'. The configured URL to send the SAML response to is " + assertionConsumerUrl);

          // AssertionConsumerServiceURL and ID are attributes of saml:AuthnRequest
          String assertionConsumerUrlXml = authnRequest
                .getAttribute("AssertionConsumerServiceURL");
          String assertionConsumerUrlString = null == assertionConsumerUrlXml
             ? null : assertionConsumerUrlXml.toString();

          if ((null != assertionConsumerUrlString)
             && !assertionConsumerUrlString.equals(assertionConsumerUrl)) {
             // The configured URL is always used; a differing URL from the request is only logged.
             Logger.logWarning(
                "Ignoring the AssertionConsumerServiceURL attribute in the received SAML 2.0 authentication request since its value '"
                    + assertionConsumerUrlString
                        + "' differs from the configured URL '" + assertionConsumerUrl + "'.");
          }

          // The ID is required because fillResponseParams passes it to the response builder.
          String requestIdXml = authnRequest.getAttribute("ID");
          requestId = null == requestIdXml ? null : requestIdXml.toString();

          if (null == requestId) {
             throw new ServiceAccessException(
                "Did not find an ID attribute in the received SAML 2.0 authentication request.");
          }
       }else{
          throw new ServiceAccessException("The SAML-request was empty!");
       }
    }

    public SamlServiceProv getServiceProvider()
    {
        return serviceProvider;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public String getAssertionConsumerUrl()
    {
        return assertionConsumerUrl;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getRelayState()
    {
        return relayState;
    }

    public void setRelayState(String relayState)
    {
        this.relayState = relayState;
    }

    public ResponseParams getResponseParams()
    {
        return responseParams;
    }

    /**
     * The parameter secSignIdBl is a user ID string. The permission check runs first, so no
     * parameters are built for a user without access. The builder's array is read as index 0 for
     * the URL, 1 for the relay state and 2 for the signature.
     */
    public void fillResponseParams(String secSignIdBl, Long orgId, RequestContext context, Connection con) throws ServiceException, RestException, ServiceAccessException
    {
        boolean isDebuggingEnabled = context.getServerConfig().isDebugEnabled();

        checkPermission(secSignIdBl, orgId, serviceProvider.getId(), context, con, null);

        ResponseParamsBuilder responseParamsBuilder = new ResponseParamsBuilder();

        // Start constructing the parameters for the SAML 2.0 response.
        String[] responseParamValues = responseParamsBuilder
                .buildParams(null, serviceProvider.getIssuer(),
                        requestId, secSignIdBl, orgId, isDebuggingEnabled, Boolean.TRUE, con);

        responseParams.setUrl(responseParamValues[0]);
        String relayStateUrl= responseParamValues[1];
        // A null relay state from the builder leaves any earlier value in place.
        if(relayStateUrl!= null ){
            responseParams.setRelayStateValue(relayStateUrl);
        }
        // Example: the builder gives "A" and setRelayState("x") was called, so the result is "x";
        // with setRelayState("") it stays "A".
        if(relayState != null && relayState.isEmpty() == false){
            // an explicitly set relay state takes precedence
            responseParams.setRelayStateValue(relayState);
        }
        responseParams.setSignature(responseParamValues[2]);
    }

    /**
     * Two handlers are equal when their service provider and both stored request forms match;
     * issuer, request ID and relay state are not compared.
     */
    @Override
    public boolean equals(Object toCompare)
    {
        if (null == toCompare){
            return false;
        }

        if (toCompare == this){
            return true;
        }

        if (!(toCompare instanceof SamlRequestHandler)){
            return false;
        }

        SamlRequestHandler that = (SamlRequestHandler) toCompare;

        boolean isEqual = this.serviceProvider.equals(that.serviceProvider);

        isEqual = isEqual && Objects.equals(this.rawRequest, that.rawRequest);

        isEqual = isEqual && Objects.equals(this.encodedRequest, that.encodedRequest);

        return isEqual;
    }

    /**
     * Throws unless the DAO grants the user, in that organisation, access to the given service
     * provider.
     */
    public static void checkPermission(String secSignId, Long secSignIdOrgId, long samlServiceProviderId, RequestContext context, Connection con, DaoConfig daoConfig)
            throws ServiceAccessException, ServiceException
    {
        SamlSPUserGroupDao samlSPUserGroupDao = new SamlSPUserGroupDao(context, null);
        Logger.logSevere("Check permissions of SecSignID '"+secSignId+"' to generate a SAML response.");
        if(!samlSPUserGroupDao.hasPermission(samlServiceProviderId, secSignId, secSignIdOrgId, con))
        {
            throw new ServiceAccessException("The SecSign ID '"+secSignId+"' is not allowed to have a SAML response generated for a log-in at the SAML service provider with ID "+samlServiceProviderId+
                    ".");
        }
    }


    // =================================================================================================================
    //  INNER CLASS

    public class ResponseParams
    {
        private String url;
        private String relayStateValue;

        private String signature;

        /**
         * The private constructor means only the handler can create instances, and each instance
         * is tied to its enclosing handler.
         */
        private ResponseParams()
        {
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getRelayStateValue()
        {
            return relayStateValue;
        }

        public void setRelayStateValue(String relayStateValue)
        {
            this.relayStateValue = relayStateValue;
        }

        public String getSignature()
        {
            return signature;
        }

        public void setSignature(String signature)
        {
            this.signature = signature;
        }
    }

}
