package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * Collects new and changed objects of a PDF document and encodes them as an incremental update.
 */
public class PdfDocumentBuilder {

    /**
     * Either the parsed source document, or the fresh document created by initNewDocument.
     */
    private PdfDocument document;

    /**
     * For a parsed document, this is the trailer of the latest cross-reference section, so the
     * update builds on the newest revision.
     */
    private PdfDictionary trailer;

    private PdfDictionary catalog;

    /**
     * Pages added through addPage, in order. For a new document, this list is the only source for
     * getPageDictionary. It stays null until the first addPage call.
     */
    private List<PdfDictionary> newPages;

    /**
     * The page cache.
     */
    private Map<Integer, PdfFontImpl> pageCache = new HashMap<>();

    /**
     * The font cache.
     */
    private Map<String, PdfDictionary> fontCache = new HashMap<>();

    /**
     * The object entries.
     */
    private final Map<Integer, PdfIndirectObject> objectEntries = new LinkedHashMap<>();

    /**
     * Filled lazily by collectFieldNames and then grown by addFormField. This lets a second field
     * with the same name be rejected even if only this builder added the first.
     */
    private Set<String> fieldNames;

    /**
     * True: buildDocument writes the whole document from scratch. False: the changes are appended
     * as an incremental update after the original bytes.
     */
    private final boolean newDocument;

    /**
     * Instantiates a new PDF document builder.
     *
     * @param document a PDF document instance
     * @throws ParseException if the PDF document could not be parsed.
     */
    public PdfDocumentBuilder(PdfDocument document) throws ParseException {
        this.document = document;

        this.trailer = document.xrefTable.getRevisionAt(0).getTrailer();
        this.catalog = (PdfDictionary) trailer.getResolved("Root");

        newDocument = false;

        // The catalog is always part of the update, because new AcroForm or page tree references
        // may be attached to it.
        registerCatalog();
    }

    /**
     * Instantiates a new PDF document builder.
     *
     * @param bytes the content bytes of the PDF document.
     * @throws ParseException if the PDF document could not be parsed.
     * @throws PdfException if the PDF document could not be loaded.
     */
    public PdfDocumentBuilder(byte[] bytes) throws ParseException, PdfException {
        this(new PdfDocument(bytes));
    }

    /**
     * Instantiates a new PDF document builder and creates a new PDF document.
     */
    public PdfDocumentBuilder() {
        // Set before initNewDocument, so registerObjectEntry already takes the new-document path
        // during setup.
        this.newDocument = true;

        initNewDocument();
    }

    /**
     * Renumbers obj by offset and shifts every indirect reference nested inside it by the same
     * amount. For example, object 5 with offset 100 becomes object 105, and a contained reference
     * "7 0 R" becomes "107 0 R". References are changed in place. Only an object whose class is
     * exactly PdfArray or PdfDictionary is scanned.
     */
    public int appendObject(PdfObject obj, int offset) {
        int newObjectNumber = obj.getObjectNumber() + offset;

        boolean isPage =
                obj.getClass() == PdfDictionary.class
                        && ((PdfDictionary) obj).isType("Page");
        PdfIndirectObject io = new PdfIndirectObject(obj, newObjectNumber, 0);
        this.objectEntries.put(io.getObjectNumber(), io);

        if (obj.getClass() == PdfArray.class) {
            shiftArrayOffsets((PdfArray) obj, offset, isPage);
        } else if (obj.getClass() == PdfDictionary.class) {
            shiftDictionaryOffsets((PdfDictionary) obj, offset, isPage);
        }

        return newObjectNumber;
    }

    /**
     * Recurses into direct sub-dictionaries and sub-arrays only. Objects reached through a
     * reference are not followed, so each of them must be appended on its own. Null values are
     * skipped.
     */
    private final void shiftDictionaryOffsets(PdfDictionary entries, int offset, boolean addressPages) {
        for (String key : entries.getNamedEntries().keySet()) {
            PdfValue2 value = entries.getObject(key);
            if (value == null) {
                continue;
            }

            if (value.getClass() == PdfIndirectReference.class) {
                PdfIndirectReference reference = (PdfIndirectReference) value;
                reference.setObjectNumber(reference.getObjectNumber() + offset);
            } else if (value.getClass() == PdfDictionary.class) {
                shiftDictionaryOffsets((PdfDictionary) value, offset, addressPages);
            } else if (value.getClass() == PdfArray.class) {
                shiftArrayOffsets((PdfArray) value, offset, addressPages);
            }
        }
    }

