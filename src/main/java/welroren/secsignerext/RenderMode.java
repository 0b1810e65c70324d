package welroren.secsignerext;

/**
 * How text and paths are painted (the Tr text rendering modes and the path painting operators).
 */
public enum RenderMode {
    FILL, STROKE, FILL_STROKE, INVISIBLE, FILL_CLIP, STROKE_CLIP, FILL_STROKE_CLIP, CLIP;

    /** The mode of a Tr operand 0..7, or null for another value. */
    public static RenderMode fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
