/*
 * Decodes PDF stream data through the filters named by a stream's Filter entry. decodeStream
 * accepts one filter name or an array of names and passes the data through applyFilter once per
 * name, so each filter's output feeds the next. applyFilter picks a private decoder by name.
 * Before filtering, decodeStream writes the given width and height into each decode parameter
 * dictionary, which changes the caller's objects. The CCITT and LZW decoders then read Width and
 * Height entries from those dictionaries. The Flate decoder falls back to GZIP and then to one
 * retry without the last byte, and applies a predictor when the decode parameters name one.
 */
package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Decoder filters for PDF streams.
 * 
 * <p/>
 * Supported filters:<br>
 * <ul>
 * <li>ASCIIHexDecode</li>
 * <li>ASCII85Decode</li>
 * <li>FlateDecode</li>
 * <li>RunLengthDecode</li>
 * <li>CCITTFaxDecode</li>
 * <li>LZWDecode</li>
 * </ul>
 */
public final class StreamFilters {

    /**
     * Applies a single filter or an array of filters to the data. The width and height are put into the
     * decode parameters of each filter.
     * 
     * @param data
     *            data to filter
     * @param filter
     *            either a filter name or an array of filter names
     * @param decodeParms
     *            the decode parameters: a dictionary for a single filter, an array of dictionaries (the same
     *            size as the filter array) for a filter array.
     * @param w
     *            width
     * @param h
     *            height
     * @return the unfiltered data
     * @see #applyFilter(byte[],String,PdfDictionary)
     */
    public static byte[] decodeStream(byte[] data, PdfObject filter, PdfObject decodeParms,
              int w, int h) throws PdfParseException, ParseException {
        // With no filter the stream is unfiltered, so the same array is returned unchanged.
        if (filter == null) {
            return data;
        }
        byte[] actualData;
        
        if (filter instanceof PdfName) {
            // For a single filter, decodeParms is cast to a dictionary, so it must be a dictionary
            // or null.
            PdfDictionary dict = (PdfDictionary)decodeParms;
            if (dict != null) {
                // These entries stay in the caller's dictionary after the call returns.
                dict.putEntry(PdfName.WIDTH, PdfInteger.valueOf(w));
                dict.putEntry(PdfName.HEIGHT, PdfInteger.valueOf(h));
            }
            actualData = applyFilter(data, ((PdfName) filter).getName(), dict);
        } else  if (filter instanceof PdfArray) {
            actualData = data;
            List filterArray = ((PdfArray)filter).toStringList();
            for (int i = 0; i < filterArray.size(); i++){
                String str = (String)filterArray.get(i);
                // Parameters are matched by index. When decodeParms is not an array, or its entry
                // is not a dictionary, the filter runs with null parameters.
                Object entry = decodeParms instanceof PdfArray ? ((PdfArray)decodeParms).get(i) : null;
                PdfDictionary tempDict = entry instanceof PdfDictionary ? (PdfDictionary)entry : null;
                if (tempDict != null) {
                    tempDict.putEntry(PdfName.WIDTH, PdfInteger.valueOf(w));
                    tempDict.putEntry(PdfName.HEIGHT, PdfInteger.valueOf(h));
                }
                actualData = applyFilter(actualData, str, tempDict);
            }
        } else {
            // Any other filter object is ignored, and the data is returned as is.
            actualData = data;
        }
        return actualData;
    }

    /**
     * Applies the named filter. The full names, their short forms and the short forms with a leading slash
     * are accepted; any other filter is not supported.
     * 
     * @param data
     *            data to filter.
     * @param name
     *            name of filter
     * @param decodeParms
     *            named parameters as dictionary with values.
     * @return decoded data
     * @throws ParseException
     *             if the filter is not supported or the data cannot be decoded
     */
    public static byte[] applyFilter(byte[] data, String name, PdfDictionary decodeParms)
            throws ParseException, PdfParseException {
        // Each group maps three spellings to one decoder. A slash is accepted only on the short
        // forms, so "/FlateDecode" reaches the default case. A null name makes the String switch
        // throw NullPointerException.
        switch (name) {
            case "ASCIIHexDecode":
            case "AHx":
            case "/AHx":
                data = decodeAsciiHex(data);
                break;
            case "ASCII85Decode":
            case "A85":
            case "/A85":
                data = decodeAscii85(data);
                break;
            case "FlateDecode":
            case "Fl":
            case "/Fl":
                data = decodeFlate(data, decodeParms);
                break;
            case "RunLengthDecode":
            case "RL":
            case "/RL":
                data = decodeRunLength(data);
                break;
            case "CCITTFaxDecode":
            case "CCF":
            case "/CCF":
                data = decodeCcitt(data, decodeParms);
                break;
            case "LZWDecode":
            case "LZW":
            case "/LZW":
                data = decodeLzw(data, decodeParms);
                break;
            default:
                throw new ParseException("Filter " + name + " is not supported", -1);
        }
        return data;
    }

