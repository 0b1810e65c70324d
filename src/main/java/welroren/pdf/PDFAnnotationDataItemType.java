package welroren.pdf;

/**
 * The kind of a signature annotation item (PDFAnnotationDataItem.getType()). An item without a
 * type is an ordinary signature annotation; a QR code item carries the verification code of the
 * signature and gets extra handling when the signature is built.
 */
public enum PDFAnnotationDataItemType {

    QR_CODE(1);

    private final int value;

    PDFAnnotationDataItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Whether the given item type is this type. A null type is no type at all. */
    public boolean equalsValue(Integer type) {
        return type != null && type.intValue() == value;
    }
}
