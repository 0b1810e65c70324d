package welroren.secsignerext;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class PdfFontImpl implements PdfFont {

    /**
     * Number of the character encoding defined by value of the 'Encoding'
     * entry of the font.
     */
    private int encodingType;

    /**
     * Names of the glyphs (characters) defined by this font object. Addressed
     * by their character code.
     */
    private String[] glyphNames;

    /**
     * Mapping of the CID character codes to the GIDs (glyph id). This element
     * is only set if the CIDToGIDMap entry is given.
     */
    private byte[] cidToGidMap;

    /**
     * A mapping of character names to their procedures of this font. This font
     * can therefore be of type Type3.
     */
    private HashMap<String,byte[]> charProcs;

    /**
     * Type of this font. The possible values are defined by the constants
     * TRUETYPE etc. in FontType.
     */
    private FontType fontType = FontType.TRUETYPE;

    /**
     * Key of the PDF font descriptor entry which points to the associated
     * FontFile. The name of this entry is passed to the embedded font parser.
     */
    private String fontFileKey;

    /**
     * Local font (outlines) object.
     */
    private EmbeddedFont embeddedFont;

    /**
     * Shows that the embedding of a font has already failed, so that further
     * processing must be stopped early.
     */
    private boolean embeddedFailed;

    /**
     * Byte representation of the embedded font file. Only required while the
     * font file is not analyzed.
     */
    private byte[] fontFileBytes;

    /**
     * Mapping of character ids to glyph ids.
     */
    private int[] codeToCid;

    /**
     * Shows if this font is symbolic (flag 4 of the FontDescriptor).
     */
    private boolean symbolic;

    /**
     * Default width of glyphs in a CID font; used if no width is defined for
     * a glyph. All widths are divided by 1000, so the default is 1.
     */
    private float defaultWidth = 1F;

    /**
     * Width of glyphs which are not defined in the font file, taken from the
     * MissingWidth entry of the FontDescriptor. The default is -1 (not given).
     */
    private float missingWidth = -1;

    /**
     * Mapping from character codes to the corresponding unicode value. The
     * values are returned as a string containing some unicode characters.
     */
    private ToUnicodeMap toUnicodeMap;

    /**
     * Dictionary defining this font object.
     */
    private PdfDictionary fontDict;

    /**
     * Dictionary defining the font descriptor.
     */
    private PdfDictionary fontDescriptor;

    /**
     * Dictionary defining the encoding of this font.
     */
    private PdfDictionary encodingDict;

    /**
     * Stream dictionary holding the font data.
     */
    private PdfDictionary fontFileDict;

    /**
     * Java-Font object of this pdf font which is used to get the glyph width
     * and outline.
     */
    private Font javaFont;

    private final ThreadLocal<Boolean> fallbackFlag = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private Boolean cidCache;
    private Boolean outlineCache;

    /**
     * Name of the PostScript font without subset prefix e.g. 'MS-PMincho' or
     * 'MS-PGothic-91ms-RKSJ-H'.
     */
    private String fontName;

    /**
     * Full name as given in the font dictionary. This might be something like
     * 'EUIUMD+MS-PMincho'.
     */
    private String fullFontName;

    /**
     * Transformation matrix for shapes drawn in the appropriate font. The
     * default value is a scale of 0,001 per text space unit.
     */
    private float[] fontMatrix = new float[]{0.001F, 0.0F, 0.0F, 0.001F, 0.0F, 0.0F};

    private static FontRenderContext renderContext = new FontRenderContext(
            (AffineTransform) null, true, true);

    private static final Area emptyArea = new Area();

    /**
     * Widths of this font's glyphs, addressed by character code or CID. A
     * value of -1 marks an undefined width.
     */
    private float[] glyphWidths;

    protected Map<Integer, Area> glyphCache = new ConcurrentHashMap<>(256);
    protected Map<Integer, Area> fallbackGlyphCache = new ConcurrentHashMap<>(256);

    private Map<Integer, String> displayCharCache = Collections.synchronizedMap(new HashMap<>());

    public PdfFontImpl(PdfDocument document, PdfDictionary fontDict) throws ParseException {
        this.fontDict = fontDict;
        String ref = null;
        if (fontDict.hasKey("BaseFont"))
            ref = ((PdfName) fontDict.getObject("BaseFont")).getName();
        else if (fontDict.hasKey("FontName"))
            ref = ((PdfName) fontDict.getObject("FontName")).getName();
        else
            ref = fontDict.toReference().toString();

        Logger.logSevere("Parse PDF font '" + ref + "' with object number " + fontDict.getObjectNumber());
        readFontDictionary(document);
        readCharProcs();
        readWidths(document);
        try {
            readToUnicode(document);
        } catch (Exception e) {
            Logger.logInfo("Cannot parse unicode map of font " + fontName
              + " from dictionary object " + fontDict.getObjectNumber());
            Logger.logStackTrace(e);
        }
    }

    private final void readFontDictionary(PdfDocument document) throws ParseException {

        /* read base font and subtype of this font */
        PdfName nameObj = fontDict.getOfType("BaseFont", PdfName.class);
        String name = null;
        if (nameObj == null) {
            PdfName fontNameObj = (PdfName) fontDict.getObject("FontName");
            if (fontNameObj != null)
                name = fontNameObj.getName();
        }
        else
            name = nameObj.getName();

        if (name != null) {
            fullFontName = name;
            if (fullFontName.indexOf('+') == 6)
                fontName = fullFontName.substring(7);
            else
                fontName = fullFontName;
        }
        else
            fontName = String.valueOf(fontDict.getObject("Name"));

        //default
        encodingType = 1;

        /* read encoding type */
        PdfObject encodingObj = fontDict.getResolved("Encoding");
        if (encodingObj != null) {
            if (encodingObj instanceof PdfName) {
                PdfName encName = (PdfName) encodingObj;
                encodingDict = new PdfDictionary(document);
                encodingDict.putEntry("Name", encName);
                String encString = encName.getName();
                if (encString != null) {
                    if (encString.equals("WinAnsiEncoding"))
                        encodingType = 2;
                    else if (encString.equals("MacRomanEncoding"))
                        encodingType = 0;
                    else if (encString.startsWith("Identity"))
                        encodingType = 7;
                }
            }
            else if (encodingObj instanceof PdfDictionary) {
                encodingDict = (PdfDictionary) encodingObj;
                PdfValue2 baseEncoding = encodingDict.getObject("BaseEncoding");
                if (baseEncoding instanceof PdfName) {
                    switch (((PdfName) baseEncoding).getName()) {
                        case "WinAnsiEncoding":
                            encodingType = 2;
                            break;
                        case "MacRomanEncoding":
                            encodingType = 0;
                            break;
                        case "Identity-H":
                        case "Identity-V":
                            encodingType = 7;
                            break;
                    }
                }
            }
        }

        if (encodingDict != null) {
            if (encodingDict.getObject("Differences") != null)
                readDifferences(document);
            PdfValue2 typeObj = encodingDict.getResolved("Type");

            if (typeObj != null && typeObj.matches("CMap")) {
                readCMapRanges(encodingDict.getDecodedStream());
                encodingType = 7;
            }
            PdfName cmapName = encodingDict.getOfType("CMapName", PdfName.class);
            if (cmapName != null) {
                if (cmapName.getName().equals("IdentityH") || cmapName.getName().equals("IdentityV"))
                    encodingType = 7;
                else if (cmapName.getName().equals("OneByteIdentityH") || cmapName.getName().equals("OneByteIdentityV"))
                    encodingType = 8;
            }
        }
        else {
            PdfValue2 cidMap = fontDict.getResolved("CIDToGIDMap");
            if (cidMap instanceof PdfName && cidMap.matches("Identity")) {
                Logger.logWarning("Font " + getFontName()
                        + " does not contain an Encoding entry. "
                        + "Assuming 'Identity-H' by CIDToGIDMap value.");
                encodingDict = new PdfDictionary(document);
                encodingDict.putEntry("Name", new PdfName("Identity-H"));
                encodingType = 7;
            }
        }

        // DescendantFont
        readDescendantFont(fontDict);

        PdfDictionary subFont = fontDict;

        PdfObject descriptorObj = fontDict.getResolved("FontDescriptor");
        if (descriptorObj != null) {
            if (descriptorObj instanceof PdfDictionary)
                fontDescriptor = (PdfDictionary) descriptorObj;
            else
                throw new ParseException("Unknown object for FontDescriptor: " + PdfValue2.toPdfString(descriptorObj), 0);
        }
        else {
            PdfObject descendantsObj = fontDict.getResolved("DescendantFonts");
            if (descendantsObj != null) {
                if (!(descendantsObj instanceof PdfArray))
                    throw new ParseException("Unknown object for DescendantFonts: " + PdfValue2.toPdfString(descendantsObj), 0);
                PdfArray descendants = (PdfArray) descendantsObj;
                for (int idx = 0; idx < descendants.size(); idx++) {
                    PdfValue2 entry = descendants.get(idx);
                    if (entry instanceof PdfIndirectReference)
                        entry = document.getObject(entry.getObjectNumber());
                    if (entry instanceof PdfDictionary) {
                        subFont = (PdfDictionary) entry;
                        readDescendantFont(subFont);
                        PdfObject descDescriptor = subFont.getResolved("FontDescriptor");
                        if (descDescriptor != null) {
                            if (descDescriptor instanceof PdfDictionary)
                                fontDescriptor = (PdfDictionary) descDescriptor;
                            else throw new ParseException("Unknown object for FontDescriptor: " + PdfValue2.toPdfString(descDescriptor), 0);
                        }
                    }
                }
            }
        }

        javaFont = FontFactory.getFont(fontName, 1);

        if (fontDescriptor != null) {
            PdfValue2 flags = fontDescriptor.getObject("Flags");

            if (flags instanceof AbstractPdfNumber)
                symbolic = (((AbstractPdfNumber) flags).intValue() & 4) == 4;

            AbstractPdfNumber italicAngle = (AbstractPdfNumber) fontDescriptor.getObject("ItalicAngle");
            if (italicAngle != null)
                if (italicAngle.intValue() < 0)
                    addStyle(Font.ITALIC);
            AbstractPdfNumber fontWeight = (AbstractPdfNumber) fontDescriptor.getObject("FontWeight");
            if (fontWeight != null)
                if (fontWeight.intValue() >= 500)
                    addStyle(Font.BOLD);

            // detect the FontType
            fontType = parseFontType((PdfName) subFont.getObject("Subtype"));

            if (fontType == FontType.CIDTYPE0 || fontType == FontType.CIDTYPE0C)
                encodingType = 7;


            // FontFile
            if (fontDescriptor.getObject("FontFile") != null)
                fontFileKey = "FontFile";

            else if (fontDescriptor.getObject("FontFile2") != null) {
                // TrueType font
                fontFileKey = "FontFile2";
            }
            else if (fontDescriptor.getObject("FontFile3") != null) {
                // OpenType font or embedded CFF
                fontFileKey = "FontFile3";
            }

            // MissingWidth
            PdfValue2 missingWidthObj = fontDescriptor.getObject("MissingWidth");
            if (missingWidthObj instanceof AbstractPdfNumber)
                missingWidth = ((AbstractPdfNumber) missingWidthObj).intValue();

            if (fontFileKey != null) {
                PdfObject fontFileObj = fontDescriptor.getResolved(fontFileKey);
                if (fontFileObj != null) {
                    if (fontFileObj instanceof PdfDictionary)
                        fontFileDict = (PdfDictionary) fontFileObj;
                    else
                        throw new ParseException("Unknown object for " + fontFileKey + ": " + PdfValue2.toPdfString(fontFileObj), 0);
                }
            }
            if (fontFileDict != null) {
                PdfValue2 subtypeObj = fontFileDict.getObject("Subtype");
                if (subtypeObj instanceof PdfName)
                    fontType = parseFontType((PdfName) subtypeObj);
                try {
                    fontFileBytes = fontFileDict.getDecodedStream();
                } catch (Exception e) {
                    Logger.logErrorWithCause("PDF embedded font could not be read", e);
                }
            }
        } else
            fontType = detectFontType();

        // FontMatrix
        PdfObject matrixObj = fontDict.getResolved("FontMatrix");
        if (matrixObj != null) {
            if (matrixObj instanceof PdfArray)
                fontMatrix = ((PdfArray) matrixObj).toFloatArray();
            else
                throw new ParseException("Unknown object for Widths: " + PdfValue2.toPdfString(matrixObj), 0);
        }
    }

    /**
     * Reads mapping of character ids to glyph ids by a cmap entry.
     *
     * @param bs String like representation of the cmap file.
     */
    private final void readCMapRanges(byte[] bs) {
        codeToCid = new int[65536];

        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bs)));
        String line;

        boolean inCidRange = false;
        boolean inCidChar = false;

        for (;;) {
            line = null;
            try {
                line = reader.readLine();
            } catch (Exception ignored) {}
            if (line == null)
                break;

            if (line.contains("endcodespacerange") || line.contains("endcidrange") || line.contains("endcidchar")) {
                inCidRange = false;
                inCidChar = false;
            }
            if (inCidRange || inCidChar) {
                StringTokenizer tokenizer = new StringTokenizer(line, " <>[]");
                if (inCidChar) {
                    if (tokenizer.countTokens() == 2) {
                        int first = Integer.parseInt(tokenizer.nextToken(), 16);
                        int second = Integer.parseInt(tokenizer.nextToken());
                        if (first >= 0 && first < codeToCid.length)
                            codeToCid[first] = second;
                    }
                } else {
                    boolean array = line.indexOf('[') != -1;

                    int first = Integer.parseInt(tokenizer.nextToken(), 16);
                    int last = Integer.parseInt(tokenizer.nextToken(), 16);
                    int cid = Integer.parseInt(tokenizer.nextToken(), 10);

                    if (first < 0 || first >= codeToCid.length)
                        continue;
                    if (first == last)  // Special case when range of hex chars are equal.
                        codeToCid[first] = cid;
                    else  {
                        int currentCid = 0;
                        for (int idx = first; idx < last + 1 && idx < codeToCid.length; idx++) {
                            if (array) {
                                if (!tokenizer.hasMoreTokens())
                                    break;
                                cid = Integer.parseInt(tokenizer.nextToken(), 16);
                                codeToCid[idx] = cid;
                            } else {
                                codeToCid[idx] = cid + currentCid;
                                currentCid++;
                            } // Normally hex chars are incremented.
                        }
                    }
                }
            }
            if (line.contains("begincidrange"))
                inCidRange = true;
            else if (line.contains("begincodespacerange"))
                ;
            else if (line.contains("begincidchar"))
                inCidChar = true;
        }
    }

    private final void readDescendantFont(PdfDictionary dict) throws ParseException {
        PdfName subtype = (PdfName) dict.getObject("Subtype");
        if (subtype == null)
            return;

        /* check for the CID font subtypes */
        if (subtype.matches("CIDFontType0"))
            fontType = FontType.CIDTYPE0;
        else if (subtype.matches("CIDFontType2")) {
            // get CIDToGIDMap
            fontType = FontType.CIDTYPE2;
            PdfObject cidMap = dict.getResolved("CIDToGIDMap");
            if (cidMap != null) {
                if (cidMap instanceof PdfName) {
                    String mapName = ((PdfName) cidMap).getName();
                    if (!"Identity".equals(mapName))
                        throw new ParseException("Name value of CIDToGIDMap is " + mapName, 0);
                }
                else
                    cidToGidMap = ((PdfDictionary) cidMap).getDecodedStream();
            }
        }
    }

    private static FontType parseFontType(PdfName name) throws ParseException {
        switch (name.getName()) {
            case "TrueType":
                return FontType.TRUETYPE;
            case "Type0":
                return FontType.TYPE0;
            case "Type1":
            case "MMType1":
                return FontType.TYPE1;
            case "Type1C":
                return FontType.TYPE1C;
            case "Type3":
            case "Type4":
                return FontType.TYPE3;
            case "CIDFontType0":
                return FontType.CIDTYPE0;
            case "CIDFontType0C":
                return FontType.CIDTYPE0C;
            case "CIDFontType2":
                return FontType.CIDTYPE2;
            case "OpenType":
                return FontType.OPENTYPE;
            default:
                throw new ParseException("unknown type of font: " + name, 0);
        }
    }

    public static String fontTypeName(FontType type) {
        switch(type) {
            case TRUETYPE:
                return "TrueType";
            case TYPE0:
                return "Type0";
            case TYPE1:
                return "Type1";
            case TYPE1C:
                return "Type1C";
            case TYPE3:
                return "Type3";
            case CIDTYPE0:
                return "CIDFontType0";
            case CIDTYPE0C:
                return "CIDFontType0C";
            case CIDTYPE2:
                return "CIDFontType2";
            case OPENTYPE:
                return "OpenType";
            default:
                return "Unknown Font: " + type;
        }
    }

    /**
     * Tests if a given font is one of the types that define glyphs by
     * outline definitions.
     *
     * @param fontType The font type to be used.
     * @return true if the font has vector based glyphs.
     */
    public static boolean isOutlineType(FontType fontType) {
        return fontType == FontType.TYPE1 || fontType == FontType.TYPE1C || fontType == FontType.TRUETYPE
          || fontType == FontType.CIDTYPE0C || fontType == FontType.CIDTYPE2;
    }

    /**
     * Reads glyphNames from the Differences array of the encoding dictionary.
     */
    private final void readDifferences(PdfDocument document) throws ParseException {
        PdfArray differences = encodingDict.getOfType("Differences", PdfArray.class);
        if (differences != null) {
            glyphNames = new String[256];
            int code = 0;
            for (PdfValue2 item : differences) {
                if (item instanceof AbstractPdfNumber)
                    code = ((AbstractPdfNumber) item).intValue();
                else if (item instanceof PdfName) {
                    if (code >= 0 && code < glyphNames.length)
                        glyphNames[code] = ((PdfName) item).getName();
                    code++;
                }
            }
        }
    }

    /**
     * Reads the character procedures for a type 3 font.
     */
    private final void readCharProcs() throws ParseException {
        if (fontType != FontType.TYPE3)
            return;

        PdfDictionary charProcDict = fontDict.getOfType("CharProcs", PdfDictionary.class);
        if (charProcDict != null) {
            charProcs = new HashMap<String,byte[]>();
            for (String key : charProcDict.getNamedEntries().keySet()) {
                PdfObject procObj = charProcDict.getResolved(key);
                charProcs.put(key, ((PdfDictionary) procObj).getDecodedStream());
            }
        }
    }

    /**
     * Reads the '/Widths' array of the PDF font dictionary, or the widths of
     * the descendant CID font.
     */
    private final void readWidths(PdfDocument document) throws ParseException {
        int firstChar = 1;
        PdfInteger firstCharObj = (PdfInteger) fontDict.getObject("FirstChar");
        if (firstCharObj != null) {
            firstChar = firstCharObj.intValue();
        }

        int lastChar = 1;
        PdfInteger lastCharObj = (PdfInteger) fontDict.getObject("LastChar");
        if (lastCharObj != null) {
            lastChar = lastCharObj.intValue() + 1;
        }

        PdfArray widths = null;
        PdfObject widthsObj = fontDict.getResolved("Widths");
        if (widthsObj != null) {
            if (widthsObj instanceof PdfArray)
                widths = (PdfArray) widthsObj;
            else throw new ParseException("Unknown object for Widths: " + PdfValue2.toPdfString(widthsObj), 0);
        }

        if (widths != null) {
            glyphWidths = new float[256];
            Arrays.fill(glyphWidths, -1F);
            // Calculate value by which we divide the defined widths to scale
            // them from 1 to 1000 units (1/1000 scale). Standard fonts have a
            // factor of 1000, other can differ.
            float abs = Math.abs(1 / fontMatrix[0]);
            for (int code = 0,idx = firstChar; idx < lastChar && idx < glyphWidths.length && code < widths.size(); idx++,code++) {
                if (idx < 0)
                    continue;
                float scaled;
                float width = (float) ((AbstractPdfNumber) widths.get(code)).doubleValue();
                if (fontType == FontType.TYPE3)
                    scaled = width / abs;
                else
                    scaled = width * fontMatrix[0];
                glyphWidths[idx] = scaled;
            }
        } else {
            glyphWidths = new float[65536];
            Arrays.fill(glyphWidths, -1F);
            widthsObj = fontDict.getResolved("DescendantFonts");
            if (widthsObj != null) {
                if (widthsObj instanceof PdfArray) {
                    PdfValue2 cidEntry = ((PdfArray) widthsObj).get(0);
                    if (cidEntry instanceof PdfIndirectReference)
                        cidEntry = document.getObject(cidEntry.getObjectNumber());
                    if (cidEntry instanceof PdfDictionary) {
                        PdfDictionary cidDict = (PdfDictionary) cidEntry;
                        PdfObject dwObj = cidDict.getResolved("DW");
                        if (null != dwObj)
                            defaultWidth = ((AbstractPdfNumber) dwObj).intValue() / 1000F;
                        widthsObj = cidDict.getResolved("W");
                        if (widthsObj != null) {
                            if (widthsObj instanceof PdfArray) {
                                PdfArray wArray = (PdfArray) widthsObj;
                                for (int idx = 0; idx < wArray.size(); ) {

                                    int firstCid = ((PdfInteger) wArray.get(idx++)).intValue();

                                    PdfValue2 obj = wArray.get(idx++);
                                    if (obj instanceof PdfIndirectReference)
                                        obj = document.getObject(obj.getObjectNumber());
                                    if (obj instanceof PdfInteger) {
                                        int lastCid = ((AbstractPdfNumber) obj).intValue();
                                        float width = (float) (((AbstractPdfNumber) wArray.get(idx++)).doubleValue() / 1000);
                                        for (int idx2 = Math.max(firstCid, 0); idx2 <= lastCid && idx2 < glyphWidths.length; idx2++)
                                            glyphWidths[idx2] = width;
                                    }
                                    else {
                                        PdfArray widthList = (PdfArray) obj;
                                        for (int idx2 = 0; idx2 < widthList.size(); idx2++) {
                                            AbstractPdfNumber widthNum = (AbstractPdfNumber) widthList.get(idx2);
                                            int cid = firstCid + idx2;
                                            if (cid >= 0 && cid < glyphWidths.length)
                                                glyphWidths[cid] = (float) (widthNum.doubleValue() / 1000);
                                        }
                                    }
                                }
                            } else {
                                throw new ParseException("wrong type of W in CID dictionary: " + PdfValue2.toPdfString(widthsObj), 1);
                            }
                        }
                    }
                    else {
                        throw new ParseException("wrong type of CID dictionary: " + PdfValue2.toPdfString(cidEntry), 1);
                    }
                }
                else {
                    throw new ParseException("wrong type of DescendantFonts: " + PdfValue2.toPdfString(widthsObj), 1);
                }
            }
        }
    }

    /**
     * Reads the 'ToUnicode' entry of the font dictionary.
     */
    private final void readToUnicode(PdfDocument document) throws ParseException {
        PdfValue2 toUnicodeObj = fontDict.getObject("ToUnicode");
        if (null == toUnicodeObj)
            return;

        if (!(toUnicodeObj instanceof PdfIndirectReference)) {
            Logger.logWarning("ToUnicode entry of font ignored, " +
                    "since it is no obj ref.");
            return;
        }

        int objNr = ((PdfIndirectReference) toUnicodeObj).getObjectNumber();
        PdfDictionary toUnicodeDict = (PdfDictionary) document.getObject(objNr);

        byte[] bs;
        try {
            bs = toUnicodeDict.getDecodedStream();
        } catch (Exception e) {
            Logger.logErrorWithCause("ToUnicode stream of font " + fontName + " could not be decoded", e);
            return;
        }
        toUnicodeMap = new ToUnicodeMap(bs);
    }

    public boolean isEmbedded() {
        return loadEmbeddedFont() != null;
    }

    /**
     * Loads the font file of this font object.
     */
    private final EmbeddedFont loadEmbeddedFont() {
        if (embeddedFont == null && fontFileBytes != null && !embeddedFailed) {
            Logger.logSevere("Read embedded definition for: " + getFontName() + " in "
                    + fontFileKey + " of type " + fontTypeName(fontType)
                    + " of font obj " + fontDict.getObjectNumber());
            boolean hasEncoding = fontDict.getObject("Encoding") != null
                    || fontDict.getObject("BaseEncoding") != null;
            try {
                embeddedFont = EmbeddedFont.createFont(this, fontType,
                        hasEncoding, encodingType, symbolic, fontFileKey,
                        fontFileBytes);
            } catch (Exception e) {
                Logger.logErrorWithCause("Could not parse embedded font file of type " + fontTypeName(fontType), e);
                embeddedFailed = true;
            }
        }
        return embeddedFont;
    }

    /**
     * Gives the PDF font type like TrueType, Type0, Type1, CIDType0, ...
     *
     * @return the fontType
     */
    public FontType getFontType() {
        return fontType;
    }

    /**
     * Returns the PostScript name of this fonts without subset prefix. This
     * can be something like 'MS-PMincho' or 'MS-PGothic-90ms-RKSJ-H'.
     *
     * @return the name of the font
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Returns a specified object value of the embedded font file. This object
     * is named by the parameter key which can be 'Filter', 'Length1',
     * 'Length2' and 'Length3'.
     *
     * @param key Key of the requested object value.
     * @return Object value of name key.
     */
    public PdfValue2 getFontFileValue(String key) {
        if (fontFileDict == null)
            return null;
        else
            return fontFileDict.getObject(key);
    }

    /**
     * Detects the font type from the Subtype entry of the font dictionary.
     */
    private final FontType detectFontType() {
        PdfName subtype = (PdfName) fontDict.getObject("Subtype");
        if (subtype == null)
            return fontType;

        if (subtype.matches("CIDFontType0"))
            return FontType.CIDTYPE0;
        else if (subtype.matches("Type0"))
            return FontType.TYPE0;
        else if (subtype.matches("Type3"))
            return FontType.TYPE3;

        return fontType;
    }

    /**
     * Gives a string representation of this object.
     *
     * @return a description of this font
     */
    @Override
    public String toString() {
        return fontName + " (type=" + fontTypeName(getFontType())
                + " emb=" + isEmbedded() + ")";
    }

    /**
     * Gives the character encoding of this font as an id.
     *
     * @return the id of the character encoding of this font
     */
    public int getEncodingType() {
        return encodingType;
    }

    /**
     * Sets the values of the font matrix.
     *
     * @param values The matrix value to be set.
     */
    public void setFontMatrix(double[] values) {
        if (values == null || values.length != fontMatrix.length)
            return;
        int min = Math.min(values.length, 6);
        for (int idx = 0; idx < min; idx++)
            fontMatrix[idx] = (float) values[idx];
    }

    public float getFontMatrixValue(int idx) {
        return fontMatrix[idx];
    }

    public boolean isCidFont() {
        if (cidCache == null) {
            EmbeddedFont embedded = loadEmbeddedFont();
            if (embedded != null)
                cidCache = embedded.isCidFlagged();
            else
                cidCache = fontType == FontType.CIDTYPE0 || fontType == FontType.CIDTYPE0C
                    || fontType == FontType.CIDTYPE2;
        }
        return cidCache;
    }

    public boolean isIdentityEncoding() {
        return encodingType == 7;
    }

    /**
     * Gives the vector representation of the glyph associated with the given
     * font and character id as an area object. Outlines from the fallback
     * Java font are cached separately from those of the embedded font.
     *
     * @param code Identifies the character for which the outline is returned.
     * @return Area of the shape.
     */
    public Area getGlyphOutline(int code) {
        fallbackFlag.set(Boolean.FALSE);
        Area cached = glyphCache.get(code);
        if (cached != null)
            return (Area) cached.clone();

        cached = fallbackGlyphCache.get(code);
        if (cached != null) {
            fallbackFlag.set(Boolean.TRUE);
            return (Area) cached.clone();
        }

        synchronized (this) {
            cached = glyphCache.get(code);
            if (cached != null)
                return (Area) cached.clone();
            cached = fallbackGlyphCache.get(code);
            if (cached != null) {
                fallbackFlag.set(Boolean.TRUE);
                return (Area) cached.clone();
            }

            int glyphId = mapToGlyphId(code);
            String glyphName = getGlyphName(glyphId);
            String displayChar = getDisplayChar(code);

            if (displayChar == null) {
                Logger.logWarning("No display character found for character with ID '"
                        + code + "'.");
                displayChar = Character.toString((char) code);
            }

            EmbeddedFont embedded = loadEmbeddedFont();
            if (embedded != null) {
                Area embeddedArea = embedded.getGlyphOutline(glyphId, displayChar,
                        glyphName, glyphNames != null);
                if (embeddedArea != null) {
                    Area copy = (Area) embeddedArea.clone();
                    glyphCache.put(code, copy);
                    return (Area) copy.clone();
                }
                else
                    return emptyArea;
            }
            else if (javaFont != null) {
                if ((javaFont.getName()).equals("ZapfDingbats")) {
                    // For the fallback ZapfDingbats font the charcode "4"
                    // is mapped to the "check mark" shape.
                    // Caution: The argument for the charcode is a 'String'
                    // (not a 'char'), because (char) 4 means "end of
                    // transmittion" and not "check mark".
                    if (displayChar.equals("4"))
                        displayChar = "\u2714";
                }
                fallbackFlag.set(Boolean.TRUE);
                GlyphVector vector = javaFont.createGlyphVector(renderContext,
                        displayChar);
                if (vector == null)
                    return emptyArea;
                Shape outline = vector.getOutline();
                Area outlineArea = new Area(outline);
                // Move glyphs which reach left of the origin back inside.
                double x = outline.getBounds2D().getX();
                if (x < 0D)
                    outlineArea.transform(AffineTransform
                            .getTranslateInstance(-x, 0D));
                Area copy = (Area) outlineArea.clone();
                fallbackGlyphCache.put(code, copy);
                return (Area) copy.clone();
            } else {
                Logger.logWarning("No java font instance exists for PDF font '" + fontName + "'.");
                return emptyArea;
            }
        }
    }

    public float getWidth(int code) {
        int mapped = mapCode(code);
        if (mapped < 0)
            mapped = code;
        float width = -1;
        if (glyphWidths != null && mapped < glyphWidths.length)
            width = glyphWidths[mapped];

        if (width == -1 || width == 0) {
            if (isCidFont())
                // Default value is there, if no width is defined for a CID
                // font.
                return defaultWidth;
            else {
                width = FontFactory.getGlyphWidth(fontName, getJavaStyle(), code);
                if (glyphWidths != null && code < glyphWidths.length)
                    glyphWidths[mapped] = width;
                if (width == -1) {
                    if (missingWidth == -1)
                        return 0.45F; // Guess a charWidth.
                    width = missingWidth * fontMatrix[0];
                    if (glyphWidths != null && code < glyphWidths.length)
                        glyphWidths[code] = width;
                }
            }
        }
        return width;
    }

    /**
     * Encodes the string under this font for writing it to a PDF content
     * stream.
     *
     * @param text Text to be encoded.
     * @return Encoded text.
     */
    public String encodeText(String text) {
        return PdfHexString.encodeHex(text, isCidFont());
    }

    public String normalizeName(String name) {
        return LiteralString.escapeLiteral(name);
    }

    /**
     * Maps a character code to a glyph id. Think of Type0 fonts which need
     * a CIDtoGID conversion.
     *
     * @param code The character code to be mapped.
     * @return The glyph id.
     */
    private final int mapToGlyphId(int code) {
        if (null != cidToGidMap) {
            if (2 * code + 1 >= cidToGidMap.length) {
                Logger.logWarning("CID " + code + " is too large for cidToGidMap of "
                        + cidToGidMap.length + " bytes.");
                return -1;
            }
            else
                return ((cidToGidMap[2 * code] & 0xFF) << 8)
                        | (cidToGidMap[2 * code + 1] & 0xFF);
        }
        else if (codeToCid != null)
            return codeToCid[code];
        else
            return code;
    }

    public int mapCode(int code) {
        if (codeToCid != null)
            return codeToCid[code];
        return code;
    }

    /**
     * Gives the corresponding output character for a given character code in
     * the string to be displayed. Computed characters are cached.
     *
     * @param code Character code of the given font.
     * @return Character representation of the given code.
     */
    public String getDisplayChar(int code) {
        String cachedChar = displayCharCache.get(code);
        if (cachedChar != null)
            return cachedChar;

        if (isCidFont()) {
            String unicode = toUnicodeChar(code);

            if (unicode != null) {
                displayCharCache.put(code, unicode);
                return unicode;
            }

            if (glyphNames != null) {
                // CID keyed font with glyph names. The glyphNames represent
                // the CIDs to display.
                displayCharCache.put(code, glyphNames[code]);
                return glyphNames[code];
            }
            if (codeToCid != null && code < codeToCid.length) {
                // CMap encoding.
                displayCharCache.put(code, String.valueOf((char) codeToCid[code]));
                return String.valueOf((char) codeToCid[code]);
            }
        }
        else {
            String glyph = getGlyphName(code);
            if (glyph != null) {
                String mappedChar = GlyphList.toUnicode(glyph);
                if (mappedChar != null) {
                    displayCharCache.put(code, mappedChar);
                    return mappedChar;
                }
            }
        }
        if (code < 32) {
            displayCharCache.put(code, " ");
            return " ";
        }
        displayCharCache.put(code, String.valueOf((char) code));
        return String.valueOf((char) code);
    }

    /**
     * Retrieves the char procedure of a Type3 font.
     *
     * @param code Character code of the glyph.
     * @return the character procedure in PDF form
     */
    public byte[] getCharProc(int code) {
        if (glyphNames != null) {
            String name = glyphNames[code];
            if (charProcs != null)
                return charProcs.get(name);
        }
        return null;
    }

    /**
     * Gives the glyph name of a glyph id.
     *
     * @param code Glyph id used by a font.
     * @return The glyph id's name.
     */
    public final String getGlyphName(int code) {
        if (glyphNames != null && code < glyphNames.length) {
            String name = glyphNames[code];
            if (name != null)
                return name;
        }

        String name = null;
        if (isEmbedded()) {
            try {
                name = lookupGlyphName(code);
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logStackTrace(e);
            }
        }

        if (name == null) {
            name = GlyphList.getGlyphName(code, encodingType);
        }
        if (name == null || name.equals(".notdef")) {
            name = "space";
            if (code > 0x28 && encodingType == 2) {
                if (code == 0xad) // softhyphen represented as hyphen!
                    return "hyphen";
                return "bullet";
            }
        }
        return name;
    }

    /**
     * Sets the glyph name of a character code if none is set yet.
     *
     * @param code Character code of the glyph.
     * @param name Name of the glyph.
     * @param wide True to create a table for two byte codes.
     */
    public final void putGlyphName(int code, String name, boolean wide) {
        if (glyphNames == null)
            glyphNames = new String[wide ? 65536 : 256];
        if (glyphNames[code] == null)
            glyphNames[code] = name;
    }

    /* Private font mapping methods */

    /**
     * Gives the character for this code using the toUnicodeMap of this font.
     */
    private final String toUnicodeChar(int code) {
        return toUnicodeMap != null ? toUnicodeMap.getUnicode(code) : null;
    }

    /**
     * Sets a style for the Java font object of this PDF font.
     */
    public void addStyle(int style) {
        if (style == Font.BOLD || style == Font.ITALIC) {
            int newStyle = javaFont.getStyle() | style;
            javaFont = javaFont.deriveFont(newStyle);
        }
    }

    public int getJavaStyle() {
        if (javaFont == null)
            return 0;
        else
            return javaFont.getStyle();
    }

    /**
     * Shows whether the displayChar is calculated using the fallback font or
     * not. The flag is set by every outline request of the current thread.
     *
     * @return True, if this font uses the fallback way for its outlines.
     */
    public boolean isFallbackUsed() {
        return fallbackFlag.get();
    }

    /**
     * Tries to find a glyph name for a given glyph index. This is only
     * possible in a embedded font file.
     *
     * @param gid Glyph index in the embedded font.
     * @return null if no glyphName was found
     */
    public String lookupGlyphName(int gid) {
        EmbeddedFont embedded = loadEmbeddedFont();
        if (embedded != null) {
            if (embedded.encodings != null)
                return embedded.encodings[gid];
            else if (embedded.glyphNames != null)
                return embedded.glyphNames.get(gid);
        }
        return null;
    }

    public boolean hasOutlines() {
        if (outlineCache == null) {
            EmbeddedFont font = loadEmbeddedFont();
            outlineCache = font != null && isOutlineType(font.getFontType());
        }
        return outlineCache;
    }

    public float[] getFontMatrix() {
        return fontMatrix;
    }
}
