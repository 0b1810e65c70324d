/*
 * Decodes one character code at a time from the raw bytes of a PDF string, in either literal or
 * hexadecimal form. Each parse call starts at a byte offset and returns a GlyphInfo whose originX
 * holds the decoded code and whose originY holds the number of bytes consumed from that offset, so
 * the caller advances by originY. In the literal form, a code of -1 means nothing could be decoded
 * before the bytes ran out. Malformed input raises PdfFormException.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The two different types of PDF strings that are defined in the PDF specification:
 * "Literal" and "Hexadecimal" strings.
 */
public enum PdfStringSyntax {
    LITERAL_STRING {
        // Combines bytesPerSymbol consecutive tokens big-endian: each further code is shifted in
        // as a lower byte, and the lengths add up. Example: bytes 0x01 0x41 with bytesPerSymbol 2
        // give code 0x0141 with length 2. If the bytes run out before a later token, the result is
        // (-1, -1).
        @Override
        @NotNull public GlyphInfo parse(byte@NotNull[] bytes, int offset, int bytesPerSymbol) throws PdfFormException {
            GlyphInfo firstCode = parseToken(bytes, offset);
            GlyphInfo nextCode = firstCode;
            for(int i = 1; i < bytesPerSymbol; i++) {
                offset += nextCode.getOriginY();
                nextCode = parseToken(bytes, offset);
                if (nextCode.getOriginX() == -1) return new GlyphInfo(-1, -1);
                firstCode.setOriginX((firstCode.getOriginX() << 8) + nextCode.getOriginX());
                firstCode.setOriginY(firstCode.getOriginY() + nextCode.getOriginY());
            }

            return firstCode;
        }

        // Scans from offset until it can return one code. The returned length counts from offset,
        // so any skipped line continuations are included in it.
        private GlyphInfo parseToken(byte@NotNull[] src, int offset) throws PdfFormException {
            int i = offset;

            GlyphInfo code;
            while(i < src.length) {
                switch (Byte.toUnsignedInt(src[i])) {
                    case 0x5C -> { // Parse escaped symbols '\term'
                        code = parseEscape(src, i, offset);
                        if (!(code.getOriginX() == -1)) return code; // If is not NULL, otherwise we skip over it
                        // A backslash-newline yields -1 and is skipped, so scanning resumes right
                        // after it.
                        i = offset + code.getOriginY();
                        continue;
                    }
                    // A bare CR and a CR LF pair both become a single LF code, consuming one or
                    // two bytes.
                    case 0x0D -> {
                        if (i + 1 < src.length && src[i + 1] == 0x0A) {
                            //13 10 -> \n
                            return new GlyphInfo(0x0A, i - offset + 2); //2 length
                        }
                        //13 -> \n
                        return new GlyphInfo(0x0A, i - offset + 1); //1 length
                    }
                    case 0x0A -> {
                        //10 -> \n
                        return new GlyphInfo(0x0A, i - offset + 1); //1 length
                    }
                    default -> { //using default to represent the rest
                        code = new GlyphInfo(Byte.toUnsignedInt(src[i]), i - offset + 1);
                        return code; //1 length
                    }
                }
            }
            // Reached only when offset is at or past the end, or when the bytes end in a skipped
            // continuation.
            return new GlyphInfo(-1, -1);
        }

        // i points at the backslash, and the returned lengths are measured from offset and include
        // the backslash. Example: offset 0 and the bytes of '\t' give code 0x09 with length 2.
        private @NotNull GlyphInfo parseEscape(byte[] bytes, int i, int offset) throws PdfFormException {
            if (i + 1 >= bytes.length) throw new PdfFormException("Malformed literal string! Ends with single backslash!");
            else i++;
            byte indexedByte = bytes[i];
            //octal form
            if (indexedByte >= 0x30 && indexedByte <= 0x37) {
                GlyphInfo octal = parseOctalEscape(bytes, i);
                // parseOctalEscape counts from the first digit plus one for the backslash. Adding
                // i - 1 - offset covers any bytes skipped between offset and the backslash.
                octal.setOriginY(octal.getOriginY() + (i - 1 - offset));
                return octal;
            }

            switch (indexedByte) {
                // \b
                case 0x62 -> {
                    return new GlyphInfo(0x08, i - offset + 1);
                }
                // \t
                case 0x74 -> {
                    return new GlyphInfo(0x09, i - offset + 1);
                }
                // \n
                case 0x6E -> {
                    return new GlyphInfo(0x0A, i - offset + 1);
                }
                // \r
                case 0x72 -> {
                    return new GlyphInfo(0x0D, i - offset + 1);
                }
                // \f
                case 0x66 -> {
                    return new GlyphInfo(0x0c, i - offset + 1);
                }
                // \EOL
                case 0x0D -> {
                    if (i + 1 < bytes.length && bytes[i + 1] == 0x0A) {
                        //13 10 -> line continuation, skipped
                        return new GlyphInfo(-1, i - offset + 2); //2 length
                    }
                    //13 -> line continuation, skipped
                    return new GlyphInfo(-1, i - offset + 1); //1 length
                }
                case 0x0A -> {
                    //10 -> line continuation, skipped
                    return new GlyphInfo(-1, i - offset + 1); //1 length
                }
                default -> {
                    return new GlyphInfo(Byte.toUnsignedInt(indexedByte), i - offset + 1);
                }
            }
        }

        // Reads one to three octal digits beginning at start and stops at the first non-octal
        // byte. Example: '\101' gives code 65 with length 4, and '\7x' gives 7 with length 2.
        private GlyphInfo parseOctalEscape(byte[] bytes, int start) {
            int i = start;
            int k = 0;
            StringBuilder sb = new StringBuilder();
            char glyphCode;
            sb.append((char)bytes[i]);
            i++;
            while (k < 2 && i < bytes.length) {
                glyphCode = (char)bytes[i];
                if (!(glyphCode < 0x30 || glyphCode > 0x37)) sb.append(glyphCode);
                else break;
                i++;
                k++;
            }

            String str = sb.toString();
            int unpackedCode = Integer.parseInt(str, 8);
            return new GlyphInfo(unpackedCode, 1 + i - start);
        }
    },

