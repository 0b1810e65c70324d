/*
 * Tracks the mutable drawing parameters of a PDF content renderer: the transform matrix, stroke
 * and fill color spaces, colors, patterns and alphas, line style, hard and soft clip areas, and a
 * text state. Setters and applyExtGState change it in place. copy builds a second instance that
 * clones the clip areas and calls copy on the matrix and text state, but shares the color spaces
 * and colors. createStroke turns the line settings, scaled by the matrix, into an AWT Stroke, and
 * component arrays become colors through whichever fill or stroke color space is current. The
 * static parseColorSpace builds a configured PdfColorSpace from a color space array, picking a
 * branch by the type code of its leading name.
 */
package welroren.secsignerext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GraphicsState {
    /**
     * Current transform. The constructor and setMatrix keep it non-null, which createStroke and
     * copy rely on because they dereference it without a check.
     */
    private Matrix matrix;
    private PdfColorSpace strokeSpace;
    private Color strokeColor;
    private String strokePattern;
    /**
     * Fill opacity: 1 by default, and replaced only by a "ca" entry in applyExtGState.
     */
    private float fillAlpha;
    private PdfColorSpace fillSpace;
    private Color fillColor;
    private String fillPattern;
    /**
     * Stroke opacity: 1 by default, and replaced only by a "CA" entry in applyExtGState.
     */
    private float strokeAlpha;
    /**
     * Dash lengths are handed to BasicStroke unscaled; an empty array makes createStroke build a
     * solid stroke.
     */
    private float[] dashArray;
    /**
     * Width before transformation; createStroke multiplies a local copy by a matrix entry and
     * never writes the scaled value back.
     */
    protected float lineWidth;
    /**
     * Starts at 0. createStroke raises any value below 1 to 1 and stores it, because BasicStroke
     * rejects a smaller limit for mitered joins.
     */
    private float miterLimit;
    private int dashPhase;
    private int lineCap;
    private int lineJoin;
    /**
     * Hard clip; null means no clip at all.
     */
    private Area clipArea;
    /**
     * Soft clip, which getEffectiveClip narrows in place by intersecting it with the hard clip.
     */
    private Area softClip;
    /**
     * Text state returned directly by getAttributes, so edits through the returned object change
     * this state; copy duplicates it through its own copy method.
     */
    @NotNull
    private TextState attributes;

    /**
     * Defaults are an identity matrix, color space type 1 for both stroke and fill, black colors,
     * full opacity and a solid line. Width, miter limit, cap, join and dash phase stay 0, and both
     * clips and both patterns stay null.
     */
    public GraphicsState() {
        this.matrix = Matrix.identity(3);
        this.strokeSpace = PdfColorSpace.forType(1);
        this.strokeColor = Color.black;
        this.fillAlpha = 1.0F;
        this.fillSpace = PdfColorSpace.forType(1);
        this.fillColor = Color.black;
        this.strokeAlpha = 1.0F;
        this.dashArray = new float[0];
        this.attributes = new TextState();
    }

    public Matrix getMatrix() {
        return this.matrix;
    }

    /**
     * A null matrix is replaced by a fresh identity of size 3 rather than stored, so the later
     * dereferences in createStroke and copy cannot fail.
     */
    public void setMatrix(Matrix matrix) {
        if (matrix == null) {
            this.matrix = Matrix.identity(3);
        } else {
            this.matrix = matrix;
        }

    }

    public PdfColorSpace getStrokeSpace() {
        return this.strokeSpace;
    }

    public void setStrokeSpace(PdfColorSpace strokeSpace) {
        this.strokeSpace = strokeSpace;
    }

    /**
     * Replaces the whole stroke space with the instance PdfColorSpace.forType returns for this
     * code; the current stroke color keeps its value.
     */
    public void setStrokeSpaceIndex(int index) {
        this.strokeSpace = PdfColorSpace.forType(index);
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * The array is read by the current stroke space, so when both change the space must be set
     * first; the result replaces the stroke color.
     */
    public void setStrokeComponents(float[] rgba) {
        Color color = this.toColor(rgba, false);
        this.setStrokeColor(color);
    }

    public Color getStrokeColor() {
        return this.strokeColor;
    }

    public void setStrokePattern(String pattern) {
        this.strokePattern = pattern;
    }

    public String getStrokePattern() {
        return this.strokePattern;
    }

    public PdfColorSpace getFillSpace() {
        return this.fillSpace;
    }

    public void setFillSpace(PdfColorSpace fillSpace) {
        this.fillSpace = fillSpace;
    }

    /**
     * Fill-side counterpart of setStrokeSpaceIndex; the fill color keeps its value.
     */
    public void setFillSpaceIndex(int index) {
        this.fillSpace = PdfColorSpace.forType(index);
    }

    public Color getFillColor() {
        return this.fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillPattern(String pattern) {
        this.fillPattern = pattern;
    }

    public String getFillPattern() {
        return this.fillPattern;
    }

    /**
     * Converted through the current fill space, so set the fill space before the components it
     * describes.
     */
    public void setFillComponents(float[] components) {
        Color color = this.toColor(components, true);
        this.setFillColor(color);
    }

    /**
     * Selects the fill space when the flag is true and the stroke space otherwise; a null space at
     * this point ends in a NullPointerException.
     */
    private final Color toColor(float[] components, boolean fillSpace) {
        PdfColorSpace currentSpace = fillSpace ? this.fillSpace : this.strokeSpace;
        return currentSpace.toColor(components);
    }

    /**
     * Builds a new BasicStroke on every call from the stored width, cap, join, miter limit and
     * dash values. The width is scaled by one matrix entry only. With width 2 and a [0][0] of 0.5
     * the stroke is 1 wide. With [0][0] at 0 and [0][1] at -3 it becomes -6, then 6 after the sign
     * flip. With both entries at 0 it stays 2. Scaling in the second row has no effect.
     */
    public Stroke createStroke() {
        double[][] mat = this.matrix.values;
        float lineWidth = this.lineWidth;
        // Scale the line width by the first non-zero entry of the matrix row
        if (mat[0][0] != 0.0D) {
            lineWidth *= (float) mat[0][0];
        } else if (mat[0][1] != 0.0D) {
            lineWidth *= (float) mat[0][1];
        }

        // A negative factor, as from a mirrored or rotated matrix, makes the width negative, and
        // BasicStroke throws on negative widths.
        if (lineWidth < 0.0F) {
            lineWidth = -lineWidth;
        }

        // The raised limit is written into the field, so the change outlives this call and is
        // carried into copies.
        if (this.miterLimit < 1) {
            this.miterLimit = 1;
        }

        // Cap and join go straight to BasicStroke, which throws for values outside its 0 to 2
        // constants; the dash phase comes from an int field, so it never has a fractional part.
        return this.dashArray.length > 0 ? new BasicStroke(lineWidth, this.lineCap, this.lineJoin, this.miterLimit, this.dashArray, (float) this.dashPhase) : new BasicStroke(lineWidth, this.lineCap, this.lineJoin, this.miterLimit);
    }

    /**
     * Stored unchecked; only createStroke reads it, passing it to BasicStroke.
     */
    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Values below 1 are accepted here and raised to 1 only when createStroke runs.
     */
    public void setMiterLimit(float miterLimit) {
        this.miterLimit = miterLimit;
    }

    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    /**
     * Drops the hard clip when the height of its bounding box is at least y; only the height is
     * compared, not the position. With bounds 800 high, y 700 clears the clip and y 900 keeps it.
     * With no clip, nothing happens.
     */
    public void clearClipAbove(int y) {
        if (this.clipArea != null && this.clipArea.getBounds().getHeight() >= (double) y) {
            this.clipArea = null;
        }

    }

    /**
     * The first clip passed in is stored as is, not copied, and later calls intersect that same
     * Area in place, so the caller's object changes too. When an intersection leaves zero height,
     * the new clip replaces the result instead of leaving an empty clip.
     */
    public void intersectClip(Area clip) {
        if (this.clipArea == null) {
            this.clipArea = clip;
        } else {
            this.clipArea.intersect(clip);
            if (this.clipArea.getBounds().getHeight() == 0.0D) {
                this.clipArea = clip;
            }
        }

    }

    /**
     * When both clips are present, the soft clip is narrowed in place and returned, so the stored
     * soft clip keeps the intersection after the call. Otherwise the hard clip is returned, which
     * is null when there is no hard clip, even if a soft clip exists.
     */
    public Area getEffectiveClip() {
        if (this.softClip != null && this.clipArea != null) {
            this.softClip.intersect(this.clipArea);
            return this.softClip;
        } else {
            return this.clipArea;
        }
    }

    /**
     * Static, so the hints depend on no state field; they come from RenderingDefaults.
     */
    public static RenderingHints getRenderingHints() {
        return RenderingDefaults.renderingHints();
    }

    /**
     * Clip areas are cloned, and the matrix and text state go through their copy methods. Colors,
     * color spaces and pattern names are shared by reference, so changing a shared PdfColorSpace
     * affects both states.
     */
    public GraphicsState copy() {
        GraphicsState result = new GraphicsState();
        result.clipArea = this.clipArea == null ? null : (Area) this.clipArea.clone();
        result.lineCap = this.lineCap;
        result.lineJoin = this.lineJoin;
        result.lineWidth = this.lineWidth;
        result.softClip = this.softClip == null ? null : (Area) this.softClip.clone();
        result.miterLimit = this.miterLimit;
        result.strokePattern = this.strokePattern;
        result.fillAlpha = this.fillAlpha;
        result.strokeColor = this.strokeColor;
        result.strokeSpace = this.strokeSpace;
        result.fillPattern = this.fillPattern;
        result.strokeAlpha = this.strokeAlpha;
        result.fillColor = this.fillColor;
        result.fillSpace = this.fillSpace;
        result.matrix = this.matrix.copy();
        result.attributes = this.attributes.copy();
        return result;
    }

    public float getFillAlpha() {
        return this.fillAlpha;
    }

    public float getStrokeAlpha() {
        return this.strokeAlpha;
    }

    /**
     * Reads only the CA and ca numbers; when getOfType returns null, that alpha keeps its value.
     * For example, CA 0.5 with no ca sets the stroke alpha to 0.5 and leaves the fill alpha as it
     * was.
     */
    public void applyExtGState(PdfDictionary entries) throws ParseException {
        AbstractPdfNumber stroke = entries.getOfType("CA", AbstractPdfNumber.class);
        if (stroke != null) {
            this.strokeAlpha = (float) stroke.doubleValue();
        }

        AbstractPdfNumber fill = entries.getOfType("ca", AbstractPdfNumber.class);
        if (fill != null) {
            this.fillAlpha = (float) fill.doubleValue();
        }

    }

    @NotNull
    public TextState getAttributes() {
        return this.attributes;
    }

    /**
     * Turns a color space array into a PdfColorSpace. A null list gives forType(-1), and an empty
     * list falls through to forType(1). Otherwise the first element must be a PdfName, or the cast
     * throws, and its type code picks the branch; codes without a case get a plain forType(type)
     * instance. Branches read fixed positions, so a list shorter than its branch expects throws
     * IndexOutOfBoundsException.
     */
    public static PdfColorSpace parseColorSpace(List<PdfValue2> values) {
        if (values == null) {
            return PdfColorSpace.forType(-1);
        } else {
            PdfColorSpace result = null;
            int count = values.size();
            if (count > 0) {
                PdfName name = (PdfName)values.get(0);
                int type = PdfColorSpace.typeFromName(name.getName());
                switch (type) {
                    // Needs at least three elements. Index 1 is a name passed to
                    // setSeparationName. Index 2 gives the device name from a string, a name, or
                    // the first name of an array. With exactly four elements, index 3 is read as a
                    // function dictionary; with five or more, index 3 supplies calibration and
                    // index 4 the function dictionary. With three, nothing more is read.
                    case 5:
                        result = PdfColorSpace.forName(name.getName());
                        PdfName sepName = (PdfName)values.get(1);
                        result.setSeparationName(sepName.getName());
                        Object space = values.get(2);
                        if (space instanceof String) {
                            result.setDeviceName((String)space);
                        } else if (space instanceof PdfName) {
                            PdfName cspName = (PdfName)space;
                            result.setDeviceName(cspName.getName());
                        } else if (space instanceof PdfArray) {
                            PdfArray array = (PdfArray)space;
                            result.setDeviceName(((PdfName)array.get(0)).getName());
                        }

                        if (count == 4) {
                            PdfDictionary dic = null;
                            PdfValue2 dicval = values.get(3);
                            if (dicval instanceof PdfDictionary) {
                                dic = (PdfDictionary)dicval;
                            }

                            if (dic != null) {
                                applyDictionary(result, dic);
                            }
                        } else if (count >= 5) {
                            Object whiteobj = values.get(3);
                            if (whiteobj instanceof PdfDictionary) {
                                applyCalibration(result, (PdfDictionary)whiteobj);
                            }

                            Object on = values.get(4);
                            if (on instanceof PdfDictionary) {
                                applyDictionary(result, (PdfDictionary)on);
                            }
                        }
                        break;
                    // Index 1, when it is a dictionary, is decoded as an ICC profile stream. A
                    // ParseException from decoding is dropped silently and any other failure is
                    // only logged, leaving the space without the ICC color space. The N entry is
                    // read either way and set as the exponent.
                    case 6:
                        result = PdfColorSpace.forType(type);
                        Object object = values.get(1);
                        if (object instanceof PdfDictionary) {
                            PdfDictionary objDic = (PdfDictionary)object;

                            try {
                                byte[] bytes = objDic.getDecodedStream();
                                ICC_Profile profile = ICC_Profile.getInstance(bytes);
                                result.setColorSpace(new ICC_ColorSpace(profile));
                                result.setDeviceName("ICCBased");
                            } catch (ParseException e) {
                            } catch (Exception e) {
                                Logger.logInfo("error while loading icc profile from pdf for colorspace in object " + objDic.getObjectNumber());
                            }

                            PdfValue2 number = objDic.getObject("N");
                            if (number != null) {
                                result.setExponent(((AbstractPdfNumber)number).doubleValue());
                            }
                        }
                        break;
                    // Index 1 names the base device, index 2 sets the highest index when it is a
                    // PdfInteger, and index 3 holds the lookup table as a stream, a literal string
                    // or a hex string.
                    case 7:

                        result = PdfColorSpace.forType(type);

                        PdfValue2 colorVal = values.get(1);
                        if (colorVal instanceof PdfName) {
                            result.setDeviceName(((PdfName) colorVal).getName());
                        }

                        PdfValue2 num = values.get(2);
                        if (num instanceof PdfInteger) {
                            result.setIndexHigh(((AbstractPdfNumber) num).intValue());
                        }

                        PdfValue2 valuesObj = values.get(3);
                        if (valuesObj instanceof PdfDictionary) {
                            try {
                                byte[] lookupBytes = ((PdfDictionary) valuesObj).getDecodedStream();
                                // The division rounds down, and the loop stops once fewer than
                                // three bytes remain, so one or two trailing bytes are ignored;
                                // for example, seven bytes give two entries.
                                int[] indexes = new int[lookupBytes.length / 3];

                                int i = 0;

                                // Packs each RGB byte triple into one int
                                for (int pos = 0; i < lookupBytes.length - 2; ++pos) {
                                    // Masking with 0xFF stops sign extension; bytes FF 80 00
                                    // become 0xFF8000, which is 16744448.
                                    int value = ((lookupBytes[i] & 0xFF) << 16) + ((lookupBytes[i + 1] & 0xFF) << 8) + (lookupBytes[i + 2] & 0xFF);
                                    indexes[pos] = value;
                                    i += 3;
                                }

                                result.setPalette(indexes);
                            } catch (ParseException e) {
                                Logger.logStackTrace(e);

                            }
                        } else if (valuesObj instanceof LiteralString) {
                            // Space-separated hex tokens, each parsed base 16: "ff0000 00ff00"
                            // gives 16711680 and 65280. Empty tokens leave 0 in their slot, and a
                            // token that is not hex aborts the whole palette with a logged trace.
                            String sValues = ((PdfValue) valuesObj).asString();
                            String[] parts = StringUtil.splitString(sValues, ' ');
                            int[] indexes = new int[parts.length];

                            try {
                                for (int i = 0; i < parts.length; ++i) {
                                    if (!parts[i].isEmpty()) {
                                        indexes[i] = Integer.parseInt(parts[i], 16);
                                    }
                                }

                                result.setPalette(indexes);
                            } catch (Exception e) {
                                Logger.logStackTrace(e);
                            }
                        } else if (valuesObj instanceof PdfHexString) {
                            // hex string lookup tables are left unset
                        }
                        break;

                    // Both codes read an optional dictionary at index 1 for a Range array, plus
                    // WhitePoint and Gamma through applyCalibration.
                    case 8:
                    case 10:
                        result = PdfColorSpace.forType(type);
                        Object paramDic = values.get(1);
                        if (paramDic instanceof PdfDictionary) {
                            PdfDictionary dic = (PdfDictionary)paramDic;
                            PdfArray range = (PdfArray)dic.getObject("Range");
                            if (range != null) {
                                result.setRange(range.toFloatArray());
                            }

                            applyCalibration(result, dic);
                        }
                        break;
                    default:
                        result = PdfColorSpace.forType(type);
                }
            }

            // Covers an empty list and a null result from a factory call; type 1 is also the
            // constructor default.
            if (result == null) {
                result = PdfColorSpace.forType(1);
            }

            return result;
        }
    }

    /**
     * Sets the white point and gamma when present. Gamma may be an array or a single number, which
     * is wrapped, so 2.2 becomes the one-element array {2.2}. Entries of another type make the
     * casts throw.
     */
    private static void applyCalibration(PdfColorSpace space, PdfDictionary dic) {
        PdfArray whiteArray = (PdfArray)dic.getObject("WhitePoint");
        if (whiteArray != null) {
            space.setWhitePoint(whiteArray.toFloatArray());
        }

        PdfValue2 gamOnject = dic.getObject("Gamma");
        if (gamOnject != null) {
            if (gamOnject instanceof PdfArray) {
                PdfArray arr = (PdfArray)gamOnject;
                space.setGamma(arr.toFloatArray());
            } else {
                float[] vals = new float[]{(float)((AbstractPdfNumber)gamOnject).doubleValue()};
                space.setGamma(vals);
            }
        }

    }

    /**
     * Copies function-dictionary entries onto the space, each only when present; a present entry
     * of the wrong type makes its cast throw ClassCastException.
     */
    private static void applyDictionary(PdfColorSpace result, PdfDictionary dic) {
        PdfArray range = (PdfArray)dic.getObject("Range");
        if (range != null) {
            result.setRange(range.toFloatArray());
        }

        PdfArray domain = (PdfArray)dic.getObject("Domain");
        if (domain != null) {
            result.setDomain(domain.toFloatArray());
        }

        PdfArray bounds = (PdfArray)dic.getObject("Bounds");
        if (bounds != null) {
            result.setBounds(bounds.toFloatArray());
        }

        PdfArray c0 = (PdfArray)dic.getObject("C0");
        if (c0 != null) {
            result.setC0(c0.toFloatArray());
        }

        PdfArray c1 = (PdfArray)dic.getObject("C1");
        if (c1 != null) {
            result.setC1(c1.toFloatArray());
        }

        // Each Size element is cast to a number and truncated to an int.
        PdfArray sizeArr = (PdfArray)dic.getObject("Size");
        if (sizeArr != null) {
            int[] sizes = new int[sizeArr.size()];

            for(int i = 0; i < sizeArr.size(); ++i) {
                sizes[i] = ((AbstractPdfNumber)sizeArr.get(i)).intValue();
            }

            result.setSize(sizes);
        }

        PdfArray decodeArr = (PdfArray)dic.getObject("Decode");
        if (decodeArr != null) {
            result.setDecode(decodeArr.toFloatArray());
        }

        PdfArray encode = (PdfArray)dic.getObject("Encode");
        if (encode != null) {
            result.setEncode(encode.toFloatArray());
        }

        PdfInteger fType = (PdfInteger)dic.getObject("FunctionType");
        if (fType != null) {
            result.setOrder(fType.intValue());
        }

        PdfInteger order = (PdfInteger)dic.getObject("Order");
        if (order != null) {
            result.setBitsPerSample(order.intValue());
        }

        PdfValue2 fn = dic.getObject("N");
        if (fn != null) {
            result.setExponent(((AbstractPdfNumber)fn).doubleValue());
        }

        PdfInteger bitPerSample = (PdfInteger)dic.getObject("BitsPerSample");
        // 8 bits per sample unless the dictionary gives BitsPerSample.
        int bits = 8;
        if (bitPerSample != null) {
            bits = bitPerSample.intValue();
        }

        byte[] indexes = null;

        // A failed decode is logged and the samples are skipped; the settings already applied
        // above stay in place.
        try {
            indexes = dic.getDecodedStream();
        } catch (ParseException e) {
            Logger.logError(e.getMessage());
        }

        if (indexes != null) {
            try {
                // Both setSamples overloads run, first with the bit depth and then without it; any
                // failure is logged together with the raw stream read as UTF-8 text.
                result.setSamples(indexes, bits);
                result.setSamples(indexes);
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "error getting separation colorspace stream  " + new String(indexes, StandardCharsets.UTF_8));
            }
        }

    }
}
