/*
 * Declares the contract for deriving fonts and for building, looking up and applying ActionButton
 * styles and ArrowIcon formats. The active theme's resources are exposed through getTheme. Only
 * signatures are given here, so any behavior comes from the implementing class.
 */
package welroren.secsignerext;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Style construction interface for fonts, styles and formats of views.
 */
public interface StyleFactory {

    /**
     * Get the current set of resources for the active theme.
     */
    public ImageResources getTheme();

    /**
     * Each derive method takes a font and returns a Font.
     */
    public Font deriveRegular(Font font);

    public Font deriveBold(Font font);

    public Font deriveItalic(Font font);

    public Font deriveBoldItalic(Font font);

    /**
     * Style creation takes a name plus color and paint strings, or only a name; findStyle and the
     * role-named getters take just a size.
     */
    public ActionButton createTextStyle(String name, String color, String paint, int size);

    public ActionButton createSizedStyle(String name, int size);

    public ActionButton findStyle(int size);

    public ActionButton getHeadingStyle(int size);

    public ActionButton getBodyStyle(int size);

    public ActionButton getCaptionStyle(int size);

    public ActionButton getLabelStyle(int size);

    public ActionButton getButtonStyle(int size);

    public void applyStyle(ActionButton style, String text, int position);

    /**
     * Unlike applyStyle, this variant also takes a search string and a color along with the style.
     */
    public void applyStyleToRange(String text, String search, ActionButton style, String color, int position);

    public void removeStyle(ActionButton style);

    public void setStyleAlignment(ActionButton style, int alignment);

    public void setLabelText(JLabel label, String text);

    /**
     * The create methods return an ArrowIcon built from different subsets of font, style, length
     * and size arguments.
     */
    public ArrowIcon createFormat(String name, String color, String paint, int size, String font, int style, int length);

    public ArrowIcon createFormatAt(int size, String font, int style, int length);

    public void applyFormat(ArrowIcon format, String text, String search, int position);

    public ArrowIcon createFormatSized(String font, int style, int length);

    public ArrowIcon createFormatPair(String font, String text, int size1, int size2);

    public ArrowIcon deriveFormat(ArrowIcon style, String font, String text, int size1, int size2);

    public ArrowIcon createFormatFull(String even, String odd, int space, int style, int length);

    /**
     * The second style parameter is named style2 because the first argument, an existing
     * ArrowIcon, is already called style.
     */
    public ArrowIcon deriveFormatFull(ArrowIcon style, String even, String odd, int space, int style2, int length);

    public int getDefaultSize();

}