    HEXADECIMAL_STRING {
        // Collects sizeOfEncoding hex digits, skipping whitespace and padding with '0' once the
        // bytes run out. The returned length counts every byte read, whitespace included. Example:
        // '00 41' with sizeOfEncoding 4 gives 0x41 with length 5, and a lone '4' with
        // sizeOfEncoding 2 reads as 40, giving 0x40 with length 1.
        @Override
        @NotNull public GlyphInfo parse(byte@NotNull[] bytes, int offset, int sizeOfEncoding) throws PdfFormException {
            int i = offset;
            String parsed;
            byte[] rawChars = new byte[sizeOfEncoding];
            int rawCharsIndex = 0;
            while(rawCharsIndex < sizeOfEncoding) {
                if (i < bytes.length) {
                    byte b = bytes[i++];
                    if (TokenType.isWhitespace(b)) continue;
                    rawChars[rawCharsIndex] = b;
                } else rawChars[rawCharsIndex] = 0x30;

                rawCharsIndex++;
            }

            try {
                // Invalid digits surface as NumberFormatException from parseInt and are rethrown
                // as PdfFormException.
                parsed = new String(rawChars, StandardCharsets.UTF_8);
                int code = Integer.parseInt(parsed, 16);
                return new GlyphInfo(code, i - offset);
            } catch (NumberFormatException e) {
                throw new PdfFormException("Hex string contains invalid chars!", e);
            }
        }
    };

    public abstract @NotNull GlyphInfo parse(byte@NotNull[] bytes, int offset, int sizeOfEncoding) throws PdfFormException;
}
