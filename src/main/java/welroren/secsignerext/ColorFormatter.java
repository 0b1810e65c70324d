/*
 * Turns an AWT colour into three space-separated floats from 0 to 1, so red 255 gives "1.0"; null
 * gives "0 0 0".
 */
package welroren.secsignerext;

import java.awt.Color;

public class ColorFormatter {

    public static String formatColor(final Color color) {
        if (color == null) {
            return "0 0 0";
        } else {
            return (color.getRed() / 255f) +
                " " +
                (color.getGreen() / 255f) +
                " " +
                (color.getBlue() / 255f);
        }
    }
}
