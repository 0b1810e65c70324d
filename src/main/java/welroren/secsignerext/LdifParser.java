package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class can parse LDAP data information format (LDIF).
 */
public class LdifParser {

    /**
     * @param a_ldif The LDIF formatted directory tree input stream.
     * @return The parsed LDAP entries.
     * @throws IOException         On I/O error reading the input stream.
     * @throws LdapFilterException If an entry does not start with a dn-spec.
     */
    public static RawLdapEntry[] parse(InputStream a_ldif) throws IOException, LdapFilterException {
        List<String> tLineList;
        // Folded lines are joined first, so every element below is one logical line.
        tLineList = readUnfoldedLines(a_ldif);
        /* Parse the entries one by one from the line list. */
        List<RawLdapEntry> tEntryList = new ArrayList<>();
        int tIdx = 0;
        while (true) {
            /* Skip empty lines. */
            tIdx += skipEmptyLines(tLineList, tIdx);
            if (tIdx >= tLineList.size()) {
                break;
            }
            /* Parse the distinguished name (there must be a dn-spec). */
            String tLine = tLineList.get(tIdx++);
            boolean tIsUrl;
            int tOffset;
            // The offset points at the space after the colon: 3 in "dn: ", 4 in "dn:: ". With
            // "dn:: " the DN is Base64 encoded.
            if (tLine.startsWith("dn: ")) {
                tIsUrl = false;
                tOffset = 3;
            } else if (tLine.startsWith("dn:: ")) {
                tIsUrl = true;
                tOffset = 4;
            } else {
                throw new LdapFilterException("dn-spec no dn: " + tLine);
            }
            /* Find start of DN, skipping intermediate spaces. */
            while (tOffset < tLine.length() && tLine.charAt(tOffset) == ' ') {
                tOffset++;
            }
            /* Decode the Base64 encoded DN if required. */
            String tDn = tLine.substring(tOffset);
            if (tIsUrl) {
                tDn = new String(Base64Util.decode(tDn), StandardCharsets.UTF_8);
            }
            /* Parse all the attributes for this entry. */
            List<LdapAttribute> tAttrList = new ArrayList<>();
            while (true) {
                // Attributes run until the next empty line or the end of the input.
                if (tIdx >= tLineList.size()) {
                    break;
                }
                tLine = tLineList.get(tIdx++);
                /* If an empty line was reached, then the entry is complete. */
                if (tLine.isEmpty()) {
                    break;
                }
                /* Split attributes description and attribute value. */
                int tS = tLine.indexOf(':') + 1;
                if (tS < tLine.length() && tLine.charAt(tS) == ':') {
                    tS++;
                }
                // The description runs up to and including the colons, e.g. "cn: Foo" gives "cn:" and value
                // "Foo". "photo:: AAEC" gives name "photo" and a binary value.
                String tAttrDesc = tLine.substring(0, tS);
                /* Find start of attribute value, skipping intermediate spaces. */
                while (tS < tLine.length() && tLine.charAt(tS) == ' ') {
                    tS++;
                }
                String tAttrValue = tLine.substring(tS);
                /* Parse the attribute description. */
                String tAttrName;
                byte[] tAttrBin = null;
                if (tAttrDesc.endsWith("::")) {
                    /* Decode the attribute name and binary value. */
                    tAttrName = tAttrDesc.substring(0, tAttrDesc.length() - 2);
                    tAttrBin = Base64Util.decode(tAttrValue);
                } else {
                    /* Parse the attribute name and printable value. */
                    tAttrName = tAttrDesc.substring(0, tAttrDesc.length() - 1);
                    // Surrounding double quotes are removed, e.g. "a b" in quotes becomes a b. A
                    // lone quote is kept, since the length must exceed 1.
                    if (tAttrValue.startsWith("\"") && tAttrValue.endsWith("\"") && tAttrValue.length() > 1) {
                        tAttrValue = tAttrValue.substring(1, tAttrValue.length() - 1);
                    }
                }
                // For a binary attribute the value still holds the Base64 text and tAttrBin the
                // decoded bytes; otherwise tAttrBin is null.
                tAttrList.add(new LdapAttribute(tAttrName, tAttrValue, tAttrBin));
            }
            /* Add the new entry. */
            tEntryList.add(new RawLdapEntry(tDn, tAttrList.toArray(new LdapAttribute[0])));
        }
        /* Return the LDIF entries. */
        return tEntryList.toArray(new RawLdapEntry[0]);
    }

    /**
     * Retrieves lines from the given input stream, where previous lines are "folded" by succeeding lines that start
     * with a space.
     *
     * @param a_in The input stream to read the lines from.
     * @return The line list.
     * @throws IOException On I/O error reading the input stream.
     */
    private static List<String> readUnfoldedLines(InputStream a_in) throws IOException {
        List<String> tReturn;
        tReturn = new ArrayList<>();
        // tLine carries the line already read ahead in the previous round; null means nothing is
        // pending.
        String tLine = null;
        while (true) {
            /* Retrieve the next line on first line of fragment.*/
            if (null == tLine) {
                tLine = HttpMessage.readLine(a_in);
                if (null == tLine) {
                    break;
                }
            }
            /* Handle following lines of fragment. */
            while (true) {
                String tNext = HttpMessage.readLine(a_in);
                // A continuation line starts with one space, which is dropped: "description: ab"
                // plus " cd" gives "description: abcd".
                if (null != tNext && tNext.startsWith(" ")) {
                    tLine += tNext.substring(1);
                } else {

                    tReturn.add(tLine);
                    // The line read ahead starts the next logical line. A null here makes the
                    // outer loop read again, which ends at end of stream.
                    tLine = tNext;
                    break;
                }
            }
        }
        return tReturn;
    }

    /**
     * @param a_lines   The ordered lines to skip the empty lines.
     * @param a_startAt The index to skip from.
     * @return The number of empty lines to skip.
     */
    private static int skipEmptyLines(List<String> a_lines, int a_startAt) {
        // Returns how many empty lines follow a_startAt, 0 if none, stopping at the list end.
        int tIdx = 0;
        while (a_startAt + tIdx < a_lines.size()) {
            if (!a_lines.get(a_startAt + tIdx).isEmpty()) {
                break;
            }
            tIdx++;
        }
        return tIdx;
    }

}