    private final void shiftArrayOffsets(PdfArray array, int offset, boolean addressPages) {
        for (PdfValue2 value : array) {
            if (value == null) {
                continue;
            }

            if (value.getClass() == PdfIndirectReference.class) {
                PdfIndirectReference reference = (PdfIndirectReference) value;
                reference.setObjectNumber(reference.getObjectNumber() + offset);
            } else if (value.getClass() == PdfDictionary.class) {
                shiftDictionaryOffsets((PdfDictionary) value, offset, addressPages);
            } else if (value.getClass() == PdfArray.class) {
                shiftArrayOffsets((PdfArray) value, offset, addressPages);
            }
        }
    }

    public PdfIndirectObject createObjectEntry(PdfObject obj) {
        return createObjectEntry(obj, false);
    }

    /**
     * With overwrite set, the object gets a fresh number from the document even if it already has
     * one.
     */
    public PdfIndirectObject createObjectEntry(PdfObject obj, boolean overwrite) {
        PdfIndirectObject entry = new PdfIndirectObject(obj);
        registerObjectEntry(entry, overwrite);
        return entry;
    }

    public void registerObjectEntry(PdfIndirectObject entry) {
        registerObjectEntry(entry, false);
    }

    /**
     * Entries are keyed by object number. Registering the same number again replaces the earlier
     * entry, and the LinkedHashMap keeps its first insertion position.
     */
    public void registerObjectEntry(PdfIndirectObject entry, boolean overwrite) {
        PdfObject content = entry.getContent();

        // If this PDF document was newly created, add objects without an object number
        // to the file body and register a new object number.
        if (newDocument && entry.getObjectNumber() == 0) {
            PdfIndirectReference reference = document.addIndirectObject(content);

            entry.objectNumber = reference.getObjectNumber();
            entry.generation = reference.getGeneration();
        } else {
            // Objects without a number (0) get one assigned by the document. Objects that already
            // have a number are kept under it, unless overwrite is set.
            if (content.getObjectNumber() == 0 || overwrite) {
                document.appendObject(content);

                entry.objectNumber = entry.getContent().getObjectNumber();
                entry.generation = entry.getContent().getGeneration();
            }
            objectEntries.put(content.getObjectNumber(), entry);
        }
    }

    public void registerCatalog() {
        // Calling this again only replaces the catalog entry under its existing number.
        createObjectEntry(getCatalog());
    }

    public String addFont(PdfDictionary resources, FontFactory.FontName fontName) {
        return addFont(resources, fontName, false);
    }

    /**
     * An alias that is already in resources is returned as is, without touching the font cache.
     * The cache lets several resource dictionaries share one font dictionary. If font creation
     * fails, the error is only logged and the alias is still returned.
     */
    public String addFont(PdfDictionary resources, FontFactory.FontName fontName, boolean indirect) {
        String alias = fontKey(fontName);
        if (resources.hasKey(alias)) {
            return alias;
        }

        try {
            PdfDictionary font = null;
            if (fontCache.containsKey(alias)) {
                font = fontCache.get(alias);
            } else {
                font = FontFactory.createFont(fontName, alias, document);
                if (indirect) {
                    createObjectEntry(font);
                }
                fontCache.put(alias, font);
            }

            if (indirect) {
                resources.putEntry(alias, font.toReference());
            } else {
                resources.putEntry(alias, font);
            }
        } catch (ParseException exception) {
            Logger.logError("Cannot add font '" + fontName.getName() + "' to dictionary!");
        }

        return alias;
    }

    /**
     * The key has the form "<name>-<hashCode>", for example "Helvetica-12345".
     */
    public static String fontKey(FontFactory.FontName fontName) {
        return fontName.getName() + '-' + fontName.hashCode();
    }

