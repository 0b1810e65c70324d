/*
 * Sends every request to one SecPKI server, the first host and port in the options, and passes
 * resource loading and the end-of-request notice to the applet context. Only one server is set, so
 * the superclass switches round robin off.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.Serializable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * Sends requests to the single SecPKI server configured in the options.
 */
public class AppletSecPkiClient extends AbstractSecPkiClient {
  private SecAppletContext appletContext;

  /**
   * Fails early with a ServiceException when no host is set or the port is negative, so no client
   * exists without a server.
   */
  public AppletSecPkiClient(SecAppletContext appletContext, SecPkiApiOptions options) throws ServiceException {
    super(options, appletContext.getImageResources(), appletContext);
    this.appletContext = appletContext;
    // The superclass requires this call in child constructors, before any request uses the
    // connection helper.
    initConnectionHelper();
    String hostName = options.getSecAppServer(0);
    int port = options.getSecAppServerPort(0);
    if (null == hostName) {
      throw new ServiceException("No SecPKI host configured in the properties file and no document base available.");
    }
    if (port < 0) {
      throw new ServiceException("No SecPKI port configured.");
    }
    Logger.logInfo("SecPKI Server: " + hostName + ":" + port);
    TCPHostPort[] hostPortz = new TCPHostPort[1];
    hostPortz[0] = new TCPHostPort(hostName, port);
    setHostPorts(hostPortz);
  }

  @Override
  protected Serializable sendWithRetry(SecPKIRequest object, boolean applicantDocumentSignature) throws ServiceException {
    try {
      return super.sendWithRetry(object, applicantDocumentSignature);
    }
    finally {
      // Runs after success and after a thrown ServiceException alike, so the context is told about
      // every finished request.
      appletContext.finishRequest();
    }
  }

  @Override
  public byte[] loadFile(String soCaPath) throws IOException {
    return appletContext.loadResource(soCaPath);
  }

  /**
   * @return at most 3, i.e. TLS 1.2, since client authentication is not implemented for TLS 1.3 here.
   */
  @Override
  protected int limitTlsVersion(int tlsVersion) {
    Logger.logWarning("TLS version limited to 1.2 since client authentication is not implemented for TLS 1.3 in SecPKI-API yet.");
    // Called only for applicant document signatures with a maximum above 3, so for example 4
    // becomes 3.
    return Math.min(3, tlsVersion);
  }
}
