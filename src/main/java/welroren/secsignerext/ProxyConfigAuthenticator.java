package welroren.secsignerext;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;

/**<h4>Authenication filter for the proxy configuration</h4>
 * 
 * <p> 
 *Handle proxy-configuration options like
 * javaplugin.proxy.config.type, javaplugin.proxy.config.list, etc.
 * To be used as an "Authenticator."
 *
 * <p>
 * Both an HTTP and an HTTPS proxy can be configured. If a static HTTP proxy
 * but no static HTTPS proxy is configured, the HTTP proxy will be also be used
 * for HTTPS connections.
 *
 * <p>
 * If no scProxy.conf file is found, two methods of proxy configuration are supported:
 *
 * <p>
 * Method a) : use special configuration options

 * <pre>{@code

 *javaplugin.proxy.config.type=manual
 javaplugin.proxy.config.list="http=http://proxy.example:8080;https=https://proxy.example:8080"
 javaplugin.proxy.config.bypass="intranet.example"
 * }</pre><br><br>
 *
 * <p>
 * Method b) : use the registry configuration for static proxies
 * (supported only for Windows) eg.
 *
 * <pre>{@code

 *HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ProxyEnable
 HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ProxyServer
 HKEY_CURRENT_USER\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ProxyOverride
 * }</pre><br><br>
 *
 * <p>Method a) takes precedence if both are specified.
 *
 *
 * see {@link java.net.Authenticator {@code <Authenticator>}}
 * see {@link java.net.ProxySelector {@code <ProxySelector>}}
 */
public class ProxyConfigAuthenticator extends Authenticator implements ProxyProvider {

    /**
     * Proxies for plain HTTP; they are also used for HTTPS when httpsProxies is still null after
     * loading.
     */
    private TCPHostPort[] staticProxies;
    /**  proxy to be used instead of {@link #staticProxies} for HTTPS connections. */
    private TCPHostPort[] httpsProxies;
    /**
     * Hosts that skip the proxy; this stays null when scProxy.conf supplied the proxies.
     */
    private ArrayList <String > bypassList;
    /** mapping proxy ; realm {@literal ->} user + password */
    private HashMap<TCPHostPort,HashMap<String , String []>> credentialCache=new HashMap<>();
    private boolean neverAskForPassword;
    private Window parentWindow; // for building a modal password dialog
    private ProxyDialogBuilder dialogFactory;
    private String proxyConfDir, // for reading scProxy.conf
            dllDir;              //for secwintools.dll
    private WinTools winTools;  

    /**
     * Create a proxy authenticator.
     * <p>
     * 
     * @param dialogFactory creates the dialog asking the user for a proxy password.
     * @param parentWindow top window (modal)
     * @param options parsed config settings.
     * @param proxyConfDir directory containing the scProxy.conf file.
     * @param dllDir directory containing the DLL libraries. Might be
     * null if the OS is not Windows.
     */
    public ProxyConfigAuthenticator(ProxyDialogBuilder dialogFactory,Window parentWindow, GeneralOptions options, String proxyConfDir, String dllDir) {

        this.dialogFactory = dialogFactory;
        this.proxyConfDir  = proxyConfDir;
        this.dllDir        = dllDir;
        this.parentWindow  = parentWindow;
        
        loadProxySettings(options);
    }

    private static boolean is64Bit(){
        // Checks the JVM's data model rather than the OS, so the DLL matching the running JVM is
        // chosen.
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }
    
    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    
    /**
     * @return null if the OS is not Windows or the DLL cannot be loaded.
     */
    private final WinTools getWinTools(){
        
          // Non-Windows systems always get null. A failed load leaves winTools null, so the next
          // call tries again.
          if(!System.getProperty("os.name").contains("Windows")){
              return null;
          }
          // initialize registry access if needed
        if(null==winTools) {
            String libName=   is64Bit() ? "secwintools64.dll" : "secwintools.dll";                
            String fileName=null;
            try {
                fileName = dllDir + File.separator + libName;
                winTools=new WinTools(fileName);
            } catch (Exception ex) {
                Logger.logError("The WelroRen DLL for "
                        + "Windows registry access could not be loaded from "
                        + fileName + ": " + ex);
                return null;
            }
        }
          return winTools;
    }
    
