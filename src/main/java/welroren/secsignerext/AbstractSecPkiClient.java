package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * Sends requests to SecPKI servers, either as serialized Java objects over HTTPS, as SOAP over TLS or as
 * serialized Java objects over TLS, optionally distributing the requests round robin over several servers.
 */
abstract class AbstractSecPkiClient implements TrustValidator, SecPkiClientConfig  {
  private ImageResources configSource;
  private SecPkiApiOptions options;
  private TCPHostPort[] servers; /* must be set in implementing class before
    sending data to SecPKI */
  private int serverCount;

  /** If true, failing requests are sent again to other servers (if defined) */
  private boolean reassignFailedRequests;

  /** If true, the requests are distributed round robin over the configured servers */
  private boolean roundRobin;

  /** Server to be used next with round robin */
  private int currentServerIndex;

  /** how long to wait before accessing a server which has just failed, in seconds */
  private int reconnectWaitSeconds;

  /** The timestamp of each servers last failed access attempt  */
  private long[] lastConnectAttempts;

  private boolean serializedFormat;
  private boolean soapFormat;

  /** certificate of the server connected last */
  private X509Cert serverCertificate;
  private ConnectionHelper connectionHelper;

  private int connectTimeout;
  private TrustStoreProvider trustStore;
  private String orgShortName;
  private double loadBalanceSeed; // randomly set at construction time

  protected AbstractSecPkiClient(SecPkiApiOptions options, ImageResources configSource, TrustStoreProvider trustStore) {
    this.options = options;
    this.configSource = configSource;
    this.trustStore = trustStore;
    String s = options.getSecAppServerDataFormat();
    if (s != null) {
      soapFormat = s.equalsIgnoreCase("soap");
      serializedFormat = s.equalsIgnoreCase("application/java-serialized-object");
    }
    if (orgShortName == null) {
      // org short name can be set after instantiation again!
      orgShortName = options.getOrgShortName();
    }
    roundRobin = options.isLoadbalancingRoundRobin();
    reconnectWaitSeconds = options.getLoadbalancingWaitBeforeNewContact();
    reassignFailedRequests = options.isLoadbalancingReassignFailedSignRequests();
    Logger.logInfo("Data format to SecPKI = " +
        (serializedFormat ? "serialized Java objects over HTTPS" :
            (soapFormat ? "SOAP" : "serialized Java objects over TLS")));
    Logger.logInfo("Use round robin = " + roundRobin);
    Logger.logInfo("Wait for server to reconnect = " + reconnectWaitSeconds + "s.");
    if (reassignFailedRequests) {
      Logger.logInfo("Reassign failed requests = true");
    }
    loadBalanceSeed = Math.random();
  }

  /**
   * Must be called in the child constructors
   */
  protected void initConnectionHelper() {
    connectionHelper = new ConnectionHelper(this, options, configSource);
  }

  /**
   * Sets the servers to be used for communicating with the PKI server. Should be called in the derived class.
   */
  protected void setHostPorts(TCPHostPort[] hostPorts) {
    servers = hostPorts;
    serverCount = null == hostPorts ? 0 : hostPorts.length;
    if (roundRobin && serverCount < 2) {
      roundRobin = false;
      Logger.logWarning("Round robin requires the configuration of more than one SecPKIServer. Only " +
          serverCount + " servers are configured for this client. Load balancing is switched off.");
    }
    if (reconnectWaitSeconds > 0) {
      lastConnectAttempts = new long[serverCount]; // all to zero
    }
  }

