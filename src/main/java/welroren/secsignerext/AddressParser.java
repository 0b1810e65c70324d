package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Parses phone numbers given by users. A number without an international prefix ("+" or "00")
 * is read as a German number.
 */
public final class AddressParser {

    private static final String DEFAULT_REGION = "DE";

    private AddressParser() {
    }

    /**
     * Parses a phone number.
     *
     * @return the parsed number, or null for an empty value.
     * @throws NumberFormatException if the value is no valid phone number.
     */
    public static PhoneNumberInfo parsePhoneNumber(String number) {
        if (!StringUtil.hasText(number)) {
            return null;
        }
        try {
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            final var parsed = util.parse(number.trim(), DEFAULT_REGION);
            if (!util.isValidNumber(parsed)) {
                throw new NumberFormatException("Invalid phone number: " + number);
            }
            return new PhoneNumberInfo(parsed);
        } catch (final NumberParseException e) {
            throw new NumberFormatException("Invalid phone number: " + number + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Parses the first of the given parameters that has a value.
     *
     * @return the parsed number, or null if none of the parameters has a value.
     * @throws NumberFormatException if the value is no valid phone number.
     */
    public static PhoneNumberInfo parsePhoneNumber(Map<String, Object> params, List<String> keys) {
        for (final String key : keys) {
            final String value = Objects.toString(params.get(key), null);
            if (StringUtil.hasText(value)) {
                return parsePhoneNumber(value);
            }
        }
        return null;
    }

    /**
     * Parses a phone number, giving null for an empty or invalid value.
     */
    public static PhoneNumberInfo parse(String number) {
        try {
            return parsePhoneNumber(number);
        } catch (final NumberFormatException e) {
            Logger.logWarning(e.getMessage());
            return null;
        }
    }

    /**
     * Parses a phone number given as its country calling code (e.g. "49", "+49" or "0049") and
     * the number after it, giving null for an invalid value.
     */
    public static PhoneNumberInfo parse(String countryCode, String number) {
        return parse("+" + countryCode.trim().replaceFirst("^(\\+|00)", "") + number.trim());
    }

    public static PhoneNumberInfo parseNumber(String number) {
        return parsePhoneNumber(number);
    }

    /**
     * Whether both values stand for the same phone number. Two empty values are the same; values
     * that cannot be parsed are compared as text.
     */
    public static boolean isSamePhoneNumber(String first, String second) {
        if (!StringUtil.hasText(first) || !StringUtil.hasText(second)) {
            return StringUtil.hasText(first) == StringUtil.hasText(second);
        }
        final PhoneNumberInfo a = parse(first);
        final PhoneNumberInfo b = parse(second);
        if (a == null || b == null) {
            return first.trim().equals(second.trim());
        }
        return a.getNumber().equals(b.getNumber());
    }
}
