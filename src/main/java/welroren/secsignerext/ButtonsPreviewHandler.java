/*
 * Builds the buttons preview page by appending the custom buttons pattern to the shared custom
 * preview pattern; request handling is inherited unchanged.
 */
package welroren.secsignerext;

public class ButtonsPreviewHandler extends ColorsPreviewHandler
{
    @Override
    public StringBuilder getEmptyHtml()
    {
        StringBuilder previewSource = getPattern ("pattern/pattern_custom_preview.html");
        StringBuilder colorsSourcePattern = getPattern ("pattern/pattern_custom_buttons.html");
        previewSource.append (colorsSourcePattern);
        return previewSource;
    }
}
