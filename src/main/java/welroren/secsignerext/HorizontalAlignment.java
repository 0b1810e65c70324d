/*
 * Maps five horizontal placements to lowercase text labels and to one-bit integer flags, and
 * converts back from either form. Label lookup ignores case and falls back to a default. Flag
 * lookup tests bits in declaration order and returns null when no known bit is set.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum HorizontalAlignment {

    START("start"),
    END("end"),
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    @NotNull
    public static HorizontalAlignment fromLabel(String label) {
        return fromLabel(label, CENTER);
    }

    @NotNull
    public static HorizontalAlignment fromLabel(String label, @NotNull HorizontalAlignment defaultAlignment) {
        // The default is checked first, so even a null label cannot produce a null result. A null
        // or unrecognised label such as "middle" returns the default.
        Objects.requireNonNull(defaultAlignment, "Default horizontal alignment is null.");
        if (label == null)
            return defaultAlignment;
        if (label.equalsIgnoreCase(START.getLabel()))
            return START;
        if (label.equalsIgnoreCase(END.getLabel()))
            return END;
        if (label.equalsIgnoreCase(LEFT.getLabel()))
            return LEFT;
        if (label.equalsIgnoreCase(RIGHT.getLabel()))
            return RIGHT;
        if (label.equalsIgnoreCase(CENTER.getLabel()))
            return CENTER;
        return defaultAlignment;
    }

    /**
     * Bits are tested in the order START, END, LEFT, RIGHT, CENTER, so a mask with several bits
     * resolves to the earliest one. For example, 20 (4|16) gives LEFT. A mask with none of the
     * bits 1 to 16 set, including 0, gives null.
     */
    public static HorizontalAlignment fromFlags(int flags) {
        if ((START.getFlag() & flags) == START.getFlag())
            return START;
        if ((END.getFlag() & flags) == END.getFlag())
            return END;
        if ((LEFT.getFlag() & flags) == LEFT.getFlag())
            return LEFT;
        if ((RIGHT.getFlag() & flags) == RIGHT.getFlag())
            return RIGHT;
        if ((CENTER.getFlag() & flags) == CENTER.getFlag())
            return CENTER;
        return null;
    }

    private final String label;

    HorizontalAlignment(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Each constant gets its own power of two, from 1 to 16, so flags can be combined with OR and
     * tested with AND.
     */
    public int getFlag() {
        switch (this) {
            case START:
                return 1;
            case END:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case CENTER:
                return 16;
        }
        // The switch statement covers every constant, but Java still needs a return after it, so
        // this line is never reached for the declared values.
        return 0;
    }

}
