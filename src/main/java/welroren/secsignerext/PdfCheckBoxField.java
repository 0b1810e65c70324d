/*
 * Models one widget of a radio-button group as a checkable box. Its on and off appearance state
 * names are read lazily from the keys of the normal appearance dictionary and then cached. Its
 * parent radio field is built once from /Parent. Checking or unchecking writes the widget's /AS
 * entry, then keeps the parent's /V in step so the group value names the selected widget.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

public class PdfCheckBoxField extends AnnotationStateUtil {
    public static String RADIO_BUTTON_SUFFIX = "_SecSignRB";

    private PdfRadioButtonField parentField;
    private String onStateName;
    private String offStateName;

    /**
     * Drops the text after the last dot, so "a.b.c" gives "a.b"; a name without a dot comes back
     * unchanged.
     */
    public static String stripLastSegment(String fieldName) {
        int lastIndexOf = fieldName.lastIndexOf('.');
        if (lastIndexOf > -1) {
            return fieldName.substring(0, lastIndexOf);
        }
        return fieldName;
    }


    protected PdfCheckBoxField(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
        // The name is unique within the group: parent "grp" with on state "Yes" becomes
        // "grp.Yes_SecSignRB". Building it loads the parent and the on-state name.
        setFieldName(getParentField().getFieldName() + "." + getOnStateName() + RADIO_BUTTON_SUFFIX);
    }

    public void setCheckedState(PdfDocumentBuilder document, boolean check) throws ParseException {
        String onState = getOnStateName();
        String offState = getOffStateName();
        String stateName = check ? onState : offState;

        dictionary.putEntry(PdfName.AS, new PdfName(stateName));
        document.createObjectEntry((PdfObject) dictionary);

        // This call also ensures parentField is set before it is used directly below. Unchecking
        // clears the parent value only when it still names this widget's on state, so unchecking
        // one option leaves another option's selection alone.
        String parentName = getParentField().getValue();
        if (check)
            parentField.setValue(document, stateName);
        else if (ObjectUtils.areEqual((Object) parentName, (Object) onState))
            parentField.setValue(document, null);
    }

    private final PdfRadioButtonField getParentField() throws ParseException {
        if (this.parentField == null) {
            this.parentField = (PdfRadioButtonField) createField(dictionary.getOfType("Parent", PdfDictionary.class));
        }
        return this.parentField;
    }

    private final String getOnStateName() throws ParseException {
        String result;
        if (this.onStateName != null) {
            return this.onStateName;
        }
        PdfDictionary dict = getNormalAppearance();
        if (dict == null) {
            return null;
        }
        List<String> candidates = dict
                .getKeyNames()
                .stream()
                .filter(key -> !isOffState(key))
                .collect(Collectors.toList());
        if (candidates.isEmpty()) {
            result = null;
        } else {
            result = candidates.get(0);
        }
        // A null result is not remembered, so a lookup that found nothing is repeated on the next
        // call.
        this.onStateName = result;
        return this.onStateName;
    }

    private final String getOffStateName() throws ParseException {
        String result;
        if (this.offStateName != null) {
            return this.offStateName;
        }
        PdfDictionary dict = getNormalAppearance();
        if (dict == null) {
            return null;
        }
        List<String> candidates = dict.getKeyNames().stream().filter(AnnotationStateUtil::isOffState).collect(Collectors.toList());
        if (candidates.isEmpty()) {
            result = null;
        } else {
            result = candidates.get(0);
        }
        this.offStateName = result;
        return this.offStateName;
    }


    @Override
    public Boolean isChecked() throws ParseException {
        String string = super.getValue();
        return ObjectUtils.equalsAsBoolean(string, getOnStateName());
    }

    @Override
    public boolean isCheckBox() {
        return true;
    }
}