    /**
     * Read values from {@code Internet Settings} registry entry
     * reads from HKEY_CURRENT_USER first and then, if no value is available,
     * from HKEY_LOCAL_MACHINE
     *
     * @param entry name of the value to read.
     * @return null if the value is not found.
     */
    private final String readRegistryValue(String entry){
        
        // Returns null without trying when the DLL is unavailable. HKCU is read first, and HKLM is
        // tried only when HKCU gave null. Any exception is logged and treated as not found.
        winTools=getWinTools();
        if(null==winTools){
            return null;
        }
        
         String key = "Software\\Microsoft\\Windows\\CurrentVersion"
                + "\\Internet Settings";

        long hkey = 0L;

        String value = null;
        // look at HKEY_CURRENT_USER first, this is overriding HKLM
        try {
            // HKEY_CURRENT_USER, query value access
            hkey = winTools.regOpenKeyEx(-2147483647L,
                key, 1L);
            value = winTools.regQueryValueEx(hkey, entry);
            Logger.logInfo( "Registry proxy setting HKEY_CURRENT_USER\\"
                    + key + "\\" + entry + " has the value '"
                    + value + "'.");

         } catch (Exception ex) {
            Logger.logError(  "Cannot read HKEY_CURRENT_USER\\"
                    + key + "\\" + entry + ": " + ex);

        } finally {
            // hkey stays 0 when the open failed, so only an opened key is closed.
            if (0L != hkey) {
                try {
                    winTools.regCloseKey(hkey);
                } catch (Exception ex) {
                    Logger.logError("Cannot close proxyAutoConfUrl-reg-HKEY: " + ex);
                }
            }
        }

        // if the desired value was not found in the HKCU, look to the HKLM
        if (null == value) {
            try {
                // HKEY_LOCAL_MACHINE, query value access
                hkey = winTools.regOpenKeyEx(-2147483646L,
                    key,1L);
                value = winTools.regQueryValueEx(hkey,entry);
                Logger.logInfo( "Registry proxy setting HKEY_LOCAL_MACHINE\\"
                        + key + "\\" + entry + " has the value '"
                        + value + "'.");

            } catch (Exception ex) {
                Logger.logError(  "Cannot read HKEY_LOCAL_MACHINE\\"
                        + key + "\\" + entry + ": " + ex);

            } finally {
                if (0L != hkey) {
                    try {
                        winTools.regCloseKey(hkey);
                    } catch (Exception ex) {
                        Logger.logError("Cannot close proxyConf-reg-HKEY: " + ex);
                    }
                }
            }
        }

        return value;
    }

    /**
     * parse and put static proxies.
     * @param proxyConfList value associated with the key.
     */
    private final void parseProxyList(String proxyConfList){

        // Entries are split on ';' or ','. A list without any '=' names one proxy for all
        // protocols; otherwise each entry is "protocol=value", and only http and https are used.
        // The value is a URL or "host[:port]". For example, "http=a:8080;https=b:3128" sets a:8080
        // for HTTP and b:3128 for HTTPS.
        Logger.logInfo( "proxyConfList " + proxyConfList);

        boolean staticProxyAllProtocols = (proxyConfList.indexOf('=') < 0);
        StringTokenizer proxies = new StringTokenizer(proxyConfList, ";,");

        while (proxies.hasMoreTokens()) {
            String p = proxies.nextToken();
            StringTokenizer tk = new StringTokenizer(p, "=");

            // protocol
            String protocol = null;
            if (!staticProxyAllProtocols && tk.hasMoreTokens()) {
                protocol = tk.nextToken();
            }

            // host and port or URL
            String host = null, port = null;
            if (tk.hasMoreTokens()) {
                String proxyURL = tk.nextToken();

                // check if the value part of the token is a URL, if so, extract the
                // host and port
                if (proxyURL.indexOf("://") > 0) {
                    try {
                        HttpUrl url = new HttpUrl(proxyURL);
                        host = url.getHost();
                        port = Integer.toString(url.getPort(), 10);
                    } catch (MalformedURLException mex) {
                        Logger.logError("malformed url for proxy: " + proxyURL);
                    }

                } else {
                    StringTokenizer tk2 = new StringTokenizer(proxyURL, ":");
                    host = tk2.nextToken();
                    if (tk2.hasMoreTokens()) {
                        port = tk2.nextToken();
                    }
                }
            }

            // Each match replaces the array, so the last matching entry wins and each array holds
            // one proxy. A missing or non-numeric port gives -1, and a URL that failed to parse
            // leaves the host null.
            if (staticProxyAllProtocols || "http".equalsIgnoreCase(protocol)) {
                int porti = -1;
                try {
                    porti = Integer.parseInt(port);
                } catch (NumberFormatException nfex) {
                    Logger.logError("port invalid: " + nfex);
                }
                this.staticProxies = new TCPHostPort[1];
                this.staticProxies[0] = new TCPHostPort(host, porti);
            }

            if (staticProxyAllProtocols || "https".equalsIgnoreCase(protocol)) {
                int porti = -1;
                try {
                    porti = Integer.parseInt(port);
                } catch (NumberFormatException nfex) {
                    Logger.logError("port invalid: " + nfex);
                }
                this.httpsProxies = new TCPHostPort[1];
                this.httpsProxies[0] = new TCPHostPort(host, porti);
            }

        } // while (proxies)
    }

