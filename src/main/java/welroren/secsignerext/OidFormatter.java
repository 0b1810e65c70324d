/*
 * Turns object identifiers into display labels. A static table, filled once when the class loads,
 * maps the dotted form of known certificate name attributes, hash, signature and key algorithms
 * and named curves to a short name. format looks the trimmed identifier up in that table and puts
 * the name in front of the identifier when it finds one.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of object identifiers for display, e.g. "2.5.4.3" as "CN (2.5.4.3)". Covers the
 * certificate name attributes and the hash and signature algorithms the server uses.
 */
public final class OidFormatter {

    /**
     * Keys are dotted identifiers without surrounding blanks. The map is only written in the
     * static block, so later lookups only read it.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        String[][] names = {
            {"2.5.4.3", "CN"}, {"2.5.4.4", "SN"}, {"2.5.4.5", "serialNumber"}, {"2.5.4.6", "C"},
            {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}, {"2.5.4.9", "street"}, {"2.5.4.10", "O"},
            {"2.5.4.11", "OU"}, {"2.5.4.12", "T"}, {"2.5.4.17", "postalCode"}, {"2.5.4.42", "GN"},
            {"2.5.4.43", "initials"}, {"2.5.4.44", "generationQualifier"}, {"2.5.4.46", "dnQualifier"},
            {"2.5.4.65", "pseudonym"}, {"2.5.4.97", "organizationIdentifier"},
            {"1.2.840.113549.1.9.1", "emailAddress"}, {"0.9.2342.19200300.100.1.25", "DC"},
            {"0.9.2342.19200300.100.1.1", "UID"},
            {"1.3.14.3.2.26", "SHA-1"}, {"2.16.840.1.101.3.4.2.4", "SHA-224"},
            {"2.16.840.1.101.3.4.2.1", "SHA-256"}, {"2.16.840.1.101.3.4.2.2", "SHA-384"},
            {"2.16.840.1.101.3.4.2.3", "SHA-512"}, {"2.16.840.1.101.3.4.2.8", "SHA3-256"},
            {"2.16.840.1.101.3.4.2.9", "SHA3-384"}, {"2.16.840.1.101.3.4.2.10", "SHA3-512"},
            {"1.3.36.3.2.1", "RIPEMD-160"},
            {"1.2.840.113549.1.1.1", "RSA"}, {"1.2.840.113549.1.1.5", "SHA1withRSA"},
            {"1.2.840.113549.1.1.11", "SHA256withRSA"}, {"1.2.840.113549.1.1.12", "SHA384withRSA"},
            {"1.2.840.113549.1.1.13", "SHA512withRSA"}, {"1.2.840.113549.1.1.10", "RSASSA-PSS"},
            {"1.2.840.10045.2.1", "EC"}, {"1.2.840.10045.4.1", "SHA1withECDSA"},
            {"1.2.840.10045.4.3.2", "SHA256withECDSA"}, {"1.2.840.10045.4.3.3", "SHA384withECDSA"},
            {"1.2.840.10045.4.3.4", "SHA512withECDSA"}, {"1.2.840.10040.4.1", "DSA"},
            {"1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1"}, {"1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1"},
            {"1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1"}, {"1.2.840.10045.3.1.7", "secp256r1"},
            {"1.3.132.0.34", "secp384r1"}, {"1.3.132.0.35", "secp521r1"},
        };
        // Each pair is the identifier, then the name. A later pair with the same identifier would
        // replace an earlier one.
        for (String[] name : names) {
            NAMES.put(name[0], name[1]);
        }
    }

    /**
     * For static use only; no instances are made.
     */
    private OidFormatter() {
    }

    /**
     * The name and the identifier, e.g. "SHA-256 (2.16.840.1.101.3.4.2.1)"; an unknown identifier
     * as it is, null as "".
     */
    public static String format(String oid) {
        if (oid == null) {
            return "";
        }
        String trimmed = oid.trim();
        String name = NAMES.get(trimmed);
        return name == null ? trimmed : name + " (" + trimmed + ")";
    }
}
