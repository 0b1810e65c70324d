/*
 * Holds an integer x and y offset and one flag telling whether both values are percentages instead
 * of pixels. An Offset can be built directly, from a rectangle's minimum corner rounded to whole
 * units, or by parsing two strings.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

public class Offset {

    public final int x;
    public final int y;
    public final boolean percent;

    public Offset(int x, int y, boolean percent) {
        this.x = x;
        this.y = y;
        this.percent = percent;
    }

    public Offset(Rectangle2D rect) {
        this((int) Math.round(rect.getMinX()), (int) Math.round(rect.getMinY()), false);
    }

    /**
     * Each string may end in "%" or "px". A "%" on either value marks the whole offset as percent,
     * so ("10%", "20px") gives (10, 20, true). If either string is null, both values stay -1. Text
     * that is not an integer after trimming makes Integer.parseInt throw NumberFormatException.
     */
    public static Offset parse(String x, String y) {
        boolean percent = false;
        int xInt = -1;
        int yInt = -1;
        if (x != null && y != null) {
            String xStr = x.trim();
            String yStr = y.trim();
            if (xStr.endsWith("%")) {
                percent = true;
                xStr = StringUtil.removeTrailing(xStr, "%");
            } else if (xStr.endsWith("px")) {
                xStr = StringUtil.removeTrailing(xStr, "px");
            }
            if (yStr.endsWith("%")) {
                percent = true;
                yStr = StringUtil.removeTrailing(yStr, "%");
            } else if (yStr.endsWith("px")) {
                yStr = StringUtil.removeTrailing(yStr, "px");
            }
            xInt = Integer.parseInt(xStr);
            yInt = Integer.parseInt(yStr);
        }
        return new Offset(xInt, yInt, percent);
    }

}