    /**
     * parse the PROXY statements.
     * @param proxyAutoConf list of servers.
     * @return a new array with filtered entries.
     */
    static TCPHostPort[] parseProxyServers(String proxyAutoConf) {

        // Reads entries of the form "PROXY host:port" separated by ';'. Entries with another
        // keyword, no host, no port or a non-numeric port are dropped, so the result is never null
        // but may be empty. For example, "PROXY a:8080; DIRECT" yields only a:8080.
        ArrayList<TCPHostPort> proxies = new ArrayList<>();
        StringTokenizer proxyList = new StringTokenizer(proxyAutoConf, ";");
        while (proxyList.hasMoreTokens()) {
            String p = proxyList.nextToken();
            StringTokenizer tk = new StringTokenizer(p, " :");
            if (!tk.hasMoreTokens()) {
                continue;
            }
            String keyword = tk.nextToken();
            if (!"PROXY".equalsIgnoreCase(keyword)) {
                continue;
            }
            //now there should be a proxy host name and a port number
            if (!tk.hasMoreTokens()) {
                continue;
            }
            String proxyHost = tk.nextToken();
            if (!tk.hasMoreTokens()) {
                continue;
            }
            try {
                int proxyPort = Integer.parseInt(tk.nextToken());
                proxies.add(new TCPHostPort(proxyHost, proxyPort));
            } catch (NumberFormatException nfex) {
                Logger.logError("proxy invalid: " + p + nfex);
            }
        }

        // return the list of proxy hosts and port
        TCPHostPort[] arr = new TCPHostPort[proxies.size()];
        Arrays.setAll(arr,proxies::get);
        return arr;
    }

