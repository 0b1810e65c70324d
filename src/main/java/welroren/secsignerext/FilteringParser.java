/*
 * Wraps another HTML parser so that every parse runs through a FilteringCallback built with the
 * stored color flags. Its getters expose that filter's flags, so they require parse to have been
 * called first.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;

class FilteringParser extends HTMLEditorKit.Parser {

    private HTMLEditorKit.Parser delegate;

    private FilteringCallback filter;

    private boolean stripColors;

    private boolean limitColorBrightness;

    public FilteringParser(HTMLEditorKit.Parser delegate, boolean stripColors, boolean limitColorBrightness) {
        this.delegate = delegate;
        this.stripColors = stripColors;
        this.limitColorBrightness = limitColorBrightness;
    }

    /**
     * The filter is created per parse; a second call throws, so the flags always describe exactly
     * one parse.
     */
    public void parse(Reader r, HTMLEditorKit.ParserCallback callback, boolean ignoreCharSet) throws IOException {
        if (null == filter) {
            filter = new FilteringCallback(callback, stripColors, limitColorBrightness);
            delegate.parse(r, filter, ignoreCharSet);
        } else {
            throw new IOException("call parse only once");
        }
    }

    public boolean wasColorReplaced() {
        return filter.wasColorReplaced();
    }

    public boolean hadHiddenContent() {
        return filter.hadHiddenContent();
    }

    public boolean allTagsAllowed() {
        return filter.allTagsAllowed();
    }
}
