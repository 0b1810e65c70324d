/*
 * Builds the document's file key once in the constructor from the Encrypt dictionary and the first
 * file ID, assuming an empty user password. It throws USER_PASSWORD_REQUIRED when the stored U
 * entry does not match. After that, encrypt and decrypt derive a key for each object, unless the
 * method is AESV3, and apply RC4 or AES-CBC. The string and stream methods are chosen from the
 * crypt filters. Static helpers read the Filter names of a stream and escape bytes for literal
 * strings.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of PDF: derives the file key from the Encrypt dictionary and the
 * first ID (empty user password) and encrypts or decrypts strings and streams with RC4 or AES.
 * Also holds the escaping rules for literal strings.
 */
public class PdfCipher {

    /**
     * Thirty-two fixed bytes hashed where the padded user password goes. With an empty password
     * they make up the whole padded value.
     */
    private static final byte[] PADDING = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /** Code of the PdfException for documents that cannot be opened without a user password. */
    public static final int USER_PASSWORD_REQUIRED = 1000;

    /**
     * For revisions 2 to 4 this is length bytes cut from the MD5 result. For revisions 5 and 6 it
     * is 32 bytes decrypted from UE.
     */
    private final byte[] fileKey;
    private final int revision;
    /** Crypt methods for strings and streams: "V2" (RC4), "AESV2", "AESV3" or "Identity". */
    private final String stringMethod;
    private final String streamMethod;
    /**
     * True unless EncryptMetadata is present as a boolean false.
     */
    private final boolean encryptMetadata;

