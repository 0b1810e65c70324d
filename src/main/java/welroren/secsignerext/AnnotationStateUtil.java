package welroren.secsignerext;

import java.text.ParseException;

/**
 * A button field (FT Btn): check box, radio button group or push button, with the helpers for its
 * appearance states (the keys of AP/N, "Off" for the unchecked state).
 */
public class AnnotationStateUtil extends PdfFormField {

    private static final int FLAG_RADIO = 1 << 15;
    private static final int FLAG_PUSHBUTTON = 1 << 16;

    public AnnotationStateUtil(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }

    /**
     * Picks the class of a button field: a widget without its own name under a radio group is one
     * radio option (PdfCheckBoxField), a radio group is a PdfRadioButtonField, a check box a
     * CheckBoxField3, a push button stays this class.
     */
    public static PdfFormField createButtonField(PdfDictionary dictionary) throws ParseException {
        AnnotationStateUtil field = new AnnotationStateUtil(dictionary);
        PdfDictionary parent = dictionary.getOfType("Parent", PdfDictionary.class);
        if (!dictionary.hasKey("T") && parent != null && (flagsOf(parent) & FLAG_RADIO) != 0) {
            return new PdfCheckBoxField(dictionary);
        }
        if (field.isRadioButton()) {
            return new PdfRadioButtonField(field);
        }
        if (field.isCheckBox()) {
            return new CheckBoxField3(field);
        }
        return field;
    }

    private static int flagsOf(PdfDictionary dictionary) {
        PdfValue2 ff = dictionary.getObject("Ff");
        return ff instanceof AbstractPdfNumber ? ((AbstractPdfNumber) ff).intValue() : 0;
    }

    /** The Ff flags of the field, inherited from the parent when the widget has none. */
    private int getButtonFlags() {
        int flags = flagsOf(dictionary);
        if (flags == 0) {
            try {
                PdfDictionary parent = dictionary.getOfType("Parent", PdfDictionary.class);
                if (parent != null) {
                    flags = flagsOf(parent);
                }
            } catch (ParseException e) {
                Logger.logWarning("Cannot read the parent of button field " + getFieldName());
            }
        }
        return flags;
    }

    public boolean isRadioButton() {
        return (getButtonFlags() & FLAG_RADIO) != 0;
    }

    public boolean isPushButton() {
        return (getButtonFlags() & FLAG_PUSHBUTTON) != 0;
    }

    public boolean isCheckBox() {
        return !isRadioButton() && !isPushButton();
    }

    public String getButtonType() {
        return isPushButton() ? "pushbutton" : isRadioButton() ? "radiobutton" : "checkbox";
    }

    public boolean isWidget() {
        return dictionary.hasNameValue("Subtype", "Widget");
    }

    /** Checked when the value names a state other than "Off". */
    public Boolean isChecked() throws ParseException {
        String value = getValue();
        return value != null && !isOffState(value);
    }

    /** The normal appearance dictionary AP/N, whose keys are the states. */
    public PdfDictionary getNormalAppearance() throws ParseException {
        PdfDictionary ap = dictionary.getOfType("AP", PdfDictionary.class);
        return ap == null ? null : ap.getOfType("N", PdfDictionary.class);
    }

    public static boolean isOffState(String state) {
        return "Off".equalsIgnoreCase(state);
    }

    public boolean isOnState(String state) {
        return state != null && !isOffState(state);
    }

    /** A state that stands for itself even without an appearance of its own: "Off". */
    public static boolean isValidState(String state) {
        return state != null && isOffState(state);
    }
}
