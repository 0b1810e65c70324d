package welroren.secsignerext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * The FIDO metadata of authenticators, read from the metadata BLOB file of the configuration (fidoMetadataFile).
 * The BLOB is taken as the operator placed it; its signature is not checked here.
 */
public final class AttestationMetaDataDao {

    private AttestationMetaDataDao() {
    }

    /**
     * The metadata entry of the authenticator that made the WebAuthn attestation object (found by the AAGUID of its
     * authenticator data), or null when there is none or no BLOB is configured.
     *
     * @param certifiedOnly whether only an authenticator with a FIDO certification counts
     */
    public static MetadataTableOfContents findByAttestationObject(byte[] attestationObject, boolean certifiedOnly, Connection connection) {
        String file = RequestContext.current().getServerConfig().getFidoMetadataFile();
        if (file == null) {
            return null;
        }
        try {
            String aaguid = readAaguid(attestationObject);
            if (aaguid == null) {
                return null;
            }
            String blob = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
            if (!blob.startsWith("{")) {
                blob = new String(Base64.getUrlDecoder().decode(blob.split("\\.")[1]), StandardCharsets.UTF_8);
            }
            JsonArray entries = JsonParser.parseObject(blob).getArray("entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                JsonObject entry = entries.getObject(i);
                MetadataTableOfContents toc = new MetadataTableOfContents(entry);
                String entryAaguid = entry.has("aaguid") ? entry.getString("aaguid")
                        : toc.getMetadataStatement() == null ? null : toc.getMetadataStatement().getAaguid();
                if (aaguid.equalsIgnoreCase(entryAaguid) && (!certifiedOnly || toc.isFidoCertified())) {
                    return toc;
                }
            }
        } catch (IOException | JsonException | RuntimeException e) {
            Logger.logWarning("Cannot look up the FIDO metadata of the authenticator: " + e.getMessage());
        }
        return null;
    }

    /**
     * The AAGUID of the attested credential data in the authenticator data, or null when the data carries none.
     */
    private static String readAaguid(byte[] attestationObject) throws IOException {
        Object authData = ((Map<?, ?>) CoseKeyConverter.decode(attestationObject)).get("authData");
        if (!(authData instanceof byte[]) || ((byte[]) authData).length < 53 || (((byte[]) authData)[32] & 0x40) == 0) {
            return null;
        }
        ByteBuffer aaguid = ByteBuffer.wrap((byte[]) authData, 37, 16);
        return new UUID(aaguid.getLong(), aaguid.getLong()).toString();
    }
}