    public PdfCipher(PdfDictionary encrypt, byte[] firstId) throws PdfException {
        String filter = nameOf(encrypt, "Filter");
        if (filter != null && !"Standard".equals(filter)) {
            throw new PdfException("Unsupported security handler " + filter, 1);
        }
        // A missing V counts as 0 and a missing R as 2. Below V 4 both methods are RC4 ("V2").
        int version = intOf(encrypt, "V", 0);
        revision = intOf(encrypt, "R", 2);
        PdfValue2 em = encrypt.getObject("EncryptMetadata");
        encryptMetadata = !(em instanceof PdfBoolean) || ((PdfBoolean) em).getValue();
        if (version >= 4) {
            stringMethod = cryptMethod(encrypt, "StrF");
            streamMethod = cryptMethod(encrypt, "StmF");
        } else {
            stringMethod = "V2";
            streamMethod = "V2";
        }
        try {
            byte[] o = bytesOf(encrypt, "O");
            byte[] u = bytesOf(encrypt, "U");
            // For revisions 5 and 6, bytes 32 to 39 of U are the validation salt and bytes 40 to
            // 47 are the key salt. The empty password is checked against the first 32 bytes of U.
            if (revision >= 5) {
                byte[] ue = bytesOf(encrypt, "UE");
                byte[] salt = Arrays.copyOfRange(u, 40, 48);
                byte[] intermediate = revision == 5 ? MessageDigest.getInstance("SHA-256").digest(salt)
                        : hashR6(new byte[0], salt, new byte[0]);
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                // A zero IV with no padding: the first 32 bytes of UE decrypt directly to the file
                // key.
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(intermediate, "AES"), new IvParameterSpec(new byte[16]));
                byte[] validation = revision == 5
                        ? MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(u, 32, 40))
                        : hashR6(new byte[0], Arrays.copyOfRange(u, 32, 40), new byte[0]);
                if (!Arrays.equals(validation, Arrays.copyOf(u, 32))) {
                    throw new PdfException("The document needs a user password", USER_PASSWORD_REQUIRED);
                }
                fileKey = aes.doFinal(ue, 0, 32);
            } else {
                // In bytes: always 5 for revision 2, otherwise Length in bits divided by 8. A
                // missing Length gives 40 / 8 = 5, and Length 128 gives 16.
                int length = revision == 2 ? 5 : intOf(encrypt, "Length", 40) / 8;
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(PADDING);
                md5.update(o, 0, Math.min(32, o.length));
                int p = intOf(encrypt, "P", 0);
                // P goes into the hash as four bytes, lowest first. For example, P = -4 gives FC
                // FF FF FF.
                md5.update(new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
                md5.update(firstId == null ? new byte[0] : firstId);
                // Four 0xFF bytes are added only when revision is 4 or more and metadata stays
                // unencrypted, so the key depends on that flag.
                if (revision >= 4 && !encryptMetadata) {
                    md5.update(new byte[] {-1, -1, -1, -1});
                }
                byte[] key = md5.digest();
                // Revision 3 and up re-hash 50 times. Each pass hashes only the first length bytes
                // of the previous digest.
                if (revision >= 3) {
                    for (int i = 0; i < 50; i++) {
                        md5.reset();
                        md5.update(key, 0, length);
                        key = md5.digest();
                    }
                }
                fileKey = Arrays.copyOf(key, length);
                // Revision 2 compares all 32 bytes of U. Later revisions compare only the first
                // 16, because the rest of U is not part of the check.
                if (!Arrays.equals(userEntry(firstId), Arrays.copyOf(u, revision == 2 ? 32 : 16))) {
                    throw new PdfException("The document needs a user password", USER_PASSWORD_REQUIRED);
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            // Runtime failures, such as a U or UE entry that is too short, are wrapped into the
            // same PdfException as digest and cipher errors.
            throw new PdfException("Cannot derive the document key: " + e.getMessage(), e);
        }
    }

    /** The U entry the empty user password gives (algorithms 4 and 5 of ISO 32000-1). */
    private byte[] userEntry(byte[] firstId) throws GeneralSecurityException {
        ByteCipher rc4 = new ByteCipher();
        // Revision 2 stores the padding bytes RC4-encrypted with the file key.
        if (revision == 2) {
            rc4.init(fileKey);
            return rc4.doFinal(PADDING);
        }
        // Revision 3 and up use MD5 of the padding and the first ID, encrypted 20 times with RC4.
        // Pass i uses the file key with every byte XORed with i, so pass 0 uses the file key
        // unchanged.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(PADDING);
        md5.update(firstId == null ? new byte[0] : firstId);
        byte[] value = md5.digest();
        for (int i = 0; i < 20; i++) {
            byte[] key = new byte[fileKey.length];
            for (int j = 0; j < key.length; j++) {
                key[j] = (byte) (fileKey[j] ^ i);
            }
            rc4.init(key);
            value = rc4.doFinal(value);
        }
        return value;
    }

    public boolean isMetadataEncrypted() {
        return encryptMetadata;
    }

    public byte[] decrypt(byte[] data, int objectNumber, int generation, boolean isString)
            throws ParseException, PdfParseException {
        return crypt(data, objectNumber, generation, isString, false);
    }

    public byte[] encrypt(byte[] data, int objectNumber, int generation, boolean isString)
            throws ParseException, PdfParseException {
        return crypt(data, objectNumber, generation, isString, true);
    }

    private byte[] crypt(byte[] data, int objectNumber, int generation, boolean isString, boolean encrypt)
            throws PdfParseException {
        String method = isString ? stringMethod : streamMethod;
        // Null data and the Identity method return the given array unchanged.
        if (data == null || "Identity".equals(method)) {
            return data;
        }
        try {
            byte[] key = fileKey;
            // AESV3 uses the file key as it is. The other methods hash the file key with the low
            // three bytes of the object number and the low two of the generation, adding "sAlT"
            // for AESV2.
            if (!"AESV3".equals(method)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(fileKey);
                md5.update(new byte[] {(byte) objectNumber, (byte) (objectNumber >> 8), (byte) (objectNumber >> 16),
                    (byte) generation, (byte) (generation >> 8)});
                if ("AESV2".equals(method)) {
                    md5.update("sAlT".getBytes(StandardCharsets.US_ASCII));
                }
                // The object key has the file key length plus 5 bytes, capped at 16. A 5-byte file
                // key gives 10 bytes and a 16-byte file key gives 16.
                key = Arrays.copyOf(md5.digest(), Math.min(fileKey.length + 5, 16));
            }
            // RC4 is symmetric, so the same call serves both encryption and decryption.
            if ("V2".equals(method)) {
                ByteCipher rc4 = new ByteCipher();
                rc4.init(key);
                return rc4.doFinal(data);
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fresh random IV is made for each call and written in front of the ciphertext.
            // Decryption reads it from there.
            if (encrypt) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] body = aes.doFinal(data);
                byte[] out = Arrays.copyOf(iv, 16 + body.length);
                System.arraycopy(body, 0, out, 16, body.length);
                return out;
            }
            // Anything shorter than an IV plus one AES block decrypts to an empty array instead of
            // failing.
            if (data.length < 32) {
                return new byte[0];
            }
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return aes.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            throw new PdfParseException("Cannot " + (encrypt ? "encrypt" : "decrypt") + " object " + objectNumber, e);
        }
    }

