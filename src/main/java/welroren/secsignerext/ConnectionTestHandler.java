/*
 * Answers REST connection-test requests by checking the caller's right to run them, then
 * dispatching on the first URL parameter. When productionMode is false it handles "internet" and
 * "internetpingback" itself: it fetches the given https base URL and judges the returned
 * certificate chain through checkCertificateChain and validateCertChain. When productionMode is
 * true it adds "proxy" and "letsencrypt" and forwards the internet tests to a remote
 * ServerConnection endpoint through callServerConnection. loadProxySettings fills proxyHosts and
 * proxyCredentials and registers this object with ProxyResolver, which then calls back getProxies,
 * getCredentials and clearCredentials, so it runs before each outgoing proxied call. Outcomes are
 * written into the inherited result map as a connectionSuccess flag plus an optional error text.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;

public class ConnectionTestHandler extends RestRequest implements ProxyProvider
{

	/**
	 * Chooses between the two operation sets in handleRequest: false selects the local checks,
	 * true the proxy, remote and Let's Encrypt checks.
	 */
	protected boolean productionMode = false;
	/**
	 * Stays null until loadProxySettings runs. getProxies hands it out as is, which is why the
	 * proxy branch tests for null or empty before probing.
	 */
	private TCPHostPort[] proxyHosts;
	/**
	 * Keyed by proxy host and port and filled by ProxyResolver.readProxySettings. A proxy without
	 * an entry makes getCredentials fail with 422.
	 */
	private Hashtable<TCPHostPort, String[]> proxyCredentials = new Hashtable<>();
	/**
	 * Static, so every handler instance shares one test web server; startConnectionTestServer
	 * creates it once and only reconfigures it afterwards.
	 */
	private static ConnectionTestWebServer connectionTestServer;

	@Override
	protected void handleRequest( RequestContext apd, Connection conn ) throws RestException
	{
		// Both branches repeat the same right check and parameter check, because the branch
		// decides which operation names are recognised at all.
		if( !productionMode )
		{
			// the install wizard runs before the database and its users, so its call has no user to check
			if( !( getConnection() instanceof SetupWizardConnection ) && !hasDataRight( "welroren.secsignid.rest.v1.ServerConnection" ) )
			{
				throw new RestException( "User '" + CurrentUser.getUserName() + "' is not allowed to do a connection test.", 403 );
			}

			if( !hasUrlParams() )
			{
				throw new RestException( "Parameters missing", 403 );
			}
			else
			{
				String op = getParamAt( 0 );

				// True when no "dashboard" request parameter is sent. It changes the log text and
				// decides whether the pingback body must equal the marker string.
				boolean installWizard = ( getRequestParam( new String[] { "dashboard" } ) == null );
				String from = "install client";
				if( !installWizard )
				{
					from = "admin dashboard";
				}

				if( "internet".equalsIgnoreCase( op ) )
				{
					Logger.logSevere( "Received a connection test request from " + from
							+ " to test the outgoing connection." );

					result = new HashMap<String, Object>();
					result.put( "connectionSuccess", Boolean.TRUE );

				}
				else if( "internetpingback".equalsIgnoreCase( op ) )
				{
					// check if the server can be reached via its base url
					String baseurlParam = getRequestParam( new String[] { "baseurl" } );
					// Lowercased before parsing. A missing baseurl makes the URL constructor fail,
					// and the catch below reports that as an invalid base URL.
					String baseurl = baseurlParam == null ? null : baseurlParam.toLowerCase();

					Logger.logSevere( "Received a connection test request from " + from
							+ " to test the incoming connection to the BaseURL '" + baseurl + "'" );

					URL baseURLObj = null;
					try
					{
						baseURLObj = new URL( baseurl );

						if( !baseURLObj.getProtocol().equalsIgnoreCase( "https" ) )
						{
							throw new MalformedURLException( "Base URL is not a https url." );
						}

						if( !( baseURLObj.getPath().isEmpty() || baseURLObj.getPath().equals( "/" ) ) )
						{
							throw new MalformedURLException( "Base URL contains a path which is not allowed." );
						}
						if( baseURLObj.getQuery() != null )
						{
							throw new MalformedURLException( "Base URL contains a query part which is not allowed." );
						}

						// getPort returns -1 when the URL names no port, so the default https port
						// passes; only an explicit :80 is refused.
						if( baseURLObj.getPort() == 80 )
						{
							throw new MalformedURLException(
									"Base URL uses port 80 which is reserved for unencrypted HTTP connections." );
						}

						if( baseURLObj.getHost().equalsIgnoreCase( "localhost" ) )
						{
							throw new MalformedURLException( "Base URL uses localhost which is not allowed." );
						}

						// Matches four dot-separated decimal octets from 0 to 255, such as
						// 192.168.1.10. Host names and bracketed IPv6 literals do not match.
						if( baseURLObj.getHost().matches(
								"^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$" ) )
						{
							throw new MalformedURLException( "Base URL is an IP address which is not allowed." );
						}
					}
					catch( Exception e )
					{
						// Each rule above throws MalformedURLException, so its message ends up in
						// the error, e.g. "Invalid Base URL - Base URL uses localhost which is not
						// allowed."
						Logger.logStackTrace( e );
						Logger.logWarning( "Can't connect to server to check internet pingback for "
								+ "install wizard because the base url is malformed" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "Invalid Base URL - " + e.getMessage() );
						return;
					}

					// The handshake is not stopped over the certificate. The chain the request
					// captures is judged afterwards by checkCertificateChain, which returns a
					// readable reason instead of aborting the connection.
					TrustValidator target = new TrustValidator()
					{
						@Override
						public void checkServerCertificates( X509Cert[] tlsCertificateChain, String hostName ) throws IOException
						{
							// nothing here
						}
					};

					try
					{
						HttpRequest request = new SecTlsHttpClient(
								baseurl,
								"GET",
								apd.getHttpClientConfig(),
								apd.getServerConfig().getConnectTimeout(),
								apd.getServerConfig().getReadTimeout(),
								target,
								false,
								10000,
								null,
								null,
								null,
								false );

						request.execute(); // should run through and
											// return the connection test token

						HttpContent response = request.getResponse( false );
						// Decoded with the platform default charset before the exact comparison
						// below.
						String responseString = new String( response.getContent() );

						// From the install wizard the body must be exactly the marker string; from
						// the dashboard any body is accepted and only the certificate chain
						// decides.
						if( installWizard && !responseString.equals( "SECSIGNCONNECTIONTEST" ) )
						{
							Logger.logWarning( "Can't connect to server to check internet pingback for "
									+ "install wizard because the result is not what was expected: " + responseString );

							result = new HashMap<String, Object>();

							result.put( "connectionSuccess", Boolean.FALSE );
							result.put( "error", "Received unexpected data from host." );
						}
						else
						{
							// The host comes from the parsed URL, so the certificate's subject
							// names are compared against the host the user entered.
							String certChainCheckResult = checkCertificateChain( request.getCertificateChain(),
									baseURLObj.getHost() );
							if( certChainCheckResult != null )
							{
								result = new HashMap<String, Object>();

								result.put( "connectionSuccess", Boolean.FALSE );
								result.put( "error", certChainCheckResult );
							}
							else
							{
								result = new HashMap<String, Object>();
								result.put( "connectionSuccess", Boolean.TRUE );
							}
						}
					}
					catch( Exception e )
					{
						// Network, TLS and HTTP failures all end up here and are reported only as
						// "Other"; the details go to the log.
						Logger.logStackTrace( e );
						Logger.logWarning( "Can't connect to server to check internet pingback for "
								+ "install wizard" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "Other" );
					}
				}
				else
				{
					throw new RestException( "Parameter Unknown", 403 );
				}
			}

		}
		else
		// production mode
		{
			// the install wizard runs before the database and its users, so its call has no user to check
			if( !( getConnection() instanceof SetupWizardConnection ) && !hasDataRight( "welroren.secsignid.rest.v1.ServerConnection" ) )
			{
				throw new RestException( "User '" + CurrentUser.getUserName() + "' is not allowed to do a connection test.", 403 );
			}

			if( !hasUrlParams() )
			{
				throw new RestException( "Parameters missing", 403 );
			}
			else
			{
				String op = getParamAt( 0 );

				if( "proxy".equalsIgnoreCase( op ) )
				{
					try
					{
						// The settings are reloaded on every request, so changes to the proxy
						// configuration are picked up without a restart.
						loadProxySettings( apd );
					}
					catch( Exception e )
					{
						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "Error reading the proxy settings" );
						return;
					}

					if( proxyHosts == null || proxyHosts.length <= 0 )
					{
						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "No proxy configured" );
					}
					else
					{
						// getProxies ignores the host name and returns proxyHosts, so only the
						// first configured proxy is probed, with a plain TCP connect.
						TCPHostPort[] hosts = this.getProxies("api.vendor.example");
						String proxyResult = checkProxyServer( hosts[0].getHostName(),
								hosts[0].getPort() );

						if( proxyResult == null )
						{
							result = new HashMap<String, Object>();
							result.put( "connectionSuccess", Boolean.TRUE );
						}
						else
						{
							result = new HashMap<String, Object>();

							result.put( "connectionSuccess", Boolean.FALSE );
							result.put( "error", proxyResult );
						}
					}
				}
				else if( "internet".equalsIgnoreCase( op ) )
				{
					try
					{
						// Registering this object as proxy provider first lets the remote call
						// below obtain proxies and credentials from it.
						loadProxySettings( apd );

						JsonObject json = callServerConnection( apd, op );

						// The flag is read as text; only "true", in any letter case, counts as
						// success, and anything else is logged and returned with the whole JSON.
						if( Boolean.parseBoolean( json.getString( "connectionSuccess" ) ) )
						{
							result = new HashMap<String, Object>();
							result.put( "connectionSuccess", Boolean.TRUE );
						}
						else
						{
							Logger.logError( "Can't connect to prod server to check internet connectivity. "
									+ "Result is not as expected: " + json );

							result = new HashMap<String, Object>();
							result.put( "connectionSuccess", Boolean.FALSE );
							result.put( "error", "Result is not as expected: " + json );
						}
					}
					catch( UnknownHostException e )
					{
						Logger.logStackTraceWithMessage( e,
								"Can't connect to prod server to check internet connectivity" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error",
								"Unknown Host - Could not resolve the IP address for the hostname." );
					}
					catch( ConnectException e )
					{
						Logger.logStackTraceWithMessage( e,
								"Can't connect to prod server to check internet connectivity" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "Connection Failed - " + e.getMessage() );
					}
					catch( NoRouteToHostException e )
					{
						Logger.logStackTraceWithMessage( e,
								"Can't connect to prod server to check internet connectivity" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", "No route to host" );
					}
					catch( Exception e )
					{
						Logger.logStackTraceWithMessage( e,
								"Can't connect to prod server to check internet connectivity" );

						result = new HashMap<String, Object>();
						result.put( "connectionSuccess", Boolean.FALSE );
						result.put( "error", e.getMessage() );
					}
				}
				else if( "internetpingback".equalsIgnoreCase( op ) )
				{
					// The local test web server is started or reconfigured before the remote side
					// is asked to call the base URL.
					startConnectionTestServer( true );

					try
					{
						String baseUrl = getRequestParam( new String[] { "baseurl" } );

						loadProxySettings( apd );

						// the base url is sent as a query parameter and must be encoded
						String encodedBaseUrl = baseUrl == null ? null : URLEncoder.encode( baseUrl, "UTF-8" );
						JsonObject json = callServerConnection( apd, op + "?baseurl=" + encodedBaseUrl );

						if( !json.has( "connectionSuccess" ) )
						{
							Logger.logError( "Can't connect to prod server to check internet pingback. "
									+ "Result is not as expected: " + json );
							throw new RestException( "Connection failure", 403 );
						}

						if( Boolean.parseBoolean( json.getString( "connectionSuccess" ) ) )
						{
							result = new HashMap<String, Object>();
							result.put( "connectionSuccess", Boolean.TRUE );
						}
						else
						{
							result = new HashMap<String, Object>();
							result.put( "connectionSuccess", Boolean.FALSE );
							// The remote error text is passed through only when the response
							// carries one.
							if( json.has( "error" ) )
							{
								result.put( "error", json.get( "error" ) );
							}
						}
					}
					catch( IOException | ServiceException | JsonParseException e )
					{
						Logger.logError( "Can't connect to prod server to check internet pingback" );
						throw new RestException( "Connection failure", 403, e );
					}
				}
				else if( "letsencrypt".equalsIgnoreCase( op ) )
				{
					Logger.logSevere( "Testing Let's Encrypt in staging environment" );
					
					try
					{
						ServerConfig s = apd.getServerConfig();
						// Copies each Let's Encrypt setting from the current configuration but
						// overrides the directory URL with the staging endpoint, so the test
						// certificate is requested from the staging environment.
						ServerConfig serverConfig = new ServerConfig( new PropertyUtil() )
						{

							@Override
							public String getLetsEncryptContact()
							{
								return s.getLetsEncryptContact();
							}

							@Override
							public String getLetsEncryptAccountKeyPath()
							{
								return s.getLetsEncryptAccountKeyPath();
							}

							@Override
							public String getLetsEncryptCertPath()
							{
								return s.getLetsEncryptCertPath();
							}

							@Override
							public String[] getLetsEncryptDomains()
							{
								return s.getLetsEncryptDomains();
							}

							@Override
							public int getLetsEncryptPort()
							{
								return s.getLetsEncryptPort();
							}

							@Override
							public String getDirectoryUrl()
							{
								// use the staging environment
								return "https://acme-staging-v02.api.letsencrypt.org/directory";
							}
						};
						
						startConnectionTestServer( true );
						// The test server's SSL context is placed on the request context before
						// any ACME call is made.
						apd.setSslContext( connectionTestServer.getSslContext() );
						
						AcmeCertificateRequestor acmeClient = new AcmeCertificateRequestor( serverConfig );
						acmeClient.checkAccount();
						acmeClient.requestCertificate( null, null );
						acmeClient.checkAccount();
						result.put( "connectionSuccess", Boolean.TRUE );
					}
					catch( Exception e )
					{
						Logger.logStackTraceWithMessage( e, "There was an error testing Let's Encrypt");
						result.put(  "connectionSuccess", Boolean.FALSE );
						result.put(  "error", e );
					}
				}
			}
		}
	}

	/**
	 * Sends a GET with a Basic Authorization header to the fixed ServerConnection URL plus
	 * urlSuffix, and parses the body as JSON. The suffix may carry its own query string, as the
	 * pingback call does. I/O and parse failures propagate to the caller.
	 */
	public static JsonObject callServerConnection( RequestContext apd, String urlSuffix ) throws ServiceException, IOException,
			JsonParseException
	{
		String url = "https://api.vendor.example:443/rest/v1/ServerConnection/" + urlSuffix;
		Random rnduse = new Random();
		AppConfig appconfigsettings = new AppConfig( rnduse );
		HttpClientConfig clientConfig = new HttpClientConfig( appconfigsettings );

		// HTTP Basic authentication: the literal id and secret pair is Base64-encoded and prefixed
		// with "Basic ".
		String authorizationString = "Basic "
				+ Base64Util.encode( "CLIENT_ID_PLACEHOLDER:CLIENT_SECRET_PLACEHOLDER" );

		Map<String, String> headers = Collections.singletonMap( "Authorization", authorizationString );

		HttpContent result = HttpRequest.request(
				url,
				"GET",
				headers,
				null,
				null,
				false,
				apd.getServerConfig().isUseJdkUrlConnection(),
				clientConfig,
				apd.getServerConfig().getConnectTimeout(),
				apd.getServerConfig().getReadTimeout(),
				null,
				false );

		byte[] sresult = result.getContent();

		JsonObject json = JsonParser.parse( sresult );

		return json;
	}



	// load the proxy settings and register this as proxy provider
	private final void loadProxySettings( RequestContext apd ) throws IOException
	{
		ArrayList<TCPHostPort> common = new ArrayList<>();
		
		// Returns the proxy list and fills proxyCredentials as a side effect; the filled list is
		// then handed to registerProvider together with this object.
		proxyHosts = ProxyResolver.readProxySettings( apd.getServerConfig(), proxyCredentials, common );

		ProxyResolver.registerProvider( this, common );
	}

	/**
	 * connect to the proxy server
	 * 
	 * @param proxyhost
	 * @param port
	 *            to be connected
	 * @return Error String if the connection to the ProxyServer fails
	 */
	public static String checkProxyServer( String proxyhost, int port )
	{
		try
		{
			Logger.logSevere( "Testing proxy server " + proxyhost + ":"
					+ port );
			// Opening and closing a socket proves only that the proxy's port accepts TCP
			// connections; no HTTP exchange with the proxy takes place.
			Socket socket = new Socket( proxyhost, port );

			// close the socket
			socket.close();
		}

		catch( UnknownHostException ex )
		{
			Logger.logStackTraceWithMessage( ex, "Cannot connect to proxy because the host is unknown" );
			return "Unknown Host '" + proxyhost + "'";
		}
		catch( ConnectException e )
		{
			Logger.logStackTraceWithMessage( e, "Cannot connect to proxy" );
			return "Connection Failed - " + e.getMessage();
		}
		catch( Exception e )
		{
			Logger.logStackTraceWithMessage( e, "Cannot connect to proxy" );
			return "Cannot connect to proxy" + e.getMessage();
		}
		Logger.logSevere( "Successfully connected to proxy server "
				+ proxyhost + ":" + port );

		// null signals success to the caller, which treats any non-null text as the error.
		return null;
	}

	/**
	 * prepareDummyCert is used only when the server is first created; on later calls the running
	 * server is reconfigured with the current server configuration. Any failure is only logged, so
	 * callers carry on either way.
	 */
	private static void startConnectionTestServer( boolean prepareDummyCert )
	{
		try
		{
			Logger.logInfo( "Starting Connection Test WebServer" );

			if( connectionTestServer == null )
			{
				connectionTestServer = new ConnectionTestWebServer( prepareDummyCert );
				connectionTestServer.setName( ThreadNames.nextName() );
				connectionTestServer.start();
			}
			else
			{
				Logger.logInfo( "Connection Test WebServer already running" );

				connectionTestServer.reconfigure( RequestContext.current().getServerConfig() );
			}

			// A dummy-certificate job is queued on every call whenever a Let's Encrypt contact is
			// configured, not only on first start.
			if( RequestContext.current().getServerConfig().getLetsEncryptContact() != null )
			{
				Logger.logInfo( "Setting Lets Encrypt Dummy Cert for Connection Test Webserver" );

				connectionTestServer.addJob( new DummyCertificateJob(
						RequestContext.current(),
						RequestContext.current(),
						RequestContext.current().getServerConfig().getPort() ) );
			}
		}
		catch( Exception e )
		{
			Logger.logStackTraceWithMessage( e, "Cannot start Connection Test WebServer" );
		}
	}

	/**
	 * Returns null when the chain is acceptable, otherwise a message for the user. The checks run
	 * in this order: staging issuer is an error, the installer's single dummy certificate is
	 * accepted, a single self-issued certificate is an error, a missing CA list skips the check,
	 * and otherwise full validation decides. An unexpected exception, such as from a null array,
	 * yields "Invalid Certificate Chain".
	 */
	public static String checkCertificateChain( X509Cert[] certs, String hostName )
	{
		try
		{
			Logger.logSevere( "Checking certificate chain for validity" );

			for( int i = 0; i < certs.length; i++ )
			{
				X509Cert cert = certs[i];

				Logger.logSevere( "TLS Server Cert [" + i + "] : " + cert.getSubject().toDisplayString() );
			}

			// let's encrypt is in staging mode. Cert is not valid
			if( certs.length > 0
					&& "(STAGING) Let's Encrypt".equalsIgnoreCase( certs[0].getIssuer().getOrganization() ) )
			{
				Logger.logWarning( "Server is using Let's Encrypt in Staging Environment." );
				return "You are using Lets's Encrypt in the staging environment. "
						+ "You need to switch to the Let's Encrypt production environment for a valid certificate.";
			}

			// dummy cert in use? no error. DummyCert is only from the Installation.
			if( certs.length == 1
					&& certs[0].getSubject().getCommonName().equals( "Lets Encrypt Dummy Cert" ) )
			{
				Logger.logSevere( "Server uses Lets Encrypt Dummy Cert from the Installer" );
				return null;
			}

			// A lone certificate that names itself as issuer has no chain to a CA.
			if( certs.length == 1 && certs[0].isIssuedBy( certs[0] ) )
			{
				// a single certificate that signed itself, so this is self signed
				Logger.logWarning( "Cert chain is not valid because the server certificate is self signed" );
				return "You are using a self-signed certificate. A web browser will not accept this if this is not specially configured.";
			}

			// A null loader result skips validation and counts as success instead of failing the
			// test.
			ChainValidator cv = MozillaCaListLoader.load();

			if( cv == null )
			{
				Logger.logWarning( "Can't load Mozilla CA list from Jar to check certificates. "
						+ "Will skip this check." );

				return null;
			}

			try
			{
				List<String> errors = ConnectionTestHandler.validateCertChain( cv, certs, hostName );

				if( errors != null )
				{
					// The errors are joined with a trailing space, e.g. ["a", "b"] becomes "a b ".
					String clientErrorString = "";
					for( String e : errors )
					{
						clientErrorString += e + " ";
					}

					Logger.logWarning( "The certificate chain is not valid: "
							+ clientErrorString );

					return "The configured certificate chain is not valid - " + clientErrorString;
				}
				else
				{
					return null;
				}
			}
			catch( IOException e )
			{
				Logger.logStackTrace( e );
				Logger.logWarning( "The certificate chain is not valid: " + e );
				return "The configured certificate chain is not valid.";
			}
		}
		catch( Exception e )
		{
			Logger.logError( "Can't check cert chain: " + e );
			return "Invalid Certificate Chain";
		}
	}
	
	/**
	 * Treats the first certificate as the server certificate and the rest, in order, as
	 * intermediates; with only one certificate the intermediates stay null. Returns null when the
	 * chain validates and a subject name matches hostName, otherwise the list of reasons. An empty
	 * array fails at index 0 and is rethrown as IOException.
	 */
	private static List<String> validateCertChain( ChainValidator chainValidator,
			X509Cert[] secSignCertsFromWebServer, String hostName ) throws IOException
	{
		X509Cert e;
		X509Cert[] intermediateCerts = null;
		List<String> errors;
		boolean acceptAll = false;
		
		try
		{
			e = secSignCertsFromWebServer[0];
			if( secSignCertsFromWebServer.length > 1 )
			{
				intermediateCerts = new X509Cert[secSignCertsFromWebServer.length - 1];
				System.arraycopy( secSignCertsFromWebServer, 1, intermediateCerts, 0,
						secSignCertsFromWebServer.length - 1 );
			}
		}
		catch( Exception ex2 )
		{
			throw new IOException( "The server has sent a cert chain that is not parsable: " + ex2 );
		}
		
		errors = new ArrayList<>();
		ArrayList<String> warnings = new ArrayList<>();

		chainValidator.setIntermediateCerts( intermediateCerts );
		int result = chainValidator.validate( e, new Date(), errors, warnings, acceptAll, true,
				acceptAll, acceptAll );
		// Only a validator result of 1 counts as accepted; any other value returns the errors the
		// validator collected.
		if( 1 != result )
		{
			Logger.logWarning( "Server certificate of " + e.getSubject().toDisplayString()
					+ " not accepted during certificate chain validation." );
			for( String string : errors )
			{
				Logger.logWarning( string );
			}
			return errors;
		}
		
		// The first subject name that matches the host name ends the check successfully.
		for( String subjectName : e.getSubjectNames() )
		{
			if( TrustedCertValidator.matchesHostName( hostName, subjectName ) )
			{
				Logger.logSevere( "Server certificate of " + e.getSubject().toDisplayString()
						+ " contains the subject name \"" + subjectName
						+ "\" which matches the connected host name \"" + hostName
						+ "\"." );
				return null;
			}
		}
		
		Logger.logWarning( "Server certificate of " + e.getSubject().toDisplayString()
				+ " does not contain a subject name matching the expected host name \""
				+ hostName + "\"." );
		return Collections.singletonList(
				"Server certificate of " + e.getSubject().toDisplayString()
					+ " does not contain a subject name matching the expected host name \""
					+ hostName + "\"." );
	}

	/**
	 * Only read methods are allowed; handleUpdate and handleDelete still reject explicitly if they
	 * are reached.
	 */
	private static final Set<Integer> getOnlyMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return getOnlyMethods;
	}

	@Override
	protected void handleUpdate( RequestContext apd, Connection conn ) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete( RequestContext apd, Connection conn ) throws RestException
	{
		throw methodNotAllowed();
	}

	/**
	 * supply the list of proxies for the destination hostname.
	 * 
	 * @param hostName is the name of the endpoint.
	 * @return List of proxies
	 */
	@Override
	public TCPHostPort[] getProxies( String hostName )
	{
		// Returns the same array for every host name, or null if loadProxySettings has not run.
		return proxyHosts;
	}

	/**
	 * provide name and password for a given proxy to the calling parent.
	 */
	@Override
	public String[] getCredentials( TCPHostPort proxy, String proxyResponse )
			throws ServiceException
	{
		Logger.logSevere( "Getting proxy username for " + proxy );
		// The lookup depends on TCPHostPort equality matching the keys stored by
		// readProxySettings.
		String[] credentials = proxyCredentials.get( proxy );
		if(null==credentials)
		{
			throw new ServiceException( 422, "HTTP proxy asks for name and password for " + proxy + " but none are defined in property file.");
		}
		return credentials;
	}

	/**
	 * called when the proxy rejected the configured name and password.
	 */
	@Override
	public void clearCredentials( TCPHostPort proxy, String proxyResponse )
			throws ServiceException
	{
		// Always fails, so a rejected proxy login ends the attempt with 422 instead of asking
		// again.
		throw new ServiceException( 422, "No or wrong password for proxy configured.");
	}
}