    /**
     * Generates a document ID from the current time and the free memory, processed with a
     * randomly generated key.
     *
     * @return the document ID
     */
    public static final byte[] generateDocumentId() {
        // A new random key is used on each call, so two calls with the same time and free memory
        // still encrypt to different IDs.
        long time = System.currentTimeMillis();
        long free = Runtime.getRuntime().freeMemory();

        // For example, time 1000 and free memory 2048 give the input "1000+2048".
        String input = (time + "+" + free);

        byte[] key = new byte[16];
        new Random().nextBytes(key);

        ByteCipher cipher = new ByteCipher();
        cipher.init(key);

        return cipher.doFinal(input.getBytes());
    }

    /**
     * Creates a page with MediaBox [0 0 width height]. The Font and XObject resources are each
     * separate indirect dictionaries, so fonts and images can be added later without rewriting the
     * page.
     */
    public PdfDictionary addPage(int width, int height) {
        if (newPages == null) {
            newPages = new ArrayList<>();
        }

        PdfArray mediaBox = new PdfArray();
        mediaBox.add(PdfInteger.valueOf(0));
        mediaBox.add(PdfInteger.valueOf(0));
        mediaBox.add(PdfInteger.valueOf(width));
        mediaBox.add(PdfInteger.valueOf(height));

        PdfDictionary resourceDictionary = new PdfDictionary(document);
        resourceDictionary.putEntry(
                PdfName.FONT,
                createObjectEntry(new PdfDictionary(document)).toReference());
        resourceDictionary.putEntry(
                PdfName.XOBJECT,
                createObjectEntry(new PdfDictionary(document)).toReference());

        PdfDictionary page = new PdfDictionary(document);
        createObjectEntry(page);

        page.putEntry(PdfName.TYPE, PdfName.PAGE);
        // Parent is copied from the catalog's Pages entry as stored, normally a reference to the
        // page tree root.
        page.putEntry(PdfName.PARENT, catalog.getObject("Pages"));
        page.putEntry(PdfName.MEDIA_BOX, mediaBox);
        page.putEntry(PdfName.RESOURCES, createObjectEntry(resourceDictionary).toReference());

        // Create an empty contents for the new page.
        page.putEntry(PdfName.CONTENTS, createObjectEntry(new PdfDictionary(document)).toReference());

        try {
            PdfDictionary pages = getTypedValue(catalog, "Pages", PdfDictionary.class);
            if (pages == null) {
                Logger.logError("Did not find a Pages dictionery in the document trailer.");
            } else {
                PdfArray kids = getTypedValue(pages, "Kids", PdfArray.class);
                if (kids == null) {
                    kids = new PdfArray();
                    pages.putEntry(PdfName.KIDS, kids);
                }

                kids.add(page.toReference());
                // Count is set to the number of Kids entries. For example, three kids give Count
                // 3.
                pages.putEntry(PdfName.COUNT, PdfInteger.valueOf(kids.size()));

                createObjectEntry(pages);
            }
        }
        catch (ParseException e) {
            // A parse failure is only logged. The page is still recorded and returned, even though
            // it is not linked into the page tree.
            Logger.logStackTrace(e);
        }

        newPages.add(page);
        return page;
    }

    public void addFormField(WidgetField field) throws ParseException, PdfException {
        if (field == null) {
            return;
        }

        // A null field is ignored.
        addFormField(field.createAnnotation(), field.getPageNumber(), field.getLocation(), field.getLocked());
    }

    public void addFormField(FormField field, int pageNumber, PdfRectangle location)
            throws ParseException, PdfException {
        // Fields added through this overload are not locked.
        addFormField(field, pageNumber, location, Boolean.FALSE);
    }

