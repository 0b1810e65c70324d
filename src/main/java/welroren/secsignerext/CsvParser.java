/*
 * Turns the bytes into one string first, so the separator can be taken from the header line before
 * any field is split. readRecords then walks the text once, character by character, and endRecord
 * closes each line. parse removes the first record as the header, trims its names and hands the
 * other rows, untrimmed, to CsvData.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an uploaded CSV file into CsvData: the first line is the header, the others are data rows.
 * Fields are separated by ';' or ',' (whichever occurs first outside quotes in the header line),
 * may be enclosed in double quotes, and a doubled quote inside a quoted field stands for one quote.
 * The file is read as UTF-8; a leading byte order mark is skipped and empty lines are ignored.
 */
public class CsvParser {

    private CsvParser() {
    }

    public static CsvData parse(byte[] data) throws IOException, ParseException {
        // Input holding only a byte order mark or blank lines gets past this check but fails at
        // the missing-header error below.
        if (data == null || data.length == 0) {
            throw new ParseException("CSV data is empty", 0);
        }
        final List<String[]> lines = new ArrayList<>();
        try (Reader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8)) {
            final StringBuilder text = new StringBuilder();
            final char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) > 0) {
                text.append(buf, 0, n);
            }
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                text.deleteCharAt(0);
            }
            final char separator = detectSeparator(text);
            readRecords(text, separator, lines);
        }
        if (lines.isEmpty()) {
            throw new ParseException("CSV data has no header line", 0);
        }
        // Only header names are trimmed; data values keep their surrounding spaces.
        final String[] headers = lines.remove(0);
        for (int i = 0; i < headers.length; i++) {
            headers[i] = headers[i].trim();
        }
        return new CsvData(headers, lines);
    }

    private static char detectSeparator(final CharSequence text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            // Every quote flips the state, so a doubled quote inside a quoted header name leaves
            // it quoted. With no separator before the first line break, the header has one column
            // and ';' is assumed.
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && (ch == ';' || ch == ',')) {
                return ch;
            } else if (!quoted && (ch == '\n' || ch == '\r')) {
                break;
            }
        }
        return ';';
    }

    private static void readRecords(final CharSequence text, final char separator, final List<String[]> lines) throws ParseException {
        final List<String> fields = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean fieldStarted = false;
        int quoteStart = -1;
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (quoted) {
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(ch);
                }
            } else if (ch == '"' && field.length() == 0) {
                quoted = true;
                fieldStarted = true;
                quoteStart = i;
            } else if (ch == separator) {
                fields.add(field.toString());
                field.setLength(0);
                fieldStarted = true;
            } else if (ch == '\r' || ch == '\n') {
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                endRecord(fields, field, fieldStarted, lines);
                fieldStarted = false;
            } else {
                field.append(ch);
                fieldStarted = true;
            }
        }
        if (quoted) {
            // The offset is that of the opening quote.
            throw new ParseException("CSV data has an unterminated quoted field", quoteStart);
        }
        // Flushes a last line that has no trailing break; after a trailing break the buffers are
        // empty and nothing is added.
        endRecord(fields, field, fieldStarted, lines);
    }

    private static void endRecord(final List<String> fields, final StringBuilder field, final boolean fieldStarted, final List<String[]> lines) {
        // fieldStarted keeps lines that hold only a separator or an empty quoted field: a; gives
        // [a, empty], and a line of two quotes gives one empty field, while an empty line is
        // dropped.
        if (fieldStarted || field.length() > 0 || !fields.isEmpty()) {
            fields.add(field.toString());
            lines.add(fields.toArray(new String[0]));
        }
        fields.clear();
        field.setLength(0);
    }
}