    /**
     * Run-length decode filter
     * 
     * @param input
     *            run-length encoded data, may be null
     */
    private static byte[] decodeRunLength(byte[] input) {
        // Null input gives null, not an empty array.
        if (input == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);

        int i = 0;
        int length = input.length;
        while (i < length) {
            // The length byte is read signed and mapped to 0..255, so 0xFE becomes 254.
            int dupCount = input[i];
            if (dupCount < 0) {
                dupCount = 256 + dupCount;
            }
            // End of data?
            if (dupCount == 128) {
                // 128 marks the end of data, and any bytes after it are ignored.
                break;
            }
            // Values 129..255 repeat the next byte 128 down to 2 times; for example, 254 gives 257
            // - 254 = 3 copies.
            if (dupCount > 128) {
                // Duplicate the following byte (257 - length) times
                dupCount = 257 - dupCount;
                // i moves onto the repeated byte, and the i++ at the bottom steps past it to the
                // next length byte.
                byte dupByte = input[++i];
                for (int j = 0; j < dupCount; j++) {
                    output.write(dupByte);
                }
            } else {
                // Copy (length + 1) bytes literally
                for (int j = 0; j < dupCount + 1; j++) {
                    output.write(input[i + 1 + j]);
                }
                // i now points at the last literal byte, and the i++ below moves to the next
                // length byte.
                i += dupCount + 1;
            }
            i++;
        }
        try {
            output.close();
        } catch (IOException e) {
            // closing a byte array stream has no effect
        }
        return output.toByteArray();
    }

    /**
     * Decode Lzw.
     * 
     * @param data
     *            data
     * @param decodeParms
     *            may be null
     * @return filtered data
     */
    private static byte[] decodeLzw(byte[] data, PdfDictionary decodeParms) {
        // Without decode parameters the data takes the raw path, which uses no predictor.
        if (decodeParms == null) {
            return decodeLzwRaw(data);//no Predictor
        }

        // Predictor defaults to 1 and Width and Height default to 0 when an entry is missing or is
        // not an integer.
        int predictor = 1;
        PdfValue2 pred = decodeParms.getObject("Predictor");
        if (pred instanceof PdfInteger) {
            predictor = ((AbstractPdfNumber)pred).intValue();
        }
        int width = 0;
        PdfValue2 wid = decodeParms.getObject("Width");
        if (wid instanceof PdfInteger) {
            width = ((AbstractPdfNumber)wid).intValue();
        }
        int height = 0;
        PdfValue2 hei = decodeParms.getObject("Height");
        if (hei instanceof PdfInteger) {
            height = ((AbstractPdfNumber)hei).intValue();
        }

        // With decode parameters the data goes straight to applyPredictor with eight bits per
        // component.
        return applyPredictor(data, predictor, width, height);
    }

    private static byte[] decodeLzwRaw(byte[] data) {
        byte[] bb = new byte[2];
        // The first two bytes are copied for the check, so the data needs at least two bytes or
        // arraycopy throws.
        System.arraycopy(data, 0, bb, 0, 2);
        if (0 == bb[0] && 1 == bb[1]) {
            // This only logs; decoding goes on with the same data.
            Logger.logError("LZW flavour (00 01 ...) is not supported");
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The filter writes into bos as it decodes.
            new PredictorFilter(0, 0, 0, 0).decode(data, bos);
        } catch (IOException e) {
            // whatever was decoded so far is returned
        }
        return bos.toByteArray();
    }