    /** Hash of revision 6 (ISO 32000-2, algorithm 2.B). */
    private static byte[] hashR6(byte[] password, byte[] salt, byte[] userKey) throws GeneralSecurityException {
        // The start value k is SHA-256 of password, salt and userKey. Each round then encrypts 64
        // copies of password + k + userKey with AES-128-CBC, using k's first 16 bytes as key and
        // the next 16 as IV.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(password);
        sha256.update(salt);
        sha256.update(userKey);
        byte[] k = sha256.digest();
        for (int round = 0; ; round++) {
            ByteArrayOutputStream k1 = new ByteArrayOutputStream();
            for (int i = 0; i < 64; i++) {
                k1.write(password, 0, password.length);
                k1.write(k, 0, k.length);
                k1.write(userKey, 0, userKey.length);
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            byte[] e = aes.doFinal(k1.toByteArray());
            // The sum of the first 16 encrypted bytes mod 3 picks SHA-256, SHA-384 or SHA-512 for
            // the next k. A sum of 301 picks SHA-384.
            int mod = 0;
            for (int i = 0; i < 16; i++) {
                mod += e[i] & 0xff;
            }
            String alg = new String[] {"SHA-256", "SHA-384", "SHA-512"}[mod % 3];
            k = MessageDigest.getInstance(alg).digest(e);
            // round counts from 0, so round + 1 rounds are done: the spec's round number.
            if (round >= 63 && (e[e.length - 1] & 0xff) <= round + 1 - 32) {
                // The loop needs at least 64 rounds, and after that the last byte of e must not
                // exceed the rounds done minus 32. After the 64th round that bound is 32. Only the
                // first 32 bytes of k are returned, even after SHA-384 or SHA-512.
                return Arrays.copyOf(k, 32);
            }
        }
    }

    /**
     * Maps StrF or StmF to a method. A missing or Identity name gives Identity. Otherwise CFM of
     * the matching CF entry is used, with None read as Identity. Without a CFM, the method falls
     * back to V2.
     */
    private static String cryptMethod(PdfDictionary encrypt, String key) {
        String name = nameOf(encrypt, key);
        if (name == null || "Identity".equals(name)) {
            return "Identity";
        }
        PdfValue2 cf = encrypt.getObject("CF");
        if (cf instanceof PdfDictionary) {
            PdfValue2 filter = ((PdfDictionary) cf).getObject(name);
            if (filter instanceof PdfDictionary) {
                String cfm = nameOf((PdfDictionary) filter, "CFM");
                if (cfm != null) {
                    return "None".equals(cfm) ? "Identity" : cfm;
                }
            }
        }
        return "V2";
    }

    private static String nameOf(PdfDictionary dict, String key) {
        PdfValue2 value = dict.getObject(key);
        return value instanceof PdfName ? ((PdfName) value).getName() : null;
    }

    /**
     * The fallback applies when the entry is absent or not a number.
     */
    private static int intOf(PdfDictionary dict, String key, int fallback) {
        PdfValue2 value = dict.getObject(key);
        return value instanceof AbstractPdfNumber ? ((AbstractPdfNumber) value).intValue() : fallback;
    }

    private static byte[] bytesOf(PdfDictionary dict, String key) throws PdfException {
        PdfValue2 value = dict.getObject(key);
        // A missing or non-value O, U or UE entry aborts key derivation with code 1.
        if (!(value instanceof PdfValue)) {
            throw new PdfException("Encrypt dictionary has no " + key, 1);
        }
        return ((PdfValue) value).toBytes();
    }

    /** The names of the Filter entry of a stream, in the order they apply. */
    public static List<PdfName> getFilterNames(PdfDictionary dict) throws ParseException {
        // A single name gives a list of one. Array items that are not names are skipped, and no
        // Filter gives an empty list.
        List<PdfName> names = new ArrayList<>();
        PdfValue2 filter = dict.getResolved("Filter");
        if (filter instanceof PdfName) {
            names.add((PdfName) filter);
        } else if (filter instanceof PdfArray) {
            for (PdfObject item : (PdfArray) filter) {
                if (item instanceof PdfName) {
                    names.add((PdfName) item);
                }
            }
        }
        return names;
    }

    /**
     * Escapes bytes for a literal string: backslash, brackets, and with controlChars also CR, LF,
     * tab, backspace and form feed. The brackets themselves are not added.
     */
    public static byte[] escapeLiteralBytes(byte[] bytes, boolean controlChars) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 8);
        for (byte b : bytes) {
            // Brackets and backslash always get a backslash, so "a(b" becomes "a\(b".
            switch (b) {
                case '(':
                case ')':
                case '\\':
                    out.write('\\');
                    out.write(b);
                    break;
                case '\r':
                case '\n':
                case '\t':
                case '\b':
                case '\f':
                    if (controlChars) {
                        out.write('\\');
                        // The control byte's position in "\r\n\t\b\f" picks its letter, so a tab
                        // is written as backslash and "t".
                        out.write("rntbf".charAt("\r\n\t\b\f".indexOf(b)));
                    } else {
                        out.write(b);
                    }
                    break;
                default:
                    out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** Escapes text for a literal string in a content stream (Latin-1 bytes). */
    public static String escapeText(String text) {
        if (text == null) {
            return "";
        }
        // Characters outside Latin-1 are encoded as '?' by String.getBytes before escaping.
        return new String(escapeLiteralBytes(text.getBytes(StandardCharsets.ISO_8859_1), true),
                StandardCharsets.ISO_8859_1);
    }
}
