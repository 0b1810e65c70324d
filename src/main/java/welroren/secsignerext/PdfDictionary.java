/*
 * Models a PDF dictionary that may carry a stream: it parses key/value pairs from a PdfLexer, can
 * read the stream body that follows, and writes itself back out. Stream bytes are either held in
 * streamData or, for Image subtypes with a Length entry, kept as a span into document.data until
 * first use. Reading goes from getStreamBytes, which returns the stored bytes decrypted if needed,
 * to getDecodedStream, which applies the filters and caches the result; setStream replaces the
 * content and resets that cache and the Length entry. The owning PdfDocument resolves indirect
 * values, decrypts and holds the raw bytes, so resolving lookups need a dictionary built with a
 * document.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfDictionary extends PdfObject {

    /**
     * Keys are PdfName objects; the String overloads wrap their text in a new PdfName, so lookups
     * by text rely on PdfName equality.
     */
    private Map<PdfName, PdfValue2> entries = new HashMap<>();
    /**
     * Stream bytes as they are stored in the file, still filtered and possibly encrypted; null
     * when there is no stream or the stream is still lazy.
     */
    private byte[] streamData;
    /**
     * Cache for getDecodedStream, cleared by setStream.
     */
    private byte[] decodedStream;
    /**
     * When true, getStreamBytes goes through getDecryptedData instead of returning the stored
     * bytes.
     */
    protected boolean needsDecryption;
    /**
     * Set for Image subtypes that have a Length entry; while lazyRange is non-null, the body
     * exists only as a span into document.data.
     */
    private boolean lazyStream;

    protected PdfDocument document;

    private ByteSpan lazyRange;

    /**
     * Never returns null: a null argument gives a new empty dictionary without a document, and
     * anything else gives a deep copy made by copy().
     */
    public static PdfDictionary copyOrNull(PdfDictionary dict) {
        if (dict == null) {
            return new PdfDictionary(null);
        }
        return dict.copy();
    }

    public PdfDictionary(PdfDocument document) {
        this.document = document;
    }

    public PdfDictionary() {
    }

    /**
     * If setStream throws, the error is logged and the given bytes are kept as the stream as they
     * are, uncompressed.
     */
    public PdfDictionary(PdfDocument document, byte[] data, boolean doFlateCompress) {
        this(document);
        try {
            setStream(data, doFlateCompress);
        } catch (ParseException e) {
            Logger.logError("error assigning stream content: " + e.getMessage());
            streamData = data;
        }
    }

    /**
     * Expects the lexer to sit just after the opening "<<". It reads key/value pairs up to ">>"
     * and, when readStream is set, the stream body that follows.
     */
    public PdfDictionary(PdfLexer lexer, PdfDocument document, boolean readStream,
            boolean needsDecryption)
            throws ParseException {
        this(document);
        this.needsDecryption = needsDecryption;
        lazyStream = false;
        // Each pass peeks at one token: a '>' ends the entries, and any other token is pushed back
        // so PdfObject.parse reads it as the start of a key.
        for (; ; ) {
            lexer.next();
            if (lexer.type == '>') {
                break;
            }
            lexer.back();
            // get the key
            PdfObject keyObject = PdfObject.parse(lexer, document, false, false, false, needsDecryption);
            if (!(keyObject instanceof PdfName)) {
                // The second ParseException argument is 23000 only when a Contents entry already
                // read is not a hex string; otherwise it is 0.
                int errorCode = 0;
                PdfValue2 contents = entries.get(PdfName.CONTENTS);
                if (contents != null && !(contents instanceof PdfHexString)) {
                    errorCode = 23000;
                }
                if (keyObject == null) {
                    throw new ParseException("Name in dictionary is not of type name, but null.", errorCode);
                }
                throw new ParseException("Name in dictionary is not of type name, but " + PdfValue2
                        .toPdfString(keyObject), errorCode);
            } else {
                PdfName key = (PdfName) keyObject;
                String name = key.getName();
                // get the value; encryption key strings are read without decryption
                PdfObject value = PdfObject.parse(lexer, document, false, false,
                        name.equals("O") || name.equals("OE") || name.equals("U")
                                || name.equals(
                                "UE"), needsDecryption);
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                entries.put(key, value);
            }
        }

        // get the next character which should be a '>'
        lexer.next();
        // The first '>' ended the loop, so a second one must follow to close ">>".
        if (lexer.type != '>') {
            throw new ParseException(
                    "PDF tokenizer found type " + lexer.type + " instead of the the second '>' in dictionary.",
                    0);
        } else {
            // Only Image subtypes with a Length entry are read lazily. Resolving Subtype goes
            // through the document, so a document is needed here.
            PdfValue2 type = getResolved("Subtype");
            if (type != null) {
                if (type.matches("Image")) {
                    PdfValue2 length = getObject("Length");
                    if (length != null) {
                        lazyStream = true;
                        // readStream fills in the start and end; if no stream keyword follows,
                        // readStream turns lazy mode off again.
                        lazyRange = new ByteSpan();
                    }
                }
            }

            if (readStream) {
                readStream(lexer);
            }
        }
    }

    /**
     * Skips whitespace, looks for the stream keyword and its line end, then takes Length bytes or,
     * when Length cannot be trusted, scans for the endstream marker. Afterwards the lexer must
     * return the endstream token itself.
     */
    private final void readStream(PdfLexer lexer) throws ParseException {
        PdfStream streamIn = lexer.getStream();
        int brst = 0;
        int length = 0;

        // Find start of stream.
        try {
            int ch = 0;
            boolean matchS = false;
            // Bytes 0 to 32 are skipped. The mark(1) before each read lets reset() later step back
            // to the first non-whitespace byte when no stream follows.
            while (true) {
                streamIn.mark(1);
                ch = streamIn.read();
                if (ch == 's') {
                    matchS = true;
                } else if (ch >= 0 && ch <= 32) {
                    continue;
                }
                break;
            }
            if (matchS) {
                if ('t' == streamIn.read()) {
                    if ('r' == streamIn.read()) {
                        if ('e' == streamIn.read()) {
                            if ('a' == streamIn.read()) {
                                if ('m' == streamIn.read()) {
                                    // After the keyword, bytes are dropped up to and including a
                                    // line feed; a carriage return is read past first, so both LF
                                    // and CR LF end the line.
                                    while (streamIn.available() > 0) {
                                        ch = streamIn.read();
                                        if (ch == 13 && streamIn.available() > 0) {
                                            ch = streamIn.read();
                                        }
                                        if (ch == 10) {
                                            break;
                                        }
                                    }
                                    // brst becomes 1 only when all six keyword letters matched.
                                    brst = 1;
                                    if (lazyStream) {
                                        // The lazy range starts at the first data byte after the
                                        // line end.
                                        lazyRange.setStart(streamIn.getOffset());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
            throw new ParseException("Could not read the stream token after dictionary: " + e
                    .getMessage(),
                    0);
        }
        if (brst == 1) {
            PdfValue2 num = entries.get(PdfName.LENGTH);
            if (null == num) {
                throw new ParseException(
                        "There is no Length entry in dictionary for streamlength.",
                        0);
            }
            PdfInteger pnum;
            if (num instanceof PdfIndirectReference) {
                // An indirect Length is fetched through the document; if that object is missing,
                // length stays 0.
                pnum = (PdfInteger) document.getObject(num.getObjectNumber());
            } else {
                pnum = (PdfInteger) num;
            }

            length = 0;
            if (pnum != null) {
                length = pnum.intValue();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int endstreamBuffIndex = 0;
                int i = 0;
                // "endstream"
                byte[] endstream = {101, 110, 100, 115, 116, 114, 101, 97, 109};
                boolean sawFinalEndStreamAt = false;
                boolean found = false;

                // The stream counts as truncated when Length is negative or larger than the bytes
                // left. In that case its size is found by scanning for the marker instead of
                // trusting Length.
                boolean is_truncated_stream = length < 0
                        || streamIn.getEnd() - streamIn.getPosition() < length;
                if (!is_truncated_stream) {
                    // With a trusted Length, a lazy stream only skips over the body and records
                    // its end, while other streams copy exactly Length bytes. The mark set
                    // afterwards lets reset() return to the start of the marker.
                    if (lazyStream) {
                        streamIn.seek(streamIn.getPosition() + length);
                        lazyRange.setEnd(streamIn.getOffset());
                    } else {
                        byte[] tmpData = new byte[length];
                        streamIn.read(tmpData);
                        baos.write(tmpData);
                        i += length;
                    }
                    streamIn.mark(endstream.length);
                }
                // Matches the marker byte by byte; i counts every byte read since the data start,
                // including the Length bytes.
                while (!found) {
                    int nextByte = streamIn.read();
                    if (nextByte < 0) {
                        throw new ParseException("Stream data ends without endstream.", 0);
                    }
                    if (nextByte == endstream[endstreamBuffIndex]) {
                        sawFinalEndStreamAt = true;
                        endstreamBuffIndex++;
                        if (endstreamBuffIndex == endstream.length) {
                            // Returns to the mark taken just before the first marker byte, so the
                            // lexer reads the endstream keyword next.
                            streamIn.reset();
                            found = true;
                        }
                    } else {
                        // A partial match that breaks off is data, so its bytes are written to the
                        // output before matching starts over.
                        if (sawFinalEndStreamAt) {
                            baos.write(endstream, 0, endstreamBuffIndex);
                            sawFinalEndStreamAt = false;
                        }
                        // The mark moves forward every time matching starts over, so it always
                        // sits where a full match would begin.
                        streamIn.mark(endstream.length);
                        endstreamBuffIndex = 0;
                    }
                    i++;
                }
                if (is_truncated_stream) {
                    // i includes the 9 marker bytes, so the data length is i minus the marker
                    // length. Example: data "abc\r\n" followed by the marker gives i = 14 and
                    // length 5; the line-end loop below trims this to 3, and streamData keeps
                    // "abc".
                    length = i - endstream.length;
                    if (!lazyStream) {
                        streamIn.mark(0);
                        // Steps back from the marker start by i minus the marker length to reach
                        // the first data byte, reads the data again in one piece, then resets to
                        // the marker.
                        streamIn.seek(streamIn.getOffset() - i + endstream.length);
                        byte[] b = new byte[length];
                        streamIn.readFully(b);
                        streamIn.reset();
                        // Trailing CR and LF bytes are the line end before endstream, not data;
                        // only length shrinks here, and the array is trimmed further below.
                        while (b[length - 1] == '\n' || b[length - 1] == '\r') {
                            length--;
                        }
                        baos.reset();
                        baos.write(b);
                    } else {
                        lazyRange.setEnd(streamIn.getOffset());
                    }
                }
            } catch (Exception e) {
                Logger.logStackTrace(e);
                throw new ParseException(
                        "Could not read stream data, len=" + length + ": " + e.getMessage(), 0);
            }

            if (!lazyStream) {
                streamData = baos.toByteArray();
                // Cuts streamData down to length, dropping trimmed line ends or the bytes of
                // partial marker matches; a length of 0 or 1 leaves the array as it is.
                if (streamData.length > length && length > 1) {
                    byte[] scanned = streamData;
                    streamData = new byte[length];
                    System.arraycopy(scanned, 0, streamData, 0, length);
                }
            }
            // The next token must be the endstream keyword that the reset above left unread.
            lexer.next();
            if (lexer.type != -3) {
                throw new ParseException("endstream is of type pdfObjTokenizer.ttype", 0);
            }
            if (!lexer.value.equals("endstream") && (0 == 0 || !lexer.value.equals("ndstream"))) {
                throw new ParseException(
                        "Found \"" + lexer.value + "\" instead of endstream.",
                        0);
            }
        }
        // No stream was read, so the stream is reset to the mark and the bytes after the
        // dictionary stay unread for the caller.
        if (streamData == null && !lazyStream) {
            try {
                streamIn.reset(); // If we didn't find a stream, put data back
                // on stack
            } catch (Exception e) {
                throw new ParseException("Stream.reset() failed in PDF dict.", 0);
            }
        } else if (brst == 0 && lazyStream) {
            lazyStream = false;
            try {
                streamIn.reset(); // If we didn't find a stream, put data back
                // on stack
            } catch (Exception e) {
                throw new ParseException("Stream.reset() failed in PDF dict.", 0);
            }
        }
    }

    /**
     * Keys become plain name text and values their toString form.
     */
    public Map<String, String> toStringMap() {
        Map<String, String> result = new HashMap<>();
        if (entries != null) {
            entries.forEach((key, value) -> {
                String caption = key.getName();
                result.put(caption, value.toString());
            });
        }
        return result;
    }

    /**
     * Keys become the name text; Collectors.toMap throws if two keys share the same text or if a
     * value is null.
     */
    public Map<String, PdfValue2> getNamedEntries() {
        return entries.entrySet().stream()
                .collect(
                        Collectors.toMap(entry -> entry.getKey().getName(),
                                Map.Entry::getValue));
    }

    /**
     * Returns the live map, so changes made through it alter this dictionary and skip the
     * reference setting that putEntry does.
     */
    public Map<PdfName, PdfValue2> getEntries() {
        return entries;
    }

    public PdfValue2 getObject(String key) {
        return entries.get(new PdfName(key));
    }

    public PdfValue2 getObject(PdfName key) {
        return entries.get(key);
    }

    /**
     * Looks in this dictionary first, then in the direct children listed in Kids; deeper
     * descendants are not searched.
     */
    @Nullable
    public PdfValue2 getInherited(String key) throws ParseException {
        PdfValue2 result = getObject(key);
        if (result != null) {
            return result;
        }
        return findInKids(key);
    }

    @Nullable
    private final PdfValue2 findInKids(String key) throws ParseException {
        if (!hasKey("Kids")) {
            return null;
        }
        // Kids must resolve to a PdfArray. Indirect children are resolved through the document,
        // and the first child that holds the key wins.
        for (PdfValue2 value : ((PdfArray) getResolved("Kids"))) {
            if (value instanceof PdfIndirectReference) {
                value = resolve((PdfIndirectReference) value);
            }
            if (value instanceof PdfDictionary) {
                PdfValue2 result = ((PdfDictionary) value).getObject(key);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getInherited, this looks only in the Kids children, not in this dictionary, and uses
     * a child's value only when it resolves to the requested type.
     */
    @Nullable
    public <T extends PdfObject> T getInheritedOfType(String key, @NotNull Class<T> type)
            throws ParseException {
        if (!hasKey("Kids")) {
            return null;
        }
        for (PdfValue2 value : ((PdfArray) getResolved("Kids"))) {
            if (value instanceof PdfIndirectReference) {
                value = resolve((PdfIndirectReference) value);
            }
            if (value instanceof PdfDictionary) {
                T result = ((PdfDictionary) value).getOfType(key, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public boolean isIndirect(String key) {
        PdfValue2 candidate = entries.get(new PdfName(key));
        return candidate instanceof PdfIndirectReference;
    }

    public List<String> getKeyNames() {
        return entries.keySet().stream().map(PdfName::getName).collect(Collectors.toList());
    }

    public List<PdfName> getKeys() {
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Resolves through document.resolveObject, so this needs a dictionary created with a document.
     */
    public PdfObject getResolved(String name) throws ParseException {
        return document.resolveObject(getObject(name));
    }

    public PdfObject getResolved(PdfName name) throws ParseException {
        return document.resolveObject(getObject(name));
    }

    /**
     * Returns null both when the key is absent and when its resolved value has a different type.
     */
    @Nullable
    public <T extends PdfObject> T getOfType(String key, @NotNull Class<T> type)
            throws ParseException {
        PdfObject object = getResolved(key);
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        return null;
    }

    @Nullable
    public <T extends PdfObject> T getOfTypeByKey(PdfName key, @NotNull Class<T> type)
            throws ParseException {
        PdfObject object = getResolved(key);
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        return null;
    }

    public PdfValue2 removeEntry(String key) {
        return entries.remove(new PdfName(key));
    }

    public int size() {
        return entries.size();
    }

    /**
     * Dictionaries are equal when they have the same number of keys, each key of the other maps to
     * an equal value here, and their loaded stream bytes match; lazy ranges and decoded caches are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o instanceof PdfDictionary) {
            PdfDictionary tmp = (PdfDictionary) o;
            if (tmp.size() != size()) {
                return false;
            }
            for (String key : tmp.getNamedEntries().keySet()) {
                if (!tmp.getObject(key).equals(getObject(key))) {
                    return false;
                }
            }
            return Arrays.equals(tmp.streamData, streamData);
        }
        return false;
    }

    public boolean isEmpty() {
        return this.size() < 1;
    }

    /**
     * Works like the PdfName overload: direct values take this dictionary's object and generation
     * numbers before they are stored.
     */
    @Deprecated
    public PdfValue2 putEntry(String key, PdfValue2 obj) {
        if (!(obj instanceof PdfIndirectReference)) {
            if (obj instanceof PdfObject) {
                ((PdfObject) obj).setReference(getObjectNumber(), getGeneration());
            }
        }
        entries.put(new PdfName(key), obj);
        return obj;
    }

    /**
     * Indirect references keep their own numbers; any other PdfObject value is given this
     * dictionary's object and generation numbers before it is stored.
     */
    public PdfValue2 putEntry(PdfName key, PdfValue2 obj) {
        if (!(obj instanceof PdfIndirectReference)) {
            if (obj instanceof PdfObject) {
                ((PdfObject) obj).setReference(getObjectNumber(), getGeneration());
            }
        }
        entries.put(key, obj);
        return obj;
    }

    public void removeKey(PdfName key) {
        entries.remove(key);
    }

    public boolean hasKey(String key) {
        return getObject(key) != null;
    }

    /**
     * True only when the value is stored directly as a PdfName or LiteralString with exactly this
     * text; indirect references and other types give false.
     */
    public boolean hasNameValue(String key, String value) {
        if (value == null) {
            return false;
        }
        PdfValue2 v = getObject(key);
        if (v == null) {
            return false;
        }
        if (v.getClass() == PdfName.class) {
            return value.equals(((PdfName) v).getName());
        }
        if (v.getClass() == LiteralString.class) {
            return value.equals(((LiteralString) v).asString());
        }
        return false;
    }

    public boolean isType(String expectedType) {
        return this.hasNameValue("Type", expectedType);
    }

    /**
     * Each comparison is left to the stored value's matches method, which returns false by default
     * in PdfObject.
     */
    public boolean isOneOfTypes(String... types) {
        PdfValue2 type = getObject("Type");
        if (type == null) {
            return false;
        }
        for (String aux : types) {
            if (type.matches(aux)) {
                return true;
            }
        }
        return false;
    }

    public int getPermissions() {
        return getFirstIntValue("P");
    }

    /**
     * The first key present is used even when a later key also exists, and -1 is returned when
     * none is present. Example: getFirstIntValue("W", "Width") reads W whenever W exists.
     */
    public int getFirstIntValue(String... keys) {
        int res = -1;
        for (String key : keys) {
            PdfValue2 value = getObject(key);
            if (value != null) {
                res = document.getIntValue(value);
                break;
            }
        }
        return res;
    }

    /**
     * Scans the pages in order and returns the first index whose page dictionary contains this
     * object or a reference to it, or -1 if none does.
     */
    public int findPageIndex() {
        for (int i = 0; i < document.getPageCount(); i++) {
            PdfPage page = document.getPage(i);
            if (page != null) {
                PdfDictionary dict = page.getPageDict();
                if (containsReferenceOrObject(document, dict)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A stream exists when a lazy range is pending or bytes are loaded.
     */
    public boolean hasStream() {
        if (lazyStream && null != lazyRange) {
            return true;
        }
        return streamData != null;
    }

    /**
     * On the first call for a lazy stream, copies the range out of document.data into streamData
     * and drops the range, so later calls and hasStream use the loaded bytes.
     */
    private final byte[] loadStream() {
        if (lazyStream && null != lazyRange) {
            streamData = new byte[lazyRange.length()];
            System.arraycopy(document.data, (int) lazyRange.getStart(), streamData, 0,
                    streamData.length);
            lazyRange = null;
        }
        return streamData;
    }

    /**
     * For a lazy stream not yet loaded, reports the range length without loading it.
     */
    public int getStreamSize() {
        if (lazyStream && null != lazyRange) {
            return lazyRange.length();
        }
        return streamData == null ? 0 : streamData.length;
    }

    /**
     * Entries are copied through each value's copy, stream bytes into a new array and a lazy range
     * into a new ByteSpan. The decoded cache is not copied, and needsDecryption carries over only
     * together with loaded stream bytes.
     */
    @Override
    public PdfDictionary copy() {
        PdfDictionary result = new PdfDictionary(document);
        entries.forEach((key, value) -> {
            result.entries.put(key, value.copy());
        });
        if (streamData != null) {
            byte[] newData = new byte[streamData.length];
            System.arraycopy(streamData, 0, newData, 0, newData.length);
            result.streamData = newData;
            result.needsDecryption = needsDecryption;
        }
        if (lazyStream && null != lazyRange) {
            result.lazyStream = true;
            result.lazyRange = new ByteSpan(lazyRange.getStart(), lazyRange.getEnd());
        }
        result.document = document;
        result.setReference(objectNumber, generation);
        return result;
    }

    /**
     * Returns null when there is no document. A Metadata stream comes back as stored when
     * document.isEncrypted() is false. Otherwise the bytes are decrypted with this object's number
     * and generation when the document has encryption, and any other case also gives null.
     */
    private final byte[] getDecryptedData()
            throws ParseException, PdfIOException, PdfParseException {
        if (document == null) {
            return null;
        }
        if (!document.isEncrypted() && isType("Metadata")) {
            return loadStream();
        }
        if (lazyStream && document.hasEncryption()) {
            return document.decryptBytes(loadStream(), getObjectNumber(), getGeneration());
        }
        if (streamData != null && document != null && document.hasEncryption()) {
            return document.decryptBytes(streamData, getObjectNumber(), getGeneration());
        }
        return null;
    }

    /**
     * Returns the stream data before any filter is applied.
     */
    public byte[] getStreamBytes() throws ParseException {
        // Only dictionaries read with needsDecryption go through decryption. setStream clears that
        // flag, so content set afterwards is returned as given.
        if (needsDecryption) {
            try {
                return getDecryptedData();
            } catch (PdfIOException | PdfParseException e) {
                Logger.logStackTrace(e);
                throw new ParseException(e.getMessage(), 0);
            }
        }
        return loadStream();
    }

    /**
     * Returns the stream data with all filters applied.
     */
    public byte[] getDecodedStream() throws ParseException {
        // Once computed, the result is cached until setStream is called; a stream with no bytes
        // returns null and nothing is cached.
        if (decodedStream != null) {
            return decodedStream;
        }
        byte[] b = getStreamBytes();

        if (b == null || b.length < 1) {
            return null;
        }

        boolean ok = true;

        PdfObject filter = getResolved("Filter");
        // Without a Filter entry, the raw bytes are returned and cached as the decoded stream.
        if (null == filter) {
            ok = false;
        }

        if (ok) {
            String[] filters;
            if (filter instanceof PdfName) {
                filters = new String[1];
                filters[0] = ((PdfName) filter).getName();
            } else if (filter instanceof PdfArray) {
                PdfArray ar3 = (PdfArray) filter;
                filters = new String[ar3.size()];
                for (int filterIndex = 0; filterIndex < ar3.size(); filterIndex++) {
                    // Each array element is cast to PdfName before its name is read.
                    filters[filterIndex] = ((PdfName) ar3.get(filterIndex)).getName();
                }
            } else {
                throw new ParseException(
                        "Filter of PDF object is of type " + PdfValue2.toPdfString(filter), 0);
            }
            try {
                // DecodeParms, or DP when DecodeParms is absent, is used only when it resolves to
                // a single dictionary, and the same parameters go to every filter.
                PdfObject dp = getResolved("DecodeParms");
                if (dp == null) {
                    dp = getResolved("DP");
                }
                PdfDictionary dpd = null;
                if (dp instanceof PdfDictionary) {
                    dpd = (PdfDictionary) dp;
                }
                // Filters run in array order, each on the previous output; for [/ASCII85Decode
                // /FlateDecode] the ASCII85 step runs first.
                for (String filter1 : filters) {
                    b = StreamFilters.applyFilter(b, filter1, dpd);
                }
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e,
                        "Error decoding object " + getObjectNumber() + " " + getGeneration()
                                + " obj using " + Arrays.toString(filters));
                throw new ParseException("Error decoding object " + getObjectNumber() + " "
                        + getGeneration() + " obj using " + Arrays.toString(filters) + ": " + e
                        .getMessage(), 0);
            }
        }
        decodedStream = b;
        return decodedStream;
    }

    /**
     * Passes the numbers on to every entry value, each cast to PdfObject, so nested dictionaries
     * pass them further down in turn.
     */
    @Override
    public void setReference(int ref, int genNr) {
        super.setReference(ref, genNr);

        for (PdfValue2 entry : entries.values()) {
            ((PdfObject) entry).setReference(ref, genNr);
        }
    }

    public void setStream(byte[] newData) throws ParseException {
        setStream(newData, true);
    }

    /**
     * A null array changes nothing. Compressed data gets Filter FlateDecode, while uncompressed
     * data leaves any existing Filter entry in place. Length is set to the stored byte count,
     * which is the compressed size after compression.
     */
    public void setStream(byte[] newData, boolean doFlateCompress) throws ParseException {
        if (newData == null) {
            return;
        }
        if (doFlateCompress) {
            streamData = FlateEncoder.compress(newData);
            putEntry(PdfName.FILTER, PdfName.FLATE_DECODE);
        } else {
            streamData = newData;
        }
        // The old decoded bytes and the decryption flag belong to the previous content, so both
        // are reset.
        decodedStream = null;
        needsDecryption = false;
        putEntry(PdfName.LENGTH, PdfInteger.valueOf(streamData.length));
    }

    /**
     * Writes the entries followed by the raw stream bytes, which are decrypted if needed and then
     * encrypted with the given cipher. Keys that start with "Prop_" are left out except
     * Prop_Build, Length is rewritten to the real content length, and entries come out in HashMap
     * iteration order.
     */
    @Override
    public void writeTo(OutputStream out, PdfCipher encryption) throws IOException {
        byte[] content = null;
        try {
            content = getStreamBytes();

            if (null != encryption && null != content) {
                try {
                    content = encryption.encrypt(content, getObjectNumber(), getGeneration(), false);
                } catch (ParseException | PdfParseException ex) {
                    throw new PdfIOException(
                            "Streamcontent could not be encrypted: " + ex.getMessage(), ex);
                }
            }
        } catch (ParseException pex) {
            throw new PdfIOException(pex.getMessage(), pex);
        }

        out.write(PdfConstants.DICT_OPEN);

        Iterator<Map.Entry<PdfName, PdfValue2>> iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<PdfName, PdfValue2> entry = iter.next();
            PdfName nx = entry.getKey();
            String key = nx.getName();
            if (key.startsWith("Prop_") && !key.equals("Prop_Build")) {
                continue;
            }
            PdfObject val = (PdfObject) entry.getValue();
            if (null != content && key.equals("Length")) {
                val = PdfInteger.valueOf(content.length);
            }
            out.write(PdfConstants.SLASH);
            out.write(key.getBytes(StandardCharsets.UTF_8));
            // A space is written between the key and values of these types; all other values are
            // written straight after the key.
            if (val instanceof PdfNull || val instanceof AbstractPdfNumber
                    || val instanceof PdfIndirectReference
                    || val instanceof PdfBoolean) {
                out.write(PdfConstants.SPACE);
            }
            val.writeTo(out, encryption);
        }
        out.write(PdfConstants.DICT_CLOSE);

        if (null != content) {
            out.write(PdfConstants.STREAM_START);
            out.write(content);
            out.write(PdfConstants.STREAM_END);
        }
    }

    /**
     * Counts only loaded bytes, so a lazy stream not yet loaded reports 0 here, unlike
     * getStreamSize.
     */
    @Override
    public int getLength() {
        if (streamData != null) {
            return streamData.length;
        }
        return 0;
    }

    @Override
    public String toString() {
        String res = entries.entrySet().stream().map(entry -> entry.getKey() + " " + entry.getValue())
                .collect(Collectors.joining(" ", "<<", ">>"));
        return res;
    }

    /**
     * Releases the entry values and sets entries to null, so the dictionary cannot be used
     * afterwards; methods that touch the map would fail.
     */
    final void dispose() {
        document = null;
        streamData = null;
        decodedStream = null;
        if (entries != null) {
            PdfValue2.releaseAll(entries.values());
            entries.clear();
            entries = null;
        }
    }

    /**
     * A null reference resolves to PdfNull.INSTANCE instead of null.
     */
    public PdfObject resolve(PdfIndirectReference reference) throws ParseException {
        if (reference == null) {
            return PdfNull.INSTANCE;
        }
        return reference.resolve(document);

    }

}