    private static byte[] applyPredictor(byte[] data, int predictor, int width, int height) {
        int bitsPerComponent = 8;
        // Width times eight bits gives width bytes per row; width 100 and height 10 give 800
        // columns, (800 + 7) >> 3 = 100 bytes per row, and 1000 bytes in all. multiplyExact throws
        // ArithmeticException on int overflow.
        byte[] output = new byte[bufferSize(height, Math.multiplyExact(width, bitsPerComponent))];
        new PredictorFilter(width, height, predictor, bitsPerComponent).decode(data, output);
        return output;
    }

    /**
     * Computes the size of a one-bit-per-pixel buffer with the given number of rows and columns.
     */
    private static int bufferSize(int rows, int columns) {
        // Negative sizes are rejected, while a zero size gives an empty buffer.
        if (rows < 0 || columns < 0) {
            throw new IllegalArgumentException("Invalid image size: " + columns + " x " + rows);
        }
        // Columns are rounded up to whole bytes in long arithmetic, so adding 7 cannot overflow;
        // 1728 columns give 216 bytes per row and 10 columns give 2. An int overflow in the
        // product throws ArithmeticException.
        return Math.multiplyExact(rows, (int)(((long)columns + 7) >> 3));
    }

    /**
     * AsciiHex decode filter
     * 
     * @param data
     *            Hex-encoded data
     * @throws ParseException
     */
    private static byte[] decodeAsciiHex(byte[] data) throws ParseException {
        StringBuilder ascii = new StringBuilder();
        try {
            // The reader uses the platform default charset, and readLine drops the line
            // terminators, so the hex digits of all lines are joined.
            BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
            String line;
            while ((line = r.readLine()) != null) {
                ascii.append(line);
            }
            r.close();
        } catch (Exception e) {
            throw new ParseException("error reading stream data in asci-mode:" + e.getMessage(), -2);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length);
        char[] c = new char[2];
        int counter = 0;
        for (int i = 0, stop = ascii.length(); i < stop; i++) {
            char b = ascii.charAt(i);
            // Characters that are not hex digits, such as white space, are skipped without error.
            if ((b >= '0' & b <= '9') | (b >= 'a' & b <= 'f') | (b >= 'A' & b <= 'F')) {
                c[counter++] = b;
                if (counter == 2) {
                    bo.write(Integer.parseInt(new String(c), 16));
                    counter = 0;
                }
            }
            // '>' ends the data, and anything after it is ignored.
            if (b == '>') {
                break;
            }
        }

        // An odd final digit is padded with 0, so "A>" gives the byte 0xA0.
        if (counter == 1) {
            c[1] = '0';
            bo.write(Integer.parseInt(new String(c), 16));
        }
        try {
            bo.close();
        } catch (IOException e) {
            // closing a byte array stream has no effect
        }
        return bo.toByteArray();
    }

    /**
     * ASCII85 decode filter.
     * 
     * @param data
     *            byte encoded data
     * @throws ParseException
     */
    private static byte[] decodeAscii85(byte[] data) throws ParseException {
        ByteArrayInputStream source = new ByteArrayInputStream(data);
        ByteArrayOutputStream destination = new ByteArrayOutputStream();

        Ascii85Group group;
        // Groups are read until one reports itself as last, which is either the "~>" marker or a
        // short final group.
        do {
            group = readAscii85Group(source);
            try {
                destination.write(group.data());
            } catch (Exception e) {
                throw new ParseException("IOException in decodeASCII85Decode on BAOS: " + e.getMessage(),
                        0);
            }
        } while (!group.isLast());
        return destination.toByteArray();
    }

