package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Format of the configuration interchange file. Its text has one entry per line, "name=value":
 * first the header "DB-Version=" with the version of the exporting server, then one line per
 * exported table, the table name and its rows as JSON (an array of attribute maps, or one map for
 * the single configuration tables). The file holds this text UTF-8 encoded and encrypted with the
 * password of the request: 16 bytes salt, 12 bytes IV, then the AES-GCM ciphertext, keyed by
 * PBKDF2 with HMAC-SHA256 over the password and the salt.
 */
final class ConfigFileCodec {

    /**
     * Name of the header entry.
     */
    static final String VERSION_KEY = "DB-Version";

    private static final char SEPARATOR = '=';

    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final int ITERATIONS = 2048;

    private static final int KEY_LENGTH = 32;

    private ConfigFileCodec() {
    }

    /**
     * The header line, without line break.
     */
    @NotNull
    static String header() {
        return entry(VERSION_KEY, VersionInfo.getVersion());
    }

    /**
     * One line of the file, without line break. JSON written by JsonWriter in compact form has no
     * line break, so a table's rows fit on one line.
     */
    @NotNull
    static String entry(@NotNull String name, @NotNull String value) {
        return name + SEPARATOR + value;
    }

    /**
     * The file for the given text, encrypted with the password of the request. An empty text gives
     * an empty file.
     */
    static byte[] encode(String text, @NotNull ConfigExchangeRequestHandler configHandler) {
        Objects.requireNonNull(configHandler,
                "Cannot encode configuration file. Given ConfigExchangeRequestHandler must not be null.");
        if (StringUtil.isNullOrEmpty(text)) {
            return new byte[0];
        }
        byte[] salt = RequestContext.getSecureRandom().randomBytes(SALT_LENGTH);
        byte[] iv = RequestContext.getSecureRandom().randomBytes(IV_LENGTH);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(configHandler.getPassword(), salt),
                    new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] file = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
            System.arraycopy(salt, 0, file, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, file, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(encrypted, 0, file, SALT_LENGTH + IV_LENGTH, encrypted.length);
            return file;
        } catch (GeneralSecurityException e) {
            // AES-GCM is part of every Java runtime.
            throw new IllegalStateException("Cannot encrypt the configuration file: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the entries of the file posted as "file" (its bytes, or their Base64 text), decrypted
     * with the password of the request.
     *
     * @return the entries by name, including the header entry; null if there is no file, it is
     *     damaged or the password does not fit
     */
    @Nullable
    static Map<String, String> readInterchangeMap(@NotNull ConfigExchangeRequestHandler configHandler) {
        Objects.requireNonNull(configHandler,
                "Cannot read configuration file. Given ConfigExchangeRequestHandler must not be null.");
        Object file = configHandler.getConfigMap().get("file");
        byte[] data;
        try {
            if (file instanceof byte[]) {
                data = (byte[]) file;
            } else if (file instanceof String) {
                data = Base64Util.decode((String) file);
            } else {
                Logger.logInfo("The configuration file is missing or not given as bytes or Base64 text.");
                return null;
            }
        } catch (IllegalArgumentException e) {
            Logger.logErrorWithCause(e, "The configuration file is no Base64 text.");
            return null;
        }
        if (data.length <= SALT_LENGTH + IV_LENGTH) {
            Logger.logInfo("The configuration file is too short (" + data.length + " bytes).");
            return null;
        }
        String text;
        try {
            byte[] salt = new byte[SALT_LENGTH];
            System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(configHandler.getPassword(), salt),
                    new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
            text = new String(cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong password fails the GCM tag check just like a damaged file.
            Logger.logErrorWithCause(e, "Cannot decrypt the configuration file: wrong password or damaged file.");
            return null;
        }
        Map<String, String> entries = new HashMap<>();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int separator = line.indexOf(SEPARATOR);
            if (separator <= 0) {
                Logger.logInfo("The configuration file has a line without name: "
                        + StringUtil.truncateWithEllipsis(line, 100));
                return null;
            }
            entries.put(line.substring(0, separator), line.substring(separator + 1));
        }
        return entries;
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) {
        // only UTF-8 is used for conversion from strings to bytes to avoid data incompatibility.
        byte[] key = Pbkdf2Utils.deriveKey(new HmacSha256(new HashUtils()),
                StringUtil.defaultIfNull(password, "").getBytes(StandardCharsets.UTF_8), salt, ITERATIONS, KEY_LENGTH);
        return new SecretKeySpec(key, "AES");
    }
}
