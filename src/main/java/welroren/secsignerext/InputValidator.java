package welroren.secsignerext;

import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities that should be used on all inputs/params processed for all incoming HTTP requests.
 *
 */
public class InputValidator {

    private static Pattern traversalPattern = Pattern.compile("\\.\\.[/\\\\]");

    /**
     * Validate that the input string doesn't contain any unwanted characters.
     * This method is intended for use with HTTP request input (GET/POST parameter values).
     * A valid String will only be returned if no unwanted characters are present.
     *
     * @throws  InvalidInputException  Thrown if string input data contains at least one
     * of the excluded characters.
     */
    public static String validateSafeString(@Nullable String data) throws InvalidInputException {

        int max;
        // null & empty values are ok
        if (data == null || data.isEmpty()) {
            return data;
        }
        max = data.length();
        for (int i = 0; i < max; i++) {
            switch (data.charAt(i)) {
                case '<': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '>': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '\'': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '"': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '`': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '{': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
                case '}': throw new InvalidInputException("String data contains illegal character: " + Character.getName(data.charAt(i)));
            }
        }
        return data;
    }

    /**
     * Validate that the values of the given parameters are safe to process.
     *
     * @param params  The parameters to validate.
     * @param validateNames  Names of parameters to be checked. If not present,
     *      they will be ignored.
     * @throws InvalidInputException
     */
    public static void validateParams(@NotNull Map<String,Object> params, @NotNull String... validateNames) throws InvalidInputException {
        for (String validateName : validateNames) {
            validateSafeString(java.util.Objects.toString(params.get(validateName), null));
        }
    }

    /**
     * Validate that all parameters are safe to process.
     *
     * @param params Parameters to validate
     */
    public static void validateAllValues(@NotNull Map<String, Object> params) throws InvalidInputException {
        for (Object paramValue : params.values()) {
            validateSafeString(java.util.Objects.toString(paramValue, null));
        }
    }

    /**
     * Validate that the input string doesn't contain any unwanted javascript patterns.
     *
     * @throws  InvalidInputException  Thrown if string input data contains javascript fragments
     */
    public static void validateNoJavascript(@Nullable String data) throws InvalidInputException {

        // null & empty values are ok
        if (data == null || data.isEmpty()) {
            return;
        }

        String lower = data.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("javascript:") || lower.contains("<script") || Pattern.compile("on(error|click)\\s*=").matcher(lower).find()) {
            throw new InvalidInputException("String data contains illegal javascript fragment.");
        }
    }

    /**
     * Validate that the input string is a valid filename.
     *
     * @throws  InvalidInputException  Thrown if string input data contains illegal
     * characters (e.g. "/", "\", ":")
     */
    public static String validateFilename(@Nullable String data) throws InvalidInputException {

        int max;
        // null & empty values are ok
        if (data == null || data.isEmpty()) {
            return data;
        }
        max = data.length();
        for (int i = 0; i < max; i++) {
            switch (data.charAt(i)) {
                case ':': throw new InvalidInputException("Filename contains illegal character: " + Character.getName(data.charAt(i)));
                case '/': throw new InvalidInputException("Filename contains illegal character: " + Character.getName(data.charAt(i)));
                case '\\': throw new InvalidInputException("Filename contains illegal character: " + Character.getName(data.charAt(i)));
            }
        }
        return data;
    }

}
