/*
 * Vertical counterpart of the alignment enum, with TOP, BOTTOM and CENTER. Each has a lowercase
 * label and a one-bit flag (32, 64, 128). These bits do not overlap the horizontal flags 1 to 16,
 * so one mask can carry both.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum VerticalAlignment {

    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");

    @NotNull
    public static VerticalAlignment fromLabel(String label) {
        return fromLabel(label, CENTER);
    }

    @NotNull
    public static VerticalAlignment fromLabel(String label, @NotNull VerticalAlignment defaultAlignment) {
        // Null defaults are rejected. The label match ignores case, and a null or unknown label
        // returns the default, which is CENTER in the one-argument form.
        Objects.requireNonNull(defaultAlignment, "Default vertical alignment is null.");
        if (label == null)
            return defaultAlignment;
        if (label.equalsIgnoreCase(TOP.getLabel()))
            return TOP;
        if (label.equalsIgnoreCase(BOTTOM.getLabel()))
            return BOTTOM;
        if (label.equalsIgnoreCase(CENTER.getLabel()))
            return CENTER;
        return defaultAlignment;
    }

    /**
     * Bits are tested in the order TOP, BOTTOM, CENTER. For example, 96 (32|64) gives TOP, and 20,
     * which holds only horizontal bits, gives null.
     */
    public static VerticalAlignment fromFlags(int flags) {
        if ((TOP.getFlag() & flags) == TOP.getFlag())
            return TOP;
        if ((BOTTOM.getFlag() & flags) == BOTTOM.getFlag())
            return BOTTOM;
        if ((CENTER.getFlag() & flags) == CENTER.getFlag())
            return CENTER;
        return null;
    }

    private final String label;

    VerticalAlignment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getFlag() {
        switch (this) {
            case TOP:
                return 32;
            case BOTTOM:
                return 64;
            case CENTER:
                return 128;
        }
        return 0;
    }

}
