package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for internal string operations.
 *
 */
public final class PdfStrings {

    /**
     * Escapes a string for use in a PDF literal string. With a remapping every character is written as
     * an octal escape.
     */
    public static CharSequence escape(final String input, ToUnicodeMap remap) {
        if (input == null) {
            return "";
        }
        int length = input.length();
        final StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; ++i) {
            final char ch = input.charAt(i);
            if (remap != null) {
                result.append('\\').append(Integer.toString(ch, 8));
            } else if (ch == '(') {
                result.append("\\050");
            } else if (ch == ')') {
                result.append("\\051");
            } else if (ch == '\\') {
                result.append("\\134");
            } else if (ch >= 32 && ch <= 126) {
                result.append(ch);
            } else if (PdfDocEncoding.isEncodable(ch)) {
                result.append('\\').append(String.format("%03o", (int) ch));//octal escape
            } else {
                //4-digit hex escape
                result.append("\\x").append(String.format("%04X", (int) ch));
            }
        }
        return result;
    }

    /**
     * This will return a hex string which a parser understands.<br>
     * In case of a remapping every single char is converted via the remapping.<br>
     * Otherwise the low byte of each UTF-16BE char is used.<br>
     * @param remap if remap != null convert via remapping
     * @return hex-string (like "00FF15")
     */
    public static String toHexString(final String oip, ToUnicodeMap remap) {
        if (oip == null) {
            return "";
        }
        if (remap != null) {
            final StringBuilder result = new StringBuilder();
            final int sl = oip.length();

            for (int i = 0; i < sl; i++) {
                final char ch = (char) remap.mapChar(oip.charAt(i));
                result.append(String.format("%02X", (int) ch));
            }
            return result.toString();
        }

        try {
            final byte[] ip = oip.getBytes(StandardCharsets.UTF_16BE);
            if (ip.length < 2) {
                return DeviceHashCodec.encodeHex(ip);
            }
            final int len = (ip.length / 2);
            final byte[] dest = new byte[len];
            int index = 1;
            for (int i = 0; i < dest.length; i++) {
                dest[i] = ip[index];
                index += 2;

            }
            return DeviceHashCodec.encodeHex(dest);
        } catch (final Exception e) {
            //strip the BOM from UTF-16 bytes
            final byte[] tmp = oip.getBytes(StandardCharsets.UTF_16);
            if (tmp.length < 2) {
                return DeviceHashCodec.encodeHex(tmp);
            }
            int offset = !(tmp[0] == (byte) 0xfe && tmp[1] == (byte) 0xff) ? 0 : 1;
            final byte[] dt = new byte[tmp.length - 2];
            System.arraycopy(tmp, 2, dt, 0, dt.length);

            final int len = dt.length / 2;
            final byte[] dp = new byte[len];
            int index = offset;
            for (int i = 0; i < dp.length; i++) {
                dp[i] = dt[index];
                index += 2;
            }
            return DeviceHashCodec.encodeHex(dp);
        }
    }

    static void addWrappedLines(String value, int width, float fontSize, String contentSuffix, List<TextLine> lines) {
        addWrappedLines(value, width, fontSize, contentSuffix, null, lines);
    }

    static void addWrappedLines(String value, int width, float fontSize, String contentSuffix, ToUnicodeMap map, List<TextLine> lines) {
        for (String text : wrapText(value, width, fontSize)) {
            final TextLine line = new TextLine();
            line.setText(text);
            line.setFontSize(fontSize);
            line.setSuffix(contentSuffix);
            line.setMapper(map);

            lines.add(line);
        }
    }

    /**
     * Wraps text to fit the given width, measured with the given font size.<br>
     * Lines are preferably broken at a space, '-' or '/'; a '-' or '/' stays at the end of its line.<br>
     * @param line line of text
     * @param width width
     * @param fontSize size of fontsize, 1 is normal
     * @return the list of text lines; empty for null or empty text, the whole text for a width below 1,
     * and the single characters if the text cannot be wrapped otherwise.
     */
    @NotNull
    public static List<String> wrapText(String line, int width, float fontSize) {

        if (StringHelper.isNullOrEmpty(line)) {
            return Collections.emptyList();
        }
        if (width < 1) {
            return ListHelper.asList(new String[]{line});
        }
        final List<String> resultList = new ArrayList<>();

        String text = line;

        while (measureWidth(text, fontSize) > width) {
            String subText = text;
            int ci = 0, restoreChar = 0;
            boolean chopped = false;

            while (measureWidth(subText, fontSize) > width) {
                if (subText.length() == 1) {
                    return ListHelper.asList(line.split(""));
                }
                if (chopped) {
                    ci = -1;
                } else {
                    int ciPath = subText.lastIndexOf('/');
                    int ciMinus = subText.lastIndexOf('-');
                    int ciSpace = subText.lastIndexOf(' ');
                    ci = ArrayUtils.max(ciSpace, ciMinus, ciPath);

                    if (ci > ciSpace) {
                        restoreChar = ciMinus > ciPath ? '-' : '/';
                    } else {
                        restoreChar = 0;
                    }
                }
                if (ci < 0) {
                    ci = subText.length() - 1;
                    chopped = true;
                }

                subText = subText.substring(0, ci);
            }
            if (restoreChar > 0) {
                subText += (char)restoreChar;//add the replaced "-" or "/"
            }
            resultList.add(subText);

            if (chopped) {
                text = text.substring(subText.length());
            } else {
                text = text.substring(ci + 1);//chop away
            }

        }

        //the last part of the string which does not exceed the width
        resultList.add(text);
        return resultList;
    }

    /**
     * Calculates the width of the string from the standard character width table.<br>
     * @param fontSize size of fontsize, 1 is normal
     * @param line line of text
     * @return width of string (according to Unicode char value) based on fontSize.
     * @see #measureWidthFor(String, float, boolean)
     */
    public static float measureWidth(String line, float fontSize) {
        if (line == null) {
            return 0;
        }
        final int len = line.length();
        if (len == 0) {
            return 0;
        }
        float width = 0;
        char ch5 = (char) (CharWidths.STANDARD_WIDTHS.length - 1);
        for (int i = 0; i < len; i++) {
            final char ch = line.charAt(i);
            //~ Math.min(ch, ch5)
            width += CharWidths.STANDARD_WIDTHS[ch < ch5 ? ch : ch5] * fontSize;
        }
        return width;
    }

    /**
     * Calculates the width of the string, using the alternative character width table if efont is set,
     * otherwise the standard one.<br>
     * @param fontSize size of fontsize, 1 is normal
     * @param line line of text
     * @param efont whether to use the alternative width table
     * @return width of string (according to Unicode char value) based on fontSize.
     * @see #measureWidth(String, float)
     */
    public static float measureWidthFor(String line, float fontSize, boolean efont) {
        if (line == null) {
            return 0;
        }
        final int len = line.length();
        if (len == 0) {
            return 0;
        }
        float width = 0;
        if (efont) {
            char ch5 = (char) (CharWidths.ALT_WIDTHS.length - 1);
            for (int i = 0; i < len; i++) {
                final char ch = line.charAt(i);
                width += CharWidths.ALT_WIDTHS[ch < ch5 ? ch : ch5] * fontSize;
            }
        } else {
            char ch5 = (char) (CharWidths.STANDARD_WIDTHS.length - 1);
            for (int i = 0; i < len; i++) {

                final char ch = line.charAt(i);
                width += CharWidths.STANDARD_WIDTHS[ch < ch5 ? ch : ch5] * fontSize;
            }
        }
        return width;
    }

    /**
     * Delegates the width measurement to the font factory.
     * @param fontSize size of fontsize, 1 is normal
     * @param fontName name of Font
     * @param efont font flag passed on
     * @return width as measured by the font factory
     * @see #measureWidthFor(String, float, boolean)
     */
    public static float measureWidthOf(float fontSize, String fontName, boolean efont) {
        return FontFactory.measureWidth(fontSize, fontName, efont);
    }

    /**
     * Shrinks the font size in steps of 0.33 until the text fits into one line or the size reaches 0.5.<br>
     * Returns 0.5 if the text does not fit even at that size.<br>
     * @param line line of text
     * @param width width
     * @param ofontsize starting font size
     * @return fit font size
     * @see #wrapText(String, int, float)
     */
    public static float fitFontSize(String line, int width, float ofontsize) {

        float fitsfontsize = ofontsize;

        if (measureWidth(line, 0.5f) > width) {
            return 0.5f;
        }
        List<String> list = wrapText(line, width, fitsfontsize);

        while (list.size() > 1 && fitsfontsize > 0.5f) {
            fitsfontsize -= 0.33;

            list = wrapText(line, width, fitsfontsize);
        }
        return fitsfontsize;
    }
}
