/*
 * Carries every setting needed to draw one visible or invisible signature annotation in a PDF, as
 * a plain serialisable bean. It covers placement, size, padding and frame, colours, fonts, texts
 * and their show flags, images and icons, plus entries for the document information dictionary.
 * Nearly all members are getters and setters over private fields with no checks or copying, so
 * arrays are shared with the caller. The only logic turns a predefined position number into page,
 * left and top percentages: calcPdfSigPositionArrayFromSigPosition does this, using
 * hasDefaultPosition to decide whether the stored number is usable.
 */
package welroren.pdf;

import java.awt.Color;
import java.io.Serializable;

/**
 * The settings of a signature annotation in a PDF: where and how the visible signature is drawn
 * (position, size, texts, images, colours), filled from the stored annotation, the workflow and
 * the request (PdfAnnotationBuilder) and read when the signature is inserted.
 */
public class PDFAnnotationDataItem implements Serializable {

    /**
     * Kept at 1L; changing it makes copies serialised earlier unreadable. Every field type here is
     * serialisable (Color, arrays, boxed values, strings), so any added field must be too, or must
     * be marked transient.
     */
    private static final long serialVersionUID = 1L;

    /** The background colour (red, green, blue from 0 to 1) of a signature annotation that sets none: a light grey. */
    public static final float[] SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR = { 0.9f, 0.9f, 0.9f };

    /** The second part of the document ID written with this signature, so a rebuild gives the same bytes. */
    private byte[] documentIdVersion;