    /**
     * Adds a single form field to the document. A form field with the same field name must not
     * already exist.
     *
     * @param field the form field being added to the form.
     * @throws ParseException if a PDF object could not be parsed.
     * @throws PdfException if a form field with the same name already exists.
     */
    public void addFormField(FormField field, int pageNumber, PdfRectangle location, Boolean locked)
            throws ParseException, PdfException {
        if (field == null) {
            return;
        }

        // Both the duplicate check and the page lookup run before the catalog or the AcroForm is
        // touched. A rejected name or a bad page index therefore leaves the document unchanged.
        Set<String> fieldNames = collectFieldNames();
        if (fieldNames.contains(field.getFieldName())) {
            throw new PdfException(
                    "A formfield with name '" + field.getFieldName() + "' already exist in PDF document or was already added.");
        }

        PdfDictionary page = getPageDictionary(pageNumber);

        boolean createdNewAcroForm = false;

        PdfDictionary acroForm = getTypedValue(getCatalog(), "AcroForm", PdfDictionary.class);
        if (acroForm == null) {
            acroForm = new PdfDictionary(getDocument());

            createObjectEntry(acroForm);
            // The catalog is already registered by the constructor, so this new reference goes out
            // with the update.
            getCatalog().putEntry(PdfName.ACRO_FORM, acroForm.toReference());

            createdNewAcroForm = true;
        }

        // Create default resources if they do not already exist.
        PdfDictionary resources = getTypedValue(acroForm, "DR", PdfDictionary.class);
        if (resources == null) {
            resources = new PdfDictionary(getDocument());

            createObjectEntry(resources);
            acroForm.putEntry("DR", resources.toReference());
        }

        PdfDictionary fonts = getTypedValue(resources, "Font", PdfDictionary.class);
        if (fonts == null) {
            fonts = new PdfDictionary(getDocument());

            createObjectEntry(fonts);
            resources.putEntry(PdfName.FONT, fonts.toReference());
        }

        // Add the field's font to the default font resources.
        addFont(fonts, field.getFont(), true);

        PdfArray fields = getTypedValue(acroForm, "Fields", PdfArray.class);
        if (fields == null) {
            fields = new PdfArray();
        }

        // An existing AcroForm changes when Fields is set, so it must be registered to be
        // written again.
        if (!createdNewAcroForm) {
            createObjectEntry(acroForm);
        }
        acroForm.putEntry(PdfName.FIELDS, fields);

        // If Annots is an indirect array, only that array object has to be rewritten. If it is
        // stored directly, the page that contains it must be rewritten.
        boolean indirectAnnotation = page.isIndirect("Annots");
        PdfArray annotations = getTypedValue(page, "Annots", PdfArray.class);
        if (annotations == null) {
            annotations = new PdfArray();

            page.putEntry(PdfName.ANNOTS, annotations);
            createObjectEntry(page);
        } else if (indirectAnnotation) {
            createObjectEntry(annotations);
        } else {
            createObjectEntry(page);
        }

        // The field is created only after AcroForm, DR, fonts and Annots exist. Its reference is
        // then added to both Fields and Annots.
        PdfDictionary formField = field.createField(this, pageNumber, location, locked);

        fields.add(formField.toReference());
        annotations.add(formField.toReference());

        fieldNames.add(field.getFieldName());
    }

    /**
     * Collects all form field names already present in the PDF document.
     *
     * @return the set of field names.
     * @throws ParseException if a form field could not be parsed.
     */
    private final Set<String> collectFieldNames() throws ParseException {
        // Built from the document only once. After that, the set is extended only by addFormField.
        if (this.fieldNames == null) {
            this.fieldNames = document.getFormFields().stream()
                    .map(PdfFormField::getFieldName)
                    .collect(Collectors.toSet());
        }
        return this.fieldNames;
    }

    public PdfDocument buildDocument() throws ParseException, IOException, PdfException {
        if (this.newDocument) {
            PdfArray kids =
                    getTypedValue(
                            getTypedValue(catalog, "Pages", PdfDictionary.class),
                            "Kids",
                            PdfArray.class);

            // Create an empty page, if there are only 0 pages.
            if (kids == null || kids.size() == 0) {
                // 595 x 842 points is the A4 size. This ensures a new document never has an empty
                // page tree.
                addPage(595, 842);
            }

            return new PdfDocument(document.toBytes());
        } else {
            byte[] buffer = serialize();
            PdfDocument result = new PdfDocument(buffer);
            // The file name is carried over because the result is parsed from raw bytes.
            result.setFileName(document.getFileName());

            return result;
        }
    }

