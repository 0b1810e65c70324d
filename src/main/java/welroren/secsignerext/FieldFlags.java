package welroren.secsignerext;

/**
 * Annotation flags (the F entry) used for signature fields.
 */
public enum FieldFlags {
    INVISIBLE(1), HIDDEN(2), PRINT(4), NO_ZOOM(8), NO_ROTATE(16), NO_VIEW(32), READ_ONLY(64), LOCK(128),
    TOGGLE_NO_VIEW(256), LOCKED_CONTENTS(512);

    private final int value;

    FieldFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