    /** The item kind, see PDFAnnotationDataItemType; null for an ordinary signature annotation. */
    private Integer type;
    /** Whether only the annotation is drawn, without a signature field. */
    private boolean isAnnotationOnly;
    /** Whether the annotation belongs to an endorsement signature. */
    private boolean isEndorsement;
    /** Whether the annotation shows initials instead of a signature. */
    private boolean isInitials;
    /** Whether the signature field named by the position is created, not looked up. */
    private boolean isVirtualFormField;
    /** The language of the annotation texts. */
    private String languageCode;
    /** Whether the annotation is visible; an invisible signature has none. */
    private boolean pdfDisplayAnnotation = true;
    /** Whether the annotation is drawn without content. */
    private boolean pdfEmptyAnnotationContent;
    /** How the signer's name is composed for the contact info. */
    private int pdfSigAnnotContactInfoTypeId;
    /** The labels of the annotation text lines. */
    private String pdfSigAnnotLabels;
    /**
     * Null until set. The float constant above gives the grey as 0 to 1 components, the form
     * java.awt.Color's float constructor takes, while this field holds a Color object.
     */
    private Color pdfSigBackgroundColor;
    /**
     * The image bytes are stored and returned as the same array, so changing the array after
     * setting it alters this item.
     */
    private byte[] pdfSigBackgroundImage;
    /**
     * Boxed layout code, null when unset; the class defines no codes for it.
     */
    private Integer pdfSigBackgroundImageLayout;
    /**
     * Text put over the background image; this class runs no length check on it.
     */
    private String pdfSigBackgroundImageTextOverlay;
    /** The signer's name as shown and written to the signature dictionary. */
    private String pdfSigContactInfo;
    /**
     * A plain string like location and reason; null means none was given.
     */
    private String pdfSigDescription;
    /**
     * Null until set, like pdfSigBackgroundColor and frameColor. java.awt.Color is immutable, so
     * sharing the object does not let a caller change it.
     */
    private Color pdfSigFontColor;
    /**
     * Boxed sizes such as this one and pdfSigInitialFontSize are null when unset; the class states
     * no unit.
     */
    private Integer pdfSigFontSize;
    /**
     * Height and width are boxed and null when unset. adjustHeight and adjustWidth are kept apart
     * from them and are not combined with them in this class.
     */
    private Integer pdfSigHeight;
    private Integer pdfSigInitialFontSize;
    private String pdfSigInitialHandwritingFontFace;
    private String pdfSigLocation;
    /**
     * A single padding value beside the four per-side paddings below; this class keeps them
     * independent and does not combine them.
     */
    private Integer pdfSigPadding;
    /** A predefined position 1 to 18 (first page, last page, new page; top or bottom; left, center or right), or 0. */
    private int pdfSigPosition;
    /** Page, left and top of the annotation, or null. */
    private int[] pdfSigPositionArray;
    /** The name of the signature field that takes the signature. */
    private String pdfSigPositionInFormField;
    /** The outline (bookmark) whose destination places the annotation. */
    private String pdfSigPositionInOutlineName;
    private String pdfSigReason;
    /**
     * Boxed flag, so null, false and true are three distinct states. Unboxing null throws a
     * NullPointerException, so readers should compare with Boolean.TRUE.
     */
    private Boolean pdfSigScaleAnnotElements;
    private Boolean pdfSigShowContactInfo;
    private Boolean pdfSigShowDate;
    private Boolean pdfSigShowTime;
    /**
     * The initials text as a plain string; isInitials is a separate primitive flag.
     */
    private String pdfSigUserInitial;
    /**
     * The signature image bytes, stored and returned as the same array.
     */
    private byte[] pdfSigUserSignatureImage;
    private Boolean pdfSigUserSignatureImageAsBackgroundImage;
    private Boolean pdfSigUserSignatureImageAsHighAsAnnotation;
    /**
     * Boxed index, null when unset; the class does not range-check it.
     */
    private Integer pdfSigUserSignatureImageIndex;
    private Integer pdfSigUserSignatureImageLayout;
    private Integer pdfSigWidth;
    /**
     * The pdfShow flags below are boxed like the pdfSig flags and have the same three states.
     */
    private Boolean pdfShowDescription;
    private Boolean pdfShowLocation;
    private Boolean pdfShowReason;
    private Boolean pdfShowSignedPhrase;
    private Boolean pdfShowSignerIcon;
    private Boolean pdfShowSignerIconAsHighAsAnnotation;
    /**
     * Boxed index and layout for the signer icon, both null when unset.
     */
    private Integer pdfShowSignerIconIndex;
    private Integer pdfShowSignerIconLayout;
    /** Whether left and top of the position array are percentages of the page size. */
    private boolean pdfSignaturePositionUsesPercent;
    /**
     * Icon bytes shared with the caller, not copied. maxSignerIconDimension is a separate int that
     * stays 0 until set.
     */
    private byte[] pdfSignatureSignerIcon;
    /**
     * Boxed flag, so null stays distinct from false.
     */
    private Boolean pdfTransparentBackground;
    /**
     * The adjustments are boxed and null when unset; the class gives them no unit or sign rule.
     */
    private Integer adjustHeight;
    private Integer adjustWidth;
    /**
     * Frame colour and frame thickness are both null until set.
     */
    private Color frameColor;
    private Integer frameThickness;
    /**
     * Per-side paddings, each boxed and each null on its own when unset.
     */
    private Integer paddingBottom;
    private Integer paddingLeft;
    private Integer paddingRight;
    private Integer paddingTop;
    /** The workflow setting for converting images to JPG. */
    private String jpgConversion;
    /** The workflow setting for PNG transparency. */
    private String pngTransparency;
    /** Upper bound of the signer icon's width and height. */
    private int maxSignerIconDimension;
    /** Added to the signer's name when signing by procuration. */
    private String procurationSignerNameAddition;
    /** Alignment flags of a keyword or template position (HorizontalAlignment/VerticalAlignment.fromFlags). */
    private int sigPosAlignment;
    /**
     * Null when unset. Nothing here enforces that only one placement source is set at a time,
     * whether keyword, template id, form field name, outline name, position array or predefined
     * position.
     */
    private String sigPosKeyword;
    /**
     * Boxed id, null when no template is given.
     */
    private Long sigPosTemplateId;
    /** Keys of entries added to the document information dictionary. */
    private String[] signatureInfoKeys;
    /** Values of those entries, same order. */
    private String[] signatureInfoValues;