    public byte[] serialize() throws IOException, ParseException {
        // The original bytes are kept unchanged and the update is appended after them. Offsets in
        // the update therefore start at the original length. For example, with a 10000-byte file,
        // the first new byte sits at offset 10000.
        int newDocumentOffset = document.data.length;

        // Encode all new non-signature PDF objects into a byte array.
        byte[] updateSection = encodeNewObjects(newDocumentOffset);

        // Create a new destination stream, to collect all data into one stream.
        byte[] serializedData = new byte[newDocumentOffset + updateSection.length];

        System.arraycopy(document.data, 0, serializedData, 0, newDocumentOffset);
        System.arraycopy(updateSection, 0, serializedData, newDocumentOffset, updateSection.length);

        return serializedData;
    }

    public byte[] encodeNewObjects(int offset) throws IOException, ParseException {
        Logger.logSevere("Encoding new objects for new PDF document version.");

        long time = System.currentTimeMillis();

        PdfDictionary catalog = getCatalog();
        PdfDictionary trailer = getTrailer();

        // Ensures the catalog is in the entries even if it was replaced, since the update
        // references it as Root.
        registerCatalog();

        // Uses the first non-negative cross-reference offset. If there is none, get() throws
        // NoSuchElementException.
        Integer xrefOffset = document.xrefOffsets.stream().filter(i -> i >= 0).findFirst().get();

        byte[] updateSection = document.serializeObjects(objectEntries, trailer, catalog.toReference(), offset, xrefOffset);

        Logger.logSevere("Encoding of new objects for new PDF document version took " + (System.currentTimeMillis() - time) + "ms.");

        return updateSection;
    }

    /**
     * The initNewDocument method creates a minimal PDF document with an empty page tree.
     */
    private final void initNewDocument() {
        this.document = new PdfDocument();

        // Create default objects.
        trailer = new PdfDictionary(document);
        // The dictionary held in "pages" becomes the Info dictionary with Creator, Producer and
        // dates. The page tree root is pageTreeRootNode.
        PdfDictionary catalog = new PdfDictionary(document);
        PdfDictionary pages = new PdfDictionary(document);
        PdfDictionary pageTreeRootNode = new PdfDictionary(document);

        pageTreeRootNode.putEntry(PdfName.TYPE, PdfName.PAGES);
        pageTreeRootNode.putEntry(PdfName.KIDS, new PdfArray());

        byte[] id = generateDocumentId();

        // Create default trailer
        trailer.putEntry(PdfName.ROOT, document.addIndirectObject(catalog));
        trailer.putEntry(PdfName.INFO, document.addIndirectObject(pages));
        // A new file gets the same value for both ID elements.
        trailer.putEntry(PdfName.ID, new PdfArray(new byte[][] {id, id}));

        // Create catalog
        catalog.putEntry(PdfName.TYPE, PdfName.CATALOG);
        catalog.putEntry(PdfName.PAGES, document.addIndirectObject(pageTreeRootNode));

        this.catalog = catalog;

        pages.putEntry(PdfName.CREATOR, new LiteralString("Sample PDF Creator"));
        pages.putEntry(PdfName.PRODUCER, new LiteralString("Sample PDF Creator"));

        // One Date instance, so CreationDate and ModDate are equal.
        Date date = new Date();

        pages.putEntry(PdfName.CREATION_DATE, PdfDateParser.toPdfDate(date));
        pages.putEntry(PdfName.MOD_DATE, PdfDateParser.toPdfDate(date));

        document.appendObject(trailer);
    }

    /**
     * Returns the underlying PDF document instance.
     *
     * @return the underlying PDF document.
     */
    public PdfDocument getDocument() {
        return document;
    }

    public PdfDictionary getTrailer() {
        return trailer;
    }

    public PdfDictionary getCatalog() {
        return catalog;
    }

    public PdfDictionary getAcroForm() {
        try {
            return getTypedValue(getCatalog(), "AcroForm", PdfDictionary.class);
        } catch (ParseException exception) {
            return null;
        }
    }

    /**
     * Wrappers are cached by page object number, so all pages whose number is 0 share one cache
     * slot.
     */
    public PdfFontImpl getWrapper(PdfDictionary page) throws ParseException {
        Integer objectNumber = page.getObjectNumber();

        // Lookup the cache for an existing wrapper
        PdfFontImpl wrapper = pageCache.get(objectNumber);
        if (wrapper == null) {
            wrapper = new PdfFontImpl(getDocument(), page);
            pageCache.put(objectNumber, wrapper);
        }

        return wrapper;
    }

