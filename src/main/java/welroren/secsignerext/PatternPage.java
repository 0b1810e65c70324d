/*
 * Page that hands out an already loaded HttpContent through getPattern, with the template named
 * after it; the content must not be null.
 */
package welroren.secsignerext;

public class PatternPage extends HtmlPage {
    private HttpContent pattern;

    public PatternPage(SecSignIdWebServerRequest request, HttpContent pattern) {
        super(request, pattern.getName(), null);
        this.pattern = pattern;
    }

    @Override
    public HttpContent getPattern() {
        return pattern;
    }
}