  /**
   * Sends the request to the configured servers, in the defined order or round robin, until one of them
   * answers. If no server accepts the request, a ServiceException is thrown.
   *
   * @param object the request to be sent.
   * @return the deserialized response, typically a {@link welroren.secpki.api.SecPKIResponse}.
   */
  protected Serializable sendWithFailover(SecPKIRequest object, boolean applicantDocumentSignature) throws ServiceException {
    int length = servers.length;
    boolean[] availableRoundRobinServers = null; // only initialized with round robin.
    if (roundRobin) {
      availableRoundRobinServers = new boolean[length];
      Arrays.fill(availableRoundRobinServers, true);
    }
    boolean doRetry = length > 0;
    int serverIndex = 0; // connecting to the first server with roundrobin == false
    int currentServerIndexS = currentServerIndex;
    Exception lastEx = null;
    while (doRetry) {
      if (roundRobin) { // loadbalancing: always select another SecPKI server ...
        serverIndex = currentServerIndex;
        while (serverIndex >= 0 && !availableRoundRobinServers[serverIndex]) { // try until we find an available server
          serverIndex = (serverIndex + 1) % length;
          if (serverIndex == currentServerIndexS) { // currently no server available ...
            serverIndex = -1;
          }
        }
        if (serverIndex >= 0) {
          currentServerIndex = (serverIndex + 1) % length;
        }
      }
      doRetry = serverIndex >= 0 && serverIndex < length;
      if (doRetry) {
        Logger.logInfo("SecPKIApi" + ": Request is sent to server " + serverIndex +
            ": " + (servers[serverIndex] != null ? servers[serverIndex].toString() : "null"));
        try {
          if (reconnectWaitSeconds == 0 || (reconnectWaitSeconds * 1000 < System.currentTimeMillis() - lastConnectAttempts[serverIndex])) {
            return sendToServer(object, applicantDocumentSignature, serverIndex);
          }
          // server is not yet ready to ask it
          Logger.logWarning("Not trying to reconnect to server " + serverIndex +
              ", since " + reconnectWaitSeconds + " s have not yet passed since last attempt.");
        } catch (Exception e) {
          lastEx = e;
          if (reconnectWaitSeconds > 0) {
            lastConnectAttempts[serverIndex] = System.currentTimeMillis();
          }
          Logger.logError("Request could not be sent to server " + serverIndex);
        }
        if (roundRobin) {
          availableRoundRobinServers[serverIndex] = false;
        }
        if (!roundRobin) serverIndex++;
      }
    }
    String errorMessage = ErrorCatalog.getMessage(95000000);
    if (null != lastEx) {
      errorMessage += " " + lastEx.getMessage();
    }
    throw new ServiceException(errorMessage);
  }

  /**
   * @return the deserialized response.
   * @throws ServiceException if the server index is invalid or the request failed
   */
  private final Serializable sendToServer(SecPKIRequest object,
                                          boolean applicantDocumentSignature, int serverIndex) throws  ServiceException {
    int n = servers.length;
    if (serverIndex < 0 || serverIndex >= n) {
      throw new ServiceException(ErrorCatalog.getMessageWithArgs(95000001, new String[]{""+serverIndex, ""+n}));
    }
    try {
      return sendOverTls(servers[serverIndex].getHostName(), servers[serverIndex].getPort(),
          object, applicantDocumentSignature);
    } catch (Exception e) {
      String hostName = servers[serverIndex].getHostName() == null ? "" : servers[serverIndex].getHostName();
      String[] args = new String[]{ "TLS", ""+serverIndex, ""+n, hostName, ""+servers[serverIndex].getPort() };
      throw new ServiceException(ErrorCatalog.getMessageWithArgs(95000002, args)
        + e.getMessage(), e);
    }
  }

  @Override
  public void checkServerCertificates(X509Cert[] serverCerts, String hostName) throws IOException {
    connectionHelper.checkServerCertificates(serverCerts, hostName);
    serverCertificate = serverCerts[0];
  }

  public X509Cert getServerCertificate() {
    return serverCertificate;
  }

  /**
   * Sends a request to a SecPKI server or secAppServer. If reassigning failed sign requests is configured,
   * a failed sign request is sent again to the following servers.
   *
   * @param object                     The request, typically a {@link SecPKIRequest}
   * @return The response object on success.
   * @throws ServiceException
   */
  protected Serializable sendWithRetry(SecPKIRequest object, boolean applicantDocumentSignature) throws ServiceException {
    Serializable responseObject = null;
    int index = -1;
    boolean doRetry = true;
    boolean reassignRequest = false;
    ReqSign requestObj = null;
    if (reassignFailedRequests && object instanceof ReqSign) {
      ReqSign reqSign = (ReqSign) object;
      requestObj = reqSign.cloneEveryThingButDocumentSigArray();
      requestObj.setDocumentSig(reqSign.getDocumentSig().clone());
      reassignRequest = true;
    }
    while (doRetry) {
      try {
        if (index < 0) { // first attempt with all servers
          responseObject = sendWithFailover(object, applicantDocumentSignature);
        } else {  // sends a copy of the sign request directly to the next server
          ReqSign cloneReq = requestObj.cloneEveryThingButDocumentSigArray();
          cloneReq.setDocumentSig(requestObj.getDocumentSig().clone());
          responseObject = sendToServer(cloneReq, applicantDocumentSignature, index);
        }
        doRetry = false;  /* do not retry after success */
      } catch (ServiceException e) {
        index++;
        doRetry = reassignRequest && (index < serverCount);
        if (doRetry) {
          Logger.logWarning(" Request failed: " + e + " Reassigning request to server " + index);
        }
        else {
          if (reassignRequest) {
            Logger.logWarning(" Request failed: " + e + " No server left to reassigning request.");
          } else {
            Logger.logStackTrace(e);
          }
          throw e;
        }
      }
    }
    return responseObject;
  }

