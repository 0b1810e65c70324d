package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * A PDF file: its bytes, the cross-reference sections of all revisions (tables and streams,
 * followed along the Prev chain), its objects, pages and form fields, and the standard security
 * handler when it is encrypted. New documents collect their objects in memory and are written by
 * toBytes; parsed documents get changes appended as incremental updates (serializeObjects).
 */
public class PdfDocument implements Iterable<PdfRevision> {

    /** The bytes of the file. */
    public byte[] data;

    /** The revisions, one per cross-reference section, newest first. */
    public PdfRevisionList xrefTable = new PdfRevisionList();

    /** Byte offsets of the cross-reference sections, newest first. */
    public List<Integer> xrefOffsets = new ArrayList<>();

    /** Entries of all sections merged; a newer section wins. */
    private final Map<Integer, XrefEntry> xref = new HashMap<>();
    private final Map<Integer, PdfObject> objectCache = new HashMap<>();
    /** Objects of a new document, in the order they were added. */
    private final Map<Integer, PdfObject> newObjects = new LinkedHashMap<>();
    private final Map<Integer, int[]> objectStreamOffsets = new HashMap<>();
    private final Set<Integer> loading = new HashSet<>();

    private PdfDictionary trailer;
    private PdfCipher cipher;
    private int encryptObjectNumber = -1;
    private List<PdfPage> pages;
    private String fileName;
    private int nextObjectNumber = 1;
    private final boolean newDocument;
    /** Whether the cross-reference data was rebuilt from the objects: no section of the file lists them. */
    private boolean xrefRebuilt;

    /** A new, empty document; objects are added with addIndirectObject, the trailer with addTrailer. */
    public PdfDocument() {
        this.data = new byte[0];
        this.newDocument = true;
    }

    public PdfDocument(byte[] bytes) throws ParseException, PdfException {
        this.newDocument = false;
        load(bytes);
    }

    /** Reads the cross-reference sections, the trailer and the security handler of the bytes. */
    private void load(byte[] bytes) throws ParseException, PdfException {
        xrefTable = new PdfRevisionList();
        xrefOffsets = new ArrayList<>();
        xref.clear();
        objectCache.clear();
        objectStreamOffsets.clear();
        trailer = null;
        cipher = null;
        encryptObjectNumber = -1;
        pages = null;
        xrefRebuilt = false;
        if (bytes == null || bytes.length < 8) {
            throw new PdfException("The document is empty or too short to be a PDF file", 1);
        }
        this.data = bytes;
        if (indexOf(bytes, "%PDF-", 0, Math.min(bytes.length, 1024)) < 0) {
            throw new PdfException("The document is no PDF file (no %PDF- header)", 1);
        }
        List<Map<Integer, XrefEntry>> sections = new ArrayList<>();
        try {
            readXrefChain(findStartXref(), sections);
        } catch (ParseException | RuntimeException e) {
            Logger.logWarning("Cross-reference data of the PDF is damaged (" + e.getMessage()
                    + "), rebuilding it from the objects.");
            xrefTable.reset();
            xrefOffsets.clear();
            sections.clear();
            xrefRebuilt = true;
            rebuildXref(sections);
        }
        for (Map<Integer, XrefEntry> section : sections) {
            section.forEach(xref::putIfAbsent);
        }
        xrefTable.sortRevisions();
        if (trailer == null || trailer.getObject("Root") == null) {
            throw new PdfException("The PDF has no document catalog (Root)", 1);
        }
        int size = getIntValue(trailer.getObject("Size"));
        for (Integer number : xref.keySet()) {
            size = Math.max(size, number + 1);
        }
        nextObjectNumber = Math.max(1, size);

        PdfValue2 encrypt = trailer.getObject("Encrypt");
        if (encrypt != null) {
            if (encrypt instanceof PdfIndirectReference) {
                encryptObjectNumber = encrypt.getObjectNumber();
            }
            PdfObject encryptDict = resolveObject(encrypt);
            if (!(encryptDict instanceof PdfDictionary)) {
                throw new PdfException("The Encrypt entry of the PDF is no dictionary", 2);
            }
            cipher = new PdfCipher((PdfDictionary) encryptDict, getIdFirst());
            // Objects read before the key was known hold encrypted strings.
            objectCache.clear();
        }
    }

    // ---------------------------------------------------------------- reading

    private int findStartXref() throws ParseException {
        int from = Math.max(0, data.length - 2048);
        int pos = lastIndexOf(data, "startxref", from);
        if (pos < 0) {
            throw new ParseException("No startxref found", 0);
        }
        PdfLexer lexer = new PdfLexer(data, pos + 9);
        lexer.next();
        AbstractPdfNumber number = AbstractPdfNumber.parse(lexer.value);
        if (lexer.type != PdfLexer.TT_WORD || !(number instanceof PdfInteger)) {
            throw new ParseException("startxref is not followed by an offset", pos);
        }
        return number.intValue();
    }

    private void readXrefChain(int offset, List<Map<Integer, XrefEntry>> sections) throws ParseException {
        Set<Integer> visited = new HashSet<>();
        while (offset > 0 && visited.add(offset)) {
            if (offset >= data.length) {
                throw new ParseException("Cross-reference offset " + offset + " lies beyond the end of file", offset);
            }
            Map<Integer, XrefEntry> entries = new LinkedHashMap<>();
            PdfDictionary sectionTrailer = readXrefSection(offset, entries);
            PdfValue2 hybrid = sectionTrailer.getObject("XRefStm");
            if (hybrid instanceof AbstractPdfNumber) {
                Map<Integer, XrefEntry> streamEntries = new LinkedHashMap<>();
                readXrefSection(((AbstractPdfNumber) hybrid).intValue(), streamEntries);
                streamEntries.forEach((number, entry) -> entries.merge(number, entry,
                        (tableEntry, streamEntry) -> tableEntry.isFree() ? streamEntry : tableEntry));
            }
            addSection(sectionTrailer, offset, entries, sections);
            PdfValue2 prev = sectionTrailer.getObject("Prev");
            offset = prev instanceof AbstractPdfNumber ? ((AbstractPdfNumber) prev).intValue() : 0;
        }
    }

    private void addSection(PdfDictionary sectionTrailer, int offset, Map<Integer, XrefEntry> entries,
                            List<Map<Integer, XrefEntry>> sections) {
        sectionTrailer.putEntry("Prop_XRefByteOffset", PdfInteger.valueOf(offset));
        if (trailer == null) {
            trailer = sectionTrailer;
        }
        PdfRevision revision = xrefTable.addRevision(sectionTrailer);
        for (Map.Entry<Integer, XrefEntry> entry : entries.entrySet()) {
            if (!entry.getValue().isFree()) {
                revision.putEntry(entry.getKey(), entry.getValue());
            }
        }
        sections.add(entries);
        xrefOffsets.add(offset);
    }