    /**
     * Load proxy settings from a proxy configuration file, the registry, or the
     * Java system properties.
     */
    private final void loadProxySettings(GeneralOptions secOptions) {

        // try a proxy conf file, if found use those settings and don't look
        // any deeper
        String proxyConf = proxyConfDir + File.separator + "scProxy.conf";

        // Only the first line of scProxy.conf is read. parseProxyServers never returns null, so
        // any readable file, even one without PROXY entries, skips the system properties, the
        // registry, and the HTTPS and bypass settings below.
        try {           
            RandomAccessFile raf = new RandomAccessFile(proxyConf, "r");
            // we asume the first line in the file to be a PROXY configuration
            Logger.logInfo("The proxy configuration will be taken from " + proxyConf);
            String proxyAutoConf;
            try {
                proxyAutoConf = raf.readLine();
            } finally {
                raf.close();
            }

            // parse the PROXY statements ...
            staticProxies = parseProxyServers(null == proxyAutoConf ? "" : proxyAutoConf);

        } catch (FileNotFoundException fnfex) {
            Logger.logInfo("Optional proxy configuration file " + proxyConf
                    + " not found.");
        } catch (IOException ioex) {
            Logger.logStackTraceWithMessage(ioex,
                    "IOError when reading the optional proxy configuration file '"
                    + proxyConf + "'");
        }

        // if there is no proxy configuration file scProxy.conf, look to the
        // other locations
        if (null == staticProxies) {

            // fetch configuration from the Java system properties
            String ncList = null;
            boolean useServerDefinedProxies = true;
            String autoConfUrl = null;
            String proxyType = System.getProperty("javaplugin.proxy.config.type");
            Logger.logInfo("Sun proxyType=" + proxyType);

            // Any type other than manual, including an unset one, leads to the registry lookup on
            // Windows.
            if (!"manual".equalsIgnoreCase(proxyType)) {
                useServerDefinedProxies = true;
            } else {
                useServerDefinedProxies = false;
                String proxyConfList = System.getProperty("javaplugin.proxy.config.list");
                if(null==proxyConfList){
                    Logger.logInfo("Can't get proxy conf list");
                }else {
                    parseProxyList(proxyConfList);
                }
                ncList = System.getProperty("javaplugin.proxy.config.bypass");
            } // manual or server defined

            // finally read the proxy settings from the Windows registry
            String osName = System.getProperty("os.name");
            if (useServerDefinedProxies && osName.contains("Windows")) {

                // Windows only
                String proxyEnableStr = readRegistryValue("ProxyEnable");
                // The registry string is turned into UTF-16BE bytes, and only its last byte is
                // checked. A value holding the character U+0001 gives bytes 00 01 and counts as
                // enabled.
                byte[] proxyEnableArr = null == proxyEnableStr ? null : proxyEnableStr.getBytes(StandardCharsets.UTF_16BE);

                Logger.logInfo("ProxyEnable bytes from the registry = " + DeviceHashCodec.toHex(proxyEnableArr) + ".");

                boolean useSystemProxies = proxyEnableArr != null && proxyEnableArr.length > 0
                        && proxyEnableArr[proxyEnableArr.length - 1] == 1;

                Logger.logInfo("A static proxy is " + (useSystemProxies? "" : "not ") + "enabled in the registry.");

                // An AutoConfigURL is only reported: proxy scripts are never evaluated, and it
                // does not stop a static proxy from being used.
                autoConfUrl = readRegistryValue("AutoConfigURL");

                // Windows only
                if (null != autoConfUrl) {
                    Logger.logWarning("The proxy AutoConfigURL '" + autoConfUrl
                            + "' is enabled in the registry."
                            + " Cannot use such proxy config scripts."
                            + " Only static proxies will be used.");
                }

                if (useSystemProxies) {
                    String proxyConfList = readRegistryValue("ProxyServer");

                    if (null != proxyConfList) {
                        Logger.logInfo("Static proxy "+proxyConfList +" found in the registry.");
                        parseProxyList(proxyConfList);
                        // The bypass list is read only when a static proxy was found in the
                        // registry.
                        ncList = readRegistryValue("ProxyOverride");
                    }
                } else {
                    Logger.logInfo("Static proxy is disabled in the registry.");
                }

            } // if Windows

            // The auto-config URL from the properties file is checked only when the registry gave
            // none, and it likewise only causes a warning.
            if(null==autoConfUrl &&null !=secOptions) {
                autoConfUrl = secOptions.getProxyAutoConfUrl();
              
            if (null != autoConfUrl) {
                Logger.logWarning("The proxy.autoconfurl '" + autoConfUrl
                        + "' is enabled in the properties file."
                        + " Cannot use such proxy config scripts."
                        + " Please set a static proxy.");
                }
            }


        // Java system properties take precedence over registry settings for HTTPS.
        String proxyHost = System.getProperty("https.proxyHost");

        // The https.proxyHost system property is put in front of the HTTPS proxies found so far.
        // Without https.proxyPort the port is 443, and an unparsable port is logged while 443 is
        // kept.
        if(null !=proxyHost){
            
            String proxyPortStr = System.getProperty("https.proxyPort");
            int proxyPort=443;
            if (null != proxyPortStr){
                try {
                    proxyPort = Integer.parseInt(proxyPortStr);
                } catch (Exception ex) {
                    Logger.logStackTraceWithMessage(ex,"The proxy port '"  + proxyPortStr
                            + "' found in the Java system property"
                            + " https.proxyPort is no integer.");
                }
            }
            // Further down below, we'll use staticProxies if httpsProxies == null.
                
            TCPHostPort sysProps = new TCPHostPort(proxyHost, proxyPort);
            Logger.logInfo("The HTTPS proxy according to the Java system properties is "                
                        + sysProps );

            // Insert this proxy as first in the list.            
            if (null == httpsProxies) {
                httpsProxies = new TCPHostPort[]{sysProps};
            } else {
                int n = httpsProxies.length;
                TCPHostPort[] sysProxies = new TCPHostPort[n + 1];
                sysProxies[0] = sysProps;
                System.arraycopy(httpsProxies, 0, sysProxies, 1, n);
                // Finally, overwrite the list with a bigger once.
                httpsProxies = sysProxies;
            }
        } // if HTTPS proxy found in the system properties

        String scHttpsProxies=null;
        if(null !=secOptions) {
            scHttpsProxies=secOptions.getProxyHttpsList();
        }
        // Proxies from getProxyHttpsList go in front of all others. For example, custom [c1, c2]
        // and existing [s, r] give [c1, c2, s, r]. The final order is therefore the custom list,
        // then the system property, then the manual or registry HTTPS proxy.
        if (null != scHttpsProxies) {
            TCPHostPort[] customHttpsProxies = parseProxyServers(scHttpsProxies);
            if (null == httpsProxies) {
                httpsProxies = customHttpsProxies;
            } else {
                int nc = customHttpsProxies.length;
                int nd = httpsProxies.length;
                TCPHostPort[] combinedProxies = new TCPHostPort[nc + nd];
                System.arraycopy(customHttpsProxies, 0, combinedProxies, 0, nc);
                System.arraycopy(httpsProxies, 0, combinedProxies, nc, nd);
                // Finally, overwrite the list with a bigger once.
                httpsProxies = combinedProxies;
            }
        } // if HTTPS proxy found in the custom settings

       // prepare the bypass domains
            if (ncList == null) {
                ncList = "";
            }

            String customBypassDomains = null;
        if(null !=secOptions){
            customBypassDomains = secOptions.getProxyHttpsBypass();
        }
            if (null != customBypassDomains) {
                ncList += "," + customBypassDomains;
            }

            bypassList = new ArrayList<>();
            // The separators include ':' and space, so an entry with a port splits into two bypass
            // tokens. "<local>" is dropped.
            StringTokenizer st = new StringTokenizer(ncList, ",;: ");
            while (st.hasMoreTokens()) {
                String h = st.nextToken();
                if ("<local>".equalsIgnoreCase(h)) {
                    Logger.logInfo("Ignoring the proxy bypass host <local>.");
                } else {
                    bypassList.add(h);
                }
            }
        } // for non-conf-file search

        // If we in the end have found no HTTPS proxy, use the HTTP proxy for HTTPS too.
        if (null == httpsProxies && null != staticProxies) {
            Logger.logInfo("Static HTTP proxy used for HTTPS too.");
            httpsProxies = staticProxies;
        }

        if (null != httpsProxies) {
            int i = 0, n = 0;
            for (TCPHostPort  hp : httpsProxies) {
                Logger.logInfo("Static HTTPS proxy = " + hp);
            }

            if (null != bypassList) {
                n = bypassList.size();
            }

            // The entries are joined with '|' for http.nonProxyHosts; for example, "a;b" gives
            // "a|b". The property is overwritten, with an empty string too, but only when some
            // HTTPS proxy exists.
            StringBuilder nonProxyHostsNewVal = new StringBuilder();
            for (; i < n; i++) {
                String domOrIp = bypassList.get(i);
                Logger.logInfo("Bypass proxy for " + domOrIp);
                if (i != 0) {
                    nonProxyHostsNewVal.append('|');
                }
                nonProxyHostsNewVal.append(domOrIp);
            }            
            String nonProxyHostsNewValStr = nonProxyHostsNewVal.toString();
            Logger.logInfo("System.setProperty(\"http.nonProxyHosts\", \"" + nonProxyHostsNewValStr + "\");");
            System.setProperty("http.nonProxyHosts", nonProxyHostsNewValStr);

        } // if there are proxies at all
        else {
            Logger.logInfo("No static HTTPS proxy");
        }

        // With null options the user may be asked.
        neverAskForPassword = (null != secOptions && secOptions.isNeverAskUserForProxyPassword());
        Logger.logInfo("neverAskUserForProxyPassword=" + neverAskForPassword);

        // Set a self-made proxy selector with new additional options.
        ProxyResolver.install(this, bypassList);

    }