    public byte[] getDocumentIdVersion() {
        return documentIdVersion;
    }

    /**
     * Stored as given, not copied, so changing the array afterwards would defeat a rebuild giving
     * the same bytes.
     */
    public void setDocumentIdVersion(byte[] documentIdVersion) {
        this.documentIdVersion = documentIdVersion;
    }

    /** Whether the item uses one of the predefined positions 1 to 18. */
    public boolean hasDefaultPosition() {
        // Range check only: 0 (the field's default), negative numbers and numbers of 19 or more
        // all give false.
        return pdfSigPosition >= 1 && pdfSigPosition <= 18;
    }

    /**
     * Page, left and top in percent of the page for the predefined position, or for position 6
     * (first page, bottom right) when none is set; page -1 stands for the last page.
     */
    public int[] calcPdfSigPositionArrayFromSigPosition() {
        // Any number outside 1 to 18 falls back to 6: for example 0 becomes 6 and 25 becomes 6, so
        // the method always yields a full position.
        int position = hasDefaultPosition() ? pdfSigPosition : 6;
        // Folds the 18 numbers into slots 0 to 5. 1 to 6, 7 to 12 and 13 to 18 each map onto these
        // slots; for example 14 gives 13 % 6 = 1.
        int slot = (position - 1) % 6;
        // Column 0, 1 or 2 picks left 5, 35 or 65 percent. Slots 0 to 2 sit at top 5 percent and
        // slots 3 to 5 at top 90 percent.
        int column = slot % 3;
        // Page is 0 for positions up to 6 and -1 for all higher ones. Traces: 6 gives slot 5,
        // column 2 and {0, 65, 90}; 14 gives slot 1, column 1 and {-1, 35, 5}; 7 gives {-1, 5, 5}.
        // Each call returns a new array. The method neither stores it in pdfSigPositionArray nor
        // sets pdfSignaturePositionUsesPercent, so a caller that wants the result used must do
        // both.
        return new int[] { position <= 6 ? 0 : -1, column == 0 ? 5 : column == 1 ? 35 : 65, slot < 3 ? 5 : 90 };
    }

    /**
     * Boxed, and null is the ordinary-signature case, so compare with equals or check for null
     * before unboxing.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Because of the getIs prefix, JavaBeans introspection names this property isAnnotationOnly.
     * The same holds for the other getIs getters, so renaming them changes the property names that
     * reflection-based tools see.
     */
    public boolean getIsAnnotationOnly() {
        return isAnnotationOnly;
    }

    public void setIsAnnotationOnly(boolean isAnnotationOnly) {
        this.isAnnotationOnly = isAnnotationOnly;
    }

    public boolean getIsEndorsement() {
        return isEndorsement;
    }

    public void setIsEndorsement(boolean isEndorsement) {
        this.isEndorsement = isEndorsement;
    }

    public boolean getIsInitials() {
        return isInitials;
    }

    public void setIsInitials(boolean isInitials) {
        this.isInitials = isInitials;
    }

    public boolean getIsVirtualFormField() {
        return isVirtualFormField;
    }