    /** Reads a classic table with its trailer, or a cross-reference stream, at offset. */
    private PdfDictionary readXrefSection(int offset, Map<Integer, XrefEntry> entries) throws ParseException {
        PdfLexer lexer = new PdfLexer(data, offset);
        lexer.next();
        if (lexer.type == PdfLexer.TT_WORD && "xref".equals(lexer.value)) {
            while (true) {
                lexer.next();
                if (lexer.type != PdfLexer.TT_WORD) {
                    throw new ParseException("Unexpected token in cross-reference table", lexer.offset);
                }
                if ("trailer".equals(lexer.value)) {
                    break;
                }
                int first = Integer.parseInt(lexer.value);
                lexer.next();
                int count = Integer.parseInt(lexer.value);
                for (int i = 0; i < count; i++) {
                    lexer.next();
                    long position = Long.parseLong(lexer.value);
                    lexer.next();
                    int generation = Integer.parseInt(lexer.value);
                    lexer.next();
                    int type = "n".equals(lexer.value) ? XrefEntry.IN_USE : XrefEntry.FREE;
                    entries.putIfAbsent(first + i, new XrefEntry(type, position, generation));
                }
            }
            PdfObject dict = PdfObject.parse(lexer, this, false, false, false, false);
            if (!(dict instanceof PdfDictionary)) {
                throw new ParseException("The trailer is no dictionary", lexer.offset);
            }
            return (PdfDictionary) dict;
        }
        PdfIndirectObject object = PdfIndirectObject.parseIndirectObject(new PdfInputSource(data, offset), this, false);
        if (!(object.getContent() instanceof PdfDictionary)
                || !((PdfDictionary) object.getContent()).isType("XRef")) {
            throw new ParseException("No cross-reference section at offset " + offset, offset);
        }
        PdfDictionary stream = (PdfDictionary) object.getContent();
        readXrefStream(stream, entries);
        PdfDictionary copy = new PdfDictionary(this);
        for (Map.Entry<PdfName, PdfValue2> entry : stream.getEntries().entrySet()) {
            String key = entry.getKey().getName();
            if (!key.equals("Type") && !key.equals("W") && !key.equals("Index") && !key.equals("Length")
                    && !key.equals("Filter") && !key.equals("DecodeParms")) {
                copy.putEntry(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    private void readXrefStream(PdfDictionary stream, Map<Integer, XrefEntry> entries) throws ParseException {
        byte[] bytes = stream.getDecodedStream();
        PdfArray w = (PdfArray) stream.getObject("W");
        int[] widths = {((AbstractPdfNumber) w.get(0)).intValue(), ((AbstractPdfNumber) w.get(1)).intValue(),
            ((AbstractPdfNumber) w.get(2)).intValue()};
        int rowLength = widths[0] + widths[1] + widths[2];
        List<Integer> index = new ArrayList<>();
        PdfValue2 indexValue = stream.getObject("Index");
        if (indexValue instanceof PdfArray) {
            for (PdfObject item : (PdfArray) indexValue) {
                index.add(((AbstractPdfNumber) item).intValue());
            }
        } else {
            index.add(0);
            index.add(getIntValue(stream.getObject("Size")));
        }
        int pos = 0;
        for (int s = 0; s + 1 < index.size(); s += 2) {
            int first = index.get(s);
            for (int i = 0; i < index.get(s + 1) && bytes != null && pos + rowLength <= bytes.length; i++) {
                long[] fields = new long[3];
                for (int f = 0; f < 3; f++) {
                    for (int b = 0; b < widths[f]; b++) {
                        fields[f] = (fields[f] << 8) | (bytes[pos++] & 0xff);
                    }
                }
                int type = widths[0] == 0 ? XrefEntry.IN_USE : (int) fields[0];
                if (type <= XrefEntry.COMPRESSED) {
                    entries.putIfAbsent(first + i, new XrefEntry(type, fields[1], (int) fields[2]));
                }
            }
        }
    }

    /** Finds the objects by scanning for "n g obj" when the cross-reference data is damaged. */
    private void rebuildXref(List<Map<Integer, XrefEntry>> sections) throws PdfException {
        Map<Integer, XrefEntry> entries = new TreeMap<>();
        PdfDictionary found = null;
        int pos = 0;
        while ((pos = indexOf(data, "obj", pos, data.length)) >= 0) {
            int end = pos;
            pos += 3;
            if (pos < data.length && !PdfLexer.isWhitespace(data[pos]) && !PdfLexer.isDelimiter(data[pos])) {
                continue;
            }
            int i = end - 1;
            while (i >= 0 && PdfLexer.isWhitespace(data[i])) {
                i--;
            }
            int genEnd = i + 1;
            while (i >= 0 && Character.isDigit(data[i])) {
                i--;
            }
            int genStart = i + 1;
            while (i >= 0 && PdfLexer.isWhitespace(data[i])) {
                i--;
            }
            int numEnd = i + 1;
            while (i >= 0 && Character.isDigit(data[i])) {
                i--;
            }
            int numStart = i + 1;
            if (genStart == genEnd || numStart == numEnd || numEnd == genStart) {
                continue;
            }
            int number = Integer.parseInt(new String(data, numStart, numEnd - numStart, StandardCharsets.US_ASCII));
            int generation = Integer.parseInt(new String(data, genStart, genEnd - genStart, StandardCharsets.US_ASCII));
            entries.put(number, new XrefEntry(XrefEntry.IN_USE, numStart, generation));
        }
        int trailerPos = lastIndexOf(data, "trailer", 0);
        if (trailerPos >= 0) {
            try {
                PdfLexer lexer = new PdfLexer(data, trailerPos + 7);
                PdfObject dict = PdfObject.parse(lexer, this, false, false, false, false);
                if (dict instanceof PdfDictionary) {
                    found = (PdfDictionary) dict;
                }
            } catch (ParseException | RuntimeException e) {
                Logger.logWarning("Cannot read the trailer of the damaged PDF: " + e.getMessage());
            }
        }
        xref.putAll(entries);
        if (found == null || found.getObject("Root") == null) {
            found = new PdfDictionary(this);
            for (Integer number : entries.keySet()) {
                try {
                    PdfObject object = getObject(number);
                    if (object instanceof PdfDictionary && ((PdfDictionary) object).isType("Catalog")) {
                        found.putEntry("Root", new PdfIndirectReference(number, 0));
                    }
                } catch (ParseException | RuntimeException e) {
                    // objects that do not parse are skipped
                }
            }
        }
        xref.clear();
        objectCache.clear();
        addSection(found, 0, entries, sections);
    }

    /**
     * Loads one object by its cross-reference entry. needsDecryption decrypts the strings and
     * streams of the object with the document key.
     */
    public PdfIndirectObject loadObject(int objectNumber, XrefEntry entry, boolean needsDecryption)
            throws ParseException {
        if (entry == null || entry.isFree()) {
            return null;
        }
        if (entry.isCompressed()) {
            int[] offsets = getObjectStreamOffsets(entry.getStreamObjectNumber());
            if (offsets == null || entry.getStreamIndex() * 2 + 1 >= offsets.length) {
                return null;
            }
            PdfDictionary stream = (PdfDictionary) getObject(entry.getStreamObjectNumber());
            byte[] bytes = stream.getDecodedStream();
            int first = getIntValue(stream.getObject("First"));
            PdfLexer lexer = new PdfLexer(bytes, first + offsets[entry.getStreamIndex() * 2 + 1]);
            PdfObject content = PdfObject.parse(lexer, this, false, false, false, false);
            return new PdfIndirectObject(content, objectNumber, 0);
        }
        return PdfIndirectObject.parseIndirectObject(new PdfInputSource(data, (int) entry.getOffset()), this,
                needsDecryption);
    }

    /** The header of an object stream: object number and offset pairs. */
    private int[] getObjectStreamOffsets(int streamNumber) throws ParseException {
        int[] offsets = objectStreamOffsets.get(streamNumber);
        if (offsets == null) {
            PdfObject object = getObject(streamNumber);
            if (!(object instanceof PdfDictionary)) {
                return null;
            }
            PdfDictionary stream = (PdfDictionary) object;
            int count = getIntValue(stream.getObject("N"));
            byte[] bytes = stream.getDecodedStream();
            if (bytes == null || count < 0) {
                return null;
            }
            offsets = new int[count * 2];
            PdfLexer lexer = new PdfLexer(bytes, 0);
            for (int i = 0; i < offsets.length; i++) {
                lexer.next();
                offsets[i] = Integer.parseInt(lexer.value);
            }
            objectStreamOffsets.put(streamNumber, offsets);
        }
        return offsets;
    }

    /** The object with this number in the newest revision, or null when there is none. */
    public PdfObject getObject(int objectNumber) throws ParseException {
        PdfObject object = objectCache.get(objectNumber);
        if (object != null) {
            return object;
        }
        object = newObjects.get(objectNumber);
        if (object != null) {
            return object;
        }
        XrefEntry entry = xref.get(objectNumber);
        if (entry == null || !loading.add(objectNumber)) {
            return null;
        }
        try {
            PdfIndirectObject indirect = loadObject(objectNumber, entry,
                    cipher != null && objectNumber != encryptObjectNumber);
            if (indirect == null) {
                return null;
            }
            object = indirect.getContent();
            objectCache.put(objectNumber, object);
            return object;
        } finally {
            loading.remove(objectNumber);
        }
    }

    /** Follows an indirect reference; any other value is returned as it is. */
    public PdfObject resolveObject(PdfValue2 value) throws ParseException {
        if (value instanceof PdfIndirectReference) {
            return getObject(value.getObjectNumber());
        }
        return (PdfObject) value;
    }

    /**
     * The integer a value stands for: a number (also behind a reference), or for a page
     * dictionary its page index. -1 when there is none.
     */
    public int getIntValue(PdfValue2 value) {
        try {
            PdfObject object = resolveObject(value);
            if (object instanceof AbstractPdfNumber) {
                return ((AbstractPdfNumber) object).intValue();
            }
            if (object instanceof PdfDictionary && ((PdfDictionary) object).isType("Page")) {
                for (int i = 0; i < getPageCount(); i++) {
                    if (getPage(i).getPageDict().getObjectNumber() == object.getObjectNumber()) {
                        return i;
                    }
                }
            }
        } catch (ParseException e) {
            Logger.logWarning("Cannot resolve a number: " + e.getMessage());
        }
        return -1;
    }

    public int getObjectCount() {
        return Math.max(xref.size(), newObjects.size());
    }

    public PdfDictionary getTrailer() {
        return trailer;
    }

    public PdfDictionary getRootCatalog() throws ParseException {
        PdfObject root = trailer == null ? null : resolveObject(trailer.getObject("Root"));
        return root instanceof PdfDictionary ? (PdfDictionary) root : null;
    }

    // ---------------------------------------------------------------- pages

    private List<PdfPage> loadPages() {
        if (pages == null) {
            List<PdfPage> result = new ArrayList<>();
            try {
                PdfDictionary catalog = getRootCatalog();
                if (catalog != null) {
                    collectPages(resolveObject(catalog.getObject("Pages")), result, new HashSet<>());
                }
            } catch (ParseException e) {
                Logger.logWarning("Cannot read the page tree: " + e.getMessage());
            }
            pages = result;
        }
        return pages;
    }

    private void collectPages(PdfObject node, List<PdfPage> result, Set<Integer> seen) throws ParseException {
        if (!(node instanceof PdfDictionary)) {
            return;
        }
        PdfDictionary dict = (PdfDictionary) node;
        if (dict.getObjectNumber() > 0 && !seen.add(dict.getObjectNumber())) {
            return;
        }
        PdfValue2 kids = resolveObject(dict.getObject("Kids"));
        if (kids instanceof PdfArray && !dict.isType("Page")) {
            for (PdfObject kid : (PdfArray) kids) {
                collectPages(resolveObject(kid), result, seen);
            }
        } else if (dict.isType("Page") || dict.isType("Template") || !dict.hasKey("Type")) {
            if (!dict.hasKey("Type")) {
                dict.putEntry(PdfName.TYPE, new PdfName("Page"));
            }
            result.add(new PdfPage(this, dict.getObjectNumber(), dict.getGeneration(), dict));
        }
    }

    public int getPageCount() {
        return loadPages().size();
    }

    /** The page at index (0-based), or null. */
    public PdfPage getPage(int index) {
        List<PdfPage> list = loadPages();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public List<FloatSize> getPageDimensions() {
        List<FloatSize> sizes = new ArrayList<>();
        for (PdfPage page : loadPages()) {
            sizes.add(page.getSize());
        }
        return sizes;
    }

    /** Width of the first page. */
    public float getWidth() {
        PdfPage page = getPage(0);
        return page == null ? 0 : page.getWidth();
    }

    /** Height of the first page. */
    public float getHeight() {
        PdfPage page = getPage(0);
        return page == null ? 0 : page.getHeight();
    }

    // ---------------------------------------------------------------- facts

    public PdfRevisionList getRevisions() {
        return xrefTable;
    }

    public int getRevisionCount() {
        return xrefTable.getRevisionCount();
    }

    @Override
    public Iterator<PdfRevision> iterator() {
        return xrefTable.iterator();
    }

    public boolean hasEncryption() {
        return cipher != null;
    }

    /** True when the document is encrypted including its metadata. */
    public boolean isEncrypted() {
        return cipher != null && cipher.isMetadataEncrypted();
    }

    public PdfCipher getSecurityHandler() {
        return cipher;
    }

    public byte[] decryptBytes(byte[] bytes, int objectNumber, int generation) throws PdfParseException {
        if (cipher == null || bytes == null) {
            return bytes;
        }
        try {
            return cipher.decrypt(bytes, objectNumber, generation, false);
        } catch (ParseException e) {
            throw new PdfParseException("Cannot decrypt object " + objectNumber, e);
        }
    }

    public boolean isLinearized() {
        int limit = Math.min(data.length, 1024);
        return indexOf(data, "/Linearized", 0, limit) >= 0;
    }

    private byte[] getIdPart(int index) {
        PdfValue2 id = trailer == null ? null : trailer.getObject("ID");
        if (id instanceof PdfArray && ((PdfArray) id).size() > index) {
            PdfObject part = ((PdfArray) id).get(index);
            if (part instanceof PdfHexString) {
                return ((PdfHexString) part).toBytes();
            }
            if (part instanceof LiteralString) {
                try {
                    return ((LiteralString) part).toBytes();
                } catch (PdfException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public byte[] getIdFirst() {
        return getIdPart(0);
    }

    public byte[] getIdSecond() {
        return getIdPart(1);
    }

    public byte[] getDocumentId() {
        return getIdFirst();
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // ---------------------------------------------------------------- form fields and signatures

    /** The terminal fields of the AcroForm, in tree order. */
    public List<PdfFormField> getFormFields() {
        List<PdfFormField> fields = new ArrayList<>();
        try {
            PdfDictionary catalog = getRootCatalog();
            PdfObject acroForm = catalog == null ? null : resolveObject(catalog.getObject("AcroForm"));
            if (acroForm instanceof PdfDictionary) {
                PdfObject list = resolveObject(((PdfDictionary) acroForm).getObject("Fields"));
                if (list instanceof PdfArray) {
                    collectFields((PdfArray) list, fields, new HashSet<>());
                }
            }
        } catch (ParseException e) {
            Logger.logWarning("Cannot read the form fields: " + e.getMessage());
        }
        return fields;
    }

    private void collectFields(PdfArray list, List<PdfFormField> fields, Set<Integer> seen) throws ParseException {
        for (PdfObject item : list) {
            PdfObject object = resolveObject(item);
            if (!(object instanceof PdfDictionary)
                    || (object.getObjectNumber() > 0 && !seen.add(object.getObjectNumber()))) {
                continue;
            }
            PdfDictionary field = (PdfDictionary) object;
            PdfObject kids = resolveObject(field.getObject("Kids"));
            boolean hasChildFields = false;
            if (kids instanceof PdfArray) {
                for (PdfObject kid : (PdfArray) kids) {
                    PdfObject k = resolveObject(kid);
                    if (k instanceof PdfDictionary && ((PdfDictionary) k).hasKey("T")) {
                        hasChildFields = true;
                    }
                }
            }
            if (hasChildFields) {
                collectFields((PdfArray) kids, fields, seen);
            } else {
                PdfFormField formField = PdfFormField.createField(field);
                fields.add(formField);
                // The options of a radio group are listed as fields of their own.
                if (formField instanceof PdfRadioButtonField && kids instanceof PdfArray) {
                    for (PdfObject kid : (PdfArray) kids) {
                        PdfObject widget = resolveObject(kid);
                        if (widget instanceof PdfDictionary) {
                            fields.add(PdfFormField.createField((PdfDictionary) widget));
                        }
                    }
                }
            }
        }
    }

    public boolean hasFormFields() {
        return !getFormFields().isEmpty();
    }

    public PdfFormField findFormFieldByName(String name) {
        for (PdfFormField field : getFormFields()) {
            if (name != null && name.equals(field.getFieldName())) {
                return field;
            }
        }
        return null;
    }

    /** True for a signature dictionary, or a signature field or widget whose value is one. */
    public static boolean isSignatureDict(PdfValue2 value) {
        if (!(value instanceof PdfDictionary)) {
            return false;
        }
        PdfDictionary dict = (PdfDictionary) value;
        if (dict.isType("Sig") || dict.isType("DocTimeStamp")) {
            return true;
        }
        if (dict.hasNameValue("FT", "Sig")) {
            return true;
        }
        PdfValue2 nm = dict.getObject("NM");
        return nm instanceof PdfValue && ((PdfValue) nm).asString().startsWith("sigannotation_");
    }

    /** Signature fields whose value is a signature dictionary (signatures and document time stamps). */
    private List<PdfDictionary> getSignedValues() {
        List<PdfDictionary> values = new ArrayList<>();
        for (PdfFormField field : getFormFields()) {
            if (!"Sig".equals(field.getFieldType())) {
                continue;
            }
            try {
                PdfObject v = field.getDictionary().getResolved("V");
                if (v instanceof PdfDictionary && ((PdfDictionary) v).hasKey("ByteRange")) {
                    values.add((PdfDictionary) v);
                }
            } catch (ParseException e) {
                Logger.logWarning("Cannot read a signature value: " + e.getMessage());
            }
        }
        return values;
    }

    /** Digital signatures and document time stamps in the document. */
    public int getSignatureCount() {
        return getSignedValues().size();
    }

    /** The signatures of the document, in the order of the form fields. */
    public PdfSignedRevision[] getSignatures() throws PdfParseException {
        List<PdfDictionary> values = getSignedValues();
        PdfSignedRevision[] result = new PdfSignedRevision[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PdfSignedRevision(data, values.get(i));
        }
        return result;
    }

    /** Document time stamps among the signatures. */
    public int getTimestampCount() {
        int count = 0;
        for (PdfDictionary value : getSignedValues()) {
            if (value.isType("DocTimeStamp") || value.hasNameValue("SubFilter", "ETSI.RFC3161")) {
                count++;
            }
        }
        return count;
    }

    /** Signature fields that are not signed yet. */
    public List<PdfSubtypeField> getEmptySignatureFields() {
        List<PdfSubtypeField> result = new ArrayList<>();
        for (PdfFormField field : getFormFields()) {
            if (field instanceof PdfSubtypeField && field.getDictionary().getObject("V") == null) {
                result.add((PdfSubtypeField) field);
            }
        }
        return result;
    }

    /** Simple signatures: annotations named "sigannotation_..." on the pages. */
    public int getSimpleSignatureCount() {
        int count = 0;
        for (PdfPage page : loadPages()) {
            for (PdfDictionary annotation : page.getAnnotations()) {
                PdfValue2 nm = annotation == null ? null : annotation.getObject("NM");
                if (nm instanceof PdfValue && ((PdfValue) nm).asString().startsWith("sigannotation_")) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getSignatureAnnotationCount() {
        return getSimpleSignatureCount();
    }

    // ---------------------------------------------------------------- bytes

    /** The bytes of the document; a new document is written out first. */
    public byte[] toBytes() throws IOException {
        if (newDocument) {
            data = writeNewDocument();
        }
        return data;
    }

    public byte[] toByteArray() throws IOException {
        return toBytes();
    }

    public byte[] getRawBytes() {
        return data;
    }

    public byte[] getBytes() {
        return data;
    }

    public byte[] getContent() {
        return data;
    }

    /** Frees the parsed objects; the bytes stay. */
    public void release() {
        for (PdfObject object : objectCache.values()) {
            PdfValue2.releaseObject(object);
        }
        objectCache.clear();
        objectStreamOffsets.clear();
        if (pages != null) {
            PdfValue2.releaseAll(pages);
            pages = null;
        }
    }

    // ---------------------------------------------------------------- writing

    /** Gives the object the next free number, keeps it in the document and returns its reference. */
    public PdfIndirectReference addIndirectObject(PdfObject object) {
        int number = nextObjectNumber++;
        object.setReference(number, 0);
        newObjects.put(number, object);
        objectCache.put(number, object);
        return new PdfIndirectReference(number, 0);
    }

    public PdfIndirectReference toSignatureField(PdfObject object) {
        return addIndirectObject(object);
    }

    /**
     * Gives an object without a number the next free number. A dictionary with a Root entry is the
     * trailer of a new document and gets no number.
     */
    public void appendObject(PdfObject object) {
        if (object instanceof PdfDictionary && ((PdfDictionary) object).hasKey("Root")
                && object.getObjectNumber() == 0) {
            if (newDocument) {
                trailer = (PdfDictionary) object;
            }
            return;
        }
        int number = nextObjectNumber++;
        object.setReference(number, 0);
        if (newDocument) {
            newObjects.put(number, object);
        }
        objectCache.put(number, object);
    }

    public void addTrailer(PdfDictionary trailer) {
        this.trailer = trailer;
    }

    private byte[] writeNewDocument() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        Map<Integer, PdfIndirectObject> objects = new LinkedHashMap<>();
        for (Map.Entry<Integer, PdfObject> entry : newObjects.entrySet()) {
            objects.put(entry.getKey(), new PdfIndirectObject(entry.getValue(), entry.getKey(), 0));
        }
        PdfDictionary t = trailer == null ? new PdfDictionary(this) : trailer;
        PdfValue2 root = t.getObject("Root");
        out.write(serializeObjects(objects, t, root instanceof PdfIndirectReference ? (PdfIndirectReference) root : null,
                out.size(), null));
        return out.toByteArray();
    }

    /**
     * Writes objects, a cross-reference table and a trailer as one section that starts at byte
     * offset in the file; prevXref, when given, links it to the previous section (an
     * incremental update). When the document's cross-reference was rebuilt, the section is a full
     * table of the file's objects and the new ones, linked to none.
     */
    public byte[] serializeObjects(Map<Integer, PdfIndirectObject> entries, PdfDictionary trailer,
                                   PdfIndirectReference rootRef, int offset, Integer prevXref) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (prevXref != null) {
            out.write('\n');
        }
        TreeMap<Integer, Integer> offsets = new TreeMap<>();
        int size = trailer == null ? 0 : Math.max(0, getIntValue(trailer.getObject("Size")));
        for (Map.Entry<Integer, PdfIndirectObject> entry : entries.entrySet()) {
            PdfIndirectObject object = entry.getValue();
            if (object.getObjectNumber() <= 0 || object.getContent() == trailer) {
                continue;
            }
            offsets.put(object.getObjectNumber(), offset + out.size());
            object.writeTo(out, object.getObjectNumber() == encryptObjectNumber ? null : cipher);
            size = Math.max(size, object.getObjectNumber() + 1);
        }
        if (prevXref != null && xrefRebuilt) {
            // No section of the file to link to: the table lists the objects found in the file as well.
            for (Map.Entry<Integer, XrefEntry> entry : xref.entrySet()) {
                if (!entry.getValue().isFree() && !entry.getValue().isCompressed()) {
                    offsets.putIfAbsent(entry.getKey(), (int) entry.getValue().getOffset());
                    size = Math.max(size, entry.getKey() + 1);
                }
            }
            prevXref = null;
        }
        int xrefPosition = offset + out.size();
        StringBuilder table = new StringBuilder("xref\n");
        if (prevXref == null) {
            table.append("0 ").append(size).append("\n0000000000 65535 f \n");
            for (int number = 1; number < size; number++) {
                Integer position = offsets.get(number);
                table.append(position == null ? "0000000000 65535 f \n" : String.format("%010d 00000 n \n", position));
            }
        } else {
            table.append("0 1\n0000000000 65535 f \n");
            Integer runStart = null;
            List<Integer> run = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : offsets.entrySet()) {
                if (runStart != null && entry.getKey() != runStart + run.size()) {
                    appendRun(table, runStart, run);
                    run.clear();
                    runStart = null;
                }
                if (runStart == null) {
                    runStart = entry.getKey();
                }
                run.add(entry.getValue());
            }
            if (runStart != null) {
                appendRun(table, runStart, run);
            }
        }
        out.write(table.toString().getBytes(StandardCharsets.US_ASCII));
        PdfDictionary t = new PdfDictionary(this);
        if (trailer != null) {
            for (Map.Entry<PdfName, PdfValue2> entry : trailer.getEntries().entrySet()) {
                String key = entry.getKey().getName();
                if (!key.equals("Prev") && !key.equals("XRefStm") && !key.startsWith("Prop_")) {
                    t.putEntry(entry.getKey(), entry.getValue());
                }
            }
        }
        t.putEntry("Size", PdfInteger.valueOf(size));
        if (rootRef != null) {
            t.putEntry("Root", rootRef);
        }
        if (prevXref != null) {
            t.putEntry("Prev", PdfInteger.valueOf(prevXref));
        }
        out.write("trailer\n".getBytes(StandardCharsets.US_ASCII));
        t.writeTo(out, null);
        out.write(("\nstartxref\n" + xrefPosition + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void appendRun(StringBuilder table, int start, List<Integer> run) {
        table.append(start).append(' ').append(run.size()).append('\n');
        for (Integer position : run) {
            table.append(String.format("%010d 00000 n \n", position));
        }
    }


    /** Page attributes a page may take over from its ancestors in the page tree. */
    private static final String[] INHERITED_PAGE_KEYS = {"Resources", "MediaBox", "CropBox", "Rotate"};

    /**
     * Appends the pages of the other PDF after the last page of this one, as an incremental
     * update: the objects of the other document are taken over behind this document's objects
     * (renumbered by the builder) and its pages are hung into this document's page tree root.
     * Only the pages come over, not the other document's catalog (form, outlines). The document
     * then holds the merged bytes.
     */
    public void append(byte[] other) throws ParseException, PdfException, IOException {
        if (cipher != null) {
            throw new PdfException("Encrypted documents cannot be merged", 3);
        }
        PdfDocument source = new PdfDocument(other);
        if (source.cipher != null) {
            throw new PdfException("Encrypted documents cannot be merged", 3);
        }
        List<PdfPage> sourcePages = source.loadPages();
        PdfDictionary sourceCatalog = source.getRootCatalog();
        // Attributes a page inherits from the other page tree are put on the page itself, as it
        // gets a new parent.
        for (PdfPage page : sourcePages) {
            if (page.getPageDict().getObjectNumber() <= 0) {
                throw new PdfException("The document to append has a page without object number", 1);
            }
            PdfDictionary pageDict = page.getPageDict();
            for (String key : INHERITED_PAGE_KEYS) {
                PdfObject node = source.resolveObject(pageDict.getObject("Parent"));
                Set<Integer> seen = new HashSet<>();
                while (!pageDict.hasKey(key) && node instanceof PdfDictionary && seen.add(node.getObjectNumber())) {
                    PdfValue2 value = ((PdfDictionary) node).getObject(key);
                    if (value != null) {
                        pageDict.putEntry(key, value.copy());
                    }
                    node = source.resolveObject(((PdfDictionary) node).getObject("Parent"));
                }
            }
        }

        // The numbers are taken before appending: appending renumbers the objects.
        List<Integer> pageNumbers = new ArrayList<>();
        for (PdfPage page : sourcePages) {
            pageNumbers.add(page.getPageDict().getObjectNumber());
        }
        PdfDocumentBuilder builder = new PdfDocumentBuilder(this);
        int offset = nextObjectNumber - 1;
        for (Integer number : new TreeMap<>(source.xref).keySet()) {
            PdfObject object = source.getObject(number);
            if (object == null || object == sourceCatalog || object instanceof PdfDictionary
                    && (((PdfDictionary) object).isType("XRef") || ((PdfDictionary) object).isType("ObjStm"))) {
                continue;
            }
            builder.appendObject(object, offset);
        }
        nextObjectNumber += source.nextObjectNumber - 1;

        PdfValue2 rootValue = builder.getCatalog().getObject("Pages");
        PdfDictionary root = ((PdfDictionary) resolveObject(rootValue)).copy();
        root.setReference(rootValue.getObjectNumber(), rootValue.getGeneration());
        PdfValue2 kidsValue = root.getObject("Kids");
        PdfArray kids = (PdfArray) resolveObject(kidsValue);
        if (kidsValue instanceof PdfIndirectReference) {
            kids = kids.copy();
            kids.setReference(kidsValue.getObjectNumber(), kidsValue.getGeneration());
            builder.createObjectEntry(kids);
        } else {
            root.putEntry(PdfName.KIDS, kids);
        }
        for (int i = 0; i < sourcePages.size(); i++) {
            sourcePages.get(i).getPageDict().putEntry(PdfName.PARENT, root.toReference());
            kids.add(new PdfIndirectReference(pageNumbers.get(i) + offset, 0));
        }
        root.putEntry(PdfName.COUNT, PdfInteger.valueOf(getPageCount() + sourcePages.size()));
        builder.createObjectEntry(root);
        load(builder.serialize());
    }

    // ---------------------------------------------------------------- filling and signing

    /** Fills the form fields named by the items; a changed document is written as an incremental update. */
    public static PdfDocumentHolder fillFormFields(byte[] pdf, PdfFormFieldItem[] items)
            throws ParseException, PdfException, IOException {
        return fillFormFields(new PdfDocument(pdf), items);
    }

    public static PdfDocumentHolder fillFormFields(PdfDocument document, PdfFormFieldItem[] items)
            throws ParseException, PdfException, IOException {
        if (items == null || items.length == 0) {
            return new PdfDocumentHolder(document, false);
        }
        PdfDocumentBuilder builder = new PdfDocumentBuilder(document);
        if (!applyFormValues(document, builder, items, false)) {
            return new PdfDocumentHolder(document, false);
        }
        PdfDocument result = new PdfDocument(builder.serialize());
        result.setFileName(document.getFileName());
        return new PdfDocumentHolder(result, true);
    }

    /** Adds the widget fields as new form fields; the changed document is written as an incremental update. */
    public static PdfDocumentHolder fillFormFields(PdfDocument document, List<? extends WidgetField> fields)
            throws ParseException, PdfException, IOException {
        if (fields == null || fields.isEmpty()) {
            return new PdfDocumentHolder(document, false);
        }
        PdfDocumentBuilder builder = new PdfDocumentBuilder(document);
        for (WidgetField field : fields) {
            builder.addFormField(field);
        }
        PdfDocument result = new PdfDocument(builder.serialize());
        result.setFileName(document.getFileName());
        return new PdfDocumentHolder(result, true);
    }

    /** Sets the values of the named fields through the builder; true when a field was changed. */
    private static boolean applyFormValues(PdfDocument document, PdfDocumentBuilder builder, PdfFormFieldItem[] items,
                                           boolean readOnly) throws ParseException, PdfException {
        boolean changed = false;
        for (PdfFormFieldItem item : items) {
            if (item == null || item.getName() == null) {
                continue;
            }
            PdfFormField field = document.findFormFieldByName(item.getName());
            if (field == null) {
                Logger.logWarning("Form field '" + item.getName() + "' is not in the document.");
                continue;
            }
            Object value = item.getValue();
            String text = value == null ? "" : String.valueOf(value);
            boolean on = value instanceof Boolean ? (Boolean) value
                    : "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
            if (field instanceof PdfComboBoxField) {
                ((PdfComboBoxField) field).setValue(builder, text);
            } else if (field instanceof OptionsFormField) {
                ((OptionsFormField) field).setOptionValue(builder, text);
            } else if (field instanceof CheckBoxField3) {
                ((CheckBoxField3) field).setValue(builder, on);
            } else if (field instanceof PdfCheckBoxField) {
                ((PdfCheckBoxField) field).setCheckedState(builder, on);
            } else if (field instanceof PdfRadioButtonField) {
                ((PdfRadioButtonField) field).setValue(builder, text);
            } else {
                Logger.logWarning("Form field '" + item.getName() + "' of type " + field.getFieldType() + " cannot be filled.");
                continue;
            }
            if (readOnly) {
                field.setReadOnly(builder, true);
            }
            changed = true;
        }
        return changed;
    }

    /** Bytes of the signed document once a signature was prepared, else null. */
    private byte[] preparedData;
    private int contentsOffset;
    private int contentsLength;

    /**
     * Adds an invisible signature field on the first page with a signature dictionary whose
     * Contents has room for reserve bytes, fills the form items, and writes all as an incremental
     * update. Returns the bytes the signature covers (the file without the Contents value, per
     * /ByteRange); writeSignature then puts the signature in.
     */
    public byte[] prepareSignature(int reserve, Date signingTime, PdfFormFieldItem[] formFields, boolean readOnly)
            throws IOException, ParseException, PdfException {
        return prepareSignature(reserve, null, signingTime, null, formFields, readOnly);
    }

    /**
     * Prepares a signature as above; with annotations, each annotation's widget (or simple
     * signature annotation) is built on its page at its rectangle, else the invisible field goes
     * on the page pageIndex (the first page when null).
     */
    private byte[] prepareSignature(int reserve, Integer pageIndex, Date signingTime, PDFAnnotationDataItem[] annotations,
                                    PdfFormFieldItem[] formFields, boolean readOnly)
            throws IOException, ParseException, PdfException {
        if (cipher != null) {
            throw new PdfException("Encrypted documents cannot be signed", 3);
        }
        PdfDocumentBuilder builder = new PdfDocumentBuilder(this);
        if (formFields != null) {
            applyFormValues(this, builder, formFields, readOnly);
        }
        Date time = signingTime == null ? new Date() : signingTime;
        SignatureFieldManager manager = annotations == null || annotations.length == 0
                ? null : new SignatureFieldManager(this, builder);
        PdfDictionary signature = manager == null ? new PdfDictionary(this) : manager.getSignatureDict();
        signature.putEntry(PdfName.TYPE, new PdfName("Sig"));
        signature.putEntry(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
        signature.putEntry("SubFilter", new PdfName("ETSI.CAdES.detached"));
        signature.putEntry("M", PdfDateParser.toPdfDate(time));
        signature.putEntry(PdfName.BYTE_RANGE, new PdfArray(new int[] {0, BYTE_RANGE_PLACEHOLDER,
            BYTE_RANGE_PLACEHOLDER, BYTE_RANGE_PLACEHOLDER}));
        signature.putEntry(PdfName.CONTENTS, new PdfHexString(new byte[Math.max(reserve, 1024)]));
        PdfIndirectReference signatureRef = builder.createObjectEntry(signature).getContent().toReference();
        if (manager != null) {
            for (PDFAnnotationDataItem item : annotations) {
                manager.prepareAnnotationPage(item);
                if (!item.getIsInitials() && !item.getIsEndorsement() && !item.getIsAnnotationOnly()) {
                    manager.setSignatureMetadata(item);
                    manager.updateFormFieldForSignature(item);
                }
                manager.insertSignature(item, time, 0, true);
                manager.addPendingFieldsToForm(item);
            }
            builder.registerCatalog();
            return reserveContents(builder, signatureRef);
        }

        PdfDictionary page = builder.getPageDictionary(pageIndex == null ? 0 : Math.max(0, Math.min(pageIndex, getPageCount() - 1)));
        PdfDictionary widget = new PdfDictionary(this);
        widget.putEntry(PdfName.TYPE, PdfName.ANNOT);
        widget.putEntry("Subtype", new PdfName("Widget"));
        widget.putEntry(PdfName.FT, new PdfName("Sig"));
        widget.putEntry("T", new LiteralString("Signature" + (getSignatureCount() + 1)));
        widget.putEntry(PdfName.V, signatureRef);
        widget.putEntry(PdfName.F, PdfInteger.valueOf(132));
        widget.putEntry("Rect", new PdfArray(new int[] {0, 0, 0, 0}));
        widget.putEntry("P", page.toReference());
        PdfIndirectReference widgetRef = builder.createObjectEntry(widget).getContent().toReference();

        PdfObject annots = resolveObject(page.getObject("Annots"));
        PdfArray pageAnnots = annots instanceof PdfArray ? (PdfArray) annots : new PdfArray();
        pageAnnots.add(widgetRef);
        if (page.getObject("Annots") instanceof PdfIndirectReference) {
            builder.createObjectEntry(pageAnnots);
        } else {
            page.putEntry(PdfName.ANNOTS, pageAnnots);
        }
        builder.createObjectEntry(page);

        PdfDictionary catalog = builder.getCatalog();
        PdfDictionary acroForm = builder.getAcroForm();
        if (acroForm == null) {
            acroForm = new PdfDictionary(this);
            catalog.putEntry(PdfName.ACRO_FORM, acroForm);
        } else if (catalog.getObject("AcroForm") instanceof PdfIndirectReference) {
            builder.createObjectEntry(acroForm);
        }
        PdfObject fields = resolveObject(acroForm.getObject("Fields"));
        PdfArray fieldList = fields instanceof PdfArray ? (PdfArray) fields : new PdfArray();
        fieldList.add(widgetRef);
        if (acroForm.getObject("Fields") instanceof PdfIndirectReference) {
            builder.createObjectEntry(fieldList);
        } else {
            acroForm.putEntry(PdfName.FIELDS, fieldList);
        }
        acroForm.putEntry("SigFlags", PdfInteger.valueOf(3));
        builder.registerCatalog();
        return reserveContents(builder, signatureRef);
    }

    /**
     * Writes the update, fills /ByteRange around the Contents value of the signature dictionary
     * and keeps the bytes for writeSignature; returns the bytes the signature covers.
     */
    private byte[] reserveContents(PdfDocumentBuilder builder, PdfIndirectReference signatureRef)
            throws IOException, ParseException, PdfException {
        byte[] bytes = builder.serialize();
        int sigStart = lastIndexOf(bytes, signatureRef.getObjectNumber() + " 0 obj", data.length);
        int rangeStart = indexOf(bytes, "/ByteRange", sigStart, bytes.length);
        int contentsKey = indexOf(bytes, "/Contents", sigStart, bytes.length);
        if (sigStart < 0 || rangeStart < 0 || contentsKey < 0) {
            throw new PdfException("The signature dictionary was not written as expected", 3);
        }
        int open = indexOf(bytes, "<", contentsKey, bytes.length);
        int close = indexOf(bytes, ">", open, bytes.length) + 1;
        int arrayStart = indexOf(bytes, "[", rangeStart, bytes.length);
        int arrayEnd = indexOf(bytes, "]", arrayStart, bytes.length);
        String range = "[0 " + open + " " + close + " " + (bytes.length - close);
        if (range.length() > arrayEnd - arrayStart) {
            throw new PdfException("The byte range does not fit its placeholder", 3);
        }
        byte[] text = String.format("%-" + (arrayEnd - arrayStart) + "s", range).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, bytes, arrayStart, text.length);
        preparedData = bytes;
        contentsOffset = open + 1;
        contentsLength = close - open - 2;
        byte[] covered = new byte[bytes.length - (close - open)];
        System.arraycopy(bytes, 0, covered, 0, open);
        System.arraycopy(bytes, close, covered, open, bytes.length - close);
        return covered;
    }

    /** Bytes reserved in Contents for the signature (CMS with certificates, time stamp and revocation data). */
    public static final int SIGNATURE_RESERVE = 24000;

    /**
     * Prepares a signature (see prepareSignature) for the signing time, annotations and form values
     * and returns the bytes to hash. The same inputs give the same bytes, so the hash can be
     * computed again after remote signing. Without annotations the signature field is invisible,
     * on the given page.
     */
    public byte[] signDocument(Integer page, Date signingTime, PDFAnnotationDataItem[] annotations,
                               PdfFormFieldItem[] formFields, boolean readOnly) throws IOException, ParseException, PdfException {
        return prepareSignature(SIGNATURE_RESERVE, page, signingTime, annotations, formFields, readOnly);
    }

    /**
     * Signs the document with a simple signature (no cryptographic one): each annotation is put on
     * its page as a simple signature annotation ("sigannotation_..."), never as a signature field,
     * with its signature infos in the document info; the form fields get their values and, with
     * lockFormFields, are all made read-only; the signing time becomes the modification date. The
     * changes are written as an incremental update; returns the signed bytes, which the document
     * then holds.
     */
    public byte[] sign(Date signingTime, PDFAnnotationDataItem[] annotations, PdfFormFieldItem[] formFields,
                       boolean lockFormFields) throws ParseException, IOException, PdfException {
        if (cipher != null) {
            throw new PdfException("Encrypted documents cannot be signed", 3);
        }
        PdfDocumentBuilder builder = new PdfDocumentBuilder(this);
        SignatureFieldManager manager = new SignatureFieldManager(this, builder);
        manager.applyFormValues(formFields, lockFormFields);
        if (annotations != null) {
            for (PDFAnnotationDataItem item : annotations) {
                if (!item.getIsInitials() && !item.getIsEndorsement()) {
                    item.setIsAnnotationOnly(true);
                }
                manager.registerAnnotation(item);
                manager.prepareAnnotationPage(item);
                manager.insertSignature(item, signingTime, 0, false);
                manager.addSignatureInfo(item, true);
            }
        }
        manager.setInfoDate(signingTime == null ? new Date() : signingTime, true);
        byte[] signed = builder.serialize();
        load(signed);
        return signed;
    }

    /** Puts the signature (CMS) into the Contents of the prepared signature; the document then holds the signed bytes. */
    public void writeSignature(byte[] signature) throws PdfException, ParseException {
        if (preparedData == null) {
            throw new PdfException("No signature was prepared for this document", 3);
        }
        byte[] signed = insertSignature(preparedData, signature, contentsOffset, contentsLength, contentsOffset + contentsLength);
        preparedData = null;
        load(signed);
    }

    /**
     * Writes the signature as hex digits into the Contents value of contentsLength hex digits at
     * contentsOffset, in place; the rest of the value is filled with zeros. Returns the array.
     */
    public static byte[] insertSignature(byte[] pdf, byte[] signature, int contentsOffset, int contentsLength,
                                         int contentsEnd) throws PdfException {
        byte[] hex = DeviceHashCodec.toHex(signature).getBytes(StandardCharsets.US_ASCII);
        if (hex.length > contentsLength || contentsEnd - contentsOffset < hex.length) {
            throw new PdfException("The signature of " + signature.length + " bytes does not fit the reserved space of "
                    + contentsLength / 2 + " bytes", 4);
        }
        System.arraycopy(hex, 0, pdf, contentsOffset, hex.length);
        java.util.Arrays.fill(pdf, contentsOffset + hex.length, contentsOffset + contentsLength, (byte) '0');
        return pdf;
    }

    private static final int BYTE_RANGE_PLACEHOLDER = 1_000_000_000;


    /**
     * Adds validation data (DER certificates, OCSP responses and CRLs) to the document security
     * store /DSS of the catalog as an incremental update; existing entries are kept, data already
     * in the store is not added twice. The document then holds the updated bytes.
     */
    public void addValidationInfo(byte[][] certificates, byte[][] ocspResponses, byte[][] crls)
            throws IOException, ParseException, PdfException {
        PdfDocumentBuilder builder = new PdfDocumentBuilder(this);
        PdfDictionary catalog = builder.getCatalog();
        PdfObject existing = resolveObject(catalog.getObject("DSS"));
        PdfDictionary dss = existing instanceof PdfDictionary ? (PdfDictionary) existing : new PdfDictionary(this);
        boolean changed = addDssEntries(builder, dss, "Certs", certificates)
                | addDssEntries(builder, dss, "OCSPs", ocspResponses)
                | addDssEntries(builder, dss, "CRLs", crls);
        if (!changed) {
            return;
        }
        dss.putEntry(PdfName.TYPE, new PdfName("DSS"));
        PdfIndirectReference dssRef = builder.createObjectEntry(dss).getContent().toReference();
        catalog.putEntry("DSS", dssRef);
        builder.registerCatalog();
        load(builder.serialize());
    }

    /**
     * Adds the validation data to the document security store, then prepares a signature with room
     * for reserve bytes over the result (see prepareSignature) and returns the bytes it covers.
     */
    public byte[] signWithValidationInfo(int reserve, AbstractCertificate[] certificates, OcspResponse[] ocspResponses,
                                         CrlResponse[] crls, PdfFormFieldItem[] formFields, boolean readOnly)
            throws IOException, ParseException, PdfException {
        addValidationInfo(certificates, ocspResponses, crls);
        return prepareSignature(reserve, null, formFields, readOnly);
    }

    /**
     * Adds certificates, OCSP responses and CRLs to the document security store, as
     * addValidationInfo(byte[][], byte[][], byte[][]) does with their encodings.
     */
    public void addValidationInfo(AbstractCertificate[] certificates, OcspResponse[] ocspResponses, CrlResponse[] crls)
            throws IOException, ParseException, PdfException {
        byte[][] certs = certificates == null ? null : new byte[certificates.length][];
        for (int i = 0; certs != null && i < certs.length; i++) {
            certs[i] = certificates[i] == null ? null : certificates[i].getEncoded();
        }
        byte[][] ocsps = ocspResponses == null ? null : new byte[ocspResponses.length][];
        for (int i = 0; ocsps != null && i < ocsps.length; i++) {
            ocsps[i] = ocspResponses[i] == null ? null : ocspResponses[i].getEncoded();
        }
        byte[][] crlData = crls == null ? null : new byte[crls.length][];
        for (int i = 0; crlData != null && i < crlData.length; i++) {
            crlData[i] = crls[i] == null ? null : crls[i].getEncoded();
        }
        addValidationInfo(certs, ocsps, crlData);
    }

    /**
     * The OCSP responses in the document security store (/DSS /OCSPs of the catalog), or null when
     * the document has none. A response that cannot be parsed is skipped with a warning.
     */
    public OcspResponse[] getDssOcsps() throws ParseException {
        PdfObject dss = resolveObject(getRootCatalog().getObject("DSS"));
        if (!(dss instanceof PdfDictionary)) {
            return null;
        }
        PdfObject ocsps = resolveObject(((PdfDictionary) dss).getObject("OCSPs"));
        if (!(ocsps instanceof PdfArray)) {
            return null;
        }
        List<OcspResponse> result = new ArrayList<>();
        for (PdfObject item : (PdfArray) ocsps) {
            PdfObject stream = resolveObject(item);
            if (!(stream instanceof PdfDictionary)) {
                continue;
            }
            try {
                result.add(new OcspResponse(((PdfDictionary) stream).getDecodedStream()));
            } catch (ParseException e) {
                Logger.logWarning("Skipping an OCSP response of the DSS that cannot be parsed: " + e.getMessage());
            }
        }
        return result.toArray(new OcspResponse[0]);
    }

    private boolean addDssEntries(PdfDocumentBuilder builder, PdfDictionary dss, String key, byte[][] items)
            throws ParseException {
        if (items == null || items.length == 0) {
            return false;
        }
        PdfObject current = resolveObject(dss.getObject(key));
        PdfArray array = current instanceof PdfArray ? (PdfArray) current : new PdfArray();
        List<byte[]> present = new ArrayList<>();
        for (PdfObject item : array) {
            PdfObject stream = resolveObject(item);
            if (stream instanceof PdfDictionary) {
                present.add(((PdfDictionary) stream).getDecodedStream());
            }
        }
        boolean changed = false;
        for (byte[] item : items) {
            if (item == null || present.stream().anyMatch(p -> java.util.Arrays.equals(p, item))) {
                continue;
            }
            PdfDictionary stream = new PdfDictionary(this, item, true);
            array.add(builder.createObjectEntry(stream).getContent().toReference());
            present.add(item);
            changed = true;
        }
        if (changed) {
            if (dss.getObject(key) instanceof PdfIndirectReference) {
                builder.createObjectEntry(array);
            } else {
                dss.putEntry(key, array);
            }
        }
        return changed;
    }

    // ---------------------------------------------------------------- signature annotations

    /** Size of an annotation whose item gives none, in points. */
    private static final float DEFAULT_ANNOTATION_WIDTH = 180f;
    private static final float DEFAULT_ANNOTATION_HEIGHT = 60f;
    /** Distance of predefined positions from the page edges, in points. */
    private static final float ANNOTATION_MARGIN = 36f;
    /** The predefined position used when an item gives none: first page, bottom, right. */
    private static final int DEFAULT_ANNOTATION_POSITION = 6;

    /**
     * The page a signature annotation goes on. An existing signature field gives its own page;
     * a position array gives its page (indexes from 0, clamped to the document); predefined
     * positions 1 to 6 mean the first page, 7 to 18 the last page (13 to 18 on a blank page added
     * after it, which SignatureFieldManager creates); no position means the first page.
     */
    public PageEntry computeAnnotationRect(PDFAnnotationDataItem item) throws ParseException {
        int count = getPageCount();
        if (count < 1) {
            throw new ParseException("The document has no page for the signature annotation.", 0);
        }
        int index = 0;
        String fieldName = item.getPdfSigPositionInFormField();
        PdfFormField field = StringUtil.isNullOrEmpty(fieldName) || item.getIsVirtualFormField()
                ? null : findFormFieldByName(fieldName);
        if (field != null) {
            index = field.getPage();
        } else if (item.getPdfSigPositionArray() != null && item.getPdfSigPositionArray().length > 0) {
            index = item.getPdfSigPositionArray()[0];
        } else if (item.getPdfSigPosition() >= 7 && item.getPdfSigPosition() <= 18) {
            index = count - 1;
        }
        index = Math.max(0, Math.min(index, count - 1));
        return new PageEntry(index, getPage(index));
    }

    /**
     * The rectangle (llx, lly, urx, ury) of a new signature annotation on a page with the given
     * media box: from the position array (left and top measured from the upper left corner, in
     * points or in percent of the page size) or from the predefined position.
     */
    static float[] computeAnnotationBox(PDFAnnotationDataItem item, PdfRectangle mediaBox) {
        float width = item.getPdfSigWidth() != null && item.getPdfSigWidth() > 0
                ? item.getPdfSigWidth() : DEFAULT_ANNOTATION_WIDTH;
        float height = item.getPdfSigHeight() != null && item.getPdfSigHeight() > 0
                ? item.getPdfSigHeight() : DEFAULT_ANNOTATION_HEIGHT;
        float pageWidth = mediaBox.width;
        float pageHeight = mediaBox.height;
        float left;
        float top;
        int[] array = item.getPdfSigPositionArray();
        if (array != null && array.length >= 3) {
            left = item.isPdfSignaturePositionUsesPercent() ? array[1] * pageWidth / 100f : array[1];
            top = item.isPdfSignaturePositionUsesPercent() ? array[2] * pageHeight / 100f : array[2];
        } else {
            int position = item.hasDefaultPosition() ? item.getPdfSigPosition() : DEFAULT_ANNOTATION_POSITION;
            int slot = (position - 1) % 6;
            int column = slot % 3;
            left = column == 0 ? ANNOTATION_MARGIN
                    : column == 1 ? (pageWidth - width) / 2f : pageWidth - ANNOTATION_MARGIN - width;
            top = slot < 3 ? ANNOTATION_MARGIN : pageHeight - ANNOTATION_MARGIN - height;
        }
        float llx = mediaBox.llx + left;
        float ury = mediaBox.lly + pageHeight - top;
        return new float[] {llx, ury - height, llx + width, ury};
    }

    /**
     * Adds the annotation of a signature to a page: for a signature, a signature field widget whose
     * value is the signature dictionary (object number sigObjectNumber), or the existing field
     * formField; for initials, an endorsement or an annotation only, a simple signature annotation
     * (named "sigannotation_..."), which is no form field. A visible annotation gets an appearance
     * with the item's texts (signer, date and time, reason, location, description or initials),
     * colours and frame; an invisible one gets an empty rectangle. New widgets are added to
     * pageAnnots and, for signatures, to fieldsArray.
     *
     * @param authorityFormat the signature format, passed on from SignatureFieldManager
     */
    public void buildSignatureAnnotation(PdfDocumentBuilder writer, PdfDictionary pageDict, PdfArray pageAnnots,
                                         PdfArray fieldsArray, int sigObjectNumber, int authorityFormat,
                                         PdfDictionary formField, PDFAnnotationDataItem item, Date time)
            throws ParseException {
        boolean simple = item.getIsInitials() || item.getIsEndorsement() || item.getIsAnnotationOnly();
        boolean visible = item.getPdfDisplayAnnotation();
        if (formField != null && !simple) {
            // The existing field keeps its place; it only gets the appearance.
            PdfObject rect = formField.getResolved("Rect");
            if (visible && rect instanceof PdfArray) {
                PdfRectangle box = PdfRectangle.fromArray((PdfArray) rect);
                formField.putEntry(PdfName.AP, appearanceDictionary(writer, item, time, box.width, box.height));
            }
            writer.createObjectEntry(formField);
            return;
        }
        float[] box = visible
                ? computeAnnotationBox(item, computeAnnotationRect(item).getPage().getMediaBox())
                : new float[] {0, 0, 0, 0};
        PdfDictionary widget = new PdfDictionary(this);
        widget.putEntry(PdfName.TYPE, PdfName.ANNOT);
        widget.putEntry("Rect", new PdfArray(box));
        widget.putEntry("P", pageDict.toReference());
        // print and locked
        widget.putEntry(PdfName.F, PdfInteger.valueOf(132));
        if (time != null) {
            widget.putEntry(PdfName.M, PdfDateParser.toPdfDate(time));
        }
        if (visible) {
            widget.putEntry(PdfName.AP, appearanceDictionary(writer, item, time, box[2] - box[0], box[3] - box[1]));
        }
        int annotationNumber = getSimpleSignatureCount() + getSignatureCount() + 1;
        if (simple) {
            widget.putEntry("Subtype", new PdfName("Stamp"));
            widget.putEntry("NM", new LiteralString("sigannotation_" + annotationNumber));
        } else {
            String name = StringUtil.isNullOrEmpty(item.getPdfSigPositionInFormField())
                    ? "Signature" + annotationNumber : item.getPdfSigPositionInFormField();
            widget.putEntry("Subtype", new PdfName("Widget"));
            widget.putEntry(PdfName.FT, new PdfName("Sig"));
            widget.putEntry("T", new LiteralString(name));
            widget.putEntry(PdfName.V, new PdfIndirectReference(sigObjectNumber, 0));
        }
        PdfIndirectReference widgetRef = writer.createObjectEntry(widget, true).getContent().toReference();
        if (pageAnnots != null) {
            pageAnnots.add(widgetRef);
        }
        if (!simple && fieldsArray != null) {
            fieldsArray.add(widgetRef);
        }
    }

    /** The /AP dictionary with the normal appearance of a signature annotation of the given size. */
    private PdfDictionary appearanceDictionary(PdfDocumentBuilder writer, PDFAnnotationDataItem item, Date time,
                                               float width, float height) {
        PdfDictionary resources = new PdfDictionary(this);
        PdfDictionary fonts = new PdfDictionary(this);
        resources.putEntry(PdfName.FONT, fonts);
        String font = writer.addFont(fonts, FontFactory.FontName.Helvetica);
        byte[] content = appearanceContent(item, time, width, height, font);
        PdfDictionary stream = new PdfDictionary(this, content, true);
        stream.putEntry(PdfName.TYPE, PdfName.XOBJECT);
        stream.putEntry("Subtype", new PdfName("Form"));
        stream.putEntry("BBox", new PdfArray(new float[] {0, 0, width, height}));
        stream.putEntry(PdfName.RESOURCES, resources);
        PdfDictionary ap = new PdfDictionary(this);
        ap.putEntry("N", writer.createObjectEntry(stream, true).getContent().toReference());
        return ap;
    }

    /**
     * The lines an annotation shows, in order; the show flags default to shown for signer and date.
     * %FILENAME% in the reason becomes the file name, as in the signature dictionary.
     */
    List<String> annotationLines(PDFAnnotationDataItem item, Date time) {
        List<String> lines = new ArrayList<>();
        if (item.getIsInitials()) {
            if (!StringUtil.isNullOrEmpty(item.getPdfSigUserInitial())) {
                lines.add(item.getPdfSigUserInitial());
            }
            return lines;
        }
        if (!Boolean.FALSE.equals(item.getPdfSigShowContactInfo()) && !StringUtil.isNullOrEmpty(item.getPdfSigContactInfo())) {
            String name = item.getPdfSigContactInfo();
            if (!StringUtil.isNullOrEmpty(item.getProcurationSignerNameAddition())) {
                name = name + " " + item.getProcurationSignerNameAddition();
            }
            lines.add(name);
        }
        boolean showDate = !Boolean.FALSE.equals(item.getPdfSigShowDate());
        boolean showTime = !Boolean.FALSE.equals(item.getPdfSigShowTime());
        if (time != null && (showDate || showTime)) {
            String pattern = showDate && showTime ? "yyyy-MM-dd HH:mm:ss z" : showDate ? "yyyy-MM-dd" : "HH:mm:ss z";
            lines.add(new java.text.SimpleDateFormat(pattern).format(time));
        }
        if (Boolean.TRUE.equals(item.getPdfShowReason()) && !StringUtil.isNullOrEmpty(item.getPdfSigReason())) {
            String reason = item.getPdfSigReason();
            if (fileName != null) {
                reason = StringUtil.replaceAllOccurrences(reason, "%FILENAME%", fileName);
            }
            lines.add(reason);
        }
        if (Boolean.TRUE.equals(item.getPdfShowLocation()) && !StringUtil.isNullOrEmpty(item.getPdfSigLocation())) {
            lines.add(item.getPdfSigLocation());
        }
        if (Boolean.TRUE.equals(item.getPdfShowDescription()) && !StringUtil.isNullOrEmpty(item.getPdfSigDescription())) {
            lines.add(item.getPdfSigDescription());
        }
        return lines;
    }

    /**
     * The content stream of an annotation appearance: background, frame, then the lines from the
     * top, in Helvetica (resource name font), shrunk to fit the box.
     */
    private byte[] appearanceContent(PDFAnnotationDataItem item, Date time, float width, float height, String font) {
        StringBuilder cs = new StringBuilder();
        if (item.getPdfSigBackgroundColor() != null && !Boolean.TRUE.equals(item.getPdfTransparentBackground())) {
            cs.append(colorOperands(item.getPdfSigBackgroundColor())).append(" rg 0 0 ")
              .append(number(width)).append(' ').append(number(height)).append(" re f\n");
        }
        int frame = item.getFrameThickness() == null ? 0 : item.getFrameThickness();
        if (frame > 0) {
            java.awt.Color frameColor = item.getFrameColor() == null ? java.awt.Color.BLACK : item.getFrameColor();
            cs.append(colorOperands(frameColor)).append(" RG ").append(frame).append(" w ")
              .append(number(frame / 2f)).append(' ').append(number(frame / 2f)).append(' ')
              .append(number(width - frame)).append(' ').append(number(height - frame)).append(" re S\n");
        }
        List<String> lines = annotationLines(item, time);
        float padding = item.getPdfSigPadding() == null ? 4f : item.getPdfSigPadding();
        float fontSize = item.getPdfSigFontSize() == null || item.getPdfSigFontSize() <= 0 ? 10f : item.getPdfSigFontSize();
        float available = Math.max(1f, width - 2 * padding);
        for (String line : lines) {
            float lineWidth = FontFactory.measureWidth(fontSize, line, false);
            if (lineWidth > available) {
                fontSize = fontSize * available / lineWidth;
            }
        }
        if (!lines.isEmpty()) {
            float leading = fontSize * 1.2f;
            fontSize = Math.min(fontSize, Math.max(1f, (height - 2 * padding) / (lines.size() * 1.2f)));
            leading = fontSize * 1.2f;
            java.awt.Color color = item.getPdfSigFontColor() == null ? java.awt.Color.BLACK : item.getPdfSigFontColor();
            cs.append("BT ").append(colorOperands(color)).append(" rg /").append(font).append(' ')
              .append(number(fontSize)).append(" Tf ").append(number(leading)).append(" TL ")
              .append(number(padding)).append(' ').append(number(height - padding - fontSize)).append(" Td\n");
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    cs.append("T* ");
                }
                cs.append(literal(lines.get(i))).append(" Tj\n");
            }
            cs.append("ET\n");
        }
        return cs.toString().getBytes(java.nio.charset.Charset.forName("windows-1252"));
    }

    private static String colorOperands(java.awt.Color color) {
        return number(color.getRed() / 255f) + " " + number(color.getGreen() / 255f) + " " + number(color.getBlue() / 255f);
    }

    private static String number(float value) {
        String text = String.format(java.util.Locale.ROOT, "%.3f", value);
        text = text.replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /** A PDF literal string of the text, with the characters ( ) and \ escaped. */
    private static String literal(String text) {
        StringBuilder sb = new StringBuilder("(");
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append(')').toString();
    }

    /** A new one-page document whose blank page has the size of the media box. */
    public static PdfDocument countPages(PdfRectangle mediaBox) throws IOException {
        PdfDocumentBuilder builder = new PdfDocumentBuilder();
        builder.addPage(Math.round(mediaBox.width), Math.round(mediaBox.height));
        try {
            return builder.buildDocument();
        } catch (ParseException | PdfException e) {
            throw new IOException("Cannot build a blank page: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- helpers

    static int indexOf(byte[] haystack, String needle, int from, int to) {
        byte[] n = needle.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = Math.max(0, from); i <= to - n.length && i <= haystack.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) {
                if (haystack[i + j] != n[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static int lastIndexOf(byte[] haystack, String needle, int from) {
        byte[] n = needle.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = haystack.length - n.length; i >= from; i--) {
            for (int j = 0; j < n.length; j++) {
                if (haystack[i + j] != n[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
