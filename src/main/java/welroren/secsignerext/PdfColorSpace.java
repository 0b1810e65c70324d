/*
 * Converts colour component values from PDF colour spaces into RGB floats and AWT colours. An
 * instance is built from a type number or a space name. It is then configured with setters before
 * toRgb or toColor is called: palette, white point, gamma, range and ICC space are kept here, and
 * sampling and function parameters go to an inner PdfFunction. toRgb dispatches on the type to a
 * converter for each space, and Lab results are memoised in a cache owned by the instance. Static
 * helpers map names to type numbers and back, and give component counts.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PdfColorSpace {

    /**
     * Java space used for the CalGray, ICC and Lab conversions; the constructor picks it by type
     * unless setColorSpace later replaces it.
     */
    private ColorSpace colorSpace;
    /**
     * Set once an explicit space is supplied, which lets iccToRgb pass four components to that
     * space instead of reading them as CMYK.
     */
    private boolean iccProfileSet;
    /**
     * Lab conversion cache: the key packs clamped L and the range offsets of a and b, and the
     * value packs 8-bit R, G and B.
     */
    private Map<Integer, Integer> rgbCache;

    private int type;
    /**
     * Minimum and maximum of a, then of b; used to clamp Lab input and to offset the cache key.
     */
    private float[] range = new float[] { -100, 100, -100, 100 };
    /**
     * Scales each XYZ axis for CalGray and Lab; the default zeroes X and Z.
     */
    private float[] whitePoint = new float[] { 0, 1, 0 };
    private String separationName;
    private int[] palette;
    /**
     * Alternate space for Separation; its type decides how the function output becomes RGB.
     */
    private String deviceName = "DeviceRGB";
    private PdfFunction function;
    private int[] indexHigh;
    private float[] gamma = new float[] { 1, 1, 1 };

    /**
     * Each instance gets its own empty cache and a type-0 function, and the Java space is picked
     * from the type.
     */
    private PdfColorSpace(int initType) {
        this.rgbCache = new HashMap<>();
        this.function = new PdfFunction(0);

        this.type = initType;
        this.colorSpace = javaSpaceFor(this.type);
    }

    public static PdfColorSpace forType(int initType) {
        return new PdfColorSpace(initType);
    }

    public static PdfColorSpace forName(final String name) {
        return new PdfColorSpace(typeFromName(name));
    }

    /**
     * A null space is ignored, which leaves the earlier space and flag in place.
     */
    public void setColorSpace(final ColorSpace space) {
        if (space != null) {
            this.colorSpace = space;
            this.iccProfileSet = true;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * DeviceGray and CalGray use the gray space, CalRGB and Lab use CIE XYZ, and every other type,
     * including -1, uses sRGB.
     */
    public static ColorSpace javaSpaceFor(final int type) {
        switch (type) {
        case 3: // DeviceGray
        case 8: // CalGray
            return ColorSpace.getInstance(ColorSpace.CS_GRAY);
        case 9: // CalRGB
        case 10: // Lab
            return ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
        default:
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * Types without a case here (1, 4, 9, 11 and unknown types) fall to the copy by length below.
     */
    public float[] toRgb(final float[] value) {
        if (value == null) {
            return new float[] { 0, 0, 0 };
        }

        switch (this.type) {

        case 2: // DeviceCMYK
            return cmykToRgb(value);

        case 6: // ICCBased
            return iccToRgb(value);

        case 5: // Separation
            return separationToRgb(value);

        case 3: // DeviceGray
            // An empty gray value gives a fixed grey of about 64/255.
            if (value.length == 0) {
                return new float[] { 0.2509F, 0.2509F, 0.2509F };
            }
            float gray = value[0];
            // Values above 1 are read on a 0 to 255 scale, so 128 becomes about 0.502.
            if (gray > 1) {
                gray = gray / 255f;
            }
            return new float[] { gray, gray, gray };

        case 7: // Indexed
            return indexedToRgb(value);

        case 8: // CalGray
            return calGrayToRgb(value);

        case 10: // Lab
            return labToRgb(value);
        }

        // A four-value input is copied channel by channel without CMYK conversion, and lengths of
        // 0, 2 or more than 4 give black.
        switch (value.length) {
        case 4:
            return new float[] { value[0], value[1], value[2] };
        case 3:
            return new float[] { value[0], value[1], value[2] };
        case 1:
            return new float[] { value[0], value[0], value[0] };
        }

        return new float[] { 0, 0, 0 };
    }

    /**
     * The float Color constructor throws IllegalArgumentException when a channel lies outside 0 to
     * 1; for example, a DeviceRGB value of {2, 0, 0} reaches it unchanged.
     */
    public Color toColor(final float[] value) {
        final float[] rgb = toRgb(value);
        if (rgb == null) {
            return Color.white;
        }

        if (rgb.length == 0) {
            return Color.white;
        } else if (rgb.length == 1) {
            return new Color(rgb[0], rgb[0], rgb[0]);
        } else {
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * Evaluates the tint function and logs unsupported function types without stopping. It then
     * converts the result by the alternate device space: four CMYK values go through cmykToRgb and
     * a Lab alternate goes through labToRgb, while other alternates return the function output as
     * is.
     */
    private final float[] separationToRgb(final float[] value) {

        float[] ret = null;
        ret = function.evaluate(value);

        // only function types 0, 2, 3 and 4 are known
        int functionType = function.getType();
        if (functionType != 0 && functionType != 2 && functionType != 3 && functionType != 4) {

            String logTxt = "cannot map ";
            if (separationName != null) {
                logTxt = logTxt.concat(separationName);
            } else {
                logTxt = logTxt.concat("separated ").concat(deviceName);
            }
            logTxt = logTxt.concat(" into rgb");

            Logger.logInfo(logTxt);
            Logger.logInfo("unknown function type " + functionType +
                " for mapping separation colorspot into rgb colorspace");
        }

        // A null function result becomes black, so the steps below can index it.
        if (ret == null) {
            ret = new float[] { 0, 0, 0 };
        }

        // Derived from the name on each call, so setDeviceName takes effect at once.
        int deviceType = typeFromName(deviceName);

        /* Specially map "Black" for CMYK colorspaces */
        if (deviceType == 2) { // DeviceCMYK
            if (ret.length == 4) {
                ret = cmykToRgb(ret);
            }

            // For the colourant named Black, a result whose channels differ, such as {0.2, 0.2,
            // 0.3}, is replaced with black.
            if ("Black".equals(separationName)) {
                if (ret[0] != ret[1] || ret[0] != ret[2]) {
                    Logger.logWarning("sampled seperation color " + Arrays.toString(ret) +
                            " does not match pantone name '" + separationName + "'");
                    ret = new float[] { 0, 0, 0 };
                }
            }
        } else if (deviceType == 10) { // Lab
            ret = labToRgb(ret);
        }

        return ret;
    }

    /**
     * value^gamma[0] scaled by each white point component; the Y component is taken as the grey.
     * Value 0.5, gamma 1 and the default white point give {0, 0.5, 0}, so grey 0.5.
     */
    private final float[] calGrayToRgb(final float[] value) {
        final float[] y = new float[3];
        final float nf = (float) Math.pow(value[0], gamma[0]);
        y[0] = whitePoint[0] * nf;
        y[1] = whitePoint[1] * nf;
        y[2] = whitePoint[2] * nf;
        // Only the Y value goes to the Java space, which is one-component gray when the type is
        // CalGray and setColorSpace has not replaced it.
        return colorSpace.toRGB(new float[] { y[1] });
    }

    /**
     * A single component is treated as grey. Without a loaded ICC profile, four values are read as
     * CMYK; other counts go through the default space.
     */
    private final float[] iccToRgb(final float[] value) {
        if (value.length == 1) {
            return new float[] { value[0], value[0], value[0] };
        } else if ((iccProfileSet || value.length != 4) && colorSpace instanceof ICC_ColorSpace) {
            return colorSpace.toRGB(value);
        }
        return cmykToRgb(value);
    }

    /**
     * Rounds the first component to a palette index, clamps it to the palette bounds and unpacks
     * that entry as 0xRRGGBB. For example, 2.6 picks entry 3, and 0x3366FF gives {0.2, 0.4, 1.0}.
     * The palette starts null, so setPalette must be called first.
     */
    private final float[] indexedToRgb(final float[] value) {
        int index = Math.round(value[0]);

        if (index < 0) {
            index = 0;
        }
        if (index >= palette.length) {
            index = palette.length - 1;
        }
        final int color = palette[index];

        final float[] y = new float[3];
        y[0] = ((color >> 16) & 0xFF) / 255f;
        y[1] = ((color >> 8) & 0xFF) / 255f;
        y[2] = (color & 0xFF) / 255f;

        return y;
    }

    private final float[] labToRgb(final float[] value) {

        // Any count other than three is treated as grey from the first value, scaled down from 0
        // to 255 when it is above 1.
        if (value.length != 3) {
            if (value[0] > 1) {
                return new float[] { value[0] / 255f, value[0] / 255f, value[0] / 255f };
            }
            return new float[] { value[0], value[0], value[0] };
        }

        final float L = value[0];
        final float A = value[1];
        final float B = value[2];
        final float[] y = new float[3];

        float LT = L;
        float AT = A;
        float BT = B;
        // L is clamped to 0 to 100, and a and b to the configured range.
        if (LT < 0) {
            LT = 0;
        } else if (LT > 100) {
            LT = 100;
        }

        if (AT < range[0]) {
            AT = range[0];
        } else if (AT > range[1]) {
            AT = range[1];
        }

        if (BT < range[2]) {
            BT = range[2];
        } else if (BT > range[3]) {
            BT = range[3];
        }

        // L fills bits 16 and up, and the offsets of a and b from their minimums fill the next two
        // bytes. With the default range, L 50, a 0 and b 0 give (50<<16)+(100<<8)+100 = 3302500.
        // Fractions are dropped, so nearby inputs share one entry.
        final Integer idx = ((int) LT << 16) + ((int) (AT - range[0]) << 8) + (int) (BT - range[2]);
        final Integer rgbInt = rgbCache.get(idx);
        int ch0;
        int ch1;
        int ch2;

        if (rgbInt != null) {
            ch0 = (rgbInt >> 16) & 0xFF;
            ch1 = (rgbInt >> 8) & 0xFF;
            ch2 = rgbInt & 0xFF;
        } else {
            // Lab -> XYZ
            final float ml = ((LT + 16) / 116);
            final float intermediate1 = ml + (AT / 500);
            final float intermediate2 = ml - (BT / 200);
            final float[] abc = new float[] { intermediate1, ml, intermediate2 };

            final float[] d = new float[3];
            for (int j = 0; j < 3; j++) {
                if (abc[j] >= (6 / 29F)) {
                    d[j] = whitePoint[j] * abc[j] * abc[j] * abc[j];
                } else {
                    d[j] = whitePoint[j] * 0.12841855F * (abc[j] - 4 / 29F);
                }
            }

            float[] rgb = colorSpace.toRGB(d);

            // Channels are truncated to 0 to 255 ints and clamped before caching, so cached and
            // freshly computed results match.
            ch0 = (int) (rgb[0] * 255);
            ch1 = (int) (rgb[1] * 255);
            ch2 = (int) (rgb[2] * 255);

            ch0 = clampByte(ch0);
            ch1 = clampByte(ch1);
            ch2 = clampByte(ch2);

            rgbCache.put(idx, (ch0 << 16) + (ch1 << 8) + ch2);
        }

        y[0] = ch0 / 255F;
        y[1] = ch1 / 255F;
        y[2] = ch2 / 255F;

        return y;
    }

    /**
     * Limits an int to 0 to 255, so -4 becomes 0 and 300 becomes 255.
     */
    private static int clampByte(int ch0) {
        if (ch0 < 0) {
            ch0 = 0;
        }
        return Math.min(ch0, 255);
    }

    /**
     * Each channel is one minus its ink plus black, capped at 1, so {0.2, 0, 0, 0.5} gives {0.3,
     * 0.5, 0.5}; at least four values are needed.
     */
    private static float[] cmykToRgb(final float[] value) {
        final float[] y = new float[3];
        y[0] = 1 - Math.min(1, value[0] + value[3]);
        y[1] = 1 - Math.min(1, value[1] + value[3]);
        y[2] = 1 - Math.min(1, value[2] + value[3]);

        return y;
    }

    public void setSeparationName(final String separationName) {
        this.separationName = separationName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * A value of zero or less becomes 255, and the single-entry size is also passed to the
     * function.
     */
    public void setIndexHigh(final int s) {
        this.indexHigh = new int[1];
        this.indexHigh[0] = s > 0 ? s : 255;

        function.setSize(this.indexHigh);
    }

    /**
     * A null array keeps the current Lab range but is still passed to the function.
     */
    public void setRange(final float[] fArray) {
        if (fArray != null) {
            range = fArray;
        }

        function.setRange(fArray);
    }

    public void setWhitePoint(final float[] fArray) {
        if (fArray != null) {
            whitePoint = fArray;
        }
    }

    public void setGamma(final float[] fArray) {
        if (fArray != null) {
            gamma = fArray;
        }
    }

    public void setSamples(final byte[] data, final int length) {
        function.setSamples(data, length);
    }

    public void setSamples(final byte[] data) {
        function.setSamples(data);
    }

    public void setDomain(final float[] fArray) {
        function.setDomain(fArray);
    }

    public void setEncode(final float[] fArray) {
        function.setEncode(fArray);
    }

    public void setDecode(final float[] fArray) {
        function.setDecode(fArray);
    }

    public void setC0(final float[] fArray) {
        function.setC0(fArray);
    }

    public void setC1(final float[] fArray) {
        function.setC1(fArray);
    }

    public void setBounds(final float[] fArray) {
        function.setBounds(fArray);
    }

    public void setSize(final int[] sArray) {
        function.setSize(sArray);
    }

    public void setExponent(final double initDouble) {
        function.setExponent(initDouble);
    }

    /**
     * A null palette is ignored, so the previous one stays.
     */
    public void setPalette(final int[] initInt) {
        if (initInt != null) {
            palette = initInt;
        }
    }

    public void setOrder(final int order) {
        function.setOrder(order);
    }

    public void setBitsPerSample(final int bits) {
        function.setBitsPerSample(bits);
    }

    /**
     * Tests substrings in the order shown and returns the first match, so a name holding several
     * keys takes the earliest; null or unmatched names give -1.
     */
    public static int typeFromName(final String spaceName) {
        if (spaceName == null) {
            return -1;
        } else if (spaceName.contains("DeviceRGB") || spaceName.contains("RGB")) {
            return 1;
        } else if (spaceName.contains("DeviceCMYK") || spaceName.contains("CMYK")) {
            return 2;
        } else if (spaceName.contains("DeviceGray")) {
            return 3;
        } else if (spaceName.contains("Separation")) {
            return 5;
        } else if (spaceName.contains("ICCBased")) {
            return 6;
        } else if (spaceName.contains("DeviceN")) {
            return 4;
        } else if (spaceName.contains("Indexed")) {
            return 7;
        } else if (spaceName.contains("CalGray")) {
            return 8;
        } else if (spaceName.contains("CalRGB")) {
            return 9;
        } else if (spaceName.contains("Lab")) {
            return 10;
        } else if (spaceName.contains("Pattern")) {
            return 11;
        } else {
            return -1;
        }
    }

    /**
     * Reverse of the type numbers; unknown types, including -1, fall back to "DeviceRGB".
     */
    public static String nameOfType(final int type) {
        switch (type) {
        case 8:
            return "CalGray";
        case 9:
            return "CalRGB";
        case 1:
            return "DeviceRGB";
        case 2:
            return "DeviceCMYK";
        case 3:
            return "DeviceGray";
        case 5:
            return "Separation";
        case 10:
            return "Lab";
        case 6:
            return "ICCBased";
        case 7:
            return "Indexed";
        case 11:
            return "Pattern";
        case 4:
            return "DeviceN";
        default:
            return "DeviceRGB";
        }
    }

    public int[] getIndexHigh() {
        return indexHigh;
    }

    /**
     * Returns 1, 3 or 4 for supported types, -1 with a warning for ICCBased and DeviceN, and 0 for
     * anything else; a null argument throws.
     */
    public static int componentCount(final PdfColorSpace colorSpace) {

        switch (colorSpace.getType()) {

        case 3: // DeviceGray
        case 5: // Separation
        case 11: // Pattern
        case 7: // Indexed
        case 8: // CalGray
            return 1;

        case 1: // DeviceRGB
        case 10: // Lab
        case 9: // CalRGB
            return 3;

        case 2: // DeviceCMYK
            return 4;

        case 6: // ICCBased
            Logger.logWarning("Cannot compute number of components for ICC " +
                "based color space. Color space is not supported yet");
            return -1;

        case 4: // DeviceN
            Logger.logWarning("Cannot compute number of components for " +
                "DeviceN color space. Color space is not supported yet");
            return -1;

        default:
            Logger.logInfo("Unknown color space.");
            return 0;
        }
    }
}