    private static Ascii85Group readAscii85Group(InputStream input) throws ParseException {
        // A 'z' is accepted only as the first character of a group and stands for four zero bytes.
        int tilde = readAscii85Char(input);
        if (tilde == 'z') {
            return new Ascii85Group(new byte[] {0x0, 0x0, 0x0, 0x0}, false);
        }
        int chunk0 = tilde;
        int chunk1 = readAscii85Char(input);
        if (chunk1 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 1.", 0);
        }
        // "~>" at the start of a group ends the data without adding bytes.
        if (tilde == '~') {
            if (chunk1 != '>') {
                throw new ParseException("ASCII85 group contains ~ at pos 0 but '" + (char)chunk1 + "' at pos 2.",
                        0);
            }
            return new Ascii85Group(new byte[0], true);
        }
        // Each character becomes a base-85 digit from 0 to 84 by subtracting '!'.
        chunk0 -= '!';
        if (chunk1 == '~') {
            throw new ParseException("ASCII85 group contains ~ at pos 1.", 0);
        }
        chunk1 -= '!';
        int chunk2 = readAscii85Char(input);
        if (chunk2 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 2.", 0);
        }
        int chunk3 = readAscii85Char(input);
        if (chunk3 == 'z') {
            throw new ParseException("ASCII85 group contains z at pos 3.", 0);
        }
        // 84 is the highest digit ('u' - '!') and pads the missing characters of a short final
        // group.
        int chunk4 = 84;

        final int numOfChar;
        // Two characters before "~>" give one output byte.
        if (chunk2 == '~') {
            if (chunk3 != '>') {
                throw new ParseException("ASCII85 group contains ~ at pos 3 but '" + (char)chunk3
                        + "' at pos 4.", 0);
            }
            numOfChar = 1;
            chunk2 = chunk3 = chunk4;
        } else {
            chunk2 -= '!';
            chunk4 = readAscii85Char(input);
            if (chunk4 == 'z') {
                throw new ParseException("ASCII85 group contains z at pos 4.", 0);
            }
            if (chunk3 == '~') {
                if (chunk4 != '>') {
                    throw new ParseException("ASCII85 group contains ~ at pos 4 but '~' at pos 5.",
                            0);
                }
                // Three characters before "~>" give two output bytes.
                chunk3 = chunk4 = 84;
                numOfChar = 2;
            } else {
                chunk3 -= '!';
                // Here the fifth character is '~', so one more is read and must be '>'; four
                // characters give three bytes.
                if (chunk4 == '~') {
                    chunk4 = readAscii85Char(input);
                    if (chunk4 != '>') {
                        throw new ParseException("ASCII85 group contains ~ at pos 5 but '" + (char)(chunk3 + '!')
                                + "' at pos 6.", 0);
                    }
                    chunk4 = 84;
                    numOfChar = 3;
                } else {
                    chunk4 -= '!';
                    numOfChar = 4;
                }
            }
        }

        // computed in long arithmetic
        long value = 52200625L * chunk0 + 614125L * chunk1 + 7225L * chunk2 + 85L * chunk3 + chunk4;
        // Five base-85 digits can reach 85^5 - 1, which is above 2^32 - 1, so larger sums are
        // rejected. For example, "s8W-!" gives 82*52200625 + 23*614125 + 54*7225 + 12*85 + 0 =
        // 4294967295, which is the maximum.
        if (value > 0xFFffFFffL) {
            throw new ParseException("Value of ASCII85 group is too large: " +  value, 0);
        }

        byte[] data = new byte[numOfChar];
        for (int i = 0; i < numOfChar; i++) {
            // Bytes are taken big-endian from bits 31..24 downwards. A short group keeps only its
            // leading bytes, which padding with 84 leaves correct.
            data[i] = (byte)((value >> (8 * (3 - i))) & 0xff);
        }
        // A group of fewer than four bytes can only come before "~>", so it is marked last.
        return new Ascii85Group(data, numOfChar < 4);
    }

    /**
     * Reads the next character that is not white space.
     * @param in the input
     * @return the character read
     * @throws ParseException if the input ends or the character is not valid in ASCII85
     */
    private static int readAscii85Char(InputStream in) throws ParseException {
        int ch;
        do {
            try {
                ch = in.read();
            } catch (Exception e) {
                throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(),
                        0);
            }
            // Input that ends before "~>" is an error.
            if (0 > ch) {
                throw new ParseException("Premature ASCII85 input end", 0);
            }
        } while ('\0' == ch || '\t' == ch || '\n' == ch || '\f' == ch || '\r' == ch || ' ' == ch);

