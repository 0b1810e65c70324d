package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Authentication of SecSign IDs; so far their mobile devices, the random PINs, passwords, tokens
 * and user names the server hands out, and the check of email addresses.
 */
public class AuthService {

    private static final SecureRandom random = RequestContext.getSecureRandom();

    private static final String DIGITS = "0123456789";

    private static final String LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";

    private static final String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * The special characters a PIN may contain when its policy names none.
     */
    private static final String DEFAULT_SPECIAL_CHARS = "!%&/=()?#+-$_<>*@";

    private static final String ALPHANUMERIC = DIGITS + LOWER_CASE + UPPER_CASE;

    private static final int DEFAULT_PIN_LENGTH = 8;

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");

    private final RequestContext requestContext;

    public AuthService(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    private BaseDao<MobileDevice> mobileDevices() {
        return new BaseDao<MobileDevice>(requestContext, DaoConfig.getInstance()) {
            @Override
            protected MobileDevice newEntity() {
                return new MobileDevice();
            }
        };
    }

    /**
     * The mobile devices registered for the SecSign ID, only those of the device type if one is
     * given.
     */
    public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceType, Connection connection) throws SQLException {
        MobileDevice filter = new MobileDevice();
        filter.setSecSignIdId(secSignId.getId());
        filter.setDeviceType(deviceType);
        return mobileDevices().findMatching(filter, connection).toArray(new MobileDevice[0]);
    }

    /**
     * Whether the SecSign ID has an active, not blocked mobile device to confirm actions with.
     */
    public boolean hasMobileDevices(SecSignID secSignId, Connection connection) throws DatabaseException, EmailPatternException {
        try {
            for (MobileDevice device : getMobileDevices(secSignId, null, connection)) {
                if (Boolean.TRUE.equals(device.getActive()) && !Boolean.TRUE.equals(device.getBlocked())) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new DatabaseException("Cannot read the mobile devices of " + secSignId.getUserName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * A random PIN of the given number of digits.
     */
    public static String generatePin(int length) {
        return randomString(DIGITS, length);
    }

    /**
     * A random PIN that meets the policy: its minimum length and its minimum numbers of digits,
     * lower-case, upper-case and special characters, drawn only from the allowed classes and never
     * containing a forbidden character.
     */
    public static String generatePin(PinTanAdmin policy) {
        String forbidden = policy.getForbiddenChars() == null ? "" : policy.getForbiddenChars();
        boolean numeric = Boolean.TRUE.equals(policy.getNumericPIN());
        String specials = isEmpty(policy.getAllowedCharacters()) ? DEFAULT_SPECIAL_CHARS : policy.getAllowedCharacters();
        String digits = allowed(DIGITS, true, forbidden);
        String lower = allowed(LOWER_CASE, !numeric && !Boolean.FALSE.equals(policy.getAllowLowerCase()), forbidden);
        String upper = allowed(UPPER_CASE, !numeric && !Boolean.FALSE.equals(policy.getAllowUpperCase()), forbidden);
        String special = allowed(specials, !numeric && !Boolean.FALSE.equals(policy.getAllowSpecialChars()), forbidden);
        if (!numeric && Boolean.FALSE.equals(policy.getAllowDigits())) {
            digits = "";
        }

        List<Character> chars = new ArrayList<>();
        addRandom(chars, digits, count(policy.getMinNumDigits()));
        addRandom(chars, lower, count(policy.getMinNumLowerCase()));
        addRandom(chars, upper, count(policy.getMinNumUpperCase()));
        addRandom(chars, special, count(policy.getMinNumCharacters()));
        String all = digits + lower + upper + special;
        if (all.isEmpty()) {
            throw new IllegalArgumentException("The PIN policy allows no characters");
        }
        int length = Math.max(policy.getMinPinLength() == null ? DEFAULT_PIN_LENGTH : policy.getMinPinLength(), chars.size());
        addRandom(chars, all, length - chars.size());
        Collections.shuffle(chars, random);

        StringBuilder pin = new StringBuilder(length);
        chars.forEach(pin::append);
        return pin.toString();
    }

    /**
     * A random string of the given length from the alphabet, by default letters and digits.
     */
    public static String generateRandomString(String alphabet, int length) {
        return randomString(isEmpty(alphabet) ? ALPHANUMERIC : alphabet, length);
    }

    /**
     * A random token, for example of a session, of the given length.
     */
    public static String randomToken(String alphabet, int length) {
        return generateRandomString(alphabet, length);
    }

    /**
     * A random user name of the given length, in lower case, behind the prefix if one is given.
     */
    public static String buildUserName(String prefix, int length) {
        return (prefix == null ? "" : prefix) + randomString(LOWER_CASE + DIGITS, length);
    }

    /**
     * The first length hex digits of the SHA-256 digest over the sorted keys.
     */
    public static String digest(Set<String> keys, int length) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String key : new TreeSet<>(keys)) {
                sha.update(key.getBytes(StandardCharsets.UTF_8));
                sha.update((byte) '\n');
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.substring(0, Math.min(length, hex.length()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the address is a syntactically valid email address (local part @ domain). When
     * requireTopLevelDomain is set the domain must have at least two labels; with checkMx its
     * domain must also have an MX (or, as the mail standard allows, an A) record in the DNS.
     */
    public static boolean isValidEmailAddress(String address, boolean checkMx, boolean requireTopLevelDomain) {
        if (address == null || address.length() > 254 || !EMAIL_ADDRESS.matcher(address).matches()) {
            return false;
        }
        String domain = address.substring(address.lastIndexOf('@') + 1);
        if (requireTopLevelDomain && domain.indexOf('.') < 0) {
            return false;
        }
        return !checkMx || hasMailServer(domain);
    }

    private static boolean hasMailServer(String domain) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            InitialDirContext dns = new InitialDirContext(env);
            try {
                for (String type : new String[] { "MX", "A" }) {
                    Attribute records = dns.getAttributes(domain, new String[] { type }).get(type);
                    if (records != null && records.size() > 0) {
                        return true;
                    }
                }
                return false;
            } finally {
                dns.close();
            }
        } catch (NamingException e) {
            Logger.logWarning("DNS lookup of the mail server of " + domain + " failed: " + e.getMessage());
            return false;
        }
    }

    private static String randomString(String alphabet, int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return result.toString();
    }

    private static void addRandom(List<Character> chars, String alphabet, int count) {
        if (count > 0 && alphabet.isEmpty()) {
            throw new IllegalArgumentException("The PIN policy requires characters it does not allow");
        }
        for (int i = 0; i < count; i++) {
            chars.add(alphabet.charAt(random.nextInt(alphabet.length())));
        }
    }

    private static String allowed(String alphabet, boolean enabled, String forbidden) {
        if (!enabled) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (char c : alphabet.toCharArray()) {
            if (forbidden.indexOf(c) < 0) {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static int count(Integer value) {
        return value == null ? 0 : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