    public void setIsVirtualFormField(boolean isVirtualFormField) {
        this.isVirtualFormField = isVirtualFormField;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Starts true through the field initialiser; it is the only primitive flag here that does not
     * start false.
     */
    public boolean getPdfDisplayAnnotation() {
        return pdfDisplayAnnotation;
    }

    public void setPdfDisplayAnnotation(boolean pdfDisplayAnnotation) {
        this.pdfDisplayAnnotation = pdfDisplayAnnotation;
    }

    public boolean getPdfEmptyAnnotationContent() {
        return pdfEmptyAnnotationContent;
    }

    public void setPdfEmptyAnnotationContent(boolean pdfEmptyAnnotationContent) {
        this.pdfEmptyAnnotationContent = pdfEmptyAnnotationContent;
    }

    /**
     * 0 until set, like every int field here without an initialiser.
     */
    public int getPdfSigAnnotContactInfoTypeId() {
        return pdfSigAnnotContactInfoTypeId;
    }

    public void setPdfSigAnnotContactInfoTypeId(int pdfSigAnnotContactInfoTypeId) {
        this.pdfSigAnnotContactInfoTypeId = pdfSigAnnotContactInfoTypeId;
    }

    public String getPdfSigAnnotLabels() {
        return pdfSigAnnotLabels;
    }

    public void setPdfSigAnnotLabels(String pdfSigAnnotLabels) {
        this.pdfSigAnnotLabels = pdfSigAnnotLabels;
    }

    public Color getPdfSigBackgroundColor() {
        return pdfSigBackgroundColor;
    }

    public void setPdfSigBackgroundColor(Color pdfSigBackgroundColor) {
        this.pdfSigBackgroundColor = pdfSigBackgroundColor;
    }

    public byte[] getPdfSigBackgroundImage() {
        return pdfSigBackgroundImage;
    }

    public void setPdfSigBackgroundImage(byte[] pdfSigBackgroundImage) {
        this.pdfSigBackgroundImage = pdfSigBackgroundImage;
    }

    public Integer getPdfSigBackgroundImageLayout() {
        return pdfSigBackgroundImageLayout;
    }

    public void setPdfSigBackgroundImageLayout(Integer pdfSigBackgroundImageLayout) {
        this.pdfSigBackgroundImageLayout = pdfSigBackgroundImageLayout;
    }

    public String getPdfSigBackgroundImageTextOverlay() {
        return pdfSigBackgroundImageTextOverlay;
    }

    public void setPdfSigBackgroundImageTextOverlay(String pdfSigBackgroundImageTextOverlay) {
        this.pdfSigBackgroundImageTextOverlay = pdfSigBackgroundImageTextOverlay;
    }

    public String getPdfSigContactInfo() {
        return pdfSigContactInfo;
    }

    /**
     * Stored as given; procurationSignerNameAddition is kept separately and is not joined to it in
     * this class.
     */
    public void setPdfSigContactInfo(String pdfSigContactInfo) {
        this.pdfSigContactInfo = pdfSigContactInfo;
    }

    public String getPdfSigDescription() {
        return pdfSigDescription;
    }

    public void setPdfSigDescription(String pdfSigDescription) {
        this.pdfSigDescription = pdfSigDescription;
    }

    public Color getPdfSigFontColor() {
        return pdfSigFontColor;
    }

    public void setPdfSigFontColor(Color pdfSigFontColor) {
        this.pdfSigFontColor = pdfSigFontColor;
    }

    public Integer getPdfSigFontSize() {
        return pdfSigFontSize;
    }

    public void setPdfSigFontSize(Integer pdfSigFontSize) {
        this.pdfSigFontSize = pdfSigFontSize;
    }

    public Integer getPdfSigHeight() {
        return pdfSigHeight;
    }

    public void setPdfSigHeight(Integer pdfSigHeight) {
        this.pdfSigHeight = pdfSigHeight;
    }

    public Integer getPdfSigInitialFontSize() {
        return pdfSigInitialFontSize;
    }

    public void setPdfSigInitialFontSize(Integer pdfSigInitialFontSize) {
        this.pdfSigInitialFontSize = pdfSigInitialFontSize;
    }

    public String getPdfSigInitialHandwritingFontFace() {
        return pdfSigInitialHandwritingFontFace;
    }

    public void setPdfSigInitialHandwritingFontFace(String pdfSigInitialHandwritingFontFace) {
        this.pdfSigInitialHandwritingFontFace = pdfSigInitialHandwritingFontFace;
    }

    public String getPdfSigLocation() {
        return pdfSigLocation;
    }

    public void setPdfSigLocation(String pdfSigLocation) {
        this.pdfSigLocation = pdfSigLocation;
    }

    public Integer getPdfSigPadding() {
        return pdfSigPadding;
    }

    public void setPdfSigPadding(Integer pdfSigPadding) {
        this.pdfSigPadding = pdfSigPadding;
    }

    /**
     * Returns the raw number, even one outside 1 to 18; hasDefaultPosition tells whether it is a
     * predefined position.
     */
    public int getPdfSigPosition() {
        return pdfSigPosition;
    }

    public void setPdfSigPosition(int pdfSigPosition) {
        this.pdfSigPosition = pdfSigPosition;
    }

    /**
     * Returns the stored array itself, null when unset; nothing in this class checks its length.
     */
    public int[] getPdfSigPositionArray() {
        return pdfSigPositionArray;
    }

    /**
     * Stores the caller's array without copying or checking its length;
     * pdfSignaturePositionUsesPercent must be set to match its units.
     */
    public void setPdfSigPositionArray(int[] pdfSigPositionArray) {
        this.pdfSigPositionArray = pdfSigPositionArray;
    }

    public String getPdfSigPositionInFormField() {
        return pdfSigPositionInFormField;
    }

    public void setPdfSigPositionInFormField(String pdfSigPositionInFormField) {
        this.pdfSigPositionInFormField = pdfSigPositionInFormField;
    }

    public String getPdfSigPositionInOutlineName() {
        return pdfSigPositionInOutlineName;
    }

    public void setPdfSigPositionInOutlineName(String pdfSigPositionInOutlineName) {
        this.pdfSigPositionInOutlineName = pdfSigPositionInOutlineName;
    }

    public String getPdfSigReason() {
        return pdfSigReason;
    }

    public void setPdfSigReason(String pdfSigReason) {
        this.pdfSigReason = pdfSigReason;
    }

    public Boolean getPdfSigScaleAnnotElements() {
        return pdfSigScaleAnnotElements;
    }

    public void setPdfSigScaleAnnotElements(Boolean pdfSigScaleAnnotElements) {
        this.pdfSigScaleAnnotElements = pdfSigScaleAnnotElements;
    }

    public Boolean getPdfSigShowContactInfo() {
        return pdfSigShowContactInfo;
    }

    public void setPdfSigShowContactInfo(Boolean pdfSigShowContactInfo) {
        this.pdfSigShowContactInfo = pdfSigShowContactInfo;
    }

    public Boolean getPdfSigShowDate() {
        return pdfSigShowDate;
    }

    public void setPdfSigShowDate(Boolean pdfSigShowDate) {
        this.pdfSigShowDate = pdfSigShowDate;
    }

    public Boolean getPdfSigShowTime() {
        return pdfSigShowTime;
    }

    public void setPdfSigShowTime(Boolean pdfSigShowTime) {
        this.pdfSigShowTime = pdfSigShowTime;
    }

    public String getPdfSigUserInitial() {
        return pdfSigUserInitial;
    }

    public void setPdfSigUserInitial(String pdfSigUserInitial) {
        this.pdfSigUserInitial = pdfSigUserInitial;
    }

    public byte[] getPdfSigUserSignatureImage() {
        return pdfSigUserSignatureImage;
    }

    public void setPdfSigUserSignatureImage(byte[] pdfSigUserSignatureImage) {
        this.pdfSigUserSignatureImage = pdfSigUserSignatureImage;
    }

    public Boolean getPdfSigUserSignatureImageAsBackgroundImage() {
        return pdfSigUserSignatureImageAsBackgroundImage;
    }

    public void setPdfSigUserSignatureImageAsBackgroundImage(Boolean pdfSigUserSignatureImageAsBackgroundImage) {
        this.pdfSigUserSignatureImageAsBackgroundImage = pdfSigUserSignatureImageAsBackgroundImage;
    }

    public Boolean getPdfSigUserSignatureImageAsHighAsAnnotation() {
        return pdfSigUserSignatureImageAsHighAsAnnotation;
    }

    public void setPdfSigUserSignatureImageAsHighAsAnnotation(Boolean pdfSigUserSignatureImageAsHighAsAnnotation) {
        this.pdfSigUserSignatureImageAsHighAsAnnotation = pdfSigUserSignatureImageAsHighAsAnnotation;
    }

    public Integer getPdfSigUserSignatureImageIndex() {
        return pdfSigUserSignatureImageIndex;
    }

    public void setPdfSigUserSignatureImageIndex(Integer pdfSigUserSignatureImageIndex) {
        this.pdfSigUserSignatureImageIndex = pdfSigUserSignatureImageIndex;
    }

    public Integer getPdfSigUserSignatureImageLayout() {
        return pdfSigUserSignatureImageLayout;
    }

    public void setPdfSigUserSignatureImageLayout(Integer pdfSigUserSignatureImageLayout) {
        this.pdfSigUserSignatureImageLayout = pdfSigUserSignatureImageLayout;
    }

    public Integer getPdfSigWidth() {
        return pdfSigWidth;
    }

    public void setPdfSigWidth(Integer pdfSigWidth) {
        this.pdfSigWidth = pdfSigWidth;
    }

    public Boolean getPdfShowDescription() {
        return pdfShowDescription;
    }

    public void setPdfShowDescription(Boolean pdfShowDescription) {
        this.pdfShowDescription = pdfShowDescription;
    }

    public Boolean getPdfShowLocation() {
        return pdfShowLocation;
    }

    public void setPdfShowLocation(Boolean pdfShowLocation) {
        this.pdfShowLocation = pdfShowLocation;
    }

    public Boolean getPdfShowReason() {
        return pdfShowReason;
    }

    public void setPdfShowReason(Boolean pdfShowReason) {
        this.pdfShowReason = pdfShowReason;
    }

    public Boolean getPdfShowSignedPhrase() {
        return pdfShowSignedPhrase;
    }

    public void setPdfShowSignedPhrase(Boolean pdfShowSignedPhrase) {
        this.pdfShowSignedPhrase = pdfShowSignedPhrase;
    }

    public Boolean getPdfShowSignerIcon() {
        return pdfShowSignerIcon;
    }

    public void setPdfShowSignerIcon(Boolean pdfShowSignerIcon) {
        this.pdfShowSignerIcon = pdfShowSignerIcon;
    }

    public Boolean getPdfShowSignerIconAsHighAsAnnotation() {
        return pdfShowSignerIconAsHighAsAnnotation;
    }

    public void setPdfShowSignerIconAsHighAsAnnotation(Boolean pdfShowSignerIconAsHighAsAnnotation) {
        this.pdfShowSignerIconAsHighAsAnnotation = pdfShowSignerIconAsHighAsAnnotation;
    }

    public Integer getPdfShowSignerIconIndex() {
        return pdfShowSignerIconIndex;
    }

    public void setPdfShowSignerIconIndex(Integer pdfShowSignerIconIndex) {
        this.pdfShowSignerIconIndex = pdfShowSignerIconIndex;
    }

    public Integer getPdfShowSignerIconLayout() {
        return pdfShowSignerIconLayout;
    }

    public void setPdfShowSignerIconLayout(Integer pdfShowSignerIconLayout) {
        this.pdfShowSignerIconLayout = pdfShowSignerIconLayout;
    }

    /**
     * Uses the is prefix, unlike the getIs getters, so its bean property is named
     * pdfSignaturePositionUsesPercent.
     */
    public boolean isPdfSignaturePositionUsesPercent() {
        return pdfSignaturePositionUsesPercent;
    }

    public void setPdfSignaturePositionUsesPercent(boolean pdfSignaturePositionUsesPercent) {
        this.pdfSignaturePositionUsesPercent = pdfSignaturePositionUsesPercent;
    }

    public byte[] getPdfSignatureSignerIcon() {
        return pdfSignatureSignerIcon;
    }

    public void setPdfSignatureSignerIcon(byte[] pdfSignatureSignerIcon) {
        this.pdfSignatureSignerIcon = pdfSignatureSignerIcon;
    }

    public Boolean getPdfTransparentBackground() {
        return pdfTransparentBackground;
    }

    public void setPdfTransparentBackground(Boolean pdfTransparentBackground) {
        this.pdfTransparentBackground = pdfTransparentBackground;
    }

    public Integer getAdjustHeight() {
        return adjustHeight;
    }

    public void setAdjustHeight(Integer adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    public Integer getAdjustWidth() {
        return adjustWidth;
    }

    public void setAdjustWidth(Integer adjustWidth) {
        this.adjustWidth = adjustWidth;
    }

    public Color getFrameColor() {
        return frameColor;
    }

    public void setFrameColor(Color frameColor) {
        this.frameColor = frameColor;
    }

    public Integer getFrameThickness() {
        return frameThickness;
    }

    public void setFrameThickness(Integer frameThickness) {
        this.frameThickness = frameThickness;
    }

    public Integer getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(Integer paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public Integer getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(Integer paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public Integer getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(Integer paddingRight) {
        this.paddingRight = paddingRight;
    }

    public Integer getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(Integer paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * jpgConversion and pngTransparency are kept as the raw workflow strings; this class does not
     * interpret them.
     */
    public String getJpgConversion() {
        return jpgConversion;
    }

    public void setJpgConversion(String jpgConversion) {
        this.jpgConversion = jpgConversion;
    }

    public String getPngTransparency() {
        return pngTransparency;
    }

    public void setPngTransparency(String pngTransparency) {
        this.pngTransparency = pngTransparency;
    }

    /**
     * 0 when never set.
     */
    public int getMaxSignerIconDimension() {
        return maxSignerIconDimension;
    }

    public void setMaxSignerIconDimension(int maxSignerIconDimension) {
        this.maxSignerIconDimension = maxSignerIconDimension;
    }

    public String getProcurationSignerNameAddition() {
        return procurationSignerNameAddition;
    }

    public void setProcurationSignerNameAddition(String procurationSignerNameAddition) {
        this.procurationSignerNameAddition = procurationSignerNameAddition;
    }

    /**
     * Raw flag bits, 0 when unset; this class does not decode them.
     */
    public int getSigPosAlignment() {
        return sigPosAlignment;
    }

    public void setSigPosAlignment(int sigPosAlignment) {
        this.sigPosAlignment = sigPosAlignment;
    }

    public String getSigPosKeyword() {
        return sigPosKeyword;
    }

    public void setSigPosKeyword(String sigPosKeyword) {
        this.sigPosKeyword = sigPosKeyword;
    }

    public Long getSigPosTemplateId() {
        return sigPosTemplateId;
    }

    public void setSigPosTemplateId(Long sigPosTemplateId) {
        this.sigPosTemplateId = sigPosTemplateId;
    }

    public String[] getSignatureInfoKeys() {
        return signatureInfoKeys;
    }

    /**
     * Keys and values are set by separate calls and kept as given, so both must be set with equal
     * lengths for each key to keep its value at the same index.
     */
    public void setSignatureInfoKeys(String[] signatureInfoKeys) {
        this.signatureInfoKeys = signatureInfoKeys;
    }

    /**
     * Returned without copying, in the same order as the keys.
     */
    public String[] getSignatureInfoValues() {
        return signatureInfoValues;
    }

    public void setSignatureInfoValues(String[] signatureInfoValues) {
        this.signatureInfoValues = signatureInfoValues;
    }

}
