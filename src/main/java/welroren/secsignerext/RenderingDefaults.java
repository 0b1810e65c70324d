/*
 * Builds the fixed set of Java2D rendering hints that page rendering uses.
 */
package welroren.secsignerext;

import java.awt.RenderingHints;

/**
 * The rendering hints of page rendering: anti-aliasing and quality settings.
 */
public final class RenderingDefaults {

    private RenderingDefaults() {
    }

    /**
     * Returns a new RenderingHints each call, so a caller may change its copy without affecting
     * other callers.
     */
    public static RenderingHints renderingHints() {
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return hints;
    }
}
