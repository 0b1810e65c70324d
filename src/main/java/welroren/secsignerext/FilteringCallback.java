/*
 * Passes HTML parser events on to another callback while removing risky content. Image, applet,
 * object, param, script and style tags are never forwarded. Color attributes are removed or
 * rewritten to black. Each tag event first goes through filterTag, which edits the attribute set
 * in place and then decides whether to forward. Text, comments, errors, end-of-line strings and
 * flush always pass through unchanged. Three flags record what was changed, so callers read them
 * once parsing is done.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class FilteringCallback extends HTMLEditorKit.ParserCallback {

    /**
     * Receives every event that passes the filter; because the attribute set is edited in place,
     * this callback sees the edited attributes.
     */
    private HTMLEditorKit.ParserCallback next;

    /**
     * Set when a script or style tag is dropped or any comment passes through, and never reset.
     */
    private boolean hadHiddenContent;

    /**
     * Starts true and is cleared on the first image, applet, object or param tag.
     */
    private boolean allTagsAllowed = true;

    /**
     * Set once any color or link value has been rewritten to black; stays false whenever
     * stripColors is on, because those attributes are then removed rather than parsed.
     */
    private boolean colorReplaced;

    private boolean stripColors;

    /**
     * Lowers the allowed sum of the red, green and blue values from 765 to 512 in parseColor.
     */
    private boolean limitColorBrightness;

    public FilteringCallback(HTMLEditorKit.ParserCallback next, boolean stripColors, boolean limitColorBrightness) {
        this.next = next;
        this.stripColors = stripColors;
        this.limitColorBrightness = limitColorBrightness;
    }

    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
        if (filterTag(tag, attributes)) {
            next.handleSimpleTag(tag, attributes, position);
        }
    }


    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
        if (filterTag(tag, attributes)) {
            next.handleStartTag(tag, attributes, position);
        }
    }

    /**
     * End tags carry no attributes, so passing null skips the attribute pass and applies only the
     * tag checks; a dropped tag therefore loses both its start and its end event.
     */
    public void handleEndTag(HTML.Tag tag, int position) {
        if (filterTag(tag, null)) {
            next.handleEndTag(tag, position);
        }
    }

    /**
     * Returns true when the event should be forwarded. Attributes are edited before the tag check,
     * so even tags that end up dropped have their attribute sets changed.
     */
    private final boolean filterTag(HTML.Tag tag, MutableAttributeSet attributes) {

        if (attributes != null) {
            Enumeration<?> attributeNames = attributes.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                Object attributeName = attributeNames.nextElement();
                Object attributeValue = attributes.getAttribute(attributeName);

                boolean filterAttribute = false;
                // Background color and image attributes are removed only when stripColors is set;
                // otherwise they pass through without any check.
                if (stripColors && (HTML.Attribute.BGCOLOR.equals(attributeName) || HTML.Attribute.BACKGROUND.equals(attributeName))) {
                    filterAttribute = true;
                }
                if (HTML.Attribute.COLOR.equals(attributeName) || HTML.Attribute.LINK.equals(attributeName)) {
                    if (stripColors) {
                        filterAttribute = true;
                    } else if (null == parseColor(attributeValue.toString())) {
                        // replace color by black
                        attributes.addAttribute(attributeName, "#000000");
                        // parseColor returns null for too-bright or negative components. For
                        // example, with the brightness limit on, "white" sums to 765, which is
                        // over 512, so the value becomes "#000000".
                        colorReplaced = true;
                    }
                }
                if (filterAttribute) {
                    Logger.logInfo("HTML attribute " + attributeName + " filtered out");
                    attributes.removeAttribute(attributeName);
                }
            }
        }

        // Returning false here means the start and end events of these elements never reach the
        // next callback.
        if (tag.equals(HTML.Tag.IMG) || tag.equals(HTML.Tag.APPLET) || tag.equals(HTML.Tag.OBJECT) || tag.equals(HTML.Tag.PARAM)) {
            // filter out all images, objects, ...
            Logger.logInfo("HTML tag " + tag + " filtered out");
            allTagsAllowed = false;
            return false;
        }

        if (tag.equals(HTML.Tag.SCRIPT) || tag.equals(HTML.Tag.STYLE)) {
            // filter out all scripts and styles
            Logger.logInfo("HTML tag " + tag + " filtered out and treated as comment");
            hadHiddenContent = true;
            return false;
        }
        return true;
    }

    public void handleText(char[] chars, int position) {
        next.handleText(chars, position);
    }

    public void handleComment(char[] chars, int position) {
        next.handleComment(chars, position);
        // The comment is still forwarded; only the flag records that hidden content was present.
        hadHiddenContent = true;
    }

    public void handleError(String string, int position) {
        next.handleError(string, position);
    }

    public void handleEndOfLineString(String string) {
        next.handleEndOfLineString(string);
    }

    public void flush() throws BadLocationException {
        next.flush();
    }

    public boolean wasColorReplaced() {
        return colorReplaced;
    }

    public boolean hadHiddenContent() {
        return hadHiddenContent;
    }

    public boolean allTagsAllowed() {
        return allTagsAllowed;
    }

    // returns null for colors that are too bright to be read
    private final Color parseColor(String s) {
        // Named colors map to six hex digits. Any other value without '#' is read as bare hex
        // digits, so "336699" is handled the same as "#336699".
        if (s == null) {
            return null;
        }
        String h;
        if (s.charAt(0) != '#') {
            switch (s.toLowerCase()) {
                case "black": h = "000000"; break;
                case "silver": h = "C0C0C0"; break;
                case "gray": h = "808080"; break;
                case "white": h = "FFFFFF"; break;
                case "maroon": h = "800000"; break;
                case "red": h = "FF0000"; break;
                case "purple": h = "800080"; break;
                case "fuchsia": h = "FF00FF"; break;
                case "green": h = "008000"; break;
                case "lime": h = "00FF00"; break;
                case "olive": h = "808000"; break;
                case "yellow": h = "FFFF00"; break;
                case "navy": h = "000080"; break;
                case "blue": h = "0000FF"; break;
                case "teal": h = "008080"; break;
                case "aqua": h = "00FFFF"; break;
                default: h = s.toLowerCase(); break;
            }
        } else {
            h = s.substring(1);
        }

        // Only the first six characters are read, as three two-digit pairs; with "#33669900", the
        // trailing "00" is ignored.
        int r = Integer.parseInt(h.substring(0, 2), 16);
        int g = Integer.parseInt(h.substring(2, 4), 16);
        int b = Integer.parseInt(h.substring(4, 6), 16);

        // Without the limit, two hex digits can never exceed 765, so only negative components are
        // rejected. With it, "yellow" sums to 510 and is kept, while "silver" sums to 576 and is
        // rejected.
        int maxBrightness = limitColorBrightness ? 512 : (255 + 255 + 255);
        if (r < 0 || g < 0 || b < 0 || r + g + b > maxBrightness) {
            Logger.logInfo("HTML color " + h + " was converted to black");
            return null;
        }
        return new Color(r, g, b);
    }
}
