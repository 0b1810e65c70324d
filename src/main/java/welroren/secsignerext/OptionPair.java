package welroren.secsignerext;

/**
 * One option of a choice field: the export value and the text shown for it.
 */
public class OptionPair<V, D> {

    private final V value;
    private final D displayValue;

    public OptionPair(V value, D displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public V getValue() {
        return value;
    }

    public D getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return value + "=" + displayValue;
    }
}
