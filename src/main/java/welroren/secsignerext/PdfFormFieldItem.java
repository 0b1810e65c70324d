package welroren.secsignerext;

import java.io.Serializable;

/**
 * A named form field data item. Equality and hash code are based on the name.
 */
public class PdfFormFieldItem implements Serializable {

    /**
     * Fixed so that serialized items stay readable when the class is recompiled.
     */
    private static final long serialVersionUID = 20230102001L;
    protected final String name;
    protected final Object value;

    /**
     * create a data item for a form field
     *
     * @param name  the name of the field
     * @param value the value of the field
     */
    public PdfFormFieldItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Uses only the name, so name must not be null. Items with the same name but different values
     * hash alike.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * The value plays no part in equality. Two items are equal when their names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PdfFormFieldItem)) {
            return false;
        }
        return this.name.equals(((PdfFormFieldItem) obj).name);
    }

    @Override
    public String toString() {
        return "PDFFormFieldDataItem [name=" + name + ", value=" + value + "]";
    }

}
