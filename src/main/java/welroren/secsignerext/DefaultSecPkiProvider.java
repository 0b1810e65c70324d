package welroren.secsignerext;

import java.sql.Connection;
import java.util.Hashtable;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;

/**
 * Default implementation of the interface {@link SecPkiProvider} allowing to retrieve instances of classes.
 */
public class DefaultSecPkiProvider implements SecPkiProvider, ProxyProvider {
  private ChainValidator processor;
  private TlsClientFactory tlsClientFactory;
  private HttpClientConfig tlsSettings;
  private ImageResources configSource;
  private CertPathBuilder sessionFactory;
  private GeneralOptions generalOptions;
  private TCPHostPort[] proxyServers;
  private Hashtable<TCPHostPort, String[]> proxyCredentials;

  /**
   * @param configSource the configuration archive holding the trusted certificates.
   * @param tlsSettings the TLS settings of outgoing connections.
   * @param generalOptions the general options (language, TLS versions).
   */
  public DefaultSecPkiProvider(ImageResources configSource, HttpClientConfig tlsSettings, GeneralOptions generalOptions) {
    this.configSource = configSource;
    this.tlsSettings = tlsSettings;
    this.generalOptions = generalOptions;
  }

  /**
   * @return the cached chain validator, created on first use.
   */
  @Override
  public ChainValidator getProcessor(Long orgId, Connection connection) {
    if (null == processor) {
      ValidationParams validationSettings = getSessionFactory().getValidationParams();
      processor = new ChainValidator(validationSettings);
      ErrorCatalog.setLanguage(generalOptions.getLanguage());
    }
    return processor;
  }

  /**
   * @return the cached session factory, created on first use.
   */
  private final CertPathBuilder getSessionFactory() {
    if (null == sessionFactory) {
      sessionFactory = new CertPathBuilder(configSource);
      sessionFactory.getValidationParams();
    }
    return sessionFactory;
  }

  /**
   * @return the cached TLS client factory, created on first use.
   */
  @Override
  public TlsClientFactory getTlsClientFactory(Connection connection) {
    if (null == tlsClientFactory) {
      tlsClientFactory = new TlsClientFactory(getSessionFactory().getSession(), tlsSettings,
          generalOptions.getTlsMinVersionMinor(), generalOptions.getTlsMaxVersionMinor(),
          generalOptions);
    }
    return tlsClientFactory;
  }

  @Override
  public TCPHostPort[] getProxies(String url) {
    return proxyServers;
  }

  @Override
  public String[] getCredentials(TCPHostPort proxy, String prompt) {
    String[] credentials = null == proxyCredentials ? null : proxyCredentials.get(proxy);
    if (null == credentials || null == credentials[0]) {
      Logger.logWarning("HTTP proxy asks for name and password, but none are defined in property file.");
    }
    return credentials;
  }

  @Override
  public void clearCredentials(TCPHostPort proxy, String prompt) throws ServiceException {
    throw new ServiceException(422, "No or wrong password for proxy configured in property file.");
  }

  @Override
  public boolean isReassignEnabled() { return false; }

  @Override
  public boolean isRoundRobinEnabled() { return false; }

}
