/*
 * Turns a mail Date header into a java.util.Date. It strips parenthesized comments and collapses
 * whitespace, then tries the strict RFC 1123 formatter and, only if that throws, a
 * case-insensitive, lenient fallback. When both fail, the error becomes a HeaderParseException.
 */
package welroren.secsignerext;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class RfcDateParser implements HeaderParser<Date> {

    private static final DateTimeFormatter RFC_1123_FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME;

    /**
     * Weekday and seconds are optional; the offset is either +HHMM digits or the literal GMT,
     * which parses as a zero offset.
     */
    private static final DateTimeFormatter FALLBACK_FORMATTER = new DateTimeFormatterBuilder()
            .parseCaseInsensitive().parseLenient()
            .optionalStart()
            .appendPattern("EEE, ")
            .optionalEnd()
            .appendPattern("d MMM yyyy HH:mm")
            .optionalStart()
            .appendPattern(":ss")
            .optionalEnd()
            .appendLiteral(' ')
            .appendOffset("+HHMM", "GMT")
            .toFormatter(Locale.ENGLISH);

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Matches optional leading whitespace plus a parenthesized group up to the first closing
     * parenthesis, e.g. a trailing " (UTC)".
     */
    private static final Pattern COMMENT = Pattern.compile("\\s*\\([^)]*\\)");

    @NotNull
    @Override
    public Date parse(@NotNull String dateHeader) throws HeaderParseException {
        Objects.requireNonNull(dateHeader, "DateHeaderParser.parse: dateHeader must not be null");
        if (StringUtil.isNullOrEmpty(dateHeader)) {
            throw new IllegalArgumentException("Cannot parse empty date header");
        }
        String cleanedHeader = COMMENT.matcher(dateHeader.trim()).replaceAll("");
        // Collapsing runs of spaces and tabs to one space lets the single-space literals in both
        // formatters match.
        cleanedHeader = WHITESPACE.matcher(cleanedHeader).replaceAll(" ").trim();
        ZonedDateTime zonedDt;
        try {
            zonedDt = ZonedDateTime.parse(cleanedHeader, RFC_1123_FORMATTER);
        } catch (DateTimeParseException e) {
            try {
                zonedDt = ZonedDateTime.parse(cleanedHeader, FALLBACK_FORMATTER);
            } catch (DateTimeParseException nestedEx) {
                throw new HeaderParseException("Mail date is not in RFC 1123 date format. Parsing with fallback formatter failed", nestedEx);
            }
        }
        // Only the instant is kept; the parsed offset is dropped.
        return Date.from(zonedDt.toInstant());
    }
}
