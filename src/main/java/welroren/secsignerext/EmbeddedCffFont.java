/*
 * Embedded CFF font that reuses OpenTypeFont unchanged, except that it sets outlineFont to true.
 */
package welroren.secsignerext;

public class EmbeddedCffFont extends OpenTypeFont {

    public EmbeddedCffFont(FontType fontType, String fileKey, byte[] fontData) {
        super(fontType, fileKey, fontData);
        this.outlineFont = true;
    }

}