    /**
     * The URL is ignored, so every caller gets the same HTTPS proxy array, or null when none was
     * found.
     */
    @Override
    public TCPHostPort[] getProxies(String url) {
        // In case of HTTPS, return an HTTPS proxy.
        return httpsProxies;
    }

    /**
     * Ask the user for a proxy password.
     *
     * @param proxy the proxy host and port.
     * @param realm for which we provide the password.
     * @return a pair of user and password, which might be nulls.
     * Returns {@literal null} if no credentials are known and the user
     * must never be asked.
     */
    @Override
    public synchronized String [] getCredentials(TCPHostPort proxy, String realm) throws ServiceException {

        // Synchronized because the credential cache is a plain HashMap shared by all callers.
        // Credentials are looked up in this order: the https.proxyUser and https.proxyPassword
        // system properties, then the cache for this proxy and realm, then a dialog whose answer
        // is cached. Credentials from system properties are never cached. The result is null only
        // when nothing is known and asking is disabled.
        String [] credentials=null;        
        // JVM Runtime properties come first
        String proxyUser =System.getProperty("https.proxyUser");
        String proxyPwd =System.getProperty("https.proxyPassword");

        if(null !=proxyUser && null !=proxyPwd){
            credentials = new String [] {proxyUser, proxyPwd};            
        }

        HashMap<String , String []> realm2Credentials = credentialCache.get(proxy);

        // look if a credential has already been asked and retrieved,
        // if no storage for passwords exists yet, create one
        if(null==credentials) {

            if (null == realm2Credentials) {
                realm2Credentials = new HashMap<>();
                credentialCache.put(proxy, realm2Credentials);

            } else {
                credentials = realm2Credentials.get(realm);
            }
        }

        // if the credentials could not be retrieved yet, ask the user and save the
        // credentials in the JVM process memory
        if (null == credentials) {
            if (neverAskForPassword) {
                Logger.logWarning("The HTTP proxy wants a password but our configuration"
                        + " is to never ask the user for proxy password."
                        + " Will try the proxy connection without a password.");

            } else {
                Logger.logWarning("Will ask the user for proxy password.");
                ProxyPasswordDialog credentialsDialog
                        = dialogFactory.build(parentWindow, proxy, realm);

                credentialsDialog.show();
                credentials = new String [] {
                    credentialsDialog.getUser(),
                    credentialsDialog.getPassword()};

                // Whatever the dialog returns is cached until clearCredentials removes it.
                realm2Credentials.put(realm, credentials);
            }
        }
        return credentials;
    }

    @Override
    public void clearCredentials(TCPHostPort proxy, String realm) {
        HashMap<String , String []> realm2Credentials = credentialCache.get(proxy);
        if (null != realm2Credentials) {
            realm2Credentials.remove(realm);
        }
    }

    /**
     * Return the entire information needed to authenticate the proxy.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        // The cached entry for this proxy and prompt is cleared first, so each request reaches the
        // dialog again unless the system-property credentials are set.
        Logger.logInfo("Will ask the user for a HTTP password for "
            + getRequestingURL());

        String [] creds = null;        
        TCPHostPort proxy =new TCPHostPort(getRequestingHost(), getRequestingPort());
        try {
            clearCredentials(proxy, getRequestingPrompt());
            creds =getCredentials(proxy,getRequestingPrompt());

        } catch (ServiceException ex) {
            Logger.logStackTraceWithMessage(ex,"Could not ask the user for a HTTP password for "
                + getRequestingURL());
        }

        // Without credentials, the base class default is returned.
        if (null != creds && null != creds[1]) {
            return new PasswordAuthentication(
                creds[0],creds[1].toCharArray());
        }
        return super.getPasswordAuthentication();
    }
}