    /**
     * Resolves a object by a given object number in the new objects list. This can be used when the
     * source document is not rebuilt.
     *
     * @param objectNumber the number of the object to be resolved.
     * @return the object or <code>null</code> if it is not in the list.
     */
    public PdfObject getCachedObject(int objectNumber) {
        PdfIndirectObject entry = objectEntries.get(objectNumber);
        if (entry == null) {
            return null;
        }

        return entry.getContent();
    }

    /**
     * Resolves an object by a given object number, first in the new objects list and then in the
     * document.
     *
     * @param objectNumber the number of the object to be resolved.
     * @return the resolved object.
     * @throws ParseException if the object could not be resolved
     */
    public PdfObject getObject(int objectNumber) throws ParseException {
        // A pending new version of an object takes precedence over the one in the original
        // document.
        PdfObject result = getCachedObject(objectNumber);
        if (result == null) {
            result = document.getObject(objectNumber);
        }
        return result;
    }

    /**
     * Follows at most one level of indirection. A missing entry returns null.
     */
    public PdfValue2 getResolvedValue(PdfDictionary dictionary, String name)
            throws ParseException {
        PdfValue2 fields = dictionary.getObject(name);
        if (fields != null && fields.getClass() == PdfIndirectReference.class) {
            return getObject(fields.getObjectNumber());
        }
        return fields;
    }

    /**
     * Requires an exact class match. A subclass of type, a wrong type or a missing entry all give
     * null.
     */
    @Nullable
    public <T extends PdfValue2> T getTypedValue(PdfDictionary dictionary, String name, Class<T> type)
            throws ParseException {
        PdfValue2 value = getResolvedValue(dictionary, name);
        if (value != null && value.getClass() == type) {
            return type.cast(value);
        }
        return null;
    }

    public void updateDocumentId(PDFAnnotationDataItem signatureItem) {
        PdfDictionary trailer = getTrailer();
        // Nothing happens when there is no ID or the document is linearized. It also stops when ID
        // is not a two-element array whose second element is a hex string.
        if (!trailer.hasKey("ID") || document.isLinearized()) {
            return;
        }

        PdfValue2 idObject = trailer.getObject("ID");
        if (idObject.getClass() != PdfArray.class
                || ((PdfArray) idObject).size() != 2
                || ((PdfArray) idObject).get(1).getClass() != PdfHexString.class) {
            return;
        }

        // The second ID element is replaced; the first stays as it is. Reusing the version stored
        // in the signature item gives the same ID when the update is rebuilt for that signature.
        if (signatureItem != null && signatureItem.getDocumentIdVersion() != null) {
            ((PdfArray) idObject).setAt(1, new PdfHexString(signatureItem.getDocumentIdVersion()));
        } else {
            byte[] id = generateDocumentId();
            ((PdfArray) idObject).setAt(1, new PdfHexString(id));

            // Store signature document ID version
            if (signatureItem != null) {
                signatureItem.setDocumentIdVersion(id);
            }
        }

        createObjectEntry(trailer);
    }

    public PdfPage getPage(int page) throws ParseException {
        PdfPage result = document.getPage(page);
        if (result == null) {
            // Throws instead of returning null, so callers need no null check.
            throw new ParseException(
                    "Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.", page);
        }
        return result;
    }

    public PdfDictionary getPageDictionary(int page) throws ParseException {
        return getPageDictionary(page, false);
    }

