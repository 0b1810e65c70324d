package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;

/**
 * A text node of an XML tree. Text that may hold markup characters (user input, parsed text) is
 * created with escape set and written with &amp;, &lt;, &gt; and quotes escaped; other text (numbers,
 * Base64, fixed values) is written as it is.
 */
public class TextNode extends NodeBase {

    private final String text;
    private final boolean escape;

    public TextNode(String text) {
        this(text, false);
    }

    public TextNode(String text, boolean escape) {
        this.text = StringUtil.nullToEmpty(text);
        this.escape = escape;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getStringValue() {
        return text;
    }

    @Override
    public void write(Writer writer) throws IOException {
        writer.write(escape ? StringUtil.escapeXml(text) : text);
    }

    @Override
    public String toString() {
        return text;
    }
}
