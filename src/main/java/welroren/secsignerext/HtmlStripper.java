/*
 * Turns HTML into plain text using Swing's parser. Text chunks are appended in order, except those
 * inside script, style and title elements, which depth counters track so that nesting is handled.
 * Line breaks are added at br tags and after paragraph, heading, definition-term and
 * parser-implied block ends. Each stripHtml call uses a new extractor, so no state carries over
 * between calls.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public final class HtmlStripper {

    private static class TextExtractor extends HTMLEditorKit.ParserCallback {

        final StringBuilder text = new StringBuilder();

        private int styleDepth = 0;

        private int titleDepth = 0;

        private int scriptDepth = 0;

        private int divDepth = 0;

        private int cellDepth = 0;

        protected TextExtractor() {
        }

        final boolean isBlockTag(HTML.Tag tag) {
            // IMPLIED is the paragraph the parser creates around loose text, so such text also
            // gets a closing newline.
            return tag == HTML.Tag.P || tag == HTML.Tag.IMPLIED || tag == HTML.Tag.DT || tag == HTML.Tag.H1 || tag == HTML.Tag.H2 || tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6;
        }

        final boolean isStyleTag(HTML.Tag tag) {
            return tag == HTML.Tag.STYLE;
        }

        final boolean isScriptTag(HTML.Tag tag) {
            return tag == HTML.Tag.SCRIPT;
        }

        final boolean isTitleTag(HTML.Tag tag) {
            return tag == HTML.Tag.TITLE;
        }

        final boolean isDivTag(HTML.Tag tag) {
            return tag == HTML.Tag.DIV;
        }

        final boolean isCellTag(HTML.Tag tag) {
            return tag == HTML.Tag.TD;
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
            if (isDivTag(tag)) {
                divDepth++;
            }
            if (isStyleTag(tag)) {
                styleDepth++;
            }
            if (isScriptTag(tag)) {
                scriptDepth++;
            }
            if (isTitleTag(tag)) {
                titleDepth++;
            }
            if (isCellTag(tag)) {
                cellDepth++;
            }
        }

        @Override
        public void handleText(char[] data, int pos) {
            // text inside script, style and title elements is not visible content
            if (scriptDepth == 0 && styleDepth == 0 && titleDepth == 0) {
                this.text.append(data);
            }
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            // The length check stops newlines from being added before any text exists. h1 and h2
            // add a blank line, so "Title" followed by its closing h1 tag becomes "Title\n\n".
            if (isBlockTag(tag) && this.text.length() > 0) {
                this.text.append('\n');
                if (tag == HTML.Tag.H1 || tag == HTML.Tag.H2) {
                    this.text.append('\n');
                }
            }
            if (isStyleTag(tag)) {
                styleDepth--;
            }
            if (isScriptTag(tag)) {
                scriptDepth--;
            }
            if (isTitleTag(tag)) {
                titleDepth--;
            }
            if (isDivTag(tag)) {
                divDepth--;
            }
            if (isCellTag(tag)) {
                cellDepth--;
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
            // Unlike block ends, br adds a newline even when no text has been collected yet.
            if (tag == HTML.Tag.BR) {
                this.text.append('\n');
            }
        }

        public String getText() {
            return text.toString();
        }
    }

    /**
     * Passing true tells the parser to ignore charset declarations in the markup.
     */
    public static String stripHtml(String html) throws IOException {
        StringReader reader = new StringReader(html);
        TextExtractor extractor = new TextExtractor();
        ParserDelegator delegator = new ParserDelegator();
        delegator.parse(reader, extractor, true);
        return extractor.getText();
    }
}