    /**
     * The getPageDictionary method looks up the page dictionary for a given page. If the
     * <code>updated</code> flag is set, the page object is looked up in the new objects first and
     * then in the original document.
     *
     * @param page the page id.
     * @param updated <code>true</code>, if the page dictionary should be looked up in the new
     *     updates section of the document first; otherwise <code>false</code>.
     * @return the page dictionary.
     * @throws ParseException if the page dictionary could not be found or parsed.
     */
    public PdfDictionary getPageDictionary(int page, boolean updated) throws ParseException {
        if (newDocument) {
            // For a new document, pages are indexed from zero into newPages. For example, index 1
            // requires at least two added pages.
            if (newPages == null || newPages.size() <= page) {
                throw new ParseException(
                        "Cannot find page dictionary. New pages list is null or smaller than requested index.", page);
            }

            return newPages.get(page);
        }

        PdfPage result = document.getPage(page);
        if (result == null) {
            throw new ParseException(
                    "Cannot find page dictionary. PDF page object is null or number of pages is smaller than requested index.", page);
        }

        // Returns the pending page version, if there is one, so that further edits build on
        // earlier changes.
        if (updated) {
            return (PdfDictionary) getObject(result.getObjectNumber());
        }

        return result.getPageDict();
    }

    public List<PdfFormField> getFormFields() throws ParseException {
        return document.getFormFields();
    }

    public void fillFormFields(Map<String, String> replacements)
            throws ParseException, PdfException {
        // An empty replacement map leaves the document untouched. Keys without text are never
        // searched for.
        if (MapUtils.isEmpty(replacements)) {
            return;
        }

        SignatureLocator signatureLocator = new SignatureLocator(document.getBytes());
        signatureLocator.setOption(true);

        // Get all keyword positions on all pages at once.
        List<KeywordSignatureMethod> methods = replacements.keySet().stream()
                .filter(StringUtil::hasText)
                .map(KeywordSignatureMethod::new)
                .collect(Collectors.toList());

        Map<Integer, List<KeywordSignaturePosition>> positionsByPage = new HashMap<>();
        Map<Integer, Set<String>> keywords = new HashMap<>();

        List<KeywordSignaturePosition> positions = (List<KeywordSignaturePosition>) signatureLocator.findAllPositions(methods, false);
        for (KeywordSignaturePosition position : positions) {
            positionsByPage.computeIfAbsent(position.getPage(), i -> new ArrayList<>())
                    .add(position);

            keywords.computeIfAbsent(position.getPage(), i -> new HashSet<>())
                    .add(position.getKeyword());
        }

        // Apply text replacements to all text on each page.
        for (Map.Entry<Integer, Set<String>> positionEntry: keywords.entrySet()) {
            Integer page = positionEntry.getKey();

            PdfDictionary dict = getPageDictionary(page);
            // Pages whose Contents is not found as a single dictionary are skipped.
            PdfDictionary stream = dict.getOfType("Contents", PdfDictionary.class);
            if (stream == null) {
                continue;
            }

            PageTextIndex textIndex = signatureLocator.getPage(page);
            byte[] pageContent = stream.getDecodedStream();

            boolean updated = false;
            for (TextRun textRun: textIndex.getTextRuns()) {
                for (String keyword: positionEntry.getValue()) {
                    String replacement = replacements.get(keyword);
                    textRun.addReplacement(keyword, replacement);
                }

                if (textRun.hasReplacements()) {
                    String search = textRun.getText();
                    String replace = textRun.applyReplacements();

                    // Each text run is replaced as a whole, matched by its UTF-8 bytes in the
                    // decoded stream.
                    pageContent = ArrayUtils.replaceBytes(
                            pageContent,
                            search.getBytes(StandardCharsets.UTF_8),
                            replace.getBytes(StandardCharsets.UTF_8)
                    );
                    updated = true;
                }
                textRun.removeDuplicates();
            }

            // Only changed pages are written again: the copied stream with the new content, plus
            // the page.
            if (updated) {
                PdfDictionary newStream = stream.copy();
                newStream.setStream(pageContent);

                createObjectEntry(newStream);
                createObjectEntry(dict);
            }
        }
    }

    /**
     * Appends '\r' when the last byte is neither '\n' nor '\r'. For example, "%%EOF" becomes
     * "%%EOF\r". An empty array throws ArrayIndexOutOfBoundsException.
     */
    static byte[] ensureTrailingNewline(final byte[] bytes) {
        int end = bytes.length;
        if (bytes[end -1] != '\n' && bytes[end -1] != '\r') {
            byte[] result = new byte[end + 1];
            System.arraycopy(bytes, 0, result, 0, end);
            result[result.length - 1] = '\r';
            return result;
        }

        return bytes;
    }

}
