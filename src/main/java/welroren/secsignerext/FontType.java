package welroren.secsignerext;

/**
 * The kinds of PDF fonts and embedded font programs.
 */
public enum FontType {
    TYPE0, TYPE1, TYPE1C, TYPE3, TRUETYPE, OPENTYPE, CIDTYPE0, CIDTYPE0C, CIDTYPE2
}