        // Only '!' to 'u', 'z' and '~' pass. '>' lies in that range, so the caller checks where it
        // may appear.
        if (ch < '!' || (ch > 'u' && ch != 'z' && ch != '~')) {
            throw new ParseException("Illegal ASCII 85 character: " + (char)ch,
                    0);
        }
        return ch;
    }

    /**
     * CCITT fax decode filter.
     */
    private static byte[] decodeCcitt(byte[] data, PdfDictionary decodeParms) {

        // Width and Height default to 0 when they are not integers. Rows and Columns in
        // decodeCcittFax can override them.
        int width = 0;
        PdfValue2 w = decodeParms.getObject("Width");
        if (w instanceof PdfInteger) {
            width = ((AbstractPdfNumber)w).intValue();
        }

        int height = 0;
        PdfValue2 hi = decodeParms.getObject("Height");
        if (hi instanceof PdfInteger) {
            height = ((AbstractPdfNumber)hi).intValue();
        }
        return decodeCcittFax(data, width, height, decodeParms);
    }

    private static byte[] decodeCcittFax(byte[] data, int width, int height, PdfDictionary decodeParms) {

        PdfValue2 value = null;
        // K selects the coding type passed to CcittDecoder: positive gives 2, negative gives 4,
        // and zero or a missing entry gives 3. A K entry must be a number because of the cast.
        int k = 0;
        if (decodeParms != null) {
            value = decodeParms.getObject("K");
        }
        if (value != null){
            k = ((AbstractPdfNumber)value).intValue();
        }

        // initialise variables
        int type;
        if (k > 0) {
            type = 2;
        } else if (k < 0) {
            type = 4;
        } else {
            type = 3;
        }

        // Height
        if (decodeParms != null) {
            value = decodeParms.getObject("Rows");
            if (value != null) {
                int rows = ((AbstractPdfNumber)value).intValue();
                // A nonzero Rows replaces the height from the Height entry.
                if (rows != 0) {
                    height = rows;
                }
            }
        }

        // Width
        int pixelWidth = 1728;
        if (decodeParms != null) {
            value = decodeParms.getObject("Columns");
        }
        if (value != null) {
            pixelWidth = ((AbstractPdfNumber)value).intValue();
        }

        // BlackIs1 defaults to false and must be a boolean when present.
        boolean isInverted = false;
        if (decodeParms != null) {
            value = decodeParms.getObject("BlackIs1");
        }
        if (value != null) {
            isInverted = ((PdfBoolean)value).getValue();
        }

        // One bit per pixel; for example, 1728 columns and 100 rows give 216 * 100 = 21600 bytes.
        byte[] outdata = new byte[bufferSize(height, pixelWidth)];

        CcittDecoder decoder = new CcittDecoder(pixelWidth, height, 1, type);

        // decode data
        try {
            // Decoding errors are logged and not thrown, so the bytes written before the error are
            // returned and the rest stay zero.
            decoder.decode(data, outdata);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.logWarning("ArrayIndexOutOfBoundsException: " + e.getMessage());
        } catch (java.lang.NullPointerException e) {
            Logger.logWarning("NullPointerException: " + e.getMessage());
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }

        // invert data
        if (!isInverted) {
            // Unless BlackIs1 is true, 255 - b flips every bit of each byte, so 0x00 becomes 0xFF
            // and 0x0F becomes 0xF0.
            for (int k1 = 0; k1 < outdata.length; k1++) {
                outdata[k1] = (byte)(255 - outdata[k1]);
            }
        }
        return outdata;
    }

    /**
     * Flate decode filter. A leading carriage return is skipped; if inflating fails, a second run without
     * the last byte is tried.
     * 
     * @param data
     * @param decodeParms
     *            may be null
     * @throws ParseException
     *             if the data cannot be inflated
     */
    private static byte[] decodeFlate(byte[] data, PdfDictionary decodeParms)
            throws PdfParseException, ParseException {
        // The first run keeps every byte and may retry once without the last byte.
        return inflate(data, decodeParms, true, false);
    }

    /**
     * @param data
     *            - data to inflate
     * @param decodeParms
     *            - may be null
     * @param firstAttempt
     *            - whether this is the first run
     * @param eatLast
     *            - eat last byte, following inflate failure
     * @return inflated data, or null for null or empty data
     * @throws ParseException
     *             if inflating fails
     */
    private static byte[] inflate(byte[] data, PdfDictionary decodeParms, boolean firstAttempt,
                                  boolean eatLast) throws PdfParseException, ParseException {

        // Null or empty data gives null, not an empty array.
        if (data == null || data.length == 0) {
            return null;
        }

        // Only one leading carriage return is skipped.
        if (data[0] == '\r') {
            byte[] tmp = new byte[data.length - 1];
            System.arraycopy(data, 1, tmp, 0, tmp.length);
            data = tmp;
        }
        // Set only on the retry; for example, 100 bytes are cut to 99.
        if (eatLast) {
            byte[] tmp = new byte[data.length - 1];
            System.arraycopy(data, 0, tmp, 0, tmp.length);
            data = tmp;
        }
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        int len = data.length;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(len);
        // Output is capped at ten times the input length or 20,000,000 bytes, whichever is larger;
        // 1,000 input bytes give a cap of 20,000,000, and 5,000,000 give 50,000,000.
        int maxHeapSize = Math.max(len * 10, 20000000);
        try {
            // The read buffer is no larger than the input and at most 512000 bytes.
            byte[] buf = new byte[Math.min(len, 512000)];
            int count;
            while (!decompresser.finished()) {
                count = decompresser.inflate(buf);
                bo.write(buf, 0, count);
                // Going past the cap stops inflating and returns the truncated output without an
                // error.
                if (bo.size() > maxHeapSize) {
                    Logger.logWarning("Stop inflating of FlateDecode Filter as heap space error prevention threshold "
                            + maxHeapSize + " has been reached. Current size of decompressed stream is: " + bo.size());
                    break;
                }
                // Once all input has been consumed, the loop ends, so a stream without its end
                // returns what was inflated so far.
                if (decompresser.getRemaining() == 0) {
                    break;
                }
            }
        } catch (DataFormatException e) {
                Logger.logError("Could not deflate stream content due to: " + e.getMessage() +
                    ". Will try a second run using GZIPInputStream.");
                try {
                    // GZIP reads the whole data from the start and appends to bo after any bytes
                    // already inflated.
                    new GZIPInputStream(new ByteArrayInputStream(data)).transferTo(bo);
                } catch (IOException e1) {
                    Logger.logStackTrace(e1);
                    // Only the first run retries, and the retry passes firstAttempt false, so
                    // there is at most one retry.
                    if (firstAttempt) {
                        Logger.logError("Could not deflate stream content using GZIPInputStream due to: " + e1.getMessage() + ". Will try a second run without last byte.");
                        try {
                            //again try to deflate stream content without last byte
                            return inflate(data, decodeParms, false, true);
                        } catch (Exception e2) {
                            // If the retry also fails, this is logged, and the original exception
                            // is wrapped and thrown below.
                            Logger.logError("Second try to deflate stream content failed too: " + e2.getMessage());
                        }
                    }
                    Logger.logStackTrace(e);
                    throw new ParseException("Decompress error in " + (firstAttempt ? "first" : "second") + " run: " + e,
                        0);
                }
        } catch (Exception e) {
            decompresser.end();
            // Any other exception takes the same retry path, without the GZIP step.
            if (firstAttempt) {
                Logger.logError("Could not deflate stream content due to: " +
                                e.getMessage() + ". Will try a second run without last byte.");
                try {
                    //again try to deflate stream content without last byte
                    return inflate(data, decodeParms, false, true);
                } catch (Exception e2) {
                    Logger.logError("Second try to deflate stream content failed too: " + e2.getMessage());
                }
            }
            Logger.logStackTrace(e);
            throw new ParseException("Decompress error in " + (firstAttempt ? "first" : "second") + " run: " + e,
                    0);
        } finally {
            decompresser.end();
        }
        data = bo.toByteArray();

        // Without decode parameters no predictor is applied.
        if (decodeParms == null) {
            return data;
        }
        // The cast requires Predictor to be an integer or absent.
        PdfInteger predictor = (PdfInteger)decodeParms.getObject("Predictor");

        int predictorValue = 1;
        if (predictor != null) {
            predictorValue = predictor.intValue();
        }
        // Predictor 1 means no prediction, so the inflated bytes are returned as they are.
        if (predictorValue == 1) {
            return data;
        }
        // The predictor decoder gets all decode parameters as a string map.
        PredictorDecoder pred = new PredictorDecoder(data, predictorValue, decodeParms.toStringMap());
        data = pred.decode();
        return data;
    }
}
