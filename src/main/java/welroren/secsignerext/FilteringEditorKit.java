/*
 * Swing HTML editor kit whose documents parse through FilteringParser using the kit's color flags.
 * It also builds its documents as AddressDocument, which puts line breaks around address elements.
 * A single parser is created lazily and shared by every document from this kit. The three flag
 * getters read that parser's filter, so they give meaningful results only after a document has
 * been parsed.
 */
package welroren.secsignerext;

import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;

public class FilteringEditorKit extends HTMLEditorKit {

    private static final long serialVersionUID = 5725784301477692671L;

    private FilteringParser parser;

    private boolean stripColors;

    private boolean limitColorBrightness;

    public FilteringEditorKit(boolean stripColors) {
        this(stripColors, false);
    }

    public FilteringEditorKit(boolean stripColors, boolean limitColorBrightness) {
        this.stripColors = stripColors;
        this.limitColorBrightness = limitColorBrightness;
    }

    /**
     * Wraps the kit's style sheet in a fresh StyleSheet, so rules added through this document go
     * into the new sheet rather than the kit's shared one.
     */
    public Document createDefaultDocument() {
        StyleSheet styles = getStyleSheet();
        StyleSheet ss = new StyleSheet();
        ss.addStyleSheet(styles);
        HTMLDocument doc = new AddressDocument(ss);
        doc.setParser(getParser());
        doc.setAsynchronousLoadPriority(4);
        doc.setTokenThreshold(100);
        return doc;
    }

    /**
     * Builds the parser on first use; later documents get the same instance, and FilteringParser
     * accepts only one parse.
     */
    protected HTMLEditorKit.Parser getParser() {
        if (null == parser) {
            parser = new FilteringParser(new ParserDelegator(), stripColors, limitColorBrightness);
        }
        return parser;
    }

    /**
     * Reads the flag from the shared parser, so it reflects the single parse that parser ran.
     */
    public boolean wasColorReplaced() {
        return parser.wasColorReplaced();
    }

    public boolean hadHiddenContent() {
        return parser.hadHiddenContent();
    }

    public boolean allTagsAllowed() {
        return parser.allTagsAllowed();
    }

    class AddressDocument extends HTMLDocument {

        private static final long serialVersionUID = -6534577318365403355L;

        public AddressDocument(StyleSheet ss) {
            super(ss);
        }

        public HTMLEditorKit.ParserCallback getReader(int pos) {
            return new AddressReader(pos);
        }

        class AddressReader extends HTMLDocument.HTMLReader {

            public AddressReader(int pos) {
                super(pos);
            }

            /**
             * The action is registered before calling super, so the superclass finds AddressAction
             * when it dispatches this same start tag.
             */
            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t.toString().equals("address")) {
                    registerTag(t, new AddressAction());
                }
                super.handleStartTag(t, a, pos);
            }

            // surrounds the content of an address element with line breaks
            class AddressAction extends HTMLDocument.HTMLReader.CharacterAction {

                /**
                 * end receives no attributes, so the start tag's set is kept here for the closing
                 * line break.
                 */
                private MutableAttributeSet savedAttributes;

                AddressAction() {
                }

                public void start(HTML.Tag t, MutableAttributeSet a) {
                    super.start(t, a);
                    addSpecialElement(HTML.Tag.BR, a);
                    savedAttributes = a;
                }

                public void end(HTML.Tag t) {
                    addSpecialElement(HTML.Tag.BR, savedAttributes);
                    super.end(t);
                }
            }
        }
    }
}
