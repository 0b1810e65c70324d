package welroren.secsignerext;

import java.awt.Color;

/**
 * Colours from their text form.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** A colour from "#RRGGBB", "RRGGBB" or "#RGB"; null for empty or unreadable text. */
    public static Color toColor(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        try {
            return hex.length() == 6 ? new Color(Integer.parseInt(hex, 16)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
