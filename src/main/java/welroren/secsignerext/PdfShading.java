/*
 * Turns a shading dictionary into a Java Paint. toPaint samples the shading function at 32 evenly
 * spaced points across Domain and converts each sample to an RGB Color through the shading's
 * colour space. It then builds a linear gradient for type 2 or a radial gradient for type 3 when
 * Coords allow one, and otherwise falls back to the middle sample. evaluate handles a single
 * function, an array of functions, and a stitching function by recursing into sub-functions. Any
 * parse or runtime failure is logged and yields gray.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A shading of the page resources (sh operator): axial (type 2) and radial (type 3) shadings
 * become Java gradient paints sampled from the shading function; other types paint the colour at
 * the middle of the domain.
 */
public class PdfShading {

    /**
     * Number of colour stops; stop i sits at fraction i/31, so stop 16 is at about 0.516.
     */
    private static final int STOPS = 32;

    private final String name;
    private final PdfDictionary dict;
    private final int type;

    public PdfShading(String name, PdfDictionary dict) {
        this.name = name;
        this.dict = dict;
        PdfValue2 shadingType = dict.getObject("ShadingType");
        // A missing or non-numeric ShadingType becomes 0, which matches neither gradient branch,
        // so toPaint returns the middle colour.
        this.type = shadingType instanceof AbstractPdfNumber ? ((AbstractPdfNumber) shadingType).intValue() : 0;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Paint toPaint() {
        try {
            PdfColorSpace colorSpace = colorSpace();
            float[] domain = floats("Domain", new float[] {0f, 1f});
            float[] coords = floats("Coords", null);
            Color[] colors = new Color[STOPS];
            float[] fractions = new float[STOPS];
            for (int i = 0; i < STOPS; i++) {
                fractions[i] = i / (float) (STOPS - 1);
                // Maps the stop fraction into Domain, so with Domain [0 2] the last stop (fraction
                // 1) evaluates the function at t = 2.
                float t = domain[0] + fractions[i] * (domain[1] - domain[0]);
                colors[i] = toColor(colorSpace, evaluate(dict.getResolved("Function"), t));
            }
            // Start and end must differ, because LinearGradientPaint rejects equal points; equal
            // points fall through to the middle colour.
            if (type == 2 && coords != null && coords.length >= 4
                    && (coords[0] != coords[2] || coords[1] != coords[3])) {
                return new LinearGradientPaint(new Point2D.Float(coords[0], coords[1]),
                        new Point2D.Float(coords[2], coords[3]), fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            }
            // Coords are x0 y0 r0 x1 y1 r1. The paint centres on the second circle with radius r1
            // and uses the first centre as focus, so r0 is not used; r1 must be positive for
            // RadialGradientPaint.
            if (type == 3 && coords != null && coords.length >= 6 && coords[5] > 0) {
                return new RadialGradientPaint(new Point2D.Float(coords[3], coords[4]), coords[5],
                        new Point2D.Float(coords[0], coords[1]), fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
            }
            // With 32 stops this is stop 16, near the middle of Domain.
            return colors[STOPS / 2];
        } catch (ParseException | RuntimeException e) {
            // RuntimeException is caught too, so a malformed dictionary still yields a gray paint
            // instead of aborting the caller.
            Logger.logWarning("Cannot build shading " + name + ": " + e.getMessage());
            return Color.GRAY;
        }
    }

    private PdfColorSpace colorSpace() throws ParseException {
        PdfObject cs = dict.getResolved("ColorSpace");
        if (cs instanceof PdfName) {
            return PdfColorSpace.forName(((PdfName) cs).getName());
        }
        if (cs instanceof PdfArray) {
            List<PdfValue2> items = new ArrayList<>();
            for (PdfObject item : (PdfArray) cs) {
                // Indirect entries are resolved before parsing; without a document they are passed
                // on unresolved.
                items.add(item instanceof PdfIndirectReference && dict.document != null
                        ? dict.document.resolveObject(item) : item);
            }
            return GraphicsState.parseColorSpace(items);
        }
        return PdfColorSpace.forName("DeviceRGB");
    }

    private static Color toColor(PdfColorSpace colorSpace, float[] value) {
        // evaluate gives null when Function is neither a dictionary nor an array, and that sample
        // becomes black.
        if (value == null) {
            return Color.BLACK;
        }
        float[] rgb = colorSpace.toRgb(value);
        return new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
    }

    private static float clamp(float v) {
        // Keeps each component in 0..1, since the float Color constructor throws for values
        // outside that range.
        return Math.max(0f, Math.min(1f, v));
    }

    /** Evaluates a function dictionary, an array of functions (one output each) or a stitching function. */
    private float[] evaluate(PdfObject function, float t) throws ParseException {
        // Each array element is evaluated at the same t and contributes its first output, or 0 if
        // it has none; for example, three functions give one RGB triple.
        if (function instanceof PdfArray) {
            PdfArray functions = (PdfArray) function;
            float[] out = new float[functions.size()];
            for (int i = 0; i < functions.size(); i++) {
                float[] one = evaluate(resolve(functions.get(i)), t);
                out[i] = one == null || one.length == 0 ? 0 : one[0];
            }
            return out;
        }
        if (!(function instanceof PdfDictionary)) {
            return null;
        }
        PdfDictionary f = (PdfDictionary) function;
        PdfValue2 typeValue = f.getObject("FunctionType");
        int functionType = typeValue instanceof AbstractPdfNumber ? ((AbstractPdfNumber) typeValue).intValue() : -1;
        if (functionType == 3) {
            float[] domain = floatsOf(f, "Domain", new float[] {0f, 1f});
            float[] bounds = floatsOf(f, "Bounds", new float[0]);
            float[] encode = floatsOf(f, "Encode", null);
            PdfObject subs = f.getResolved("Functions");
            if (!(subs instanceof PdfArray)) {
                return null;
            }
            int k = 0;
            // k counts the Bounds that are at or below t. With Domain [0 1], Bounds [0.5], Encode
            // [0 1 0 1] and t = 0.7, k = 1, low = 0.5, high = 1, and mapped = 0.4 is passed to
            // sub-function 1.
            while (k < bounds.length && t >= bounds[k]) {
                k++;
            }
            float low = k == 0 ? domain[0] : bounds[k - 1];
            float high = k == bounds.length ? domain[1] : bounds[k];
            float e0 = encode != null && encode.length > 2 * k + 1 ? encode[2 * k] : 0;
            float e1 = encode != null && encode.length > 2 * k + 1 ? encode[2 * k + 1] : 1;
            // An empty interval maps to e0, which avoids a division by zero.
            float mapped = high == low ? e0 : e0 + (t - low) * (e1 - e0) / (high - low);
            // Math.min uses the last sub-function when Functions has fewer entries than Bounds
            // plus one.
            return evaluate(resolve(((PdfArray) subs).get(Math.min(k, ((PdfArray) subs).size() - 1))), mapped);
        }
        // Other function types go to PdfFunction with whichever entries are present; C0, C1, N and
        // Size are set only when present.
        PdfFunction pdfFunction = new PdfFunction(functionType);
        pdfFunction.setDomain(floatsOf(f, "Domain", null));
        pdfFunction.setRange(floatsOf(f, "Range", null));
        pdfFunction.setEncode(floatsOf(f, "Encode", null));
        pdfFunction.setDecode(floatsOf(f, "Decode", null));
        float[] c0 = floatsOf(f, "C0", null);
        if (c0 != null) {
            pdfFunction.setC0(c0);
        }
        float[] c1 = floatsOf(f, "C1", null);
        if (c1 != null) {
            pdfFunction.setC1(c1);
        }
        PdfValue2 n = f.getObject("N");
        if (n instanceof AbstractPdfNumber) {
            pdfFunction.setExponent(((AbstractPdfNumber) n).doubleValue());
        }
        float[] size = floatsOf(f, "Size", null);
        if (size != null) {
            int[] sizes = new int[size.length];
            for (int i = 0; i < size.length; i++) {
                // Size values are truncated to integers.
                sizes[i] = (int) size[i];
            }
            pdfFunction.setSize(sizes);
        }
        if (functionType == 0) {
            PdfValue2 bits = f.getObject("BitsPerSample");
            // BitsPerSample defaults to 8 when it is absent or not a number.
            pdfFunction.setSamples(f.getDecodedStream(), bits instanceof AbstractPdfNumber ? ((AbstractPdfNumber) bits).intValue() : 8);
        }
        return pdfFunction.evaluate(new float[] {t});
    }

    private PdfObject resolve(PdfObject value) throws ParseException {
        // References are resolved only when the dictionary belongs to a document.
        return value instanceof PdfIndirectReference && dict.document != null ? dict.document.resolveObject(value) : value;
    }

    private float[] floats(String key, float[] fallback) throws ParseException {
        return floatsOf(dict, key, fallback);
    }

    private static float[] floatsOf(PdfDictionary d, String key, float[] fallback) throws ParseException {
        // A missing key or a non-array value gives the fallback; for example, a missing Domain
        // becomes [0 1].
        PdfObject value = d.getResolved(key);
        return value instanceof PdfArray ? ((PdfArray) value).toFloatArray() : fallback;
    }
}
