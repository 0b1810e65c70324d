/*
 * A mutable holder of the text state values, read and changed through plain getters and setters.
 * copy gives an independent set of values, so later changes to one do not reach the other, though
 * both refer to the same font object. Defaults are size 1, scaling factor 1, fill rendering, and
 * zero for spacing, leading and rise.
 */
package welroren.secsignerext;

/**
 * The text state parameters of the graphics state: font and size, character and word spacing,
 * horizontal scaling, leading, rise and rendering mode.
 */
public class TextState {

    private PdfFontImpl font;
    private float fontSize = 1f;
    private float charSpacing;
    private float wordSpacing;
    /**
     * Stored as a factor, so the default 1 means unscaled.
     */
    private float horizontalScaling = 1f;
    private float leading;
    private float rise;
    private RenderMode renderMode = RenderMode.FILL;

    /**
     * Copies each field one by one, so any new field must be added here too or copies lose it.
     */
    public TextState copy() {
        TextState copy = new TextState();
        // The font is shared, not duplicated.
        copy.font = font;
        copy.fontSize = fontSize;
        copy.charSpacing = charSpacing;
        copy.wordSpacing = wordSpacing;
        copy.horizontalScaling = horizontalScaling;
        copy.leading = leading;
        copy.rise = rise;
        copy.renderMode = renderMode;
        return copy;
    }

    public PdfFontImpl getFont() {
        return font;
    }

    public void setFont(PdfFontImpl font) {
        this.font = font;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getCharSpacing() {
        return charSpacing;
    }

    public void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    public void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    /** Horizontal scaling as a factor (Tz 100 is 1). */
    public float getHorizontalScaling() {
        return horizontalScaling;
    }

    public void setHorizontalScaling(float horizontalScaling) {
        this.horizontalScaling = horizontalScaling;
    }

    public float getLeading() {
        return leading;
    }

    public void setLeading(float leading) {
        this.leading = leading;
    }

    public float getRise() {
        return rise;
    }

    public void setRise(float rise) {
        this.rise = rise;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }
}
