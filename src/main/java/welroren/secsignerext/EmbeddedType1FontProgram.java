package welroren.secsignerext;

/**
 * An embedded Type 1 font program (FontFile of a simple Type1 font).
 */
public class EmbeddedType1FontProgram extends FontProgram {

    public EmbeddedType1FontProgram(FontType fontType, String fileKey, byte[] fontData) {
        super(fontType, fileKey, fontData);
    }
}
