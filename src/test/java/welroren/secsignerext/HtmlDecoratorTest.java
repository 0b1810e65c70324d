package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Matches in the text of an HTML string are replaced by the decorator's output at their place in
 * the source, as EmailHtmlBuilder turns the links of a mail into anchors.
 */
class HtmlDecoratorTest {

	@Test
	void replacesAMatchAfterAnEntityAndARunOfWhitespace() throws Exception {
		HtmlDecorator decorator = new HtmlDecorator("<p>Tom &amp; Jerry,   see https://x.de/a now</p>");
		decorator.decorate(Pattern.compile("https?://"), false, url -> "<a>" + url + "</a>");
		assertEquals("<p>Tom &amp; Jerry,   see <a>https://x.de/a</a> now</p>", decorator.render());
	}
}
