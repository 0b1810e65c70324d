/*
 * Caches parsed SAML metadata per URL in a static concurrent map that all callers share.
 * getSamlMetadata returns a cached entry that is still valid without taking a lock. Otherwise it
 * falls through to the synchronized loadSamlMetadata, which drops an expired entry, or bypasses a
 * valid one when forceReload is set, then downloads, parses and stores a fresh copy. Downloads
 * take their HTTP settings and timeouts from RequestContext.current().
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class SamlMetadataCache {
    
    private static Map<String, SamlMetadata> samlMetadataCache = new ConcurrentHashMap<>();

    public static SamlMetadata getSamlMetadata(String url) throws IOException, ServiceException, ParseException, SamlException {
        SamlMetadata samlMetadata = samlMetadataCache.get(url);
        if (samlMetadata != null && samlMetadata.isValid()) {
            Logger.logSevere("SAML Metadata found in cache for " + url);
            return samlMetadata;
        }
        return loadSamlMetadata(url, false);
    }

    /**
     * Synchronized so that concurrent misses load one at a time; a waiting caller re-reads the map
     * and reuses the entry the first caller stored instead of downloading again.
     */
    public static synchronized SamlMetadata loadSamlMetadata(String url, boolean forceReload) throws IOException, ServiceException, ParseException, SamlException {
        SamlMetadata samlMetadata = samlMetadataCache.get(url);
        if (samlMetadata != null) {
            Logger.logSevere("SAML Metadata found in cache for " + url);
            if (!samlMetadata.isValid()) {
                Logger.logSevere("SAML Metadata has expired -> removing cached version");
                samlMetadata = null;
                samlMetadataCache.remove(url);
            } else if (forceReload) { 
                Logger.logSevere("A fresh copy of the SAML Metadata was requested -> removing cached version");
                samlMetadata = null;
            }
        }
        if (samlMetadata == null) {
            Logger.logSevere("Downloading SAML Metadata from " + url);
            samlMetadata = downloadSamlMetadata(url);
            samlMetadataCache.put(url, samlMetadata);
            Logger.logSevere("Successfully downloaded SAML Metadata from " + url + " with "+samlMetadata.getSigningCertificates().size()+" Signing Certs and "+samlMetadata.getEncryptionCertificates().size()+" Encryption Certs for Single-Sign-On-Server " + samlMetadata.getServerName());
        }
        return samlMetadata;
    }
    
    private static SamlMetadata downloadSamlMetadata(String url) throws IOException, ServiceException, ParseException, SamlException {
        final RequestContext ctx = RequestContext.current();
        final HttpContent targetResponse = HttpRequest.get(url, ctx.getServerConfig().isUseJdkUrlConnection(), ctx.getHttpClientConfig(), ctx.getServerConfig().getConnectTimeout(), ctx.getServerConfig().getReadTimeout(),
            false);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        String xml = new String(targetResponse.getBody(), StandardCharsets.UTF_8);
        return new SamlMetadata(xml, null);
    }
    
}