  /**
   * @return The response object on success.
   * @throws ServiceException
   * @throws TlsClientException
   */
  private final Serializable sendOverTls(final String hostName, final int port, SecPKIRequest object,
                                         final boolean applicantDocSig) throws ServiceException, TlsException {
    try {
      if (null != object) {
        // allow to overwrite in the request, but log a warning:
        String orgShortNameRequest = object.getOrgShortName();
        if (null != orgShortNameRequest) {
          if (null != orgShortName) {
            Logger.logWarning("Overwriting the default org short name \"" + orgShortName +
                "\" with the org short name \"" + orgShortNameRequest + "\" found in the current request.");
          }
        } else {
          object.setOrgShortName(orgShortName);
        }
      }
      if (null != object) {
        String customerRequestId = object.getCustomerRequestId();
        if (null != customerRequestId) {
          Logger.logInfo("Costumer Request ID: " + customerRequestId);
        }
      }

      final byte[] requestBytes = ObjectUtils.serialize(object);
      if (serializedFormat) {
        String contentType = "application/java-serialized-object";
        Map headers = new HashMap<>();
        headers.put("Accept", "application/java-serialized-object");
        HttpContent result = HttpClientHelper.sendRequest("https://" + hostName + ":" + port + "/SecPkiApi", "POST",
            headers, requestBytes, contentType, true, options.isUseJdkUrlConnection(), trustStore.getTrustStore(),
            options.getTlsMinVersionMinor(), options.getTlsMaxVersionMinor(), this, false);
        if (result instanceof DownloadableFile) {
          return (Serializable) ObjectUtils.deserialize(
              new BufferedInputStream(((DownloadableFile) result).getInputStream()));
        }
        return (Serializable) ObjectUtils.deserializeContent(result.getContent());
      }
      int maxTlsVersionHere = options.getTlsMaxVersionMinor();
      if (applicantDocSig && maxTlsVersionHere > 3) {
        // the implementation decides whether client authentication needs a lower TLS version
        maxTlsVersionHere = limitTlsVersion(maxTlsVersionHere);
      }
      TlsSocket tlsClient = null;
      try {
        // the key of the client authentication (applicant document signatures) comes with the TLS settings
        tlsClient = new TlsSocket(trustStore.getTrustStore(),
            new TlsConfig(options.getTlsMinVersionMinor(), maxTlsVersionHere, null).getProtocols(),
            connectTimeout, 0, hostName, port, true, hostName);
        tlsClient.setKeepAlive(true);
        serverCertificate = tlsClient.getServerCertificates()[0];
        checkServerCertificates(tlsClient.getServerCertificates(), hostName);
        if (soapFormat) {
          String soapUrl = "https://" + hostName + ":" + port + "/SOAP";
          byte[] soapRequest = ObjectUtils.toSoapRequest(object, soapUrl);
          OutputStream os = tlsClient.getOutputStream();
          os.write(soapRequest);
          InputStream is = tlsClient.getInputStream();
          HttpResponse response = new HttpResponse(is);
          boolean success = response.getStatusCode() == 200;
          if (!success) {
            Logger.logWarning("SOAP request failed: " + response.getReasonPhrase());
          }
          long contentLength = response.getContentLength();
          ByteArrayOutputStream baos;
          if (contentLength <= 0) {
            baos = new ByteArrayOutputStream();
            StreamCopier.copyAll(is, baos);
          } else {
            baos = new ByteArrayOutputStream((int) contentLength);
            StreamCopier.copyBytes(is, baos, contentLength);
          }
          byte[] buffer = baos.toByteArray();
          if (buffer == null) {
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000008, soapUrl));
          }
          XmlElement bodyElement;
          try {
            XmlElement element = XmlParser.parse(buffer);
            if (null == element) {
              throw new ServiceException(ErrorCatalog.getMessage(95000009));
            }
            bodyElement = element.getChild("Body");
            if (null == bodyElement) {
              throw new ServiceException(ErrorCatalog.getMessage(95000010));
            }
            XmlElement faultElement = bodyElement.getChild("Fault");
            if (faultElement != null) { // returned Soap fault message is received.
              StringBuilder buf = new StringBuilder();
              XmlElement faultCodeElement = faultElement.getChild("faultcode");
              Integer code = null;
              String codeStr;
              if (null != faultCodeElement) {
                buf.append(faultCodeElement.getText());
                try {
                  codeStr = faultCodeElement.getText();
                  code = Integer.valueOf(codeStr);
                } catch (NumberFormatException e) {
                  Logger.logError("Status code is no integer: " + faultCodeElement.getText());
                }
              }
              XmlElement detailElement = faultElement.getChild("detail");
              if (null != detailElement) {
                // try to get the nested response object (optional)
                XmlElement objectElement = null;
                try {
                  objectElement = detailElement.findChild((String) null);
                } catch (ParseException e) {
                  Logger.logWarning("Could not get the SecPKI response object within the SOAP fault's detail: " + e.getMessage());
                  Logger.logStackTrace(e);
                }
                if (null != objectElement) {
                  XmlElement wrappedObjectElement = null;
                  try {
                    wrappedObjectElement = objectElement.findChild((String) null);
                  } catch (ParseException e) {
                    Logger.logWarning("Could not get the unwrapped SecPKI response object within the SOAP fault: " + e.getMessage());
                    Logger.logStackTrace(e);
                  }
                  if (null != wrappedObjectElement) {
                    String responseClassName = wrappedObjectElement.getTagName();
                    Serializable contentObject = null;
                    try {
                      contentObject = ObjectUtils.fromXml(Class.forName(responseClassName), wrappedObjectElement);
                    } catch (Exception e) {
                      Logger.logWarning(ErrorCatalog.getMessageWithArg(95000016, responseClassName) + e);
                      Logger.logStackTrace(e);
                    }
                    if (contentObject instanceof SecPKIResponse) {
                      SecPKIResponse contentResponse = (SecPKIResponse) contentObject;
                      if (null != code && contentResponse.getStatusCode() != code) {
                        throw new ServiceException("SOAP fault code " + code + " differs from the contained SecPKI response status " +
                            contentResponse.getStatusCode());
                      }
                      return contentObject;
                    }
                  }
                }
              }
              XmlElement faultStringElement = faultElement.getChild("faultstring");
              if (null != faultStringElement) {
                buf.append(faultStringElement.getText());
              }
              throw null == code ?
                  new ServiceException(ErrorCatalog.getMessage(95000012) + buf) :
                  new ServiceException(code, ErrorCatalog.getMessage(95000012) + buf);
            }
          } catch (ParseException e) {
            Logger.logStackTrace(e);
            throw new ServiceException(ErrorCatalog.getMessage(95000013) + e);
          }
          // no fault element
          XmlElement objectElement;
          try {
            objectElement = bodyElement.findChild((String) null);
          } catch (ParseException e) {
            Logger.logStackTrace(e);
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000014, "") + e);
          }
          if (null == objectElement) {
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000015, "result"));
          }
          XmlElement wrappedObjectElement;
          try {
            wrappedObjectElement = objectElement.findChild((String) null);
          } catch (ParseException e) {
            Logger.logStackTrace(e);
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000014, " object") + e);
          }
          if (null == wrappedObjectElement) {
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000015, "response"));
          }
          String responseClassName = wrappedObjectElement.getTagName();
          Serializable contentObject;
          try {
            contentObject = ObjectUtils.fromXml(Class.forName(responseClassName), wrappedObjectElement);
          } catch (Exception e) {
            Logger.logStackTrace(e);
            throw new ServiceException(ErrorCatalog.getMessageWithArg(95000016, responseClassName) + e);
          }
          if (null == contentObject) {
            throw new ServiceException(ErrorCatalog.getMessage(95000017));
          }
          return contentObject;
        }
        OutputStream os = tlsClient.getOutputStream();
        os.write(requestBytes);
        os.flush();
        InputStream is = new BufferedInputStream(tlsClient.getInputStream());
        return (Serializable) ObjectUtils.deserialize(is);
      } finally {
        try {
          if (null != tlsClient) {
            tlsClient.close();
          }
        } catch (Exception e) {
          Logger.logStackTraceWithMessage(e, "close");
        }
      }
    } catch (IOException | ClassNotFoundException e) {
      Logger.logStackTrace(e);
      throw new ServiceException(ErrorCatalog.getMessage(95000018) + e);
    }
  }

  protected abstract int limitTlsVersion(int tlsVersion); // treatment of the TLS version differs in the implementations

  public int getServerCount() {
    return servers == null ? 0 : servers.length;
  }

  /**
   * get the first host and port defined
   *
   * @return null if no server is defined
   */
  public TCPHostPort getFirstServer() {
    return servers == null ? null : (servers.length < 1 ? null : servers[0]);
  }

  public void setOrgShortName(String orgShortName) {
    this.orgShortName = orgShortName;
  }
  public String getOrgShortName() {
    return orgShortName;
  }
}
